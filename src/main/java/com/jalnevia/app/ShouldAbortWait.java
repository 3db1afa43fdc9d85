/*
 * Reports true once the caller's request is outdated. It compares the captured serial and session
 * with activity.requestSerial and SessionManager.generation, and it also reports true when the
 * current thread is interrupted.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class ShouldAbortWait implements BooleanSupplier {
                    public final MainActivity activity;
                    public final int serial;
                    public final long session;

                    public ShouldAbortWait(MainActivity activity, int serial, long session) {
                        this.activity = activity;
                        this.serial = serial;
                        this.session = session;
                    }

                    @Override
                    public final boolean getAsBoolean() {
                        // isInterrupted leaves the interrupt flag set, so code that checks it
                        // afterwards still sees it.
                        return serial != activity.requestSerial || session != SessionManager.generation
                                || Thread.currentThread().isInterrupted();
                    }
                }
