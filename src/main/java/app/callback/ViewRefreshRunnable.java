/*
 * Defers one of three actions behind a Runnable holding four untyped arguments and an int tag:
 * forwarding a load update, dismissing a dialog and then running a follow-up, or installing a list
 * adapter. The dialog and list branches check at run time that their dialog or view is still live,
 * because the runnable can run after the screen has changed.
 */
package app.callback;

import android.util.Pair;
import android.widget.ListView;

import com.jalnevia.app.AppDialog;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.ListRowAdapter;

import app.source.LoadData;
import app.source.LoadInfo;
import app.source.MediaSource;

import java.util.ArrayList;

public final class ViewRefreshRunnable implements Runnable {
    public final int tag;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ViewRefreshRunnable(final Object first, final Object second, final Object third, final Object fourth, final int tag) {
        this.tag = tag;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        final int tag = this.tag;
        final Object first = this.first;
        final Object second = this.second;
        final Object third = this.third;
        final Object fourth = this.fourth;
        switch (tag) {
            case 0:
                ((SourceList.ForwardingListener)first).outer.listener.onLoadUpdate((Integer)((Pair)second).first, (MediaSource.PeriodId)((Pair)second).second, (LoadInfo)third, (LoadData)fourth);
                break;
            case 1:
                final boolean[] array = (boolean[])first;
                final AppDialog appDialog = (AppDialog)second;
                final MainActivity mainActivity = (MainActivity)third;
                final Runnable runnable = (Runnable)fourth;
                // The flag array is read when this runs, not when it was created, so its current
                // value decides. The follow-up runs only if this call dismisses a still-active
                // dialog on a live activity.
                if (array[0] && appDialog.isActive() && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    appDialog.dismiss();
                    runnable.run();
                    break;
                }
                break;
            default:
                final MainActivity activity = (MainActivity)first;
                final ListView listView = (ListView)second;
                final ArrayList items = (ArrayList)fourth;
                // A list view no longer attached to a window is left untouched.
                if (listView.isAttachedToWindow()) {
                    // a newer list request replaced this one: show an empty list instead
                    if (!((String)third).equals(activity.getLiveSessionId())) {
                        // When the session id no longer matches, the stale items are cleared and
                        // the adapter gets a fresh empty list.
                        items.clear();
                        final ArrayList emptyItems = new ArrayList();
                        listView.setAdapter(new ListRowAdapter(activity, activity, emptyItems, false));
                    } else {
                        listView.setAdapter(new ListRowAdapter(activity, activity, items, false));
                    }
                }
                break;
        }
    }
}
