/*
 * Foreground location service that records a trail. The plugin binds to it and calls start. Start
 * resets the trail state, builds the ongoing notification, promotes the service to the foreground
 * and requests high-accuracy fused location updates. Stop removes those updates and ends the
 * service. Each update adds the distance from the previous fix to a running total, buffers the
 * location, hands the buffer to the current LocationUpdater if one is set, and refreshes the
 * notification text. Start must come before any location delivery, because onNewLocation uses the
 * list and builder that start creates.
 */
package pt.syrefen.azores_trails_background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 用于后台定位的服务
 */
public class AzoresTrailsBackgroundService extends Service {

    private static final String TAG = "AzoresTrailsBackground";

    private static final String CHANNEL_ID = "azores_trails_channel_01";
    /**
     * The same id is used for startForeground and every notify, so distance updates replace one
     * notification instead of stacking.
     */
    private static final int NOTIFICATION_ID = 12345678;

    private String mTrailPicture; // 记录图片
    private String mTrailName;
    /**
     * Metres, summed from distanceTo between consecutive fixes; start resets it to zero.
     */
    private float mTotalDistance; // 记录总行程

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;

    private Location mLastLocation;
    /**
     * Locations not yet delivered; it stays null until the first start, which is why send checks
     * it.
     */
    private List<Location> mLocations;

    // Receiver of the collected locations, set while the activity is resumed
    private LocationUpdater mLocationUpdater;

    // The desired interval for location updates. Inexact. Updates may be more or less frequent.
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    // The fastest rate for active location updates. Updates will never be more frequent than this value.
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    @Override
    public void onCreate() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // 回调当前的位置
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };

        createLocationRequest();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Azores Trails", NotificationManager.IMPORTANCE_DEFAULT);

            // Channel settings are fixed once the channel exists on a device, so changes to these
            // lines only take effect where the channel has not been created yet.
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, a service killed by the system is not restarted automatically.
        return START_NOT_STICKY;
    }

    /**
     * 绑定这个服务
     *
     * @param intent 绑定这个服务的 Intent
     * @return 用于获取服务实例的 LocalBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * 返回 true 表示重新绑定时会执行 onRebind 方法
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes a later bind, after all clients have unbound, go through onRebind.
        return true;
    }

    /**
     * 服务再次绑定，才会执行
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        // Cancels every notification this app posted through the manager, including the trail
        // notification.
        mNotificationManager.cancelAll();
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, reachable by the plugin in the same package.
         */
        AzoresTrailsBackgroundService getService() {
            // Return this service instance so clients can call public methods
            return AzoresTrailsBackgroundService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    public boolean start(String trailPicture, String trailName) {
        mTrailPicture = trailPicture;
        mTrailName = trailName;
        mTotalDistance = 0;
        mLastLocation = null;
        mLocations = new ArrayList<>();
        createBuilder();
        // Starting as well as binding keeps the service alive after the plugin unbinds, until stop
        // calls stopSelf.
        startService(new Intent(getApplicationContext(), AzoresTrailsBackgroundService.class));

        // 将前台服务和通知联系起来
        startForeground(NOTIFICATION_ID, mBuilder.build());

        // 显示通知Notification
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        // 开始请求位置更新
        try {
            // Location callbacks are delivered on the looper of the thread that calls start.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            // At this point the service is already in the foreground with its notification shown;
            // only the update request is missing.
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
            return false;
        }
        return true;
    }

    public void stop() {
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);
        // Ends the started state; the service is destroyed once no client is bound either.
        stopSelf();
    }

    public void send() {
        // Skips delivery when there is no receiver, before the first start, or when nothing is
        // buffered; the list is cleared only after delivery, so locations accumulate while no
        // updater is set.
        if (mLocationUpdater != null && mLocations != null && mLocations.size() > 0) {
            mLocationUpdater.sendLocations(mLocations.toArray(new Location[0]));
            mLocations.clear();
        }
    }

    private Notification updateNotification() {
        String text = "";

        // 距离转换
        if (mTotalDistance > 1000) {
            // For example, 1534.6 m shows "1.53 km", while exactly 1000 shows "1000 m" because the
            // test is strict and 999.6 rounds to "1000 m".
            text = String.format(Locale.ENGLISH, "%.2f", mTotalDistance / 1000) + " km";
        } else {
            text = String.format(Locale.ENGLISH, "%.0f", mTotalDistance) + " m";
        }

        mBuilder.setContentText(text);

        return mBuilder.build();
    }

    /**
     * 处理新的位置：累计距离，发送给前台，并更新通知
     *
     * @param location 新的位置
     */
    private void onNewLocation(Location location) {
        Log.i(TAG, "New location: " + location);

        // The first fix of a trail adds no distance.
        if (this.mLastLocation != null) {
            // distanceTo returns metres, matching the unit of the total.
            mTotalDistance += location.distanceTo(this.mLastLocation);
        }

        mLocations.add(location);
        this.mLastLocation = location;

        // Delivery happens before the notification refresh, and each new fix is delivered at once
        // when a receiver is set.
        send();

        // 更新通知中显示的距离
        final Notification notification = updateNotification();
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 设置或清除接收定位结果的对象
     */
    public void setLocationUpdater(LocationUpdater locationUpdater) {
        this.mLocationUpdater = locationUpdater;
    }

    private void createLocationRequest() {
        // Asks for an update about every 10 s at high accuracy, never faster than every 5 s.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private int getAppResource() {
        // Looks up a mipmap named ic_record in the host app at runtime; getIdentifier returns 0
        // when no such resource exists.
        return getResources().getIdentifier(
                "ic_record", "mipmap", getPackageName());
    }

    // 创建前台服务使用的通知
    private void createBuilder() {
        // Tapping the notification opens the app's launch activity; FLAG_IMMUTABLE is required for
        // pending intents on Android 12 and later.
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getMainActivityClass(this)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap bitmap = null;
        // The path comes from Dart. Any failure to read it, including a null path, is caught and
        // leaves the notification without a large icon.
        try (FileInputStream in = new FileInputStream(mTrailPicture)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "Error opening picture: " + e);
        }

        String text = "";
        // Same formatting as updateNotification; start has just reset the total, so this gives "0
        // m".
        if (mTotalDistance > 1000) {
            text = String.format(Locale.ENGLISH, "%.2f", mTotalDistance / 1000) + " km";
        } else {
            text = String.format(Locale.ENGLISH, "%.0f", mTotalDistance) + " m";
        }

        // With setOnlyAlertOnce, the repeated notify calls for distance updates do not alert
        // again, and the chronometer shows time elapsed since the notification's when.
        mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentText(text)
                .setContentTitle(mTrailName)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(null)
                .setVibrate(null)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent)
                .setUsesChronometer(true)

                .setSmallIcon(getAppResource())
                .setShowWhen(true)
                .setColor(Color.argb(0, 76, 175, 80))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle());

        if (bitmap != null) {
            mBuilder.setLargeIcon(bitmap);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(CHANNEL_ID);
            mBuilder.setColorized(true);
        }
    }

    /**
     * Return the activity class associated with the app's main activity.
     */
    private Class<?> getMainActivityClass(Context context) {
        String packageName = context.getPackageName();
        // The class name comes from the launcher intent of this package.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        String className = null;
        if (launchIntent != null) {
            ComponentName component = launchIntent.getComponent();
            if (component != null) {
                className = component.getClassName();
            }
        }

        try {
            // A class that cannot be found leads to a null return.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
