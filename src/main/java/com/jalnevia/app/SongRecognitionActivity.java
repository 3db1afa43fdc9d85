/*
 * Builds a song-recognition screen in code, records microphone audio with AudioCapture, and lists
 * recognition results under a header that holds the instructions, status text and buttons. UI
 * methods run on the main thread. AudioCapture.record blocks on reads, so it shares state with the
 * UI side through volatile flags and the lock-guarded activeRecord. recognitionSession ties the
 * flow together: finishRecording moves state 1 to 2, onRecognitionResult accepts only a result
 * whose id matches while state is 2, and cancelRecording bumps the id and resets to 0 on every
 * exit path.
 */
package com.jalnevia.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.audio.DelayedTask;
import app.callback.ActionRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class SongRecognitionActivity extends Activity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shut down with shutdownNow in onDestroy, which interrupts a running task;
     * AudioCapture.record checks the interrupt flag between reads.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    // state: 0 idle, 1 recording, 2 recognizing; requestId is bumped on every cancel
    // so that results of an abandoned request are ignored.
    public final SongRecognizer.Session recognitionSession = new SongRecognizer.Session();

    public Button startButton;
    public Button cancelButton;
    public TextView statusText;
    public TextView durationText;
    public MediaPlayer mediaPlayer;
    public ActionRunnable playbackSession;
    public ArrayAdapter<String> resultAdapter;
    public AudioCapture recorder;
    /**
     * Cancelled and cleared by cancelRecording; cleared without cancelling once
     * onRecognitionResult accepts a result.
     */
    public MainActivity.ReaderHost pendingRequest;
    public Future<?> recognitionTask;
    /**
     * Set only between onResume and onPause; gates result delivery and the focus moves in
     * updateButtons.
     */
    public boolean resumed;
    /**
     * -1 never equals a real second count, so the first tick after a reset always redraws the
     * duration.
     */
    public int lastDurationSeconds = -1;
    public int textColor;
    public int buttonColor;

    /**
     * Removed from mainHandler in both cancelRecording and finishRecording, so it cannot fire
     * after the recording has ended.
     */
    public final DelayedTask autoStopTask = new DelayedTask(26, this);

    /**
     * Polls the recorder every 250 ms while state is 1 and stops rescheduling itself as soon as
     * that no longer holds.
     */
    public final Runnable durationTicker = new Runnable() {
        @Override
        public void run() {
            if (recognitionSession.state != 1 || recorder == null) {
                return;
            }

            int seconds = recorder.elapsedSeconds;
            if (seconds != lastDurationSeconds) {
                durationText.setText("已录音 " + seconds + " 秒 / 最长20秒");
                // Shows the three-second hint once, on the tick that crosses from below 3 to
                // 3..19, for example last 2 and now 3; a later tick from 3 to 4 does not repeat
                // it.
                if (lastDurationSeconds < 3 && seconds >= 3 && seconds < 20) {
                    statusText.setText("已录满3秒，可以结束录音并识别；满20秒会自动结束。");
                }
                lastDurationSeconds = seconds;
            }
            mainHandler.postDelayed(this, 250);
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate because it must be set before any views are
        // inflated.
        SharedPreferences prefs = getSharedPreferences("jalnevia_settings", MODE_PRIVATE);
        boolean blackwhite = prefs.getBoolean("black_white_mode", false);
        setTheme(blackwhite
                ? R.style.Theme_JalneViaReader_Blackwhite
                : R.style.Theme_JalneViaReader);
        super.onCreate(savedInstanceState);
        setTaskDescription(new ActivityManager.TaskDescription("好追"));

        int normalBg = 0xfff6f7fb;
        int normalText = 0xff171a1f;
        int normalButton = 0xffffffff;
        int blackBg = 0xff000000;
        int blackText = 0xffffffff;
        int blackButton = 0xff202020;
        int safeBg = blackwhite ? blackBg : normalBg;
        textColor = blackwhite ? blackText : normalText;
        buttonColor = blackwhite ? blackButton : normalButton;
        getWindow().setStatusBarColor(safeBg);
        getWindow().setNavigationBarColor(safeBg);
        // Light status and navigation bar flags give dark system icons on the light background;
        // black-and-white mode clears both for the black background.
        int flags = blackwhite ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (!blackwhite) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        setTitle("听歌识曲");

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(16), dp(12), dp(16), dp(12));
        header.setBackgroundColor(safeBg);

        OverlayView layout = new OverlayView(this,
                createTextView(20, "听歌识曲"),
                new BackOrFocusRunnable(this, 0), true);
        layout.setBackgroundColor(safeBg);
        OverlayView.styleButton(layout.backButton, blackwhite);

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setPadding(0, 0, dp(12), 0);
        textColumn.addView(createTextView(16,
                "让手机靠近正在播放的歌曲。适合原唱录音，自唱或哼唱可能无法识别。"));
        textColumn.addView(createTextView(15,
                "点击开始录音，再点击结束并识别。至少录制3秒，满20秒自动识别。录音结束后会上传这段声音进行识别。"));
        statusText = createTextView(17, "准备就绪，点击开始录音。");
        statusText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        AccessibilityHelper.watchTextChanges(statusText);
        textColumn.addView(statusText);
        durationText = createTextView(15, "录音时长：3至20秒");
        durationText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        textColumn.addView(durationText);
        // Weights 3 and 2 with zero width split the row 60/40 between the text column and the
        // start button.
        controls.addView(textColumn, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));

        startButton = createButton("开始录音");
        startButton.setSoundEffectsEnabled(false);
        startButton.setMinHeight(dp(64));
        controls.addView(startButton, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        header.addView(controls, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        startButton.setOnClickListener(new ActionClickListener(3, this));

        cancelButton = createButton("取消");
        // Disabled at start; updateButtons disables it again each time the screen returns to idle.
        cancelButton.setEnabled(false);
        cancelButton.setOnClickListener(new ClickDispatcher(3, this));
        header.addView(cancelButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView resultTitle = createTextView(20, "识别结果");
        resultTitle.setPadding(0, dp(20), 0, dp(8));
        resultTitle.setAccessibilityHeading(true);
        header.addView(resultTitle);

        ListView results = new ListView(this);
        results.setBackgroundColor(safeBg);
        results.setCacheColorHint(safeBg);
        results.setItemsCanFocus(true);
        ViewLayoutUtils.fixLayoutHeight(header);
        // The header is added as a non-selectable list header, so the instructions and buttons
        // scroll together with the results.
        results.addHeaderView(header, null, false);
        resultAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 is a single TextView, so the cast holds. Styling is applied
                // on every bind because recycled rows come back through convertView.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(textColor);
                row.setTextSize(17);
                row.setPadding(dp(16), dp(12), dp(16), dp(12));
                row.setSingleLine(false);
                return row;
            }
        };
        results.setAdapter(resultAdapter);
        layout.addContent(results);
        ViewLayoutUtils.fixLayoutHeight(layout);
        setContentView(layout);
        startButton.post(new BackOrFocusRunnable(this, 1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        QuietModeHelper.applyQuietMode(getWindow().getDecorView());
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Every pause cancels; a message is shown only if recording or recognition was in
        // progress.
        boolean busy = recognitionSession.state != 0;
        String message = null;
        if (busy) {
            message = "已取消，请重新录音。";
        }
        cancelRecording(message);
        super.onPause();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus while recording (state 1) cancels it; a recognition in progress (state 2)
        // is left running.
        if (!hasFocus
                && (recognitionSession.state == 1
                || recognitionSession.state == 3)) {
            cancelRecording("录音已取消，请重新录音。");
        }
    }

    @Override
    public final void onBackPressed() {
        cancelRecording(null);
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        cancelRecording(null);
        // Runs after cancelRecording, which has already raised the stop flags, so an interrupted
        // record call returns instead of blocking.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1) {
            return;
        }
        // An empty grantResults array, as when the permission request is interrupted, counts as a
        // denial.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        String message;
        if (granted) {
            message = "已允许使用麦克风，请点击开始录音。";
        } else {
            message = "需要麦克风权限才能录音。请再次点击开始录音申请权限；若未出现授权提示，请到系统设置中允许好追使用麦克风。";
        }
        statusText.setText(message);
    }

    /**
     * Safe to call in any state, including before onCreate has created the views, since each view
     * is null-checked. Raising requestId first makes any later onRecognitionResult for the
     * abandoned request fail the id match.
     */
    public final void cancelRecording(String message) {
        boolean active = recognitionSession.state != 0;
        recognitionSession.requestId++;
        recognitionSession.state = 0;
        releasePlayer();

        mainHandler.removeCallbacks(autoStopTask);
        mainHandler.removeCallbacks(durationTicker);
        AudioCapture audioCapture = recorder;
        if (audioCapture != null) {
            // The flags are raised before stop() so the read loop in record sees them and exits
            // instead of treating the stop-induced short read as a failure.
            audioCapture.cancelled = true;
            audioCapture.stopRequested = true;
            AudioRecord activeRecord;
            // Reading activeRecord under the same lock that record uses to publish it means either
            // the record is seen here and stopped, or record sees the flags first and never
            // starts.
            synchronized (audioCapture) {
                activeRecord = audioCapture.activeRecord;
            }
            if (activeRecord != null) {
                try {
                    activeRecord.stop();
                } catch (RuntimeException ignored) {
                }
            }
        }
        recorder = null;
        MainActivity.ReaderHost readerHost = pendingRequest;
        if (readerHost != null) {
            readerHost.cancel();
        }
        pendingRequest = null;
        Future<?> future = recognitionTask;
        if (future != null) {
            // cancel(true) interrupts the worker, which the read loop in record checks.
            future.cancel(true);
        }
        recognitionTask = null;
        lastDurationSeconds = -1;
        // The duration line is reset only when something was running or a message is shown, so a
        // cancel from idle leaves the current text.
        if (durationText != null && (active || message != null)) {
            durationText.setText("录音时长：3至20秒");
        }
        if (startButton != null) {
            // A null message (back, destroy, or an idle pause) passes false, which resets the
            // buttons without moving focus.
            updateButtons(message != null);
        }
        if (statusText != null && message != null) {
            statusText.setText(message);
        }
    }

    /**
     * Always resets both buttons to idle; idle only allows focus moves, which also require a
     * resumed, focused and live activity.
     */
    public final void updateButtons(boolean idle) {
        boolean canUse = idle && resumed && hasWindowFocus()
                && !isFinishing() && !isDestroyed();
        // The cancel button is about to be disabled, so accessibility focus on it moves to the
        // start button instead of being lost.
        boolean restorePageFocus = canUse && cancelButton.isAccessibilityFocused();
        AccessibilityManager am = (AccessibilityManager) getSystemService(
                ACCESSIBILITY_SERVICE);
        boolean screenReader = am != null && am.isTouchExplorationEnabled();
        // Input focus moves only when touch exploration is off, so a screen reader user's focus is
        // handled solely by the accessibility action below.
        boolean restoreSystemFocus = canUse
                && !screenReader
                && cancelButton.hasFocus();
        startButton.setEnabled(true);
        startButton.setText("开始录音");
        if (restoreSystemFocus) {
            startButton.requestFocus();
        }
        if (restorePageFocus) {
            startButton.performAccessibilityAction(
                    AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        }
        cancelButton.setEnabled(false);
        cancelButton.setText("取消");
    }

    /**
     * Only valid while recording; a second call or a call from idle does nothing.
     */
    public final void finishRecording() {
        if (recognitionSession.state != 1) {
            return;
        }
        recognitionSession.state = 2;
        mainHandler.removeCallbacks(autoStopTask);
        mainHandler.removeCallbacks(durationTicker);
        if (recorder != null) {
            int seconds = recorder.elapsedSeconds;
            String text = "本次已录音 " + seconds + " 秒";
            durationText.setText(text);
            AudioCapture audioCapture = recorder;
            // Only stopRequested is raised, not cancelled, so record returns the samples captured
            // so far rather than an empty array.
            audioCapture.stopRequested = true;
            AudioRecord activeRecord;
            synchronized (audioCapture) {
                activeRecord = audioCapture.activeRecord;
            }
            if (activeRecord != null) {
                try {
                    activeRecord.stop();
                } catch (RuntimeException ignored) {
                }
            }
        }
        startButton.setEnabled(false);
        startButton.setText("正在识别…");
        cancelButton.setText("取消识别");
        statusText.setText("正在识别歌曲，请稍候。可点击取消识别。");
    }

    /**
     * Dropped while paused, and dropped unless state is 2 and requestId matches, so a result that
     * arrives after a cancel or a newer request never touches the UI.
     */
    public final void onRecognitionResult(int requestId, String error, JSONObject response) {
        if (!resumed) {
            return;
        }
        boolean current = false;
        if (recognitionSession.state == 2 && requestId == recognitionSession.requestId) {
            recognitionSession.state = 0;
            current = true;
        }
        if (!current) {
            return;
        }
        releasePlayer();
        pendingRequest = null;
        recognitionTask = null;
        updateButtons(true);
        // An empty error string means success; callers pass an empty string rather than null.
        if (!error.isEmpty()) {
            statusText.setText(error);
            return;
        }
        // The list is cleared before parsing, so a parse failure leaves it empty with the
        // exception message as the status.
        resultAdapter.clear();
        try {
            resultAdapter.addAll(SongRecognizer.parseSearchResults(response));
        } catch (IllegalArgumentException e) {
            statusText.setText(e.getMessage());
            return;
        }
        playSound(2131230727, null);
        statusText.setText(resultAdapter.isEmpty()
                ? "没有找到匹配的歌曲。请播放原唱中声音清晰的一段，再点击开始录音重试。"
                : "识别完成，找到" + resultAdapter.getCount() + "个结果，请向下浏览。");
    }

    /**
     * releasePlayer runs first so at most one player exists. In quiet mode, when the player cannot
     * be created, or when starting it throws, completion is run at once instead.
     */
    public final void playSound(int resId, RecognitionTask completion) {
        releasePlayer();
        if (QuietModeHelper.isQuietModeEnabled(this)) {
            if (completion != null) {
                completion.run();
            }
            return;
        }
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // MediaPlayer.create returns null when the resource cannot be prepared.
            MediaPlayer player = MediaPlayer.create(this, resId, attrs, 0);
            if (player == null) {
                if (completion != null) {
                    completion.run();
                }
                return;
            }
            mediaPlayer = player;
            ActionRunnable session = new ActionRunnable(this, player, completion, 9);
            playbackSession = session;
            // The session is registered with QuietModeHelper until releasePlayer removes it, and
            // both listeners wrap the same session.
            QuietModeHelper.addPendingRunnable(session);
            player.setOnCompletionListener(new CompletionRunnableListener(session));
            player.setOnErrorListener(new PlaybackErrorListener2(session));
            player.start();
        } catch (RuntimeException e) {
            releasePlayer();
            if (completion != null) {
                completion.run();
            }
        }
    }

    /**
     * Clears both fields before touching the player, so repeated calls are harmless.
     */
    public final void releasePlayer() {
        ActionRunnable session = playbackSession;
        if (session != null) {
            QuietModeHelper.removePendingRunnable(session);
            playbackSession = null;
        }
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player == null) {
            return;
        }
        // Listeners are detached before stop so a stopped or released player does not run the
        // session.
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
        try {
            // stop() throws IllegalStateException if the player is in a state that cannot be
            // stopped; release still follows.
            player.stop();
        } catch (RuntimeException ignored) {
        }
        player.release();
    }

    public final TextView createTextView(int sp, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(textColor);
        view.setTextSize(sp);
        // Labels are not focusable, so keyboard focus moves between the buttons.
        view.setFocusable(false);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    public final Button createButton(String text) {
        Button view = new Button(this);
        view.setText(text);
        view.setAllCaps(false);
        view.setTextColor(textColor);
        view.setBackgroundTintList(ColorStateList.valueOf(buttonColor));
        view.setTextSize(17);
        view.setMinHeight(dp(48));
        view.setFocusable(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return view;
    }

    /**
     * Converts density-independent pixels to rounded pixels; at density 2.75, dp(16) is
     * round(44.0) = 44.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * One instance serves a single recording. The recording thread runs record, while the UI
     * thread raises the flags and stops activeRecord to end a blocking read early.
     */
    public static final class AudioCapture {
        /**
         * Rates are tried in this order, and the first one that gives an initialized AudioRecord
         * is kept in sampleRate.
         */
        private final static int[] SAMPLE_RATES = {8_000, 48_000, 44_100};
        private final static int MAX_SECONDS = 20;
        public int sampleRate = 8_000;
        public volatile boolean stopRequested;
        public volatile boolean cancelled;

        public final short[] record(Context context) {
            AudioRecord recordRef = null;
            try {
                // Cancellation and permission are checked again before each attempt, so a stop
                // during setup returns an empty array and a revoked permission throws
                // SecurityException.
                for (int candidate : SAMPLE_RATES) {
                    if (cancelled || stopRequested || Thread.currentThread().isInterrupted()) {
                        return new short[0];
                    }
                    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        throw new SecurityException("microphone permission denied");
                    }
                    int minBuffer = AudioRecord.getMinBufferSize(
                            candidate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT
                    );
                    if (minBuffer <= 0) {
                        continue;
                    }
                    // The buffer is at least double the minimum and at least 0.2 s of 16-bit mono
                    // audio; at 8000 Hz, 8000 / 5 * 2 = 3200 bytes, so a 640-byte minimum gives
                    // max(1280, 3200) = 3200.
                    int bufferSize = Math.max(minBuffer * 2, candidate / 5 * 2);
                    AudioRecord candidateRecord;
                    try {
                        candidateRecord = new AudioRecord(
                                MediaRecorder.AudioSource.MIC,
                                candidate,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                bufferSize
                        );
                    } catch (IllegalArgumentException ignored) {
                        continue;
                    }
                    // A failed constructor can still return an uninitialized record, which is
                    // released before the next rate is tried.
                    if (candidateRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        sampleRate = candidate;
                        recordRef = candidateRecord;
                        break;
                    }
                    candidateRecord.release();
                }
                if (recordRef == null) {
                    throw new IllegalStateException("microphone unavailable");
                }
                // Stop flags are checked and activeRecord is published under one lock, matching
                // the readers in cancelRecording and finishRecording.
                synchronized (this) {
                    if (stopRequested || cancelled) {
                        return new short[0];
                    }
                    activeRecord = recordRef;
                    recordRef.startRecording();
                }
                if (recordRef.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("microphone unavailable");
                }

                // The buffer holds exactly 20 seconds, for example 8000 * 20 = 160000 samples, and
                // the loop ends when it is full.
                int maxSamples = sampleRate * MAX_SECONDS;
                short[] output = new short[maxSamples];
                int offset = 0;
                while (!stopRequested && !cancelled
                        && !Thread.currentThread().isInterrupted()
                        && offset < output.length) {
                    // Each read asks for at most 2048 samples, so the flags and interrupt are
                    // rechecked often.
                    int count = recordRef.read(output, offset,
                            Math.min(2048, output.length - offset),
                            AudioRecord.READ_BLOCKING);
                    if (count > 0) {
                        offset += count;
                        // Integer division counts whole seconds; 25000 samples at 8000 Hz gives 3.
                        elapsedSeconds = offset / sampleRate;
                    } else if (!stopRequested && !cancelled) {
                        throw new IllegalStateException("microphone read failed");
                    }
                }
                short[] result;
                // Cancel discards the audio, while a plain stop trims the buffer to the samples
                // actually read.
                if (cancelled) {
                    result = new short[0];
                } else {
                    result = Arrays.copyOf(output, offset);
                }
                return result;
            } finally {
                // activeRecord is cleared under the lock before the record is stopped and
                // released, on success and on every exception.
                synchronized (this) {
                    activeRecord = null;
                }
                if (recordRef != null) {
                    try {
                        recordRef.stop();
                    } catch (RuntimeException ignored) {
                    }
                    recordRef.release();
                }
            }
        }

        /**
         * Written by the recording thread and read by the UI ticker and finishRecording.
         */
        public volatile int elapsedSeconds;
        public AudioRecord activeRecord;
    }
}
