/*
 * Click listener that switches on kind to one of three actions and casts target and payload to the
 * types that action needs. Kind 0 copies a link item's URL to the clipboard. Kind 1 opens a
 * single-choice dialog listing the mobile-data playback modes and passes the chosen position on to
 * an IntConsumer. Any other kind speaks a fixed line when a BooleanSupplier returns true and the
 * button is enabled.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public final class ClickAction implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final Button button;

    public ClickAction(Object target, Button button, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.button = button;
        this.payload = payload;
    }

    /**
     * Fixes kind to 1, so onClick treats payload as the IntConsumer that receives the chosen mode
     * and treats the button as the one handed to the dismiss listener.
     */
    public ClickAction(MainActivity activity, SettingSaveConsumer updater, Button loadPrevious) {
        this.kind = 1;
        this.target = activity;
        this.payload = updater;
        this.button = loadPrevious;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MainActivity activity0 = (MainActivity) target;
                LinkUtil.LinkItem link = (LinkUtil.LinkItem) payload;
                LinkUtil.copyToClipboard(activity0, button, link.url);
                break;
            case 1:
                MainActivity activity = (MainActivity) target;
                IntConsumer updater = (IntConsumer) payload;
                Button loadPrevious = button;

                AppDialog.Builder builder = new AppDialog.Builder(activity);
                builder.title = "数据流量播放";
                IntConsumerClickListener listener = new IntConsumerClickListener(updater, 4);
                builder.items = MobileDataGuard.switchModeLabels;
                builder.clickListener = listener;
                AppDialog dialog = new AppDialog(builder);
                dialog.dismissListener = new DismissAction2(3, loadPrevious);
                dialog.show();
                ListView list = dialog.listView;
                // The stored policy index is both checked and scrolled to, so the dialog opens
                // showing the current mode as selected.
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                list.setItemChecked(MobileDataGuard.getMobileDataPolicy(activity), true);
                list.setSelection(MobileDataGuard.getMobileDataPolicy(activity));
                break;
            default:
                BooleanSupplier end = (BooleanSupplier) target;
                SpeechEngine speech = (SpeechEngine) payload;
                ExecutorService executor = BackgroundExecutor.executor;
                // Speech happens only when the supplier returns true and the button is still
                // enabled. Null is passed for speak's other two arguments.
                if (end.getAsBoolean() && button.isEnabled()) {
                    speech.speak("好追，让娱乐少一点障碍，多一点自由。", null, null);
                }
                break;
        }
    }
}
