// Stand-in for Media3's MediaCodecInfo (androidx.media3.exoplayer.mediacodec.MediaCodecInfo): one
// decoder the device offers for a MIME type.
package codec;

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

    @Override
    public String toString() {
        return name;
    }
}
