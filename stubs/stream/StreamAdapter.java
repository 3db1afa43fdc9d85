// Stand-in for Media3's extractor made as stream.StreamAdapter(flags, subtitle parser factory) (ExoPlayer),
// called members only: its format's parser is not in this app, so it never claims an input
// (extractor.UnreadFormatAdapter).
package stream;

public final class StreamAdapter extends extractor.UnreadFormatAdapter {
    public final int flags;
    public final cue.CueParser.Factory subtitleParserFactory;

    public StreamAdapter(int flags, cue.CueParser.Factory subtitleParserFactory) {
        this.flags = flags;
        this.subtitleParserFactory = subtitleParserFactory;
    }
}
