// Stand-in for Media3's extractor made as frame.FrameAdapter() (ExoPlayer), called members only: its
// format's parser is not in this app, so it never claims an input (extractor.UnreadFormatAdapter).
package frame;

public final class FrameAdapter extends extractor.UnreadFormatAdapter {
}
