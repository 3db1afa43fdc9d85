// Stand-in for Media3's MediaCodecAdapter (ExoPlayer), called members only: its listener type,
// which ai.onnxruntime.providers.a_2 is handed over as; no member of it is called in this app.
package codec;

public final class CodecAdapter {
    public interface Listener {
    }

    private CodecAdapter() {
    }
}
