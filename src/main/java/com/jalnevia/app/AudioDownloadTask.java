/*
 * Downloads server-held audio in chunks through AudioTaskController into a cache file, checking
 * each chunk and the whole file against the SHA-256 given in the request. run writes to a ".tmp"
 * sibling and rechecks the account and playback generation before each chunk. It then hashes the
 * data and renames the temporary file over the cache file. On any failure the temporary file is
 * deleted and the error is rethrown.
 */
package com.jalnevia.app;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioDownloadTask implements AiChatPage.RequestWork {
    public final AudioTaskController client;
    public final JSONObject request;
    public final boolean checkPlayback;
    public final long playToken;
    public AudioDownloadTask(long playToken, AudioTaskController client, JSONObject request, boolean checkPlayback) {
        this.client = client; this.request = request; this.checkPlayback = checkPlayback; this.playToken = playToken;
    }
    @Override
    public final JSONObject run() throws MainActivity.ApiException, IOException, NoSuchAlgorithmException, JSONException {
        AudioTaskController client = this.client; JSONObject request = this.request; boolean checkPlayback = this.checkPlayback; long playToken = this.playToken;
        // A generation token is kept only when checkPlayback is false. With a token, the download
        // aborts as soon as client.generation no longer equals playToken.
        Long token = checkPlayback ? null : Long.valueOf(playToken); String requestId = request.getString("requestId"); File file = client.cacheFileFor(requestId);
        // The canonical path differs from the absolute path when the path runs through a symlink
        // or a ".." segment, and such paths are refused.
        File temporary = new File(file.getPath() + ".tmp"); if (!temporary.getCanonicalFile().equals(temporary.getAbsoluteFile())) throw new IOException("音频缓存路径无效。");
        // Sizes outside 44 to 60,000,000 bytes are rejected before any chunk is requested.
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = request.getLong("bytes"); if (total < 44 || total > 60_000_000L) throw new IOException("音频大小无效。");
        try (FileOutputStream output = new FileOutputStream(temporary)) { long offset = 0; while (offset < total) {
            if (!client.isAccountValid()) throw new IOException("账号已变化。"); if (token != null && token != client.generation) throw new IOException("播放已停止。");
            JSONObject chunk = client.callAudioApi("download", AudioTaskController.buildJson("requestId", requestId, "offset", offset)); byte[] data = Base64.decode(chunk.getString("data"), Base64.DEFAULT);
            // Each chunk must echo the requested offset and total and carry 1 to 524,288 bytes. It
            // must not run past total and must report the same whole-file hash as the request.
            if (chunk.getLong("offset") != offset || chunk.getLong("total") != total || data.length == 0 || data.length > 512 * 1024 || offset + data.length > total || !chunk.getString("sha256").equals(request.getString("sha256"))) throw new IOException("音频数据校验失败。");
            if (token != null && token != client.generation) throw new IOException("播放已停止。"); output.write(data); digest.update(data); offset += data.length;
        } output.getFD().sync(); } catch (Exception error) { temporary.delete(); throw error; }
        // Hex-encodes the digest as two lowercase digits per byte so it can be compared with the
        // request's sha256 string.
        StringBuilder actual = new StringBuilder(); for (byte item : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        if (!actual.toString().equals(request.getString("sha256"))) { temporary.delete(); throw new IOException("音频完整性校验失败。"); }
        // The existing cache file is removed first because File.renameTo may fail when the target
        // already exists.
        if (file.exists() && !file.delete()) { temporary.delete(); throw new IOException("无法保存音频。"); } if (!temporary.renameTo(file)) { temporary.delete(); throw new IOException("无法保存音频。"); }
        return AudioTaskController.buildJson("path", file.getAbsolutePath());
    }
}
