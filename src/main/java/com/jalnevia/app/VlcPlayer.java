package com.jalnevia.app;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

public final class VlcPlayer implements PlaybackEngine {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final CancellationSignal cancelSignal = new CancellationSignal();

    public final KeepAliveHost host;

    public final Context appContext;

    public boolean stopped;

    public boolean paused;

    public boolean errorReported;

    public boolean prepared;

    public ParcelFileDescriptor descriptor;

    public LibVLC vlc;

    public MediaPlayer player;

    public long lastPosition;

    public long length;

    public float leftVolume = 1f;

    public float rightVolume = 1f;

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Reports at most once and never after stop. The flag is set even when the callback is
     * inactive, so no later report follows. host must be a PlayerCallback, which the constructor
     * ensures.
     */
    public final void reportError() {
        if (stopped || errorReported) return;
        errorReported = true;

        PlaybackKeepAliveService.PlayerCallback callback = (PlaybackKeepAliveService.PlayerCallback) host;
        if (!callback.isActive()) {
            return;
        }
        PlaybackKeepAliveService service = callback.getService();
        service.showStatus("本地文件无法播放，请检查文件、读取授权或格式。");

        service.setPlaying(false);
    }

    /**
     * Negative lengths clamp to 0. With no player, or when the query throws, the last cached
     * length is returned, which is 0 before any success.
     */
    public final long getDuration() {
        MediaPlayer currentPlayer = player;
        if (currentPlayer != null) {
            try {
                long value = currentPlayer.getLength();
                length = Math.max(0L, value);
            } catch (Exception ignored) {
            }
        }
        return length;
    }

    /**
     * The flag is set even without a player, so the state holds once one exists.
     */
    public final void pause() {
        paused = true;
        if (player != null) player.pause();
    }

    public VlcPlayer(Context context, PlaybackKeepAliveService.PlayerCallback host) {
        appContext = context.getApplicationContext();
        this.host = host;
    }

    public interface KeepAliveHost {}
}
