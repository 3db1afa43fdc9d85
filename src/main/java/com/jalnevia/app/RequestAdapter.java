/*
 * Adapts stored arguments to two callbacks: as a NovelSearchPanel request it fetches JSON either
 * through the panel's API or from a ChapterPrefetcher, and as a TimerPage job it clears a
 * project's entry and closes a dialog. Each method casts the same four untyped fields to its own
 * types.
 */
package com.jalnevia.app;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class RequestAdapter implements TimerPage.Job, NovelSearchPanel.RequestFunction {
    public final Object service;
    public final Object request;
    public final Object key;
    public final Object params;
    public final int index;

    public RequestAdapter(Object service, Object request, Object key, Object params, int index) {
        this.service = service;
        this.request = request;
        this.key = key;
        this.params = params;
        this.index = index;
    }

    @Override
    public final JSONObject request(MainActivity.CancelToken host) throws Exception {
        NovelSearchPanel loader = (NovelSearchPanel) this.service;
        ChapterPrefetcher prefetcher = (ChapterPrefetcher) this.request;
        String key = (String) this.key;
        LocalNovelStore keys = (LocalNovelStore) this.params;
        // With no prefetcher, key and params drive an API request; otherwise only index is used to
        // load a chapter.
        if (prefetcher == null) {
            return loader.requestApi(key, host, keys);
        }
        return prefetcher.loadChapter(this.index, host);
    }

    @Override
    public final void run() {
        TimerPage host = (TimerPage) this.service;
        BooleanSupplier isCurrent = (BooleanSupplier) this.request;
        AppDialog dialog = (AppDialog) this.key;
        ArrayList list = (ArrayList) this.params;
        // Nothing happens if the page is stale or the dialog is no longer active; index must be a
        // valid position in list.
        if (isCurrent.getAsBoolean() && dialog.isActive()) {
            String id = ((ClockTimerData.TimerProject) list.get(this.index)).id;
            host.requireData().updateProject(id, null);
            dialog.dismiss();
        }
    }
}
