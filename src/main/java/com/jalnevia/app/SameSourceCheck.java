/*
 * Reports whether the current user id and SessionManager.generation still match the values
 * captured at construction.
 */
package com.jalnevia.app;

import android.content.Context;

import java.util.function.BooleanSupplier;

public final class SameSourceCheck implements BooleanSupplier {
    public final int kind;
    public final String expected;
    public final Context context;
    public final long stamp;

    public SameSourceCheck(int kind, long stamp, Context context, String expected) {
        this.kind = kind;
        this.expected = expected;
        this.context = context;
        this.stamp = stamp;
    }

    @Override
    public final boolean getAsBoolean() {
        // Both kinds run the same comparison, so kind does not change the result.
        switch (kind) {
            case 0: {
                String expectedId = expected;
                Context ctx = context;
                long expectedStamp = stamp;
                // expected must be non-null; a null current user id, a different user or any
                // change in the generation makes this false.
                return expectedId.equals(AccountStore.currentUserId(ctx)) && expectedStamp == SessionManager.generation;
            }
            default: {
                String expectedId = expected;
                Context ctx = context;
                long expectedStamp = stamp;
                return expectedId.equals(AccountStore.currentUserId(ctx)) && expectedStamp == SessionManager.generation;
            }
        }
    }
}
