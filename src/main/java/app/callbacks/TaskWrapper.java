/*
 * Holds three untyped objects and a kind code and serves as one of several callback interfaces,
 * each method casting the three fields to the types it needs, so an instance works only for the
 * role it was built for. The roles start a background timer, open a ranged HTTP connection, show a
 * looked-up user, build a list of per-segment fetch tasks, and, from run(), either copy a WAV file
 * into a download folder (kind 3) or post to a points API (any other kind). Only run() reads kind.
 */
package app.callbacks;

import android.widget.Button;
import android.widget.TextView;

import com.google.common.collect.Ordering;
import com.google.common.collect.ImmutableList;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.ClockTimerHelper;
import com.jalnevia.app.DownloadPaths;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.AudioTaskController;
import com.jalnevia.app.TimerPage;
import com.jalnevia.app.TextSetter;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import app.callbacks.b_2;

public final class TaskWrapper
implements app.core.ListenerSet.ListenerEvent, i0.e_2.g.a_2, com.jalnevia.app.AccountStore.StateGuard, com.jalnevia.app.AiChatPage.RequestWork, com.jalnevia.app.MainActivity.DialogStuff, com.jalnevia.app.HttpDownloader.RangeClient {

    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public TaskWrapper(Object obj1, Object obj2, Object obj3, int kind) {
        this.kind = kind;
        this.first = obj1;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public final void edit2(BooleanSupplier supplier) {
        TimerPage timerPage = (TimerPage) this.first;
        AccountStore accountStore = (AccountStore) this.second;
        com.jalnevia.app.AccountStore.StateEditor stateEditor = (com.jalnevia.app.AccountStore.StateEditor) this.third;
        // All three fields and the supplier are passed straight through.
        ClockTimerHelper.startBackgroundTimer(timerPage.activity, accountStore, stateEditor, supplier);
    }

    @Override
    public final java.net.HttpURLConnection openRangeConnection(long rangeStart, long rangeEnd, String filePath, com.jalnevia.app.TaskResultConsumer2 resultConsumer)
        throws java.io.IOException, java.security.KeyManagementException, java.security.NoSuchAlgorithmException, java.security.cert.CertificateEncodingException {
        // As a RangeClient the three fields are the media address, its Referer and its User-Agent
        // (ApiClient.openRangeRequest); filePath is the entity tag RangeDownloadTask checks.
        String accountId = (String) this.first;
        String token = (String) this.second;
        String deviceId = (String) this.third;
        String baseUrl = MainActivity.ApiClient.baseUrl;
        // Both ends of an HTTP byte range are inclusive, so rangeStart 0 and rangeEnd 1023 give
        // "bytes=0-1023", a 1024-byte request.
        String rangeHeader = "bytes=" + rangeStart + "-" + rangeEnd;
        return MainActivity.ApiClient.openRangeRequest(accountId, token, deviceId, rangeHeader, filePath, resultConsumer);
    }

    @Override
    public final void onUserResult(JSONObject json) {
        MainActivity mainActivity = (MainActivity) this.first;
        Button loadButton = (Button) this.second;
        TextView messageView = (TextView) this.third;

        String tag = MainActivity.TAG;
        mainActivity.getClass();
        // optJSONObject returns null when "user" is missing or not an object, and both cases show
        // the not-found message.
        JSONObject userObj = json.optJSONObject("user");
        if (userObj != null) {
            mainActivity.bindUserInfo(userObj, loadButton);
        } else {
            TextSetter.setTextIfChanged(messageView, "没有找到这个用户。");
        }
    }

    @Override
    public final ImmutableList e(int sourceId, m.y_2 fetchRange, int[] segmentLengths) {
        i0.e_2.d fetchDataSource = (i0.e_2.d) this.first;
        String baseUrl = (String) this.second;
        String localPath = (String) this.third;
        Ordering<Integer> infiniteFill = i0.e_2.k;
        // Guava's internal empty list iterator (ImmutableList.EMPTY_ITR) through its public API.
        com.google.common.collect.UnmodifiableListIterator<Object> splitFunc = ImmutableList.of().listIterator();
        ImmutableList.Builder builder = new ImmutableList.Builder<>();

        // segmentLengths is indexed by the loop counter, so it needs at least as many entries as
        // the loop bound or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < fetchRange.a; i++) {
            i0.e_2.f_2 segmentTask = new i0.e_2.f_2(sourceId, fetchRange, i, fetchDataSource, segmentLengths[i], baseUrl, localPath);
            builder.add(segmentTask);
        }
        return builder.build();
    }

    @Override
    public final void invoke(Object listener) {
        ((b_2) listener).getClass();
    }

    @Override
    public final JSONObject run() throws com.jalnevia.app.MainActivity.ApiException, java.io.IOException, org.json.JSONException {
        switch (this.kind) {
            case 3: {
                AudioTaskController playbackClient = (AudioTaskController) this.first;
                java.io.File targetDir = (java.io.File) this.second;
                java.io.File sourceFile = (java.io.File) this.third;
                // The account check comes before any file work, so nothing is written for a
                // changed account.
                if (!playbackClient.isAccountValid()) {
                    throw new java.io.IOException("账号已变化。");
                }
                String originalName = sourceFile.getName();
                java.io.File sourceStorage = new java.io.File(targetDir, DownloadPaths.shortLabel("豆包音频"));
                // The folder is created only when missing; a failed mkdirs stops the copy with an
                // IOException.
                if (!sourceStorage.isDirectory() && !sourceStorage.mkdirs()) {
                    throw new java.io.IOException("无法创建来源文件夹。");
                }
                // A trailing ".wav" in any case is stripped because it is appended again below,
                // e.g. "Clip.WAV" becomes "Clip" and later "Clip.wav".
                String baseName = DownloadPaths.shortLabel(originalName.replaceFirst("(?i)\\.wav$", ""));
                // Copying into a temp file in the destination folder first means the final name
                // appears only after the copy has finished.
                java.io.File tempFile = java.io.File.createTempFile(".app-copy-", ".tmp", sourceStorage);
                java.io.File destFile;
                try {
                    java.nio.file.Files.copy(sourceFile.toPath(), tempFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    int counter = 1;
                    // Try name.wav, then name_2.wav, name_3.wav, ... until the move succeeds
                    while (true) {
                        String nameSuffix = counter == 1 ? "" : "_" + counter;
                        destFile = new java.io.File(sourceStorage, baseName + nameSuffix + ".wav");
                        try {
                            // Files.move without options refuses to overwrite and throws
                            // FileAlreadyExistsException, the only exception caught here; any
                            // other failure leaves the loop through the finally block.
                            java.nio.file.Files.move(tempFile.toPath(), destFile.toPath());
                            break;
                        } catch (java.nio.file.FileAlreadyExistsException ex) {
                            counter++;
                        }
                    }
                } finally {
                    // After a successful move the temp path no longer exists and delete does
                    // nothing; after a failure it removes the partial copy.
                    tempFile.delete();
                }
                return AudioTaskController.buildJson("path", destFile.getAbsolutePath());
            }
            default:
                MainActivity.LotteryPanel lotteryPanel = (MainActivity.LotteryPanel) this.first;
                String actionPath = (String) this.second;
                JSONObject requestBody = (JSONObject) this.third;

                String ka = MainActivity.TAG;
                String apiUrl = "https://203.0.113.10/service_api/public/index.php";
                // Trailing slashes are trimmed first so the join has a single slash, e.g. "base/"
                // plus "lookup" gives "base/api/manager/ai-points/lookup".
                String baseEndpoint = apiUrl.replaceAll("/+$", "") + "/api/manager/ai-points/" + actionPath;
                String deviceSession = lotteryPanel.outer.getAuthToken(lotteryPanel.accountKey);
                String clientBaseUrl = MainActivity.ApiClient.baseUrl;
                java.util.List allowedActions = java.util.Arrays.asList("lookup", "preview", "confirm", "ledger", "recover");
                // Only the five listed actions are accepted, and a null body is rejected too; both
                // throw IllegalArgumentException before any request is sent.
                if (!allowedActions.contains(actionPath) || requestBody == null) {
                    throw new IllegalArgumentException("不支持的积分操作。");
                }
                return MainActivity.ApiClient.postJson(baseEndpoint, requestBody, deviceSession, 20000);
        }
    }
}
