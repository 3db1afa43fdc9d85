/*
 * Wraps one IOException as the cause of a separate IOException subtype.
 */
package com.jalnevia.app;

import java.io.IOException;

public final class WrappedIoException extends IOException {
    public WrappedIoException(IOException e) {
        super(e);
    }
}
