/*
 * Applies an integer picked in a settings dialog: mode 0 stores the mobile-data playback setting
 * and then runs a callback, and any other mode changes the speech rate index.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class SettingSaveConsumer
implements IntConsumer {
    public final int variant;
    public final Object other;
    public final Object other2;

    public SettingSaveConsumer(Object other, Object object, int variant) {
        this.variant = variant;
        this.other = other;
        this.other2 = object;
    }

    @Override
    public final void accept(int value) {
        switch (this.variant) {
            case 0: {
                boolean ok2;
                MainActivity activity = (MainActivity)this.other;
                Runnable callback = (Runnable)this.other2;
                // Only 0 through 3 are stored, using commit so the outcome is known; an
                // out-of-range value counts as a failure and shows the error message.
                ok2 = value < 0 || value > 3 ? false : activity.getSharedPreferences("jalnevia_settings", 0).edit().putInt("mobile_data_playback", value).commit();
                if (!ok2) {
                    TextSetter.showMessage(activity, "设置保存失败，请重试。");
                }
                // The callback runs whether or not the value was saved.
                callback.run();
                return;
            }
            default: {
                BooleanSupplier condition = (BooleanSupplier)this.other;
                SpeechEngine engine = (SpeechEngine)this.other2;
                // Speech is stopped before the new rate index is stored, and nothing happens when
                // the condition is false; the value is not range-checked here.
                if (condition.getAsBoolean()) {
                    engine.stopSpeech();
                    engine.prefs.edit().putInt("rate_multiplier_index", value).apply();
                }
                return;
            }
        }
    }
}
