/*
 * Tracks audio focus for a player and talks to the system AudioManager. requestFocus builds one
 * AudioFocusRequest on first use, with an AudioFocusListener that calls back into this manager on
 * the looper's handler. Both those callbacks and requestFocus move focusState through
 * setFocusState. Focus events and volume changes reach the listener as handler messages 33 and 34.
 * lastFocus must be set before the first request is built.
 */
package app.audio;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.view.v_2;

import app.audio.AudioFocusRequestHolder.AudioFocusRequestBuilder;
import app.callback.DelayedScrollTask;
import app.media.PlaybackAttributes;
import util.memoize.Memoizers;
import util.memoize.Supplier2;

import java.util.Objects;

public final class AudioFocusManager {
    public PlaybackAttributes lastFocus;
    /**
     * requestFocus only asks the system for focus when this is 1; any other value makes it drop
     * focus and report 1.
     */
    public int focusGain;
    public AudioFocusRequestHolder requestHolder;
    public final Supplier2<AudioManager> audioManager;
    public FocusEventListener listener;
    public final Handler handler;
    /**
     * Codes as set in this file: 0 after dropping focus, 1 after a full loss or a refused request,
     * 2 while held, 3 after a transient loss, and 4 while ducked.
     */
    public int focusState;
    /**
     * Kept at 0.2 in state 4 and 1.0 in every other state, so it changes only when entering or
     * leaving state 4.
     */
    public float duckVolume = 1.0f;

    public interface FocusEventListener {
    }

    public AudioFocusManager(Context context, Looper looper, FocusEventListener listener) {
        this.audioManager = Memoizers.memoize(new v_2(0, context));
        this.listener = listener;
        this.handler = new Handler(looper);
        this.focusState = 0;
    }

    public final void abandonFocus() {
        // In states 0 and 1 focus was already dropped or never granted, so nothing is abandoned
        // then.
        if (this.focusState != 1 && this.focusState != 0 && this.requestHolder != null) {
            ((AudioManager) this.audioManager.supply()).abandonAudioFocusRequest(this.requestHolder.request);
        }
    }

    public final void dispatchFocusEvent(int i) {
        FocusEventListener focusEventListener = this.listener;
        if (focusEventListener != null) {
            // The listener must be a DelayedScrollTask or this cast throws; the event code travels
            // as arg1 of message 33.
            DelayedScrollTask delayedScrollTask = (DelayedScrollTask) focusEventListener;
            delayedScrollTask.handler.obtainMessage(33, i, 0).sendToTarget();
        }
    }

    public final void setFocusState(int i) {
        if (this.focusState != i) {
            this.focusState = i;
            // Example: going from 2 to 3 keeps volume 1.0 and sends nothing, while 3 to 4 drops it
            // to 0.2 and sends message 34.
            float newVolume = i == 4 ? 0.2f : 1.0f;
            if (this.duckVolume != newVolume) {
                this.duckVolume = newVolume;
                FocusEventListener focusEventListener = this.listener;
                if (focusEventListener != null) {
                    ((DelayedScrollTask) focusEventListener).handler.sendEmptyMessage(34);
                }
            }
        }
    }

    /**
     * Returns 1 to go ahead, 0 to wait and -1 when focus is missing. When i is 1 or focusGain is
     * not 1, focus is dropped and 1 returned. With z set, focus is requested unless already held.
     * Otherwise only the state is read: state 1 gives -1, state 3 gives 0, and any other gives 1.
     */
    public final int requestFocus(int i, boolean z) {
        int i2 = 1;
        boolean z2 = i != 1 && this.focusGain == 1;
        if (!z2) {
            abandonFocus();
            setFocusState(0);
            return 1;
        } else if (z) {
            int sendCommand = this.focusState;
            if (sendCommand != 2) {
                if (this.requestHolder == null) {
                    AudioFocusRequestBuilder builder;
                    AudioFocusRequestHolder audioFocusRequestHolder = this.requestHolder;
                    if (audioFocusRequestHolder == null) {
                        builder = new AudioFocusRequestBuilder(this.focusGain);
                    } else {
                        builder = new AudioFocusRequestBuilder(audioFocusRequestHolder);
                    }
                    boolean pauseWhenDucked;
                    PlaybackAttributes audioAttributes;
                    if (this.lastFocus != null && this.lastFocus.contentType == 1) {
                        pauseWhenDucked = true;
                    } else {
                        pauseWhenDucked = false;
                    }
                    audioAttributes = this.lastFocus;
                    // Throws here if no attributes were recorded before the first request.
                    Objects.requireNonNull(audioAttributes);
                    builder.attributes = audioAttributes;
                    builder.pauseWhenDucked = pauseWhenDucked;
                    builder.acceptsDelayed = true;
                    this.requestHolder = new AudioFocusRequestHolder(builder.focusGain, new AudioFocusListener(this), this.handler, builder.attributes, builder.pauseWhenDucked, builder.acceptsDelayed);
                }
                int type = ((AudioManager) this.audioManager.supply()).requestAudioFocus(this.requestHolder.request);
                // 1 and 2 are the granted and delayed results of requestAudioFocus, so a delayed
                // grant is treated as held.
                if (type != 1 && type != 2) {
                    setFocusState(1);
                    return -1;
                }
                setFocusState(2);
            }
            return i2;
        } else {
            int sendCommand = this.focusState;
            if (sendCommand != 1) {
                int i3;
                if (sendCommand != 3) {
                    i3 = 1;
                } else {
                    i3 = 0;
                }
                return i3;
            }
            return -1;
        }
    }
}
