/*
 * Downloads an update configuration over HTTPS, following redirects by hand so that every hop is
 * checked again. call() makes up to five requests. Each target must pass UpdateUrlUtil.isUpdateUrl
 * and must not have been visited before. Connect and read timeouts come from one shared deadline.
 * The body is capped at 1,048,576 bytes, stripped of a leading BOM, parsed by
 * MainActivity.ConfigParser and rejected unless the config is valid; a valid config is returned
 * inside a MainActivity.UpdateResult.
 */
package com.jalnevia.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Background task that downloads and parses update configuration (https, empty cookie header, manual redirects). */
public final class UpdateFetcher implements Callable<Object> {
    public final UpdateUrlUtil.ResultHolder source;
    public final String url;
    public final long deadlineNanos;

    public UpdateFetcher(androidx.core.view.n_2 source, String url, long deadlineNanos) {
        this.source = source;
        this.url = url;
        this.deadlineNanos = deadlineNanos;
    }

    @Override
    public final Object call() throws IOException, InterruptedException, KeyManagementException,
            NoSuchAlgorithmException, CertificateEncodingException, JSONException {
        String baseUrl = MainActivity.ApiClient.baseUrl;
        Set<String> visitedUrls = new HashSet<>();
        String url = this.url;
        // redirectCount runs from 0 to 4, so at most five requests are made; if the fifth answer
        // is still a redirect, the loop ends and the exception below is thrown.
        for (int redirectCount = 0; redirectCount <= 4; redirectCount++) {
            // add returns false for a URL already seen, so a loop such as A to B to A fails on the
            // third hop instead of cycling until the count runs out.
            if (!UpdateUrlUtil.isUpdateUrl(url) || !visitedUrls.add(url)) {
                throw new ProtocolException("更新地址跳转无效。");
            }
            HttpsURLConnection connection = (HttpsURLConnection)
                    new URL(Nat64MirrorUtils.map(url)).openConnection();
            try {
                // Timeouts are recomputed from the same deadlineNanos for each hop and again
                // before every read.
                int budgetMillis =
                        UpdateUrlUtil.remainingTimeoutMillis(deadlineNanos);
                // TLS setup applies only to hosts that isTrustedHost accepts, and must happen
                // before connect so that it affects the handshake.
                if (MainActivity.ApiClient.isTrustedHost(connection.getURL().getHost())) {
                    MainActivity.configureTls(connection);
                }
                connection.setConnectTimeout(budgetMillis);
                connection.setReadTimeout(budgetMillis);
                // Automatic redirects are turned off so that each Location header goes back
                // through the URL and visited checks at the top of the loop.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cookie", "");
                connection.connect();
                // Verification runs after connect, once the handshake has finished, and before any
                // response code or body is read.
                if (MainActivity.ApiClient.isTrustedHost(connection.getURL().getHost())) {
                    MainActivity.verifyTls(connection);
                }
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                        || responseCode == 307 || responseCode == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new ProtocolException("更新地址缺少跳转目标。");
                    // A relative Location such as /cfg.json is resolved against the current URL,
                    // keeping its scheme and host.
                    url = new URL(connection.getURL(), location).toString();
                    continue;
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("更新检查 HTTP " + responseCode);
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                try (InputStream input = connection.getInputStream()) {
                    while (true) {
                        // The read timeout is reset before every read, so a slow stream of small
                        // chunks is still bounded by the overall deadline.
                        connection.setReadTimeout(
                                UpdateUrlUtil.remainingTimeoutMillis(deadlineNanos));
                        int read = input.read(buffer);
                        if (read < 0) break;
                        // The size is checked before writing, so exactly 1,048,576 bytes passes.
                        // With 1,044,480 bytes buffered, a further 8,192-byte read would reach
                        // 1,052,672 and throw.
                        if (output.size() + read > 1_048_576) {
                            throw new ProtocolException("更新配置过大。");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                String body = new String(output.toByteArray(), "UTF-8").replaceFirst("^\\uFEFF", "");
                // An empty body becomes {}, so parsing succeeds and the validity check below
                // decides whether to reject it.
                if (body == null || body.isEmpty()) body = "{}";
                long timestamp = connection.getDate();
                JSONObject root = new JSONObject(body);
                MainActivity.UpdateResult result = new MainActivity.UpdateResult();
                if (timestamp > 0) {
                    try {
                        DateFormat sdf =
                                new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                        sdf.format(new Date(timestamp));
                    } catch (Exception ignored) {}
                }
                result.config = MainActivity.ConfigParser.parse(root);
                if (!result.config.isValid()) throw new ProtocolException("更新配置不完整。");
                return result;
            } finally {
                // Runs on every exit, including the continue after a redirect, so each hop's
                // connection is released before the next one opens.
                connection.disconnect();
            }
        }
        throw new ProtocolException("更新地址跳转次数过多。");
    }
}
