/*
 * Opens a dialog for ordering the sites of one section: descending selects the 好听 set, otherwise
 * the 好追 set. Each site key gets a checkbox, and CheckedChangeListener records ticks in a
 * FormatHolder shared by all the boxes. The 完成 button's SortSaveClick gets that holder together
 * with the keys, the user key and the SessionManager.generation read when the dialog opened.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.FormatHolder;

public final class SiteOrderDialogListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean descending;

    public SiteOrderDialogListener(MainActivity activity, boolean descending) {
        this.activity = activity;
        this.descending = descending;
    }

    @Override
    public final void onClick(View view) {
        final boolean descending = this.descending;
        String str = MainActivity.TAG;
        MainActivity activity = this.activity;
        final String userKey = AccountStore.currentUserId(activity);
        // Read once when the dialog opens and passed to the saver unchanged.
        final long order = SessionManager.generation;
        final String[] sources = activity.siteKeys(descending);
        final String[] labels = MainActivity.siteLabels(sources, descending);
        final FormatHolder labelHolder = new FormatHolder(sources);
        final LinearLayout options = ai.onnxruntime.b_2.e(activity, 1);
        final TextView hint = new TextView(activity);
        hint.setText("先勾选的排前面，没勾选的留在后面。点“完成”保存。");
        hint.setTextSize(16.0F);
        ai.onnxruntime.b_2.k(-1, -2, options, hint);
        // Keys and labels are paired by index, so siteLabels must return one label per key.
        for (int index = 0; index < sources.length; index++) {
            final String source = sources[index];
            final String label = labels[index];
            final CheckBox checkBox = new CheckBox(activity);
            checkBox.setText(label);
            checkBox.setTextSize(18.0F);
            checkBox.setMinHeight(activity.dp(48));
            // The site key rides on the checkbox as its tag.
            checkBox.setTag(source);
            options.addView(checkBox, new LinearLayout.LayoutParams(-1, -2));
            checkBox.setOnCheckedChangeListener(new CheckedChangeListener(activity, labelHolder, source, label));
        }
        AccessibilityHelper.exposeTextViews(options);
        final AppDialog.Builder builder = new AppDialog.Builder(activity);
        builder.title = (descending ? "好听" : "好追").concat("站点排序");
        builder.view = options;
        builder.setButton(-1, "完成", null);
        final AppDialog dialog = ai.onnxruntime.a_2.e(builder, -2, "取消", null, builder);
        // The 完成 listener is attached to the built dialog's button, since the builder was given
        // null for it.
        dialog.getButton(-1).setOnClickListener(new SortSaveClick(activity, dialog, userKey, order, sources, labelHolder, descending));
        dialog.show();
    }
}
