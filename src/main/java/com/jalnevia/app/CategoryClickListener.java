/*
 * Handles a tap on a category list item by reloading the category catalog and opening a dialog of
 * the playlists filed under that category.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class CategoryClickListener implements android.content.DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String[] items;

    public CategoryClickListener(MainActivity activity, String[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Out-of-range indexes are ignored, including the negative values Android passes for
        // dialog buttons.
        if (which >= 0 && which < this.items.length) {
            String category = this.items[which];
            MainActivity activity = this.activity;
            // The catalog is reloaded on every tap, so the lookup below never uses an older cached
            // copy.
            activity.categoryCatalog = activity.loadCategoryCatalog();
            // A null category becomes an empty string before trimming, so playlistsForCategory
            // never receives null.
            String text = MainActivity.valueOrDefault(category, "").trim();
            String title = ai.onnxruntime.a_2.g("分类推荐：", text);
            ArrayList playlists = MainActivity.playlistsForCategory(activity.categoryCatalog, text);
            AccessibilityFocusTracker tracker = activity.focusTracker;
            tracker.bumpGeneration();
            activity.showCategoryDialog(title, playlists, "当前分类暂无可用的平台歌单。", tracker.isFirstFocus);
        }
    }
}
