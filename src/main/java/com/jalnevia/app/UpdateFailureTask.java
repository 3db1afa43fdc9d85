/*
 * Runs one of two update steps for BetaUpdater, chosen by mode. Mode 0 shows a preparation failure
 * message when the updater is available and then rechecks access. Any other mode downloads the
 * release manifest off the main thread and compares it with the installed version code and build
 * id. It then posts the result dialog task to the main handler, or posts an access task if
 * anything throws.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.BaseBundle;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class UpdateFailureTask implements Runnable {
    public final int mode;
    public final BetaUpdater updater;

    public UpdateFailureTask(BetaUpdater updater, int mode) {
        this.mode = mode;
        this.updater = updater;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        BetaUpdater updater = this.updater;
        switch (mode) {
            case 0:
                if (updater.isAvailable()) {
                    updater.showDialog("无法准备安装，请检查登录状态和存储空间后重试。");
                }
                updater.checkAccess();
                break;
            default:
                Context context = updater.activity;
                Handler handler = updater.mainHandler;
                try {
                    BetaUpdater.ReleaseInfo release;
                    // try-with-resources closes the response even when the size check or parsing
                    // throws.
                    try (okhttp3.Response response = updater.openDownload("/manifest/android", updater.requestPermit())) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] array = new byte[4096];
                        InputStream input = response.body().byteStream();
                        while (true) {
                            int read = input.read(array);
                            if (read == -1) {
                                break;
                            }
                            // Cancellation is checked after each read of up to 4096 bytes, before
                            // the chunk is kept.
                            updater.throwIfCancelled();
                            // the update manifest is limited to 64 KiB
                            if (byteArrayOutputStream.size() + read > 65536) {
                                throw new IOException("更新信息过大");
                            }
                            byteArrayOutputStream.write(array, 0, read);
                        }
                        release = BetaUpdater.parseRelease(new JSONObject(byteArrayOutputStream.toString("UTF-8")));
                    }
                    // Flag 128 is PackageManager.GET_META_DATA, which is needed for
                    // applicationInfo.metaData to be filled in.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 128);
                    BaseBundle metaData = packageInfo.applicationInfo.metaData;
                    String buildId = "";
                    if (metaData != null) {
                        buildId = metaData.getString("jalnevia.betaBuildId", "");
                    }
                    // A leading "b" is stripped so the id is compared as bare digits; for example,
                    // "b123" becomes "123".
                    if (buildId.startsWith("b")) {
                        buildId = buildId.substring(1);
                    }
                    int versionCode = packageInfo.versionCode;
                    boolean hasUpdate = false;
                    if (release != null) {
                        int latest = release.versionCode;
                        // An update is reported when the release version code is higher. With
                        // equal codes, it is reported if the local build id is not exactly 17
                        // digits or if the release build id sorts after it as a string. For
                        // example, with equal codes and local id "…05", a release id "…07" is an
                        // update.
                        if (latest >= versionCode
                                && (latest > versionCode || !buildId.matches("[0-9]{17}") || release.buildId.compareTo(buildId) > 0)) {
                            hasUpdate = true;
                        }
                    }
                    // A null release still posts the dialog task, with hasUpdate false.
                    handler.post(new BetaUpdateDialogTask(updater, hasUpdate, release));
                }
                catch (Exception ex) {
                    // Any exception from the download, the size limit, parsing or package lookup
                    // ends here and posts the access task with mode 1.
                    handler.post(new BetaAccessTask(updater, 1));
                }
        }
    }
}
