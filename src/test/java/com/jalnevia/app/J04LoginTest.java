/*
 * Login tests run against the stub server: password login with remembering, takeover of a device
 * slot another phone holds, a wrong password, and a remembered password whose keystore key is
 * gone. loginElsewhere plays the other phone by posting straight to the stub's login endpoint, and
 * liveSession reads the stub's session table to check what the server now holds. The @After hook
 * signs out after each test.
 */
package com.jalnevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import com.jalnevia.stub.AccountApi;
import com.jalnevia.stub.StubServer;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J04LoginTest {
    /**
     * This phone is also used by J01StartTest when it signs in.
     */
    static final String PHONE = "13900139000";

    /** The login form from the account page, filled and sent. */
    static void logIn(String phone, String password, boolean remember) {
        Ui.tap("登录");
        Ui.waitForText("记住密码");
        Ui.type(0, phone);
        Ui.type(1, password);
        if (remember) Ui.check("记住密码");
        Ui.tap("登录");
    }

    /** The same account signed in on another phone, as that phone's app does. */
    static JSONObject loginElsewhere(StubServer server, String phone, String password) throws Exception {
        return loginElsewhere(server, phone, password, "");
    }

    /** The same, taking the slot (main or secondary:ID) even from another phone when slot is given. */
    static JSONObject loginElsewhere(StubServer server, String phone, String password, String slot) throws Exception {
        // Bypasses the app: the stub sees a different clientDeviceId, so it counts this as a
        // second phone.
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl + "/app_api/public/index.php/api/login").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
            // replaceDevice is true only when a slot is named, so the two-argument overload never
            // takes over a slot.
            out.write(new JSONObject().put("phone", phone).put("password", password)
                    .put("clientDeviceId", "other-phone").put("platform", "android")
                    .put("deviceId", slot).put("replaceDevice", !slot.isEmpty()).toString().getBytes(StandardCharsets.UTF_8));
        }
        // The returned JSON carries the token that later tests use as a key into the stub's
        // sessions.
        assertEquals(200, conn.getResponseCode());
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Returns the first session for PHONE that has not ended, or null when none is live; the map's
     * order decides between several.
     */
    static AccountApi.Session liveSession(StubServer server) {
        for (AccountApi.Session s : server.accounts.sessions.values()) {
            if (s.user.phone.equals(PHONE) && s.endedCode == null) return s;
        }
        return null;
    }

    /**
     * Runs after each test, even a failed one, so a signed-in account never carries into the next
     * test.
     */
    @After
    public void signOut() {
        Ui.signOut();
    }

    @Test
    public void logsInRemembersPasswordAndLogsOut() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        J03RegisterTest.startAtAccountPage();
        logIn(PHONE, "secret1", true);
        Ui.waitForText("账号：老王（" + PHONE + "）");
        AccountApi.Session session = liveSession(server);
        assertNotNull(session);
        assertEquals("main", session.slot);

        Ui.tap("退出账号");
        Ui.tap("退出");
        Ui.waitForText("尚未登录。登录后可同步歌单、收藏和播放记录。");
        // The page turns signed-out first; the wait lets the stub record the session's end before
        // the log is checked.
        Ui.waitFor("the server session to end", () -> session.endedCode != null);
        assertTrue(StubServer.requestLog().toString().contains("POST /app_api/public/index.php/api/logout 200"));

        // The remembered password fills the form again.
        Ui.tap("登录");
        Ui.waitForText("记住密码");
        assertTrue(((CheckBox) Ui.find("记住密码", false)).isChecked());
        assertNotNull(Ui.shown(), Ui.find(PHONE, false));
        Ui.tap("登录");
        Ui.waitForText("账号：老王（" + PHONE + "）");
    }

    @Test
    public void aSlotHeldByAnotherPhoneIsChosenAndTakenOver() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        // This login holds the main slot, so the app's own login below has to offer the device
        // picker.
        JSONObject other = loginElsewhere(server, PHONE, "secret1");
        J03RegisterTest.startAtAccountPage();
        logIn(PHONE, "secret1", false);
        Ui.waitForText("选择登录设备");
        // 取消 closes the picker and 登录 can be pressed again (DialogDismissListener2).
        Ui.tap("取消");
        Ui.waitFor("登录 enabled again", () -> Ui.find("登录", false) != null && Ui.find("登录", false).isEnabled());
        Ui.tap("登录");
        Ui.waitForText("选择登录设备");
        // Stays disabled until a slot row is chosen.
        assertFalse(Ui.find("登录所选设备", false).isEnabled());
        Ui.tapRow("主设备，已占用，登录会替换原设备");
        Ui.tap("登录所选设备");
        Ui.waitForText("账号：老王（" + PHONE + "）");
        // The other phone's session is ended by the takeover with the code session_replaced.
        assertEquals("session_replaced", server.accounts.sessions.get(other.getString("token")).endedCode);
        assertEquals("main", liveSession(server).slot);
    }

    @Test
    public void aWrongPasswordIsRefusedAndOffersToRetry() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        J03RegisterTest.startAtAccountPage();
        logIn(PHONE, "wrong-1", false);
        Ui.waitForText("登录失败");
        assertNotNull(Ui.shown(), Ui.find("手机号或密码错误。", false));
        // A refused password leaves no session on the server.
        assertNull(liveSession(server));
        Ui.tap("重新登录");
        Ui.waitForText("记住密码");
        Ui.type(0, PHONE);
        Ui.type(1, "secret1");
        Ui.tap("登录");
        Ui.waitForText("账号：老王（" + PHONE + "）");
    }

    @Test
    public void aRememberedPasswordTheKeystoreCanNoLongerOpenIsDropped() throws Exception {
        Ui.server();
        StubServer.addUser(PHONE, "老王", "secret1");
        J03RegisterTest.startAtAccountPage();
        logIn(PHONE, "secret1", true);
        Ui.waitForText("账号：老王（" + PHONE + "）");
        Ui.tap("退出账号");
        Ui.tap("退出");
        Ui.waitForText("尚未登录。登录后可同步歌单、收藏和播放记录。");
        // The keystore lost its key (a reset of the phone's credentials).
        java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        keys.deleteEntry("jalnevia.remembered.login.v1");
        Ui.tap("登录");
        Ui.waitForText("记住密码");
        // Without the key the saved password cannot be used: the box is unticked, no password is
        // filled in, and the stored remembered_login preferences are emptied.
        assertFalse(((CheckBox) Ui.find("记住密码", false)).isChecked());
        assertNull(Ui.find("secret1", false));
        assertTrue(Ui.current.getSharedPreferences("remembered_login", 0).getAll().isEmpty());
    }
}
