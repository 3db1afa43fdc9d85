/*
 * Supplies a boolean that is false for every value of kind; the stored kind never changes what
 * getAsBoolean returns.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class AlwaysFalseSupplier implements BooleanSupplier {
    public final int kind;

    public AlwaysFalseSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean getAsBoolean() {
        return switch (this.kind) {
            case 0 -> false;
            default -> false;
        };
    }
}
