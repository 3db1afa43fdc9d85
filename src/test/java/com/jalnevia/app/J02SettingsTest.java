package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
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

        // 站点排序 of 好听 names the sites the app names elsewhere, not by their keys (qt).
        Ui.tap("站点排序");
        Ui.tap("好听");
        Ui.waitForText("蜻蜓FM");
        assertTrue(Ui.shown(), Ui.shown().contains("声音巴士") && !Ui.shown().contains("qt"));
        Ui.tap("取消");

        // 站点排序 of 好追: the sites ticked first come first in 视频.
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

    /**
     * 下载文件夹: a folder is set, then another; a file given as the folder is refused with the
     * reason and 取消 keeps the folder set before.
     */
    @Test
    public void downloadFolderIsSetAndChanged() throws Exception {
        Ui.server();
        MainActivity activity = startAtSettings();
        File first = new File(Environment.getExternalStorageDirectory(), "我的下载");
        Ui.tap("下载文件夹：未设置");
        Ui.type(0, first.getPath());
        Ui.tap("确定");
        Ui.waitForText("下载文件夹：" + first.getCanonicalPath());
        assertEquals("下载文件夹已保存：" + first.getCanonicalPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(first.isDirectory());
        assertTrue(DownloadPaths.isRootConfirmed(activity));

        // A second folder; the dialog starts from the one set.
        File second = new File(Environment.getExternalStorageDirectory(), "好追下载");
        Ui.tap("下载文件夹：" + first.getCanonicalPath());
        assertEquals(first.getCanonicalPath(), ((EditText) Ui.find(first.getCanonicalPath(), false)).getText().toString());
        Ui.type(0, second.getPath());
        Ui.tap("确定");
        Ui.waitForText("下载文件夹：" + second.getCanonicalPath());
        assertEquals(second.getCanonicalFile(), DownloadPaths.downloadRoot(activity));

        // A file is no folder: refused, the dialog stays, and 取消 keeps the second folder.
        File note = new File(second, "说明.txt");
        Files.write(note.toPath(), new byte[] {1});
        Ui.tap("下载文件夹：" + second.getCanonicalPath());
        Ui.type(0, note.getPath());
        Ui.tap("确定");
        Ui.waitForText("路径无法使用：无法创建下载文件夹，请重新选择。");
        Ui.tap("取消");
        Ui.waitForText("下载文件夹：" + second.getCanonicalPath());
        assertEquals(second.getCanonicalFile(), DownloadPaths.downloadRoot(activity));
    }

    static final String ORDER_PHONE = "13800000002";

    /** The 好追 site order the stub server holds for the account (empty before any sync). */
    static java.util.List<String> serverVideoOrder() {
        java.util.List<String> ids = com.jalnevia.stub.StubServer.current.sync.sourceOrder(ORDER_PHONE, "video");
        return ids == null ? java.util.Collections.emptyList() : ids;
    }

    /** 站点排序 while signed in: each saved order reaches the account on the server. */
    @Test
    public void siteOrderReachesTheServerWhenSignedIn() throws Exception {
        Ui.server();
        com.jalnevia.stub.StubServer.addUser(ORDER_PHONE, "小李", "secret1");
        MainActivity activity = Ui.startSignedIn(ORDER_PHONE, "secret1");
        try {
            Ui.tap("设置");
            Ui.waitForText("深色模式");
            Ui.tap("站点排序");
            Ui.tap("好追");
            Ui.tap("优酷");
            Ui.tap("哔哩哔哩");
            Ui.tap("完成");
            assertEquals("站点排序已保存。", ShadowToast.getTextOfLatestToast());
            Ui.waitFor("the first order on the server", () -> serverVideoOrder().size() > 2
                    && serverVideoOrder().subList(0, 2).equals(java.util.Arrays.asList("youku", "bili")));
            assertEquals(java.util.Arrays.asList(activity.siteKeys(false)), serverVideoOrder());

            // A second change reaches it too.
            Ui.tap("好追");
            Ui.tap("芒果TV");
            Ui.tap("优酷");
            Ui.tap("完成");
            Ui.waitFor("the second order on the server", () -> serverVideoOrder().size() > 2
                    && serverVideoOrder().subList(0, 3).equals(java.util.Arrays.asList("mgtv", "youku", "bili")));
            assertEquals(java.util.Arrays.asList(activity.siteKeys(false)), serverVideoOrder());
            // The server's reply was merged: nothing waits to be sent any more.
            Ui.waitFor("the reply merged", () -> activity.getSourceOrderStore().buildSyncRequest().optJSONArray("operations").length() == 0);
        } finally {
            Ui.signOut();
        }
    }

    /**
     * 焦点记忆 with a screen reader: back from a region's stations, its row on 广播 has the focus
     * again while the switch is on, and not once it is off.
     */
    @Test
    public void focusMemoryPutsTheFocusBackOnTheRowLeft() throws Exception {
        Ui.server();
        MainActivity activity = startAtSettings();
        // A screen reader (TalkBack) on.
        android.view.accessibility.AccessibilityManager talkBack = activity.getSystemService(android.view.accessibility.AccessibilityManager.class);
        shadowOf(talkBack).setEnabled(true);
        shadowOf(talkBack).setTouchExplorationEnabled(true);
        // The window shown and focused, as on a device (the host leaves it hidden).
        Ui.controller.windowFocusChanged(true);
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        for (String region : new String[] {"北京", "央广国广"}) {
            // On for the first region, off for the second.
            boolean on = region.equals("北京");
            Ui.tap("焦点记忆");
            assertEquals(on, activity.focusTracker.enabled);
            Ui.tap("返回");
            Ui.tap("电台");
            String row = region + "，2 个电台";
            Ui.waitForText(row);
            Ui.find(row, false).performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            Ui.tapRow(row);
            Ui.waitForText("广播 · " + region);
            Ui.tap("返回");
            java.util.function.BooleanSupplier onRow = () -> {
                View focused = AccessibilityFocusTracker.findAccessibilityFocused(activity.getWindow().getDecorView());
                return focused instanceof TextView && row.contentEquals(((TextView) focused).getText());
            };
            if (on) {
                Ui.waitFor("the focus back on " + row, onRow);
            } else {
                Ui.waitForText(row);
                Ui.idle(300);
                assertFalse(onRow.getAsBoolean());
            }
            Ui.tap("返回");
            Ui.tap("设置");
        }
    }

    static long announcementReads() {
        return com.jalnevia.stub.StubServer.requestLog().stream().filter(r -> r.contains("/api/announcements ")).count();
    }

    /** 公告: the board lists the announcements; choosing one reads that one again by its id and shows its text. */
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
        Ui.waitForText("今晚十点服务器维护一小时。");
        Ui.tap("返回");
        Ui.waitForText("共1条公告");
    }
}
