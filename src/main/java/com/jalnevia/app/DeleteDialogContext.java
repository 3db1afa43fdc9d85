package com.jalnevia.app;

/**
 * What a 声音巴士 program delete confirmation was opened for: the account signed in then, the list
 * item shown, and the delete plan built from the program's freshly read detail. DeleteNodeClickListener
 * checks all of them again when the user confirms.
 */
public final class DeleteDialogContext {
    public final MainActivity activity;
    public final VBusAccountHelper.AccountSession account;
    public final Object item;
    public final AudioService.OperationPlan plan;

    public DeleteDialogContext(MainActivity activity, VBusAccountHelper.AccountSession account, Object item,
            AudioService.OperationPlan plan) {
        this.activity = activity;
        this.account = account;
        this.item = item;
        this.plan = plan;
    }
}
