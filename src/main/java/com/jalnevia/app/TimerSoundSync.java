/*
 * Syncs timer sound files for the signed-in account with the server. scheduleSync delays requests
 * by 800 ms on the main thread and merges repeats into one. startSync runs at most one sync per
 * account and session generation on a single background thread and marks repeats as queued. The
 * download and upload helpers move a sound, named by its SHA-256 hex digest, in chunks through
 * /api/clock/sound. Status text is kept per account for display.
 */
package com.jalnevia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimerSoundSync {
    private static final int MAX_SOUND_BYTES = 20 * 1024 * 1024;
    private static final int CHUNK_BYTES = 128 * 1024;
    public static final androidx.core.view.n_2 cache = new androidx.core.view.n_2(12);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    public static final HashSet<String> activeKeys = new HashSet<>();
    public static final HashSet<String> queuedKeys = new HashSet<>();
    public static final HashMap<String, String> statusByKey = new HashMap<>();
    public static app.background.BackgroundTask pendingSync;

    public static synchronized void scheduleSync(Context context) {
        Context app = context.getApplicationContext();
        // Each call removes the task that has not run yet, so a burst of calls within 800 ms leads
        // to one run.
        if (pendingSync != null) mainHandler.removeCallbacks(pendingSync);
        pendingSync = new app.background.BackgroundTask(app, 1);
        mainHandler.postDelayed(pendingSync, 800);
    }

    public static void startSync(Context context) {
        Context app = context.getApplicationContext();
        String account = AccountStore.currentUserId(app);
        if ("guest".equals(account)) return;
        long generation = SessionManager.generation;
        // The key joins account and session generation, so a new login starts its own sync even
        // for the same account.
        String key = account + ":" + generation;
        synchronized (activeKeys) {
            // If this key is already syncing, the request is only recorded in queuedKeys and no
            // second task starts.
            if (!activeKeys.add(key)) {
                queuedKeys.add(key);
                return;
            }
        }
        setSyncStatus(account, "正在同步…");
        executor.execute(new BackgroundTask4(generation, app, account, key));
    }

    public static void syncSoundFile(Context context, DetailFetchTask requester, String account, String digest)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // The digest must be exactly 64 lowercase hex characters before it is used in the file
        // name.
        if (!digest.matches("[a-f0-9]{64}")) throw new IOException("同步音效标识无效。");
        File target = TimerSoundPlayer.audioFile(context, "timer-sound-" + digest + ".audio");
        // An existing file that is within the size limit and whose hash matches is reused without
        // any request.
        if (target.isFile() && target.length() <= MAX_SOUND_BYTES
                && LocalNovelStore.sha256Hex(Files.readAllBytes(target.toPath())).equals(digest)) return;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int total = -1;
        while (true) {
            JSONObject response = requester.fetch("/api/clock/sound", account, new JSONObject()
                    .put("action", "get").put("hash", digest).put("offset", output.size()));
            int size = response.getInt("size");
            // Every reply must repeat the hash, match the current offset, keep the same total size
            // as earlier replies and stay within the size limits; any mismatch aborts the
            // download.
            if (!response.getBoolean("ok") || !digest.equals(response.getString("hash"))
                    || response.getInt("offset") != output.size() || size < 44 || size > MAX_SOUND_BYTES
                    || total != -1 && total != size) throw new IOException("同步音效响应无效。");
            total = size;
            String encoded = response.getString("data");
            // Base64 length of one full chunk
            if (encoded.length() > 174764) throw new IOException("同步音效分段过大。");
            byte[] chunk = Base64.decode(encoded, Base64.NO_WRAP);
            // Empty chunks are rejected so the loop always advances, and no chunk may pass the
            // declared size. For example, size 300000 arrives as 131072, 131072 and 37856 bytes.
            if (chunk.length == 0 || chunk.length > CHUNK_BYTES || output.size() + chunk.length > size)
                throw new IOException("同步音效分段无效。");
            output.write(chunk);
            if (output.size() >= size) break;
        }
        byte[] bytes = output.toByteArray();
        // The assembled bytes are hashed and checked as WAV before the target is written, so a bad
        // download is never saved.
        if (!LocalNovelStore.sha256Hex(bytes).equals(digest)) throw new IOException("同步音效校验失败。");
        AudioFiles.validateWav(bytes);
        LocalNovelStore.writeFileAtomically(target, bytes);
    }

    public static void uploadSound(DetailFetchTask requester, String account, String digest, byte[] bytes)
            throws IOException, JSONException {
        int offset = 0;
        for (int i = 0; i < 1000; i++) {
            // Each chunk starts at the offset the server last reported, not at a local count.
            byte[] chunk = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + CHUNK_BYTES));
            JSONObject response = requester.fetch("/api/clock/sound", account, new JSONObject()
                    .put("action", "put").put("hash", digest).put("size", bytes.length).put("offset", offset)
                    .put("data", Base64.encodeToString(chunk, Base64.NO_WRAP)));
            int next = response.getInt("offset");
            if (!response.getBoolean("ok") || !digest.equals(response.getString("hash"))
                    || response.getInt("size") != bytes.length || next < 0 || next > bytes.length)
                throw new IOException("音效上传响应无效。");
            if (response.getBoolean("complete")) {
                if (next != bytes.length) throw new IOException("音效上传不完整。");
                return;
            }
            // An offset that did not move is an error, and the loop gives up after 1000 requests.
            if (next == offset) throw new IOException("音效上传未前进。");
            offset = next;
        }
        throw new IOException("音效上传未完成。");
    }

    public static synchronized String getSyncStatus(Context context) {
        String account = AccountStore.currentUserId(context);
        return "guest".equals(account)
                ? "登录后自动同步时钟、项目、记录和音效。"
                : statusByKey.getOrDefault(account, "等待同步");
    }

    public static synchronized void setSyncStatus(String account, String text) {
        statusByKey.put(account, text);
    }

    public static void checkAccountUnchanged(long generation, Context context, String account)
            throws IOException {
        if (generation != SessionManager.generation || !account.equals(AccountStore.currentUserId(context)))
            throw new IOException("账号已改变。");
    }
}
