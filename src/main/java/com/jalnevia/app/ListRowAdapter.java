/*
 * Adapts a list of strings to single-text rows with a larger minimum height, padding and
 * multi-line text. When autoLineEnabled is set and the first row reads 播放, that row shows a second
 * line and gets its own tag, content description and style.
 */
package com.jalnevia.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// 定义 ListRowAdapter 类继承自 ArrayAdapter<String>，用于自定义列表行样式
public final class ListRowAdapter extends ArrayAdapter<String> {
    public final MainActivity activity;
    public final boolean autoLineEnabled;

    public ListRowAdapter(MainActivity mainActivity, Context context, List<String> list, boolean z) {
        super(context, android.R.layout.simple_list_item_1, list);
        this.activity = mainActivity;
        this.autoLineEnabled = z;
    }

    // 获取每一行的视图，并对样式进行修改
    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        view = super.getView(i, view, viewGroup);
        String str = MainActivity.TAG;

        MainActivity mainActivity = activity;
        view.setMinimumHeight(mainActivity.dp(56));
        view.setPadding(mainActivity.dp(14), mainActivity.dp(10), mainActivity.dp(14), mainActivity.dp(10));

        TextView textView = view.findViewById(android.R.id.text1);
        if (textView != null) {
            String str2 = null;
            // Only position 0 can be the auto row, so a 播放 item further down is shown as a normal
            // row.
            boolean z = autoLineEnabled && i == 0 && "播放".equals((String) getItem(i));
            textView.setTag(R.id.hz_ui_semantic_tag, z ? "liveAutoRow" : "listRow");
            if (z) {
                str2 = "播放\n自动选线";
            } else {
                str2 = (String) getItem(i);
            }
            textView.setText(str2);
            // The explicit null for other rows matters because views are recycled; a reused view
            // would otherwise keep the auto row's description.
            textView.setContentDescription(z ? "播放，自动选线" : null);
            mainActivity.styleListRow(textView, z);
            textView.setTextSize(17.0f);
            textView.setSingleLine(false);
            textView.setGravity(16);
            textView.setLineSpacing((float) mainActivity.dp(2), 1.0f);
        }

        return view;
    }
}
