package com.jalnevia.app;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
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

    /**
     * Opens the local document uri on the executor (AudioFileHelper: only documents the user
     * added can be opened; release() cancels the open) and plays it from positionMs. A failed
     * open is reported like a failed play.
     */
    public final void open(final String uri, final long positionMs, final boolean playWhenReady) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ParcelFileDescriptor opened = null;
                try {
                    opened = new AudioFileHelper(appContext).openDescriptor(uri, cancelSignal);
                } catch (Exception ignored) {
                    // opened stays null: reported below unless the player stopped meanwhile
                }
                final ParcelFileDescriptor fd = opened;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fd == null) {
                            reportError();
                            return;
                        }
                        play(fd, positionMs, playWhenReady);
                    }
                });
            }
        });
    }

    /**
     * Plays an opened local document from positionMs (paused there unless playWhenReady). The
     * descriptor is taken over: it is closed with the player (release), also when it cannot be
     * played or the player has already stopped.
     */
    public final void play(ParcelFileDescriptor fd, long positionMs, boolean playWhenReady) {
        if (stopped) {
            closeQuietly(fd);
            return;
        }
        descriptor = fd;
        lastPosition = Math.max(0L, positionMs);
        paused = !playWhenReady;
        try {
            ArrayList<String> options = new ArrayList<>();
            options.add("--no-video");
            vlc = new LibVLC(appContext, options);
            MediaPlayer created = new MediaPlayer(vlc);
            // libvlc reads an open descriptor through its fd:// access, as its Media(FileDescriptor) does.
            Media media = new Media(vlc, Uri.parse("fd://" + fd.getFd()));
            created.setMedia(media);
            // setMedia holds its own reference.
            media.release();
            created.setVolume(Math.round((leftVolume + rightVolume) * 50f));
            created.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(final MediaPlayer.Event event) {
                    // libvlc calls from its own thread; the player's state is kept on the main looper.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPlayerEvent(created, event);
                        }
                    });
                }
            });
            player = created;
            // Opened by playing; a start position and a paused start are applied once it plays.
            created.play();
        } catch (RuntimeException | LinkageError e) {
            // A descriptor without a readable number (closed, or a host without one) or a
            // refused libvlc: the document cannot be played here.
            reportError();
        }
    }

    public final void onPlayerEvent(MediaPlayer source, MediaPlayer.Event event) {
        if (stopped || source != player) return;
        switch (event.type) {
            case MediaPlayer.Event.Playing:
                if (!prepared) {
                    prepared = true;
                    if (lastPosition > 0L) source.setTime(lastPosition);
                    if (paused) source.pause();
                }
                break;
            case MediaPlayer.Event.LengthChanged:
                length = Math.max(0L, event.getLengthChanged());
                break;
            case MediaPlayer.Event.TimeChanged:
                lastPosition = Math.max(0L, event.getTimeChanged());
                break;
            case MediaPlayer.Event.EndReached: {
                lastPosition = length;
                PlaybackKeepAliveService.PlayerCallback callback = (PlaybackKeepAliveService.PlayerCallback) host;
                if (callback.isActive()) callback.getService().onItemEnded();
                break;
            }
            case MediaPlayer.Event.EncounteredError:
                reportError();
                break;
            default:
                break;
        }
    }

    /** Continues after pause(), or plays the item again from its start after it ended. */
    public final void resume() {
        paused = false;
        if (player != null) player.play();
    }

    /** The position in ms: the player's while it has the input open, else the last one known. */
    public final long getTime() {
        MediaPlayer currentPlayer = player;
        if (currentPlayer != null) {
            long time = currentPlayer.getTime();
            if (time >= 0L) lastPosition = time;
        }
        return lastPosition;
    }

    /** Moves to positionMs; before the input is open it becomes the start position. */
    public final void seekTo(long positionMs) {
        lastPosition = Math.max(0L, positionMs);
        if (player != null && prepared) player.setTime(lastPosition);
    }

    /** Stops for good: a pending open is cancelled, the player and libvlc go, the descriptor is closed. */
    public final void release() {
        if (stopped) return;
        getTime();
        stopped = true;
        cancelSignal.cancel();
        MediaPlayer currentPlayer = player;
        player = null;
        if (currentPlayer != null) {
            currentPlayer.setEventListener(null);
            currentPlayer.release();
        }
        if (vlc != null) {
            vlc.release();
            vlc = null;
        }
        ParcelFileDescriptor fd = descriptor;
        descriptor = null;
        closeQuietly(fd);
    }

    public static void closeQuietly(ParcelFileDescriptor fd) {
        if (fd == null) return;
        try {
            fd.close();
        } catch (Exception ignored) {
            // already closed, or the provider went away: nothing is left to free
        }
    }

    public interface KeepAliveHost {}
}
