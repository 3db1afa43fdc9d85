/*
 * Implements three unrelated callbacks in one class, keeping five untyped Object fields whose
 * meaning depends on which interface method is called. Each method casts the fields to the types
 * it needs, so a wrong constructor argument fails with ClassCastException only when that method
 * runs. onComplete finishes a lottery-panel request by updating the dialog and status text and
 * forwarding the outcome. loadPage fetches 30 tracks per page, either for a song or for a
 * category. run handles timer ticks: it plays alerts, announces the end of a timer, and
 * reschedules the next tick.
 */
package com.jalnevia.app;

import android.content.Context;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackHandler implements TimerController.Callback, PlaybackQueue.PlaylistPageLoader, AiChatPage.CompletionCallback {
        public final Object owner;
        public final Object state;
        public final Object container;
        public final Object view;
        public final Object listener;

        public CallbackHandler(Object owner, Object state, Object container, Object view, Object listener) {
            this.owner = owner;
            this.state = state;
            this.container = container;
            this.view = view;
            this.listener = listener;
        }

        /**
         * Fields are read as panel, dialog, action row, status text and forwarding callback.
         */
        @Override
        public void onComplete(JSONObject result, Exception error) {
            MainActivity.LotteryPanel panel = (MainActivity.LotteryPanel) owner;
            AppDialog dialog = (AppDialog) state;
            LinearLayout actions = (LinearLayout) container;
            TextView status = (TextView) view;

            AiChatPage.CompletionCallback callback = (AiChatPage.CompletionCallback) listener;
            // An inactive dialog returns at once, so neither the busy state nor onRequestFinished
            // is touched.
            if (!dialog.isActive()) return;
            MainActivity activity = panel.this$0;
            // The action buttons are released before any outcome is shown.
            MainActivity.setDialogBusy(dialog, actions, false);
            // An account change takes precedence over the result; only the status text is set, and
            // the callback is not called.
            if (!activity.isAccountCurrent(panel.account)) {
                TextSetter.setTextIfChanged(status, "登录账号已变化；已提交的充值仍需原客服核对。");
            } else if (result != null && result.optBoolean("ok", false)) {
                callback.onComplete(result, null);
            } else {
                // Session expiry is handled first, then the status text is still set below.
                if (MainActivity.isSessionExpired(error)) activity.handleSessionExpired(panel.account);
                String detail;
                // A 403 maps to the permission message, 503 or 404 to the unavailable message, and
                // every other error, ApiException or not, to the generic message.
                if (error instanceof MainActivity.ApiClient.ApiException
                        && ((MainActivity.ApiClient.ApiException) error).statusCode == 403) {
                    detail = "当前账号无操作权限，或目标不是有效VIP，请核对后再操作。";
                } else if (error instanceof MainActivity.ApiClient.ApiException
                        && (((MainActivity.ApiClient.ApiException) error).statusCode == 503
                        || ((MainActivity.ApiClient.ApiException) error).statusCode == 404)) {
                    detail = "积分管理暂未开放或暂不可用。已提交的充值请稍后核对，勿重复充值。";
                } else if (error instanceof MainActivity.ApiClient.ApiException) {
                    detail = "请求未完成，请核对账号和登录状态；已提交的充值请先核对结果，勿重复充值。";
                } else {
                    detail = "请求未完成，请核对账号和登录状态；已提交的充值请先核对结果，勿重复充值。";
                }
                TextSetter.setTextIfChanged(status, detail);
                // The forwarded error may be null when the failure came from a result whose "ok"
                // was not true.
                callback.onComplete(null, error);
            }
            panel.onRequestFinished();
        }

        /**
         * A non-null song loads that song's page; otherwise the timestamp, salt and tags strings
         * fetch a category page, 30 items per page in both cases.
         */
        @Override
        public MainActivity.TrackListResult loadPage(MainActivity.PlaybackCallback callback, int page) throws UnsupportedEncodingException, JSONException {
            MainActivity.LoadTask cover = (MainActivity.LoadTask) owner;
            MainActivity.SongInfo song = (MainActivity.SongInfo) state;
            String timestamp = (String) container;
            String salt = (String) view;
            String tags = (String) listener;

            return song != null
                    ? MainActivity.ApiClient.loadSongPage(song, page, 30)
                    : MainActivity.ApiClient.fetchCategoryPage(timestamp, salt, tags, page, 30);
        }

        @Override
        public void run() {
            TimerController controller = (TimerController) owner;
            AccountStore store = (AccountStore) state;
            String[] kind = (String[]) container;
            ClockTimerData.RunningTimer timer = (ClockTimerData.RunningTimer) view;
            ClockTimerData.RunningTimer[] completedTimer = (ClockTimerData.RunningTimer[]) listener;

            // The record is read once and nowMillis comes from the monotonic clock, so every check
            // below sees the same state and is unaffected by wall-clock changes.
            ClockTimerData.RunningTimer current = store.getRecord();
            long nowMillis = SystemClock.elapsedRealtime();
            Context context = controller.context;
            // A "complete" tick acts only when no record is running and the tick's id still equals
            // currentTimerId, so a late tick for a replaced timer is ignored.
            if ("complete".equals(kind[0])
                    && current == null
                    && timer.id.equals(controller.currentTimerId)) {
                // The current id and timer are cleared before the end is announced.
                controller.currentTimerId = "";
                controller.currentTimer = null;
                ActivityReporter.setTaskState(context, false, false);
                ClockTimerData.RunningTimer completed = completedTimer[0];
                controller.startPlayer.cancel();
                controller.announceEnd(TimerAlertUtil.describeTimer(
                        completed, "结束", SystemClock.elapsedRealtime()));
            } else if (current != null
                    && current.id.equals(timer.id)
                    && !current.paused) {
                // Example: a target of 60 s with 56,500 ms elapsed leaves 3,500 ms, so a "final"
                // tick plays alert 2.
                long remainingMillis = current.project.targetSeconds * 1_000L
                        - current.elapsedMillis(nowMillis);
                if ("final".equals(kind[0])
                        && remainingMillis > 0L
                        && remainingMillis <= 5_000L) {
                    controller.playAlert(2, current, "", controller.statusPlayer);
                } else if ("interval".equals(kind[0])
                        && remainingMillis > 5_000L
                        && current.elapsedMillis(nowMillis) / (current.project.interval * 60_000L)
                        == current.reminderAt) {
                    controller.playAlert(1, current, "", controller.statusPlayer);
                }
            }
            // Rescheduling stops, and the controller refreshes instead, once there is no matching
            // unpaused timer or its target time is reached; otherwise the alarm and the next tick
            // are both set.
            if (current == null
                    || !current.id.equals(timer.id)
                    || current.paused
                    || current.elapsedMillis(nowMillis) >= current.project.targetSeconds * 1_000L) {
                controller.update();
                return;
            }
            ClockTimerAlarm.scheduleAlarm(context, current);
            controller.scheduleTick();
        }
    }
