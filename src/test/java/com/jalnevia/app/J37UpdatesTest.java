/*
 * Tests of the app's update paths: a notice of a newer release at start, and a release downloaded
 * from settings through the install permission to the system installer. They also cover a beta
 * download that is refused because the package does not match the app, and clean-up of the updates
 * directory after the app is replaced. overHttps is shared with other tests, such as the Dou Dizhu
 * ones, to reach the StubServer over TLS. Results are read from toasts, screen text, started
 * intents, the request log and fields the activity keeps.
 */
package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.jalnevia.stub.StubServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class J37UpdatesTest {

    /**
     * Runs after every test, passed or failed, so a signed-in account does not carry into the next
     * one.
     */
    @After
    public void signOut() {
        Ui.signOut();
    }
    /** The update host is opened as HTTPS: the stub is reached over TLS. */
    static StubServer overHttps() throws Exception {
        StubServer server = Ui.server();
        // The same setup as the cloud-file helper, without signing in.
        System.setProperty(Nat64MirrorUtils.SERVER_PROPERTY, server.httpsBaseUrl);
        StubServer.trustHttps();
        return server;
    }

    @Test
    public void theStartTellsOfANewerRelease() throws Exception {
        overHttps();
        // The installed build is 1.0 with version code 1, as the clean-up test also uses, so code
        // 2 is newer and the start shows the notice.
        StubServer.publishRelease(2, "1.1", "朗读更流畅。");
        MainActivity activity = Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.waitFor("word of the new release", () -> "发现新版本 1.1，可在设置中更新。".equals(ShadowToast.getTextOfLatestToast()));
        // The activity keeps the version code the start check read.
        assertEquals(2, activity.startupConfig.versionCode);
        assertTrue(StubServer.requestLog().contains("GET /jalnevia_update/latest.json 200"));
    }

    @Test
    public void settingsDownloadsVerifiesAndInstallsTheNewRelease() throws Exception {
        overHttps();
        // The server names the package from the version name and code, here jalnevia-1.2-3.apk,
        // which the request log check expects.
        StubServer.publishRelease(3, "1.2", "新增本地音频。");
        MainActivity activity = Ui.launch();
        Ui.check("我已阅读并同意以上用户协议");
        Ui.tap("确定");
        Ui.tap("设置");
        Ui.tap("检查更新");
        Ui.waitForText("发现新版本 1.2");
        assertTrue(Ui.shown().contains("新增本地音频。"));
        Ui.tap("下载更新");
        // The app may not install packages yet: it asks, opens that setting, and 继续安装 goes on
        // once the user allowed it there.
        Ui.waitForText("允许安装更新");
        Ui.tap("去设置");
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // This is the user allowing installs on that settings screen; 继续安装 then goes on with the
        // download.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Ui.tap("继续安装");
        // The package is fetched, its size and SHA-256 checked, and handed to the system installer.
        Ui.waitFor("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(StubServer.requestLog().contains("GET /jalnevia_update/jalnevia-1.2-3.apk 200"));
        byte[] apk = Files.readAllBytes(activity.downloadedUpdateFile.toPath());
        // Compares hashes of the saved file and of the package the server builds for code 3, so
        // the file on disk must be the whole download.
        assertEquals(StubServer.sha256(com.jalnevia.stub.Downloads.apk(3, "1.2", "")), StubServer.sha256(apk));
        assertEquals(3, activity.downloadedUpdateInfo.versionCode);
    }

    @Test
    public void aBetaTesterDownloadsTheBetaWhosePackageIdentityIsChecked() throws Exception {
        Ui.server();
        StubServer.addUser("13800000037", "小明", "secret123");
        // This test stays on the plain base URL; the beta package comes from its own path.
        MainActivity activity = Ui.startSignedIn("13800000037", "secret123");
        Ui.tap("设置");
        Ui.waitFor("the beta access check", () -> StubServer.requestLog().stream().anyMatch(l -> l.startsWith("GET ") && l.contains("/api/beta/access 200")));
        // Waits for the beta access answer and then a little longer, so the absence of 新版尝鲜 is
        // checked after the screen has applied that answer.
        Ui.idle(300);
        // Only an account the server lets into the beta sees 新版尝鲜.
        assertNull(Ui.find("新版尝鲜", false));
        StubServer.grantBeta("13800000037");
        // Settings is reopened after the grant so that the access check runs again and the entry
        // appears.
        Ui.tap("返回");
        Ui.tap("设置");
        Ui.tap("新版尝鲜");
        Ui.waitForText("新版尝鲜 1.1 Beta");
        Ui.tap("下载Beta版");
        // Size and SHA-256 pass; the package is no build of this app with its signature, so it is not installed.
        Ui.waitForText("Beta安装包与当前应用不匹配，无法安装，请联系管理员。");
        assertTrue(StubServer.requestLog().contains("GET /beta/package/android/jalnevia-beta-20261216000000000.apk 200"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Either nothing was started, or it was not the installer's view intent.
        assertTrue(started == null || !Intent.ACTION_VIEW.equals(started.getAction()));
    }

    @Test
    public void afterAnUpdateLeftoverPackagesAreCleanedUp() throws Exception {
        Ui.server();
        Context app = RuntimeEnvironment.getApplication();
        File updates = new File(app.getFilesDir().getCanonicalFile(), "updates");
        // mkdirs returning true shows the updates directory did not exist before this test.
        assertTrue(updates.mkdirs());
        File partial = new File(updates, "beta_1234.apk.download");
        Files.write(partial.toPath(), new byte[] {1, 2, 3});
        File other = new File(updates, "readme.txt");
        Files.write(other.toPath(), new byte[] {4});
        // The package of the version now installed (1.0) is spent; a newer one is not.
        File installed = new File(updates, "jalnevia-1.0-1.apk");
        Files.write(installed.toPath(), com.jalnevia.stub.Downloads.apk(1, "1.0", ""));
        File newer = new File(updates, "jalnevia-1.2-3.apk");
        Files.write(newer.toPath(), com.jalnevia.stub.Downloads.apk(3, "1.2", ""));
        // A download still being written is not touched.
        File running = ApkUpdateStore.createDownloadFile(Robolectric.buildActivity(Activity.class).setup().get());

        // The package-replaced broadcast, addressed to the app's own package, starts the clean-up.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        Ui.waitFor("the leftover packages to be deleted", () -> !partial.exists() && !installed.exists());
        // Once the deletions are seen, this pause lets the clean-up finish before the files that
        // must survive are checked.
        Ui.idle(800);
        assertTrue(newer.exists());
        assertTrue(other.exists());
        assertTrue(running.exists());
    }
}
