/*
 * Item-click handler for two lists, chosen by mode and fed through three untyped slots. Mode 0
 * stores the clicked row in a one-element int array and saves the id of the matching notice
 * through a LongConsumer. Any other mode closes an active dialog and launches the package at the
 * clicked position.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.function.LongConsumer;

public final class ItemClickListener4 implements AdapterView.OnItemClickListener {
        public final int mode;
        public final Object primary;
        public final Object secondary;
        public final Object tertiary;

        public ItemClickListener4(Object primary, Object secondary, Object tertiary, int mode) {
            this.mode = mode;
            this.primary = primary;
            this.secondary = secondary;
            this.tertiary = tertiary;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            int operation = mode;
            Object current = tertiary;
            Object target = secondary;
            Object position0 = primary;
            switch (operation) {
                case 0: {
                    // The one-element array is written in place so that whoever shares it sees the
                    // new choice. profiles is indexed directly by position, so it must line up
                    // with the adapter's rows.
                    int[] selected = (int[]) position0;
                    LongConsumer save = (LongConsumer) target;
                    ArrayList<MainActivity.Notice> profiles = (ArrayList<MainActivity.Notice>) current;
                    selected[0] = position;
                    save.accept(profiles.get(position).id);
                    break;
                }
                default: {
                    MainActivity activity = (MainActivity) position0;
                    AppDialog dialog = (AppDialog) target;
                    String[] packages = (String[]) current;
                    // A click on a dialog that is no longer active does nothing. The dialog is
                    // dismissed before the range check, so an out-of-range position still closes
                    // it but launches nothing.
                    if (!dialog.isActive()) {
                        break;
                    }
                    dialog.dismiss();
                    if (position < 0 || position >= packages.length) break;
                    activity.launchPackage(packages[position], false);
                }
            }
        }
    }
