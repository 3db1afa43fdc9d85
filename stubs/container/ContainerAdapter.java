// Stand-in for Media3's extractor made as container.ContainerAdapter(flags, subtitle parser factory) (ExoPlayer),
// called members only: its format's parser is not in this app, so it never claims an input
// (extractor.UnreadFormatAdapter).
package container;

public final class ContainerAdapter extends extractor.UnreadFormatAdapter {
    public final int flags;
    public final cue.CueParser.Factory subtitleParserFactory;

    public ContainerAdapter(int flags, cue.CueParser.Factory subtitleParserFactory) {
        this.flags = flags;
        this.subtitleParserFactory = subtitleParserFactory;
    }
}
