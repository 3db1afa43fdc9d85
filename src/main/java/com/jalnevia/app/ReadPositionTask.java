/*
 * Main-thread half of a reading-position load. It hands the loaded JSON to a
 * NovelSearchPanel.ResultCallback, or runs the failure path when the load failed. Before either,
 * it compares the captured ids with the panel's loadGeneration and requestGeneration, checks that
 * the panel is active and that bookInfo is the top dialog, and compares the captured session
 * generation with SessionManager.generation.
 */
package com.jalnevia.app;

import android.widget.TextView;

import org.json.JSONObject;

/** Applies a loaded reading position only while its request, dialog and account are still current. */
public final class ReadPositionTask implements Runnable {
            public final NovelSearchPanel owner;
            public final int requestId;
            public final int page;
            public final AppDialog bookInfo;
            public final String bookKey;
            public final long timestamp;
            public final boolean failed;
            public final NovelSearchPanel.ResultCallback callback;
            public final JSONObject result;
            public final TextView messageView;
            public final Runnable onFailure;

            public ReadPositionTask(NovelSearchPanel owner, int requestId, int page,
                    AppDialog bookInfo, String bookKey, long timestamp,
                    boolean failed, NovelSearchPanel.ResultCallback callback,
                    JSONObject result, TextView messageView,
                    Runnable onFailure) {
                this.owner = owner;
                this.requestId = requestId;
                this.page = page;
                this.bookInfo = bookInfo;
                this.bookKey = bookKey;
                this.timestamp = timestamp;
                this.failed = failed;
                this.callback = callback;
                this.result = result;
                this.messageView = messageView;
                this.onFailure = onFailure;
            }

            @Override
            public void run() {
                NovelSearchPanel owner = this.owner;
                int requestId = this.requestId;
                int page = this.page;
                AppDialog bookInfo = this.bookInfo;
                String bookKey = this.bookKey;
                long timestamp = this.timestamp;
                boolean failed = this.failed;
                NovelSearchPanel.ResultCallback callback = this.callback;
                JSONObject result = this.result;
                TextView messageView = this.messageView;
                Runnable onFailure = this.onFailure;
                // Any mismatch drops the result silently, with no message and no onFailure.
                // bookKey is compared with the current user id, so it must carry the user id
                // captured when the load started.
                if (requestId != owner.loadGeneration
                        || page != owner.requestGeneration || !owner.isActive()
                        || owner.activity.dialogStack.top() != bookInfo
                        || !bookKey.equals(ReadProgressStore.currentUserId(owner.activity))
                        || timestamp != SessionManager.generation) {
                    return;
                }
                try {
                    // A failed load goes through the same catch as a callback that throws. Both
                    // show one message and run onFailure once.
                    if (failed) throw new IllegalStateException();
                    callback.accept(result);
                } catch (Exception secondFailure) {
                    TextSetter.setTextIfChanged(messageView, "读取阅读位置失败，请重试。");
                    onFailure.run();
                }
            }
        }
