import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import org.json.JSONObject;

    // ==== S10 (/work/tools/s3/H9.txt): members the small listeners and posted runnables of that
    // list call, written from their own names and comments where no section had them.

    // -- 重命名会话 of the AI chat's conversation menu (J28, AiChatPage.showConversationMenu)

    /**
     * The rename dialog of an AI conversation: a text field holding its name. 确定 is put on by
     * DialogFocusListener when the dialog shows (RenameConfirmListener: a refused name keeps the
     * dialog open, an accepted one is sent and the list read again). Closing it without renaming
     * gives the focus back to the conversation's row (restoreFocus, the menu's own close task).
     */
    public void showConversationRename(AiChatPage page, AiChatPage.Conversation conversation, Runnable restoreFocus) {
        if (page == null || conversation == null || isFinishing() || isDestroyed()) return;
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("会话名称");
        input.setContentDescription("会话名称");
        input.setText(conversation.title);
        input.setSelection(input.getText().length());
        AlertDialog dialog = dialogBuilder(this).setTitle("重命名会话").setView(input)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .setOnDismissListener(new DismissAction(0, restoreFocus))
                .create();
        dialog.setOnShowListener(new DialogFocusListener(conversation.id, dialog, input, page));
        showDialog(dialog);
    }

    // -- The back key and a cancel of an in-screen dialog (BackKeyListener, CancelListener)

    /**
     * Back on an in-screen dialog whose key listener is BackKeyListener: the listener takes the
     * key (so AppDialog.onBackPressed neither runs its close button nor checks cancelable), and
     * the top dialog of the stack is cancelled here, as Back cancels a dialog: its cancel listener
     * hears it, then it closes and the dialog below (or the screen) comes back.
     */
    public void onDialogBackPressed() {
        AppDialog top = dialogStack.top();
        if (top != null) top.cancel();
    }

    /**
     * The user cancelled a dialog (CancelListener): the task the dialog was showing
     * (activeDialogTask, which DialogDismissListener kind 2 also stops) is cancelled, so nothing
     * of it arrives once the dialog is gone; the screen reader is told.
     */
    public void onDialogCanceled() {
        AsyncTask task = activeDialogTask;
        activeDialogTask = null;
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && task.cancel(true)) announce("已取消");
    }

    // -- A stored draft put back into a form (ApplyOnClickListener)

    /**
     * Puts draft back into form: each key of draft is the tag of a field under form; a check box
     * takes the value as checked or not, any other text view takes it as its text. Keys without
     * such a field are left out. onDone (the form's next step) runs once the draft is in; with no
     * draft, or nothing of it fitting the form, nothing changes and the user is told.
     */
    public void applyDraft(JSONObject draft, View form, Runnable onDone) {
        int applied = 0;
        if (draft != null && form != null) {
            for (java.util.Iterator<String> keys = draft.keys(); keys.hasNext(); ) {
                String key = keys.next();
                View field = form.findViewWithTag(key);
                if (field instanceof CompoundButton) {
                    ((CompoundButton) field).setChecked(draft.optBoolean(key));
                    applied++;
                } else if (field instanceof TextView) {
                    ((TextView) field).setText(draft.optString(key));
                    applied++;
                }
            }
        }
        if (applied == 0) {
            showMessage("没有可以应用的内容。");
            return;
        }
        announce("已应用");
        if (onDone != null) onDone.run();
    }

    // -- The fallback song offered while a song plays (ConfirmClickListener3)

    /**
     * The activity a background task answers to, kept by the dialog it opened
     * (ConfirmClickListener3 acts on host only if the player has not moved on meanwhile).
     */
    public static final class AsyncTaskOwner {
        public final MainActivity host;

        public AsyncTaskOwner(MainActivity host) {
            this.host = host;
        }
    }

    /** Whether key is ApiClient.songKey of the item playing now (currentStreamKey). */
    public boolean matchesKey(String key) {
        return key != null && !key.isEmpty() && key.equals(currentStreamKey);
    }

    // -- The option-choice dialog of a form (DialogCleanupListener)

    /** The option choice whose dialog is open (optionDialog); null when none. */
    public OptionChoice activeOptionChoice;
    public AppDialog optionDialog;

    /**
     * Option editing: while the dialog of the active choice is open, that choice is locked, so a
     * second tap on its button (AlbumPickClickListener refuses locked choices) opens no second
     * dialog; ending it unlocks the choice again.
     */
    public void setOptionEditing(boolean editing) {
        OptionChoice choice = activeOptionChoice;
        if (choice != null) choice.locked = editing;
    }

    // -- Posted work of the screens (DeferredFlagRunnable, DeferredMainCall)

    /**
     * A busy state worked out off the main thread, posted to be shown (DeferredFlagRunnable):
     * the screen says 正在加载 or takes it away (setBusy); a closed activity is left alone.
     */
    public static void applyDeferredFlag(MainActivity activity, boolean busy) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.setBusy(busy);
    }

    /**
     * Opens the text field tagged key on the screen shown (DeferredMainCall, posted once the field
     * is laid out) with its text from start to end selected, and with showKeyboard the soft
     * keyboard asked for with flags (InputMethodManager.SHOW_*). Offsets are kept inside the text.
     */
    public static void openSelection(MainActivity activity, int start, int end, String key, int flags, boolean showKeyboard) {
        if (activity.isFinishing() || activity.isDestroyed() || key == null) return;
        View root = activity.findViewById(android.R.id.content);
        AppDialog top = activity.dialogStack.top();
        if (top != null) root = top.panel;
        View view = root == null ? null : root.findViewWithTag(key);
        if (!(view instanceof EditText)) return;
        EditText field = (EditText) view;
        int length = field.getText().length();
        int from = Math.max(0, Math.min(start, length));
        int to = Math.max(from, Math.min(end, length));
        field.requestFocus();
        field.setSelection(from, to);
        if (showKeyboard) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            if (input != null) input.showSoftInput(field, flags);
        }
    }

    // -- The posted refreshes of the account state (DelayedAction2)

    /**
     * The token of the coalesced refresh posted last (DelayedAction2 of a kind other than 0 runs
     * runPendingRefresh only while it still carries this token, so of several posts only the
     * newest refreshes). Kind 0 is guarded by the session generation instead.
     */
    public int pendingToken;
