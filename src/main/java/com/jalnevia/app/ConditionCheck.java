/*
 * Captures a snapshot of state and exposes it as a BooleanSupplier that later reports whether that
 * snapshot still matches live state. The constructor used fixes kind: 0 for a MainActivity check
 * and 1 for a NovelSearchPanel check. Both branches compare against the shared
 * SessionManager.generation, so once the generation changes, every earlier supplier returns false.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

public final class ConditionCheck implements BooleanSupplier {
    /**
     * Selects the branch in getAsBoolean; any value other than 0 takes the panel branch.
     */
    public final int kind;
    public final Object target;
    public final String account;
    public final long version;
    public final Object expected;

    public ConditionCheck(long version, MainActivity target, String account, String expected) {
        this.kind = 0;
        this.target = target;
        this.account = account;
        this.version = version;
        this.expected = expected;
    }

    public ConditionCheck(NovelSearchPanel target, AppDialog expected, String account, long version) {
        this.kind = 1;
        this.target = target;
        this.expected = expected;
        this.account = account;
        this.version = version;
    }

    @Override
    public boolean getAsBoolean() {
        int kind = this.kind;
        boolean value = false;
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                String account = this.account;
                long version = this.version;
                String expected = (String) this.expected;
                // All five conditions must hold: the activity is neither finishing nor destroyed,
                // the signed-in user is the same, the generation is the same and the stream key is
                // unchanged. For example, a generation that moved from 4 to 5 after capture yields
                // false.
                if (activity.isFinishing() == false
                        && activity.isDestroyed() == false
                        && account.equals(AccountStore.currentUserId(activity))
                        && version == SessionManager.generation
                        && expected.equals(activity.currentStreamKey)) {
                    value = true;
                }
                break;
            }
            default: {
                NovelSearchPanel panel = (NovelSearchPanel) this.target;
                AppDialog expected = (AppDialog) this.expected;
                String account = this.account;
                long version = this.version;
                // This is an identity comparison, so the captured dialog itself, and not an equal
                // one, must still be on top of the activity's dialog stack.
                if (panel.activity.dialogStack.top() == expected
                        && account.equals(ReadProgressStore.currentUserId(panel.activity))
                        && version == SessionManager.generation) {
                    value = true;
                }
                break;
            }
        }
        return value;
    }
}
