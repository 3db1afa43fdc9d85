/*
 * Receives the quality options for a batch download. With zero or one option it starts the
 * download at once without a quality; otherwise it shows a picker whose choice goes to
 * ItemPickListener along with the pending list.
 */
package com.jalnevia.app;

public final class BatchQualityCallback implements MainActivity.QualityListCallback {
    public final MainActivity activity;
    public final java.util.ArrayList pending;

    public BatchQualityCallback(MainActivity activity, java.util.ArrayList pending) {
        this.activity = activity;
        this.pending = pending;
    }

    @Override
    public final void onQualities(java.util.ArrayList<MainActivity.QualityOption> options) {
        java.lang.String str = MainActivity.TAG;
        MainActivity mainActivity = activity;
        // A null result is treated as an empty list, so it also starts the download directly.
        if (options == null) {
            options = new java.util.ArrayList<>();
        }
        if (options.size() <= 1) {
            mainActivity.startBatchDownload(pending, null, null);
            return;
        }
        java.lang.String[] labels = new java.lang.String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            java.lang.String label = ((MainActivity.QualityOption) options.get(i)).label;
            StringBuilder sb = new StringBuilder();
            sb.append("品质");
            int i2 = i + 1;
            sb.append(i2);
            // An option without a label gets "品质" plus its 1-based position, so an unnamed third
            // option shows as "品质3".
            labels[i] = MainActivity.textOrDefault(label, sb.toString());
        }
        mainActivity.dialogBuilder(mainActivity).setTitle("选择批量下载品质").setItems(labels, new ItemPickListener(mainActivity, options, pending)).setNegativeButton("取消", null).show();
    }
}
