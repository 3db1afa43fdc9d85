/*
 * Keeps downloaded update APKs in the app's private updates folder and deletes the ones that the
 * installed package has made obsolete. createDownloadFile registers each new file in
 * pendingDownloads until forgetFiles removes it, and cleanup skips such files. recordInstall
 * stores the package's lastUpdateTime for each file name, so that a later cleanup can tell the
 * package was updated after that point. Paths are compared by real path against absolute path, so
 * a folder or file reached through a symbolic link is refused.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.view.n_2;
import androidx.core.view.v_2;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public final class ApkUpdateStore {
    /**
     * Real paths of files that are still being downloaded; each shown use is inside a method
     * synchronized on the class.
     */
    public static final HashSet<String> pendingDownloads = new HashSet<>();

    /**
     * Tells whether candidate is no newer than installed, for the same package only. The version
     * code decides first. At equal versions the release channels must match: a stable candidate
     * counts as obsolete, and a beta one only when both build ids are b plus 17 digits and the
     * installed id sorts at or after the candidate's. Any other channel at an equal version gives
     * false.
     */
    public static boolean isObsolete(PackageInfo installedPackage, PackageInfo candidatePackage) {
        if (candidatePackage == null || installedPackage == null
                || installedPackage.packageName == null
                || !installedPackage.packageName.equals(candidatePackage.packageName)) {
            return false;
        }
        if (installedPackage.versionCode != candidatePackage.versionCode) {
            return installedPackage.versionCode > candidatePackage.versionCode;
        }
        String installedChannel = getMetaString(installedPackage, "jalnevia.releaseChannel", "stable");
        String candidateChannel = getMetaString(candidatePackage, "jalnevia.releaseChannel", "stable");
        if (!installedChannel.equals(candidateChannel)) {
            return false;
        }
        if ("stable".equals(installedChannel)) {
            return true;
        }
        String installedId = getMetaString(installedPackage, "jalnevia.betaBuildId", "");
        String candidateId = getMetaString(candidatePackage, "jalnevia.betaBuildId", "");
        // Both ids have the same length, so string order matches the numeric order of their
        // digits.
        return "beta".equals(installedChannel) && installedId.matches("b[0-9]{17}")
                && candidateId.matches("b[0-9]{17}") && installedId.compareTo(candidateId) >= 0;
    }

    /**
     * Throws IOException unless updateFile sits directly in the updates folder as a managed APK
     * whose real path is that file. It then stores the current lastUpdateTime under the file's
     * name, so a later, larger lastUpdateTime shows the package changed after recording.
     */
    public static void recordInstall(Activity activity, File updateFile)
            throws PackageManager.NameNotFoundException, IOException {
        File updateDirectory = ApkUpdateStore.getUpdatesDir(activity);
        File appDownloadDirectory = new File(activity.getFilesDir(), "updates").getAbsoluteFile();
        File updateDirectoryParent = updateFile.getAbsoluteFile().getParentFile();
        File expectedUpdateFile = new File(updateDirectory, updateFile.getName());
        // The parent may be the real updates folder or filesDir/updates as given; toRealPath also
        // makes this throw when the file does not exist.
        if ((!updateDirectory.equals(updateDirectoryParent)
                && !appDownloadDirectory.equals(updateDirectoryParent))
                || !ApkUpdateStore.isManagedApk(updateDirectory, expectedUpdateFile)
                || !ApkUpdateStore.getCanonicalFile(updateFile).equals(expectedUpdateFile)) {
            throw new IOException("更新安装包路径无效");
        }
        long installTime = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
        // commit() writes synchronously and reports failure, and a failure here becomes an
        // exception.
        if (!activity.getSharedPreferences("update_install_cleanup",
                Context.MODE_PRIVATE).edit().putLong(updateFile.getName(), installTime).commit()) {
            throw new IOException("无法记录更新安装状态");
        }
    }

    /**
     * 删除已被已安装版本覆盖或比其更旧的更新APK，跳过正在下载的文件。
     */
    public static int clean(Context context) {
        // Any failure, including a linked updates folder, is reported as zero deletions.
        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_META_DATA is needed to read the release channel; without it getMetaString would
            // fall back to stable.
            PackageInfo currentPackage = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            v_2 archiveResolver = new v_2(22, packageManager);
            return deleteObsoleteFiles(ApkUpdateStore.getUpdatesDir(context),
                    currentPackage,
                    context.getSharedPreferences("update_install_cleanup", Context.MODE_PRIVATE),
                    archiveResolver,
                    new n_2(21));
        } catch (Exception cleanupException) {
            return 0;
        }
    }

    /**
     * Returns how many files were deleted. Each file is handled inside its own try, so an
     * exception on one leaves the rest to be checked; afterwards, records of files no longer in
     * the folder are dropped.
     */
    public static synchronized int deleteObsoleteFiles(File updateDirectory, PackageInfo currentPackage,
                                      SharedPreferences installRecords, v_2 packageArchiveResolver,
                                      n_2 callback) {
        int deletedFileCount = 0;
        File[] candidates = updateDirectory.listFiles();
        if (candidates == null || currentPackage == null) {
            return 0;
        }
        for (File candidate : candidates) {
            try {
                if (!ApkUpdateStore.isManagedApk(updateDirectory, candidate)
                        || pendingDownloads.contains(candidate.getCanonicalPath())) {
                    continue;
                }
                // A leftover .apk.download that is not pending is deleted without reading it.
                boolean superseded = candidate.getName().endsWith(".download");
                if (!superseded) {
                    PackageInfo archivePackage = ((PackageManager) packageArchiveResolver.b_4).getPackageArchiveInfo(
                            candidate.getAbsolutePath(), PackageManager.GET_META_DATA);
                    superseded = isObsolete(currentPackage, archivePackage);
                    long recordedInstallTime = installRecords.getLong(candidate.getName(), -1L);
                    // isObsolete says no across channels, so a file from another channel at a
                    // version no higher than the installed one is still dropped once the package
                    // was updated after its record.
                    if (!superseded && recordedInstallTime >= 0
                            && currentPackage.lastUpdateTime > recordedInstallTime
                            && archivePackage != null
                            && currentPackage.packageName.equals(archivePackage.packageName)
                            && !getMetaString(currentPackage, "jalnevia.releaseChannel", "stable")
                            .equals(getMetaString(archivePackage, "jalnevia.releaseChannel", "stable"))
                            && currentPackage.versionCode >= archivePackage.versionCode) {
                        superseded = true;
                    }
                }
                if (superseded && candidate.delete()) {
                    deletedFileCount++;
                    installRecords.edit().remove(candidate.getName()).commit();
                }
            } catch (Exception ignored) {
            }
        }
        for (String name : installRecords.getAll().keySet()) {
            // Only keys that are plain file names are pruned; a key with a path part is kept.
            if (name.equals(new File(name).getName())
                    && !new File(updateDirectory, name).exists()) {
                installRecords.edit().remove(name).commit();
            }
        }
        return deletedFileCount;
    }

    /**
     * 在应用私有的 updates 目录中创建更新下载临时文件，并登记为正在下载。
     */
    public static synchronized File createDownloadFile(Activity activity) throws IOException {
        File updatesDir = ApkUpdateStore.getUpdatesDir(activity);
        if (!updatesDir.isDirectory() && !updatesDir.mkdirs()) {
            throw new IOException("无法创建更新目录");
        }
        if (!ApkUpdateStore.getCanonicalFile(updatesDir).equals(updatesDir.getAbsoluteFile())) {
            throw new IOException("更新目录无效");
        }
        // createTempFile gives a unique beta_ name ending in .apk, and the file is marked pending
        // at once, so cleanup leaves it alone until forgetFiles removes the mark.
        File downloadFile = File.createTempFile("beta_", ".apk", updatesDir);
        pendingDownloads.add(downloadFile.getCanonicalPath());
        return downloadFile;
    }

    /**
     * True only for a regular file directly inside the folder, with neither of them a symbolic
     * link, named .apk or .apk.download; a path that does not exist throws through toRealPath
     * instead of returning false.
     */
    public static boolean isManagedApk(File updateDirectory, File candidate) throws IOException {
        String name = candidate.getName();
        return updateDirectory.getAbsoluteFile().equals(ApkUpdateStore.getCanonicalFile(updateDirectory))
                && candidate.getAbsoluteFile().equals(ApkUpdateStore.getCanonicalFile(candidate))
                && updateDirectory.getAbsoluteFile().equals(candidate.getAbsoluteFile().getParentFile())
                && candidate.isFile()
                && (name.endsWith(".apk") || name.endsWith(".apk.download"));
    }

    public static File getCanonicalFile(File file) throws IOException {
        return file.toPath().toRealPath().toFile();
    }

    public static synchronized void forgetFiles(File... files) {
        for (File file : files) {
            try {
                if (file != null) {
                    pendingDownloads.remove(file.getCanonicalPath());
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The updates folder may not exist yet, but if it does, its real path must be its own.
     */
    public static File getUpdatesDir(Context context) throws IOException {
        File canonicalFilesDirectory = getCanonicalFile(context.getFilesDir());
        File updatesDirectory = new File(canonicalFilesDirectory, "updates");
        if (updatesDirectory.exists() && !getCanonicalFile(updatesDirectory).equals(updatesDirectory.getAbsoluteFile())) {
            throw new IOException("更新目录无效");
        }
        return updatesDirectory;
    }

    /**
     * Falls back to defaultValue when the package info was read without meta-data.
     */
    public static String getMetaString(PackageInfo info, String key, String defaultValue) {
        if (info.applicationInfo != null && info.applicationInfo.metaData != null) {
            return info.applicationInfo.metaData.getString(key, defaultValue);
        } else return defaultValue;
    }
}
