/*
 * Runs one chapter request and hands the outcome to the reader through reader.mainHandler. run
 * calls fetcher with host as the cancel token and checks the reply. It then posts a
 * LoadCompletionRunnable that carries the chapter identity, request token, cancel check, title
 * view, both callbacks, and either the reply or an error message.
 */
package com.jalnevia.app;

import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class ChapterLoadTask implements Runnable {
        public final NovelSearchPanel reader;
        public final NovelSearchPanel.RequestFunction fetcher;
        public final MainActivity.ReaderHost host;
        public final int chapterIndex;
        public final String chapterId;
        public final long requestToken;
        public final BooleanSupplier cancelCheck;
        public final TextView titleView;
        public final Runnable onDone;
        public final NovelSearchPanel.JsonConsumer callback;

        public ChapterLoadTask(NovelSearchPanel reader,
                        NovelSearchPanel.RequestFunction fetcher,
                        MainActivity.ReaderHost host,
                        int chapterIndex,
                        String chapterId,
                        long requestToken,
                        BooleanSupplier cancelCheck,
                        TextView titleView,
                        Runnable onDone,
                        NovelSearchPanel.JsonConsumer callback) {
            this.reader = reader;
            this.fetcher = fetcher;
            this.host = host;
            this.chapterIndex = chapterIndex;
            this.chapterId = chapterId;
            this.requestToken = requestToken;
            this.cancelCheck = cancelCheck;
            this.titleView = titleView;
            this.onDone = onDone;
            this.callback = callback;
        }

        @Override
        public final void run() {
            JSONObject result = null;
            String error = null;
            try {
                // host must also be a MainActivity.CancelToken; if the cast fails, the exception
                // is caught below like any request failure.
                result = fetcher.request((MainActivity.CancelToken) host);
                // If ensureActive throws here, error is set while result still holds the reply,
                // and both go to the completion.
                host.ensureActive();
                // A reply without a true ok field is a failure; its message, or a fixed fallback
                // text, becomes the error.
                if (!result.optBoolean("ok")) {
                    throw new Exception(result.optString("message", "读取失败，请重试。"));
                }
                // Parsed rows are added under the extra key _rows on the same object, so the
                // completion gets them together with the raw reply.
                if (result.has("items")) {
                    result.put("_rows", NovelSearchPanel.parseItems(result));
                }
            } catch (Exception requestError) {
                // A message-less exception gets a fallback text, so error is non-null whenever
                // anything was thrown.
                error = requestError.getMessage() == null ? "读取已取消或失败，请重试。" : requestError.getMessage();
            }
            // The post sits outside the try, so the completion runs on success and on failure
            // alike; on failure, result may be null or hold the rejected reply.
            reader.mainHandler.post(new LoadCompletionRunnable(reader, chapterIndex, chapterId, requestToken,
                    cancelCheck, titleView, error, onDone, callback, result));
        }
    }
