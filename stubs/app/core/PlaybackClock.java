// Stand-in for Media3's Clock (androidx.media3.common.util.Clock), DEFAULT being its SystemClock:
// the times playback code reads and the handlers it posts through, so a test may put its own.
package app.core;

import android.os.Handler;
import android.os.Looper;

public interface PlaybackClock {
    PlaybackClock DEFAULT = new PlaybackClock() {
        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public long elapsedRealtime() {
            return android.os.SystemClock.elapsedRealtime();
        }

        @Override
        public long uptimeMillis() {
            return android.os.SystemClock.uptimeMillis();
        }

        @Override
        public long nanoTime() {
            return System.nanoTime();
        }

        @Override
        public HandlerWrapper createHandler(Looper looper, Handler.Callback callback) {
            return new DefaultHandlerWrapper(new Handler(looper, callback));
        }
    };

    long currentTimeMillis();

    long elapsedRealtime();

    long uptimeMillis();

    long nanoTime();

    HandlerWrapper createHandler(Looper looper, Handler.Callback callback);
}
