/*
 * Dispatches a click by mode. Mode 0 runs the Runnable only when the BooleanSupplier guard returns
 * true. Mode 1 passes the contact entry to the panel's onOpenAction. Any other mode opens the JSON
 * peer through MainActivity.openEntry.
 */
package com.jalnevia.app;

import android.view.View;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class ClickAction2 implements View.OnClickListener {
    public final int mode;
    public final Object first;
    public final Object second;

    public ClickAction2(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(View view) {
        // first and second are cast according to the mode, so a listener built with objects of
        // other types throws ClassCastException on click.
        int kind = mode;
        Object selector = second;
        Object owner = first;
        
        switch (kind) {
        case 0:
            BooleanSupplier guard = (BooleanSupplier) owner;
            Runnable action = (Runnable) selector;
            if (guard.getAsBoolean()) action.run();
            return;
            case 1:
            CustomerSupport.ContactPanel panel = (CustomerSupport.ContactPanel) owner;
            CustomerSupport.ContactEntry entry = (CustomerSupport.ContactEntry) selector;
            panel.onOpenAction.accept(entry);
            return;
        
        default:        MainActivity activity = (MainActivity) owner;
        JSONObject peer = (JSONObject) selector;
        activity.openEntry(peer);
        
        }
    }
}
