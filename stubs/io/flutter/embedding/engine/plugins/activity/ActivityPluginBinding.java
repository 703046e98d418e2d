/** Stand-in for Flutter's embedding: only what this plugin and its host use. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;

public interface ActivityPluginBinding {
    Activity getActivity();

    /** The activity's lifecycle; plugins reach it through FlutterLifecycleAdapter. */
    Lifecycle getLifecycle();
}
