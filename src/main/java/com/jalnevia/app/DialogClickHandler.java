/*
 * Handles clicks from several dialogs, using kind to choose among three behaviours and casting
 * target and payload to the types that behaviour expects. Kind 0 starts a Beta download: it shows
 * a progress dialog and hands the progress bar, status text and dialog to a background thread.
 * Kind 1 applies a playback speed picked from a list, or opens a dialog for entering a custom
 * speed. Any other kind marks the agreement as loading on MainActivity, queues a ResultHandler on
 * its customer-support panel list and requests a refresh.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Objects;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target, payload;

    public DialogClickHandler(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface requester, int selection) {
        switch (kind) {
            // Arrow cases do not fall through, so this branch runs only for kinds other than 0 and
            // 1, even though it is listed first.
            default -> {
                MainActivity a = (MainActivity) target;
                MainActivity.ConfigParser conf = (MainActivity.ConfigParser) payload;
                a.agreementLoading = true;
                CustomerSupport support = a.getCustomerSupport();
                support.panelList.add(new ResultHandler(a, conf, 0));
                support.requestRefresh(true);
            }
            case 0 -> {
                BetaUpdater x = (BetaUpdater) target;
                BetaUpdater.ReleaseInfo release = (BetaUpdater.ReleaseInfo) payload;
                // The click is ignored while a download is already pending or the updater is
                // unavailable, so repeated taps start only one download thread.
                if (x.pendingDismiss || !x.isAvailable()) return;
                x.pendingDismiss = true;
                // The cancelled flag is cleared before the thread starts, so a cancel left over
                // from an earlier attempt does not stop this one.
                x.cancelled.set(false);
                Activity context = x.activity;
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(24, 16, 24, 16);
                TextView status = new TextView(context);
                status.setText("正在下载Beta版");
                ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(100);
                bar.setContentDescription("Beta下载进度");
                layout.addView(status);
                layout.addView(bar);
                Dialog dialog = new AlertDialog.Builder(context)
                        .setTitle("新版尝鲜")
                        .setView(layout)
                        .setNegativeButton("取消", new DialogActionListener(0, x))
                        .create();
                // Both the cancel button and cancelling the dialog route back to the updater, so
                // either path can stop the download.
                dialog.setOnCancelListener(new CancelAction(2, x));
                dialog.show();
                // The thread receives the bar, status text and dialog so it can report progress
                // and close the dialog once it finishes.
                new Thread(new DispatchTask2(x, release, bar, status, dialog, 0), "beta-download").start();
            }
            case 1 -> {
                MainActivity a = (MainActivity) target;
                String speedKey = (String) payload;
                requester.dismiss();
                a.setBusy(false);
                // If the current speed key has changed since this list was opened, the selection
                // is stale and is dropped. The dialog is still dismissed and busy is still cleared
                // first.
                if (!Objects.equals(speedKey, a.getCurrentSpeedKey())) return;
                // the item after the preset speeds opens the custom speed input
                if (selection == MainActivity.SPEED_OPTIONS.length) {
                    // The speed key from before the custom dialog opens is passed to its show
                    // listener along with the input field.
                    String prev = a.getCurrentSpeedKey();
                    LinearLayout v = ai.onnxruntime.b_2.e(a, 1);
                    v.setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(4));
                    v.setBackgroundColor(a.backgroundColor());
                    TextView h = new TextView(a);
                    h.setText("输入0.2到3之间的倍数，例如1.5。1是正常速度。");
                    h.setTextSize(16);
                    h.setFocusable(true);
                    h.setContentDescription(h.getText());
                    a.styleView(h);
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the hint fills the width and
                    // takes only the height its text needs.
                    v.addView(h, new LinearLayout.LayoutParams(-1, -2));
                    EditText input = new EditText(a);
                    // Number input with the decimal flag lets values such as 1.5 be typed.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    input.setSingleLine(true);
                    input.setText(String.valueOf(a.getCustomSpeed()));
                    input.setSelectAllOnFocus(true);
                    input.setContentDescription("自定义倍速");
                    a.styleView(input);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, a.dp(54));
                    lp.setMargins(0, a.dp(10), 0, 0);
                    v.addView(input, lp);
                    AppDialog.Builder builder = new AppDialog.Builder(a);
                    builder.title = a.getTitleText();
                    builder.view = v;
                    builder.setButton(-1, "确定", null);
                    AppDialog dlg = ai.onnxruntime.a_2.e(builder, -2, "取消", null, builder);
                    dlg.showListener = new SpeedDialogShowListener(input, dlg, a, prev);
                    dlg.dismissListener = new DismissAction(3, a);
                    dlg.show();
                    return;
                }
                // The preset is applied only when the activity allows a speed change at this
                // moment.
                if (!a.canSelectSpeed()) return;
                a.setSpeed(MainActivity.SPEED_OPTIONS[selection]);
                a.refreshSpeed();
            }
        }

    }
}
