package com.jalnevia.app;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Boolean check selected by {@code kind}: activity still usable, flag value,
 * no current task, or chapter reader state. */
public final class ConditionSupplier2 implements BooleanSupplier {
    public final int kind; public final Object target;
    public ConditionSupplier2(int kind, Object target) { this.kind = kind; this.target = target; }

    /**
     * Any kind above 2 falls through to the chapter reader check. The target must be of the type
     * its kind expects, or the cast throws.
     */
    @Override public final boolean getAsBoolean() {
        switch (kind) {
            case 0: {
                MainActivity owner = (MainActivity) target;
                // Usable only while uiActive is set and the activity is neither finishing nor
                // destroyed.
                return owner.resumed && !owner.isFinishing() && !owner.isDestroyed();
            }
            case 1: return ((AtomicBoolean) target).get();
            case 2: return ((NovelSearchPanel) target).activity.dialogStack.top() == null;
            default: return ((NovelSearchPanel.ChapterReader) target).isAvailable();
        }
    }
}
