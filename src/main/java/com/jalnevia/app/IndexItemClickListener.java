/*
 * Forwards each list item click to MainActivity.selectIndexItem with the clicked position,
 * ignoring the view and row id.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

public final class IndexItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;

    public IndexItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> p, View v, int position, long id) {
        String tag = MainActivity.TAG;
        activity.selectIndexItem(position);
    }
}
