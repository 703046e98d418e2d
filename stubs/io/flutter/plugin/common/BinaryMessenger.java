/** Stand-in for Flutter's embedding: only what this plugin and its host use. */
package io.flutter.plugin.common;

/** What a channel needs from the engine. Calls pass as MethodCall objects, with no codec. */
public interface BinaryMessenger {
    /** Sets, or with null clears, the handler of calls from Dart on the channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call to the Dart side of the channel. */
    void send(String channel, MethodCall call);
}
