/*
 * Completion callback for a paid chat request. It applies the result only if the owner is active,
 * requestSerial still equals this request's id, and, when strictCheck is set, the current
 * conversation is active. An error or a failing result handler clears requestInFlight and shows a
 * status message. Every handled completion ends with scheduleRecovery. A stale completion changes
 * nothing except the recovering flag.
 */
package com.jalnevia.app;

import android.widget.TextView;

import org.json.JSONObject;

public final class QueryResultCallback implements AiChatPage.CompletionCallback
{
	public final PaidChatPendingController owner;
	public final boolean allowRetry;
	public final long requestId;
	public final boolean strictCheck;
	public final String commandName;
	public final android.widget.TextView statusView;
	public final PaidChatPendingController.JsonResultCallback resultHandler;
	
	public QueryResultCallback(PaidChatPendingController owner, boolean allowRetry, long requestId, boolean strictCheck, String commandName, android.widget.TextView statusView, PaidChatPendingController.JsonResultCallback resultHandler)
	{
		this.owner = owner;
		this.allowRetry = allowRetry;
		this.requestId = requestId;
		this.strictCheck = strictCheck;
		this.commandName = commandName;
		this.statusView = statusView;
		this.resultHandler = resultHandler;
	}
	
	@Override
	public void onComplete(JSONObject jSONObject, Exception error)
	{
		PaidChatPendingController.JsonResultCallback cb;
		PaidChatPendingController paidChatPendingController;
		String str;
		cb = this.resultHandler;
		paidChatPendingController = this.owner;
		if (this.allowRetry)
			paidChatPendingController.recovering = false;
		if (paidChatPendingController.isActive()) {
			long serial = paidChatPendingController.requestSerial;
			if (this.requestId == serial) {
				if (!this.strictCheck || paidChatPendingController.isCurrentConversationActive()) {
					if (error != null) {
						paidChatPendingController.requestInFlight = false;
						str = this.commandName;
						// Only catalog and quote commands flush the pending text when an error is
						// reported.
						if ("catalog".equals(str) || "quote".equals(str)) {
							paidChatPendingController.flushPendingText();
						}
						// API errors show the server's message. Other errors show a note that the
						// result is unknown, the original request is being checked within a time
						// limit and will not be resent automatically, and charges can be checked
						// under points.
						if (error instanceof MainActivity.ApiClient.ApiException)
							str = error.getMessage();
						else
							str = "网络结果未知，正在限时核对原请求；不会自动重发。也可到我的→VIP账号→积分查询收费结果。";
						statusView.setText(str);
					} else {
						try {
							cb.accept(jSONObject);
						} catch (Exception ex) {
							paidChatPendingController.requestInFlight = false;
							paidChatPendingController.flushPendingText();
							str = "结果尚未核对完整，请核对原付费请求。";
							statusView.setText(str);
						}
					}
					paidChatPendingController.scheduleRecovery();
				}
			}
		}
	}
}
