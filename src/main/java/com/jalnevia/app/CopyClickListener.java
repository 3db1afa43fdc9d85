/*
 * One click listener class shared by three different buttons; the kind fixed at construction picks
 * the branch and decides how the three untyped fields are cast. Kind 0 clears a held JSON object,
 * passes false to a consumer and then runs a dismiss action. Kind 1 runs the handler in slot 0 of
 * an array, or a fallback when that slot is null, and shows an error text if either throws. Any
 * other kind copies a message to the clipboard and reports the outcome in a dialog. The stored
 * objects must match the kind's casts, or onClick throws ClassCastException.
 */
package com.jalnevia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class CopyClickListener implements View.OnClickListener
{
    /**
     * General constructor: subject, payload and action are stored untyped, so callers must pass
     * objects whose types match the casts in the branch that kind selects.
     */
    public CopyClickListener(Object subject, Object payload, Object action, int kind)
    {
        this.kind = kind;

        this.subject = subject;

        this.payload = payload;

        this.action = action;
    }

    /**
     * Builds a kind 1 listener; because onClick reads slot 0 of the array only at click time, the
     * handler can be set or replaced after this listener is attached.
     */
    public CopyClickListener(Runnable[] subject, Runnable action, TextView payload)
    {
        this.kind = 1;

        this.subject = subject;

        this.action = action;

        this.payload = payload;
    }

    public final int kind;

    public final Object subject;

    public final Object payload;

    public final Object action;

    @java.lang.Override
    public final void onClick(View view)
    {
        {
            switch (kind)
            {
                default:
                {
                    PlaylistApi sync = (PlaylistApi) subject;

                    Context context = sync.context;

                    String message = (String) payload;

                    AppDialog dialog = (AppDialog) action;

                    {
                        // When the host is no longer active the click does nothing, so a late
                        // click neither copies nor opens a dialog.
                        if (sync.isHostActive())
                        {
                            boolean copied = false;

                            // Any exception from the clipboard service leaves copied false, so the
                            // user sees the failure dialog instead of the click crashing.
                            try
                            {
                                ((ClipboardManager) context.getSystemService("clipboard"))
                                    .setPrimaryClip(ClipData.newPlainText("好追歌单", message));
                                copied = true;
                            }
                            catch (Exception ignored)
                            {
                            }

                            // The share dialog is dismissed only on success; on failure it stays
                            // on screen, matching the failure text that asks the user to retry or
                            // copy the text by hand.
                            if (copied)
                            {
                                dialog.dismiss();
                            }

                            // The listener's context is cast to MainActivity, which builds the
                            // result dialog.
                            MainActivity activity = (MainActivity) context;

                            activity.dialogBuilder(activity).setTitle(copied
                                    ? "复制成功"
                                    : "复制失败")
                                    .setMessage(copied
                                    ? "分享文案已复制，可粘贴到微信、QQ发送。"
                                    : "请重试或选中文案手动复制。")
                                    .setPositiveButton("确定", null)
                                    .show();
                        }

                        return;
                    }
                }
                case 0:
                {
                    JSONObject[] holder = (JSONObject[]) subject;

                    Consumer target = (Consumer) payload;

                    Runnable dismissAction = (Runnable) action;

                    {
                        // The holder is cleared before the consumer is told, so anything the
                        // consumer runs already sees it empty.
                        holder[0] = null;

                        target.accept(false);

                        dismissAction.run();
                        return;
                    }
                }
                case 1:
                {
                    Runnable[] handlers = (Runnable[]) subject;

                    Runnable fallback = (Runnable) action;

                    TextView statusView = (TextView) payload;

                    {
                        try
                        {
                            // Exceptions from the handler or the fallback are caught here and
                            // shown in the status view rather than propagated to the click
                            // dispatcher.
                            if (handlers[0] != null)
                            {
                                handlers[0].run();
                            }
                            else
                            {
                                fallback.run();
                            }
                        }
                        catch (Exception ignored)
                        {
                            TextSetter.setTextIfChanged(statusView, "歌单打开失败，请返回后重试。");
                        }

                        return;
                    }
                }
            }
        }
    }
}
