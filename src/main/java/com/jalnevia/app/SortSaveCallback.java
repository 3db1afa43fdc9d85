/*
 * Completion callback for saving a playlist sort. An empty sortName closes the dialog and runs
 * onDone, otherwise the reply is applied through applyPlaylistResult. Either path ends with a
 * saved toast while the host is active.
 */
package com.jalnevia.app;

import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * indexHolder[0] is read when the reply arrives, not when the callback is built; an inactive
 * dialog or a false apply result returns before the toast.
 */
public final class SortSaveCallback implements PlaylistApi.ResultCallback { public final PlaylistApi owner; public final String sortName; public final AppDialog dialog; public final Runnable onDone; public final TextView statusView; public final int[] indexHolder; public SortSaveCallback(PlaylistApi playlistSynchronizer, String str, AppDialog alertDialogHelper, Runnable runnable, TextView textView, int[] iArr) { owner = playlistSynchronizer; sortName = str; dialog = alertDialogHelper; onDone = runnable; statusView = textView; indexHolder = iArr; } @Override public final void accept(JSONObject parseStringWrapper) throws JSONException { AppDialog activity = dialog; TextView textView = statusView; PlaylistApi playlistSynchronizer = owner; String str = sortName; if (str.isEmpty()) { if (!activity.isActive()) return; activity.dismiss(); Runnable runnable = onDone; if (runnable != null) runnable.run(); } else if (!playlistSynchronizer.applyPlaylistResult(indexHolder[0], textView, activity, str, parseStringWrapper)) return; if (((MainActivity.MenuHost) playlistSynchronizer.host).isActive()) TextSetter.showMessage(playlistSynchronizer.context, "排序已保存。"); } }
