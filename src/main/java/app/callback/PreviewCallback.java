/*
 * Serves two unrelated roles through one class, and the constructor used decides which method is
 * meaningful, since each casts left and right to its own types. As a listener event it tells each
 * player listener about a position discontinuity between an old and a new position, passing kind
 * through. As a completion callback it checks a returned recharge preview against the original
 * request JSON and the stored integer before the lottery panel shows it. On a failed check it
 * clears the panel's pending preview.
 */
package app.callback;

import android.widget.TextView;

import analytics.PlayerEvents;
import app.core.ListenerSet;

import com.jalnevia.app.AiChatPage;
import com.jalnevia.app.MainActivity;

import org.json.JSONObject;

public final class PreviewCallback implements ListenerSet.ListenerEvent, AiChatPage.CompletionCallback {
    public final int kind;
    public final Object left, right;

    public PreviewCallback(int kind, PlayerEvents.Position left, PlayerEvents.Position right) {
        this.kind = kind;
        this.left = left;
        this.right = right;
    }

    public PreviewCallback(MainActivity.LotteryPanel lotteryPanel, JSONObject jSONObject, int i) {
        this.left = lotteryPanel;
        this.right = jSONObject;
        this.kind = i;
    }

    @Override
    public final void onComplete(JSONObject jSONObject, Exception exc) {
        MainActivity.LotteryPanel lotteryPanel = (MainActivity.LotteryPanel) this.left;
        JSONObject jSONObject2 = (JSONObject) this.right;
        int i = this.kind;
        // A null response is ignored and the panel stays as it was.
        if (jSONObject == null) {
            return;
        }
        try {
            // checkRechargePreview must pass before showPreview runs; an exception from either
            // shows a mismatch status, clears the pending preview and refreshes the panel.
            MainActivity.ApiClient.checkRechargePreview(jSONObject, jSONObject2, i);
            lotteryPanel.showPreview(jSONObject, i);
        } catch (Exception unused) {
            TextView statusText = lotteryPanel.statusText;
            MainActivity.showStatus(lotteryPanel.activity, statusText, "充值预览与目标账号或金额不符，请重新查询。");
            lotteryPanel.pendingPreview = null;
            lotteryPanel.refresh();
        }
    }

    @Override
    public final void invoke(Object object) {
        PlayerEvents.Position oldPosition = (PlayerEvents.Position) this.left;
        PlayerEvents.Position newPosition = (PlayerEvents.Position) this.right;
        PlayerEvents.Listener listener = (PlayerEvents.Listener) object;
        // onDiscontinuity is called before the detailed onPositionDiscontinuity, which receives
        // kind as its first argument.
        listener.onDiscontinuity();
        listener.onPositionDiscontinuity(this.kind, oldPosition, newPosition);
    }
}
