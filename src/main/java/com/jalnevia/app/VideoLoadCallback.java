/*
 * Serves either as the result callback of an AudioTaskController or as a failure listener that
 * holds a Context, depending on the constructor used. As a result callback, it reads a file path
 * from the response. In autoplay mode it hands the file to the controller; otherwise, if the
 * generation is unchanged, it prepares a new MediaPlayer asynchronously. As a failure listener
 * with no error, it may start the clock service's VIDEO action for the still-current session.
 */
package com.jalnevia.app;

import app.core.TimeoutTask;
import app.util.MediaUtils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * context holds a AudioTaskController for onResult, or an Android Context for onFailure. Calling the
 * other method on an instance throws ClassCastException.
 */
public final class VideoLoadCallback implements AudioTaskController.ResultCallback, AccountStore.FailureListener {
    /**
     * Compared with the controller's generation in onResult and with the service's session counter
     * in onFailure.
     */
    public final long clockId;
    public final Object context;
    public final boolean autoPlay;

    public VideoLoadCallback(long clockId, Context context, boolean autoPlay) {
        this.clockId = clockId;
        this.context = context;
        this.autoPlay = autoPlay;
    }

    public VideoLoadCallback(AudioTaskController videoHandler, boolean autoPlay, long clockId) {
        this.context = videoHandler;
        this.autoPlay = autoPlay;
        this.clockId = clockId;
    }

    @Override
    public final void onResult(JSONObject response) throws IOException, JSONException {
        AudioTaskController videoHandler = (AudioTaskController)this.context;
        boolean autoPlay = this.autoPlay;
        long clockId = this.clockId;
        // getString throws JSONException when path is absent, before any controller state changes.
        final File file = new File(response.getString("path"));
        if (autoPlay) {
            videoHandler.cacheFile = file;
            final MainActivity activity = videoHandler.activity;
            file.getName();
            // The TimeoutTask is posted to the main thread only while the activity still treats
            // this controller as active. The file is stored in either case.
            if (activity.isAudioControllerActive(videoHandler)) {
                activity.mainHandler.post(new TimeoutTask(activity, videoHandler, 26));
            }
        }
        else if (clockId == videoHandler.generation) {
            (videoHandler.player = new MediaPlayer()).setDataSource(file.getAbsolutePath());
            // A stale generation skips playback. Otherwise the listeners are attached before
            // prepareAsync, so the prepared, completion and error callbacks all reach this
            // controller.
            videoHandler.player.setOnPreparedListener(new PlaybackPreparedListener(0, clockId, videoHandler));
            videoHandler.player.setOnCompletionListener(new CompletionHandler(1, videoHandler));
            videoHandler.player.setOnErrorListener(new MediaErrorListener2(1, videoHandler));
            videoHandler.player.prepareAsync();
        }
    }
    
    @Override
    public final void onFailure(AccountStore downloader, Exception error) {
        Context context = (Context)this.context;
        // Only a null error can start the service, and a session counter that has moved on since
        // creation drops the request.
        if (error == null) {
            long clockId = this.clockId;
            long sessionId = JalneviaClockService.sessionCounter.get();
            if (clockId == sessionId) {
                ClockSettingsStore.ClockSettings s = ClockSettingsStore.loadSettings(context);
                // The service starts only if the saved settings enable it or shake is enabled.
                // autoPlay is passed as the active extra.
                if (MediaUtils.isEnabledOrShake(s.scheme, s.manualMode) || ClockTimerHelper.isShakeEnabled(context)) {
                    Intent i = new Intent(context, JalneviaClockService.class).setAction("com.jalnevia.app.clock.VIDEO").putExtra("active", this.autoPlay);
                    JalneviaClockService.startServiceSafely(context, i);
                }
            }
        } else {
            JalneviaClockService service = JalneviaClockService.instance;
        }
    }
}
