/*
 * One Runnable class runs several unrelated jobs and picks the job by kind. Kind 0 posts an
 * activity record and updates the reporter's cooldown and backoff state. Kind 1 calls a content
 * provider off the UI thread and passes the reply to kind 2 on the UI thread, which forwards it to
 * the game. Kind 3 fills a version list, and any other kind replays a focus snapshot on a view.
 * Each constructor stores its arguments in the shared generic fields, and run casts them back by
 * kind, so a constructor's field layout must match the case that reads it.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
	public final int kind;
	public final long startedAt;
	public final Object target;
	public final Object payload;
	public final Object extra;

	/**
	 * Generic constructor for callers that set kind directly, such as the kind 2 hand-off below;
	 * the meaning of payload and extra depends on the kind passed.
	 */
	public BackgroundTask(Object target, long startedAt, Object payload, Object extra, int kind) {
		this.kind = kind;
		this.target = target;
		this.startedAt = startedAt;
		this.payload = payload;
		this.extra = extra;
	}

	public BackgroundTask(long generation, Context context, JSONObject payload, String eventFingerprint) {
		kind = 0;
		startedAt = generation;
		target = context;
		this.payload = payload;
		extra = eventFingerprint;
	}

	public BackgroundTask(DoudizhuUnityActivity activity, String request, String argument, long startedAt) {
		kind = 1;
		target = activity;
		extra = request;
		payload = argument;
		this.startedAt = startedAt;
	}

	public BackgroundTask(MainActivity target, ListView list, ArrayList versions, long request) {
		kind = 3;
		this.target = target;
		payload = list;
		extra = versions;
		startedAt = request;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				long generation = startedAt;
				Context context = (Context) target;
				JSONObject event = (JSONObject) payload;
				String eventFingerprint = (String) extra;
				// 上报活动记录；结束后释放发送标记，并处理期间排队的上报
				try {
					// A changed SessionManager.generation means the session this task was built
					// for is gone. The check is repeated after each blocking step, because the
					// token fetch and the request can take long enough for the session to change.
					if (generation != SessionManager.generation)
						return;
					// commit is synchronous, so the record is only sent once its sequence is
					// stored; returning here still passes through finally, which clears the
					// fetching flag.
					if (!context.getSharedPreferences("jalnevia_settings", 0).edit()
							.putLong("current_activity_sequence", event.getLong("sequence")).commit())
						return;
					String token = SessionManager.getValidToken(generation, context, false);
					if (generation != SessionManager.generation)
						return;
					JSONObject response = MainActivity.ApiClient.request("POST", "/api/activity", event, token, 10);
					if (generation != SessionManager.generation)
						return;
					synchronized (ActivityReporter.class) {
						// A reply without "accepted" counts as accepted. On rejection the stored
						// sequence only moves forward: local 12 and server 15 store 15, while
						// local 15 and server 12 keep 15.
						if (!response.optBoolean("accepted", true)) {
							SharedPreferences preferences = context.getSharedPreferences("jalnevia_settings", 0);
							preferences.edit().putLong("current_activity_sequence",
									Math.max(preferences.getLong("current_activity_sequence", 0L),
											response.optLong("sequence", 0L))).apply();
							ActivityReporter.backoff(generation, eventFingerprint);
						} else {
							// A success records the fingerprint and time and resets attempts to
							// zero, so the next backoff starts over.
							CooldownTracker state = ActivityReporter.cooldown;
							long now = SystemClock.elapsedRealtime();
							state.lastKey = eventFingerprint;
							state.lastTime = now;
							state.attempts = 0;
							// lastTime was just set to now, so the delay is the 30 s window minus
							// the few milliseconds since then, with a floor of 1 ms. Another
							// report is only scheduled when this one carried items.
							if (event.getJSONArray("items").length() > 0)
								ActivityReporter.postDeferred(Math.max(1L,
										30000L - (SystemClock.elapsedRealtime() - state.lastTime)));
						}
					}
				} catch (Exception e) {
					// A failure from a session that has since been replaced is not counted toward
					// backoff.
					synchronized (ActivityReporter.class) {
						if (generation == SessionManager.generation)
							ActivityReporter.backoff(generation, eventFingerprint);
					}
				} finally {
					// The flag is cleared and a queued rerun is started under the same class lock
					// that sets pendingRerun, so a request that arrives during the send is run
					// once rather than lost. This also happens on the early returns.
					synchronized (ActivityReporter.class) {
						ActivityReporter.fetching = false;
						if (ActivityReporter.pendingRerun) {
							ActivityReporter.pendingRerun = false;
							ActivityReporter.runReport();
						}
					}
				}
				return;
			}
			case 1: {
				DoudizhuUnityActivity activity = (DoudizhuUnityActivity) target;
				String request = (String) extra;
				String argument = (String) payload;
				long startedAt = this.startedAt;
				int requestCode = DoudizhuUnityActivity.JNI_NEVER;
				Bundle reply = null;
				try {
					Bundle extras = new Bundle();
					extras.putString("request", request);
					// Any failure of the provider call is swallowed and leaves reply null, which
					// kind 2 reports to the game as a retryable error.
					reply = activity.getContentResolver().call(
							Uri.parse("content://" + activity.getPackageName() + ".doudizhu.auth"), "coins", argument,
							extras);
				} catch (Exception ignored) {
				}
				// The result goes back to the UI thread as kind 2, with the reply as payload and
				// the original request JSON as extra.
				activity.runOnUiThread(new BackgroundTask(activity, startedAt, reply, request, 2));
				return;
			}
			case 2: {
				DoudizhuUnityActivity activity = (DoudizhuUnityActivity) target;
				long startedAt = this.startedAt;
				Bundle reply = (Bundle) payload;
				String request = (String) extra;
				int requestCode = DoudizhuUnityActivity.JNI_NEVER;
				// Logs the full round trip, measured from the elapsedRealtime value taken when
				// kind 1 was created.
				Log.d("JalneviaDdzPerf", "bridge totalMs=" + (SystemClock.elapsedRealtime() - startedAt));
				if (!activity.exiting) {
					// A reply that fails refreshAuth takes the login-expired path. A null reply
					// sends a retry message that echoes the request's requestId. Any other reply
					// is forwarded unchanged.
					if (reply != null && !activity.refreshAuth(reply)) {
						activity.handleLoginExpired(reply);
					} else if (reply == null) {
						try {
							String requestId = new JSONObject(request).optString("requestId", "");
							// Base64 flag 2 is NO_WRAP, so the encoded JSON stays on one line
							// after the "coins:" prefix.
							activity.sendCommand("coins:" + Base64.encodeToString(new JSONObject().put("ok", false)
									.put("retry", true).put("requestId", requestId)
									.put("message", "牌局连接暂未完成，请重试")
									.toString().getBytes(StandardCharsets.UTF_8), 2));
						} catch (Exception ignored) {
						}
					} else {
						activity.sendCommand("coins:" + Base64.encodeToString(reply.getString("reply", "")
								.getBytes(StandardCharsets.UTF_8), 2));
					}
				}
				return;
			}
			case 3: {
				MainActivity activity = (MainActivity) target;
				ListView list = (ListView) payload;
				ArrayList versions = (ArrayList) extra;
				String tag = MainActivity.TAG;
				activity.fillVersionList(list, versions, startedAt);
				return;
			}
			default: {
				AccessibilityFocusTracker tracker = (AccessibilityFocusTracker) target;
				long generation = startedAt;
				View view = (View) payload;
				AccessibilityFocusTracker.FocusSnapshot snapshot = (AccessibilityFocusTracker.FocusSnapshot) extra;
				// The snapshot is only replayed if the tracker's generation is current, the same
				// view still holds focus and the view is shown. first stays true while the
				// callbacks run and is reset in finally even if one throws.
				if (tracker.isCurrentGeneration(generation) && tracker.focusedView == view && view.isShown()) {
					tracker.first = true;
					try {
						for (AccessibilityFocusTracker.ViewRestorer callback : snapshot.actions) {
							callback.apply(view);
						}
					} finally {
						tracker.first = false;
					}
					// A follow-up step for the same view and snapshot is posted to the view's
					// queue after the restorers have run.
					view.post(new DeferredActionRunnable2(tracker, generation, view, snapshot, 0));
				}
				return;
			}
		}
	}
}
