package app.audio;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import app.callback.CallbackDispatcher;

import com.jalnevia.app.AppDialog;
import com.jalnevia.app.BoardGestureHandler;
import com.jalnevia.app.ConfigApplyTask;
import com.jalnevia.app.CustomerSupport;
import com.jalnevia.app.GestureController;
import com.jalnevia.app.MainActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * One of the app's merged lambda groups: a Runnable that is posted to a handler or run on a
 * worker, and does one step chosen by kind on its target:
 * 11 reports the app's recent process exits for the Context target (the pool that
 * app.background.BackgroundTask kind 0 starts for it), 12 is the 返回 button of an AppDialog's
 * panel, 13 fetches the support contacts for a CustomerSupport off the main thread, 15 is the
 * Dou Dizhu table's two-finger hold (the menu key), 19 gives the focus back to the Button
 * that opened a dialog once it is dismissed, 21 is the Xiangqi board's hold: a finger resting
 * on the board starts sending its position.
 */
public final class DelayedGestureTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedGestureTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 11:
                // Any kind past 3 is BackgroundTask's process-exit report; it runs here, on the
                // single worker its kind 0 made, so reading the exit history never blocks a caller.
                new app.background.BackgroundTask((Context) target, 4).run();
                return;
            case 12:
                // The panel's 返回 button acts as the back key: the key listener first, then
                // cancel when the dialog allows it.
                ((AppDialog) target).onBackPressed();
                return;
            case 13:
                refreshContacts((CustomerSupport) target);
                return;
            case 15: {
                GestureController g = (GestureController) target;
                // Two fingers held still for 600 ms are the game's menu key, as on the Xiangqi
                // board: the voice menu opens, or closes when open (双指长按关闭). A moved, lifted
                // or three-finger touch does nothing; gestureStarted keeps the lift from also
                // counting as a tap.
                if (g.idle || !g.longPressArmed || g.threeFinger || g.moved || g.gestureStarted) return;
                g.gestureStarted = true;
                ((CallbackDispatcher) g.listener).sendToUnity("menu");
                return;
            }
            case 19: {
                Button button = (Button) target;
                // A button that left the screen with its dialog keeps the focus where it is.
                if (!button.isAttachedToWindow() || !button.isShown()) return;
                button.requestFocus();
                // Screen readers follow accessibility focus, which requestFocus alone does not move.
                button.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                return;
            }
            case 21: {
                BoardGestureHandler g = (BoardGestureHandler) target;
                // Only a single finger that is still down where it landed becomes a hold; from
                // then on its moves are sent as points (XiangqiUnityActivity checks swiped).
                if (g.gestureCancelled || g.pointerId != 1 || g.moved || g.dragging || g.swiped) return;
                g.swiped = true;
                g.emitPointPercent(g.downX, g.downY);
                return;
            }
            default:
                throw new IllegalStateException("DelayedGestureTask kind " + kind);
        }
    }

    /**
     * Kind 13: loads the contact list the server manages. A list that fails any check of
     * parseContacts is dropped whole and the one in use stays; the end of the refresh
     * (ConfigApplyTask, on the main thread) clears refreshPending either way, so requestRefresh
     * can start the next one, and hands each waiting callback whether the load worked.
     */
    static void refreshContacts(final CustomerSupport support) {
        boolean loaded = false;
        List<CustomerSupport.ContactEntry> items = null;
        JSONObject config = null;
        try {
            JSONObject response = MainActivity.ApiClient.request("GET", "/api/support/contacts", null, "", 10);
            config = response.getJSONObject("config");
            items = CustomerSupport.parseContacts(config);
            // Saved here, off the main thread, so the next start shows these contacts at once.
            String text = config.toString();
            if (!text.equals(support.prefs.getString("config", null))) {
                support.prefs.edit().putString("config", text).apply();
            }
            loaded = true;
        } catch (Exception ignored) {
            // Offline or rejected: the saved contacts keep showing.
        }
        support.mainHandler.post(new ConfigApplyTask(support, loaded, loaded ? items : null, loaded ? config : null));
    }
}
