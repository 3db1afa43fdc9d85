/*
 * An IntConsumer that ignores every value, for callers that need a callback which does nothing.
 */
package com.jalnevia.app;

import java.util.function.IntConsumer;

public final class NoOpIntConsumer implements IntConsumer {
    @Override
    public final void accept(int n) {
    }
}
