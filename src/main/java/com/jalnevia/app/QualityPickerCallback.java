/*
 * Shows a dialog for choosing a playback quality for one song once the list of options is
 * delivered.
 */
package com.jalnevia.app;

import java.util.ArrayList;

public final class QualityPickerCallback implements MainActivity.QualityListCallback {
    public final MainActivity activity;
    public final MainActivity.SongInfo request;

    public QualityPickerCallback(MainActivity activity, MainActivity.SongInfo request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final void onQualities(ArrayList<MainActivity.QualityOption> list) {
        ArrayList<MainActivity.QualityOption> list2;
        MainActivity.SongInfo z = this.request;
        // A null list falls back to the song's default options; an empty list then gets a single
        // default entry built from the resolved URL.
        if (list == null) {
            list2 = MainActivity.defaultQualities(z);
        } else {
            list2 = list;
        }
        if (list2.size() == 0) {
            list2.add(new MainActivity.QualityOption("默认品质", MainActivity.ApiClient.resolveUrl(z), ""));
        }
        String[] strArr = new String[list2.size()];
        for (int i = 0; i < list2.size(); i++) {
            // Unlabelled options get a 1-based name, so the first becomes 品质1; ChoiceClickListener
            // gets the same list, so indices line up.
            strArr[i] = MainActivity.orDefault(list2.get(i).label, "品质" + (i + 1));
        }
        this.activity.dialogBuilder(this.activity).setTitle("选择品质").setItems(strArr, new ChoiceClickListener(this.request, this.activity, list2)).setNegativeButton("取消", null).show();
    }
}
