/*
 * Save button of the site-order dialog. It does nothing once the dialog is inactive, and it only
 * dismisses the dialog if the signed-in user or the session generation has changed since it
 * opened. Otherwise it merges the two parts of the sort state and, if the result differs from the
 * opening order, queues it as the pending music or video order. A failure shows a retry toast and
 * leaves the dialog open.
 */
package com.jalnevia.app;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import app.callback.FormatHolder;

public final class SortSaveClick implements View.OnClickListener
{
	public final MainActivity activity;
	public final AppDialog dialog;
	public final String account;
	public final long revision;
	public final String[] order;
	public final FormatHolder sortState;
	public final boolean isMusic;
	public SortSaveClick(MainActivity activity, AppDialog dialog, String account, long revision, String[] order, FormatHolder sortState, boolean isMusic)
	{
		this.activity = activity;
		this.dialog = dialog;
		this.account = account;
		this.revision = revision;
		this.order = order;
		this.sortState = sortState;
		this.isMusic = isMusic;
	}

	@Override
	public final void onClick(View view)
	{
		MainActivity activity = this.activity;
		AppDialog dialog = this.dialog;
		String account = this.account;
		long revision = this.revision;
		String[] order = this.order;
		FormatHolder sortState = this.sortState;
		boolean isMusic = this.isMusic;

		if (!dialog.isActive())
			return;

		if (!account.equals(AccountStore.currentUserId(activity)) || revision != SessionManager.generation)
		{
			dialog.dismiss();
			return;
		}

		try
		{
			// An unchanged order skips storage but still reports success below.
			boolean changed = !Arrays.equals(order, FormatHolder.mergeArrays((String[]) sortState.first, ((ArrayList<String>) sortState.second).toArray(new String[0])));

			if (changed)
			{
				SourceOrderStore store = activity.getSourceOrderStore();
				String type = isMusic ? "music" : "video";
				String[] merged = FormatHolder.mergeArrays((String[]) sortState.first, ((ArrayList<String>) sortState.second).toArray(new String[0]));

				// Load, add and save run as one step under SourceOrderStore.lock. Any storage
				// failure is rethrown through storageError, so the outer catch shows the retry
				// toast.
				synchronized (SourceOrderStore.lock)
				{
					try
					{
						JSONObject root = store.load();
						SourceOrderStore.addPendingOrder(root, type, merged);
						store.save(root);
					}

					catch (Exception e)
					{
						throw SourceOrderStore.storageError(e);
					}
				}
			}
		}

		catch (Exception e)
		{
			activity.showToast("排序保存失败，请重试。");
			return;
		}

		activity.refreshSortView(false);
		dialog.dismiss();
		activity.showToast("站点排序已保存。");
	}
}
