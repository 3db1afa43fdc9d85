/*
 * Reacts to the dark mode checkbox by saving the choice, switching the activity theme and
 * restyling everything already on screen. The steps run in order: first the theme and window
 * background are set, then the view trees, stacked app dialogs, content root and showing alert
 * dialogs are restyled. Last, the controls of the panel that hosts the checkbox are recoloured
 * with colors read after the switch. A toast confirms the new state.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public final class DarkModeListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final boolean[] flags;
    public final LinearLayout layout;
    public final CheckBox box;
    public final CheckBox box1;
    public final TextView label;
    public final Button button;
    public final Button button1;
    public final Button button2;

    public DarkModeListener(MainActivity mainActivity, boolean[] zArr, LinearLayout linearLayout,
                           CheckBox checkBox, CheckBox checkBox2, TextView textView, Button button, Button button2, Button button3) {
        this.activity = mainActivity;
        this.flags = zArr;
        this.layout = linearLayout;
        this.box = checkBox;
        this.box1 = checkBox2;
        this.label = textView;
        this.button = button;
        this.button1 = button2;
        this.button2 = button3;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i;
        MainActivity mainActivity = this.activity;
        mainActivity.blackWhiteMode = z;
        // flags[0] is set to true on every toggle, whichever way it goes; the array is shared with
        // whoever built this listener.
        this.flags[0] = true;
        SharedPreferences.Editor edit = mainActivity.getSharedPreferences("jalnevia_settings", Context.MODE_PRIVATE).edit();
        edit.putBoolean("black_white_mode", mainActivity.blackWhiteMode);
        // apply() saves in the background, so the rest of this method reads the in-memory
        // blackWhiteMode field set above, not the preference.
        edit.apply();
        // The theme resource is picked from the field just set, and it is applied before the
        // window background and view trees are restyled.
        if (mainActivity.blackWhiteMode) {
            i = 2131361795;
        } else {
            i = 2131361794;
        }
        mainActivity.setTheme(i);
        mainActivity.getWindow().setBackgroundDrawable(new ColorDrawable(mainActivity.backgroundColor()));
        mainActivity.refreshActivityTheme();
        mainActivity.styleTree(mainActivity.findViewById(android.R.id.content));
        View view = (View) mainActivity.content.getParent();
        // The content view's parent is styled as well, but only when that parent is the root of
        // its own tree.
        if (view != null && view.getParent() == null) {
            mainActivity.styleTree(view);
        }
        Iterator it = mainActivity.dialogStack.dialogs.iterator();
        while (it.hasNext()) {
            AppDialog dialog = (AppDialog) it.next();
            dialog.activity.registerDialog(dialog);
        }
        mainActivity.styleTree(mainActivity.contentRoot);
        // openDialogs is copied before iterating, so changes to the list made while theming cannot
        // disturb the loop. Only dialogs still showing are themed.
        Iterator it2 = new ArrayList(mainActivity.openDialogs).iterator();
        while (it2.hasNext()) {
            AlertDialog alertDialog = (AlertDialog) it2.next();
            if (alertDialog.isShowing()) {
                mainActivity.applyDialogTheme(alertDialog);
            }
        }
        ViewLayoutUtils.fixLayoutHeight(mainActivity.findViewById(android.R.id.content));
        int backgroundColor = mainActivity.backgroundColor();
        this.layout.setBackgroundColor(backgroundColor);
        // After the layout background is reset, the top dialog of the stack, if any, is registered
        // once more.
        AppDialog topDialog = mainActivity.dialogStack.top();
        if (topDialog != null) {
            mainActivity.registerDialog(topDialog);
        }
        int textColor = mainActivity.textColor();
        // Text colors are read fresh after the theme switch so the two checkboxes, the title label
        // and the three buttons match the new mode.
        this.box.setTextColor(textColor);
        int textColor2 = mainActivity.textColor();
        this.box1.setTextColor(textColor2);
        int titleTextColor = mainActivity.titleTextColor();
        this.label.setTextColor(titleTextColor);
        mainActivity.applyButtonTheme(this.button);
        mainActivity.applyButtonTheme(this.button1);
        mainActivity.applyButtonTheme(this.button2);
        if (mainActivity.blackWhiteMode) {
            mainActivity.showToast("已开启深色模式");
        } else {
            mainActivity.showToast("已关闭深色模式");
        }
    }
}
