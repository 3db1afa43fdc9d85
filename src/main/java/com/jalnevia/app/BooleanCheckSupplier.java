/*
 * Puts one of two boolean checks behind BooleanSupplier: kind 0 asks a DiagnosticUploadTask
 * whether it is still current, and any other kind asks a PcmStreamWriter whether it is open.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class BooleanCheckSupplier implements BooleanSupplier {
    public final int kind;
    public final Object target;

    public BooleanCheckSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean getAsBoolean() {
        switch (kind) {
            case 0:
                // The target must match the kind, or the cast throws ClassCastException.
                return ((DiagnosticUploadTask) target).isTaskCurrent();
            default:
                PcmStreamWriter writer = (PcmStreamWriter) target;
                return writer.isOpen();
        }
    }
}
