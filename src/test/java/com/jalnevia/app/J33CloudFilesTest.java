/*
 * Robolectric tests drive the direct-link file tool through its screens against a StubServer
 * reached over HTTPS. Each test then checks the server's stored file records, its byte store and
 * its request log against what the screen shows. signedInOverHttps must run first in each test: it
 * points the app at the HTTPS address, signs in as PHONE and leaves the main menu on screen.
 * Uploads go through the system document picker, answered by feeding a result back through the
 * activity's shadow. deleteElsewhere acts as a second phone: it gets a delete permit from the
 * account API with the saved token and presents it to the file service.
 */
package com.jalnevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import com.jalnevia.stub.StubServer;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class J33CloudFilesTest {
    /**
     * Every test signs in as this number, and storedFiles looks the account's files up by the id
     * the server holds for it.
     */
    static final String PHONE = "13700137000";

    /** Signed in as PHONE, with the stub reached over TLS (the file service is opened as HTTPS). */
    static StubServer signedInOverHttps() throws Exception {
        StubServer server = Ui.server();
        // Sets the app's server address to the HTTPS base URL, the scheme the file service is
        // opened with.
        System.setProperty(Nat64MirrorUtils.SERVER_PROPERTY, server.httpsBaseUrl);
        StubServer.trustHttps();
        StubServer.addUser(PHONE, "老王", "secret1");
        J03RegisterTest.startAtAccountPage();
        J04LoginTest.logIn(PHONE, "secret1", false);
        Ui.waitForText("账号：老王（" + PHONE + "）");
        // Leaves the account page, so the tests can tap 直链工具 from the main menu.
        Ui.tap("返回主菜单");
        return server;
    }

    static Map<String, JSONObject> storedFiles(StubServer server) {
        // Keys are file ids, and the third test reads one as the id to delete. Map.get gives null
        // when the account has never stored a file, which the no-VIP test allows for.
        return server.downloads.files.get(server.accounts.requireByPhone(PHONE).id);
    }

    @Test
    public void uploadsCopiesTheLinkAndDeletes() throws Exception {
        StubServer server = signedInOverHttps();
        // Uploading needs a valid VIP; without this grant the upload button stays disabled, as the
        // second test shows.
        StubServer.grantVip(PHONE, 30);
        Ui.tap("直链工具");
        // Waiting for the quota line makes sure the list and space figures have loaded before any
        // tap.
        Ui.waitForText("总空间：100.00 MB；剩余空间：100.00 MB");
        Ui.waitForText("长按文件可复制直链或删除。持有直链的人可以下载文件。");

        // 上传文件 opens the system's document picker; the user picks 报告.txt there.
        Ui.tap("上传文件");
        ShadowActivity shadow = shadowOf((Activity) Ui.current);
        // The picker is not shown. It is taken from the shadow, and receiveResult answers it as if
        // the user chose a document, with TestDocuments supplying a Uri for the bytes.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The row shows the UTF-8 byte count, not the character count: these 11 characters take 3
        // bytes each, so the row reads 33 字节.
        byte[] data = "第一季度报告，共三页。".getBytes(StandardCharsets.UTF_8);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TestDocuments.put("报告.txt", data)));
        Ui.waitFor("the uploaded file's row", () -> Ui.shown().contains("报告.txt，" + data.length + " 字节"));
        JSONObject stored = storedFiles(server).values().iterator().next();
        assertEquals("报告.txt", stored.getString("name"));
        // The link token is the last path segment of the stored URL; it keys fileData and is what
        // /app_files/d/ serves.
        String link = stored.getString("url").replaceFirst(".*/", "");
        assertArrayEquals(data, server.downloads.fileData.get(link));
        // Free space drops by exactly the file size, 104857600 − 33 bytes, formatted with the
        // controller's own formatSize so the test does not hard-code its rounding.
        Ui.waitForText("总空间：100.00 MB；剩余空间：" + CloudFilesActivityController.formatSize(100L * 1024 * 1024 - data.length));

        // Long press → 复制直链 puts the file's direct address on the clipboard.
        Ui.longPressRow("报告.txt");
        Ui.tapRow("复制直链");
        Ui.waitForText("已复制直链，持有链接的人可以下载。");
        ClipboardManager clipboard = (ClipboardManager) Ui.current.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the full stored URL, not just the token.
        assertEquals(stored.getString("url"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // 删除文件 chosen by mistake: the question first, and its 返回 keeps the file.
        Ui.longPressRow("报告.txt");
        Ui.tapRow("删除文件");
        Ui.waitForText("删除“报告.txt”后，原直链将失效。");
        Ui.tap("返回");
        // The pause gives any delete request time to go out, so a count of one shows that 返回 sent
        // none.
        Ui.idle(300);
        assertEquals(1, storedFiles(server).size());
        assertTrue(Ui.shown(), Ui.shown().contains("报告.txt，" + data.length + " 字节"));

        // The same bytes uploaded again as 副本.txt: that file has its own link.
        Ui.tap("上传文件");
        // The same shadow is reused, and getNextStartedActivityForResult returns the picker
        // started by this second tap.
        picker = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TestDocuments.put("副本.txt", data)));
        Ui.waitFor("the copy's row", () -> Ui.shown().contains("副本.txt，" + data.length + " 字节"));

        // Long press → 删除文件 asks first; 确认删除 removes it on the server and from the list.
        Ui.longPressRow("报告.txt");
        Ui.tapRow("删除文件");
        Ui.waitForText("删除“报告.txt”后，原直链将失效。");
        Ui.tap("确认删除");
        Ui.waitFor("the list without the file", () -> !Ui.shown().contains("报告.txt，"));
        // One record is left, the copy, even though both files have identical bytes.
        assertEquals(1, storedFiles(server).size());
        Ui.waitForText("总空间：100.00 MB；剩余空间：" + CloudFilesActivityController.formatSize(100L * 1024 * 1024 - data.length));
        // Each log entry records the method, the path with the file id, and the status.
        assertTrue(StubServer.requestLog().toString().contains("POST /app_files/api/delete/" + stored.getString("id") + " 200"));
        // Its link stops working, as the question said, though 副本.txt's link still serves the same bytes.
        HttpsURLConnection gone = (HttpsURLConnection) new URL(server.httpsBaseUrl + "/app_files/d/" + link).openConnection();
        assertEquals(404, gone.getResponseCode());
        String copy = storedFiles(server).values().iterator().next().getString("url").replaceFirst(".*/", "");
        HttpsURLConnection kept = (HttpsURLConnection) new URL(server.httpsBaseUrl + "/app_files/d/" + copy).openConnection();
        assertEquals(200, kept.getResponseCode());
    }

    @Test
    public void withoutVipFilesStayButNothingIsUploaded() throws Exception {
        StubServer server = signedInOverHttps();
        Ui.tap("直链工具");
        Ui.waitForText("上传需要有效VIP。已有文件和直链保留，可查看、删除和下载。");
        assertFalse(Ui.find("上传文件", false).isEnabled());
        // The click is forced anyway; the checks below show it starts no picker and sends no
        // upload request.
        Ui.find("上传文件", false).performClick();
        Ui.idle(200);
        assertNull(shadowOf((Activity) Ui.current).getNextStartedActivityForResult());
        // Null and empty both count as no stored file.
        assertTrue(storedFiles(server) == null || storedFiles(server).isEmpty());
        assertFalse(StubServer.requestLog().toString().contains("/app_files/api/upload"));
    }

    /** Another phone of the same account deletes the file, through the same permit and file service. */
    static void deleteElsewhere(StubServer server, String token, String fileId) throws Exception {
        // Two steps: plain HTTP to the account API with the bearer token returns a permit for this
        // action and file id, and the delete then goes over HTTPS with "Files <permit>" as its
        // authorization.
        HttpURLConnection permit = (HttpURLConnection) new URL(server.baseUrl + "/app_api/public/index.php/api/files/permit").openConnection();
        permit.setRequestMethod("POST");
        permit.setDoOutput(true);
        permit.setRequestProperty("Content-Type", "application/json");
        permit.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = permit.getOutputStream()) {
            out.write(new JSONObject().put("action", "delete").put("fileId", fileId).toString().getBytes(StandardCharsets.UTF_8));
        }
        String key = new JSONObject(new String(permit.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("permit");
        HttpsURLConnection delete = (HttpsURLConnection) new URL(server.httpsBaseUrl + "/app_files/api/delete/" + fileId).openConnection();
        delete.setRequestMethod("POST");
        delete.setRequestProperty("Authorization", "Files " + key);
        delete.setDoOutput(true);
        // A fixed length of zero sends the POST with an empty body; closing the stream finishes
        // the request before the response code is read.
        delete.setFixedLengthStreamingMode(0);
        delete.getOutputStream().close();
        assertEquals(200, delete.getResponseCode());
    }

    @Test
    public void aFileGoneElsewhereIsReportedAndRefreshShowsTheList() throws Exception {
        StubServer server = signedInOverHttps();
        StubServer.grantVip(PHONE, 30);
        Ui.tap("直链工具");
        Ui.waitForText("总空间：100.00 MB；剩余空间：100.00 MB");
        Ui.tap("上传文件");
        ShadowActivity shadow = shadowOf((Activity) Ui.current);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TestDocuments.put("清单.txt", new byte[] {1, 2, 3})));
        Ui.waitFor("the uploaded file's row", () -> Ui.shown().contains("清单.txt，3 字节"));
        // The id of the only stored file, taken from the map key.
        String fileId = storedFiles(server).keySet().iterator().next();
        // Uses the token the app saved, so the delete is made on the same account.
        deleteElsewhere(server, ((MainActivity) Ui.current).savedToken(), fileId);

        // Deleting it here: the service says it is gone; the list stays until 刷新.
        Ui.longPressRow("清单.txt");
        Ui.tapRow("删除文件");
        Ui.tap("确认删除");
        // The app's list is now stale: the service answers that the file does not exist, and the
        // row stays until 刷新 reloads the list, after which the full 100 MB is free again.
        Ui.waitForText("文件不存在");
        assertTrue(Ui.shown(), Ui.shown().contains("清单.txt，3 字节"));
        Ui.tap("刷新");
        Ui.waitFor("the list without the file", () -> !Ui.shown().contains("清单.txt，"));
        Ui.waitForText("总空间：100.00 MB；剩余空间：100.00 MB");
    }
}
