package sync;

import android.content.Context;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.JalneviaClockService;
import com.jalnevia.app.SessionManager;

/**
 * Posted to the main thread when a clock and timer cloud sync has finished (BackgroundTask4 kind
 * 1): settings pulled from the cloud may have changed the hourly announcement, so the clock
 * service reads them again and resets its alarm. Nothing happens once the user has signed out or
 * another user has signed in since the sync began.
 */
public final class SyncRefreshTask implements Runnable {
    public final long generation;
    public final Context context;
    public final String userId;

    public SyncRefreshTask(long generation, Context context, String userId) {
        this.generation = generation;
        this.context = context;
        this.userId = userId;
    }

    @Override
    public final void run() {
        if (generation != SessionManager.generation || !userId.equals(AccountStore.currentUserId(context))) return;
        JalneviaClockService.postRefresh(context);
    }
}
