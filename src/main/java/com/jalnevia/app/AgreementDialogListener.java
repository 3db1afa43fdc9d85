package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * The buttons of the first-start user agreement (ResultHandler mode 0), wired once the dialog
 * shows. 确定 counts only with the box ticked: the consent is stored, and the start continues
 * where the agreement check interrupted it. 不同意并退出 closes the app, which is not used
 * without the agreement.
 */
public final class AgreementDialogListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AppDialog dialog;
    public final CheckBox box;
    public final MainActivity.ConfigParser config;

    public AgreementDialogListener(MainActivity activity, AppDialog dialog, CheckBox box, MainActivity.ConfigParser config) {
        this.activity = activity;
        this.dialog = dialog;
        this.box = box;
        this.config = config;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        Button agree = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (agree != null) {
            agree.setOnClickListener((View view) -> {
                if (!box.isChecked()) {
                    // The dialog stays open, and the screen reader is taken to the box to tick.
                    activity.announce("请先勾选“我已阅读并同意以上用户协议”。");
                    box.requestFocus();
                    return;
                }
                if (!activity.acceptAgreement()) {
                    activity.showToast("同意记录保存失败，请重试。");
                    return;
                }
                dialog.dismiss();
                activity.continueAfterAgreement(config);
            });
        }
        Button decline = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (decline != null) {
            decline.setOnClickListener((View view) -> {
                dialog.dismiss();
                activity.finish();
            });
        }
    }
}
