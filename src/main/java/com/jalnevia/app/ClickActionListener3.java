/*
 * Handles clicks for an AudioTaskController in two modes. Mode 0 validates the form and submits a
 * new request through ImportTask, or resumes a pending one. Any other mode submits an action for
 * the selected record. Failures are shown in the page's status view.
 */
package com.jalnevia.app;

import android.view.View;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClickActionListener3 implements View.OnClickListener {
        public final int mode;
        public final AudioTaskController host;

        public ClickActionListener3(AudioTaskController host, int index) {
            this.mode = index;
            this.host = host;
        }

        @Override
        public void onClick(View view) {
            AudioTaskController page = host;
            if (mode == 0) {
            try {
                // Saved first so that speedValue, volumeValue and the other fields hold the
                // current input.
                page.saveFormValues();
                // Whitespace-only text is rejected, and length counts code points, so a character
                // outside the BMP counts once toward the 3000 limit.
                if (page.speedValue.trim().isEmpty()
                        || page.speedValue.codePointCount(0, page.speedValue.length()) > 3000) {
                    throw new IllegalArgumentException("请输入1到3000字的提示词。");
                }
                // A stored pending key means an earlier task exists, so the click checks that task
                // instead of submitting a duplicate.
                if (!page.prefs.getString(page.pendingKey, "").isEmpty()) {
                    page.fetchPending(false);
                    return;
                }
                ArrayList<String> clones = page.referenceNames;
                // Example: 3 references plus a non-blank speaker gives 4, which is rejected.
                int total = clones.size()
                        + (page.volumeValue.trim().isEmpty() ? 0 : 1);
                if (total > 3) throw new IllegalArgumentException("音色ID和参考音频合计不能超过3条。");
                String requestId = UUID.randomUUID().toString();
                JSONObject request = AudioTaskController.buildJson(
                        "requestId", requestId,
                        "prompt", page.speedValue.trim(),
                        "speaker", page.volumeValue.trim(),
                        "speechRate", AudioTaskController.parseBoundedInt(
                                page.pitchInput, -50, 100),
                        "volume", AudioTaskController.parseBoundedInt(
                                page.tuneInput, -50, 100),
                        "pitch", AudioTaskController.parseBoundedInt(
                                page.gainInput, -12, 12),
                        "watermark", page.checkboxState,
                        "references", new JSONArray(clones));
                page.submitTask(new app.callbacks.ImportTask(
                        page, requestId, request, 3), new RequestCallback(page, 0), null);
            } catch (Exception error) {
                // Validation messages and submission errors are both shown as the status text.
                TextSetter.setTextIfChanged(page.statusView, error.getMessage());
            }
        } else {
            // Without a selected record the click does nothing.
            JSONObject selected = page.getSelectedRecord();
            if (selected != null) {
                try {
                    page.submitTask(new app.callbacks.ActionCallback(
                            page, selected, 15)::call, new RequestCallback(page, 1), null);
                } catch (Exception error) {
                    TextSetter.setTextIfChanged(page.statusView, "请刷新记录。");
                }
            }
        }
        }
    }
