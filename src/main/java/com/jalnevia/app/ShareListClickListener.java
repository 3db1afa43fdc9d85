/*
 * Dialog listener that opens the system share chooser for a playlist with prepared share text. The
 * share only happens while the host reports it is resumed. If starting the chooser fails, a
 * fallback message asks the user to copy the text instead.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONObject;

/**
 * 分享歌单的选择监听器，打开系统分享面板。
 */
public final class ShareListClickListener implements DialogInterface.OnClickListener {
    public final PlaylistApi host;
    public final JSONObject playlist;
    public final String shareText;

    public ShareListClickListener(PlaylistApi host, JSONObject playlist, String shareText) {
        this.host = host;
        this.playlist = playlist;
        this.shareText = shareText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        JSONObject playlist = this.playlist;
        String shareText = this.shareText;
        PlaylistApi host = this.host;
        Context context = host.context;
        // Skipped unless the host is resumed, so a click delivered after the screen paused starts
        // no activity; the which index is not used.
        if (((MainActivity.PlaylistHost) host.host).isResumed()) {
            try {
                // A plain-text SEND intent whose subject is a fixed label plus the playlist's
                // "name", which is empty if the field is missing.
                Intent intent = new Intent("android.intent.action.SEND").setType("text/plain")
                        .putExtra("android.intent.extra.SUBJECT", "好追歌单：" + playlist.optString("name"))
                        .putExtra("android.intent.extra.TEXT", shareText);
                context.startActivity(Intent.createChooser(intent, "分享歌单，可选择微信、QQ等应用"));
            } catch (Exception error) {
                // Any exception while building or starting the chooser shows this message instead
                // of crashing the dialog click.
                TextSetter.showMessage(context, "暂时无法打开分享，请复制文案后发送");
            }
        }
    }
}
