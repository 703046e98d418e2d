package pt.syrefen.azores_trails_background.example;

import android.app.Notification;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a trail through the plugin as its host would:
 * mvn -q test -Dtest=Example -Dtrail.name=NAME -Dtrail.picture=FILE -Dsteps="WORD WORD ..."
 * A step is a fix LAT,LON, pause, resume, rotate, or a method call from Dart; it prints what Dart
 * receives and the notification on show after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        String name = System.getProperty("trail.name", "Sete Cidades");
        String picture = System.getProperty("trail.picture", "");
        String steps = System.getProperty("steps",
                "start 37.8601,-25.7904 37.8612,-25.7891 pause 37.8630,-25.7870 resume 37.8655,-25.7832 stop");
        Host host = new Host();
        for (String step : steps.trim().split("\\s+")) {
            int sent = host.toDart.size();
            System.out.println("> " + step);
            if (step.matches("-?[\\d.]+,-?[\\d.]+")) {
                String[] at = step.split(",");
                host.fix(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
            } else if (step.equals("pause")) {
                host.pause();
            } else if (step.equals("resume")) {
                host.resume();
            } else if (step.equals("rotate")) {
                host.rotate();
            } else if (step.equals("start")) {
                System.out.println("  answer: " + host.start(picture, name));
            } else {
                System.out.println("  answer: " + host.call(step, null));
            }
            for (MethodCall call : host.toDart.subList(sent, host.toDart.size())) {
                System.out.println("  dart receives " + call.method + ": " + call.arguments);
            }
            Notification shown = host.notification();
            System.out.println(shown == null ? "  no notification" : "  notification: "
                    + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
                    + (shown.getLargeIcon() == null ? "no large icon" : "large icon"));
        }
    }
}
