/*
 * Converts a downloaded M4A file to MP3 inside the app with LibVLC, reporting progress through the
 * job's EpisodeDownloadService. convertM4aToMp3 picks the target name and transcodes into a hidden
 * temp file through transcodeWithVlc. It then waits for the file size to settle, checks the result
 * with isValidMp3, moves it into place and deletes the source. transcodeWithVlc blocks the calling
 * thread, polling every 500 ms for cancellation, progress and a deadline derived from the audio
 * duration.
 */
package com.jalnevia.app;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public final class Mp3Converter {

    /**
     * Trims the name and drops the last extension only when the dot is not the first character. It
     * falls back to a fixed name when nothing is left. "song.m4a" gives "song", "a.b.c" gives
     * "a.b", ".mp3" stays ".mp3", and null or blank gives the fallback.
     */
    public static String stripExtension(String name) {
        String text = name == null ? "" : name.trim();
        int dot = text.lastIndexOf('.');
        if (dot > 0) text = text.substring(0, dot);
        return text.length() == 0 ? "好听" : text;
    }

    /**
     * True only for a non-empty file with the .mp3 extension whose container has a track with MIME
     * audio/mpeg or audio/mp3, compared ignoring case. Any extractor error yields false, and the
     * extractor is released on every path.
     */
    public static boolean isValidMp3(File file) {
        if (!file.isFile() || file.length() <= 0L || !".mp3".equals(AppUtils.extensionOf(file))) return false;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format == null ? "" : format.getString(MediaFormat.KEY_MIME);
                if ("audio/mpeg".equalsIgnoreCase(mime) || "audio/mp3".equalsIgnoreCase(mime)) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        } finally {
            try { extractor.release(); } catch (Exception ignored) {}
        }
    }


    /**
     * Maps a conversion percent into the job's overall progress, which is capped at 99. For
     * example, percent 50 gives converting 85 + 700 / 100 = 92; with request 1 and operation 3,
     * overall is (100 + 92) / 3 = 64. Cancellation is checked on every progress tick.
     */
    public static void updateConversionProgress(DownloadJob job, int percent, long processedMs, long totalMs) {
        percent = Math.max(0, Math.min(100, percent));
        processedMs = Math.max(0L, processedMs);
        totalMs = Math.max(0L, totalMs);
        job.service.checkCancelled();
        percent = EpisodeDownloadService.clampProgress(percent, 100);
        int converting = 85 + percent * 14 / 100;
        int overall = Math.min(99, (job.request * 100 + converting) / job.operation);
        String cover = EpisodeDownloadService.orDefault(job.callback.title, "当前内容");
        job.service.updateProgress(job.episode, overall, "正在转换 MP3 " + cover + " " + converting + "%", job.storageDirectory, false);
    }


    /**
     * Needs a context, a non-empty source file and an existing parent directory, and writes the
     * MP3 beside the source. On any failure both the temp file and the source M4A are deleted
     * before the error propagates.
     */
    public static File convertM4aToMp3(Context context, File m4a, DownloadJob job, boolean useAppDirectory) throws Exception {
        EpisodeDownloadService service = job.service;
        if (context == null) throw new RuntimeException("缺少 MP3 转换环境");
        if (!m4a.isFile() || m4a.length() <= 0L) throw new RuntimeException("待转换的 M4A 文件不可用");
        File parent = m4a.getParentFile();
        if (parent == null || !parent.isDirectory()) throw new RuntimeException("MP3 保存目录不可用");

        String name = stripExtension(m4a.getName());
        File target = useAppDirectory ? AppUtils.uniqueFile(parent, name, ".mp3")
                : MainActivity.ApiClient.availableFile(parent, name, ".mp3");
        boolean targetExisted = target.exists();
        // Random hidden temp name in the same directory as the target. It ends in .mp3 because
        // isValidMp3 below accepts only that extension (a ".download" temp never passed it).
        File temp = new File(parent, ".jalnevia-mp3-" + UUID.randomUUID().toString() + ".mp3");
        try {
            service.checkCancelled();
            transcodeWithVlc(context.getApplicationContext(), m4a, temp, job);

            // Wait until the output file size stays the same for two checks in a row.
            long lastLength = -1L;
            int stableCount = 0;
            // Polls up to 25 times, 200 ms apart. It exits once the same non-zero length is seen
            // on two consecutive comparisons: lengths 900, 1000, 1000, 1000 stop on the fourth
            // check. If the size never settles, the loop simply ends and validation still runs.
            for (int i = 0; i < 25; i++) {
                service.checkCancelled();
                long length = temp.isFile() ? temp.length() : 0L;
                if (length > 0L && length == lastLength) stableCount++;
                else stableCount = 0;
                if (stableCount >= 2) break;
                Thread.sleep(200L);
                lastLength = length;
            }

            if (!isValidMp3(temp)) {
                throw new RuntimeException("转换后的文件不是标准 MP3");
            }

            File saved = MainActivity.ApiClient.moveToTarget(temp, target, useAppDirectory);
            if (!saved.isFile() || saved.length() <= 0L) throw new RuntimeException("MP3 文件保存失败");
            // If the source cannot be deleted, the call fails, and the saved MP3 is removed first
            // only when the target did not exist beforehand.
            if (!m4a.delete()) {
                if (!targetExisted) {
                    try { saved.delete(); } catch (Exception ignored) {}
                }
                throw new RuntimeException("M4A 源文件清理失败");
            }
            return saved;
        } catch (Exception e) {
            try { if (temp.exists()) temp.delete(); } catch (Exception ignored) {}
            try { if (m4a.exists()) m4a.delete(); } catch (Exception ignored) {}
            throw e;
        } catch (Throwable t) {
            try { if (temp.exists()) temp.delete(); } catch (Exception ignored) {}
            try { if (m4a.exists()) m4a.delete(); } catch (Exception ignored) {}
            throw new RuntimeException("M4A 转换 MP3 失败", t);
        }
    }

    /**
     * 使用应用内置 LibVLC 进行同步无界面转码。
     */
    public static void transcodeWithVlc(Context context, File source, File destination,
                                         DownloadJob job) throws InterruptedException {
        EpisodeDownloadService service = job.service;
        // A leftover destination is removed so the output starts from a fresh file; if it cannot
        // be deleted, the conversion is refused.
        if (destination.exists() && !destination.delete()) {
            throw new RuntimeException("MP3 临时文件无法清理");
        }
        long mediaLimitMs = 0L;
        // Takes the longest duration among the audio tracks, in microseconds, and converts it to
        // milliseconds; 0 means unknown.
        if (source.isFile()) {
            MediaExtractor probe = new MediaExtractor();
            try {
                probe.setDataSource(source.getAbsolutePath());
                long durationUs = 0L;
                for (int i = 0; i < probe.getTrackCount(); i++) {
                    MediaFormat format = probe.getTrackFormat(i);
                    String mime = format == null ? "" : format.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/") &&
                            format.containsKey(MediaFormat.KEY_DURATION)) {
                        durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                    }
                }
                mediaLimitMs = durationUs > 0L ? durationUs / 1_000L : 0L;
            } catch (Exception ignored) {
                // Unknown duration; the default timeout below still bounds the conversion.
                mediaLimitMs = 0L;
            } finally {
                try { probe.release(); } catch (Exception ignored) {}
            }
        }
        // With a known duration, the deadline is three times the duration plus two minutes,
        // clamped to between five minutes and one day. So 60 s gives 300,000 ms and one hour gives
        // 10,920,000 ms. Huge durations skip the multiplication to avoid overflow, and an unknown
        // duration allows three hours.
        long deadline = System.currentTimeMillis() + (mediaLimitMs > 0L
                ? Math.max(300_000L, Math.min(86_400_000L, mediaLimitMs > Long.MAX_VALUE / 3L
                ? 86_400_000L : mediaLimitMs * 3L + 120_000L))
                : 3L * 60L * 60L * 1_000L);
        CountDownLatch finished = new CountDownLatch(1);
        AtomicInteger succeeded = new AtomicInteger(0);
        LibVLC libVlc = null;
        MediaPlayer player = null;
        try {
            ArrayList<String> options = new ArrayList<>();
            options.add("--no-video");
            options.add("--no-spu");
            options.add("--no-osd");
            options.add("--quiet");
            libVlc = new LibVLC(context, options);
            player = new MediaPlayer(libVlc);
            player.setEventListener(new PlaybackStateListener(succeeded, finished));

            Media media = new Media(libVlc, Uri.fromFile(source));
            try {
                media.addOption(":no-video");
                media.addOption(":no-spu");
                media.addOption(":sout-all");
                media.addOption(":sout-keep");
                String path = destination.getAbsolutePath();
                // Backslashes become forward slashes and single quotes are escaped because the
                // path is placed inside quotes in the dst option.
                if (path != null) path = path.replace('\\', '/');
                String target = (path == null ? "" : path).replace("'", "\\'");
                media.addOption(":sout=#transcode{vcodec=none,acodec=mp3,ab=192,channels=2,samplerate=44100,scodec=none}"
                        + ":standard{access=file,mux=raw,dst='" + target + "'}");
                player.setMedia(media);
            } finally {
                try { media.release(); } catch (Exception ignored) {}
            }
            try { player.setVolume(0); } catch (Exception ignored) {}
            player.play();

            // Only the listener receives the latch, so the loop ends on its countdown, on the
            // timeout exception, or on an exception from the cancellation check or progress
            // update. Each timed-out wait reports position over the player's length, or over the
            // probed duration when the length is unknown.
            while (true) {
                boolean done = finished.await(500L, TimeUnit.MILLISECONDS);
                if (done) break;
                service.checkCancelled();
                long totalMs = player.getLength();
                if (totalMs <= 0L) totalMs = Math.max(0L, mediaLimitMs);
                long positionMs = Math.max(0L, player.getTime());
                int percent = totalMs > 0L ? (int) Math.min(99L, 100L * positionMs / totalMs) : 0;
                updateConversionProgress(job, percent, positionMs, totalMs);
                if (System.currentTimeMillis() >= deadline) {
                    throw new RuntimeException("M4A 转换 MP3 超时");
                }
            }
            service.checkCancelled();
            // The listener must have set succeeded to 1; any other value after the latch is
            // released counts as failure.
            if (succeeded.get() != 1) {
                throw new RuntimeException("M4A 转换 MP3 失败");
            }
        } finally {
            // The listener is detached first. The player is then stopped and released before the
            // LibVLC instance it was created from, and each step swallows its own exception so the
            // later steps still run.
            if (player != null) {
                try { player.setEventListener(null); } catch (Exception ignored) {}
                try { player.stop(); } catch (Exception ignored) {}
                try { player.release(); } catch (Exception ignored) {}
            }
            if (libVlc != null) {
                try { libVlc.release(); } catch (Exception ignored) {}
            }
        }
    }

}
