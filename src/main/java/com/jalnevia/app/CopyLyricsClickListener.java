/*
 * On click, copies the trimmed lyrics text to the clipboard. If the text is empty or equals the
 * fixed loading placeholder string, it shows a wait toast instead.
 */
package com.jalnevia.app;

import android.view.View;

public final class CopyLyricsClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public CopyLyricsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String lyrics = (MainActivity.textOrDefault(activity.lyricsView, "")).trim();
        if (lyrics.length() == 0 || "\u6b63\u5728\u8bfb\u53d6\u6b4c\u8bcd".equals(lyrics)) {
            activity.showToast("歌词还在读取，请稍后再复制。");
        } else {
            activity.copyToClipboard("歌词", lyrics, null);
        }
    }
}
