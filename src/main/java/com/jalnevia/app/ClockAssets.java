/*
 * Keeps a local copy of clock sound assets in line with a remote manifest. isReady re-reads the
 * stored manifest and checks each listed file's size and SHA-256. startDownload allows a single
 * background run, guarded by lock and downloading. The worker runs downloadAssets, which fetches
 * the manifest, re-fetches only entries that fail verification, writes each through a .part file
 * renamed into place, and writes the manifest last. Progress, success and failure reach the UI as
 * runnables posted to the callback's activity.
 */
package com.jalnevia.app;

import android.content.Context;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public final class ClockAssets {
  /**
   * lock guards downloading. The flag is set in startDownload and cleared in the worker's finally,
   * so at most one download thread runs at a time.
   */
  public static final Object lock = new Object();
  public static boolean downloading;

  // Returns the 好追/好追时钟 directory on external storage that holds the clock assets.
  public static File getClockDir() {
    return new File(new File(Environment.getExternalStorageDirectory(), "好追"),
        "好追时钟");
  }

  // True when externally stored manifest and every listed asset are present and
  // match the manifest size and SHA-256.
  public static boolean isReady() {
    try {
      // Any failure falls to the catch and reports not ready, whether the manifest is missing or
      // oversized, fails to parse, or lists an invalid path.
      SoundManifest manifest =
          SoundManifest.parseManifest(readManifest(new File(getClockDir(), "manifest.json")));
      if (!manifest.isComplete()) {
        return false;
      }
      for (SoundManifest.MaterialFile material : manifest.entries) {
        if (!verifyMaterial(material, materialFile(material.path))) {
          return false;
        }
      }
      return true;
    } catch (Exception _ex) {
      return false;
    }
  }

  /**
   * Has no members. Every use here casts it to MainActivity.ItemCallbackImpl to reach the
   * activity.
   */
  public interface ProgressCallback {
  }

  // Downloads the clock manifest and assets from the server over HTTPS and
  // writes them into the 好追时钟 directory. Runs synchronously; call from a
  // worker thread.
  public static void downloadAssets(final ProgressCallback callback)
      throws IOException, JSONException, URISyntaxException, ErrnoException {
    // The manifest fetch is capped at 262144 bytes (256 KiB), the same limit readManifest applies
    // when reading the stored copy back.
    byte[] manifestBytes = MainActivity.ApiClient.fetchBytes(20, 262144,
        "https://assets.example/jalnevia_clock/manifest.json");
    String manifestText = new String(manifestBytes, "UTF-8");
    SoundManifest manifest = SoundManifest.parseManifest(manifestText);
    if (!manifest.isComplete()) {
      throw new IllegalArgumentException("好追时钟素材清单不完整。");
    }

    File clockDir = getClockDir();
    // mkdirs is tried only when the directory is missing. The isDirectory check below then catches
    // a plain file occupying the path.
    if (!clockDir.exists() && !clockDir.mkdirs()) {
      throw new IllegalStateException("无法创建手机内部存储/好追/好追时钟，请先允许文件访问权限。");
    }
    if (!clockDir.isDirectory()) {
      throw new IllegalStateException("无法创建手机内部存储/好追/好追时钟，请先允许文件访问权限。");
    }

    List<SoundManifest.MaterialFile> entries = manifest.entries;
    int done = 0;
    for (SoundManifest.MaterialFile material : entries) {
      File target = materialFile(material.path);
      // Entries already present with the right size and hash are skipped, so a rerun after a
      // partial failure fetches only what is missing or corrupt.
      if (!verifyMaterial(material, target)) {
        File targetParent = target.getParentFile();
        if (targetParent == null || (!targetParent.exists() && !targetParent.mkdirs())
            || !targetParent.isDirectory()) {
          throw new IllegalStateException("无法创建好追时钟素材目录。");
        }
        URI assetUri = new URI("https", "assets.example",
            "/jalnevia_clock/" + material.path, null);
        byte[] bytes = MainActivity.ApiClient.fetchBytes(30,
            (int) Math.min(4194304L, material.size + 1L),
            assetUri.toASCIIString());
        // Writing to a .part sibling, syncing, and only then renaming means target only ever holds
        // a complete file. Os.rename replaces any existing target.
        File partFile = new File(targetParent, target.getName() + ".part");
        FileOutputStream output = new FileOutputStream(partFile, false);
        try {
          output.write(bytes);
          output.flush();
          output.getFD().sync();
        } finally {
          output.close();
        }
        // The part file is verified before it replaces target. A mismatch deletes it and aborts
        // the whole download.
        if (!verifyMaterial(material, partFile)) {
          partFile.delete();
          throw new IllegalStateException(ai.onnxruntime.a_2.g("素材校验失败：", material.path));
        }
        Os.rename(partFile.getAbsolutePath(), target.getAbsolutePath());
      }
      // done counts skipped and freshly downloaded entries alike.
      done++;
      int total = entries.size();
      MainActivity.ItemCallbackImpl uiCallback = (MainActivity.ItemCallbackImpl) callback;
      // Progress is posted for the first entry, the last, and every tenth. With 25 entries it is
      // posted at 1, 10, 20 and 25.
      if (done == 1 || done == total || done % 10 == 0) {
        DownloadProgressRunnable progress = new DownloadProgressRunnable(uiCallback, done,
            total);
        uiCallback.activity.runOnUiThread(progress);
      }
    }

    // The manifest is written only after every entry has verified, so the stored manifest is
    // replaced only when all its assets are in place. It reuses the original text rather than
    // re-serialising the parsed form.
    File manifestDest = new File(clockDir, "manifest.json");
    byte[] manifestBytes2 = manifestText.getBytes("UTF-8");
    File manifestParent = manifestDest.getParentFile();
    if (manifestParent == null
        || (!manifestParent.exists() && !manifestParent.mkdirs())) {
      throw new IllegalStateException("无法创建好追时钟目录。");
    }
    File manifestPart = new File(manifestParent, manifestDest.getName() + ".part");
    FileOutputStream manifestOut = new FileOutputStream(manifestPart, false);
    try {
      manifestOut.write(manifestBytes2);
      manifestOut.flush();
      manifestOut.getFD().sync();
    } finally {
      manifestOut.close();
    }
    Os.rename(manifestPart.getAbsolutePath(), manifestDest.getAbsolutePath());
  }

  // Kicks off the background download unless one is already running. The
  // outcome is reported to the provided UI callback.
  public static void startDownload(final Context context, final ProgressCallback callback) {
    // Check and set happen together under lock, so two callers cannot both start a thread. A
    // second caller instead gets a busy message on the UI thread.
    synchronized (lock) {
      if (downloading) {
        MainActivity.ItemCallbackImpl uiCallback = (MainActivity.ItemCallbackImpl) callback;
        DownloadFailureNotifier notify = new DownloadFailureNotifier(uiCallback, "好追时钟素材正在下载，请稍候。");
        uiCallback.activity.runOnUiThread(notify);
        return;
      }
      downloading = true;
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          try {
            downloadAssets(callback);
            MainActivity.ItemCallbackImpl uiCallback = (MainActivity.ItemCallbackImpl) callback;
            PrepareFinishedRunnable succeeded = new PrepareFinishedRunnable(uiCallback);
            uiCallback.activity.runOnUiThread(succeeded);
          } catch (Exception exception) {
            String message = exception.getMessage();
            String errorMessage;
            // A null or blank exception message falls back to a generic failure text.
            if (message != null && message.trim().length() != 0) {
              errorMessage = message;
            } else {
              errorMessage = "好追时钟素材下载失败。";
            }
            MainActivity.ItemCallbackImpl uiCallback = (MainActivity.ItemCallbackImpl) callback;
            DownloadFailureNotifier failed = new DownloadFailureNotifier(uiCallback,
                errorMessage);
            uiCallback.activity.runOnUiThread(failed);
          }
        } finally {
          // Cleared in finally, so whatever the outcome, a later startDownload can run again.
          synchronized (lock) {
            downloading = false;
          }
        }
      }
    }, "jalnevia-clock-download").start();
  }

  /**
   * Returns false rather than throwing for an invalid entry, a missing file, a size mismatch or a
   * hashing error. The cheap size check runs first, so the hash is computed only for files of the
   * expected length. The hash comparison is case-sensitive against the uppercase hex from
   * sha256Hex.
   */
  public static boolean verifyMaterial(SoundManifest.MaterialFile material, File file) {
    if (!material.isValid() || !file.isFile() || file.length() != material.size) {
      return false;
    }
    try {
      String hash = sha256Hex(file);
      return material.sha256.equals(hash);
    } catch (Exception _ex) {
      return false;
    }
  }

  public static File materialFile(String path) {
    // Rejects any path SoundManifest.isValidPath refuses, then maps forward slashes to the
    // platform separator under getClockDir.
    if (!SoundManifest.isValidPath(path)) {
      throw new IllegalArgumentException("invalid material path");
    }
    return new File(getClockDir(), path.replace('/', File.separatorChar));
  }

  public static String readManifest(File file) throws IOException {
    // Files over 262144 bytes are refused up front, and the loop re-checks the running total in
    // case the file grows while it is being read.
    if (!file.isFile() || file.length() > 262144) {
      throw new IllegalStateException("missing manifest");
    }
    FileInputStream input = new FileInputStream(file);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) > 0) {
        long newSize = output.size() + read;
        if (newSize > 262144) {
          throw new IllegalStateException("manifest too large");
        }
        output.write(buffer, 0, read);
      }
    } finally {
      input.close();
    }
    return output.toString("UTF-8");
  }

  public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    FileInputStream input = new FileInputStream(file);
    try {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) > 0) {
        digest.update(buffer, 0, read);
      }
    } finally {
      input.close();
    }
    StringBuilder hex = new StringBuilder();
    for (byte value : digest.digest()) {
      // Each byte is masked to 0..255 and printed as two uppercase hex digits, so -1 becomes "FF"
      // and the digest gives 64 characters.
      hex.append(String.format(Locale.US, "%02X", value & 255));
    }
    return hex.toString();
  }
}
