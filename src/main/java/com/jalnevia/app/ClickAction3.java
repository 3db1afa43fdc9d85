/*
 * A single click listener whose behaviour depends on actionType, with target and payload cast to
 * types that match it. Type 0 shows a timing-mode picker for a MainActivity and passes the choice
 * to an IntConsumer. Type 1 passes a contact entry to the panel's copy action. Type 2 opens a
 * favourites-category dialog with a back button. Any other value toggles every item of a
 * multiple-choice dialog. If actionType and the objects passed do not match, the click fails with
 * ClassCastException.
 */
package com.jalnevia.app;

import java.util.function.IntConsumer;

public final class ClickAction3 implements android.view.View.OnClickListener {

    public final int actionType;
    public final Object target;
    public final Object payload;

    /**
     * actionType comes last here but is stored first; target and payload must be of the types its
     * case expects.
     */
    public ClickAction3(Object target, Object payload, int actionType) {
        this.actionType = actionType;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onClick(android.view.View v) {
        int actionType = this.actionType;
        Object target = this.target;
        Object payload = this.payload;
        switch (actionType) {
            case 0:
            {
                MainActivity activity = (MainActivity) target;
                IntConsumer consumer = (IntConsumer) payload;
                AppDialog.Builder builder = new AppDialog.Builder(activity);
                builder.title = "计时方式";
                String[] modes = {"正计时", "倒计时"};
                IntConsumerClickListener listener = new IntConsumerClickListener(consumer, 0);
                builder.items = modes;
                builder.clickListener = listener;
                builder.show();
                return;
            }
            case 1:
            {
                ((CustomerSupport.ContactPanel) target).onCopyAction.accept((CustomerSupport.ContactEntry) payload);
                return;
            }
            case 2:
            {
                FavoritesPanel host = (FavoritesPanel) target;
                MainActivity.ActivityGate dialog = (MainActivity.ActivityGate) payload;
                com.jalnevia.app.AppDialog.Builder builder = dialog.dialogBuilder();
                builder.title = "收藏类型";
                builder.items = FavoritesPanel.categoryNames;
                builder.clickListener = new DialogActionListener(1, host);
                AppDialog alert = ai.onnxruntime.a_2.e(builder, -2, "返回", null, builder);
                alert.show();
                return;
            }
            default:
            {
                boolean[] checks = (boolean[]) target;
                com.jalnevia.app.AppDialog dialog = (com.jalnevia.app.AppDialog) payload;
                // If every box is checked, all are cleared; otherwise all are set, e.g. true,false
                // becomes true,true. An empty array counts as all checked, and the loop then does
                // nothing.
                boolean allChecked = true;
                for (boolean checked : checks) {
                    allChecked &= checked;
                }
                for (int i = 0; i < checks.length; i++) {
                    // Updates both the array and the list view, so the stored choices match what
                    // the dialog shows.
                    checks[i] = !allChecked;
                    dialog.listView.setItemChecked(i, !allChecked);
                }
                return;
            }
        }
    }

}
