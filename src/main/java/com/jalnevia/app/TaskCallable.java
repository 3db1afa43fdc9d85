/*
 * Runs one of three jobs chosen by kind. Kind 0 returns a diagnostic log file in a folder under
 * the app's files directory, creating the folder first. Kind 1 turns a media or playlist URL into
 * a playable address through a remote JSON API. Any other kind forcibly destroys the Process
 * passed as arg. Kind 1 performs blocking network I/O.
 */
package com.jalnevia.app;

import android.content.Context;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class TaskCallable implements Callable {
    public final int kind;
    public final Object arg;

    public TaskCallable(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override public Object call() throws Exception {
        switch (kind) {
            case 0: {
                Context context = (Context) arg;
                File dir = new File(context.getFilesDir(), "好追");
                // Only the folder is created; the log File is returned whether or not it exists
                // yet.
                if (!dir.exists()) dir.mkdirs();
                return new File(dir, "diagnostic.log");
            }
            case 1: {
                // Null becomes an empty string, and surrounding spaces are removed before any
                // check.
                String normalizedInput = (arg == null ? "" : (String) arg).trim();
                String url = normalizedInput;
                // A master playlist is replaced by its selected variant before resolving.
                if (url.toLowerCase(Locale.US).indexOf(".m3u8") >= 0) {
                    try {
                        String playlist = MainActivity.ApiClient.fetchText(url, null);
                        if (playlist.indexOf("#EXTM3U") >= 0 && playlist.indexOf("#EXT-X-STREAM-INF") >= 0) {
                            String variantPath = MainActivity.ApiClient.pickVariant(playlist).url;
                            if (variantPath.length() != 0) {
                                String variantUrl = MainActivity.ApiClient.resolveUrl(url, variantPath);
                                // A variant that resolves to an invalid URL is dropped, and the
                                // original URL is kept.
                                if (MainActivity.ApiClient.isValidUrl(variantUrl)) url = variantUrl;
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // Timeouts reach the caller; any other fetch or parse failure keeps the
                        // original URL after NetworkUtils.checkCurrent is called.
                        throw e;
                    } catch (Exception ignored) {
                        NetworkUtils.checkCurrent();
                    }
                }
                // The chosen URL is percent-encoded as UTF-8 into the query string.
                String apiUrl = "http://203.0.113.10/qcb/?url=" + URLEncoder.encode(url, "UTF-8");
                HttpURLConnection c = (HttpURLConnection) new URL(
                        app.core.MediaUtils.rewriteHost(apiUrl)).openConnection(Proxy.NO_PROXY);
                try {
                    NetworkUtils.configure(c, 25000, 25000);
                    c.setInstanceFollowRedirects(true);
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/125 Safari/537.36");
                    c.setRequestProperty("Referer", MainActivity.REFERER);
                    c.setRequestProperty("Accept", "application/json,text/plain,*/*");
                    c.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
                    c.setRequestProperty("Connection", "keep-alive");
                    NetworkUtils.applyReadTimeout(c);
                    int code = c.getResponseCode();
                    NetworkUtils.checkCurrent();
                    // The body is read before the status check, so an error response still has its
                    // body read before the HTTP code is thrown.
                    String responseText = MainActivity.ApiClient.readBody(c, code >= 400, null);
                    if (code >= 400) throw new RuntimeException("HTTP " + code);
                    JSONObject root = new JSONObject(responseText.length() == 0 ? "{}" : responseText);
                    int apiCode = root.optInt("code", 0);
                    String playUrl = (root.optString("url", "") == null
                            ? "" : root.optString("url", "")).trim();
                    // Success needs code 200 in the JSON and a valid, non-empty url. Otherwise the
                    // API's msg, or a default text when it is blank, becomes the error; for
                    // example {"code":200,"url":""} fails with the default text.
                    if (apiCode != 200 || playUrl.length() == 0 || !MainActivity.ApiClient.isValidUrl(playUrl)) {
                        String message = (root.optString("msg", "") == null
                                ? "" : root.optString("msg", "")).trim();
                        throw new RuntimeException(message.length() == 0 ? "未获取到播放地址" : message);
                    }
                    // The type field and the play URL together decide the media type.
                    return new MainActivity.ResolvedMedia(playUrl, MainActivity.ApiClient.resolveMediaType(
                            root.optString("type", "") == null ? "" : root.optString("type", ""), playUrl));
                } finally {
                    // Runs on every path, including when an exception is thrown.
                    NetworkUtils.release(c);
                }
            }
            default:
                // Returns the Process that destroyForcibly gives back.
                return ((Process) arg).destroyForcibly();
        }
    }
}
