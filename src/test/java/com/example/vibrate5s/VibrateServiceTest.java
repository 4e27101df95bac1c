/*
 * Tests of the monitoring service as the app joins it: built from the Intent that the settings
 * screen started, moved by events sent to its sensor listeners, and alarmed by the saved intent of
 * the alarm clock it set, delivered through startCommand as Android would.
 */
package com.example.vibrate5s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the monitoring service against Robolectric's sensor, alarm, vibrator and looper shadows.
 * start() must come first, because every other helper uses the controller and service fields it
 * fills. It registers fake sensors, opens the screen and builds the service from the Intent that
 * the screen started. After that, move() sends a sensor event and fireAlarm() redelivers the alarm
 * clock's saved Intent through the same controller. idle() advances main-looper time so that
 * posted vibration pulses run, and pendingAlarm() doubles as a check that exactly one alarm is
 * scheduled.
 */
@RunWith(RobolectricTestRunner.class)
public class VibrateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Kept so that fireAlarm() and destroy() act on the same service instance the screen started,
     * not a new one.
     */
    private ServiceController<VibrateService> controller;
    private VibrateService service;

    /** Adds sensors of the given types, opens the screen and starts the service that it asks for. */
    private void start(int... sensorTypes) {
        // Sensors must exist before the service is built; a type not listed here has no default
        // sensor.
        for (int type : sensorTypes) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        controller = Robolectric.buildService(VibrateService.class,
                shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
        service = controller.get();
    }

    private ShadowAlarmManager.ScheduledAlarm pendingAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> pending = shadowOf(alarms).getScheduledAlarms();
        // Exactly one: an old alarm left uncancelled next to its replacement, or no alarm at all,
        // fails here.
        assertEquals(1, pending.size());
        return pending.get(0);
    }

    private void fireAlarm() {
        // The PendingIntent's saved Intent is the one Android would deliver when the alarm clock
        // fires.
        Intent saved = shadowOf(pendingAlarm().operation).getSavedIntent();
        controller.withIntent(saved).startCommand(0, 2);
    }

    private void move() {
        // Only the type-27 sensor receives the event.
        Sensor sensor = sensors.getDefaultSensor(27);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {0}).build());
    }

    private static void idle(long ms) {
        // Runs main-looper tasks due within ms of virtual time, which is how the pulse schedule is
        // stepped.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void startingShowsNotificationListensAndSetsTheAlarmClock() {
        // The trigger time is computed at some instant inside start(), so it is bounded by clock
        // readings taken on both sides.
        long before = System.currentTimeMillis();
        start(27, 26);
        long after = System.currentTimeMillis();

        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("bieshui", shown.getChannelId());
        assertEquals("别睡：监测中", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shadowOf(sensors).hasListener(service.listener, sensors.getDefaultSensor(27)));
        assertTrue(shadowOf(sensors).hasListener(service.listener, sensors.getDefaultSensor(26)));

        ShadowAlarmManager.ScheduledAlarm alarm = pendingAlarm();
        long at = alarms.getNextAlarmClock().getTriggerTime();
        // 180_000 ms is the default threshold of 180 s, since no threshold was saved.
        assertTrue(at >= before + 180_000 && at <= after + 180_000);
        Intent operation = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's operation must start the service as a foreground service.
        assertTrue(shadowOf(alarm.operation).isForegroundService());
        assertEquals(VibrateService.ALARM_ACTION, operation.getAction());
        assertEquals(VibrateService.class.getName(), operation.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.showIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void movementReplacesThePendingAlarmWithAFreshDeadline() throws InterruptedException {
        start(27);
        // The 5 ms pause puts before later than the moment start() set the first alarm, so an
        // alarm left over from start would fall below before + 180_000 and fail the check.
        Thread.sleep(5);
        long before = System.currentTimeMillis();
        move();

        assertTrue(pendingAlarm().getAlarmClockInfo().getTriggerTime() >= before + 180_000);
    }

    @Test
    public void alarmHoldsTheLockAndPulsesUntilMovement() {
        // The saved amplitude of 100 is expected later as the fraction 100 / 255, about 0.392.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("amplitude", 100).commit();
        start(27);
        fireAlarm();
        // idle(0) runs the tasks that the alarm posted for the current instant, which start the
        // first pulse.
        idle(0);

        assertTrue(service.wakeLock.isHeld());
        assertTrue(vibrating());
        // The last recorded segment belongs to the most recent pulse: an 800 ms step at the saved
        // amplitude.
        List<Object> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        StepSegment buzz = (StepSegment) segments.get(segments.size() - 1);
        assertEquals(800, buzz.getDuration());
        assertEquals(100 / 255f, buzz.getAmplitude(), 0.001f);
        // The pulse starts at 0 ms and lasts 800 ms, so it is off at 1000 ms; at 3000 ms, one
        // default 3 s interval later, the next pulse is on.
        idle(1000);
        assertFalse(vibrating());
        idle(2000);
        assertTrue(vibrating());

        idle(1000);
        // Moving at 4000 ms ends ringing: the lock is released and pendingAlarm() finds one fresh
        // alarm.
        move();
        assertFalse(service.wakeLock.isHeld());
        pendingAlarm();
        // Idling on to 7000 ms passes the 6000 ms pulse slot with no vibration, so the pulse chain
        // was cancelled.
        idle(3000);
        assertFalse(vibrating());
    }

    @Test
    public void shutdownDuringCountdownUnregistersCancelsAndLeavesForeground() {
        start(27, 26);
        // Destroyed while still counting down, before any alarm fired.
        controller.destroy();

        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void shutdownWhileRingingStopsPulsesAndReleasesTheLock() {
        start(27);
        fireAlarm();
        idle(1000);
        // Destroyed at 1000 ms, between pulses; idling 3000 ms more passes the 3000 ms slot where
        // the next pulse would have started.
        controller.destroy();

        assertFalse(service.wakeLock.isHeld());
        idle(3000);
        assertFalse(vibrating());
    }

    @Test
    public void anAbsentSensorTypeIsSkipped() {
        start(27);

        assertTrue(shadowOf(sensors).hasListener(service.listener, sensors.getDefaultSensor(27)));
        // Only type 27 was added, so the field for the other sensor stays null.
        assertNull(service.wristSensor);
    }

    @Test
    public void whileRingingNeitherAnotherAlarmNorAStartRestartsIt() {
        start(27);
        fireAlarm();
        // A hand-built alarm Intent with the same action, and after it a plain start, are both
        // delivered while the alarm is ringing.
        Intent alarm = new Intent(app, VibrateService.class).setAction(VibrateService.ALARM_ACTION);
        controller.withIntent(alarm).startCommand(0, 3);
        controller.withIntent(new Intent(app, VibrateService.class)).startCommand(0, 4);

        // Neither delivery scheduled a new alarm, and a single move still ends ringing, so neither
        // start put the service back into a countdown.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        move();
        assertFalse(service.wakeLock.isHeld());
    }
}
