// Stand-in for Media3's ExoPlaybackException: a PlaybackException with where it came from
// (0 source, 1 renderer, 2 unexpected, 3 remote).
package app.callback;

import media.CodeException;

public final class PlaybackError extends CodeException {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;
    public static final int TYPE_REMOTE = 3;

    public final int type;

    public PlaybackError(int type, Throwable cause, int errorCode) {
        super(type == TYPE_SOURCE ? "Source error" : type == TYPE_RENDERER ? "Renderer error"
                : type == TYPE_REMOTE ? "Remote error" : "Unexpected runtime error", cause, errorCode);
        this.type = type;
    }
}
