/*
 * Item click listener with two modes chosen by kind. Kind 0 opens the ListenItem at the clicked
 * position. Any other kind records the position in a one-element array and enables a button.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.ArrayList;

public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public ItemClickListener(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
	public final void onItemClick(AdapterView p, View v, int position, long id) {
		switch (kind) {
			case 0: {
				MainActivity activity = (MainActivity) target;
				ArrayList<MainActivity.ListenItem> items = (ArrayList<MainActivity.ListenItem>) extra;
				String tag = MainActivity.TAG;
				activity.getClass();
				// Positions past the end of the captured list are ignored.
				if (position < items.size()) activity.openListenItem(items.get(position));
				break;
			}
			default: {
				int[] selected = (int[]) target;
				Button button = (Button) extra;
				String tag = MainActivity.TAG;
				// The array holds the latest choice for whoever created it; the button becomes
				// usable once any row has been picked.
				selected[0] = position;
				button.setEnabled(true);
				break;
			}
		}
	}
}
