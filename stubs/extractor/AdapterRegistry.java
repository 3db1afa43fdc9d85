// Stand-in for Media3's DefaultExtractorsFactory (ExoPlayer), called members only: the order in
// which it tries extractors, and how it loads an extension's extractor constructor by name.
package extractor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class AdapterRegistry {
    // Media3's FileTypes values.
    public static final int AC3 = 0, AC4 = 1, ADTS = 2, AMR = 3, FLAC = 4, FLV = 5, MATROSKA = 6, MP3 = 7,
            MP4 = 8, OGG = 9, PS = 10, TS = 11, WAV = 12, JPEG = 14, MIDI = 15, AVI = 16, PNG = 17, WEBP = 18,
            BMP = 19, HEIF = 20, AVIF = 21;

    // The file types in the order their extractors are tried on an input of unknown type.
    public static final int[] order = {FLV, FLAC, WAV, MP4, AMR, PS, OGG, TS, MATROSKA, ADTS, AC3, AC4, MP3,
            AVI, MIDI, JPEG, PNG, WEBP, BMP, HEIF, AVIF};

    public static final class Loader {
        /** Gives an extension extractor's constructor, or null when the extension is not usable. */
        public interface ConstructorSource {
            Constructor flacConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
                    InvocationTargetException;
        }

        private Loader() {
        }
    }

    private AdapterRegistry() {
    }
}
