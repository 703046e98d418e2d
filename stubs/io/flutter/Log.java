/** Stand-in for Flutter's embedding: only what this plugin and its host use. */
package io.flutter;

public final class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
