// Stand-in for Media3's ResultInfo (ExoPlayer), called members only.
// What a listener event reports when it ends: the tree's lambda group hands it to the analytics
// listener (app.callbacks.b_2.onResult) and reads its code.
package app.media;

public final class ResultInfo {
    public final int code;

    public ResultInfo(int code) {
        this.code = code;
    }
}
