/*
 * Drives the plugin through Host as Flutter and Android would, then checks what reached Dart, the
 * notification, the service and the GPS requests. Each test moves its Host with starts, stops,
 * fixes, pause, resume and config changes; lastLocations, text and requests read back the newest
 * locations call, the notification text and the recorded requests.
 */
package pt.syrefen.azores_trails_background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.location.LocationRequest;

import io.flutter.plugin.common.MethodCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import pt.syrefen.azores_trails_background.example.Host;

@RunWith(RobolectricTestRunner.class)
public class AzoresTrailsBackgroundPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance per test, so every test starts from its own Host, already
     * attached and resumed, with nothing yet sent to Dart.
     */
    private final Host host = new Host();

    /**
     * Fails unless the newest call to Dart is a locations call; with nothing sent, get(-1) throws.
     */
    private List<Map<String, Object>> lastLocations() {
        MethodCall call = host.toDart.get(host.toDart.size() - 1);
        assertEquals("locations", call.method);
        return (List<Map<String, Object>>) call.arguments;
    }

    /**
     * Needs a notification on show, else it throws a NullPointerException.
     */
    private String text() {
        return host.notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * The stub client sends high-accuracy requests to the GPS provider, so these are the plugin's
     * requests as LocationManager recorded them.
     */
    private List<LocationRequest> requests() {
        return shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE))
                .getLocationRequests(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void engineAttachOpensChannelAndDetachClearsIt() {
        // With no trail started, stop still answers true.
        assertEquals(true, host.call("stop", null));
        host.plugin.onDetachedFromEngine(host.engine);
        assertNull(host.handlers.get(Host.CHANNEL));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        // pause is a Host lifecycle step, not a channel method, so the plugin answers
        // notImplemented.
        assertEquals(Host.NOT_IMPLEMENTED, host.call("pause", null));
    }

    @Test
    public void activityBindingSetsReceiverAndConfigChangeRebindsAndFlushes() {
        ShadowApplication android = shadowOf(host.activity.getApplication());
        host.start("", "Trail");
        host.fix(37.80, -25.70);
        assertEquals(1, host.toDart.size());

        host.plugin.onDetachedFromActivityForConfigChanges();
        // Host keeps unbinding from calling onServiceDisconnected, so the connection is dropped
        // without being reported lost.
        assertEquals(1, android.getUnboundServiceConnections().size());
        host.fix(37.81, -25.70);
        // With no connection the fix is held, not sent.
        assertEquals(1, host.toDart.size());

        host.plugin.onReattachedToActivityForConfigChanges(host);
        // Runs the main looper so the posted connection callback, and what it sends, happen before
        // the checks.
        Host.idle();
        assertEquals(1, android.getBoundServiceConnections().size());
        // The fix held while detached is sent once rebound.
        assertEquals(37.81, lastLocations().get(0).get("latitude"));

        // A lost service makes both start and stop answer false.
        android.getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertEquals(false, host.start("", "Trail"));
        assertEquals(false, host.call("stop", null));
    }

    @Test
    public void startGoesToForegroundWithNotificationAndRequestsUpdates() {
        assertEquals(true, host.start("/no/such/picture.png", "Lagoa do Fogo"));

        assertEquals(AzoresTrailsBackgroundService.class.getName(), shadowOf(host.activity.getApplication())
                .getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(host.service).getLastForegroundNotification());
        Notification notification = host.notification();
        assertEquals("Lagoa do Fogo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("0 m", text());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // The tap opens the launcher activity that Host registered.
        assertEquals(Activity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        LocationRequest request = requests().get(0);
        // The stub passes interval, fastest interval and priority straight into Android's
        // LocationRequest; high accuracy shares Android's quality value.
        assertEquals(10000, request.getIntervalMillis());
        assertEquals(5000, request.getMinUpdateIntervalMillis());
        assertEquals(LocationRequest.QUALITY_HIGH_ACCURACY, request.getQuality());
    }

    @Test
    public void pictureIsLargeIconOnlyWhenReadable() throws Exception {
        host.start("/no/such/picture.png", "Trail");
        assertNull(host.notification().getLargeIcon());

        // An 8x8 PNG written here is readable, so restarting with its path gives a large icon.
        File picture = folder.newFile("trail.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.start(picture.getPath(), "Trail");
        assertNotNull(host.notification().getLargeIcon());
    }

    @Test
    public void fixesGoToDartAsMapsAndAddUpDistance() {
        host.start("", "Trail");
        host.fix(37.7412, -25.6756);
        Map<String, Object> fix = lastLocations().get(0);
        assertEquals(37.7412, fix.get("latitude"));
        assertEquals(-25.6756, fix.get("longitude"));
        // Host sets no altitude, so 0.0; accuracy stays the float 5 it was given.
        assertEquals(0.0, fix.get("altitude"));
        assertEquals(5f, fix.get("accuracy"));
        assertTrue(fix.get("timestamp") instanceof Long);
        assertEquals("0 m", text());

        host.fix(37.7500, -25.6756);
        // Only the new fix is sent, not the earlier one again.
        assertEquals(1, lastLocations().size());
        // 0.0088° north at the same longitude is about 977 m; 0.0012° more brings the total to
        // about 1110 m, shown as 1.11 km.
        assertEquals("977 m", text());
        host.fix(37.7512, -25.6756);
        assertEquals("1.11 km", text());
    }

    @Test
    public void secondTrailStartsFromNoDistance() {
        host.start("", "One");
        host.fix(37.86, -25.79);
        host.call("stop", null);
        host.start("", "Two");
        host.fix(37.7412, -25.6756);
        // The first trail's fix lies far from this one, so 0 m shows that stop cleared the
        // previous point and the total.
        assertEquals("0 m", text());
    }

    @Test
    public void pausedFixesAreKeptAndSentWithTheNextAfterResume() {
        host.start("", "Trail");
        host.pause();
        host.fix(37.80, -25.70);
        host.resume();
        // Resuming alone sends nothing; the held fix waits for the next one.
        assertTrue(host.toDart.isEmpty());

        host.fix(37.81, -25.70);
        List<Map<String, Object>> sent = lastLocations();
        // Both go in one call, oldest first.
        assertEquals(2, sent.size());
        assertEquals(37.80, sent.get(0).get("latitude"));
        assertEquals(37.81, sent.get(1).get("latitude"));
    }

    @Test
    public void stopEndsUpdatesNotificationAndService() {
        host.start("", "Trail");
        assertEquals(true, host.call("stop", null));

        assertNull(host.notification());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        // Stop removed the GPS listener, so the later fix reaches no one.
        assertTrue(requests().isEmpty());
        host.fix(37.80, -25.70);
        assertTrue(host.toDart.isEmpty());
    }
}
