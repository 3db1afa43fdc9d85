/*
 * Previous-page click handler for a category listing.
 */
package com.jalnevia.app;

import android.view.View;

public final class PrevPageClick implements View.OnClickListener
{
	public final MainActivity activity;
	public PrevPageClick(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		MainActivity activity = this.activity;

		// Page 1, an empty category id or an empty filter all count as the first page. Otherwise,
		// for example, page 3 loads page 2.
		if (activity.currentPage <= 1 || activity.categoryId.length() == 0 || MainActivity.isEmptyFilter(activity.filterKey))
		{
			activity.showToast("已经是第一页。");
			return;
		}

		activity.loadCategoryPage(Math.max(1, activity.currentPage - 1), true);
	}
}
