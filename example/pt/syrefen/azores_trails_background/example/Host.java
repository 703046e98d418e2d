package pt.syrefen.azores_trails_background.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.syrefen.azores_trails_background.AzoresTrailsBackgroundPlugin;
import pt.syrefen.azores_trails_background.AzoresTrailsBackgroundService;

/**
 * Plays the plugin's host under Robolectric: Android and the app (a launcher activity, the real
 * service handed to bindService) and the Flutter engine (its messenger and activity binding, with
 * the Dart side recording what it receives). The example and the tests drive the plugin with it.
 */
public class Host implements BinaryMessenger, ActivityPluginBinding, LifecycleOwner {
    public static final String CHANNEL = "azores_trails_background";
    /** The answer to a call that the plugin does not implement. */
    public static final String NOT_IMPLEMENTED = "not implemented";

    public final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    public final AzoresTrailsBackgroundService service =
            Robolectric.setupService(AzoresTrailsBackgroundService.class);
    public final AzoresTrailsBackgroundPlugin plugin = new AzoresTrailsBackgroundPlugin();
    public final FlutterPlugin.FlutterPluginBinding engine = new FlutterPlugin.FlutterPluginBinding(this);
    /** The engine's handler of each channel. */
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** The calls that reached Dart, oldest first. */
    public final List<MethodCall> toDart = new ArrayList<>();
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    /** Installs the app, then starts the engine with the plugin and resumes the activity. */
    public Host() {
        ComponentName launcher = new ComponentName(activity, Activity.class);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);

        ShadowApplication android = shadowOf(activity.getApplication());
        android.setComponentNameAndServiceForBindService(
                new ComponentName(activity, AzoresTrailsBackgroundService.class), service.onBind(null));
        android.setUnbindServiceCallsOnServiceDisconnected(false);

        plugin.onAttachedToEngine(engine);
        plugin.onAttachedToActivity(this);
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        idle();
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        toDart.add(call);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** A call from Dart on the plugin's channel; returns its answer. */
    public Object call(String method, Object arguments) {
        Object[] answer = {null};
        handlers.get(CHANNEL).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        idle();
        return answer[0];
    }

    public Object start(String trailPicture, String trailName) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("trailpicture", trailPicture);
        arguments.put("trailname", trailName);
        return call("start", arguments);
    }

    /** A GPS fix given to Android's LocationManager, 10 s after the previous one. */
    public void fix(double latitude, double longitude) {
        SystemClock.sleep(10_000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    public void pause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        idle();
    }

    public void resume() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        idle();
    }

    /** A configuration change: the engine detaches the plugin from the activity and reattaches it. */
    public void rotate() {
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(this);
        idle();
    }

    /** The notification on show, or null. */
    public Notification notification() {
        List<Notification> shown = shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
