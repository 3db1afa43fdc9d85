/*
 * Runs an AI analysis request for a song off the main thread and shows the text in a dialog. The
 * background step checks the panel for cancellation between stages, gets an auth token, tries to
 * fetch a music cookie, then sends the request. Any failure is stored in error and an empty string
 * is returned, so onPostExecute reports it on the UI thread. onPostExecute and onCancelled clear
 * the activity's task and target fields only while they still point at this task, and requestId
 * must equal activity.aiAnalysisRequestId for any result to be shown.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public final class AiAnalysisTask extends AsyncTask<Void, Void, String> {
    public final MainActivity activity;
    public final MainActivity.ReaderHost panel;
    public final MainActivity.Account account;
    public final MainActivity.SongInfo song;
    public final JSONObject request;
    public final int requestId;
    public Throwable error;
    public AiAnalysisTask(MainActivity activity, MainActivity.ReaderHost panel, MainActivity.Account account, MainActivity.SongInfo song, JSONObject request, int requestId) {
        this.activity = activity; this.panel = panel; this.account = account; this.song = song; this.request = request; this.requestId = requestId;
    }
    @Override public final String doInBackground(Void... unused) {
        try {
            MainActivity.ReaderHost panel = this.panel;
            panel.checkCancelled();
            String cookie = activity.getAuthToken(account);
            panel.checkCancelled();
            String musicCookie = "";
            // The music cookie is optional: any failure fetching it is swallowed and the request
            // goes ahead with the empty default.
            try { musicCookie = activity.fetchMusicCookie(song, panel, 8); } catch (Throwable ignored) {}
            panel.checkCancelled();
            JSONObject response = MainActivity.ApiClient.requestAiAnalysis(cookie, song, musicCookie, request, panel);
            // The analysis field is preferred; content is used only when analysis is absent, and
            // text only when both are absent. A present but empty field yields an empty result and
            // the exception below.
            String analysis = MainActivity.textOrDefault(response.optString("analysis", response.optString("content", response.optString("text", ""))), "").trim();
            if (analysis.length() == 0) throw new RuntimeException("服务器没有返回 AI 分析内容");
            return analysis;
        } catch (Throwable e) { error = e; return ""; }
    }
    @Override public final void onPostExecute(String analysis) {
        // Only this task's own bookkeeping is cleared, so a newer task already stored in
        // aiAnalysisTask keeps its fields.
        if (activity.aiAnalysisTask == this) {
            activity.aiAnalysisTask = null;
            activity.aiAnalysisTarget = null;
        }
        // A superseded request returns before any state refresh or UI.
        if (requestId != activity.aiAnalysisRequestId) return;
        activity.refreshAiAnalysisState();
        // When the account has changed since the request, neither the error nor the result is
        // shown.
        if (!activity.isAccountCurrent(account)) return;
        if (error != null) {
            activity.refreshAiAnalysisState();
            String message = "AI分析失败：" + MainActivity.textOrDefault(error.getMessage(), "请稍后重试");
            ai.onnxruntime.b_2.c(activity, activity, "AI分析", message)
                    .setPositiveButton("确定", null).show();
            activity.showMessage(message);
            return;
        }
        String value = MainActivity.textOrDefault(analysis, "").trim();
        activity.refreshAiAnalysisState();
        if (value.length() == 0) { activity.showMessage("服务器没有返回 AI 分析内容。"); return; }
        int padding = activity.dp(4);
        ai.onnxruntime.b_2.e(activity, 1).setPadding(padding, activity.dp(8), padding, padding);
        TextView text = new TextView(activity);
        text.setText(value); text.setTextSize(17f);
        text.setGravity(Gravity.START); text.setFocusable(true);
        text.setContentDescription(value);
        activity.applyTextTheme(text);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text, new FrameLayout.LayoutParams(-1, -2));
        AppDialog.Builder builder = new AppDialog.Builder(activity);
        builder.title = "AI分析：" + PlaybackQueue.describeSong(song);
        builder.view = scroll;
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "复制到剪贴板", null);
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, "语音朗读", null);
        AppDialog dialog = ai.onnxruntime.a_2.e(builder, DialogInterface.BUTTON_NEGATIVE, "关闭", null, builder);
        dialog.dismissListener = new RefreshOnDismiss(activity); dialog.show();
        // The null listeners given to setButton are replaced here by click listeners on the button
        // views, fetched after show() and skipped when a button is absent.
        final View copy = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (copy != null) copy.setOnClickListener(new AiAnalysisClickListener(activity, value));
        final Button speak = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (speak != null) speak.setOnClickListener(new ActionClickListener2(activity, song, value, speak));
        View close = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (close != null) close.setOnClickListener(new DismissClickListener(dialog));
        activity.showMessage("AI分析完成");
    }
    @Override public final void onCancelled(String value) {
        // Cancellation clears and refreshes only when this task is still the current one; no
        // message is shown.
        if (activity.aiAnalysisTask == this) {
            activity.aiAnalysisTask = null;
            activity.aiAnalysisTarget = null;
            activity.refreshAiAnalysisState();
        }
    }
}
