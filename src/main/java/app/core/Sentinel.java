package app.core;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.ClockTimerData;

import util.memoize.Supplier2;

/**
 * Two small pieces of one group, told apart by the int they are made with:
 * 0 to 2 restores that timer sound slot to the default sound (DeferredTask2 kind 1, the
 * 恢复默认 buttons of the clock's settings tab) as an AccountStore edit; any other value is the
 * marker Memoizers stores in place of a delegate once its value is computed, which is compared by
 * identity and never asked for a value.
 */
@SuppressWarnings("rawtypes")
public final class Sentinel implements AccountStore.StateEditor, Supplier2 {
    public final int kind;

    public Sentinel(int kind) {
        this.kind = kind;
    }

    @Override
    public void edit3(ClockTimerData state) {
        if (kind < 0 || kind >= state.sounds.length) throw new IllegalArgumentException("音效位置无效。");
        // An empty name is the default sound (TimerController and the hints read it that way).
        state.sounds[kind] = "";
    }

    @Override
    public Object supply() {
        // Memoizers checks for the marker before calling its delegate, so reaching here is a bug.
        throw new IllegalStateException("Memoizers sentinel has no value");
    }
}
