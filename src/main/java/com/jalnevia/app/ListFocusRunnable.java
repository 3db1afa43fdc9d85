/*
 * Deferred task that moves focus to a list row only if the screen is still the one it was posted
 * for. It checks that the focus tracker still holds its generation token, that the same ListView
 * is still the content list, and that screen 11, section 3 is still shown. If the item view is
 * still inside the list it focuses the target found by the holder; otherwise it focuses the item
 * view itself.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ListView;

public final class ListFocusRunnable implements Runnable
{
    public final MainActivity activity;

    public final long token;

    public final ListView listView;

    public final View itemView;

    public final AccessibilityFocusTracker.FocusRestorer holder;

    public ListFocusRunnable(MainActivity activity, long token, ListView listView, View itemView, AccessibilityFocusTracker.FocusRestorer holder)
    {
        this.activity = activity;

        this.token = token;

        this.listView = listView;

        this.itemView = itemView;

        this.holder = holder;
    }

    @java.lang.Override
    public final void run()
    {
        MainActivity owner = activity;

        {
            if (owner.focusTracker.isCurrentGeneration(token) && owner.contentList == listView && owner.currentScreen == 11 && owner.currentSection == 3)
            {
                View child = itemView;

                owner.requestFocusFor(AccessibilityFocusTracker.isAncestor(listView, child) ? holder.findTarget() : child);
            }

            return;
        }
    }
}
