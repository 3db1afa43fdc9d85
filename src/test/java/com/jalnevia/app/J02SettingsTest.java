package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J2: the 设置 page and what each of its controls keeps. */
@RunWith(RobolectricTestRunner.class)
public class J02SettingsTest {
    static MainActivity startAtSettings() {
        MainActivity activity = Ui.launch();
        Ui.check(J01StartTest.AGREE);
        Ui.tap("确定");
        Ui.tap("设置");
        Ui.waitForText("深色模式");
        return activity;
    }

    static boolean checked(String text) {
        return ((CheckBox) Ui.find(text, false)).isChecked();
    }

    @Test
    public void settingsAreSavedAndKeptForTheNextStart() throws Exception {
        Ui.server();
        MainActivity activity = startAtSettings();
        Ui.tap("深色模式");
        assertEquals("已开启深色模式", ShadowToast.getTextOfLatestToast());
        Ui.tap("焦点记忆");
        assertTrue(activity.focusTracker.enabled);
        Ui.tap("数据流量播放：关闭");
        Ui.tapRow("切换时停止播放");
        Ui.waitForText("数据流量播放：切换时停止播放");

        // 歌曲下载归档方式: 按歌手, saved from its dialog.
        Ui.tap("歌曲下载归档方式");
        Ui.tap("歌曲下载归档方式：按站点");
        Ui.tapRow("按歌手");
        Ui.waitForText("保存到：下载根目录／歌手／歌曲文件。没有歌手信息时，放到“未知歌手”文件夹。");
        Ui.tap("保存归档方式");
        Ui.waitForText("深色模式");
        assertEquals("artist", DownloadPaths.musicOrganization(activity));

        // 站点排序 of 好追: the sites ticked first come first in 视频.
        Ui.tap("站点排序");
        Ui.tap("好追");
        Ui.tap("优酷");
        Ui.tap("哔哩哔哩");
        Ui.tap("完成");
        assertEquals("站点排序已保存。", ShadowToast.getTextOfLatestToast());
        Ui.tap("返回");
        Ui.tap("返回");
        Ui.tap("视频");
        Ui.waitForText("请选择视频来源，共9个。");
        String shown = Ui.shown();
        assertTrue(shown, shown.indexOf("优酷") < shown.indexOf("哔哩哔哩") && shown.indexOf("哔哩哔哩") < shown.indexOf("好好看"));

        // The next start keeps them all.
        activity = Ui.launch();
        assertTrue(activity.blackWhiteMode);
        assertEquals(0xff000000, activity.backgroundColor());
        assertTrue(activity.focusTracker.enabled);
        Ui.tap("设置");
        Ui.waitForText("数据流量播放：切换时停止播放");
        assertTrue(checked("深色模式"));
        assertTrue(checked("焦点记忆"));
        Ui.tap("歌曲下载归档方式");
        Ui.waitForText("歌曲下载归档方式：按歌手");
    }

    @Test
    public void permissionRowsShowTheirStateAndOpenTheirSystemPage() throws Exception {
        Ui.server();
        MainActivity activity = startAtSettings();
        Ui.tap("权限设置");
        Ui.tap("安装更新：未允许");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.getAction());
        assertEquals("package:com.jalnevia.app", opened.getDataString());
        // The user allows it on the system page and comes back: the row and the status say so.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.onScreenResumed();
        Ui.waitForText("安装更新：已允许");
    }

    static long announcementReads() {
        return com.jalnevia.stub.StubServer.requestLog().stream().filter(r -> r.contains("/api/announcements ")).count();
    }

    /** 公告: the board lists the announcements; choosing one reads that one again by its id. */
    @Test
    public void announcementBoardReadsTheChosenAnnouncement() throws Exception {
        Ui.server();
        startAtSettings();
        com.jalnevia.stub.StubServer.announce("今晚维护", "今晚十点服务器维护一小时。");
        Ui.tap("公告");
        Ui.waitForText("共1条公告");
        long before = announcementReads();
        Ui.tapRow("今晚维护");
        Ui.waitFor("the chosen announcement to be read", () -> announcementReads() == before + 1);
        Ui.waitForText("共1条公告");
    }
}
