/*
 * Handles the JSON result of an audio task for its owning controller: kind 0 records the returned
 * reference audio name, refreshes the reference hint and reports that it was added, while any
 * other kind only reports that a download finished.
 */
package com.jalnevia.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioAddListener implements AudioTaskController.ResultCallback {
    public final int kind;
    public final AudioTaskController owner;

    @Override
    public final void onResult(JSONObject result) throws JSONException {
        switch (this.kind) {
            case 0:
                // getString throws JSONException when "audio" is absent, so in that case nothing
                // is added and no status text is shown.
                this.owner.referenceNames.add(result.getString("audio"));
                this.owner.updateReferenceHint();
                TextSetter.setTextIfChanged(this.owner.statusView, "已添加参考音频，提交前服务器会检查实际格式和时长。");
                return;
            default:
                TextSetter.setTextIfChanged(this.owner.statusView, "音频已下载到所选位置。");
                return;
        }
    }

    public AudioAddListener(AudioTaskController playbackClient, int i) {
        this.kind = i;
        this.owner = playbackClient;
    }
}
