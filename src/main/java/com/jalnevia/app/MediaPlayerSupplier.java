/*
 * Supplies a MediaPlayer for the incoming-call tone, or null when quiet mode is on for the
 * context.
 */
package com.jalnevia.app;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.function.Supplier;

public final class MediaPlayerSupplier implements Supplier {
    public final Context context;

    public MediaPlayerSupplier(MainActivity c) { this.context = c; }

    @Override public Object get() {
        Context ctx = context;
        // Callers must handle null, which comes both from quiet mode and from a failed
        // MediaPlayer.create.
        if (QuietModeHelper.isQuietModeEnabled(ctx)) return null;
                return MediaPlayer.create(ctx, R.raw.incoming_call_tone);
        }
}
