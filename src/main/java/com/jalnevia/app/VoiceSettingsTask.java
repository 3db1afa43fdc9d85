/*
 * Applies the result of background work to the UI, either closing out a model-download dialog
 * (mode 0) or filling the voice settings panel (mode 1). Each constructor packs its arguments into
 * shared Object fields whose meaning depends on the mode, and run() dispatches to a mode-specific
 * method that casts them back. Both paths check isActive and return early when it reports false.
 * The download path also ignores results from a superseded run by comparing its token with the
 * current one in tokenRef. The settings path wires pickers, seek bars and buttons to listeners,
 * adds a DeferredAction to updates, then starts the first voice list load.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Runnable with two modes: mode 0 finishes a download dialog, mode 1 builds the voice settings panel.
 * The Object fields hold different values depending on the mode.
 */
public final class VoiceSettingsTask implements Runnable {
    /**
     * Selects the branch in run(); any value other than 0 or 1 makes run() do nothing.
     */
    public final int mode;
    public final BooleanSupplier isActive;
    public final Object tokenOrLayout;
    public final Object tokensOrActivity;
    public final boolean success;
    public final Object messageOrSpeaker;
    /**
     * One-element flag shared with the caller; each mode sets it to false so the caller can start
     * another run.
     */
    public final boolean[] running;
    public final TextView statusView;
    public final Button actionButton;
    public final Object retryButtonOrEngines;
    public final Object progressOrLabels;
    public final Object onDoneOrUpdates;

    /** mode 0: updates the dialog once a download run has ended */
    public VoiceSettingsTask(BooleanSupplier isActive, OcrModelManager.CancelToken token, OcrModelManager.CancelToken[] tokenRef,
            boolean success, String resultText, boolean[] downloadRunning, TextView statusView,
            Button actionButton, Button retryButton, ProgressBar progress, Runnable onDownloaded) {
        mode = 0;
        this.isActive = isActive;
        this.tokenOrLayout = token;
        this.tokensOrActivity = tokenRef;
        this.success = success;
        this.messageOrSpeaker = resultText;
        this.running = downloadRunning;
        this.statusView = statusView;
        this.actionButton = actionButton;
        this.retryButtonOrEngines = retryButton;
        this.progressOrLabels = progress;
        this.onDoneOrUpdates = onDownloaded;
    }

    /** mode 1: fills the voice settings panel once the settings were read */
    public VoiceSettingsTask(boolean[] voiceSettingsRunning, BooleanSupplier isActive,
            boolean success, TextView status, Button closeBtn, LinearLayout sliders,
            MainActivity activity, SpeechEngine speaker, List engines,
            List engineLabels, List updates) {
        mode = 1;
        running = voiceSettingsRunning;
        this.isActive = isActive;
        this.success = success;
        statusView = status;
        actionButton = closeBtn;
        tokenOrLayout = sliders;
        tokensOrActivity = activity;
        messageOrSpeaker = speaker;
        retryButtonOrEngines = engines;
        progressOrLabels = engineLabels;
        onDoneOrUpdates = updates;
    }

    @Override
    public final void run() {
        TextView statusView = this.statusView;
        switch (mode) {
            case 0:
            runMode0(statusView);
            break;
            case 1:
            runMode1(statusView);
            break;
            default: break;
        }
    }

    private void runMode0(TextView status) {
        OcrModelManager.CancelToken token = (OcrModelManager.CancelToken) tokenOrLayout;
        OcrModelManager.CancelToken[] tokenRef = (OcrModelManager.CancelToken[]) tokensOrActivity;
        String resultText = (String) messageOrSpeaker;
        boolean[] running = this.running;
        Button actionButton = this.actionButton;
        Button retryButton = (Button) retryButtonOrEngines;
        ProgressBar progress = (ProgressBar) progressOrLabels;
        Runnable onDownloaded = (Runnable) onDoneOrUpdates;

        // A stale result: either the screen is inactive or a newer download replaced tokenRef[0],
        // so this run must not touch the dialog or clear the newer run's running flag.
        if (!isActive.getAsBoolean() || token != tokenRef[0]) return;
        // Example: success true with cancelled set gives downloaded false and the cancellation
        // message, while success false keeps resultText whatever the token holds.
        boolean downloaded = success && !token.cancelled.get();
        // A run that would have succeeded but was cancelled reports the cancellation.
        String message = success && !downloaded
                ? "下载已取消，已完成文件会保留，稍后可继续下载。"
                : resultText;
        running[0] = false;
        TextSetter.setTextIfChanged(status, message);
        actionButton.setEnabled(true);
        actionButton.setText("关闭");
        // Retry stays usable for every outcome except a finished download, which shows a done
        // label instead.
        retryButton.setEnabled(!downloaded);
        retryButton.setText(downloaded ? "已下载" : "重试下载");
        // Only a real completion fills the bar and fires the callback, so a cancelled or failed
        // run never reports success.
        if (downloaded) {
            progress.setProgress(100);
            onDownloaded.run();
        }
    }

    @SuppressWarnings("unchecked")
    private void runMode1(TextView status) {
        LinearLayout sliders = (LinearLayout) tokenOrLayout;
        MainActivity activity = (MainActivity) tokensOrActivity;
        SpeechEngine speaker = (SpeechEngine) messageOrSpeaker;
        List engines = (List) retryButtonOrEngines;
        List engineLabels = (List) progressOrLabels;
        List updates = (List) onDoneOrUpdates;

        ExecutorService executor = WidgetFactory.executor;
        // Cleared before the isActive check, unlike mode 0, so the flag is reset even when the
        // screen is no longer active.
        running[0] = false;
        if (!isActive.getAsBoolean()) return;
        // On failure the panel keeps its contents and only the close button is re-enabled.
        if (!success) {
            status.setText("语音设置读取失败，请重试。");
            actionButton.setEnabled(true);
            return;
        }
        // Clears earlier contents so a repeated successful read does not stack duplicate controls.
        sliders.removeAllViews();
        TextView remember = new TextView(activity);
        remember.setText("改好就会自动保存，斗地主、字幕识别和小说朗读共用。");
        sliders.addView(remember);
        WidgetFactory.OptionPicker enginePicker = new WidgetFactory.OptionPicker(activity, sliders, "语音引擎", true);
        TextView engineHint = new TextView(activity);
        engineHint.setText("内置讯飞小燕可离线用，小峰首次使用需联网准备，准备后可离线用。其他引擎是否联网要看各自设置。");
        sliders.addView(engineHint);
        AccessibilityHelper.bindLabel(engineHint, enginePicker.button, "语音引擎");
        WidgetFactory.OptionPicker selectedVoice = new WidgetFactory.OptionPicker(activity, sliders, "发音人", true);
        ArrayList initialVoiceOptions = new ArrayList<>();
        // Single-element counter handed to both the voice reload task and the DeferredAction added
        // to updates below.
        int[] optionGeneration = {0};
        // The same initialVoiceOptions list is passed to this loader and to the voice picker's
        // selection listener.
        app.callback.ActionRunnable2 loadVoices = new app.callback.ActionRunnable2(isActive, initialVoiceOptions, speaker, selectedVoice, 5);
        TaskRunnable reloadVoiceOptions = new TaskRunnable(isActive, speaker, optionGeneration, loadVoices, selectedVoice, 1);
        // indexOf gives -1 when the saved engine is not in engines, and Math.max clamps that to
        // the first entry.
        enginePicker.setOptions(Math.max(0, engines.indexOf(speaker.prefs.getString("engine", ""))), engineLabels);
        // Picking an engine goes through EngineSelectConsumer, which holds reloadVoiceOptions.
        enginePicker.onSelect = new EngineSelectConsumer(isActive, speaker, engines, reloadVoiceOptions);
        selectedVoice.onSelect = new VoiceSelectionListener(isActive, initialVoiceOptions, speaker);

        WidgetFactory.OptionPicker ratePicker = new WidgetFactory.OptionPicker(activity, sliders, "语音倍速", false);
        List rateLabels = Arrays.asList(app.core.MediaUtils.RATE_LABELS);
        ratePicker.setOptions(app.core.MediaUtils.readRateMultiplierIndex(speaker.prefs), rateLabels);
        ratePicker.onSelect = new SettingSaveConsumer(isActive, speaker, 1);
        TextView speedHint = new TextView(activity);
        speedHint.setText("在下方语速的基础上加快或放慢朗读，斗地主人物录音不受影响。");
        sliders.addView(speedHint);
        AccessibilityHelper.bindLabel(speedHint, ratePicker.button, "语音倍速");
        WidgetFactory.addSeekBar(activity, sliders, speaker, "语速", "speed", isActive);
        WidgetFactory.addSeekBar(activity, sliders, speaker, "音调", "pitch", isActive);
        WidgetFactory.addSeekBar(activity, sliders, speaker, "音量", "volume", isActive);
        Button settingsAction = new Button(activity);
        sliders.addView(settingsAction);
        Button testSpeech = new Button(activity);
        testSpeech.setText("试听语音");
        sliders.addView(testSpeech);
        testSpeech.setOnClickListener(new ClickAction(isActive, testSpeech, speaker, 2));
        app.callback.DispatchRunnable updater = new app.callback.DispatchRunnable(speaker, settingsAction, testSpeech, 12);
        // Guard flag created fresh for each panel build and passed only to the setup button's
        // listener.
        boolean[] setupRunning = {false};
        settingsAction.setOnClickListener(new ActionClickListener7(isActive, setupRunning, speaker, settingsAction, testSpeech, activity, updater));
        // Runs once right away, after both buttons exist and have their listeners; the setup
        // listener also holds updater.
        updater.run();
        // Called after every view has been added to sliders.
        AccessibilityHelper.exposeTextViews(sliders);
        // Adds a DeferredAction to the caller's updates list; it holds optionGeneration, the three
        // pickers and both buttons.
        updates.add(new DeferredAction(optionGeneration, enginePicker, selectedVoice, ratePicker, settingsAction, testSpeech, 2));
        // Runs last, so the first voice list load starts only after the engine picker, the
        // listeners and the deferred action are in place.
        reloadVoiceOptions.run();
    }
}
