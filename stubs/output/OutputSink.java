// Stand-in for Media3's output sink (ExoPlayer), called members only: its listener type, which
// ai.onnxruntime.providers.c_2 is handed over as; no member of it is called in this app.
package output;

public final class OutputSink {
    public interface Listener {
    }

    private OutputSink() {
    }
}
