import android.widget.AbsListView;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;

    /**
     * Colours any view of a screen for the current theme: buttons (check boxes included) and text
     * as applyButtonTheme/applyTextTheme do, edit fields with a readable hint, lists on the screen
     * background so their rows' text stays legible in black-and-white mode.
     */
    public void styleView(View view) {
        if (view == null) return;
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            input.setTextColor(textColor());
            // The hint is the text colour at half strength, so it reads as a hint, not as input.
            input.setHintTextColor((textColor() & 0x00ffffff) | 0x80000000);
        } else if (view instanceof Button && !(view instanceof android.widget.CompoundButton)) {
            applyButtonTheme((Button) view);
        } else if (view instanceof TextView) {
            applyTextTheme((TextView) view);
        } else if (view instanceof AbsListView) {
            view.setBackgroundColor(backgroundColor());
        }
    }

    /**
     * Remembers where the screen-reader focus was on each screen and list, and counts the focus
     * generations that delayed focus work checks (AccessibilityFocusTracker).
     */
    public final AccessibilityFocusTracker focusTracker = new AccessibilityFocusTracker();

    /** The in-screen dialogs (AppDialog) open over this activity's content, top last. */
    public final AppDialog.DialogStack dialogStack = new AppDialog.DialogStack(this);

    /**
     * Brings the activity title in step with what is shown: the title of the top in-screen
     * dialog while one is open (its title view may have changed since it opened).
     */
    public void refreshTitle() {
        AppDialog top = dialogStack.top();
        if (top != null && !TextUtils.equals(getTitle(), top.messageView.getText())) {
            setTitle(top.messageView.getText());
        }
    }

    /**
     * Called whenever a dialog opened or closed. dismissAll puts back the views the dialogs hid
     * but not the title, so the title saved when the first dialog opened is restored here once
     * none is left.
     */
    public void onDialogsChanged() {
        if (dialogStack.top() == null && dialogStack.title != null) {
            setTitle(dialogStack.title);
            // Restored once: a later call (a dialog dismissed before it was ever shown) must not
            // put an old title over the screen shown by then.
            dialogStack.title = null;
        }
        refreshTitle();
    }

    /**
     * Gives a newly built in-screen dialog the current theme: its panel on the screen background
     * and every view in it styled as the screen's own views are.
     */
    public void registerDialog(AppDialog dialog) {
        dialog.panel.setBackgroundColor(backgroundColor());
        styleTree(dialog.panel);
    }

    /** styleView for a view and everything under it. */
    public void styleTree(View view) {
        styleView(view);
        if (view instanceof android.view.ViewGroup && !(view instanceof AbsListView)) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) styleTree(group.getChildAt(i));
        }
    }

    /**
     * Shows a system dialog of this screen in the current theme; nothing is shown once the
     * activity is ending (the window would be gone).
     */
    public void showDialog(AlertDialog dialog) {
        if (dialog == null || isFinishing() || isDestroyed()) return;
        dialog.show();
        applyDialogTheme(dialog);
    }

    /**
     * A screen's plain list of text rows over a list the caller keeps filling (it calls
     * notifyDataSetChanged after a change). Rows take the current theme; with autoFirstRow the
     * first row is the list's default choice and is set in bold (styleListRow).
     */
    public final class PlaylistAdapter extends android.widget.ArrayAdapter<String> {
        public final boolean autoFirstRow;

        public PlaylistAdapter(android.content.Context context, java.util.List<String> items, boolean autoFirstRow) {
            super(context, android.R.layout.simple_list_item_1, items);
            this.autoFirstRow = autoFirstRow;
        }

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            TextView row = (TextView) super.getView(position, convertView, parent);
            styleListRow(row, autoFirstRow && position == 0);
            return row;
        }
    }

    /**
     * The section object whose page is on screen now (an AiChatPage, a NovelSearchPanel, ...);
     * whoever shows a section's page sets it, so late work of a page that was left can tell.
     */
    public Object currentPanel;

    /**
     * Whether work begun for an account snapshot may still act: the user has not signed out or
     * in again since (the session generation moved) and this activity is still alive.
     */
    public boolean isAccountCurrent(Account account) {
        return account != null && account.generation == SessionManager.generation
                && !isFinishing() && !isDestroyed();
    }

    /** The AI chat page is the one shown, for the account it was opened for. */
    public boolean isChatPageActive(AiChatPage page, Account account) {
        return page != null && page == currentPanel && isAccountCurrent(account);
    }

    /**
     * Sets a button's text, spoken label and enabled state, touching each only when it differs,
     * so a button refreshed often is not announced again by the screen reader for nothing.
     */
    public static void applyButtonState(Button button, String text, String description, boolean enabled) {
        if (button == null) return;
        if (!TextUtils.equals(button.getText(), text)) button.setText(text);
        if (!TextUtils.equals(button.getContentDescription(), description)) button.setContentDescription(description);
        if (button.isEnabled() != enabled) button.setEnabled(enabled);
    }

    /** The AI audio page of this controller is the one shown. */
    public boolean isAudioControllerActive(AudioTaskController controller) {
        return controller != null && controller == currentPanel;
    }

    /**
     * Copies a support contact (a number, a group code) under its label. message is what the
     * user is told after copying; null tells nothing (a custom contact says so itself).
     */
    public void copyContact(String label, String text, String message) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            showToast("复制失败，剪贴板不可用。");
            return;
        }
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(label, text == null ? "" : text));
        if (message != null) showToast(message);
    }
