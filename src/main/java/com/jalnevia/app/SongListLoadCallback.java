/*
 * Handles one loaded page of a novel's chapter list: parsed items are appended to the shared songs
 * list, the list view is rebound and the count label updated. It then hands over to
 * ChapterRestoreCallback, fed either the cached JSON at once or an async fetch's result.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class SongListLoadCallback implements NovelSearchPanel.JsonConsumer {
	public final NovelSearchPanel owner; public final ArrayList songs;
	public final ListView listView; public final TextView countView; public final String query;
	public final NovelSearchPanel.NovelItem chapter; public final JSONObject extra;
	public final AppDialog context; public final Button loadMoreButton;
	public SongListLoadCallback(NovelSearchPanel songFormatDialog, ArrayList arrayList, ListView listView, TextView textView, String str, NovelSearchPanel.NovelItem fol, JSONObject parseStringWrapper, AppDialog activity, Button button) { owner = songFormatDialog; songs = arrayList; this.listView = listView; countView = textView; query = str; chapter = fol; extra = parseStringWrapper; context = activity; loadMoreButton = button; }
	@Override
	public final void accept(JSONObject parseStringWrapper) throws JSONException {
		String keyword = query; NovelSearchPanel.NovelItem selectedSong = chapter; JSONObject cacheJson = extra; AppDialog activity = context;
		ArrayList<NovelSearchPanel.NovelItem> items = NovelSearchPanel.parseItems(parseStringWrapper);
		// songs accumulates across calls, so two pages of 50 show 共50章 and then 共100章.
		songs.addAll(items);
		StyledListAdapter sjgArrayAdapter = owner.createAdapter(songs);
		listView.setAdapter(sjgArrayAdapter);
		TextSetter.setTextIfChanged(countView, "共" + songs.size() + "章");
		if (!songs.isEmpty()) {
			// Runs on every call, so loading another page also jumps back to the first row.
			listView.setSelection(0);
		}
		ChapterRestoreCallback restoreCallback = new ChapterRestoreCallback(owner, songs, listView, keyword, selectedSong, cacheJson, countView);
		if (cacheJson != null) {
			// loadGeneration is bumped before a cached restore, which skips the fetch entirely.
			owner.loadGeneration += 1;
			restoreCallback.accept(cacheJson);
		} else owner.fetchAsync(keyword, selectedSong, activity, countView, new ErrorCallback(1, loadMoreButton), restoreCallback);
	}
}
