/*
 * Sends a conversation's revision and continuous flag as a JSON POST to
 * /api/ai/conversations/{conversationId}/settings with the session token, and returns the parsed
 * response. API, I/O and JSON errors are passed on to the caller.
 */
package com.jalnevia.app;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsUpdateRequest implements AiChatPage.RequestWork
{
	public final AiChatPage session;
	public final long conversationId;
	public final long revision;
	public final boolean continuous;
	
	public SettingsUpdateRequest(AiChatPage session, long conversationId, long revision, boolean continuous)
	{
		this.session = session;
		this.conversationId = conversationId;
		this.revision = revision;
		this.continuous = continuous;
	}
	
	@Override
	public JSONObject run() throws MainActivity.ApiException, IOException, JSONException
	{
		String session = this.session.loadToken();
		JSONObject jSONObject;
		jSONObject = new JSONObject();
		// JSONObject.put returns the same object, so put and put2 both refer to jSONObject.
		JSONObject put = jSONObject.put("revision", revision);
		JSONObject put2 = put.put("continuous", continuous);
		StringBuilder sb = new StringBuilder();
		StringBuilder append = sb.append("/api/ai/conversations/");
		// For example, conversationId 42 gives the path /api/ai/conversations/42/settings.
		StringBuilder append2 = append.append(conversationId);
		StringBuilder append3 = append2.append("/settings");
		String str2 = append3.toString();
		// A null token is sent as an empty string, and surrounding whitespace is trimmed.
		JSONObject result = MainActivity.ApiClient.request("POST", str2, put2, (session == null ? "" : session).trim(), 20);
		return result;
	}
}
