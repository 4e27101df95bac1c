/*
 * The app's start under Robolectric, not a test. It does Android's part: launches the app's
 * launcher activity through its launch intent, then creates and starts the VibrateService that the
 * screen asked for. It prints each text that the screen shows, in order, then the service's
 * notification title and how many seconds ahead its alarm clock is set. Its name keeps it out of
 * the default test run; run it with `mvn -B -q test -Dtest=Start`.
 */
package com.example.vibrate5s;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Android creates the service that the screen started; Robolectric leaves that to us.
        VibrateService service = Robolectric.buildService(VibrateService.class,
                shadowOf(screen).getNextStartedService()).create().startCommand(0, 1).get();

        printTexts(screen.findViewById(android.R.id.content));
        Notification shown = shadowOf(service).getLastForegroundNotification();
        System.out.println("通知: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long ahead = alarms.getNextAlarmClock().getTriggerTime() - System.currentTimeMillis();
        System.out.println("闹钟: " + Math.round(ahead / 1000.0) + " s");
    }

    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
