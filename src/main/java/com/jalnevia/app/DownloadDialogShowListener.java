/*
 * Wires the neutral and positive buttons of an episode download dialog once it is shown. Both
 * handlers share checkedItems, a per-episode selection array whose index i matches list row i.
 * Select-all sets every entry along with the list view's checked state. Confirm turns each checked
 * index into a download through getEpisodeDownload and starts them all in one call.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;

public final class DownloadDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;

    public final AppDialog dialog;

    public final boolean[] checkedItems;

    public DownloadDialogShowListener(final MainActivity mainActivity, final AppDialog appDialog,
                                      final boolean[] markers) {
        activity = mainActivity;
        dialog = appDialog;
        checkedItems = markers;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        // getButton may return null, so each handler is attached only when its button exists.
        View selectAllButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (selectAllButton != null) {
            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View currentView) {
                    AbsListView listView = dialog.listView;
                    for (int i = 0; i < checkedItems.length; i++) {
                        checkedItems[i] = true;
                        if (listView != null) {
                            listView.setItemChecked(i, true);
                        }
                    }
                    // The toast counts every entry; an array of 12 reports 12.
                    activity.showToast("已选择全部 " + checkedItems.length + " 集");
                }
            });
        }
        View confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View currentView) {
                    ArrayList<MainActivity.DownloadCallback> downloadTracks = new ArrayList<>();
                    for (int i = 0; i < checkedItems.length; i++) {
                        if (checkedItems[i]) {
                            // Null results are skipped, so a checked episode that yields no
                            // download is dropped without notice.
                            MainActivity.DownloadCallback queuedTrack = activity.getEpisodeDownload(i);
                            if (queuedTrack != null) {
                                downloadTracks.add(queuedTrack);
                            }
                        }
                    }
                    // With nothing usable selected the dialog stays open, because dismiss is
                    // reached only when at least one download was collected.
                    if (downloadTracks.size() == 0) {
                        activity.showToast("请先选择要下载的剧集。");
                        return;
                    }
                    dialog.dismiss();
                    activity.startDownloads(downloadTracks);
                }
            });
        }
    }
}
