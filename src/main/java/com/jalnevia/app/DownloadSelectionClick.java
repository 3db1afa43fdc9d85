/*
 * Dialog click listener that turns a multi-choice list into a download. It keeps the checked items
 * that are playable and shows a toast if none remain. When none of them is preferred it starts the
 * download directly. Otherwise it opens a quality picker for the first preferred item, with a
 * BatchQualityCallback over the whole batch.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class DownloadSelectionClick implements DialogInterface.OnClickListener
{
	public final MainActivity activity;
	public final ArrayList<MainActivity.SongInfo> items;
	public final boolean[] checked;
	public final MainActivity.SongInfo callback;
	public DownloadSelectionClick(MainActivity activity, ArrayList<MainActivity.SongInfo> items, boolean[] checked, MainActivity.SongInfo callback)
	{
		this.activity = activity;
		this.items = items;
		this.checked = checked;
		this.callback = callback;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		MainActivity activity = this.activity;
		ArrayList<MainActivity.SongInfo> items = new ArrayList<MainActivity.SongInfo>();

		// Walks only as far as the shorter of the item list and the checked array, so lengths that
		// differ cannot throw. For example, 5 items and 3 flags consider only the first 3. If
		// either is null, the selection stays empty.
		if (this.items != null && checked != null)
			for (int i = 0; i < this.items.size() && i < checked.length; i++)
				if (checked[i] && MainActivity.isPlayable(this.items.get(i)))
					items.add(this.items.get(i));

		if (items.size() == 0)
		{
			activity.showToast("没有选中要下载的" + MainActivity.mediaTypeName(activity.mediaType) + "。");
			return;
		}

		boolean hasPref = false;

		for (int prefIndex = 0; prefIndex < items.size() && !hasPref; prefIndex++)
			if (MainActivity.isPreferred(items.get(prefIndex)))
				hasPref = true;

		if (!hasPref)
		{
			activity.startDownload(items, null, callback);
			return;
		}

		MainActivity.SongInfo targetItem = null;

		for (int index = 0; index < items.size() && targetItem == null; index++)
		{
			MainActivity.SongInfo item = items.get(index);

			if (MainActivity.isPreferred(item))
				targetItem = item;
		}

		if (targetItem == null && items.size() != 0)
			targetItem = items.get(0);

		activity.showPickDialog(targetItem, new BatchQualityCallback(activity, items));
	}
}
