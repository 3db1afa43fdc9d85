// Stand-in for Media3's extractor made as source.SourceAdapter() (ExoPlayer), called members only: its
// format's parser is not in this app, so it never claims an input (extractor.UnreadFormatAdapter).
package source;

public final class SourceAdapter extends extractor.UnreadFormatAdapter {
}
