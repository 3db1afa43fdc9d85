/*
 * Runs one of two actions on the activity when posted, chosen by the kind given at construction:
 * kind 0 closes the activity with finish, and every other kind calls resumeTable.
 */
package com.jalnevia.app;

public final class ActivityRunnable3 implements Runnable
{
    public final int kind;

    public final DoudizhuUnityActivity activity;

    public ActivityRunnable3(DoudizhuUnityActivity activity, int kind)
    {
        this.kind = kind;

        this.activity = activity;
    }

    @java.lang.Override
    public final void run()
    {
        DoudizhuUnityActivity activity = this.activity;

        switch (kind)
        {
            default:
            {
                activity.resumeTable();
                return;
            }
            case 0:
            {
                activity.finish();
                return;
            }
        }
    }
}
