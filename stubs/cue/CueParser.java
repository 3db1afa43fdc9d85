// Stand-in for Media3's SubtitleParser (ExoPlayer), called members only.
package cue;

public interface CueParser {
    /** Makes subtitle parsers for the extractors that are handed one. */
    interface Factory {
        // Media3's Factory.UNSUPPORTED: this app parses no subtitle format inside an extractor, so
        // an extractor given this factory emits subtitle data as it is.
        Factory DEFAULT = new Factory() {
        };
    }
}
