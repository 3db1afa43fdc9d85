/*
 * Fetches the Fanqie audiobook category list on a background thread and shows it in a category
 * dialog on the UI thread. doInBackground stores any exception in error and returns an empty list,
 * so onPostExecute can toast the message. Results are dropped if the tab is no longer the active
 * request.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import java.net.URLEncoder;

public final class FanqieCategoryLoader extends AsyncTask {
    public final MainActivity activity;
    public final int tab;
    public final long requestToken;
    public Throwable error;
    public FanqieCategoryLoader(MainActivity activity, int tab, long requestToken) { this.activity = activity; this.tab = tab; this.requestToken = requestToken; }
    @Override public final Object doInBackground(Object[] v) { try { return MainActivity.ApiClient.parseResultList(MainActivity.ApiClient.execute(MainActivity.ApiClient.buildRequest("type=fanqie_categories&tab=" + URLEncoder.encode("听书", "UTF-8")), "", null), "fanqie", "album"); } catch (Throwable t) { error = t; return new java.util.ArrayList<>(); } }
    @Override public final void onPostExecute(Object result) {
        java.util.ArrayList<?> c = (java.util.ArrayList<?>) result;
        String tag = MainActivity.TAG;
        MainActivity a = activity; int tab = this.tab;
        // Checked before the error toast, so a stale tab shows neither a toast nor a dialog.
        if (!a.isActiveRequest(tab)) return;
        if (error != null || c == null || c.size() == 0) { a.showToast("番茄听书分类读取失败：" + MainActivity.orDefault(error == null ? "" : error.getMessage(), "请稍后重试")); return; }
        long requestToken = this.requestToken; if (!a.isActiveRequest(tab) || c.isEmpty()) return;
        a.showCategoryDialog("番茄真人听书分类", (java.util.ArrayList)c, "当前暂无真人听书分类。", requestToken);
    }
}
