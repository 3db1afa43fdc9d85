/*
 * Shows in-activity dialogs as full-screen OverlayView panels added to the activity's content
 * view, not as separate windows. A Builder collects the title, message, custom view, list items
 * and up to three buttons, and the constructor lays them out in a padded vertical layout inside a
 * scroll view, then registers the dialog with the activity. show pushes the dialog onto the
 * activity's shared DialogStack, hides the previous top panel or, for the first dialog, every
 * existing content child, and records where focus was. dismiss pops it, reveals the panel below or
 * restores the hidden views and title, and posts a task to restore focus. DialogStack.dismissAll
 * removes every dialog at once.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.audio.DelayedGestureTask;

/**
 * Each instance can be shown at most once: after dismiss or dismissAll sets dismissed, show
 * returns without doing anything.
 */
public final class AppDialog implements DialogInterface {

    public final MainActivity activity;
    public final OverlayView panel;
    public final TextView messageView;
    /**
     * Indexed by -which - 1, so BUTTON_POSITIVE (-1) uses slot 0, BUTTON_NEGATIVE (-2) slot 1 and
     * BUTTON_NEUTRAL (-3) slot 2. A slot stays null when the builder gave no text for it.
     */
    public final Button[] buttons = new Button[3];
    public final ListView listView;
    public final Button closeButton;
    /**
     * Set by the constructor only for a button whose text matched one of the close texts;
     * onBackPressed calls it with buttonWhich before cancelling.
     */
    public DialogInterface.OnClickListener buttonListener;
    public int buttonWhich;
    public final DialogStack stack;
    public boolean cancelable = true;
    public boolean showing;
    public boolean dismissed;
    public DialogInterface.OnCancelListener cancelListener;
    public DialogInterface.OnDismissListener dismissListener;
    public DialogInterface.OnKeyListener keyListener;
    public DialogInterface.OnShowListener showListener;
    /**
     * Both are filled by show and read by dismiss. When a lower dialog is dismissed first, its
     * values pass to the dialog above it.
     */
    public AccessibilityFocusTracker.FocusRestorer focusSnapshot;
    public long focusedNavId;

    /**
     * Values outside -3..-1 return null instead of indexing the array; for example which = -2
     * returns buttons[1] and which = 0 returns null.
     */
    public Button getButton(int which) {
        return (which <= -1 && which >= -3) ? buttons[-which - 1] : null;
    }

    /**
     * Back and cancel act only between show and dismiss, and only while the activity is neither
     * finishing nor destroyed.
     */
    public boolean isActive() {
        return showing && !dismissed
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    public void onBackPressed() {
        if (!isActive()) {
            return;
        }
        // The key listener gets a synthetic back key-up event. If it returns true, the press is
        // consumed and the dialog stays open even when it is cancelable.
        final DialogInterface.OnKeyListener localListener = keyListener;
        if (localListener != null
                && localListener.onKey(this, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))) {
            return;
        }
        // The close-text button's listener runs before cancel, so it is called before onCancel and
        // onDismiss.
        if (cancelable) {
            if (buttonListener != null) {
                buttonListener.onClick(this, buttonWhich);
            }
            cancel();
        }
    }

    @Override
    public void cancel() {
        // dismiss itself has no isActive check; this guard only keeps the cancel listener from
        // firing on an inactive dialog.
        if (!isActive()) {
            return;
        }
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
        dismiss();
    }

    public void setCancelable(boolean flag) {
        cancelable = flag;
        // With flag false the close button still stays enabled whenever a key listener is set; it
        // is disabled only when both are absent.
        closeButton.setEnabled(flag || keyListener != null);
    }

    @Override
    public void dismiss() {
        // dismissed is set before any listener runs, so a nested dismiss call from a listener
        // returns at once and onDismiss fires at most once.
        if (dismissed) {
            return;
        }
        dismissed = true;
        final DialogStack currentStack = stack;
        // Read before removal, because afterwards top() would return the dialog below.
        final boolean isTop = currentStack.top() == this;
        final ArrayList<AppDialog> dialogs = currentStack.dialogs;
        final int index = dialogs.indexOf(this);
        // The index is negative when this dialog never reached the list or dismissAll already
        // cleared it; then only onDialogsChanged and the dismiss listener run.
        if (index >= 0) {
            if (isTop) {
                AccessibilityHelper.reset();
            }
            // Changes the depth value given to focus tasks posted from here on, so it differs from
            // the value captured by tasks posted earlier.
            currentStack.depth++;
            // Hand the focus snapshot to the dialog opened right after this one.
            if (index + 1 < dialogs.size()) {
                dialogs.get(index + 1).focusSnapshot = focusSnapshot;
                dialogs.get(index + 1).focusedNavId = focusedNavId;
            }
            dialogs.remove(index);
            final View dismissPanel = panel;
            if (dismissPanel.getParent() instanceof ViewGroup) {
                ((ViewGroup) dismissPanel.getParent()).removeView(dismissPanel);
            }

            // Only removing the top dialog changes what is visible, because panels below it are
            // already GONE. The reveal is skipped while dismissAll runs.
            if (isTop && !currentStack.dismissing) {
                final DialogStack viewStack = currentStack;
                final AppDialog newTop = viewStack.top();
                CharSequence restoredTitle;
                // The next dialog's panel reappears and its title text becomes the activity title.
                // With no dialog left, the views and title saved by the first show are restored.
                if (newTop != null) {
                    newTop.panel.setVisibility(View.VISIBLE);
                    restoredTitle = newTop.messageView.getText();
                } else {
                    final DialogStack restoreStack = viewStack;
                    for (final DialogStack.HiddenViewState state : restoreStack.hiddenViews) {
                        state.restore();
                    }
                    // Cleared so that the next first dialog captures fresh view state.
                    restoreStack.hiddenViews.clear();
                    restoredTitle = restoreStack.title;
                }
                viewStack.activity.setTitle(restoredTitle);
                viewStack.activity.refreshTitle();

                // Restore focus on the next frame if the tracker's generation
                // still matches the one captured on show.
                final AccessibilityFocusTracker dismissFocusTracker =
                        viewStack.activity.focusTracker;
                // Focus is restored only if the tracker's layoutGeneration still equals the value
                // recorded in show; any change since then skips the restore.
                if (dismissFocusTracker.enabled
                        && focusedNavId == dismissFocusTracker.layoutGeneration) {
                    final View dismissFocusView =
                            focusSnapshot == null ? null : focusSnapshot.findTarget();
                    if (dismissFocusView != null) {
                        // The depth and isFirstFocus values are captured now and passed with
                        // false, whereas show passes true for its own task.
                        final int dismissDepth = viewStack.depth;
                        final long dismissGen = dismissFocusTracker.isFirstFocus;
                        dismissFocusView.post(
                                new ShowViewTask(viewStack, dismissGen, dismissDepth,
                                        dismissFocusView, false));
                    }
                }
            }
        }
        // Runs even when the dialog was not in the stack, so the activity is always notified.
        activity.onDialogsChanged();
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    public void show() {
        // Idempotence check.
        if (showing || dismissed) {
            return;
        }
        // showing stays false here, so a later call can still show the dialog.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // While dismissAll is running, any show call returns without showing the dialog.
        if (stack.dismissing) {
            return;
        }
        showing = true;
        // Reset accessibility state before the dialog becomes visible.
        AccessibilityHelper.reset();

        stack.depth++;
        final MainActivity act = stack.activity;
        final AccessibilityFocusTracker showFocusTracker = act.focusTracker;
        // The generation is bumped before layoutGeneration is captured below, and the tracker's
        // delegate is installed on this panel.
        showFocusTracker.bumpGeneration();
        showFocusTracker.installDelegate(panel);
        final ViewGroup contentView = (ViewGroup) act.findViewById(android.R.id.content);
        final AccessibilityManager appdialogManager =
                (AccessibilityManager) act.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Capture generation for the deferred focus check in dismiss().
        focusedNavId = showFocusTracker.layoutGeneration;

        // Find current focus view:
        // 1. Try TalkBack's accessibility focus first.
        // 2. If not found, try regular input focus inside top dialog.
        // 3. If still not found, try Activity's current focus.
        if (showFocusTracker.enabled) {
            View current = null;
            // Accessibility focus is searched only while touch exploration is on; otherwise the
            // search starts from input focus.
            if (appdialogManager != null && appdialogManager.isEnabled()
                    && appdialogManager.isTouchExplorationEnabled()) {
                current = DialogStack.findAccessibilityFocus(contentView);
            }
            if (current == null) {
                final DialogStack dialogStack = stack;
                // Looks for input focus inside the current top dialog's panel, or inside the whole
                // content view when no dialog is open.
                current = dialogStack.top() == null
                        ? contentView : dialogStack.top().panel;
                current = current.findFocus();
            }
            if (current == null) {
                current = act.getCurrentFocus();
            }
            // Capture which top-level subtree the focused view belongs to.
            for (int i = 0; i < contentView.getChildCount(); i++) {
                final View child = contentView.getChildAt(i);
                if (AccessibilityFocusTracker.isAncestor(child, current)) {
                    focusSnapshot =
                            new AccessibilityFocusTracker.FocusRestorer(
                                    child, current);
                    break;
                }
            }
        }

        final DialogStack dataStack = stack;
        // Only the first dialog saves the activity title and wraps every content child in a
        // HiddenViewState, which hides it. Later dialogs only hide the previous top panel.
        if (dataStack.dialogs.isEmpty()) {
            dataStack.title = act.getTitle();
            for (int i = 0; i < contentView.getChildCount(); i++) {
                dataStack.hiddenViews.add(
                        new DialogStack.HiddenViewState(
                                contentView.getChildAt(i)));
            }
        } else {
            stack.top().panel.setVisibility(View.GONE);
        }
        dataStack.dialogs.add(this);
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The panel is added after the children were captured, so it is never among the hidden
        // views; MATCH_PARENT makes it fill the content view.
        contentView.addView(panel, params);
        act.setTitle(messageView.getText());
        act.refreshTitle();
        panel.setAccessibilityPaneTitle(messageView.getText());
        // Only the panel container is excluded from accessibility; its children stay reachable.
        panel.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        messageView.requestFocus();
        // Move focus to the title view on the next frame.
        final int showDepth = stack.depth;
        final long showGen = showFocusTracker.isFirstFocus;
        // showDepth includes this show's increment, so the task carries the depth current at
        // posting.
        messageView.post(new ShowViewTask(stack, showGen, showDepth, messageView, true));

        activity.onDialogsChanged();
        if (showListener != null) {
            showListener.onShow(this);
        }
    }

    // --- Builder ---

    public static final class Builder {

        public final MainActivity activity;
        /**
         * Defaults to empty text, so a dialog built without a title shows a blank title.
         */
        public CharSequence title = "";
        public final CharSequence[] buttonTexts = new CharSequence[3];
        public final DialogInterface.OnClickListener[] buttonListeners =
                new DialogInterface.OnClickListener[3];
        /**
         * Used only to choose the content view's layout params in the constructor; it does not set
         * the dialog's own cancelable field.
         */
        public boolean cancelable = true;
        public CharSequence message;
        public View view;
        public String[] items;
        public boolean[] checkedItems;
        public DialogInterface.OnClickListener clickListener;
        public DialogInterface.OnMultiChoiceClickListener multiChoiceListener;

        public Builder(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * which must be -1, -2 or -3; any other value gives an index outside 0..2 and throws, for
         * example which = 1 gives index -2.
         */
        public void setButton(int which, String text,
                DialogInterface.OnClickListener listener) {
            // Map DialogInterface constants to our indices:
            // BUTTON_POSITIVE = -1 → index 0
            // BUTTON_NEGATIVE = -2 → index 1
            // BUTTON_NEUTRAL  = -3 → index 2
            final int index = -which - 1;
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
        }

        /**
         * A null checked array gives a plain list without check marks; a non-null one selects
         * multiple-choice mode.
         */
        public void setItems(String[] items, boolean[] checked,
                DialogInterface.OnMultiChoiceClickListener listener) {
            this.items = items;
            this.checkedItems = checked;
            this.multiChoiceListener = listener;
        }

        /**
         * Each call builds and registers a new dialog, so calling it twice shows two stacked
         * dialogs.
         */
        public void show() {
            final AppDialog dialog = new AppDialog(this);
            dialog.show();
        }
    }

    public AppDialog(Builder builder) {
        activity = builder.activity;
        stack = activity.dialogStack;

        final TextView titleView = new TextView(activity);
        titleView.setText(builder.title);
        panel = new OverlayView(
                activity, titleView,
                new DelayedGestureTask(12, this), true);
        panel.setClickable(true);
        panel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // 12 dp converted to pixels; at density 2.0 this is 24 px, and at density 1.5 it is 18 px.
        final int pad = Math.round(12 * activity.getResources().getDisplayMetrics().density);

        // --- Wire common views from OverlayView ---
        closeButton = panel.backButton;
        messageView = panel.titleView;

        // --- LinearLayout for content + buttons ---
        final LinearLayout layout = ai.onnxruntime.b_2.e(activity, LinearLayout.VERTICAL);
        // No top padding, so content starts directly below the panel's title area.
        layout.setPadding(pad, 0, pad, pad);

        // --- Content view: items list or body view ---
        View content = builder.view;

        // Items take precedence over builder.view; the custom view is used only when no items are
        // given.
        if (builder.items != null) {
            // List item mode.
            listView = new ListView(activity);
            final boolean isMultiChoice = builder.checkedItems != null;
            listView.setChoiceMode(isMultiChoice
                    ? ListView.CHOICE_MODE_MULTIPLE
                    : ListView.CHOICE_MODE_NONE);
            final int itemLayout = isMultiChoice
                    ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_1;
            listView.setAdapter(new ArrayAdapter<String>(activity, itemLayout, builder.items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final View view = super.getView(position, convertView, parent);
                    activity.styleView(view);
                    return view;
                }
            });
            if (isMultiChoice) {
                // Copies the initial states by position, so the checked array should match the
                // items in length and order.
                for (int i = 0; i < builder.checkedItems.length; ++i) {
                    listView.setItemChecked(i, builder.checkedItems[i]);
                }
            }
            listView.setOnItemClickListener(
                    new ItemClickHandler2(this, builder, 0));
            content = listView;
        } else {
            // A custom view that is a ListView is still recorded in listView, so callers can reach
            // it the same way as a built list.
            listView = content instanceof ListView ? (ListView) content : null;
        }

        // A message replaces any content chosen above, so with both items and a message only the
        // message view is added.
        if (builder.message != null) {
            final TextView msgView = new TextView(activity);
            msgView.setId(android.R.id.message);
            msgView.setText(builder.message);
            msgView.setTextSize(17);
            msgView.setFocusable(true);
            content = msgView;
        }
        if (content != null) {
            // A message TextView in a cancelable builder wraps its height. A ScrollView, a
            // ListView or any content in a non-cancelable builder gets height 0 with weight 1, so
            // it fills the remaining space.
            final boolean wrapContent = builder.cancelable
                    && !(content instanceof ScrollView) && !(content instanceof ListView);
            final LinearLayout.LayoutParams lp = wrapContent
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            layout.addView(content, lp);
        }

        // --- Buttons, in the order positive, neutral, negative ---
        final int[] names = {
                DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_NEGATIVE,
        };
        // Buttons are added below the content in the order positive, neutral, negative; slots
        // without text are skipped.
        for (final int which : names) {
            final int index = -which - 1;
            final CharSequence text = builder.buttonTexts[index];
            if (text == null) continue;

            // Buttons whose text equals one of the two fixed close texts get no separate button.
            // They reuse the panel's back button, and if several have a listener, the last one
            // processed wins.
            final boolean isClose = "\u8fd4\u56de".contentEquals(text)
                    || "\u5173\u95ed".contentEquals(text);
            if (isClose) {
                // Close texts map to the panel's back button.
                final Button closeBtn = closeButton;
                buttons[index] = closeBtn;
                final DialogInterface.OnClickListener listener = builder.buttonListeners[index];
                if (listener != null) {
                    buttonListener = listener;
                    buttonWhich = which;
                }
            } else {
                // Other texts get their own button at the bottom of the layout.
                final Button button = new Button(activity);
                button.setText(builder.buttonTexts[index]);
                buttons[index] = button;
                button.setOnClickListener(new DialogButtonClickListener(this, builder, index, which));
                layout.addView(button, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        // The whole layout, buttons included, scrolls as one unit. registerDialog runs last, after
        // every final field is assigned.
        final ScrollView scrollContainer = ViewLayoutUtils.wrapInScrollView(layout);
        panel.addContent(scrollContainer);
        activity.registerDialog(this);
    }

    // --- Nested types ---

    public static final class DialogStack {

        public final MainActivity activity;
        /**
         * Ordered bottom to top; top() returns the last element.
         */
        public final ArrayList<AppDialog> dialogs = new ArrayList<>();
        /**
         * Filled only when the first dialog is shown, then restored and cleared when the last
         * dialog goes away.
         */
        public final ArrayList<HiddenViewState> hiddenViews = new ArrayList<>();
        public CharSequence title;
        public boolean dismissing;
        // Depth counter — incremented on show/dismiss, passed to ShowViewTask.
        public int depth;

        public DialogStack(MainActivity activity) {
            this.activity = activity;
        }

        public static final class HiddenViewState {

            public final View view;
            public final int visibility;
            public final int importance;
            public final int descendantFocusability;

            /**
             * The original visibility, accessibility importance and focusability are recorded
             * before any change, so restore can put them back exactly.
             */
            public HiddenViewState(View view) {
                this.view = view;
                this.visibility = view.getVisibility();
                this.importance = view.getImportantForAccessibility();
                // A non-ViewGroup stores 0, which restore never applies because it also checks for
                // ViewGroup.
                this.descendantFocusability = view instanceof ViewGroup
                        ? ((ViewGroup) view).getDescendantFocusability()
                        : 0;
                // Hide background views while a dialog is open;
                // views holding a SurfaceView/TextureView stay visible.
                if (!hasSurface(view)) {
                    // A subtree holding a surface stays visible but is still removed from
                    // accessibility and blocked from focus below.
                    view.setVisibility(View.GONE);
                }
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                if (view instanceof ViewGroup) {
                    ((ViewGroup) view).setDescendantFocusability(
                            ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }
            }

            /**
             * Recursive depth-first search over the whole subtree that returns true at the first
             * SurfaceView or TextureView found.
             */
            public static boolean hasSurface(View v) {
                if (v instanceof SurfaceView) return true;
                if (v instanceof TextureView) return true;
                if (v instanceof ViewGroup) {
                    final ViewGroup group = (ViewGroup) v;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        if (hasSurface(group.getChildAt(i))) return true;
                    }
                }
                return false;
            }

            public void restore() {
                view.setVisibility(visibility);
                view.setImportantForAccessibility(importance);
                if (view instanceof ViewGroup) {
                    ((ViewGroup) view).setDescendantFocusability(descendantFocusability);
                }
            }
        }

        /**
         * Pre-order depth-first search that returns the first accessibility-focused view, or null
         * when none is found.
         */
        public static View findAccessibilityFocus(View view) {
            if (view.isAccessibilityFocused()) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    final View result = findAccessibilityFocus(((ViewGroup) view).getChildAt(i));
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }

        public AppDialog top() {
            return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
        }

        /**
         * Marks every dialog dismissed before any listener runs, so listeners calling dismiss or
         * show on them return early. It iterates over copies, calls only dismiss listeners from
         * bottom to top, and does not restore the activity title. The finally block clears the
         * flag and notifies the activity even if a listener throws.
         */
        public void dismissAll() {
            if (dismissing) {
                return;
            }
            dismissing = true;
            depth++;
            final ArrayList<AppDialog> orig = dialogs;
            try {
                for (final AppDialog dialog : new ArrayList<>(orig)) {
                    dialog.dismissed = true;
                }
                for (final AppDialog dialog : new ArrayList<>(orig)) {
                    final View baseView = dialog.panel;
                    if (baseView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) baseView.getParent()).removeView(baseView);
                    }
                    final DialogInterface.OnDismissListener dismissListener = dialog.dismissListener;
                    if (dismissListener != null) {
                        dismissListener.onDismiss(dialog);
                    }
                }
                dialogs.clear();

                // Restore the views hidden behind the dialogs
                for (final HiddenViewState state : hiddenViews) {
                    state.restore();
                }
                hiddenViews.clear();
            } finally {
                dismissing = false;
                activity.onDialogsChanged();
            }
        }
    }
}
