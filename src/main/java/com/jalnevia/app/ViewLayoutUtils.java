/*
 * Adapts view trees to growing content and large font scales. fixLayoutHeight walks a tree depth
 * first and turns zero-height weighted views and fixed text heights into content-sized ones. It
 * also lets buttons wrap and enables nested scrolling on lists and scroll views. wrapInScrollView
 * applies it and puts the result in a ScrollView. NoAutoHeightLayout and a few other layout types
 * mark subtrees whose weighted heights are left alone.
 */
package com.jalnevia.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;


/** Helpers that fit view trees to the screen: dp conversion, height relaxing and scroll wrapping. */
public final class ViewLayoutUtils {

    /** Convert design-time DP into this view's current screen pixels. */
    public static int dpToPx(View v, int dp) {
        // Example: 160 dp at density 2.0 gives 320 px, and 4 dp at density 2.625 gives 10.5,
        // rounded to 11.
        return Math.round(dp * v.getResources().getDisplayMetrics().density);
    }

    /** Relaxes fixed and weighted heights so the view tree can grow with its content; applied recursively. */
    public static void fixLayoutHeight(View view) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Applies to a view with height 0 and positive weight that is neither one of the excluded
        // layouts nor inside one. Inside a vertical LinearLayout, such a view gets WRAP_CONTENT if
        // it is a LinearLayout and a fixed 160 dp otherwise.
        if (lp instanceof LinearLayout.LayoutParams && lp.height == 0
                && ((LinearLayout.LayoutParams) lp).weight > 0
                && !(view instanceof NoAutoHeightLayout)
                && !(view.getParent() instanceof NoAutoHeightLayout) && !(view instanceof OverlayView || view instanceof NoAutoHeightLayout || view instanceof ButtonLayoutUtils.InsetsPaddingLayout || hasLayoutRoot(view))) {
            if (view.getParent() instanceof LinearLayout
                    && ((LinearLayout) view.getParent()).getOrientation() == LinearLayout.VERTICAL) {
                lp.height = view instanceof LinearLayout ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewLayoutUtils.dpToPx(view, 160);
                view.setLayoutParams(lp);
            }
        }
        // A fixed positive height on any TextView, buttons and edit fields included, becomes its
        // minimum height, so wrapping content can still grow past it.
        if (view instanceof TextView && lp != null && lp.height > 0) {
            view.setMinimumHeight(Math.max(view.getMinimumHeight(), lp.height));
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(lp);
        }
        if (view instanceof Button) {
            Button b = (Button) view;
            b.setSingleLine(false);
            b.setMaxLines(Integer.MAX_VALUE);
            ButtonLayoutUtils.applyButtonSizing(b);
            // At font scale 1.5 or more, left and right padding are capped at 4 dp while top and
            // bottom stay as they are.
            if (view.getResources().getConfiguration().fontScale >= 1.5f) {
                b.setPadding(Math.min(b.getPaddingLeft(), ViewLayoutUtils.dpToPx(view, 4)), b.getPaddingTop(),
                        Math.min(b.getPaddingRight(), ViewLayoutUtils.dpToPx(view, 4)), b.getPaddingBottom());
            }
        }
        if (view instanceof AbsListView || view instanceof ScrollView) {
            view.setNestedScrollingEnabled(true);
        }
        // AdapterView children are skipped because the adapter creates and recycles them.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                fixLayoutHeight(group.getChildAt(i));
            }
            // lp was read before the children were processed. A fixed-height LinearLayout whose
            // children are all TextViews switches to WRAP_CONTENT, while an empty one keeps its
            // height.
            if (view instanceof LinearLayout && lp != null && lp.height > 0) {
                boolean textOnly = group.getChildCount() > 0;
                for (int i = 0; i < group.getChildCount(); i++) {
                    textOnly &= group.getChildAt(i) instanceof TextView;
                }
                if (textOnly) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(lp);
                }
            }
        }
    }

    /** True if an ancestor below the nearest scroll container is an OverlayView, NoAutoHeightLayout or InsetsPaddingLayout. */
    private static boolean hasLayoutRoot(View view) {
        // The walk stops at the first ScrollView or ScrollView. Ancestors above it don't
        // count.
        View cur = view.getParent() instanceof View ? (View) view.getParent() : null;
        while (cur != null && !(cur instanceof ScrollView)
                && !(cur instanceof ScrollView)) {
            if (cur instanceof OverlayView || cur instanceof NoAutoHeightLayout || cur instanceof ButtonLayoutUtils.InsetsPaddingLayout) {
                return true;
            }
            // The walk ends when a parent is not a View, which happens above the root view.
            cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
        }
        return false;
    }

    public static ScrollView wrapInScrollView(LinearLayout root) {
        fixLayoutHeight(root);
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ScrollView scroll = new ScrollView(root.getContext());
        // fillViewport stretches content shorter than the scroll view to its full height.
        scroll.setFillViewport(true);
        scroll.setFocusable(false);
        // root must not already have a parent, since addView throws IllegalStateException for a
        // view that has one.
        scroll.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    /** LinearLayout whose weighted children keep their heights when the tree is fitted. */
    public static final class NoAutoHeightLayout extends LinearLayout {
        /**
         * A marker type; it adds no behavior of its own to LinearLayout.
         */
        public NoAutoHeightLayout(Context c) { super(c); }
    }
}
