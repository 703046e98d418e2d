/*
 * Bridges a Flutter method channel named "azores_trails_background" to a bound background location
 * service. Attaching to an activity binds the service and observes the activity lifecycle. Once
 * connected, the plugin registers itself as the service's LocationUpdater and flushes any buffered
 * locations. Dart "start" and "stop" calls are forwarded to the service, and each batch of
 * locations the service hands back is converted to a list of maps and sent to Dart as the
 * "locations" method. The updater is set on connect and resume and cleared on pause and detach, so
 * the service buffers locations while no activity is in the foreground.
 */
package pt.syrefen.azores_trails_background;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Azores Trails 用的后台 Flutter Plugin，主要是实现了一个后台的定位
 * 服务。与前台的交互，可以通过 AzoresTrailsBackgroundPlugin 提供的 MethodChannel 发送
 * 消息给 Dart。
 */
public class AzoresTrailsBackgroundPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, LocationUpdater {

    /**
     * Created in onAttachedToEngine; sendLocations relies on it already existing.
     */
    private MethodChannel channel; // flutter 的 platform channel 通道，用于交互

    private Activity activity;
    private Lifecycle lifecycle; // Activity 的生命周期，用于注册 observer 响应 resume/pause 事件
    /**
     * Set by the ServiceConnection once binding completes and cleared on disconnect; every use
     * checks for null because Dart calls can arrive before the binder does.
     */
    private AzoresTrailsBackgroundService mService = null; // 已绑定的后台定位服务

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The platform channel name must match the name the Dart side uses, or no calls reach this
        // handler.
        channel = new MethodChannel(binding.getBinaryMessenger(), "azores_trails_background");
        channel.setMethodCallHandler(this);
    }

    /**
     * 响应来自 Flutter 的调用（start / stop）
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // start and stop answer false while the service is not bound: before binding completes or
        // after the connection is lost. Expects string arguments trailpicture, a file path for
        // the large icon, and trailname, the notification title.
        if (call.method.equals("start")) {
            Log.d("Azores Trails", "Received start from flutter");

            String trailPicture = call.argument("trailpicture");
            String trailName = call.argument("trailname");
            // Also false when location updates could not be requested.
            result.success(mService != null && mService.start(trailPicture, trailName));

        } else if (call.method.equals("stop")) {
            Log.d("Azores Trails", "Received stop from flutter");

            if (mService != null) {
                mService.stop();
            }

            // Reports only whether a bound service existed, not whether location updates were
            // actually removed.
            result.success(mService != null);

        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Clearing the handler stops further Dart calls from reaching this plugin after engine
        // detach.
        channel.setMethodCallHandler(null);
    }

    // 配置变化（如屏幕旋转）时，按普通的 detach 处理
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        Log.d("Azores Trails", "detached2");
        onDetachedFromActivity();
    }

    // 配置变化后重新 attach，按普通的 attach 处理
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Log.d("Azores Trails", "attached2");
        onAttachedToActivity(binding);
    }

    // 实现 ActivityAware 接口，在这里获取到当前的 Activity，绑定后台服务，
    // 并监听 ON_RESUME 和 ON_PAUSE 两个事件，用于设置 Service 的
    // LocationUpdater 接口实现，以便把定位结果发送给 Flutter。
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Log.d("Azores Trails", "attached");

        // 获取当前的 Activity 实例
        this.activity = binding.getActivity();

        // BIND_AUTO_CREATE creates the service if needed, so its onCreate runs before
        // mServiceConnection receives the binder.
        this.activity.bindService(new Intent(this.activity.getApplicationContext(),
                AzoresTrailsBackgroundService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        // 监听 resume 和 pause 事件，方便做响应处理
        this.lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(binding);
        // The observer swaps the service's updater on resume and pause.
        this.lifecycle.addObserver(this.observer);
    }

    @Override
    public void onDetachedFromActivity() {
        Log.d("Azores Trails", "detached");
        if (mService != null) {
            // Clearing the updater makes the service keep locations in its buffer instead of
            // pushing them to a plugin with no activity.
            mService.setLocationUpdater(null);
        }
        // Unbinding does not end a trail: start() also starts the service, so it keeps running
        // until stop() calls stopSelf.
        activity.unbindService(mServiceConnection);
        this.activity = null;
    }

    // 定位到新的位置时，发送到前台
    @Override
    public void sendLocations(Location[] locations) {
        // The whole batch travels as one call carrying a list of maps.
        channel.invokeMethod("locations", convertToList(locations));
    }

    // 转换成 map 列表用于数据交互
    private List<Map<String, Object>> convertToList(Location[] locations) {
        // Array order is kept; each map holds latitude and longitude in degrees, accuracy and
        // altitude in metres, and timestamp as getTime milliseconds.
        List<Map<String, Object>> list = new ArrayList<>();
        for (Location location : locations) {
            final Map<String, Object> map = new HashMap<>();

            map.put("latitude", location.getLatitude());
            map.put("longitude", location.getLongitude());
            map.put("accuracy", location.getAccuracy());
            map.put("altitude", location.getAltitude());
            map.put("timestamp", location.getTime());

            list.add(map);
        }
        return list;
    }

    // 用于监听生命周期，实现接口后才可以使用注解方式响应事件
    private LifecycleObserver observer = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void connectListener() {
            Log.d("Azores Trails", "on resume");

            if (mService != null) {
                // No send() follows here, so locations buffered while paused are delivered with
                // the next new fix.
                mService.setLocationUpdater(AzoresTrailsBackgroundPlugin.this);
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void disconnectListener() {
            Log.d("Azores Trails", "on pause");
            if (mService != null) {
                // While paused, new fixes stay in the service's list.
                mService.setLocationUpdater(null);
            }
        }
    };

    // 设置后台定位服务实例
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("Azores Trails", "service bound");
            // The cast holds because onBind returns a LocalBinder from a service in the same
            // process.
            AzoresTrailsBackgroundService.LocalBinder binder = (AzoresTrailsBackgroundService.LocalBinder) service;
            mService = binder.getService();
            mService.setLocationUpdater(AzoresTrailsBackgroundPlugin.this);
            // Flushes locations collected while no updater was set, such as during a previous
            // detachment.
            mService.send();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("Azores Trails", "service unbound");
            // Called when the service's process dies; start and stop then answer false until a new
            // binding delivers the service.
            mService = null;
        }
    };
}
