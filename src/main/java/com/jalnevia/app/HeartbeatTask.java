/*
 * Posts device info with the saved token to /api/heartbeat in the background. Any throwable is
 * kept in failure. onPostExecute and onCancelled both clear heartbeatRunning. A finished result
 * acts only if expectedTag still matches the current token, and it then reports a restricted
 * account or an expired session.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import org.json.JSONObject;

public final class HeartbeatTask extends AsyncTask<Void, Void, Boolean> {
	public final MainActivity activity;
	public final String expectedTag;
	public Throwable failure;

	public HeartbeatTask(MainActivity activity, String expectedTag) {
		this.activity = activity;
		this.expectedTag = expectedTag;
	}

	@Override
	public final Boolean doInBackground(Void[] voids) {
		MainActivity activity = this.activity;
		try {
			String tag = MainActivity.TAG;
			String token = activity.savedToken();
			JSONObject device = activity.clientInfo();
			String baseUrl = MainActivity.ApiClient.baseUrl;
			JSONObject body = new JSONObject();
			MainActivity.ApiClient.putDeviceInfo(body, device);
			// A null savedToken would throw at trim and be recorded as failure, like any request
			// error.
			MainActivity.ApiClient.request("POST", "/api/heartbeat", body, token.trim(), 10);
			return Boolean.TRUE;
		} catch (Throwable throwable) {
			failure = throwable;
			return Boolean.FALSE;
		}
	}

	@Override
	public final void onCancelled() {
		activity.heartbeatRunning = false;
	}

	@Override
	public final void onPostExecute(Boolean result) {
		MainActivity activity = this.activity;
		activity.heartbeatRunning = false;
		// Results for a token that is no longer current are dropped after the running flag is
		// cleared.
		if (!activity.isCurrentToken(expectedTag)) return;
		// Restriction is checked first, so it wins over session expiry when both could match.
		if (MainActivity.isAccountRestricted(failure)) {
			MainActivity.showAccountRestricted(0L, activity, activity.currentAccount(),
					MainActivity.messageOr(failure.getMessage(), "账号已被限制"));
		} else if (MainActivity.isSessionExpired(failure)) {
			activity.handleSessionExpired(activity.currentAccount());
		}
	}
}
