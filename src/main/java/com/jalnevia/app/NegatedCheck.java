/*
 * Wraps one engine and a request number as a BooleanSupplier. Kind 0 targets a SpeechEngine, and
 * every other kind targets a XiangqiEngine.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class NegatedCheck implements BooleanSupplier {
    public final int kind;

    public final Object target;

    public final int arg;

    /**
     * The constructor takes arg before kind, the reverse of the field order, so callers must pass
     * them in that order.
     */
    public NegatedCheck(int arg, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    // Negation of the target's isCurrent check for arg.
    @Override
    public final boolean getAsBoolean() {
        int arg = this.arg;
        Object target = this.target;
        switch (kind) {
            default:
                if (!((XiangqiEngine) target).isCurrent(arg)) 
                    break;
                return false;
            case 0:
                if (!((SpeechEngine) target).isCurrent(arg)) 
                    break;
                return false;
        }
        return true;
    }
}
