/*
 * Processes one captured key for the activity, either dispatching it directly or first letting
 * volume keys trigger a clock timer action. volumeKeyFlags records which volume key press was
 * consumed, so its repeats and release are consumed too. keyInFlight is replaced with a check
 * built from this key. finishKey runs on every path except the handoff to the background executor,
 * including before an exception from dispatch is rethrown.
 */
package com.jalnevia.app;

import android.view.KeyEvent;

/** Handles one captured key event: volume-key timer shortcuts or normal dispatch. */
public final class KeyDispatchRunnable implements Runnable {
    public final MainActivity activity;
    public final MainActivity.Checker event;
    public final boolean directDispatch;
    public final int volumeUpAction;
    public final int volumeDownAction;

    public KeyDispatchRunnable(MainActivity activity, MainActivity.Checker event, boolean directDispatch, int volumeUpAction, int volumeDownAction) {
        this.activity = activity;
        this.event = event;
        this.directDispatch = directDispatch;
        this.volumeUpAction = volumeUpAction;
        this.volumeDownAction = volumeDownAction;
    }

    @Override
    public final void run() {
        String tag = MainActivity.TAG;
        MainActivity owner = this.activity;
        owner.getClass();
        MainActivity.Checker key = this.event;
        if (key.isValid()) {
            // When the previous key's check reports false, both volume flags are cleared and key
            // handling is reset before this key is processed.
            boolean keyGateOpen = owner.keyInFlight.getAsBoolean();
            boolean handled = false;
            ClockTimerHelper.TimerFlags armed = owner.volumeKeyFlags;
            if (!keyGateOpen) {
                armed.finished = false;
                armed.cancelled = false;
                owner.resetKeyHandling();
            }
            owner.keyInFlight = new BooleanCheck(key, 0);
            KeyEvent event = key.event;
            if (this.directDispatch) {
                try {
                    owner.dispatchCapturedKey(event);
                } catch (Throwable e) {
                    owner.finishKey(key);
                    throw e;
                }
            } else {
                boolean volumeUp = event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP;
                if (volumeUp || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    // cancelled acts as the volume-up flag and finished as the volume-down flag.
                    // With volumeDownAction 3, the first DOWN (repeat 0, no modifiers) sets
                    // finished, sends timer control 3 and is handled. Repeated DOWNs see finished
                    // and are handled. The UP clears finished and is handled as well.
                    boolean handledGesture = volumeUp
                            ? armed.cancelled : armed.finished;
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (volumeUp) armed.cancelled = false; else armed.finished = false;
                        handled = handledGesture;
                    } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (handledGesture) {
                            handled = true;
                        } else {
                            int volumeAction = volumeUp ? volumeUpAction : volumeDownAction;
                            // An action of 0 means the key has no timer shortcut, so it goes on to
                            // normal dispatch.
                            if (volumeAction != 0 && event.getRepeatCount() == 0 && event.hasNoModifiers()) {
                                if (volumeUp) armed.cancelled = true; else armed.finished = true;
                                String tag2 = MainActivity.TAG;
                                JalneviaClockService.sendTimerControl(owner, volumeAction);
                                handled = true;
                            }
                        }
                    } else {
                        // Other key actions are consumed only while the key's flag is set.
                        handled = handledGesture;
                    }
                }
                if (!handled) {
                    // With no dialog on top, the key goes to a VolumeKeyRunnable on the background
                    // executor, and this method returns without reaching finishKey below.
                    if (owner.dialogStack.top() == null) {
                        BackgroundExecutor.executor.execute(new VolumeKeyRunnable(owner, key, 1));
                        return;
                    }
                    try {
                        owner.dispatchCapturedKey(event);
                    } catch (Throwable e) {
                        owner.finishKey(key);
                        throw e;
                    }
                }
            }
        }
        owner.finishKey(key);
    }
}
