/*
 * Reports whether a captured context is still valid, with two variants chosen by kind. Both
 * require the stored user id to equal the current user's id and the stored version to equal
 * SessionManager.generation. So a change of user or a new generation makes the check fail. key
 * must be non-null, since equals is called on it.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;

public final class StateValidator implements BooleanSupplier {
    public final int kind;
    public final Object first;
    public final Object second;
    public final String key;
    public final long version;

    public StateValidator(Object obj, Object obj2, String str, long j, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.key = str;
        this.version = j;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.first;
                View view = (LinearLayout) this.second;
                String str = this.key;
                long k = this.version;
                // Kind 0 also needs the list not to be loading and the captured layout to still be
                // the activity's content root. That layout must sit under the window's decor view,
                // and the activity must be neither finishing nor destroyed.
                if (!mainActivity.listLoading && view != null && mainActivity.contentRoot == view && view.getRootView() == mainActivity.getWindow().getDecorView() && !mainActivity.isFinishing() && !mainActivity.isDestroyed()
                    && str.equals(AccountStore.currentUserId(mainActivity)) && k == SessionManager.generation) {
                    return true;
                }
                return false;
            default:
                NovelSearchPanel novelSearchPanel = (NovelSearchPanel) this.first;
                AppDialog appDialog = (AppDialog) this.second;
                String str2 = this.key;
                long k2 = this.version;
                // Kind 1 also needs the captured dialog to still be the top of the dialog stack.
                if (novelSearchPanel.activity.dialogStack.top() == appDialog
                        && str2.equals(ReadProgressStore.currentUserId(novelSearchPanel.activity))
                        && k2 == SessionManager.generation) {
                    return true;
                }
                return false;
        }
    }
}
