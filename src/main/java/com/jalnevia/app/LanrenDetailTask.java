/*
 * Fetches a work's details in the background and shows them in a dialog, but only if the screen
 * that asked is still showing. doInBackground turns the API reply into a text of name, singer and
 * description, or into an error message. onPostExecute checks the request sequence, section,
 * screen mode and album source before displaying it.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import org.json.JSONObject;

public final class LanrenDetailTask extends AsyncTask {
    public final MainActivity activity;
    public final String workId;
    public final int requestSeq;
    public final int mode;

    public LanrenDetailTask(MainActivity mainActivity, String str, int i, int i2) {
        this.activity = mainActivity;
        this.workId = str;
        this.requestSeq = i;
        this.mode = i2;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        String str = "\n\n";
        String str2 = "";
        String result;
        try {
            String str3 = "type=lanren_detail&id=";
            // A failed fetch, bad JSON or a missing data object all land in the catch and become
            // the error text instead of the details.
            JSONObject json = new JSONObject(MainActivity.ApiClient.fetch(str3 + workId, str2, null));
            json = json.getJSONObject("data");
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append(json.optString("name"));
            stringBuilder2.append("\n");
            stringBuilder2.append(json.optString("singer"));
            stringBuilder2.append(str);
            stringBuilder2.append(json.optString("description", "暂无简介"));
            result = stringBuilder2.toString();
        } catch (Exception e) {
            String message = e.getMessage();
            String str4 = MainActivity.ApiClient.BASE_URL;
            if (message != null) {
                str2 = message;
            }
            result = "读取作品资料失败：".concat(str2);
        }
        return result;
    }

    @Override
    public final void onPostExecute(Object obj) {
        String str = (String) obj;
        // A stale result is dropped: a newer request changes detailRequestSeq, and leaving section
        // 3, changing mode or a non-lanren album also stop the dialog.
        if (requestSeq == activity.detailRequestSeq && activity.currentSection == 3 && activity.currentScreen == mode && "lanren".equals(MainActivity.normalizeSource(activity.currentAlbum == null ? "" : activity.currentAlbum.source))) {
            ai.onnxruntime.b_2.c(activity, activity, "作品资料", str).setPositiveButton("关闭", null).show();
        }
    }
}
