/*
 * Reacts to boot-completed or own-package-replaced broadcasts by starting SyncStreamService and
 * re-arming its exact alarm from the "syncstream_native_state" preferences, which the alarm
 * receiver also reads and rewrites on each firing.
 */
package com.pelremex.ssc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Restaura el SyncStreamService después de reboot o actualización del paquete.
 */
public class SyncStreamBootReceiver extends BroadcastReceiver {

    private static final String TAG = "SyncStreamBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            return;
        }

        Log.i(TAG, "🔄 [BootReceiver] Restaurando SyncStreamService tras evento: " + action);

        try {
            SyncStreamService.start(context);
            // Restaurar la próxima alarma nativa guardada en SharedPreferences
            SharedPreferences sp = context.getSharedPreferences(
                    "syncstream_native_state", Context.MODE_PRIVATE);
            int intervalMinutes = sp.getInt("intervalMinutes", 30);
            // A zero or negative stored interval falls back to 30 minutes.
            if (intervalMinutes <= 0) intervalMinutes = 30;
            long nextTargetMs = sp.getLong("nextCorteTargetMs", 0L);
            long now = System.currentTimeMillis();
            // A missing target (default 0), a past one, or one within 5 s is replaced; with a
            // 30-minute interval it becomes now + 1,800,000 ms.
            if (nextTargetMs <= now + 5_000L) {
                // Si el target ya pasó mientras el dispositivo estaba apagado, programar desde ahora
                nextTargetMs = now + (intervalMinutes * 60L * 1000L);
            }
            // Stored synchronously so the alarm receiver later reads this same target as the
            // scheduled one.
            sp.edit().putLong("nextCorteTargetMs", nextTargetMs).commit();
            SyncStreamService.scheduleNextExactAlarm(context, nextTargetMs);
        } catch (Exception ex) {
            // Failures are only logged, with no retry.
            Log.w(TAG, "BootReceiver diferido por política OEM: " + ex.getMessage());
        }
    }
}
