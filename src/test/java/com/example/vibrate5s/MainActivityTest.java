/*
 * Tests of the settings screen as the app joins it: launched through the package's launch intent,
 * its fields edited and its buttons clicked, with the preferences and service starts it leaves.
 */
package com.example.vibrate5s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the settings screen through the package's launch intent and checks what it leaves behind:
 * the field texts, three ints in the "settings" preferences, and the services it starts and stops.
 * The prefs field opens the same preferences file that the screen reads and writes. A test
 * therefore seeds prefs with commit() before calling launch(), and reads the stored values back
 * through assertSaved() after calling enter().
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    /**
     * Starts the screen the way the launcher would, through the package's launch intent; setup()
     * then takes the activity through create, start and resume.
     */
    private MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(MainActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /**
     * Fills the fields in the order threshold, amplitude, interval, then clicks view 1001, which
     * the first test shows carries the save label; the click is what reads and stores the fields.
     */
    private static void enter(MainActivity screen, String threshold, String amplitude, String interval) {
        ((EditText) screen.findViewById(2001)).setText(threshold);
        ((EditText) screen.findViewById(2002)).setText(amplitude);
        ((EditText) screen.findViewById(2003)).setText(interval);
        screen.findViewById(1001).performClick();
    }

    /**
     * The -1 fallback makes an absent key fail the match, since the clamp test shows the screen
     * never stores less than 1.
     */
    private void assertSaved(int threshold, int amplitude, int interval) {
        assertEquals(threshold, prefs.getInt("threshold_sec", -1));
        assertEquals(amplitude, prefs.getInt("amplitude", -1));
        assertEquals(interval, prefs.getInt("interval_sec", -1));
    }

    @Test
    public void openingSeedsFieldsFromPreferencesAndStartsTheService() {
        // commit() writes synchronously, so the value is in place before the screen reads it on
        // creation.
        prefs.edit().putInt("threshold_sec", 60).commit();
        MainActivity screen = launch();

        assertEquals("com.example.vibrate5s", app.getPackageName());
        assertEquals("别睡", app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        assertEquals("60", text(screen, 2001));
        // Amplitude and interval were not seeded, so 255 and 3 are the screen's own defaults.
        assertEquals("255", text(screen, 2002));
        assertEquals("3", text(screen, 2003));
        assertEquals("保存并重启监测", ((Button) screen.findViewById(1001)).getText().toString());
        assertEquals("停止监测", ((Button) screen.findViewById(1002)).getText().toString());
        // Opening the screen starts the service without any click.
        assertEquals("com.example.vibrate5s/.VibrateService",
                shadowOf(screen).getNextStartedService().getComponent().flattenToShortString());
    }

    @Test
    public void savingWritesTheValuesAndRestartsTheService() {
        MainActivity screen = launch();
        // Consumes the start made on opening, so the start checked below is the one caused by
        // saving.
        shadowOf(screen).getNextStartedService();
        enter(screen, "60", "100", "5");

        assertSaved(60, 100, 5);
        assertEquals(VibrateService.class.getName(),
                shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertEquals(VibrateService.class.getName(),
                shadowOf(screen).getNextStartedService().getComponent().getClassName());
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stoppingStopsTheServiceAndClosesTheScreen() {
        MainActivity screen = launch();
        screen.findViewById(1002).performClick();

        assertEquals(VibrateService.class.getName(),
                shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachFieldIsClampedAtBothEnds() {
        MainActivity screen = launch();
        // Below range: 0 in each field is raised to 1.
        enter(screen, "0", "0", "0");
        assertSaved(1, 1, 1);
        // Above range: 1000, 256 and 31 come down to the maxima 999, 255 and 30.
        enter(screen, "1000", "256", "31");
        assertSaved(999, 255, 30);
    }

    @Test
    public void badInputTakesTheDefaultNotThePreviousValue() {
        // Every seeded value differs from its default, so reading back 180, 255, 3 can only mean
        // the defaults were used.
        prefs.edit().putInt("threshold_sec", 60).putInt("amplitude", 100).putInt("interval_sec", 5).commit();
        MainActivity screen = launch();
        // Empty text, non-numeric text and a number past the int range each fall back to that
        // field's default; the last gives 3, not the 30 that clamping would give.
        enter(screen, "", "abc", "99999999999");
        assertSaved(180, 255, 3);
    }
}
