// Stand-in for Media3's LoadEventInfo (androidx.media3.exoplayer.source.LoadEventInfo): which
// address a load read and how much of it. The tree only passes it on to listeners and reads none
// of its fields, so the stand-in has none.
package app.source;

public final class LoadInfo {
}
