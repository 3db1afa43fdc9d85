/*
 * Handles a tap on a download record by opening a dialog of actions for that record; the list's
 * kind chooses which actions are offered.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public final class DownloadRecordClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final ArrayList items;
    public final String kind;

    public DownloadRecordClickListener(MainActivity mainActivity, String str, ArrayList arrayList) {
        this.activity = mainActivity;
        this.items = arrayList;
        this.kind = str;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int n, long j) {
        // Positions outside the item list are ignored.
        if (n >= 0 && n < this.items.size()) {
            // Items are stored untyped and cast here; a null entry at a valid position shows
            // nothing.
            MainActivity.DownloadRecord downloadRecord = (MainActivity.DownloadRecord) this.items.get(n);
            MainActivity activity = this.activity;
            if (downloadRecord != null) {
                ArrayList<String> arrayList = new ArrayList<>();
                StringBuilder builder = new StringBuilder();
                ai.onnxruntime.a_2.n(downloadRecord.title, "下载记录", builder, "\n");
                String stringBuilder = builder.append(MainActivity.orDefault(downloadRecord.episode, "剧集")).toString();

                String str2 = this.kind;

                // kind selects the first two actions. Delete is appended after them in every case,
                // so it is always index 2.
                if ("failed".equals(str2)) {
                    arrayList.add("复制失败信息");
                    arrayList.add("分享给开发者");
                } else if ("success".equals(str2)) {
                    arrayList.add("复制保存路径");
                    arrayList.add("分享保存路径");
                } else {
                    arrayList.add("复制信息");
                    arrayList.add("分享信息");
                }

                arrayList.add("删除这条记录");

                // DownloadActionClickListener receives the record, activity and kind, and maps the
                // tapped index back onto these same labels.
                activity.dialogBuilder(activity)
                        .setTitle(stringBuilder)
                        .setItems(arrayList.toArray(new String[0]), new DownloadActionClickListener(downloadRecord, activity, str2))
                        .setNegativeButton("取消", null)
                        .show();
            }
        }
    }
}
