/*
 * Watches for the system's audio-becoming-noisy broadcast and hands it to a NoisyListener. The
 * receiver's handler runs on the receiver looper, and on a match the receiver posts a DelayedTask
 * of kind 0 wrapping itself. unregister posts a TaskRunnable of kind 0 on the other handler, which
 * removes the receiver from the application context.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.core.PlaybackClock;
import app.core.HandlerWrapper;

public final class BecomingNoisyHandler {
    public final BecomingNoisyReceiver receiver;
    public final HandlerWrapper handler;
    public final Context context;
    public boolean registered;

    public BecomingNoisyHandler(Context context, Looper looper, Looper receiverLooper, NoisyListener callback, PlaybackClock handlerFactory) {
        // The application context keeps the receiver independent of any single activity's
        // lifetime.
        this.context = context.getApplicationContext();
        this.handler = handlerFactory.createHandler(looper, null);
        this.receiver = new BecomingNoisyReceiver(handlerFactory.createHandler(receiverLooper, null), callback);
    }

    public final class BecomingNoisyReceiver extends BroadcastReceiver {
        public final HandlerWrapper handler;
        public final NoisyListener listener;

        public BecomingNoisyReceiver(HandlerWrapper handlerWrapper, NoisyListener callback) {
            this.handler = handlerWrapper;
            this.listener = callback;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
                this.handler.post(new DelayedTask(0, this));
            }
        }
    }

    @SuppressLint({"UnprotectedReceiver"})
    public final void unregister() {
        if (this.registered) {
            this.handler.post(new TaskRunnable(0, this));
            // Cleared at once, before the posted task runs, so a second call posts nothing.
            this.registered = false;
        }
    }

    /** The player side that pauses when the headphones are pulled out. */
    public interface NoisyListener {
        void onAudioBecomingNoisy();
    }
}
