/*
 * Carries captured request state into one of two callbacks, chosen by which constructor built it:
 * onComplete handles a chat page's request result, and edit3 starts a timer on a ClockTimerData
 * snapshot. Fields are typed Object and cast inside each method, so an instance only works with
 * the method that matches its constructor; the other method would fail its cast with
 * ClassCastException.
 */
package com.jalnevia.app;

import org.json.JSONObject;

public final class ConversationCallback2 implements AiChatPage.CompletionCallback, AccountStore.StateEditor {
    public final Object owner;
    public final Object listener;
    public final boolean flag;
    public final long conversationId;
    public final long requestId;

    public ConversationCallback2(TimerPage owner, ClockTimerData.TimerProject listener, boolean flag, long conversationId, long requestId) {
        this.owner = owner;
        this.listener = listener;
        this.flag = flag;
        this.conversationId = conversationId;
        this.requestId = requestId;
    }

    public ConversationCallback2(AiChatPage owner, long conversationId, long requestId, AiChatPage.ResultCallback listener, boolean flag) {
        this.owner = owner;
        this.conversationId = conversationId;
        this.requestId = requestId;
        this.listener = listener;
        this.flag = flag;
    }

    @Override
    public final void onComplete(JSONObject result, Exception e) {
        AiChatPage panel = (AiChatPage) this.owner;
        AiChatPage.ResultCallback callback = (AiChatPage.ResultCallback) this.listener;
        boolean errorFlag = this.flag;
        long conversationId = this.conversationId;
        long requestId = this.requestId;
        // Results for a conversation or request the page has moved past are dropped before any
        // view is touched; this compares the captured ids, while later checks read the page's live
        // conversationId.
        if (!panel.isCurrent(conversationId, requestId)) return;
        panel.setBusy("", false);
        if (e == null) {
            callback.onResult(result);
            return;
        }

        if (e instanceof MainActivity.ApiClient.ApiException) {
            MainActivity.ApiClient.ApiException apiEx = (MainActivity.ApiClient.ApiException) e;
            String code = apiEx.code;
            // A banned account returns silently once the busy state is cleared, with no status
            // text and no recovery view.
            if ("account_banned".equals(code)) return;
        }

        if (errorFlag) {
            String pending = panel.pendingText;
            // When flag is set, the unsent text goes back only into an empty input on the
            // still-active request, so nothing the user typed since is overwritten.
            if (panel.isActiveConversation(requestId) && panel.inputView != null && panel.inputView.length() == 0) {
                panel.inputView.setText(pending);
            }
        }

        String msg;
        if (e instanceof MainActivity.ApiClient.ApiException) {
            msg = e.getMessage();
        } else {
            msg = "网络请求失败，请稍后重试";
        }
        panel.setStatus(msg);


        if (e instanceof MainActivity.ApiClient.ApiException) {
            MainActivity.ApiClient.ApiException apiEx = (MainActivity.ApiClient.ApiException) e;
            // Checked before the reload below, so a changed conversation shows the refresh prompt
            // even when a reply is pending.
            if ("conversation_changed".equals(apiEx.code) && panel.conversationId > 0) {
                panel.resetReplyState();
                panel.showPendingState("会话内容已变化，请刷新后再继续。", true);
                return;
            }
        }
        if (errorFlag && !panel.pendingRequestId.isEmpty() && panel.conversationId > 0) {
            panel.showConversation(panel.conversationId, 0, false);
            return;
        }

        // Without a positive conversation id there is no conversation view to recover, so the
        // status text is all the user sees.
        if (panel.conversationId <= 0) return;

        if (e instanceof MainActivity.ApiClient.ApiException) {
            MainActivity.ApiClient.ApiException apiEx = (MainActivity.ApiClient.ApiException) e;
            if ("conversation_not_found".equals(apiEx.code)) {
                panel.showPendingState("会话已不存在，请返回会话列表。", true);
                return;
            }
        }
        panel.showPendingState("读取失败，请刷新会话。", true);
    }

    @Override
    public final void edit3(ClockTimerData data) {
        TimerPage page = (TimerPage) this.owner;
        ClockTimerData.TimerProject selectedProject = (ClockTimerData.TimerProject) this.listener;
        boolean replyMode = this.flag;
        long conversationId = this.conversationId;
        long requestId = this.requestId;

        // Fails the edit with IllegalStateException if no project in the snapshot matches the
        // captured one under PredicateMatcher, so a project deleted meanwhile is never started.
        if (data.projects.stream().noneMatch(new PredicateMatcher(selectedProject, 1))) {
            throw new IllegalStateException("项目已删除，请重新选择。");
        }
        data.startTimer(
                selectedProject,
                replyMode,
                conversationId,
                requestId,
                AccountStore.bootCount(page.activity)
        );
    }
}
