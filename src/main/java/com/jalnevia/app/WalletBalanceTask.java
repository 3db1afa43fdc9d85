/*
 * A single class with two separate roles, chosen by constructor. Built with a paid-chat controller
 * and dialog, it serves as a completion callback that writes a wallet balance line into the
 * selected dialog option. Built with an audio controller and request id, it serves as request work
 * that lists audio tasks before a sequence and attaches a pending request when the id is
 * non-empty. Each method casts the untyped fields to its own role, so calling the other role's
 * method throws ClassCastException.
 */
package com.jalnevia.app;

import android.widget.BaseAdapter;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class WalletBalanceTask implements AiChatPage.RequestWork, AiChatPage.CompletionCallback
{
    public final Object owner;

    public final Object detail;

    public final long sequence;

    public WalletBalanceTask(PaidChatPendingController owner, AppDialog detail, long sequence)
    {
        this.owner = owner;

        this.detail = detail;

        this.sequence = sequence;
    }

    public WalletBalanceTask(AudioTaskController owner, long sequence, String detail)
    {
        this.owner = owner;

        this.sequence = sequence;

        this.detail = detail;
    }

    @Override
    public final void onComplete(JSONObject result, Exception error)
    {
        {
            PaidChatPendingController controller = (PaidChatPendingController) owner;

            AppDialog dialog = (AppDialog) detail;

            long requestId = sequence;

            {
                // The result is dropped unless the chat page, the dialog and the poll serial are
                // all still current, so a late reply cannot overwrite a newer poll.
                if (controller.activity.isChatPageActive(controller.conversation, controller.listener) && dialog.isActive() && requestId == controller.pollSerial)
                {
                    JSONObject wallet = result == null ? null : result.optJSONObject("wallet");

                    String text = wallet == null ? "" : wallet.optString("balanceText");

                    // An error, a missing wallet or an empty balance text all show the
                    // query-failed label.
                    controller.options[controller.selectedIndex] = error == null && !text.isEmpty() ? "积分：" + text : "积分：查询失败";

                    ((BaseAdapter) dialog.listView.getAdapter()).notifyDataSetChanged();
                }

                return;
            }
        }
    }

    @Override
    public final JSONObject run() throws MainActivity.ApiException, IOException, JSONException
    {
        {
            AudioTaskController controller = (AudioTaskController) owner;

            String requestId = (String) detail;

            {
                JSONObject result = controller.callAudioApi("list", AudioTaskController.buildJson("beforeSequence", sequence));

                // Attach the pending request, if any, so it can be recovered.
                if (!requestId.isEmpty())
                {
                    result.put("pending", controller.callAudioApi("recover", AudioTaskController.buildJson("requestId", requestId)).getJSONObject("request"));
                }

                return result;
            }
        }
    }
}
