/*
 * Background work and result callback for the AI chat page's conversation list. Mode 0 fetches the
 * list page before beforeId, and any other mode fetches that single conversation. onResult then
 * redraws the list from beforeId.
 */
package com.jalnevia.app;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A negative beforeId is sent as 0 and a null token as an empty string; onResult ignores the
 * returned JSON.
 */
public final class ConversationLoader implements AiChatPage.RequestWork, AiChatPage.ResultCallback { public final int mode; public final AiChatPage loader; public final long beforeId; public ConversationLoader(AiChatPage episodeListPanel, long l, int i) { mode = i; loader = episodeListPanel; beforeId = l; } @Override public final void onResult(JSONObject parseStringWrapper) { AiChatPage episodeListPanel = loader; long l = beforeId; episodeListPanel.showConversationList(0L, l, false); } @Override public final JSONObject run() throws MainActivity.ApiException, IOException, JSONException { int mode = this.mode; long l = this.beforeId; AiChatPage episodeListPanel = this.loader; switch (mode) { case 0: { String session = episodeListPanel.loadToken(); return MainActivity.ApiClient.request("GET", "/api/ai/conversations?beforeId=" + Math.max(0L, l), null, (session == null ? "" : session).trim(), 20); } default: return MainActivity.ApiClient.fetchConversation(l, 0L, episodeListPanel.loadToken()); } } }
