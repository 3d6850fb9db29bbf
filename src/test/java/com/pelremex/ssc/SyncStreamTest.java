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
        assertTrue(Math.abs(expected - actual) < 2_000L);
    }

    private long assertOneAlarmNear(long targetMs) {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertNear(targetMs, alarm.triggerAtTime);
        assertEquals(SyncStreamAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm.triggerAtTime;
    }

    private Intent startedService() {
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
}
