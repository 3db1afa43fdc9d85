/*
 * Runs the beta update flow for this app: it polls whether beta access should be offered, obtains
 * a download permit, parses and validates the release description, opens the package download and
 * checks a downloaded archive's identity before installation. Network and install work run on
 * named background threads, while polling and dialogs use the main looper. Those threads share the
 * volatile running flag, the cancelled flag and the current HTTP call, which cancel() uses to
 * abort a blocking request. Each background step calls throwIfCancelled, so losing availability or
 * calling cancel() stops the flow with an IOException.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BetaUpdater
{
    /**
     * ENDPOINT must equal the endpoint echoed in the permit response and is also the prefix of the
     * download URL; CHANNEL and PLATFORM must match both the release JSON and the package
     * metadata.
     */
    private static final String ENDPOINT = "https://updates.example/beta", CHANNEL = "beta", PLATFORM = "android";
    public static final okhttp3.OkHttpClient clientConfig;

    static
    {
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        // With redirects off, the Authorization header only reaches the mapped endpoint; a 3xx
        // reply is not followed, so it surfaces as a non-200 code and becomes BetaHttpException.
        builder.followSslRedirects(false);
        builder.followRedirects(false);
        // No cookies are stored or sent, so each request is authorized only by the permit header.
        builder.cookieJar(okhttp3.CookieJar.NO_COOKIES);
        TimeUnit unit = TimeUnit.SECONDS;
        // The connect wait is capped at 15 seconds and each socket read at 25 seconds, not the
        // whole download.
        builder.connectTimeout(15L, unit);
        builder.readTimeout(25L, unit);
        clientConfig = builder.build();
    }

    public final Activity activity;
    public final Button button;
    public final BetaHost host;
    /**
     * Posts pollTask to the main thread, where checkAccess reads the non-volatile accessRequested
     * flag.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by cancel() and cleared by installDownloaded; throwIfCancelled reads it from background
     * threads.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();
    // Re-checks beta access every 15 seconds while running.
    public final Runnable pollTask = new Runnable()
    { @Override public void run() { checkAccess(); if (running) mainHandler.postDelayed(this, 15000L); } };
    /**
     * Volatile so cancel() on another thread sees the call that openDownload is currently blocked
     * on.
     */
    public volatile okhttp3.Call currentCall;
    /**
     * pollTask reschedules itself only while this is true, and isAvailable is false whenever it is
     * false.
     */
    public volatile boolean running;
    /**
     * checkAccess sets accessRequested before starting the access thread and returns at once while
     * it is true, so polling never starts a second one.
     */
    public boolean accessRequested, pendingDismiss;

    public interface BetaHost
    {
        JSONObject requestWithRetry(String method, String path, JSONObject body) throws MainActivity.ApiException, IOException, JSONException;
        boolean isSessionValid();
    }

    /**
     * The button starts hidden; its click action is tagged 0, and an attach-state listener is
     * registered alongside it.
     */
    public BetaUpdater(MainActivity activity, Button button, BetaHost host)
    { this.activity = activity; this.button = button; this.host = host; button.setVisibility(View.GONE); button.setOnClickListener(new ActionClickListener(0, this)); button.addOnAttachStateChangeListener(new AttachStateListener2(this)); }

    /**
     * For the beta channel with build id "b" plus 17 digits, the result is " Beta" followed by the
     * 17 digits in full-width brackets; any other build id gives plain " Beta". Another channel,
     * missing metadata or any exception gives "".
     */
    public static String betaLabel(Activity activity)
    {
        try
        {
            BaseBundle meta = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null && CHANNEL.equals(meta.getString("jalnevia.releaseChannel")))
            {
                String buildId = meta.getString("jalnevia.betaBuildId", "");
                return " Beta" + (buildId.matches("b[0-9]{17}") ? "（" + buildId.substring(1) + "）" : "");
            }
        }
        catch (Exception ignored) {}
        return "";
    }

    /**
     * When access is lost it hides the button and cancels any running call instead of starting a
     * request.
     */
    public void checkAccess()
    {
        if (accessRequested) return;
        if (!isAvailable()) { button.setVisibility(View.GONE); cancel(); return; }
        accessRequested = true; new Thread(new BetaAccessTask(this, 0), "beta-access").start();
    }

    /**
     * Builds one diagnostic line; for example, a 404 download gives "..., error=BetaHttpException,
     * http=404". Release and failure must be non-null, and the http part appears only for
     * BetaHttpException.
     */
    public static String describeFailure(int stage, long received, ReleaseInfo release, Exception failure)
    {
        StringBuilder out = new StringBuilder()
                .append("stage=").append(ai.onnxruntime.a_2.p(stage))
                .append(", received=").append(received)
                .append(", expected=").append(release.packageSize)
                .append(", targetBuild=").append(release.buildId)
                .append(", error=").append(failure.getClass().getSimpleName());
        if (failure instanceof BetaHttpException)
            out.append(", http=").append(((BetaHttpException) failure).httpCode);
        return out.toString();
    }

    /**
     * Cancellation is checked before and after the network round trip, so a permit is never
     * returned once the flow was cancelled meanwhile.
     */
    public String requestPermit() throws MainActivity.ApiException, IOException, JSONException
    {
        throwIfCancelled();
        JSONObject body = new JSONObject().put("platform", PLATFORM);
        JSONObject response = host.requestWithRetry("POST", "/api/beta/permit", body);
        String permit = response.optString("permit");
        // The permit is accepted only if the server echoes ENDPOINT and sends exactly 64 lowercase
        // hex characters; anything else throws an IOException.
        if (!ENDPOINT.equals(response.optString("endpoint")) ||
                !permit.matches("[a-f0-9]{64}")) throw new IOException("Beta授权无效");
        throwIfCancelled(); return permit;
    }

    /**
     * Returns null when the server reports no release. A wrong channel or platform, or an
     * "available" value that is missing or not a JSON boolean (the string "true" fails), throws
     * instead.
     */
    public static ReleaseInfo parseRelease(JSONObject response) throws IOException, JSONException
    {
        if (!CHANNEL.equals(response.optString("channel")) ||
                !PLATFORM.equals(response.optString("platform")) ||
                !(response.opt("available") instanceof Boolean)) throw new IOException("Beta更新信息无效");
        if (!response.getBoolean("available")) return null;
        ReleaseInfo release = new ReleaseInfo();
        release.versionName = response.getString("versionName");
        release.versionCode = response.getInt("versionCode");
        release.buildId = response.getString("buildId");
        release.fileName = response.getString("fileName");
        release.packageSha256 = response.getString("packageSha256");
        release.packageSize = response.getLong("packageSize");
        // Example limits: versionName "2.10.3" passes but "2" fails (two to four numeric parts);
        // buildId is exactly 17 digits; fileName ends in ".apk"; size runs from 1 byte to
        // 1073741824 bytes.
        if (release.versionCode < 1 || !release.versionName.matches("[0-9]+(?:\\.[0-9]+){1,3}") ||
                !release.buildId.matches("[0-9]{17}") ||
                !release.fileName.matches("[a-zA-Z0-9_-]{1,120}\\.apk") ||
                !release.packageSha256.matches("[a-f0-9]{64}") ||
                release.packageSize < 1 || release.packageSize > 1024L * 1024L * 1024L)
            throw new IOException("Beta安装包信息无效");
        // At most 100 entries of at most 3000 characters each, joined with newlines; an empty
        // array yields an empty changelog.
        JSONArray changes = response.getJSONArray("changelog");
        if (changes.length() > 100) throw new IOException("更新说明过长");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < changes.length(); i++)
        {
            String item = changes.getString(i);
            if (item.length() > 3000) throw new IOException("更新说明过长");
            if (i > 0) text.append('\n'); text.append(item);
        }
        release.changelog = text.toString(); return release;
    }

    /**
     * The caller owns the returned response and must close it. A non-200 status or a missing body
     * closes it here and throws BetaHttpException with the code.
     */
    public okhttp3.Response openDownload(String fileName, String permit) throws IOException
    {
        throwIfCancelled();
        okhttp3.OkHttpClient client = clientConfig;
        okhttp3.Request.Builder request = new okhttp3.Request.Builder();
        request.url(Nat64MirrorUtils.map(ENDPOINT + fileName));
        String authorization = "Beta ".concat(permit);
        request.addHeader("Authorization", authorization);
        request.addHeader("User-Agent", "JalneVia-Beta/1");
        // Asks for an uncompressed body, so the bytes received are the package bytes themselves.
        request.addHeader("Accept-Encoding", "identity");
        okhttp3.Request built = request.build();
        // currentCall is stored before the blocking execute so cancel() can abort it from another
        // thread.
        currentCall = client.newCall(built); okhttp3.Response response = currentCall.execute();
        int code = response.code();
        if (code != 200 || response.body() == null)
        {
            response.close(); throw new BetaHttpException(code);
        }
        return response;
    }

    public void installDownloaded(File update)
    {
        // When the flow is no longer available, the downloaded file is deleted and nothing is
        // installed.
        if (!isAvailable()) { update.delete(); return; }
        // Clears any earlier cancel so it does not abort this new install check.
        cancelled.set(false);
        new Thread(new ApkInstallTask(this, update, 1), "beta-install-check").start();
    }

    // The archive must carry this app's package name, the announced version, the same signing certificates
    // and the announced beta build.
    public void verifyPackage(File file, ReleaseInfo release) throws PackageManager.NameNotFoundException, IOException
    {
        // The archive and the installed package are read with the same flags. The signature arrays
        // must match in order and content, an archive without signatures is rejected, and every
        // mismatch ends in the single IOException.
        Context context = activity;
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
        PackageInfo current = pm.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
        if (archive != null && context.getPackageName().equals(archive.packageName) &&
                archive.versionCode == release.versionCode && release.versionName.equals(archive.versionName))
        {
            Signature[] signatures = archive.signatures;
            if (signatures != null && signatures.length != 0 && Arrays.equals(current.signatures, signatures))
            {
                BaseBundle meta = archive.applicationInfo.metaData;
                if (meta != null && CHANNEL.equals(meta.getString("jalnevia.releaseChannel")) &&
                        ("b" + release.buildId).equals(archive.applicationInfo.metaData.getString("jalnevia.betaBuildId")))
                    return;
            }
        }
        throw new IOException("Beta安装包身份不匹配");
    }

    /**
     * Each byte is masked to 0–255 and written as two lowercase digits: -1 becomes "ff", 10
     * becomes "0a". The output is twice as long as the input and matches the lowercase form that
     * packageSha256 must have.
     */
    public static String toHex(byte[] value)
    { StringBuilder out = new StringBuilder(); for (byte item : value)
        out.append(String.format(Locale.ROOT, "%02x", item & 0xff)); return out.toString(); }

    /**
     * Requires running, a live activity and a valid host session; called both from the main thread
     * and from worker threads.
     */
    public boolean isAvailable()
    { return running && !activity.isFinishing() && host.isSessionValid(); }

    public void showDialog(String message)
    {
        // The cast holds because the constructor accepts only a MainActivity.
        AppDialog.Builder builder = new AppDialog.Builder((MainActivity) activity);
        builder.title = "新版尝鲜";
        builder.message = message;
        builder.setButton(-1, "知道了", null);
        builder.show();
    }

    public void throwIfCancelled() throws IOException
    { if (cancelled.get() || !isAvailable()) throw new IOException("操作已取消"); }

    /**
     * The call is read into a local once so a concurrent replacement cannot change it between the
     * null check and cancel; a cancelled execute throws IOException in the worker.
     */
    public void cancel()
    { cancelled.set(true); okhttp3.Call call = currentCall; if (call != null) call.cancel(); }

    /**
     * Filled only by parseRelease, after every field has passed validation.
     */
    public static final class ReleaseInfo
    {
        public String versionName, buildId, fileName, packageSha256, changelog;
        public int versionCode;
        public long packageSize;
    }

    /**
     * Carries the HTTP status that describeFailure appends.
     */
    public static final class BetaHttpException extends IOException
    {
        public final int httpCode;

        public BetaHttpException(int code)
        { super("Beta HTTP failure"); httpCode = code; }
    }

}
