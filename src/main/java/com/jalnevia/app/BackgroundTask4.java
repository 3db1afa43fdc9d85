/*
 * Bundles five different jobs into one Runnable. The job is chosen by kind, and it is fed by three
 * untyped payload fields plus a generation number that most branches check, or pass on, so that
 * work left over from an outdated session or state is skipped. The branches do the following: kind
 * 0 forwards a chat row update to the message list; kind 1 runs a loop that uploads sound files
 * and exchanges pending schedule operations with /api/clock/sync; kind 2 records a download batch
 * load; kind 3 builds a MediaPlayer and hands it to the playlist controller's handler; any other
 * kind moves focus to a list row. The casts in run rely on each constructor filling first, second
 * and third with the types its kind expects.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalnevia.app.DownloadStore.DownloadBatch;
import sync.SyncRefreshTask;

public final class BackgroundTask4 implements Runnable {
    /**
     * Selects the branch in run: 0, 1, 2 and 3 have their own cases, and any other value takes the
     * default focus branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    /**
     * Snapshot of a session or state generation taken when the task was built. Branches compare it
     * with the live value so that work queued for an older session is dropped.
     */
    public final long generation;
    public final Object third;

    /**
     * Kinds 1 and 2 have their own constructors below. This one takes any kind, and its parameter
     * order is first, generation, second, third, kind, which differs from the field order.
     */
    public BackgroundTask4(Object first, long generation, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.generation = generation;
        this.second = second;
        this.third = third;
    }

    /**
     * Sync job (kind 1). expectedKey is the entry removed from TimerSoundSync.activeKeys and
     * queuedKeys when the run ends.
     */
    public BackgroundTask4(long generation, Context context, String userId, String expectedKey) {
        kind = 1;
        first = context;
        second = userId;
        this.generation = generation;
        third = expectedKey;
    }

    /**
     * Batch-load result (kind 2). In onBatchLoaded a non-null error takes precedence over the
     * batch.
     */
    public BackgroundTask4(long generation, RuntimeException error, DownloadBatch batch, Context context) {
        kind = 2;
        this.generation = generation;
        first = error;
        second = batch;
        third = context;
    }

    /**
     * Applies a finished batch load to the static state of EpisodeDownloadService. All of it runs
     * under EpisodeDownloadService.LOCK, so the refreshing flag, the forced-start flag,
     * finishedFlag and currentState change as one step.
     */
    private void onBatchLoaded() {
        long generation = this.generation;
        Throwable error = (Throwable) first;
        DownloadBatch batch = (DownloadBatch) second;
        Context context = (Context) third;
        synchronized (EpisodeDownloadService.LOCK) {
            // Cleared before the generation check, so a result that arrives after the state
            // generation moved on still ends the refresh.
            EpisodeDownloadService.refreshing.set(false);
            if (generation == EpisodeDownloadService.stateGeneration) {
                // The forced-start request is read and reset here. This result consumes it whether
                // or not a start follows.
                boolean startRequested = EpisodeDownloadService.refreshForced;
                EpisodeDownloadService.refreshForced = false;
                if (error != null) {
                    // null records a failed load. It is distinct from false, which below means the
                    // load succeeded but returned no batch.
                    EpisodeDownloadService.finishedFlag = null;
                } else {
                    EpisodeDownloadService.finishedFlag = batch != null;
                    // A running or cancelling download keeps its state; the loaded batch replaces
                    // only an idle state.
                    if (batch != null && !EpisodeDownloadService.currentState.active && !EpisodeDownloadService.currentState.cancelling) {
                        EpisodeDownloadService.currentState = EpisodeDownloadService.DownloadState.fromTask(batch);
                    }
                    // Starts the service only when all of these hold: a start was forced, a batch
                    // exists, nothing is cancelling or running, and any live instance is neither
                    // destroyed nor finishing. Because && binds tighter than ||, a null instance
                    // alone satisfies the last part.
                    if (startRequested && batch != null && !EpisodeDownloadService.currentState.cancelling
                            && !EpisodeDownloadService.taskActive
                            && (EpisodeDownloadService.instance == null
                            || !EpisodeDownloadService.instance.destroyed
                            && !EpisodeDownloadService.instance.finishing.get())) {
                        // A RuntimeException from starting the service is swallowed, and the state
                        // recorded above stays in place.
                        try {
                            context.startForegroundService(
                                    new Intent(context, EpisodeDownloadService.class)
                                    .setAction("com.jalnevia.app.action.START_EPISODE_DOWNLOAD"));
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                AiChatPage page = (AiChatPage) first;
                AiChatPage.Conversation conversation = (AiChatPage.Conversation) second;
                View assistantRow = (View) third;
                // The conversation id is read now, not when the post runs. View.post makes the row
                // update run on the UI thread.
                long conversationId = conversation.id;
                ListView list = page.messageList;
                list.post(new ChatRowUpdateTask(page, generation, list, conversationId, assistantRow));
                return;
            }
            case 1: {
                Context context = (Context) first;
                String userId = (String) second;
                String expectedKey = (String) third;
                boolean synced = false;
                try {
                    // The account is checked here and again around each network step and store
                    // update below.
                    TimerSoundSync.checkAccountUnchanged(generation, context, userId);
                    AccountStore store = AccountStore.getOrCreate(context, AccountStore.currentUserId(context));
                    // If the current user's store belongs to another account, the run stops with
                    // no sync and no refresh post. The finally block still clears expectedKey, and
                    // because synced stays false it schedules nothing.
                    if (!store.ownerId.equals(userId)) {
                        return;
                    }
                    // Upload local sounds, push pending operations and pull remote entries until nothing is left.
                    for (int round = 0; round < 1000; round++) {
                        // A fresh token is fetched every round. That same token must still be the
                        // stored one when the patch is applied further down.
                        TimerSoundSync.checkAccountUnchanged(generation, context, userId);
                        String token = SessionManager.getValidToken(generation, context, false);
                        DetailFetchTask client = new DetailFetchTask(generation, context, userId, token);
                        // request holds the pending operations; sound entries in it are edited in
                        // place before being sent.
                        JSONObject request = store.getScheduleJson();
                        JSONArray operations = request.getJSONArray("operations");
                        for (int index = 0; index < operations.length(); index++) {
                            JSONObject operation = operations.getJSONObject(index);
                            // Example: the operation {key: sound.x, value: a.audio} reads the file
                            // audioFile resolves for a.audio and uploads its bytes under their
                            // SHA-256 hex h. It keeps a copy named timer-sound-h.audio, and the
                            // operation is sent with value h instead of the file name. An empty
                            // value is sent unchanged.
                            if (operation.getString("key").startsWith("sound.")
                                    && !operation.getString("value").isEmpty()) {
                                byte[] data = java.nio.file.Files.readAllBytes(TimerSoundPlayer.audioFile(context, operation.getString("value")).toPath());
                                String hash = LocalNovelStore.sha256Hex(data);
                                TimerSoundSync.uploadSound(client, token, hash, data);
                                LocalNovelStore.writeFileAtomically(TimerSoundPlayer.audioFile(context, "timer-sound-" + hash + ".audio"), data);
                                operation.put("value", hash);
                            }
                        }
                        // The reply carries entries, an optional conflicts array and a more flag,
                        // and all three are read below.
                        JSONObject response = client.fetch("/api/clock/sync", token, request);
                        JSONObject entries = response.getJSONObject("entries");
                        Iterator<String> keys = entries.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // syncSoundFile handles only sound entries with a non-empty value;
                            // other keys are left to applyPatch.
                            if (key.startsWith("sound.")) {
                                String value = entries.getJSONObject(key).getString("value");
                                if (!value.isEmpty()) {
                                    TimerSoundSync.syncSoundFile(context, client, token, value);
                                }
                            }
                        }
                        // Under prefsLock the token comparison and applyPatch happen together. If
                        // the stored token differs from the one used this round, the run aborts
                        // through the catch below before the patch is applied.
                        synchronized (SessionManager.prefsLock) {
                            TimerSoundSync.checkAccountUnchanged(generation, context, userId);
                            if (!token.equals(context.getSharedPreferences("jalnevia_settings", 0)
                                    .getString("user_token", ""))) {
                                throw new IOException("\u767b\u5f55\u4fe1\u606f\u5df2\u66f4\u65b0\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u540c\u6b65\u3002");
                            }
                            store.applyPatch(request, response);
                        }
                        // Conflicts change only the status text; the round still counts toward
                        // completion.
                        JSONArray conflicts = response.optJSONArray("conflicts");
                        if (conflicts != null && conflicts.length() > 0) {
                            TimerSoundSync.setSyncStatus(userId,
                                    "\u5df2\u540c\u6b65\uff1b\u51b2\u7a81\u9879\u91c7\u7528\u4e91\u7aef\u8f83\u65b0\u7684\u4fee\u6539\u3002");
                        }
                        TimerSoundSync.checkAccountUnchanged(generation, context, userId);
                        // The loop ends only when the server reports no more data and no local
                        // operations remain. Otherwise another round runs, up to 1000 rounds.
                        if (!response.getBoolean("more")
                                && store.getScheduleJson().getJSONArray("operations").length() == 0) {
                            TimerSoundSync.checkAccountUnchanged(generation, context, userId);
                            // The check looks for wording taken from the conflict message above,
                            // so a conflict status is kept instead of the plain success text.
                            if (!TimerSoundSync.getSyncStatus(context).contains("\u51b2\u7a81")) {
                                TimerSoundSync.setSyncStatus(userId, "\u5df2\u540c\u6b65");
                            }
                            synced = true;
                            break;
                        }
                    }
                    // Posted whether the loop broke or ran out of rounds. It is skipped only when
                    // an exception or the early return above ends the run.
                    TimerSoundSync.mainHandler.post(new SyncRefreshTask(generation, context, userId));
                } catch (Exception e) {
                    // The failure status is written only if the session generation and the
                    // signed-in user still match this task, so a stale run leaves another
                    // account's status alone.
                    if (generation == SessionManager.generation && userId.equals(AccountStore.currentUserId(context))) {
                        TimerSoundSync.setSyncStatus(userId,
                                "\u6682\u672a\u540c\u6b65\uff0c\u5df2\u4fdd\u7559\u672c\u673a\u4fee\u6539\uff1b\u8054\u7f51\u540e\u81ea\u52a8\u91cd\u8bd5\u3002");
                    }
                } finally {
                    boolean queued;
                    // Both sets change under the activeKeys lock. queued is true only if
                    // expectedKey was also waiting in queuedKeys.
                    synchronized (TimerSoundSync.activeKeys) {
                        TimerSoundSync.activeKeys.remove(expectedKey);
                        queued = TimerSoundSync.queuedKeys.remove(expectedKey);
                    }
                    // A queued follow-up is scheduled only after a successful run, and only if
                    // operations are still pending; otherwise the queued mark is just dropped.
                    // Errors here are ignored.
                    if (synced && queued) {
                        try {
                            TimerSoundSync.checkAccountUnchanged(generation, context, userId);
                            if (AccountStore.getOrCreate(context, AccountStore.currentUserId(context)).getScheduleJson()
                                    .getJSONArray("operations").length() > 0) {
                                TimerSoundSync.scheduleSync(context);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                return;
            }
            case 2:
                onBatchLoaded();
                return;
            case 3: {
                AlarmPlaylistPlayer controller = (AlarmPlaylistPlayer) first;
                File file = (File) second;
                Context context = (Context) third;
                MediaPlayer player = null;
                boolean ready = false;
                try {
                    // Checked before and after the file test, so a request that went stale
                    // meanwhile creates no player and posts nothing.
                    if (!controller.isCurrent(generation)) {
                        return;
                    }
                    // A missing or non-regular file throws into the catch, which leaves ready
                    // false like any other setup error.
                    if (file == null || !file.isFile()) {
                        throw new IOException("\u62a5\u65f6\u6587\u4ef6\u4e0d\u53ef\u7528");
                    }
                    if (!controller.isCurrent(generation)) {
                        return;
                    }
                    player = new MediaPlayer();
                    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(1)
                            .setContentType(1).build());
                    player.setWakeMode(context, 1);
                    // Each listener receives the same controller and generation as this task.
                    player.setOnCompletionListener(new PlaybackCompletionListener2(controller, generation));
                    player.setOnErrorListener(new MediaErrorListener(controller, generation));
                    player.setOnPreparedListener(new PlaybackPreparedListener(1, generation, controller));
                    // ready turns true only after setDataSource succeeds; this branch makes no
                    // prepare call.
                    player.setDataSource(file.getAbsolutePath());
                    ready = true;
                } catch (Exception ignored) {
                }
                Handler handler = controller.handler;
                Runnable next;
                // On failure any half-built player is reset and then released. Each call is
                // guarded on its own so that one failing does not skip the other. The controller's
                // handler then receives ActionRunnable kind 2.
                if (!ready) {
                    if (player != null) {
                        try {
                            player.reset();
                        } catch (Exception ignored) {
                        }
                        try {
                            player.release();
                        } catch (Exception ignored) {
                        }
                    }
                    next = new ActionRunnable(2, generation, controller);
                } else {
                    // If the request went stale during setup, the player is freed and nothing is
                    // posted.
                    if (!controller.isCurrent(generation)) {
                        if (player == null) {
                            return;
                        }
                        try {
                            player.reset();
                        } catch (Exception ignored) {
                        }
                        try {
                            player.release();
                        } catch (Exception ignored) {
                        }
                        return;
                    }
                    // From here the player travels in DelayedAction, and this method no longer
                    // releases it.
                    next = new DelayedAction(controller, generation, player, 2);
                }
                handler.post(next);
                return;
            }
            default: {
                MainActivity activity = (MainActivity) first;
                ListView list = (ListView) second;
                View row = (View) third;
                // Focus moves only if the screen session is still current and the same list is
                // showing on the expected screen and tab; otherwise the request is dropped.
                if (activity.screenSession.isCurrent(generation) && activity.contentList == list
                        && activity.currentScreen == 11 && activity.musicTab == 3) {
                    activity.requestFocusFor(row);
                }
                return;
            }
        }
    }
}
