package com.jalnevia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.jalnevia.stub.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class J26TimerTest {
    /** 好追时钟 from the main menu, with the clock service running as the system runs it. */
    static void openClock() {
        // The user allowed exact alarms (锁屏准时提醒).
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Ui.launch();
        Ui.runServices = true;
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("时钟与计时");
        Ui.waitForText("添加计时项目");
    }

    /** 添加计时项目: name, duration (minutes:seconds) and the commission per completion. */
    static void addProject(String name, String duration, String commission) {
        Ui.tap("添加计时项目");
        Ui.waitForText("保存项目");
        Ui.type(0, name);
        Ui.type(1, duration);
        Ui.type(3, commission);
        Ui.tap("保存项目");
    }

    @Test
    public void countsDownPausesResumesAndShowsTheCommission() throws Exception {
        Ui.server();
        openClock();
        // A project without a name is refused in the dialog, which stays open for the fix.
        addProject("", "0:03", "2.50");
        Ui.waitForText("项目名称须为1至80个字。");
        Ui.type(0, "阅读");
        Ui.tap("保存项目");
        Ui.waitForText("阅读，3秒");

        Ui.tap("开始计时");
        Ui.waitForText("阅读\n剩余3秒");
        Ui.waitForText("停止");
        Ui.tap("暂停计时");
        Ui.waitForText("阅读\n剩余3秒，已暂停");
        // Paused time does not count.
        Ui.pass(5000);
        Ui.idle(100);
        Ui.tap("继续计时");
        Ui.waitForText("阅读\n剩余3秒");
        // The line counts down while the timer runs.
        Ui.waitWithClock("the countdown", () -> Ui.find("阅读\n剩余2秒", false) != null);
        for (int i = 0; i < 8; i++) {
            Ui.pass(500);
            Ui.idle(50);
        }

        // A second project, 5 s without commission, is selected once saved and runs to its end too,
        // past its last-five-seconds warning.
        addProject("跑步", "0:05", "");
        Ui.waitForText("跑步，5秒");
        Ui.tap("开始计时");
        Ui.waitForText("跑步\n剩余5秒");
        Ui.waitWithClock("the end of 跑步", () -> Ui.find("跑步\n剩余", true) == null);

        // The hourly announcement is off: the clock's notification, left for the timer, says so.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Ui.waitFor("the clock notification", () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "整点报时已关闭".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

        // 计时统计 (today by default): both completed runs, the commission only from 阅读.
        Ui.tap("计时统计");
        Ui.waitFor("the completed run", () -> Ui.shown().contains("完成，3秒，倒计时，提成 2.50"));
        Ui.waitFor("the second run", () -> Ui.shown().contains("完成，5秒，倒计时"));
        String shown = Ui.shown();
        assertTrue(shown, shown.contains("总时间：8秒\n总提成：2.50"));
        assertTrue(shown, shown.contains("完成 2次，停止或中断 0次"));
    }

    @Test
    public void aQuickCountdownTakesMinutesAndSeconds() throws Exception {
        Ui.server();
        openClock();
        Ui.tap("选择：按添加项目计时");
        Ui.tapRow("快速倒计时");
        Ui.waitForText("倒计时时长（秒）");
        // The range message offers 分:秒 besides a number of seconds.
        Ui.type(0, "0:02");
        Ui.tap("开始计时");
        Ui.waitForText("快速倒计时\n剩余2秒");
    }
}
