/*
 * Dialog click handler that turns the chosen row into an account choice. It reads the
 * AccountChoice at that index from the list and passes its userId to
 * MainActivity.applyAccountChoice, together with the stored title, subtitle, tag, dialog, button
 * and resolver.
 */
package com.jalnevia.app;

import android.content.DialogInterface;

public final class QualityChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final java.lang.String title;
    public final java.lang.String tag;
    /**
     * Holds CryptoUtil.AccountChoice entries despite its name; onClick casts each entry to that
     * type.
     */
    public final java.util.ArrayList qualities;
    public final java.lang.String subtitle;
    public final AppDialog dialog;
    public final CryptoUtil.CookieSession resolver;
    public final android.widget.Button button;

    public QualityChoiceListener(MainActivity activity, java.util.ArrayList qualities, java.lang.String title, java.lang.String subtitle, java.lang.String tag, AppDialog dialog, android.widget.Button button, CryptoUtil.CookieSession resolver) {
        this.activity = activity;
        this.qualities = qualities;
        this.title = title;
        this.subtitle = subtitle;
        this.tag = tag;
        this.dialog = dialog;
        this.button = button;
        this.resolver = resolver;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Negative dialog button codes and out-of-range indices are ignored.
        if (which < 0 || which >= this.qualities.size()) return;
        MainActivity.applyAccountChoice(this.activity, this.title, this.subtitle, this.tag, ((CryptoUtil.AccountChoice) this.qualities.get(which)).userId, this.dialog, this.button, this.resolver);
    }
}
