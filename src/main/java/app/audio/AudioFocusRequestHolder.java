/*
 * Wraps one AudioFocusRequest built at construction from a focus gain, playback attributes, a
 * pause-when-ducked flag, a delayed-gain flag and a change listener that runs on the given
 * handler. The builder gathers these values, either fresh from a gain with default attributes or
 * copied from an existing holder. The holder constructor then turns them into the platform
 * request. Equality and hashing use the inputs rather than the built request.
 */
package app.audio;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;

import app.media.PlaybackAttributes;

import java.util.Objects;

public final class AudioFocusRequestHolder {
    public final PlaybackAttributes audioAttributes;
    public final int focusGain;
    public final Handler handler;
    public final AudioFocusRequest request;
    public final boolean pauseWhenDucked;
    public final AudioManager.OnAudioFocusChangeListener focusChangeListener;

    public static final class AudioFocusRequestBuilder {
        public PlaybackAttributes attributes;
        public final int focusGain;
        public boolean pauseWhenDucked;
        public boolean acceptsDelayed;

        public AudioFocusRequestBuilder(int i) {
            this.attributes = PlaybackAttributes.DEFAULT;
            this.focusGain = i;
        }

        /**
         * Copies gain, attributes and the pause flag, but not acceptsDelayed, which starts false
         * here.
         */
        public AudioFocusRequestBuilder(AudioFocusRequestHolder audioFocusRequestHolder) {
            this.focusGain = audioFocusRequestHolder.focusGain;
            this.attributes = audioFocusRequestHolder.audioAttributes;
            this.pauseWhenDucked = audioFocusRequestHolder.pauseWhenDucked;
        }
    }

    public AudioFocusRequestHolder(int i, AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener, Handler handler, PlaybackAttributes attributes, boolean z, boolean z2) {
        this.focusGain = i;
        this.handler = handler;
        this.audioAttributes = attributes;
        this.pauseWhenDucked = z;
        this.focusChangeListener = onAudioFocusChangeListener;
        // attributes must be non-null, since it is converted to platform AudioAttributes here.
        this.request = new AudioFocusRequest.Builder(i).setAudioAttributes(attributes.toAudioAttributes()).setWillPauseWhenDucked(z).setOnAudioFocusChangeListener(onAudioFocusChangeListener, handler).setAcceptsDelayedFocusGain(z2).build();
    }

    @Override
    public final boolean equals(Object obj) {
        boolean z;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AudioFocusRequestHolder)) {
            return false;
        }
        AudioFocusRequestHolder audioFocusRequestHolder = (AudioFocusRequestHolder) obj;
        int i = audioFocusRequestHolder.focusGain;
        // acceptsDelayed is not stored, so two holders that differ only in that flag compare
        // equal.
        if (this.focusGain != i || this.pauseWhenDucked != audioFocusRequestHolder.pauseWhenDucked || !Objects.equals(this.focusChangeListener, audioFocusRequestHolder.focusChangeListener) || !Objects.equals(this.handler, audioFocusRequestHolder.handler) || !Objects.equals(this.audioAttributes, audioFocusRequestHolder.audioAttributes)) {
            z = false;
        } else {
            z = true;
        }
        return z;
    }

    @Override
    public final int hashCode() {
        // Hashes the same five fields that equals compares, keeping the two consistent.
        return Objects.hash(this.focusGain, this.focusChangeListener, this.handler, this.audioAttributes, this.pauseWhenDucked);
    }
}
