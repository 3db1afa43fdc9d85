/*
 * Lets one Runnable serve as any of four callback interfaces. Each of its callback methods ignores
 * the JSON argument and just runs the stored runnable.
 */
package com.jalnevia.app;

import org.json.JSONObject;

/** Routes result callbacks straight to the stored runnable. */
public final class RunnableCallbackAdapter implements MainActivity.DialogStuff, NovelSearchPanel.JsonConsumer, PlaylistApi.ResultCallback, AiChatPage.ResultCallback {
    public final Runnable callback;

    public RunnableCallbackAdapter(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public final void accept(JSONObject json) {
        String[] sources = NovelSearchPanel.SOURCES;
        this.callback.run();
    }

    @Override
    public final void onUserResult(JSONObject payload) {
        String tag = MainActivity.TAG;
        this.callback.run();
    }

    @Override
    public final void onResult(JSONObject result) {
        this.callback.run();
    }
}
