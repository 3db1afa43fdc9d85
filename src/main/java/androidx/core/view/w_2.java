package androidx.core.view;

import android.widget.TextView;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.AiChatPage;
import com.jalnevia.app.ClockTimerData;
import com.jalnevia.app.ListPanel;
import com.jalnevia.app.PaidChatPendingController;
import com.jalnevia.app.PermissionHelper;
import com.jalnevia.app.SpeechEngine;
import com.jalnevia.app.TextSetter;
import com.jalnevia.app.TimerController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the app's merged lambda groups with one captured value, b_4; the kind picks what the
 * instance does and what b_4 holds:
 * 7 reopens the AiChatPage b_4 after its conversation was cleared; 8 deletes the timer project
 * b_4; 9 keeps the last speech engine message of the TimerController b_4; 10 takes the lucky-draw
 * answer for the ListPanel b_4; 11 applies the answer to a stop request of the
 * PaidChatPendingController b_4; 12 shows the wallet in the TextView b_4; 13 is the permission
 * callback PermissionHelper keeps for its context b_4.
 */
public final class w_2 implements AiChatPage.ResultCallback, ListPanel.ResultCallback,
        AccountStore.StateEditor, SpeechEngine.MessageListener,
        PaidChatPendingController.JsonResultCallback, PermissionHelper.PermissionCallback {
    public final int a;
    public final Object b_4;

    public w_2(int i, Object obj) {
        a = i;
        b_4 = obj;
    }

    @Override
    public void onResult(JSONObject result) {
        switch (a) {
            case 7: {
                // The server cleared the messages; showing the conversation again loads its new,
                // empty state and revision.
                AiChatPage page = (AiChatPage) b_4;
                page.showConversation(page.conversationId, 0L, false);
                return;
            }
            default: {
                // Kind 10: the draw's answer waits until the draw sound has finished; flushPending
                // goes on only when both are in.
                ListPanel panel = (ListPanel) b_4;
                panel.pendingResult = result;
                panel.flushPending();
                return;
            }
        }
    }

    /**
     * Kind 8: the confirmed 删除项目. A running timer keeps its own copy of the project.
     */
    @Override
    public void edit3(ClockTimerData state) {
        ClockTimerData.TimerProject project = (ClockTimerData.TimerProject) b_4;
        if (!state.projects.removeIf(item -> item.id.equals(project.id)))
            throw new IllegalStateException("项目已删除，请返回后重新选择。");
        if (project.id.equals(state.selected))
            state.selected = state.projects.isEmpty() ? "" : state.projects.get(0).id;
    }

    /**
     * Kind 9: the timer page reads speechStatus, so an engine failure shows there.
     */
    @Override
    public void onMessage(String message) {
        TimerController.speechStatus = message;
    }

    @Override
    public void accept(JSONObject result) throws JSONException {
        switch (a) {
            case 11: {
                PaidChatPendingController controller = (PaidChatPendingController) b_4;
                JSONObject request = result.optJSONObject("request");
                if (request != null) {
                    controller.handleResult(request);
                } else if ("not_committed".equals(result.optString("state"))) {
                    // The server never took the request, so there is nothing to stop or charge;
                    // the stored request is dropped only once that removal is committed.
                    if (controller.prefs.edit().remove(controller.pendingKey).commit()) {
                        controller.pendingResult = null;
                        controller.awaitingResult = false;
                        controller.cancelPoll();
                        controller.updateButtons();
                        TextSetter.setTextIfChanged(controller.logView, "已核对：原请求未被受理，无需停止。");
                        controller.refreshWallet();
                    }
                } else {
                    TextSetter.setTextIfChanged(controller.logView, "已请求停止，原请求状态尚未确定，请稍后核对；停止不代表免费。");
                }
                return;
            }
            default: {
                // Kind 12.
                TextView view = (TextView) b_4;
                JSONObject wallet = result.getJSONObject("wallet");
                TextSetter.setTextIfChanged(view, "余额：" + wallet.getString("balanceText") + "；可用："
                        + wallet.getString("availableText") + "；预留：" + wallet.getString("reservedText"));
                return;
            }
        }
    }
}
