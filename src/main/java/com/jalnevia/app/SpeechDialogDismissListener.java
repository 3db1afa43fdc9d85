package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The 语音设置 dialog of the chapter reader (MenuActionListener kind 1) closed: its pickers and
 * loads stop acting (the shared open flag goes off, the panel's refreshers are dropped), a test
 * utterance still speaking stops, and resume gives the reading back (a reading under way was
 * paused while the dialog was open).
 */
public final class SpeechDialogDismissListener implements DialogInterface.OnDismissListener {
    public final AtomicBoolean dialogOpen;
    public final List panelUpdates;
    public final SpeechEngine engine;
    public final Runnable resume;

    public SpeechDialogDismissListener(AtomicBoolean dialogOpen, List panelUpdates, SpeechEngine engine, Runnable resume) {
        this.dialogOpen = dialogOpen;
        this.panelUpdates = panelUpdates;
        this.engine = engine;
        this.resume = resume;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Only the first dismiss acts; the flag also makes later load results drop themselves.
        if (!dialogOpen.getAndSet(false)) return;
        panelUpdates.clear();
        engine.stopSpeech();
        resume.run();
    }
}
