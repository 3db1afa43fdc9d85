import android.app.AlertDialog;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

    // ---- Small shell helpers that listeners and posted tasks call back into.

    /**
     * Shows a countdown on a button: "text（n）" while n is above 0, with the button disabled, so
     * that a choice cannot be made before the user has heard the text; at 0 the plain text comes
     * back and the button is enabled.
     */
    public static void updateCountdown(MainActivity activity, Button button, int remaining, String text) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (remaining <= 0) {
            button.setText(text);
            button.setEnabled(true);
            return;
        }
        button.setEnabled(false);
        button.setText(text + "（" + remaining + "）");
        // Each step posts the next one a second later with one less left.
        button.postDelayed(new ButtonUpdateRunnable(activity, button, remaining, text), 1000L);
    }

    /** An action kept until the screen can run it, for example after a permission screen returns. */
    public Runnable pendingAction;

    /** Runs the pending action once, if there is one. */
    public static void runPendingAction(MainActivity activity) {
        Runnable action = activity.pendingAction;
        activity.pendingAction = null;
        if (action != null && !activity.isFinishing()) action.run();
    }

    /** Lists every section of the main menu in a dialog, for reaching them from any screen. */
    public void showMoreMenu() {
        String[] labels = new String[MENU.length];
        for (int i = 0; i < MENU.length; i++) labels[i] = MENU[i][0];
        new AlertDialog.Builder(this)
                .setTitle("更多")
                .setItems(labels, (dialog, which) -> openSection(MENU[which][1]))
                .setNegativeButton("取消", null)
                .show();
    }

    /** Opens the settings section. */
    public static void openSettings(MainActivity activity) {
        activity.openSection("settings");
    }

    // Hourly-announcement enable flow: set while enabling runs, cleared when the user cancels.
    public boolean clockEnabling;
    /** What to run once the permission the clock needs has been granted. */
    public Runnable pendingClockRequest;

    /**
     * One track a live channel or line offers (audio language, quality variant): the source that
     * serves it, its id there, the quality label and its address. The catalog cache stores it as
     * the array [source, id, quality, url].
     */
    public static final class TrackRef {
        public final String source;
        public final String id;
        public final String quality;
        public final String url;

        public TrackRef(String source, String id, String quality, String url) {
            this.source = source == null ? "" : source;
            this.id = id == null ? "" : id;
            this.quality = quality == null ? "" : quality;
            this.url = url == null ? "" : url;
        }
    }

    /**
     * One message of the chat with support, as the server sends it: its id (ids grow with time),
     * whether support or the user wrote it, the text, when it was written, and whether support's
     * message has reached and been read by the user.
     */
    public static final class Message2 {
        public final long id;
        public final boolean fromSupport;
        public final String content;
        public final long createdAt;
        public final boolean delivered;
        public final boolean read;

        public Message2(long id, boolean fromSupport, String content, long createdAt, boolean delivered, boolean read) {
            this.id = id;
            this.fromSupport = fromSupport;
            this.content = content == null ? "" : content;
            this.createdAt = createdAt;
            this.delivered = delivered;
            this.read = read;
        }

        /** The message in a response, or null when there is none or it has no id. */
        public static Message2 fromJson(JSONObject json) {
            if (json == null || json.optLong("id", 0L) <= 0L) return null;
            String from = json.optString("from", json.optString("sender", ""));
            return new Message2(json.optLong("id"), "support".equals(from), json.optString("content", ""),
                    json.optLong("createdAt", 0L), json.optBoolean("delivered", false), json.optBoolean("read", false));
        }

        /** The messages of a response's items, oldest first as sent; entries without an id are left out. */
        public static ArrayList<Message2> listFromJson(JSONArray items) {
            ArrayList<Message2> list = new ArrayList<>();
            if (items == null) return list;
            for (int i = 0; i < items.length(); i++) {
                Message2 message = fromJson(items.optJSONObject(i));
                if (message != null) list.add(message);
            }
            return list;
        }

        /** The row the chat list shows and the screen reader reads: who, when, then the text. */
        @Override
        public String toString() {
            String when = createdAt > 0L
                    ? new java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA).format(new java.util.Date(createdAt))
                    : "";
            return (fromSupport ? "客服" : "我") + (when.isEmpty() ? "" : " " + when) + "：" + content;
        }
    }

    /** Id of the last message of a batch (the newest, as the server lists them), 0 for none. */
    public static long lastMessageId(ArrayList<Message2> items) {
        return items == null || items.isEmpty() ? 0L : items.get(items.size() - 1).id;
    }

    /** The largest id in a batch, 0 for none; where the next poll for newer messages starts. */
    public static long maxMessageId(ArrayList<Message2> items) {
        long max = 0L;
        if (items != null) for (Message2 message : items) max = Math.max(max, message.id);
        return max;
    }

    /** Guards the read marks of the support chat that tasks finishing on the UI thread compare and store. */
    public final Object chatLock = new Object();
    /** On while the chat screen wants new messages; the poll loop ends when it goes off. */
    public volatile boolean chatPolling;
    /** The thread of the running poll loop; a loop whose thread is no longer this one stops. */
    public volatile Thread chatPollThread;
