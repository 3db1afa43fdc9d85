package task;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnevia.app.AccountSessions;
import com.jalnevia.app.MainActivity;

import java.io.IOException;

import org.json.JSONException;

/**
 * Kind 16 is the account watcher AccountSessions.startAccountWatch runs on its own daemon thread:
 * while a user is signed in it asks the server about the account every 30 seconds, so a ban, a
 * replaced session or a disabled secondary device signs this phone out (AccountSessions decides
 * which errors do). It ends when the user signs out; the next sign-in starts it again.
 */
public final class AccountWatchRunnable implements Runnable {
    public static final long INTERVAL_MS = 30000L;

    public final int kind;
    public final Context context;
    public final SharedPreferences prefs;

    public AccountWatchRunnable(int kind, Context context, SharedPreferences prefs) {
        if (kind != 16) throw new IllegalArgumentException("AccountWatchRunnable kind " + kind);
        this.kind = kind;
        this.context = context;
        this.prefs = prefs;
    }

    @Override
    public final void run() {
        while (!Thread.currentThread().isInterrupted()) {
            String token = prefs.getString("user_token", "");
            if (token.isEmpty()) return;
            try {
                MainActivity.ApiClient.fetchAccount(token);
            } catch (MainActivity.ApiClient.ApiException e) {
                // Only an error for the token still stored counts (a newer login is left alone).
                AccountSessions.notifyIfSessionMatches(context, token, e);
            } catch (IOException | JSONException e) {
                // Offline or a bad answer: the account is asked about again next round.
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
