/*
 * A BooleanSupplier whose answer depends only on kind: 1 gives true, while 0 and every other value
 * give false.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class FlagSupplier implements BooleanSupplier {
    public final int kind;

    public FlagSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean getAsBoolean() {
        switch (kind) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return false;
        }
    }
}
