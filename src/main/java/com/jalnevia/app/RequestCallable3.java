/*
 * Runs one of three background jobs, chosen by mode, as a Callable. Mode 0 fetches a live catalog
 * for a source id. Mode 1 returns the part of the diagnostic log written after a start marker. Any
 * other mode resolves a voice-stream play address over HTTP and validates it. What target, primary
 * and token hold depends on the mode.
 */
package com.jalnevia.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestCallable3 implements Callable {
    public final int mode;
    /**
     * Holds a MainActivity for mode 0, a DiagnosticUploadTask for mode 1 and a VBusNetworkClient
     * otherwise; the cast in call() fails if the type is wrong.
     */
    public final Object target;
    public final String primary;
    public final String token;

    public RequestCallable3(Object target, String primary, String token, int mode) {
        this.mode = mode;
        this.target = target;
        this.primary = primary;
        this.token = token;
    }

    @Override
    public final Object call() throws MainActivity.ApiException, IOException, JSONException {
        Object result = null;
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                // The source id is returned alongside the response so that callers running several
                // catalog requests can match them up.
                return new JSONObject().put("sourceId", this.primary).put("response", MainActivity.ApiClient.request("GET", ai.onnxruntime.a_2.g("/api/live/catalog/", this.primary), null, this.token, 20));
            }
            case 1: {
                DiagnosticUploadTask upload = (DiagnosticUploadTask) this.target;
                String start = this.primary;
                String end = this.token;
                // When the task is no longer current, null is returned without touching the log.
                if (upload.isTaskCurrent()) {
                    Context context = upload.activity;
                    File directory = new File(context.getFilesDir(), "好追");
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    File logFile = new File(directory, "diagnostic.log");
                    // The read happens under DiagnosticLog.fileLock, so it cannot interleave with
                    // other code that holds that lock.
                    synchronized (DiagnosticLog.fileLock) {
                        try {
                            if (start != null && !start.isEmpty()) {
                                String content = DiagnosticLog.readFile(logFile);
                                // The last occurrence of the start marker is used, and the tail
                                // begins after that marker's line; for content A, newline, S1,
                                // newline, x, newline with start S1, searchSt lands on x.
                                int startIdx = content.lastIndexOf(start);
                                if (startIdx >= 0) {
                                    int endIdx = content.indexOf(10, startIdx);
                                    if (endIdx >= 0) {
                                        int searchSt = endIdx + 1;
                                        int contentStart = searchSt;
                                        // If the end marker appears after the start line, the tail
                                        // begins just past it; if it is missing, the tail begins
                                        // right after the start line.
                                        if (end != null && !end.isEmpty()) {
                                            int e = content.indexOf(end, searchSt);
                                            if (e >= 0) {
                                                contentStart = e + end.length();
                                            }
                                        }

                                        String tail = content.substring(contentStart);
                                        byte[] bytes = tail.getBytes(StandardCharsets.UTF_8);
                                        // Cap the returned tail at 64 KiB, cut back to the last complete line
                                        if (bytes.length > 65536) {
                                            String s = new String(bytes, 0, 65536, StandardCharsets.UTF_8);
                                            int lastNewline = s.lastIndexOf(10);
                                            // If the first 65536 bytes contain no newline, the
                                            // tail becomes empty; a 70000-byte tail is cut at its
                                            // last newline before byte 65536.
                                            tail = lastNewline >= 0 ? s.substring(0, lastNewline + 1) : "";
                                        }
                                        // The marker holds the tail, the content up to the end of
                                        // the tail, and the content up to the end of the start
                                        // line.
                                        result = new DiagnosticLog.DiagnosticMarker(tail, content.substring(0, contentStart + tail.length()), content.substring(0, searchSt));
                                    }
                                }
                            }
                        } catch (IOException ex) {
                        }
                    }
                }
                // Null is returned when the start marker is empty or absent, when no newline
                // follows it, or when the read fails with an IOException.
                return result;
            }
            default: {
                VBusNetworkClient client = (VBusNetworkClient) this.target;
                String raw = this.primary;
                String token2 = this.token;
                String streamUrl = VoiceUrlCodec.normalizeSourceUrl(raw);
                // An address that normalizes to empty fails before any network work is done.
                if (streamUrl.isEmpty()) {
                    throw new VBusNetworkClient.VBusNetworkException("声音巴士请求地址不可用");
                }
                synchronized (client.lock) {
                    HttpURLConnection readResponse = null;
                    try {
                        NetworkUtils.checkCurrent();
                        URL connection = new URL(streamUrl);
                        readResponse = VBusNetworkClient.openConnection(connection, 30000);
                        NetworkUtils.configure(readResponse, 30000, 30000);
                        // The token header is sent only when the token is non-null and non-empty.
                        String tokenValue = token2 == null ? "" : token2;
                        if (tokenValue.length() > 0) {
                            readResponse.setRequestProperty("X-VBus-Token", tokenValue);
                        }
                        client.applyCookies(readResponse, connection);
                        NetworkUtils.applyReadTimeout(readResponse);
                        int responseCode = readResponse.getResponseCode();
                        Map<String, List<String>> headerFields = readResponse.getHeaderFields();
                        try {
                            // Response cookies are stored against the request URI; a failure here
                            // is ignored and does not stop the lookup.
                            client.cookieManager.put(connection.toURI(), headerFields == null ? Collections.emptyMap() : headerFields);
                        } catch (Exception e) {
                        }

                        String file2 = "";
                        // A redirect's Location is resolved against the request address, so a
                        // relative /play/1 becomes absolute; a 2xx body is taken as the address
                        // itself; any other status leaves the address empty.
                        if (responseCode >= 300 && responseCode < 400) {
                            String mHandler = readResponse.getHeaderField("Location");
                            if (mHandler != null && !mHandler.trim().isEmpty()) {
                                file2 = new URL(new URL(streamUrl), mHandler).toString();
                            }
                        } else if (responseCode >= 200 && responseCode < 300) {
                            file2 = client.readResponse(readResponse, connection).body.trim();
                        }

                        // An empty or hostless address has a null host and fails the check below.
                        URI asString = new URI(file2);
                        String uri = asString.getHost();
                        if (uri == null) {
                            uri = "";
                        }

                        // Brackets are stripped from IPv6 literals, and a host that contains a
                        // colon or only digits and dots is treated as an IP literal and checked
                        // for loopback.
                        uri = uri.replace("[", "").replace("]", "");
                        // Reject play addresses that resolve to the local machine
                        boolean targetFile = "localhost".equalsIgnoreCase(uri) || "localhost.".equalsIgnoreCase(uri) || (uri.indexOf(58) >= 0 || uri.matches("[0-9.]+")) && InetAddress.getByName(uri).isLoopbackAddress();
                        // An address passes only if it is http or https, has a host and no user
                        // info, is not local, is not a bare or VBus API address, and is accepted
                        // by isSupportedMedia.
                        if (!"http".equalsIgnoreCase(asString.getScheme()) && !"https".equalsIgnoreCase(asString.getScheme()) || asString.getHost() == null || asString.getUserInfo() != null || targetFile || VoiceUrlCodec.isBareUrl(file2) || VoiceUrlCodec.isVbusApiUrl(file2) || !MainActivity.ApiClient.isSupportedMedia(file2)) {
                            throw new VBusNetworkClient.VBusNetworkException("未获取到声音巴士播放地址");
                        }
                        NetworkUtils.checkCurrent();
                        return file2;
                    } catch (Exception e) {
                        // Every failure in the block, including the validation throw above,
                        // surfaces as the same VBusNetworkException message.
                        throw new VBusNetworkClient.VBusNetworkException("未获取到声音巴士播放地址");
                    } finally {
                        // The connection is released on both success and failure; release receives
                        // null if the connection was never opened.
                        NetworkUtils.release(readResponse);
                    }
                }
            }
        }
    }
}
