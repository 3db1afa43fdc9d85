/*
 * Dialog button listener that starts QR login on the activity with the source and key of the
 * stored challenge, whichever button index it receives.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class ConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final CryptoUtil.QrChallenge challenge;

    public ConfirmListener(MainActivity mainActivity, CryptoUtil.QrChallenge qrChallenge) {
        this.activity = mainActivity;
        this.challenge = qrChallenge;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CryptoUtil.QrChallenge qrChallenge = this.challenge;
        MainActivity.showQrLogin(this.activity, qrChallenge.source, qrChallenge.key);
    }
}
