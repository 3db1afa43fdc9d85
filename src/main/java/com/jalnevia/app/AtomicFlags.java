/*
 * Holds one process-wide AtomicBoolean, starting false, shared through a static field.
 */
package com.jalnevia.app;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AtomicFlags {

    public static final AtomicBoolean flag = new AtomicBoolean();
}
