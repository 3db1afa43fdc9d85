package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import com.jalnevia.stub.StubServer;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class J25HourlyClockTest {
    /**
     * The next top of the hour from now: the alarm goes off every hour (the announcement hours
     * are checked when it goes off).
     */
    static long nextHour() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.HOUR_OF_DAY, 1);
        return c.getTimeInMillis();
    }

    /** Waits for the text while time passes on the app's clock too. */
    static void waitPassing(String text) {
        long end = System.currentTimeMillis() + 30000;
        while (Ui.find(text, false) == null) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for \"" + text + "\"; shown: " + Ui.shown());
            Ui.pass(200);
            Ui.idle(20);
        }
    }

    static ShadowAlarmManager.ScheduledAlarm clockAlarm() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            if (alarm.operation != null
                    && "com.jalnevia.app.action.JALNEVIA_CLOCK_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    @Test
    public void turningOnDownloadsTheSoundsSchedulesTheHourAndTheAlarmStartsTheClock() throws Exception {
        Ui.server();
        J26TimerTest.openClock();
        Ui.tap("设置");
        // (The tab is built again once the clock's data is read: its buttons act from then on.)
        Ui.waitForText("恢复默认最后5秒音效");
        Ui.idle(500);
        Ui.tapUntil("报时设置", "开启整点报时");
        long hourBefore = nextHour();
        Ui.tap("开启整点报时");
        Ui.tapRow("方案2：普通报时");
        // (The sounds download and are checked while the app's clock runs on.)
        waitPassing("素材准备完成，好追时钟设置已生效。");
        Ui.waitForText("整点报时，方案2，已开启");
        assertTrue(StubServer.requestLog().toString().contains("GET /jalnevia_clock/manifest.json 200"));

        // The exact alarm for the next whole hour, delivered to the clock's receiver.
        Ui.waitFor("the hourly alarm", () -> clockAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = clockAlarm();
        long expected = alarm.getTriggerAtMs();
        // (The hour may turn while the sounds download.)
        assertTrue(expected == hourBefore || expected == nextHour());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(JalneviaClockAlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // The alarm goes off: the receiver hands the hour to the clock service.
        Ui.runServices = false;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        alarm.operation.send();
        Ui.idle(200);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(JalneviaClockService.class.getName(), service.getComponent().getClassName());
        assertEquals(JalneviaClockService.ACTION_AUTOMATIC, service.getAction());
        assertEquals(expected, service.getLongExtra("at", 0));
    }
}
