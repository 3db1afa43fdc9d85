// Stand-in for Media3's AudioAttributes (androidx.media3.common.AudioAttributes): what the audio is
// (content type 1 = speech, 2 = music, ...) and what for (usage 1 = media), as the platform's
// AudioAttributes.
package app.media;

import android.media.AudioAttributes;

public final class PlaybackAttributes {
    public static final PlaybackAttributes DEFAULT = new PlaybackAttributes(0, 0, 1);

    public final int contentType;
    public final int flags;
    public final int usage;

    public PlaybackAttributes(int contentType, int flags, int usage) {
        this.contentType = contentType;
        this.flags = flags;
        this.usage = usage;
    }

    public AudioAttributes toAudioAttributes() {
        return new AudioAttributes.Builder().setContentType(contentType).setFlags(flags).setUsage(usage).build();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlaybackAttributes)) return false;
        PlaybackAttributes other = (PlaybackAttributes) o;
        return contentType == other.contentType && flags == other.flags && usage == other.usage;
    }

    @Override
    public int hashCode() {
        return (contentType * 31 + flags) * 31 + usage;
    }
}
