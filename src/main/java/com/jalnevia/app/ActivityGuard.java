/*
 * A BooleanSupplier that holds a snapshot of a page's state. It returns true only while the page's
 * counter at the given slot still equals the captured value, the activity is still alive, and the
 * user-and-session tag has not changed.
 */
package com.jalnevia.app;

import java.util.function.BooleanSupplier;

/** 后台任务回到主线程前确认计数、页面与账号都未变化。 */
public final class ActivityGuard implements BooleanSupplier {
    public final TimerPage host;
    public final int expected, slot;
    public final String tag;

    public ActivityGuard(TimerPage host, int expected, int slot, String tag) {
        this.host = host; this.expected = expected; this.slot = slot; this.tag = tag;
    }

    @Override
    public boolean getAsBoolean() {
        TimerPage host = this.host;
        int expected = this.expected;
        int slot = this.slot;
        String tag = this.tag;
        // The tag is rebuilt as current user id, then ':', then the session generation. A logout,
        // an account switch or a new generation makes the check fail.
        return expected == host.soundStates.get(slot) && !host.activity.isFinishing()
                && !host.activity.isDestroyed() && tag.equals(
                        AccountStore.currentUserId(host.activity) + ':' + SessionManager.generation);
    }
}
