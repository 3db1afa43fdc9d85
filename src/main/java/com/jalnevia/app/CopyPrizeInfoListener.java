/*
 * Dialog button handler that copies a prize's prepared text to the system clipboard and confirms
 * in the owner panel's message view. It does nothing when the owner no longer reports an active
 * session for this prizeId, so a stale dialog cannot overwrite the clipboard.
 */
package com.jalnevia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import org.json.JSONObject;

public final class CopyPrizeInfoListener implements DialogInterface.OnClickListener {

    public final ListPanel owner;
    public final long prizeId;
    public final JSONObject info;

    public CopyPrizeInfoListener(ListPanel owner, long prizeId, JSONObject info) {
        this.owner = owner;
        this.prizeId = prizeId;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ListPanel owner = this.owner;
        if (!owner.isSessionActive(prizeId)) return;
        ClipboardManager clipboard =
                (ClipboardManager) owner.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(
                ClipData.newPlainText("疯狂幸运抽中奖信息", info.optString("copyText")));
        owner.messageView.setText("中奖信息已复制，可以发给客服。");
    }
}
