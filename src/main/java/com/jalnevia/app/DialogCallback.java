/*
 * Consumer that does one of two jobs chosen by kind. Kind 0 ends a dialog-backed operation: it
 * sets the first slot of the shared flag array, dismisses the dialog, then runs the success
 * runnable when the received exception is null and the failure runnable otherwise. Any other kind
 * takes a string result and posts a DispatchTask2 on the activity's main handler, along with the
 * account store, text and hour picker it holds.
 */
package com.jalnevia.app;

import java.util.function.Consumer;

public final class DialogCallback implements Consumer {

    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * The four slots are untyped; accept casts them by kind, so a caller must pass the types that
     * kind expects or accept throws ClassCastException.
     */
    public DialogCallback(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void accept(Object obj) {
        boolean[] doneFlags;
        AppDialog appDialog;
        Runnable onSuccess;
        Runnable onFailure;
        Exception error;
        int index;
        int kind = this.kind;
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                doneFlags = (boolean[]) first;
                appDialog = (AppDialog) second;
                onSuccess = (Runnable) third;
                onFailure = (Runnable) fourth;
                error = (Exception) obj;
                index = 0;
                break;
            default:
                MainActivity activity = (MainActivity) first;
                AccountStore accountStore = (AccountStore) second;
                String text = (String) third;
                HourPickerButton timeRange = (HourPickerButton) fourth;
                String result = (String) obj;
                // Posted rather than run here, so the task runs on the handler's thread and accept
                // returns at once.
                activity.mainHandler.post(new DispatchTask2(activity, result, accountStore, text, timeRange, 4));
                return;
        }
        doneFlags[index] = true;
        appDialog.dismiss();
        if (error == null) {
            onSuccess.run();
        } else {
            onFailure.run();
        }
    }


}
