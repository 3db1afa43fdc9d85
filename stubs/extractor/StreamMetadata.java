// Stand-in for Media3's FlacStreamMetadata (ExoPlayer), called members only.
// A FLAC stream's sample rate (Hz) and total number of samples (0 when the stream does not say).
package extractor;

public final class StreamMetadata {
    public final int sampleRate;
    public final long totalSamples;

    public StreamMetadata(int sampleRate, long totalSamples) {
        this.sampleRate = sampleRate;
        this.totalSamples = totalSamples;
    }
}
