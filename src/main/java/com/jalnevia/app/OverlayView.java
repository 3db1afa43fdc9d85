package com.jalnevia.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A page laid over the screen: a header row with a back button and the page title, then the
 * page's content filling the rest. AppDialog draws its dialogs with it, and activities that show
 * one page (song recognition, the Dou Dizhu overlays) use it as their layout.
 */
public final class OverlayView extends LinearLayout {
    /** Index of the header row among the panel's children; the content follows it. */
    public static final int ZERO = 0;

    public final LinearLayout header;
    public final Button backButton;
    public final TextView titleView;
    public final Runnable backAction;

    /**
     * The back button runs backAction. With showBack false the header holds only the title, for
     * pages that are left with the Back key alone.
     */
    public OverlayView(Context context, TextView titleView, Runnable backAction, boolean showBack) {
        super(context);
        this.titleView = titleView;
        this.backAction = backAction;
        setOrientation(VERTICAL);

        int pad = dp(context, 8);
        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(pad, pad, pad, pad);

        backButton = new Button(context);
        backButton.setText("返回");
        backButton.setAllCaps(false);
        backButton.setOnClickListener(new ClickRunnableListener(1, backAction));
        backButton.setVisibility(showBack ? VISIBLE : GONE);
        header.addView(backButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The title is read first when the page opens, so screen readers can jump to it.
        titleView.setAccessibilityHeading(true);
        titleView.setPadding(pad, 0, pad, 0);
        LayoutParams titleParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        header.addView(titleView, titleParams);

        addView(header, ZERO, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Adds the page content below the header; it takes all the height the header leaves. */
    public void addContent(View content) {
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * Colours a button for the black-and-white (high contrast) theme or the normal one, the same
     * colours the main screen uses.
     */
    public static void styleButton(Button button, boolean blackWhite) {
        button.setTextColor(blackWhite ? 0xffffffff : 0xff171a1f);
        button.setBackgroundTintList(ColorStateList.valueOf(blackWhite ? 0xff333333 : 0xffe3e6ee));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setMinHeight(dp(button.getContext(), 48));
    }

    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
