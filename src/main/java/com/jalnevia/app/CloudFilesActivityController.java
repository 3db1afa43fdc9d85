/*
 * Builds and drives a modal dialog for an online file space: it lists the account's files, uploads
 * a file, and offers copy-link or delete on a long press. Work goes through runTask, which uses
 * the busy flag to allow one task at a time on a single-thread executor. Each network call goes
 * through request, which first obtains a 64-hex permit from the app API and then calls the file
 * service with it, streaming an upload body and reading back at most 8 MiB of JSON. Cancellation
 * is cooperative: the cancelled and aborted flags and isUsable are checked through
 * throwIfCancelled between steps, and refresher polls every 500 ms to dismiss the dialog once the
 * controller is no longer usable.
 */
package com.jalnevia.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ProgressRunnable;
import app.core.TaskRunnable;

public final class CloudFilesActivityController {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final MainActivity activity;
    public final AppDialog dialog;
    public final Callback callback;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final MainActivity.Account account;
    public final TextView statusText;
    public final TextView hintText;
    public final Button uploadButton;
    public final Button refreshButton;
    public final Button cancelButton;
    public final ListView listView;
    public final ArrayList<JSONObject> items = new ArrayList<>();

    /**
     * Taken from the last list response; it selects the hint text.
     */
    public boolean canUpload;
    /**
     * While true, runTask and showItemMenu do nothing.
     */
    public boolean busy;
    /**
     * Volatile because background task threads read these flags while the UI thread sets them.
     */
    public volatile boolean cancelled;
    public volatile boolean aborted;
    /**
     * The connection of the request in flight, kept so other threads can reach it; request clears
     * it in finally only if it still points to that connection.
     */
    public volatile HttpsURLConnection connection;
    public AppDialog secondaryDialog;
    /**
     * Free space in bytes, from the last list response.
     */
    public long remaining;
    // Closes the dialog once the activity or account is no longer usable.
    public final Runnable refresher = new Runnable() {
        @Override
        public final void run() {
            if (cancelled) return;
            if (!isUsable()) dialog.dismiss();
            else handler.postDelayed(this, 500L);
        }
    };

    public CloudFilesActivityController(MainActivity activity, MainActivity.Account account) {
        this.activity = activity;
        this.account = account;
        callback = new JsonSourceAdapter(this);

        ViewGroup root = ai.onnxruntime.b_2.e(activity, 1);
        statusText = new TextView(activity);
        statusText.setText("正在读取空间。");
        statusText.setTextSize(17f);
        statusText.setFocusable(true);
        hintText = new TextView(activity);
        hintText.setText("持有直链的人可以下载文件，请妥善分享。");
        hintText.setTextSize(17f);
        hintText.setFocusable(true);
        uploadButton = new Button(activity);
        uploadButton.setText("上传文件");
        refreshButton = new Button(activity);
        refreshButton.setText("刷新");
        cancelButton = new Button(activity);
        cancelButton.setText("取消上传");
        cancelButton.setVisibility(View.GONE);
        listView = new ListView(activity);
        listView.setContentDescription("文件列表");
        root.addView(statusText);
        root.addView(uploadButton);
        root.addView(refreshButton);
        root.addView(cancelButton);
        root.addView(hintText);
        // Height 0 with weight 1 makes the list take whatever vertical space the fixed controls
        // leave.
        root.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1f));
        AppDialog.Builder appDialog = new AppDialog.Builder(activity);
        appDialog.title = "直链工具";
        appDialog.view = root;
        appDialog.cancelable = false;
        this.dialog = new AppDialog(appDialog);
        dialog.dismissListener = new DismissAction2(1, this);

        uploadButton.setOnClickListener(new TaggedClickListener(this, activity, 2));
        refreshButton.setOnClickListener(new ClickDispatcher(0, this));
        cancelButton.setOnClickListener(new ViewClickAction(1, this));
        listView.setOnItemLongClickListener(new ItemLongClickHandler(0, this));
        listView.setOnKeyListener(new KeyHandler(0, this));
        dialog.show();
        // Starts the 500 ms usability polling before the first load is queued.
        handler.post(refresher);
        // The first load runs with the cancel button hidden.
        runTask(new androidx.core.view.v_2(15, this), false);
    }

    /**
     * Uses binary units with two decimals under the Chinese locale; for example, 1536 gives "1.50
     * KB" and 500 gives "500 字节".
     */
    public static String formatSize(long bytes) {
        if (bytes >= 1024L * 1024 * 1024)
            return String.format(Locale.CHINA, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
        if (bytes >= 1024L * 1024)
            return String.format(Locale.CHINA, "%.2f MB", bytes / (1024.0 * 1024));
        if (bytes >= 1024L) return String.format(Locale.CHINA, "%.2f KB", bytes / 1024.0);
        return bytes + " 字节";
    }

    /**
     * User aborts and an unusable controller both surface as the same IOException, which ends
     * whatever request loop is running.
     */
    public final void throwIfCancelled() throws IOException {
        if (aborted || !isUsable()) throw new IOException("操作已取消或账号已退出。");
    }

    /**
     * Usable only while not cancelled, the activity is neither finishing nor destroyed, and the
     * account is still the current one.
     */
    public final boolean isUsable() {
        return !cancelled && !activity.isFinishing() && !activity.isDestroyed()
                && activity.isAccountCurrent(account);
    }

    /**
     * A list call sends no file id and no body.
     */
    public final JSONObject listFiles() {
        return request("list", "", null, 0, "");
    }

    /**
     * Ignores taps while a task runs and positions outside the current items.
     */
    public final void showItemMenu(int m) {
        if (busy || !isUsable() || m < 0 || m >= items.size()) return;
        JSONObject item = items.get(m);
        listView.setSelection(m);

        activity.dialogBuilder(listView).setTitle(item.optString("name"))
                .setItems(new String[]{"复制直链", "删除文件"},
                        new ConfirmClick(this, item, 0))
                .show();
    }

    /**
     * Every item is checked before anything changes: one item whose url does not match the
     * direct-link pattern, or whose id is not 32 lowercase hex characters, throws IOException and
     * leaves the old list and labels in place.
     */
    public final void updateList(JSONObject json) throws IOException, JSONException {
        if (json == null) throw new IOException();
        JSONArray array = json.getJSONArray("items");
        ArrayList<JSONObject> newItems = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String url = item.optString("url");
            if (!(url != null && url.matches("https://www\\.files\\.example/app_files/d/[a-f0-9]{64}"))
                    || !item.optString("id").matches("[a-f0-9]{32}"))
                throw new IOException();
            newItems.add(item);
            labels.add(
                    item.getString("name") + "，" + formatSize(item.getLong("size")));
        }
        // The first visible row and its pixel offset are saved before the adapter is replaced,
        // then restored and clamped to the new last row; for example, top 10 with 4 items restores
        // row 3.
        int top = listView.getFirstVisiblePosition();
        int offset = listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0;
        items.clear();
        items.addAll(newItems);
        listView.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, labels) {
            @Override
            public final View getView(int i, View view, android.view.ViewGroup viewGroup) {
                View view2 = super.getView(i, view, viewGroup);
                activity.styleView(view2);
                return view2;
            }
        });
        if (!items.isEmpty())
            listView.setSelectionFromTop(Math.min(top, items.size() - 1), offset);
        canUpload = json.getBoolean("canUpload");
        remaining = json.getLong("remaining");
        statusText.setText("总空间：" + formatSize(json.getLong("total")) + "；剩余空间："
                + formatSize(remaining));
        TextSetter.setTextIfChanged(hintText, canUpload
                ? "长按文件可复制直链或删除。持有直链的人可以下载文件。"
                : "上传需要有效VIP。已有文件和直链保留，可查看、删除和下载。");
    }

    /**
     * Fetches a permit for the action and file, then calls the file service with it; upload
     * streams input, and any failure is rethrown unchanged through sneakyThrow.
     */
    public final JSONObject request(String action, String id, InputStream input, long inputLength,
            String uploadName) {
        try {
            throwIfCancelled();
            // Cancellation is also checked on the controller that owns the callback.
            CloudFilesActivityController owner = ((JsonSourceAdapter) callback).source;
            owner.throwIfCancelled();
            JSONObject permitRequest = new JSONObject().put("action", action).put("fileId", id);
            String token = owner.activity.getAuthToken(owner.account);
            String permit = MainActivity.ApiClient.request("POST", "/api/files/permit", permitRequest,
                    token, 20).optString("permit");
            // Only a permit of exactly 64 lowercase hex characters is accepted; anything else,
            // including a missing one, fails.
            if (!permit.matches("[a-f0-9]{64}")) throw new IOException("直链授权响应无效。");
            owner.throwIfCancelled();
            HttpsURLConnection conn = (HttpsURLConnection) new URL(Nat64MirrorUtils.map(
                    "https://www.files.example/app_files/api/" + action
                            + (action.equals("delete") ? ai.onnxruntime.a_2.g("/", id) : "")))
                    .openConnection();
            owner.connection = conn;
            JSONObject result;
            try {
                // Redirects are not followed, so a 3xx arrives as a non-2xx code and is reported
                // as a failure below.
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(false);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod(action.equals("list") ? "GET" : "POST");
                conn.setRequestProperty("Authorization", "Files ".concat(permit));
                conn.setRequestProperty("Cookie", "");
                if (action.equals("upload")) {
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setRequestProperty("X-File-Name",
                            URLEncoder.encode(uploadName, "UTF-8").replace("+", "%20"));
                    conn.setDoOutput(true);
                    // Fixed-length streaming needs the body to be exactly inputLength bytes, which
                    // the loop checks in both directions.
                    conn.setFixedLengthStreamingMode(inputLength);
                    try (OutputStream out = conn.getOutputStream()) {
                        byte[] buffer = new byte[65536];
                        long sent = 0L;
                        int lastPercent = -1;
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            owner.throwIfCancelled();
                            sent += read;
                            // Thrown when the source yields more bytes than declared.
                            if (sent > inputLength)
                                throw new IOException("文件长度已变化，请重新选择。");
                            out.write(buffer, 0, read);
                            // Long arithmetic avoids overflow; 3 MiB sent of 4 MiB gives 75, and
                            // an empty file reports 100. A progress update is posted only when the
                            // percentage changes, so there are at most 101 posts.
                            int percent = inputLength == 0L ? 100 : (int) (100L * sent / inputLength);
                            if (percent != lastPercent) {
                                owner.handler.post(new ProgressRunnable(percent, 2, owner));
                                lastPercent = percent;
                            }
                        }
                        // Thrown when the source ended short of the declared length.
                        if (sent != inputLength) throw new IOException("文件读取不完整，请重新选择。");
                    }
                } else if (!action.equals("list")) {
                    // Other non-list actions, such as delete, send an empty POST body.
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(0);
                    conn.getOutputStream().close();
                }
                int responseCode = conn.getResponseCode();
                // The error stream is read too, so the server's own message can be used in the
                // exception.
                InputStream in = responseCode >= 200 && responseCode < 300
                        ? conn.getInputStream() : conn.getErrorStream();
                if (in == null) throw new IOException("直链服务暂不可用。");
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream stream = in) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        owner.throwIfCancelled();
                        // Responses are capped at 8 MiB.
                        if (response.size() + read > 8388608) throw new IOException("直链响应过大。");
                        response.write(buffer, 0, read);
                    }
                }
                result = new JSONObject(response.toString("UTF-8"));
                // Fails on a non-2xx code or when "ok" is not true, preferring the server's
                // "message" text.
                if (responseCode < 200 || responseCode >= 300 || !result.optBoolean("ok"))
                    throw new IOException(result.optString("message", "直链操作失败，请重试。"));
                owner.throwIfCancelled();
            } finally {
                conn.disconnect();
                // Cleared only if no other request has replaced the connection meanwhile.
                if (owner.connection == conn) owner.connection = null;
            }
            throwIfCancelled();
            return result;
        } catch (Throwable t) {
            // Checked exceptions leave unwrapped, so Task.execute needs no throws clause and
            // callers see the original type.
            throw sneakyThrow(t);
        }
    }

    /**
     * The boolean only chooses whether the cancel button is shown (0 is VISIBLE, 8 is GONE); both
     * action buttons stay disabled while the task runs.
     */
    public final void runTask(Task task, boolean canUpload) {
        if (busy || !isUsable()) return;
        busy = true;
        // Clears an abort left over from the previous task so it does not cancel this one.
        aborted = false;
        uploadButton.setEnabled(false);
        refreshButton.setEnabled(false);
        cancelButton.setVisibility(canUpload ? 0 : 8);
        executor.execute(new TaskRunnable(this, task, 20));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public interface Callback {
    }

    public interface Task {
        JSONObject execute();
    }

}
