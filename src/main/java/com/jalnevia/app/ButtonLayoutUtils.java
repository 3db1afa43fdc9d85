/*
 * Helpers that enforce minimum touch sizes and spacing on buttons, plus two LinearLayout
 * subclasses. applyButtonSizing picks a preferred height from the button's kind and parent, widens
 * or spaces it inside LinearLayouts, and only raises minimums, margins and padding, never lowers
 * them. InsetsPaddingLayout is a vertical column padded by stored system insets plus fixed dp
 * margins. WrapGridLayout measures its children into a grid of equal cells and stores columns and
 * rowHeight, which onLayout then reads. For that reason layout must follow a measure pass.
 */
package com.jalnevia.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import android.graphics.Insets;

public final class ButtonLayoutUtils {

    public static int dpToPx(View view, int dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    public static void applyButtonSizing(Button button) {
        // A button counts as compact only when its tag under R.id.selection_button is exactly
        // Boolean.TRUE; any other tag or no tag means not compact.
        boolean compact = Boolean.TRUE.equals(button.getTag(R.id.selection_button));
        boolean checkable = button instanceof CompoundButton;
        // Preferred heights are in dp: 76 for compact, 56 for checkable buttons, 60 otherwise. The
        // layout branch below may raise the last case to 68.
        int preferredHeight = compact ? 76 : checkable ? 56 : 60;
        ViewGroup.LayoutParams parsed = button.getLayoutParams();

        // Only plain buttons (neither compact nor checkable) sitting directly in a LinearLayout
        // with LinearLayout params get their width and margins changed.
        if (!compact && !checkable && parsed instanceof LinearLayout.LayoutParams
                && button.getParent() instanceof LinearLayout) {
            LinearLayout parent = (LinearLayout) button.getParent();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parsed;
            if (parent.getOrientation() == LinearLayout.VERTICAL) {
                // A button tagged "page-back", or one with a fixed pixel width, keeps its width.
                // Buttons sized match_parent or wrap_content are stretched to full width and get
                // the taller 68dp height.
                if (!"page-back".equals(button.getTag()) && (params.width == LinearLayout.LayoutParams.MATCH_PARENT
                        || params.width == LinearLayout.LayoutParams.WRAP_CONTENT)) {
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    preferredHeight = 68;
                }
                // Each vertical margin is raised to at least 4dp, and a larger existing margin is
                // kept.
                params.topMargin = Math.max(params.topMargin, dpToPx(button, 4));
                params.bottomMargin = Math.max(params.bottomMargin, dpToPx(button, 4));
            } else {
                // In a horizontal row, a row of at most two visible children that are all buttons
                // gets 68dp buttons. GONE children are ignored in both the count and the check.
                int visible = 0;
                boolean allButtons = true;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    if (child.getVisibility() == View.GONE) continue;
                    visible++;
                    allButtons &= child instanceof Button;
                }
                if (allButtons && visible <= 2) preferredHeight = 68;
                int index = parent.indexOfChild(button);
                // A button that directly follows another button gets at least 8dp of left margin
                // as a gap; the first child is left as it is.
                if (index > 0 && parent.getChildAt(index - 1) instanceof Button) {
                    params.leftMargin = Math.max(params.leftMargin, dpToPx(button, 8));
                }
            }
            // Setting the params again is what makes the changed width and margins take effect in
            // layout.
            button.setLayoutParams(params);
        }

        // TextView's setMinHeight and View's setMinimumHeight are separate minimums, so both are
        // raised. Max keeps any larger value already set.
        button.setMinHeight(Math.max(button.getMinHeight(), dpToPx(button, preferredHeight)));
        button.setMinimumHeight(Math.max(button.getMinimumHeight(), dpToPx(button, preferredHeight)));
        // Compact buttons are forced to a 48dp minimum width even if a larger one was set. Other
        // buttons get at least 56dp.
        button.setMinimumWidth(compact ? dpToPx(button, 48) : Math.max(button.getMinimumWidth(), dpToPx(button, 56)));
        if (compact) button.setMinWidth(dpToPx(button, 48));
        button.setPadding(button.getPaddingLeft(), Math.max(button.getPaddingTop(), dpToPx(button, 8)),
                button.getPaddingRight(), Math.max(button.getPaddingBottom(), dpToPx(button, 8)));
    }

    public static final class InsetsPaddingLayout extends LinearLayout {
        public static final int UNSET_FLAG = 0;
        public int topPadding;
        public int bottomPadding;
        /**
         * Stays at Insets.NONE until the listener installed in the constructor stores real insets,
         * so padding before then uses only the dp values.
         */
        public Insets systemInsets = Insets.NONE;

        public InsetsPaddingLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setOnApplyWindowInsetsListener(new app.callback.CallbackDispatcher(18, this));
        }

        /**
         * Sides get 8dp plus the matching inset. The top gets topPadding plus the inset. The
         * bottom gets at least 16dp (or bottomPadding if larger) plus the inset.
         */
        public final void applyInsetsPadding() {
            setPadding(dpToPx(this, 8) + systemInsets.left, topPadding + systemInsets.top,
                    dpToPx(this, 8) + systemInsets.right,
                    Math.max(bottomPadding, dpToPx(this, 16)) + systemInsets.bottom);
        }

        @Override
        public final void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Asking for insets on attach makes the window deliver them once the view is in a
            // window.
            requestApplyInsets();
        }
    }

    /** Lays children out in equal-width cells, as many columns as fit, rows of equal height. */
    public static final class WrapGridLayout extends LinearLayout {
        public int columns = 1;
        public int rowHeight = 0;

        public WrapGridLayout(Context context) {
            super(context);
        }

        @Override
        public final void onMeasure(int widthSpecification, int heightSpecification) {
            int width = MeasureSpec.getSize(widthSpecification);
            int availableWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
            int spacing = dpToPx(this, 2);
            int minimumButtonWidth = dpToPx(this, 48);
            int childCount = getChildCount();
            // Columns that fit at 48dp minimum with 2dp gaps, then rows needed, then columns
            // recomputed to balance the rows. Example at density 2: width 300, spacing 4, minimum
            // 96 gives (304)/(100) = 3 columns. Four children need 2 rows, so columns become
            // (4+1)/2 = 2, a 2×2 grid instead of 3 plus 1. With no children, columns falls back to
            // 1.
            int desiredColumns = Math.max(1, (availableWidth + spacing) / (minimumButtonWidth + spacing));
            int rows = Math.max(1, (childCount + desiredColumns - 1) / desiredColumns);
            columns = Math.max(1, (childCount + rows - 1) / rows);
            // Cell width shares the space left after the gaps; any pixels left over by the integer
            // division stay unused on the right.
            int buttonWidth = Math.max(1, (availableWidth - spacing * (columns - 1)) / columns);
            rowHeight = 0;
            // The first pass measures each child at the cell width with unlimited height to find
            // the tallest one. The second pass forces every child to that height so all rows are
            // uniform.
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            }
            // The height covers every row plus the gaps between rows plus padding. resolveSize
            // then fits that into the parent's height constraint.
            int contentHeight = rowHeight * rows + spacing * (rows - 1)
                    + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width, resolveSize(contentHeight, heightSpecification));
        }

        @Override
        public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int spacing = dpToPx(this, 2);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The position comes only from the child's index and the fields set in onMeasure.
                // Each cell advances by the child's measured width plus spacing, and each row by
                // rowHeight plus spacing.
                int childLeft = getPaddingLeft() + (i % columns) * (child.getMeasuredWidth() + spacing);
                int childTop = getPaddingTop() + (i / columns) * (rowHeight + spacing);
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + rowHeight);
            }
        }
    }
}
