/*
 * Adapts MainActivity.Checker to BooleanSupplier: getAsBoolean returns checker.check() for every
 * kind value, so kind does not change the result.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class BooleanCheck implements java.util.function.BooleanSupplier {
    public final int kind;
    public final MainActivity.Checker checker;
    public BooleanCheck(MainActivity.Checker checker, int kind) { this.kind = kind; this.checker = checker; }
    @Override public final boolean getAsBoolean() { 
        MainActivity.Checker checker = this.checker;
        switch(kind) {
          case 0: return checker.check();
          default:
return checker.check(); }
    }
}
