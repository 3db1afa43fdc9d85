/*
 * String spinner adapter that restyles every view the default ArrayAdapter produces to match the
 * activity. The closed view and the dropdown rows both get styleView and the activity's background
 * color. Dropdown rows are also allowed to take several lines and pass through fixLayoutHeight.
 */
package com.jalnevia.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class ThemedSpinnerAdapter extends ArrayAdapter<String> {
    public final MainActivity activity;

    public ThemedSpinnerAdapter(MainActivity mainActivity, Context context, String[] strArr) {
        super(context, android.R.layout.simple_spinner_dropdown_item, strArr);
        this.activity = mainActivity;
    }

    @Override
    public final View getDropDownView(int i, View view, ViewGroup viewGroup) {
        View dropDownView = super.getDropDownView(i, view, viewGroup);
        MainActivity mainActivity = this.activity;
        String str = MainActivity.TAG;
        mainActivity.styleView(dropDownView);
        // setSingleLine(false) lets long option text wrap onto several lines in the dropdown.
        if (dropDownView instanceof TextView) {
            ((TextView) dropDownView).setSingleLine(false);
        }
        ViewLayoutUtils.fixLayoutHeight(dropDownView);
        // The background color is set after styleView, so it replaces any background that styling
        // applied.
        dropDownView.setBackgroundColor(this.activity.backgroundColor());
        return dropDownView;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        View view2 = super.getView(i, view, viewGroup);
        MainActivity mainActivity = this.activity;
        String str = MainActivity.TAG;
        mainActivity.styleView(view2);
        view2.setBackgroundColor(this.activity.backgroundColor());
        return view2;
    }
}
