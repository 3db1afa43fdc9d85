import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

    /**
     * A system dialog builder for this screen. anchor is what opened the dialog (a view, or the
     * activity itself); when it is a view it gets the focus back once the dialog closes, so a
     * screen-reader user stays where they were. A caller that sets its own dismiss listener
     * replaces this one.
     */
    public AlertDialog.Builder dialogBuilder(Object anchor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (anchor instanceof View) {
            final View view = (View) anchor;
            builder.setOnDismissListener(dialog -> {
                if (view.isAttachedToWindow()) view.requestFocus();
            });
        }
        return builder;
    }

    /**
     * Plays one of the app's short sounds (res/raw) once. Each call gets its own player, released
     * when the sound ends or fails, so overlapping cues do not cut each other off.
     */
    public void playSound(int resId) {
        MediaPlayer player;
        try {
            player = MediaPlayer.create(this, resId);
        } catch (RuntimeException e) {
            return;
        }
        // create answers null when the sound cannot be opened; the cue is then skipped.
        if (player == null) return;
        player.setOnCompletionListener(MediaPlayer::release);
        player.setOnErrorListener((mp, what, extra) -> {
            mp.release();
            return true;
        });
        player.start();
    }

    /** One user of an admin lookup, as the admin checks it against the query: id, nickname, phone tail. */
    public static String formatUser(JSONObject user) {
        return "用户编号：" + user.optLong("userId")
                + "\n昵称：" + user.optString("nickname")
                + "\n手机尾号：" + user.optString("phoneTail");
    }

    /**
     * A VIP expiry in epoch seconds: 0 or less means none, AppUtils.PERMANENT_VIP_SECONDS and
     * later mean permanent, anything else is the local date and time.
     */
    public static String formatExpiry(long expireAtSeconds) {
        if (expireAtSeconds <= 0) return "无";
        if (expireAtSeconds >= AppUtils.PERMANENT_VIP_SECONDS) return "永久";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(expireAtSeconds * 1000L));
    }

    /**
     * What a subtitle scan session (ScanSession.callback) reports to: messages for the user, and
     * the key of the video it is scanning, so a late result for another video is dropped.
     */
    public interface SubtitleHost {
        void showMessage(String message);

        String currentKey();
    }

    /** The main thread's handler: background work posts its results to the screen through it. */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Empties a row of action buttons, for example the admin actions of a user whose details are
     * no longer valid, so nothing can act on the stale user.
     */
    public static void clearRow(LinearLayout row) {
        row.removeAllViews();
    }

    /**
     * Closes one of the app's dialogs if it is still open, then runs afterDismiss when given.
     * Answers whether this call closed it, so a caller acts only once for that dialog.
     */
    public boolean dismissDialog(AppDialog dialog, Runnable afterDismiss) {
        if (dialog == null || !dialog.isActive()) return false;
        dialog.dismiss();
        if (afterDismiss != null) afterDismiss.run();
        return true;
    }
