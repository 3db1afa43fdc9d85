/*
 * Wraps one LinearLayout in a ScrollView that can force the child to exactly the viewport height
 * when fillMeasure is set.
 */
package com.jalnevia.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import android.widget.ScrollView;

public final class FillViewportScrollView extends ScrollView {
    // 为 true 时子视图高度撑满可用空间
    public boolean fillMeasure;

    public FillViewportScrollView(LinearLayout linearLayout) {
        super(linearLayout.getContext());
        ViewLayoutUtils.fixLayoutHeight(linearLayout);
        // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so the wrapped layout itself is not reported
        // as a node; -1 and -2 below give it full width and wrapped height.
        linearLayout.setImportantForAccessibility(2);
        this.setFillViewport(true);
        this.setFocusable(false);
        this.addView(linearLayout, new ViewGroup.LayoutParams(-1, -2));
    }

    @Override
    public final void measureChildWithMargins(View view, int n, int n2, int n3, int n4) {
        // Mode 0 is UNSPECIFIED. In any other mode the child gets an EXACTLY spec of the height
        // left after padding, margins and used height, floored at 0: for example, 800 minus 10+10
        // padding gives 780.
        if (this.fillMeasure && View.MeasureSpec.getMode(n3) != 0) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            view.measure(ViewGroup.getChildMeasureSpec(n, this.getPaddingLeft() + this.getPaddingRight() + marginLayoutParams.leftMargin + marginLayoutParams.rightMargin + n2, marginLayoutParams.width), View.MeasureSpec.makeMeasureSpec(Math.max(0, View.MeasureSpec.getSize(n3) - this.getPaddingTop() - this.getPaddingBottom() - marginLayoutParams.topMargin - marginLayoutParams.bottomMargin - n4), 1073741824));
            return;
        }
        super.measureChildWithMargins(view, n, n2, n3, n4);
    }
}
