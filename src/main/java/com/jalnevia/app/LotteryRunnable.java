/*
 * Two button actions of a lottery panel, chosen by kind. Kind 0 starts a draw: it loads or creates
 * a pending request kept in preferences, checks that the request belongs to the current epoch,
 * puts the panel into loading state, starts the sound cue and a 15 second delayed callback, and
 * sends the draw request; any failure goes to the panel's onError. Any other kind copies the
 * copyText of the checked winning record to the clipboard, or asks the user to select a record
 * first.
 */
package com.jalnevia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.TextView;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

public final class LotteryRunnable implements Runnable
{
    public final int kind;

    public final ListPanel host;

    public LotteryRunnable(ListPanel host, int kind)
    {
        this.kind = kind;

        this.host = host;
    }

    @Override
    public final void run()
    {
        ListPanel owner = host;

        switch (kind)
        {
            case 0:
                // A click while a draw is loading, or while drawing is disabled, does nothing.
                if (owner.loading || !owner.enabled || !owner.canDraw)
                {
                    return;
                }

                try
                {
                    // Reuse a persisted draw request so a retry does not submit twice.
                    String stored = owner.prefs.getString(owner.pendingKey, "");

                    // An empty stored string means there is no pending request yet.
                    JSONObject pending = stored.isEmpty() ? null : new JSONObject(stored);

                    if (pending == null)
                    {
                        pending = AudioTaskController.buildJson("epoch", owner.epoch, "requestId", UUID.randomUUID().toString());

                        // commit writes synchronously and returns false on failure; the draw is
                        // then not sent, since no stored requestId would exist for a retry to
                        // reuse.
                        if (!owner.prefs.edit().putString(owner.pendingKey, pending.toString()).commit())
                        {
                            throw new IOException("无法保存抽奖请求，尚未提交。");
                        }
                    }

                    // A stored request from an older epoch is not sent; the thrown message tells
                    // the user to refresh.
                    if (owner.epoch.equals(pending.getString("epoch")))
                    {
                        owner.loading = true;

                        owner.awaitingResult = false;

                        owner.active = false;

                        owner.pendingResult = null;

                        owner.updateButtons();

                        owner.messageView.setText("抽奖开始，请等待音效播放完成。");

                        long generation = owner.sessionId;

                        // Every RewardAction for this draw carries the same session id and this
                        // freshly incremented request sequence.
                        long requestSeq = ++owner.requestSeq;

                        ((MediaCuePlayer) owner.host).playSound(new RewardAction(owner, generation, requestSeq),
                                new RewardAction(owner, generation, requestSeq));

                        // A third RewardAction with the same tags is posted to run after 15000 ms.
                        owner.handler.postDelayed(new RewardAction(owner, generation, requestSeq), 15000L);

                        owner.request("draw", pending, new androidx.core.view.w_2(10, owner));

                        return;
                    }

                    throw new IOException("活动已重置，请刷新。");
                }
                catch (Exception error)
                {
                    owner.onError(error);
                    return;
                }

            default:
                // getCheckedItemPosition is negative when nothing is checked, which fails the
                // range check and leaves the select-a-record prompt.
                int selected = owner.listView.getCheckedItemPosition();

                TextView messageView = owner.messageView;

                String message = "请先选择中奖记录。";

                if (selected >= 0 && selected < owner.records.size())
                {
                    ((ClipboardManager) owner.activity.getSystemService("clipboard"))
                            .setPrimaryClip(ClipData.newPlainText("疯狂幸运抽中奖信息", owner.records.get(selected).optString("copyText")));

                    messageView = owner.messageView;

                    message = "中奖信息已复制，可以发给客服。";
                }

                messageView.setText(message);
        }
    }
}
