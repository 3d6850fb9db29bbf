/*
 * Runs the Sync-Stream cycle as a foreground service and arms the single chain of exact wake-up
 * alarms aimed at SyncStreamAlarmReceiver. Receivers use the static helpers to start the service
 * and schedule the next alarm without needing an instance. onStartCommand posts the ongoing
 * notification on every start and logs the scheduled and actual times of an alarm wake.
 */
package com.pelremex.ssc;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Servicio en primer plano del ciclo Sync-Stream. Lo arrancan SyncStreamBootReceiver y
 * SyncStreamAlarmReceiver, y programa la cadena de alarmas nativas exactas.
 */
public class SyncStreamService extends Service {

    private static final String TAG = "SyncStreamService";
    private static final String CHANNEL_ID = "syncstream";
    private static final int NOTIFICATION_ID = 1;
    // Un único request code: cada alarma reemplaza a la anterior (una sola cadena)
    private static final int ALARM_REQUEST_CODE = 1;

    public static void start(Context context) {
        startWithIntent(context, new Intent(context, SyncStreamService.class));
    }

    public static void startWithIntent(Context context, Intent intent) {
        // A service started this way must call startForeground soon after, and onStartCommand does
        // that on every start.
        context.startForegroundService(intent);
    }

    public static void scheduleNextExactAlarm(Context context, long targetMs) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The explicit receiver intent matches across calls, so FLAG_UPDATE_CURRENT reuses one
        // PendingIntent; e.g. scheduling +10 then +20 minutes leaves only the +20 alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE,
                new Intent(context, SyncStreamAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // targetMs is wall-clock time; the alarm wakes the device and may fire during Doze.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetMs, pi);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Sync-Stream", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Sync-Stream")
                .setContentText("Sincronización activa")
                .build();
        startForeground(NOTIFICATION_ID, notification);

        // intent is null when the system restarts the sticky service, so only explicit alarm wakes
        // are logged; missing extras read as 0.
        if (intent != null && "com.pelremex.ssc.ACTION_ALARM_WAKE".equals(intent.getAction())) {
            Log.i(TAG, "🔁 [Service] Ciclo Sync-Stream: objetivo=" + intent.getLongExtra("scheduledTargetMs", 0L)
                    + " disparada=" + intent.getLongExtra("alarmFiredAtMs", 0L));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
