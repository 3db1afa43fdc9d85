import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import java.util.Locale;
import java.util.ArrayList;

    // Focus, screen and list state that posted focus tasks check before they act.

    /** Counts screen sessions, so a task posted for an earlier screen can tell that it is stale. */
    public static final class SessionToken {
        private long value;

        /** Starts a new session and returns its id. */
        public synchronized long next() {
            return ++value;
        }

        public synchronized long current() {
            return value;
        }

        public synchronized boolean isCurrent(long id) {
            return id == value;
        }
    }

    /** The session of the screen now shown; each screen change starts a new one. */
    public final SessionToken screenSession = new SessionToken();
    /** Number of the screen now shown; 2 is the main list. */
    public int currentScreen;
    /** Raised each time a list screen is rebuilt, so posted row focus for the old list is dropped. */
    public int listGeneration;
    /** The list of the main screen while it is shown. */
    public ListView mainList;
    /** The view that holds the current screen; LayoutChangeRelay watches it for size changes. */
    public View contentRoot;

    /** Moves input focus and the screen reader's focus to the view, if it is still on screen. */
    public void requestFocusFor(View view) {
        if (view == null || !view.isShown()) return;
        if (!view.isFocusable()) view.setFocusable(true);
        view.requestFocus();
        view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    /**
     * The content root changed size (for example the soft keyboard opened or closed): keeps the
     * focused view on screen once the new layout is done.
     */
    public void onContentResized() {
        final View focused = getCurrentFocus();
        if (focused == null) return;
        focused.post(() -> {
            if (!focused.isShown()) return;
            Rect rect = new Rect(0, 0, focused.getWidth(), focused.getHeight());
            focused.requestRectangleOnScreen(rect, true);
        });
    }

    // Messages, dialogs and spoken feedback.

    /** Shows a short toast; safe to call from any thread. */
    public void showToast(final String message) {
        if (message == null || message.isEmpty()) return;
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    /** Has the screen reader speak the text without moving its focus. */
    public void announce(final String text) {
        if (text == null || text.trim().isEmpty()) return;
        runOnUiThread(() -> {
            View root = getWindow() == null ? null : getWindow().getDecorView();
            if (root != null) root.announceForAccessibility(text);
        });
    }

    /** A dialog with a title, a message and one button that closes it. */
    public void showMessageDialog(final String title, final String message) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message == null ? "" : message)
                    .setPositiveButton("确定", null)
                    .show();
        });
    }

    /**
     * Copies the text to the clipboard and says so; the anchor, when given, is the view that
     * speaks the confirmation, otherwise a toast does.
     */
    public void copyToClipboard(String label, String text, View anchor) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            showToast("复制失败，剪贴板不可用。");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text == null ? "" : text));
        String done = label + "已复制";
        if (anchor != null) anchor.announceForAccessibility(done);
        else showToast(done);
    }

    /** Shows the result of a Dou Dizhu access check in a dialog the screen reader reads out. */
    public void showVerifyResult(String text) {
        showMessageDialog("验证结果", text == null || text.trim().isEmpty() ? "验证没有返回结果，请稍后重试。" : text.trim());
    }

    // The loading overlay that covers the player while a stream starts.

    /** The overlay view; null until the player screen builds it. */
    public View loadingOverlay;
    /**
     * Set while the overlay must stay hidden (the stream already shows a picture, or the player
     * closed), so a delayed show posted earlier does nothing.
     */
    public boolean overlaySuppressed;

    public void setOverlayVisible(boolean visible) {
        View overlay = loadingOverlay;
        if (overlay == null) return;
        boolean wasVisible = overlay.getVisibility() == View.VISIBLE;
        overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && !wasVisible) announce("正在加载");
    }

    /** One item with the score it is ranked by; EntryDescendingComparator puts high scores first. */
    public static final class SortEntry {
        public final Object value;
        public final int score;

        public SortEntry(Object value, int score) {
            this.value = value;
            this.score = score;
        }
    }

    // Rows of the main list, reached from index pickers and posted refreshes.

    /** Selects row position of the main list and moves focus onto it once it is laid out. */
    public void selectIndexItem(final int position) {
        final ListView list = mainList;
        if (list == null || position < 0 || position >= list.getCount()) return;
        final int generation = listGeneration;
        list.setSelection(position);
        list.post(() -> {
            // A rebuilt or replaced list keeps its own focus.
            if (mainList != list || listGeneration != generation) return;
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            requestFocusFor(row != null ? row : list);
        });
    }

    /** Posted form of selectIndexItem: the index is the one captured when the task was made. */
    public static void handleIndex(MainActivity activity, int index) {
        activity.selectIndexItem(index);
    }

    /** Redraws the rows of the main list, unless the list was rebuilt since the refresh was posted. */
    public static void refreshDelayed(MainActivity activity, int generation) {
        if (activity.isFinishing() || activity.isDestroyed() || generation != activity.listGeneration) return;
        ListView list = activity.mainList;
        ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();
        else if (list != null) list.invalidateViews();
    }

    /** The button whose action the Enter key of the current form's text field stands for. */
    public Button editorSubmitButton;

    /** Enter in the form's text field presses its submit button, if that can be pressed now. */
    public static void handleEditorSubmit(MainActivity activity) {
        Button submit = activity.editorSubmitButton;
        if (submit == null || !submit.isShown() || !submit.isEnabled()) return;
        submit.performClick();
    }

    /**
     * Whether a playlist source address is preferred when several are offered: secure https
     * addresses are; plain http and empty addresses are not.
     */
    public static boolean isPreferredSource(String url) {
        String value = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
        return value.startsWith("https://");
    }

    /** What a key-handled dialog was built with; its own key listener sees keys first. */
    public static final class DialogSpec {
        public DialogInterface.OnKeyListener keyListener;

        public DialogSpec(DialogInterface.OnKeyListener keyListener) {
            this.keyListener = keyListener;
        }
    }

    // The music list: its rows, the tab and section it belongs to, and finding a row again.

    /** One row of the music list: the id that finds it again and the text it shows. */
    public static final class ListEntry {
        public final int id;
        public final String text;

        public ListEntry(int id, String text) {
            this.id = id;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** The list view of the screen now shown (results, catalogues, histories). */
    public ListView contentList;
    /** The section of the screen now shown; 3 is music. */
    public int currentSection;
    /** The tab of the music section now shown. */
    public int musicTab;
    /** Raised whenever the music list is reloaded, so work posted for an older list is dropped. */
    public int musicGeneration;
    /** The rows of the music list, in list order. */
    public ArrayList<ListEntry> musicItems = new ArrayList<>();

    /** Position of the row with the given id, or -1 when no row has it. */
    public static int indexOfItem(int id, ArrayList<ListEntry> items) {
        if (items == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            ListEntry entry = items.get(i);
            if (entry != null && entry.id == id) return i;
        }
        return -1;
    }

    /**
     * The view inside a row that stands for the entry with the given id (rows tag their title
     * view with it); the row itself when nothing inside is tagged.
     */
    public static View findTargetView(View row, int id) {
        if (row == null) return null;
        View tagged = row.findViewWithTag(id);
        return tagged != null ? tagged : row;
    }

    /**
     * The text view of the lyrics page; it reads "正在读取歌词" until the lyrics arrive. Null while
     * no lyrics page is open.
     */
    public TextView lyricsView;
