/*
 * Robolectric tests for the Sync-Stream alarm chain: the service runs in the foreground,
 * scheduling leaves exactly one exact alarm, boot and package-replaced broadcasts start the
 * service and restore a target, and a fired alarm wakes the service and rearms. The tests read the
 * preferences and shadow AlarmManager of the same test application the code under test uses.
 */
package com.pelremex.ssc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SyncStreamTest {

    private static final long MINUTE = 60_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final SharedPreferences prefs =
            app.getSharedPreferences("syncstream_native_state", Context.MODE_PRIVATE);

    private static void assertNear(long expected, long actual) {
        // Allows under two seconds because expected times come from System.currentTimeMillis at a
        // different moment than the code under test read it.
        assertTrue(Math.abs(expected - actual) < 2_000L);
    }

    private long assertOneAlarmNear(long targetMs) {
        // Exactly one pending alarm shows the chain never stacks duplicates; the returned trigger
        // time lets callers compare it with the stored target.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertNear(targetMs, alarm.triggerAtTime);
        assertEquals(SyncStreamAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm.triggerAtTime;
    }

    private Intent startedService() {
        // Broadcasts are queued on the main looper, so receivers only run and start the service
        // after it idles; returns null when nothing was started.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startedServiceRunsInForeground() {
        Service service = Robolectric.buildService(SyncStreamService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void eachScheduledAlarmReplacesThePreviousOne() {
        long now = System.currentTimeMillis();
        SyncStreamService.scheduleNextExactAlarm(app, now + 10 * MINUTE);
        SyncStreamService.scheduleNextExactAlarm(app, now + 20 * MINUTE);
        assertOneAlarmNear(now + 20 * MINUTE);
    }

    @Test
    public void bootStartsServiceAndRestoresAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SyncStreamService.class.getName(), startedService().getComponent().getClassName());
        // With no stored target, boot is expected to schedule about 30 minutes ahead and persist
        // that same trigger time.
        long target = assertOneAlarmNear(System.currentTimeMillis() + 30 * MINUTE);
        assertEquals(target, prefs.getLong("nextCorteTargetMs", 0L));
    }

    @Test
    public void bootIgnoresOtherActionsAndKeepsFutureTarget() {
        // The explicit component delivers the broadcast to the boot receiver regardless of its
        // filters, so this checks that the receiver itself ignores the action.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)
                .setComponent(new ComponentName(app, SyncStreamBootReceiver.class)));
        assertNull(startedService());
        assertNull(alarms.getNextScheduledAlarm());

        long future = System.currentTimeMillis() + 7 * MINUTE;
        prefs.edit().putLong("nextCorteTargetMs", future).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        startedService();
        // A stored target that is still in the future must be reused exactly, not recomputed from
        // the interval.
        assertEquals(future, assertOneAlarmNear(future));
    }

    private Intent fireAlarm(int intervalMinutes, long targetMs) throws Exception {
        prefs.edit().putInt("intervalMinutes", intervalMinutes).putLong("nextCorteTargetMs", targetMs).commit();
        SyncStreamService.scheduleNextExactAlarm(app, targetMs);
        // Sending the alarm's PendingIntent delivers it to SyncStreamAlarmReceiver as if the alarm
        // fired.
        alarms.getNextScheduledAlarm().operation.send();
        return startedService();
    }

    @Test
    public void alarmWakesServiceAndRearmsChain() throws Exception {
        // A target one second in the past makes the next one count from the firing time: with
        // interval 5 the test expects now + 300000 ms, also saved as the next target.
        long target = System.currentTimeMillis() - 1_000L;
        Intent wake = fireAlarm(5, target);
        long now = System.currentTimeMillis();
        assertEquals("com.pelremex.ssc.ACTION_ALARM_WAKE", wake.getAction());
        assertEquals(target, wake.getLongExtra("scheduledTargetMs", 0L));
        assertNear(now, wake.getLongExtra("alarmFiredAtMs", 0L));
        assertEquals(prefs.getLong("nextCorteTargetMs", 0L), assertOneAlarmNear(now + 5 * MINUTE));
        assertNear(now, prefs.getLong("lastAlarmFiredAtMs", 0L));
        // Any wake lock taken while handling the alarm must be released by the end.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void alarmWithoutIntervalFallsBackToThirtyMinutes() throws Exception {
        // An interval of 0 is treated as unset, so the chain is expected to use the 30-minute
        // default.
        fireAlarm(0, System.currentTimeMillis());
        assertOneAlarmNear(System.currentTimeMillis() + 30 * MINUTE);
    }
}
