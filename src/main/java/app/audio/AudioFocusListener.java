/*
 * Turns Android audio focus change codes into focus states and events on the shared
 * AudioFocusManager. A transient loss (-2) sends event 0 and sets state 3. A duckable loss (-3)
 * does the same when the last attributes have content type 1, and otherwise only sets state 4,
 * which lowers the volume. A full loss (-1) sends -1, abandons and sets state 1, while a gain (1)
 * sets state 2, then sends 1.
 */
package app.audio;

import android.media.AudioManager;

import app.media.PlaybackAttributes;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioFocusManager manager;

    public AudioFocusListener(AudioFocusManager audioFocusManager) {
        this.manager = audioFocusManager;
    }

    @Override
    public final void onAudioFocusChange(int i) {
        AudioFocusManager audioFocusManager = this.manager;
        // getClass() throws a NullPointerException here if the listener was built with a null
        // manager.
        audioFocusManager.getClass();
        if (i == -3 || i == -2) {
            int i2 = 3;
            if (i == -2) {
                audioFocusManager.dispatchFocusEvent(0);
            } else {
                PlaybackAttributes attributes = audioFocusManager.lastFocus;
                boolean z = attributes != null && attributes.contentType == 1;
                if (z) {
                    audioFocusManager.dispatchFocusEvent(0);
                } else {
                    i2 = 4;
                }
            }
            audioFocusManager.setFocusState(i2);
        } else {
            int focusStates = 1;
            if (i == -1) {
                audioFocusManager.dispatchFocusEvent(-1);
                audioFocusManager.abandonFocus();
                audioFocusManager.setFocusState(focusStates);
            } else if (i != 1) {
                ai.onnxruntime.b_2.l("Unknown focus change type: ", i, "AudioFocusManager");
            } else {
                audioFocusManager.setFocusState(2);
                audioFocusManager.dispatchFocusEvent(focusStates);
            }
        }
    }
}
