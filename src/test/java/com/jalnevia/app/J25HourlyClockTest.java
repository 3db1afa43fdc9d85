package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.view.KeyEvent;
import com.jalnevia.stub.StubServer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = J25HourlyClockTest.RenamingOs.class)
public class J25HourlyClockTest {
    /**
     * The device's rename(2) for the clock's sounds (ClockAssets writes each to .part and renames
     * it): the host's Os does nothing there, so the sounds never counted as downloaded.
     */
    @Implements(Os.class)
    public static class RenamingOs {
        @Implementation
        protected static void rename(String oldPath, String newPath) throws ErrnoException {
            try {
                Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new ErrnoException("rename", 2);
            }
        }
    }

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

    /** From a new start against the stub: 时钟与计时, its 设置 tab, then 报时设置 with its buttons usable. */
    static void openAnnouncementSettings() throws Exception {
        Ui.server();
        J26TimerTest.openClock();
        Ui.tap("设置");
        Ui.waitForText("恢复默认最后5秒音效");
        Ui.idle(500);
        Ui.tapUntil("报时设置", "手动报时方式，关闭");
    }

    /** Holds the clock's background work, and so the preparation of its sounds, until counted down. */
    static CountDownLatch holdPreparation() {
        CountDownLatch held = new CountDownLatch(1);
        BackgroundExecutor.executor.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /** Lets the held preparation run with the sounds already on the device, until its end is handled. */
    static void release(CountDownLatch held) {
        held.countDown();
        drain();
        Ui.idle(500);
    }

    /** Waits until the clock's background work queued so far is done, then runs what it posted. */
    static void drain() {
        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.executor.execute(done::countDown);
        Ui.waitFor("the clock's background work", () -> done.getCount() == 0);
    }

    @Test
    public void turningOnDownloadsTheSoundsSchedulesTheHourAndTheAlarmStartsTheClock() throws Exception {
        Ui.server();
        J26TimerTest.openClock();
        // Exact alarms are not allowed yet.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Ui.tap("设置");
        // (The tab is built again once the clock's data is read: its buttons act from then on.)
        Ui.waitForText("恢复默认最后5秒音效");
        Ui.idle(500);
        Ui.tapUntil("报时设置", "开启整点报时");
        // 关闭 chosen while the sounds are being prepared (held back here) ends that preparation:
        // once they are ready, the clock stays off and the page still says so.
        CountDownLatch held = holdPreparation();
        Ui.tap("开启整点报时");
        Ui.tapRow("方案2：普通报时");
        Ui.tap("开启整点报时");
        Ui.tapRow("关闭");
        held.countDown();
        Ui.waitWithClock("the sounds ready", ClockAssets::isReady);
        Ui.idle(500);
        assertTrue(Ui.shown(), Ui.find("整点报时已关闭。", false) != null && Ui.find("开启整点报时", false) != null
                && ClockSettingsStore.loadSettings(Ui.current).scheme == 0 && clockAlarm() == null);
        long hourBefore = nextHour();
        Ui.tap("开启整点报时");
        Ui.tapRow("方案2：普通报时");
        // (The sounds download and are checked while the app's clock runs on.)
        waitPassing("素材准备完成，好追时钟设置已生效。");
        Ui.waitForText("整点报时，方案2，已开启");
        assertTrue(StubServer.requestLog().toString().contains("GET /jalnevia_clock/manifest.json 200"));
        // 允许准时报时 opens the system page; back from it with exact alarms allowed, the page no
        // longer offers them and the hour is scheduled exactly.
        Ui.tap("允许准时报时");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(Ui.current).getNextStartedActivity().getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Ui.controller.pause().resume();
        Ui.waitFor("the page without the offer", () -> Ui.find("整点报时，方案2，已开启", false) != null && Ui.find("允许准时报时", false) == null);
        // The page built again says where the sounds stand: ready, not the download's last step.
        assertTrue(Ui.shown(), Ui.shown().contains("素材准备完成，好追时钟设置已生效。") && !Ui.shown().contains("正在下载并校验"));
        // Turned off, the page built later says so; turned on again, the clock is ready once more.
        Ui.tap("整点报时，方案2，已开启");
        Ui.tapRow("关闭");
        Ui.waitForText("开启整点报时");
        Ui.tap("返回");
        Ui.tap("设置");
        Ui.tapUntil("报时设置", "开启整点报时");
        Ui.waitForText("整点报时已关闭。");
        assertTrue(Ui.shown(), !Ui.shown().contains("设置已生效") && clockAlarm() == null);
        Ui.tap("开启整点报时");
        Ui.tapRow("方案2：普通报时");
        waitPassing("素材准备完成，好追时钟设置已生效。");
        Ui.waitForText("整点报时，方案2，已开启");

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

    /**
     * Choices made while the sounds for another one are prepared stay in force when the
     * preparation ends; a later choice of the same setting replaces the one that waited.
     */
    @Test
    public void choicesMadeWhileTheSoundsArePreparedStay() throws Exception {
        openAnnouncementSettings();
        MainActivity activity = (MainActivity) Ui.current;
        // 摇一摇报时 waits for the sounds; 关闭 of the manual mode meanwhile is what stays.
        CountDownLatch held = holdPreparation();
        Ui.tap("手动报时方式，关闭");
        Ui.tapRow("摇一摇报时");
        Ui.tap("手动报时方式，关闭");
        Ui.tapRow("关闭");
        Ui.waitFor("已关闭手动报时。", () -> "已关闭手动报时。".equals(ShadowToast.getTextOfLatestToast()));
        held.countDown();
        Ui.waitWithClock("the sounds ready", ClockAssets::isReady);
        Ui.idle(500);
        assertTrue(Ui.shown(), "已关闭手动报时。".equals(ShadowToast.getTextOfLatestToast()) && Ui.find("手动报时方式，关闭", false) != null
                && "off".equals(ClockSettingsStore.loadSettings(activity).manualMode));
        // The page built again says so, not the download's last step.
        Ui.tap("返回");
        Ui.tap("设置");
        Ui.tapUntil("报时设置", "手动报时方式，关闭");
        Ui.waitForText("已关闭手动报时。");
        // 摇一摇报时 waits again; 关闭 of the hour (off already) leaves it in force.
        held = holdPreparation();
        Ui.tap("手动报时方式，关闭");
        Ui.tapRow("摇一摇报时");
        Ui.tap("开启整点报时");
        Ui.tapRow("关闭");
        // (The page is built again with the hour's 关闭 before the held preparation checks it is shown.)
        Ui.waitForText("整点报时已关闭。");
        release(held);
        Ui.waitForText("手动报时方式，摇一摇报时，已选中");
        assertEquals("shake", ClockSettingsStore.loadSettings(activity).manualMode);
        // With 22:00-08:00 stored, a shortcut and then 方案2 wait; both, and the end hour and
        // 12小时制 changed meanwhile, stay.
        activity.startTimeRow.setHour(22);
        activity.endTimeRow.setHour(8);
        Ui.idle(500);
        held = holdPreparation();
        Ui.tap("手动报时方式，摇一摇报时，已选中");
        Ui.tapRow("快捷键报时");
        Ui.tapRow("双击音量加报时");
        Ui.tap("开启整点报时");
        Ui.tapRow("方案2：普通报时");
        activity.endTimeRow.setHour(10);
        Ui.tap("12小时制报时");
        Ui.idle(500);
        release(held);
        Ui.waitForText("整点报时，方案2，已开启");
        ClockSettingsStore.ClockSettings stored = ClockSettingsStore.loadSettings(activity);
        assertTrue(stored.scheme + " " + stored.startHour + "-" + stored.endHour + " " + stored.twelveHour + " " + stored.shortcutAction,
                stored.scheme == 2 && stored.startHour == 22 && stored.endHour == 10 && !stored.twelveHour && "double_up".equals(stored.shortcutAction));
    }

    @Test
    public void aDoubleTapOnVolumeUpAnnouncesTheTime() throws Exception {
        // The sounds the clock hands to the player (the device plays them).
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            synchronized (played) {
                played.add(source);
            }
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        openAnnouncementSettings();
        Ui.tap("手动报时方式，关闭");
        Ui.tapRow("快捷键报时");
        Ui.tapRow("双击音量加报时");
        waitPassing("快捷动作，双击音量加报时");

        // Volume up twice within 450 ms.
        MainActivity activity = (MainActivity) Ui.current;
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            // (Each key is read on the clock's background thread, then for its owner's settings there
            // again, before the app's clock moves on.)
            activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
            drain();
            drain();
            Ui.pass(100);
            activity.dispatchKeyEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
            drain();
            drain();
            Ui.pass(100);
        }
        // The time is announced: its sounds (提示音, 现在, the period and hour) go to the player in turn.
        DataSource now = DataSource.toDataSource(ClockAssets.materialFile("音效/现在.mp3").getAbsolutePath());
        Ui.waitWithClock("the time announced", () -> {
            synchronized (played) {
                return played.contains(now);
            }
        });
        // 返回 goes back to the clock's 设置 tab, where 报时设置 was.
        Ui.tap("返回");
        Ui.waitForText("恢复默认最后5秒音效");
    }
}
