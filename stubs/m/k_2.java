// Stand-in for Media3's Format (androidx.media3.common.Format), under its R8 name m.k_2: the
// description of one track. Only the sample MIME type is read here (R8 field q).
package m;

public final class k_2 {
    // sampleMimeType
    public final String q;

    public k_2(String sampleMimeType) {
        this.q = sampleMimeType;
    }
}
