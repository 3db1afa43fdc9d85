/*
 * Dialog button listener that serves two dialogs, chosen by kind, with its untyped fields cast per
 * branch. Kind 0 builds a ProjectTask from the pressed button and the timer project, and runs it
 * through the page only while the supplier still returns true. Other kinds send a remove action
 * for a favorite's key when both the host and the panel's dialog are still active, and show a
 * failure text if building or sending it throws.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class RemoveFavoriteListener implements DialogInterface.OnClickListener
{
    public final Object owner;

    public final Object guard;

    public final Object payload;

    public final int kind;

    public RemoveFavoriteListener(Object owner, Object guard, Object payload, int kind)
    {
        this.kind = kind;

        this.owner = owner;

        this.guard = guard;

        this.payload = payload;
    }

    @java.lang.Override
    public final void onClick(DialogInterface dialog, int btnId)
    {
        switch (kind)
        {
            default:
            {
                FavoritesPanel panel = (FavoritesPanel) owner;

                MainActivity.ActivityGate host = (MainActivity.ActivityGate) guard;

                JSONObject item = (JSONObject) payload;

                {
                    // Both gates must hold, so a button pressed after leaving the page or closing
                    // the panel sends nothing.
                    if (((MainActivity.ActivityGate) host).isActive() && panel.dialog.isActive())
                    {
                        try
                        {
                            // getString throws when the item has no key, which ends in the same
                            // failure text as a failed sync.
                            panel.sync(new JSONObject().put("action", "remove").put("key", item.getString("key")));
                        }
                        catch (Exception error)
                        {
                            TextSetter.setTextIfChanged(panel.statusView, "取消失败，请重试。");
                        }
                    }

                    return;
                }
            }
            case 0:
            {
                TimerPage page = (TimerPage) owner;

                BooleanSupplier keepCurrent = (BooleanSupplier) guard;

                ClockTimerData.TimerProject entry = (ClockTimerData.TimerProject) payload;

                {
                    app.callbacks.ProjectTask task = new app.callbacks.ProjectTask(btnId, 1, page, keepCurrent, entry);

                    if (keepCurrent.getAsBoolean())
                    {
                        page.runGuarded(task);
                    }

                    return;
                }
            }
        }
    }
}
