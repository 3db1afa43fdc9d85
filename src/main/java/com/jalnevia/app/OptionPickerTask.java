/*
 * Shows a list dialog of the given options on the page's activity and passes the picked index to
 * callback. Kind 0 uses the timing-mode title with DialogItemClickListener2. Every other kind uses
 * the countdown-unit title with IntConsumerClickListener of kind 2.
 */
package com.jalnevia.app;

import java.util.function.IntConsumer;

public final class OptionPickerTask implements Runnable {
    public final int kind;
    public final TimerPage owner;
    public final String[] options;
    public final IntConsumer callback;

    public OptionPickerTask(TimerPage owner, String[] o, IntConsumer callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        options = o;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                AppDialog.Builder builder = new AppDialog.Builder(owner.activity);
                builder.title = "选择计时方式";
                builder.items = options;
                builder.clickListener = new DialogItemClickListener2(callback, 0);
                builder.show();
            }
            // Any kind other than 0 lands here, not only the countdown-unit case.
            default -> {
                AppDialog.Builder builder = new AppDialog.Builder(owner.activity);
                builder.title = "倒计时单位";
                builder.items = options;
                builder.clickListener = new IntConsumerClickListener(callback, 2);
                builder.show();
            }
        }

    }
}
