/*
 * The base paddings are stored so that each insets pass recomputes padding from them, instead of
 * adding to the view's current padding, which would grow on every pass. The returned insets have
 * these types zeroed, so child views do not pad for the same areas again. WindowInsets.Type and
 * Builder.setInsets need API level 30.
 */
package com.jalnevia.app;

import android.view.View;

import android.graphics.Insets;
import android.view.View.OnApplyWindowInsetsListener;
import android.view.WindowInsets;

/**
 * 把系统栏、显示切口和输入法占用的区域加到固定边距上作为 padding，并消费这些 Insets。
 **/
public final class PaddingInsetsListener implements OnApplyWindowInsetsListener {
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    public PaddingInsetsListener(
            int paddingLeft,
            int paddingTop,
            int paddingRight,
            int paddingBottom
    ) {
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }

    @Override
    public WindowInsets onApplyWindowInsets(
            View v, WindowInsets insets) {
        // getInsets on this combined mask gives, per side, the largest extent of any of the three
        // types. For example, a 24 px status bar and a 0 px left edge produce top padding of
        // paddingTop + 24 and left padding of paddingLeft.
        int mask =
                WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime();
        Insets i = insets.getInsets(mask);
        v.setPadding(
                paddingLeft + i.left,
                paddingTop + i.top,
                paddingRight + i.right,
                paddingBottom + i.bottom);
        // The copy keeps all other inset types as received and zeroes only the masked ones.
        return new WindowInsets.Builder(insets)
                .setInsets(mask, Insets.NONE)
                .build();
    }
}
