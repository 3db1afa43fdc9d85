/*
 * Click handler for a delete-user button in a user dialog. It reads the user from slot 0 of the
 * shared holder at click time, not at construction, so whatever user the holder carries when
 * clicked is the one acted on. The click itself deletes nothing. It hands the activity a title, a
 * warning message, the clicked view and a DeleteUserTask built from the dialog, its views and six
 * buttons, the profile, the follow-up runnable and the holder, for confirmation.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Asks for confirmation, then deletes the user held in the first slot. */
public final class DeleteAccountClick implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * One-element array shared with the dialog. Slot 0 holds the user this click acts on, and the
     * array is also passed on to the task.
     */
    public final JSONObject[] holder;
    public final AppDialog dialog;
    public final LinearLayout container;
    public final TextView titleView;
    public final TextView messageView;
    public final JSONObject profile;
    public final Button firstButton;
    public final Button secondButton;
    public final Button thirdButton;
    public final Button fourthButton;
    public final Button fifthButton;
    public final Button sixthButton;
    public final Runnable afterAction;
    public DeleteAccountClick(
            final MainActivity activity,
            final JSONObject[] holder,
            final AppDialog dialog,
            final LinearLayout container,
            final TextView titleView,
            final TextView messageView,
            final JSONObject profile,
            final Button firstButton,
            final Button secondButton,
            final Button thirdButton,
            final Button fourthButton,
            final Button fifthButton,
            final Button sixthButton,
            final Runnable afterAction) {
        this.activity = activity;
        this.holder = holder;
        this.dialog = dialog;
        this.container = container;
        this.titleView = titleView;
        this.messageView = messageView;
        this.profile = profile;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.fifthButton = fifthButton;
        this.sixthButton = sixthButton;
        this.afterAction = afterAction;
    }
    @Override
    public final void onClick(final View view) {
        final JSONObject user = holder[0];
        activity.confirmUserAction(user, "删除用户", "删除账号及关联资料，不可恢复。",
                view,
                new DeleteUserTask(activity, user, dialog, container, titleView, messageView, profile, firstButton, secondButton, thirdButton, fourthButton, fifthButton, sixthButton, afterAction, holder));
    }
}
