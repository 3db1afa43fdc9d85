/*
 * Lays out a text input above or beside a row of equally weighted buttons and picks the layout on
 * each measure pass. The constructor builds the stacked form: the input first, then a horizontal
 * row in which every button has weight 1 and each button after the first has an 8 dp gap before
 * it. onMeasure then sets the orientation and rewrites both children's layout params before
 * calling LinearLayout's measure. The same two views therefore serve narrow screens, wide screens
 * and large font scales.
 */
package com.jalnevia.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class InputButtonRow extends LinearLayout {
    public final EditText input;
    public final LinearLayout buttonRow;

    public InputButtonRow(Context context, EditText input, Button... buttons) {
        super(context);
        this.input = input;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The input gets at least 52 dp of height and each button 48 dp, so both stay large enough
        // to tap.
        input.setMinimumHeight(dpToPx(52));
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        buttonRow = new LinearLayout(context);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < buttons.length; i++) {
            Button button = buttons[i];
            // Both the TextView and the View minimum widths are cleared, so the zero-width
            // weighted params can split the row evenly.
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinimumHeight(dpToPx(48));
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) params.leftMargin = dpToPx(8);
            buttonRow.addView(button, params);
        }
        addView(buttonRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A font scale below 1 counts as 1, so small text never shrinks the space given to the
        // buttons.
        float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
        // Example: with two buttons, density 2 and font scale 1, the limit is dpToPx(288 + 232) =
        // 1040 px, so the views stack when less than 1040 px is available. An UNSPECIFIED width
        // always stacks.
        int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Stack the buttons under the input when the row would be too narrow for the scaled text.
        boolean stack = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                || availableWidth < dpToPx(288 + buttonRow.getChildCount() * 116) * Math.min(fontScale, 2f);
        int orientation = stack ? VERTICAL : HORIZONTAL;
        if (getOrientation() != orientation) setOrientation(orientation);

        LayoutParams inputParams = (LayoutParams) input.getLayoutParams();
        inputParams.width = stack ? LayoutParams.MATCH_PARENT : 0;
        inputParams.weight = stack ? 0f : 1f;
        LayoutParams buttonParams = (LayoutParams) buttonRow.getLayoutParams();
        if (stack) {
            buttonParams.width = LayoutParams.MATCH_PARENT;
            buttonParams.topMargin = dpToPx(8);
            buttonParams.leftMargin = 0;
        } else {
            // In the wide layout the button row gets a fixed 116 dp per button times the font
            // scale, which is not capped at 2 as it is in the threshold. The input's weight of 1
            // takes the rest.
            buttonParams.width = Math.round(dpToPx(buttonRow.getChildCount() * 116) * fontScale);
            buttonParams.topMargin = 0;
            buttonParams.leftMargin = dpToPx(8);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
