// Stand-in for Media3's extractor made as sample.SampleAdapter() (ExoPlayer), called members only: its
// format's parser is not in this app, so it never claims an input (extractor.UnreadFormatAdapter).
package sample;

public final class SampleAdapter extends extractor.UnreadFormatAdapter {
}
