/*
 * Loads the private online-TV catalog for one tab and source on whichever thread runs it, then
 * always reports to onPrivateCatalogLoaded with either the catalog or the exception, logging a
 * failure first.
 */
package com.jalnevia.app;

public final class OnlineTvCatalogTask implements Runnable {
    public final MainActivity activity;
    public final int tabId;
    public final String source;

    public OnlineTvCatalogTask(int tabId, MainActivity activity, String source) {
        this.activity = activity;
        this.tabId = tabId;
        this.source = source;
    }

    @Override
    public final void run() {
        MainActivity.CatalogView catalog = null;
        Exception error = null;
        try {
            // On failure catalog stays null, so the callback gets a null catalog and a non-null
            // error.
            catalog = MainActivity.loadPrivateCatalog(tabId, activity, source);
        } catch (Exception exception) {
            error = exception;
            MainActivity.logEvent(activity, "online_tv_private_catalog_failed",
                    "error=" + MainActivity.describeError(error));
        }
        activity.onPrivateCatalogLoaded(tabId, source, catalog, error);
    }
}
