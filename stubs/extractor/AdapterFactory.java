// Stand-in for Media3's ExtractorsFactory (androidx.media3.extractor.ExtractorsFactory): the
// extractors a progressive media source tries, in order, on a new input.
package extractor;

public interface AdapterFactory {
    o0.o_2[] createAdapters();
}
