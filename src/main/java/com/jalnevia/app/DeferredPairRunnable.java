/*
 * Captures a MainActivity, a SongInfo and a QualityOption at construction and hands all three to
 * MainActivity.applyQuality when run, so the quality change can be executed as a Runnable.
 */
package com.jalnevia.app;

public final class DeferredPairRunnable
implements Runnable {
    public final MainActivity activity;
    public final MainActivity.SongInfo record;
    public final MainActivity.QualityOption option;

    public DeferredPairRunnable(MainActivity mainActivity, MainActivity.SongInfo dlgrecord, MainActivity.QualityOption qlyopt) {
        this.activity = mainActivity;
        this.record = dlgrecord;
        this.option = qlyopt;
    }

    @Override
    public final void run() {
        MainActivity.applyQuality(this.activity, this.record, this.option);
    }
}
