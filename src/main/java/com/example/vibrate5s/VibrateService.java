/*
 * Runs a foreground service that raises a repeating vibration when the device has stayed still too
 * long. Each event from the two registered motion sensors counts as movement and pushes a single
 * AlarmManager alarm clock out by the threshold. If no event arrives in time, the alarm restarts
 * this service with ALARM_ACTION, which enters the alarm state: a partial wake lock is held and a
 * main-looper Handler pulses the vibrator every interval. The next movement ends the alarm,
 * releases the lock and schedules a fresh countdown.
 */
package com.example.vibrate5s;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.util.List;

public class VibrateService extends Service {

    public static final String ALARM_ACTION = "com.example.vibrate5s.action.ALARM";

    public Vibrator vibrator;
    public SensorManager sensorManager;
    public Sensor orientationSensor;
    public Sensor wristSensor;
    public PowerManager.WakeLock wakeLock;
    public Handler handler;
    public Runnable pulseRunnable;
    public AlarmManager alarmManager;
    public PendingIntent alarmIntent;
    public PendingIntent showIntent;

    /**
     * Durations in milliseconds, derived from the stored seconds.
     */
    public long thresholdMs;
    public long intervalMs;
    public int amplitude;
    public long lastMovement;
    public long alarmStart;
    /**
     * True from startAlarm until stopAlarm; it blocks scheduling during an alarm and ends the
     * pulse loop when cleared.
     */
    public boolean alarmActive;

    public SensorEventListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called first because a service launched through startForegroundService must enter the
        // foreground promptly.
        startInForeground(this);
        // Acquired only while the alarm is active, so the pulse loop keeps running with the screen
        // off.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BieShui:Alarm");
        handler = new Handler(Looper.getMainLooper());
        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                onMovement();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        pulseRunnable = new Runnable() {
            @Override
            public void run() {
                pulse();
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            vibrator = ((VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Request code 1 and the action keep this apart from showIntent, and FLAG_UPDATE_CURRENT
        // reuses one pending intent, so cancel and reschedule always act on the same alarm.
        alarmIntent = PendingIntent.getForegroundService(this, 1,
                new Intent(this, VibrateService.class).setAction(ALARM_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Used as the alarm clock's show intent; it opens the settings screen.
        showIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Order matters: thresholdMs must be loaded before scheduleAlarm uses it.
        reloadSettings();
        registerSensors();
        lastMovement = SystemClock.elapsedRealtime();
        scheduleAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        reloadSettings();
        // A sticky restart by the system can deliver a null intent, which is handled as an
        // ordinary start.
        if (intent != null) {
            String act = intent.getAction();
            if (act != null && act.equals(ALARM_ACTION)) {
                startAlarm();
                return START_STICKY;
            }
        }
        // Ordinary starts restart the countdown from now.
        lastMovement = SystemClock.elapsedRealtime();
        scheduleAlarm();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(listener);
        }
        // Cancelling keeps a pending alarm from sending another ALARM_ACTION start once the
        // service is gone.
        cancelAlarm();
        if (handler != null) {
            handler.removeCallbacks(pulseRunnable);
        }
        // Passing false stops a new countdown from being scheduled during shutdown.
        stopAlarm(false);
        stopForeground(true);
        super.onDestroy();
    }

    public static void startInForeground(Service svc) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel("bieshui",
                    "别睡", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) svc.getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(ch);
        }
        svc.startForeground(1,
                new Notification.Builder(svc, "bieshui")
                        .setContentTitle("别睡：监测中")
                        .setContentText("静止后自动提醒")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .build());
    }

    public void reloadSettings() {
        SharedPreferences p = getSharedPreferences("settings", MODE_PRIVATE);
        // Seconds are multiplied by 1000L in long arithmetic; the 180 s default gives 180000 ms.
        thresholdMs = p.getInt("threshold_sec", 180) * 1000L;
        amplitude = p.getInt("amplitude", 255);
        intervalMs = p.getInt("interval_sec", 3) * 1000L;
    }

    public void registerSensors() {
        if (sensorManager == null) return;
        // Raw sensor types without public SDK constants: 27 is device orientation, 26 is wrist tilt.
        orientationSensor = getSensorByType(27);
        wristSensor = getSensorByType(26);
        if (orientationSensor != null)
            sensorManager.registerListener(listener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        if (wristSensor != null)
            sensorManager.registerListener(listener, wristSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public Sensor getSensorByType(int type) {
        if (sensorManager == null) return null;
        // Falls back to the first sensor of that type when none is the default; null means the
        // type is absent, and registerSensors then skips it.
        Sensor s = sensorManager.getDefaultSensor(type);
        if (s != null) return s;
        List<Sensor> list = sensorManager.getSensorList(type);
        if (list != null && !list.isEmpty()) return list.get(0);
        return null;
    }

    public void onMovement() {
        // Any sensor event counts as movement, whatever its values.
        lastMovement = SystemClock.elapsedRealtime();
        // During an alarm, movement ends it and reschedules; otherwise it only pushes the deadline
        // out.
        if (alarmActive)
            stopAlarm(true);
        else
            scheduleAlarm();
    }

    public void scheduleAlarm() {
        if (alarmActive) return;
        if (alarmManager == null) return;
        if (alarmIntent == null) return;
        // Cancelling first keeps a single pending alarm, so each movement replaces the deadline
        // rather than adding one.
        alarmManager.cancel(alarmIntent);
        // setAlarmClock takes wall-clock time, hence currentTimeMillis; with 180000 ms the alarm
        // fires three minutes after the last movement.
        long at = System.currentTimeMillis() + thresholdMs;
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(at, showIntent), alarmIntent);
    }

    public void startAlarm() {
        // Repeated alarm deliveries while already ringing are ignored.
        if (alarmActive) return;
        cancelAlarm();
        alarmActive = true;
        alarmStart = SystemClock.elapsedRealtime();
        // Acquired without a timeout; it stays held until stopAlarm releases it.
        if (wakeLock != null) wakeLock.acquire();
        // post runs the first pulse right away; pulse then reposts itself.
        if (handler != null) handler.post(pulseRunnable);
    }

    public void stopAlarm(boolean reschedule) {
        if (alarmActive) {
            alarmActive = false;
            if (handler != null) handler.removeCallbacks(pulseRunnable);
            // Releasing an unheld wake lock throws, so isHeld is checked first.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }
        if (reschedule) {
            lastMovement = SystemClock.elapsedRealtime();
            scheduleAlarm();
        }
    }

    public void pulse() {
        // Ends the loop once the alarm is no longer active.
        if (!alarmActive) return;
        vibrateOnce();
        // With the default 3000 ms interval a pulse starts every 3 s; at 1 s the 800 ms buzz
        // leaves a 200 ms gap.
        if (handler != null) handler.postDelayed(pulseRunnable, intervalMs);
    }

    public void vibrateOnce() {
        if (vibrator == null) return;
        // The settings screen saves amplitude in the range 1-255, which is the range createOneShot
        // accepts.
        vibrator.vibrate(VibrationEffect.createOneShot(800, amplitude));
    }

    public void cancelAlarm() {
        if (alarmManager != null && alarmIntent != null)
            alarmManager.cancel(alarmIntent);
    }
}
