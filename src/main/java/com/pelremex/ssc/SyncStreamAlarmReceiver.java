package com.pelremex.ssc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

/**
 * BroadcastReceiver que recibe las alarmas nativas programadas por SyncStreamService.
 *
 * Al dispararse, reprograma la siguiente alarma nativa y lanza un Intent "alarm wake"
 * a SyncStreamService con el timestamp objetivo.
 */
public class SyncStreamAlarmReceiver extends BroadcastReceiver {

    /**
     * Fires on each native alarm. It re-arms the next alarm before starting the service, so the
     * chain continues even if starting the service fails.
     */
    private static final String TAG = "SyncStreamAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;

        Log.i(TAG, "⏰ [AlarmReceiver] Alarma nativa recibida para ciclo Sync-Stream");

        // Adquirir WakeLock temporal mientras se maneja la alarma
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncStream::AlarmReceiverWake");
                // Not reference-counted, so a single release() frees the lock. The 90 s timeout
                // caps the hold if the release never runs.
                wl.setReferenceCounted(false);
                wl.acquire(90 * 1000L); // timeout de 90s
            }
        } catch (Exception lockEx) {
            Log.w(TAG, "WakeLock temporal falló: " + lockEx.getMessage());
        }

        try {
            // 1. Leer el timestamp objetivo guardado en SharedPreferences
            SharedPreferences syncPrefs = context.getSharedPreferences("syncstream_native_state", Context.MODE_PRIVATE);
            int intervalMinutes = syncPrefs.getInt("intervalMinutes", 30);
            // A missing or non-positive interval falls back to 30 minutes (1,800,000 ms).
            if (intervalMinutes <= 0) intervalMinutes = 30;

            // This is read before being overwritten below, so the service receives the slot that
            // just fired. It defaults to now when nothing is stored.
            long alarmTargetMs = syncPrefs.getLong("nextCorteTargetMs", System.currentTimeMillis());

            // 2. Calcular próxima alarma ANTES de iniciar el servicio
            long nextTargetMs = System.currentTimeMillis() + (intervalMinutes * 60L * 1000L);
            // The next target counts from now, not from the old target, so alarm delivery delay
            // shifts every later slot.
            syncPrefs.edit()
                    .putLong("nextCorteTargetMs", nextTargetMs)
                    .putLong("lastAlarmFiredAtMs", System.currentTimeMillis())
                    .commit(); // commit() síncrono

            // 3. Renovar la alarma nativa YA (no esperar al service)
            SyncStreamService.scheduleNextExactAlarm(context, nextTargetMs);

            // 4. Lanzar/reanudar el servicio con intención de ciclo Sync-Stream
            Intent svcIntent = new Intent(context, SyncStreamService.class);
            svcIntent.setAction("com.pelremex.ssc.ACTION_ALARM_WAKE");
            svcIntent.putExtra("scheduledTargetMs", alarmTargetMs);
            svcIntent.putExtra("alarmFiredAtMs", System.currentTimeMillis());

            SyncStreamService.startWithIntent(context, svcIntent);

        } catch (Exception ex) {
            Log.e(TAG, "❌ [AlarmReceiver] Error manejando alarma: " + ex.getMessage(), ex);
        } finally {
            try {
                // isHeld() guards against the timeout having already released the lock.
                if (wl != null && wl.isHeld()) wl.release();
            } catch (Exception ignore) {}
        }
    }
}
