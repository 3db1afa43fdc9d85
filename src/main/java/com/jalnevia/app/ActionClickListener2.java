package com.jalnevia.app;

import android.view.View;
import android.widget.Button;

/**
 * 语音朗读 of the AI analysis dialog: reads the analysis of song aloud with the app's speech
 * engine; pressed again while it reads, it stops. The button says which of the two it does.
 */
public final class ActionClickListener2 implements View.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.SongInfo song;
    public final String text;
    public final Button button;

    public ActionClickListener2(MainActivity activity, MainActivity.SongInfo song, String text, Button button) {
        this.activity = activity;
        this.song = song;
        this.text = text;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        activity.toggleReadAloud("AI分析：" + PlaybackQueue.describeSong(song) + "。" + text, button);
    }
}
