// Stand-in for Media3's extractor made as packet.PacketAdapter() (ExoPlayer), called members only: its
// format's parser is not in this app, so it never claims an input (extractor.UnreadFormatAdapter).
package packet;

public final class PacketAdapter extends extractor.UnreadFormatAdapter {
}
