/*
 * Prepares an alarm session's audio and reports each outcome by posting a follow-up runnable to
 * ClockScheduler.mainHandler. Mode 0 checks the session, loads the current user's account store
 * and clock settings, builds the audio list and resolves its files. Modes 1 to 3 release the
 * session. Any higher mode claims the day's automatic slot in the jalnevia_clock_runtime
 * preferences. Each failed check in mode 0 posts its own runnable, so the handler's thread decides
 * what happens next.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.audio.TransferDoneCallback;
import app.core.SettingsCallbackTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ClockSyncTask implements Runnable {
    public final int mode;
    public final ClockScheduler.AlarmSession state;

    public ClockSyncTask(ClockScheduler.AlarmSession state, int mode) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Handler handler = ClockScheduler.mainHandler;
                try {
                    if (!ClockScheduler.isSessionValid(state)) {
                        handler.post(
                                new DelegatedActionRunnable(state, 0));
                        return;
                    }
                    if (!ClockScheduler.isSessionFresh(state)) {
                        handler.post(new DelegatedActionRunnable(state, 0));
                        return;
                    }
                    Context appContext = state.appContext;
                    // The store is loaded for whoever is signed in now; if its owner is not the
                    // session's key, the session is released instead of using another user's
                    // settings.
                    state.store = AccountStore.getOrCreate(
                            appContext, AccountStore.currentUserId(appContext));
                    if (!ClockScheduler.isSessionValid(state)
                            || !state.key.equals(state.store.ownerId)) {
                        handler.post(new ClockSyncTask(state, 1));
                        return;
                    }
                    state.settings = ClockSettingsStore.loadSettingsFor(appContext, state.store);
                    List<String> audioNames = ClockScheduler.buildAudioList(state, state.settings);
                    if (audioNames.isEmpty()) {
                        handler.post(new DeferredRunnable(state, 0));
                        return;
                    }
                    SharedPreferences runtimePreferences = appContext.getSharedPreferences(
                            "jalnevia_clock_runtime", Context.MODE_PRIVATE);
                    // In automatic mode, a slot already recorded for this dateKey is not played a
                    // second time.
                    if (state.mode == 1 && state.dateKey.equals(runtimePreferences.getString(
                            "last_automatic_slot", ""))) {
                        handler.post(new DelegatedActionRunnable(state, 1));
                        return;
                    }
                    // Validity and freshness are checked again after the loads, together with
                    // whether the clock assets are ready.
                    if (!ClockScheduler.isSessionValid(state)
                            || !ClockScheduler.isSessionFresh(state)
                            || !ClockAssets.isReady()) {
                        handler.post(new ClockSyncTask(state, 2));
                        return;
                    }
                    if (!ClockScheduler.isSessionValid(state)
                            || !ClockScheduler.isSessionFresh(state)) {
                        handler.post(new DeferredRunnable(state, 1));
                        return;
                    }

                    List<File> readyAudioFiles = new ArrayList<>();
                    // Any missing file stops the whole list by throwing, which lands in the catch
                    // below.
                    for (String audioName : audioNames) {
                        File audioFile = ClockAssets.materialFile(audioName);
                        if (!audioFile.isFile()) {
                            throw new IllegalStateException("missing clock material");
                        }
                        readyAudioFiles.add(audioFile);
                    }
                    handler.post(new TransferDoneCallback(state, readyAudioFiles, 20));
                } catch (Exception ignored) {
                    // Any exception in mode 0 ends the same way: mode 3, posted to the handler,
                    // releases the session.
                    handler.post(new ClockSyncTask(state, 3));
                }
                return;
            case 1:
                ClockScheduler.releaseSession(state, false, true);
                return;
            case 2:
                ClockScheduler.releaseSession(state, false, true);
                return;
            case 3:
                ClockScheduler.releaseSession(state, false, true);
                return;
            default:
                // Default mode: the slot is written only while the configuration still matches,
                // and commit() reports whether it was stored, so an unclaimed slot and a failed
                // write reach SettingsCallbackTask as different flag pairs.
                boolean claimed = ClockScheduler.isConfigMatching(state);
                boolean committed = false;
                if (claimed) {
                    try {
                        committed = state.appContext.getSharedPreferences(
                                "jalnevia_clock_runtime", Context.MODE_PRIVATE)
                                .edit()
                                .putString("last_automatic_slot", state.dateKey)
                                .commit();
                    } catch (Exception ignored) {
                    }
                }
                ClockScheduler.mainHandler.post(
                        new SettingsCallbackTask(state, claimed, committed, 1));
        }
    }
}
