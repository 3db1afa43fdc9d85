// Stand-in for Media3's MediaLoadData (androidx.media3.exoplayer.source.MediaLoadData): what a
// load was for. The tree only passes it on to listeners and reads none of its fields, so the
// stand-in has none.
package app.source;

public final class LoadData {
}
