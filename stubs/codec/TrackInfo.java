// Stand-in for Media3's MediaCodecInfo (androidx.media3.exoplayer.mediacodec.MediaCodecInfo): one
// decoder the device offers for a MIME type.
package codec;

import android.content.Context;

import m.k_2;

public final class TrackInfo {
    public final String name;
    public final String mimeType;
    public final boolean hardwareAccelerated;
    public final boolean softwareOnly;
    public final boolean vendor;
    public final boolean secure;
    public final boolean tunneling;

    public TrackInfo(String name, String mimeType, boolean hardwareAccelerated, boolean softwareOnly,
                     boolean vendor, boolean secure, boolean tunneling) {
        this.name = name;
        this.mimeType = mimeType;
        this.hardwareAccelerated = hardwareAccelerated;
        this.softwareOnly = softwareOnly;
        this.vendor = vendor;
        this.secure = secure;
        this.tunneling = tunneling;
    }

    /**
     * Whether this decoder can be used for the format in the asked setting: the format must name
     * its MIME type, and when a secure decoder is asked for this one must offer secure playback.
     */
    public boolean checkCompatible(Context context, k_2 format, boolean requiresSecureDecoder) {
        return format.q != null && (!requiresSecureDecoder || secure);
    }

    /** Whether this decoder's MIME type is the format's or the one that can stand in for it. */
    public boolean canDecode(k_2 format) {
        return format.q != null && (format.q.equals(mimeType) || mimeType.equals(DecoderLookup.alternateMimeType(format)));
    }

    @Override
    public String toString() {
        return name;
    }
}
