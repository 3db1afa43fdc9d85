package com.jalnevia.app;

import static org.junit.Assert.assertEquals;

import com.jalnevia.stub.StubServer;
import com.jalnevia.stub.SyncApi;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class J27ClockSyncTest {
    static final String PHONE = "13400134000";

    /** The cloud's clock entries of the account, as the stub holds them. */
    static Map<String, JSONObject> cloud(StubServer server) {
        SyncApi.Clock clock = server.sync.clocks.get(server.accounts.requireByPhone(PHONE).id);
        if (clock == null) return Map.of();
        // A copy taken under the lock the server's sync holds.
        synchronized (clock) {
            return new java.util.LinkedHashMap<>(clock.entries);
        }
    }

    static long syncCount() {
        return StubServer.requestLog().stream().filter(r -> r.startsWith("POST /app_api/public/index.php/api/clock/sync 200")).count();
    }

    static JSONObject cloudProject(StubServer server, String name) {
        for (Map.Entry<String, JSONObject> e : cloud(server).entrySet()) {
            Object value = e.getValue().opt("value");
            if (e.getKey().startsWith("project.") && value instanceof JSONObject && name.equals(((JSONObject) value).optString("name"))) {
                return (JSONObject) value;
            }
        }
        return null;
    }

    /** Another client of the same account sends one clock change, as its app does. */
    static void pushFromOtherClient(StubServer server, String token, String key, Object value) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl + "/app_api/public/index.php/api/clock/sync").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        JSONObject body = new JSONObject().put("client", "other-client").put("epoch", "").put("after", 0)
                .put("operations", new JSONArray().put(new JSONObject().put("seq", 1).put("key", key).put("base", 0).put("value", value)));
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }

    @Test
    public void projectsGoToTheCloudAndComeBackFromAnotherClient() throws Exception {
        StubServer server = Ui.server();
        StubServer.addUser(PHONE, "老赵", "secret1");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        J03RegisterTest.startAtAccountPage();
        Ui.runServices = true;
        // The project is added before signing in: it stays on the phone (nothing is sent) and
        // goes with the first account signed in here.
        Ui.tap("返回主菜单");
        Ui.tap("时钟与计时");
        J26TimerTest.addProject("阅读", "0:03", "2.50");
        Ui.waitForText("阅读，3秒");
        Ui.pass(1000);
        Ui.idle(300);
        assertEquals(0, syncCount());
        Ui.current.onBackPressed();
        Ui.tap("我的账号");
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("账号：老赵（" + PHONE + "）");
        Ui.tap("返回主菜单");
        Ui.tap("时钟与计时");
        Ui.waitForText("阅读，3秒");

        // The new project reaches the account's cloud copy (the sync waits 800 ms for more changes).
        Ui.pass(1000);
        Ui.waitFor("the project in the cloud", () -> cloudProject(server, "阅读") != null);
        JSONObject pushed = cloudProject(server, "阅读");
        assertEquals(3, pushed.getLong("seconds"));

        // Another client of the account adds 跑步; the next sync (opening the tab again) brings it here.
        JSONObject run = new JSONObject(pushed.toString()).put("id", UUID.randomUUID().toString()).put("name", "跑步");
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("jalnevia_settings", 0).getString("user_token", "");
        pushFromOtherClient(server, token, "project." + run.getString("id"), run);
        // Opening the tab starts a sync; what it brings shows the next time the tab opens.
        long syncs = syncCount();
        Ui.tap("计时统计");
        Ui.tap("计时");
        Ui.pass(1000);
        Ui.waitFor("a sync", () -> syncCount() > syncs);
        Ui.idle(1000);
        // The project picker (the selected project's button) offers both once the tab has read
        // what the sync stored; until then the user opens the tab again and looks again.
        for (int i = 0; i < 20 && Ui.find("跑步，3秒", false) == null; i++) {
            if (Ui.find("返回", false) != null) Ui.tap("返回");
            Ui.tap("计时统计");
            Ui.tap("计时");
            Ui.pass(1000);
            Ui.idle(500);
            if (Ui.find("阅读，3秒", false) != null) Ui.tap("阅读，3秒");
            Ui.idle(300);
        }
        Ui.waitForText("跑步，3秒");
        Ui.waitForText("阅读，3秒");
    }
}
