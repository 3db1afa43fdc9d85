/*
 * Writes a reading-progress payload where the task runs. Local books go to their .progress.json
 * file, and other sources go through ReadProgressStore. Afterwards it posts a SaveRecordRunnable
 * to the panel's main Handler carrying the original requestId, page, flags, callback and whether
 * the save failed.
 */
package com.jalnevia.app;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Persists validated progress away from the UI thread, then re-enters the row/request owner. */
public final class SaveProgressTask implements Runnable {
            public final NovelSearchPanel.ChapterReader target;
            public final JSONObject payload;
            public final int requestId;
            public final int page;
            public final int flags;
            public final Runnable onDone;

            public SaveProgressTask(NovelSearchPanel.ChapterReader target,
                    JSONObject payload, int requestId, int page, int flags,
                    Runnable onDone) {
                this.target = target;
                this.payload = payload;
                this.requestId = requestId;
                this.page = page;
                this.flags = flags;
                this.onDone = onDone;
            }

            @Override
            public void run() {
                NovelSearchPanel.ChapterReader target = this.target;
                JSONObject payload = this.payload;
                int requestId = this.requestId;
                int page = this.page;
                int flags = this.flags;
                Runnable onDone = this.onDone;
                boolean failed = false;
                try {
                    // sourceKey picks the store. Only the exact value local writes files directly;
                    // every other value, null included, uses ReadProgressStore.
                    if ("local".equals(target.sourceKey)) {
                        LocalNovelStore local = new LocalNovelStore(
                                target.owner.activity, target.ownerKey);
                        // Validation and the atomic write share one synchronized block, so this
                        // check-and-write pair cannot interleave with other code holding
                        // LocalNovelStore.lock.
                        synchronized (LocalNovelStore.lock) {
                            String key = payload.getString("book");
                            // Validation runs before the write. If it throws, nothing is written
                            // and the task reports failure.
                            local.validateProgress(key, payload);
                            LocalNovelStore.writeFileAtomically(
                                    local.fileFor(key, ".progress.json"),
                                    payload.toString().getBytes(
                                            StandardCharsets.UTF_8));
                        }
                    } else {
                        new ReadProgressStore(target.owner.activity,
                                target.ownerKey).saveProgress(payload);
                    }
                } catch (Exception ignored) {
                    // Every failure, including a payload without a book field, is reduced to
                    // failed = true. The post below always happens, so the owner always hears
                    // back.
                    failed = true;
                }
                target.owner.mainHandler.post(new SaveRecordRunnable(
                        target, requestId, page, flags, failed, onDone));
            }
        }
