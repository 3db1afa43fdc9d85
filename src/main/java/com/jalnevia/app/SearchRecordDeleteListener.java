/*
 * Sets up the delete action of a search-history dialog when it is shown. After styling the dialog,
 * it attaches a click handler to the button from getButton(-1). The records list and the checked
 * array line up by index. The handler acts only if the current user still matches ownerKey, and it
 * dismisses the dialog only after the deletion is saved.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

public final class SearchRecordDeleteListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AppDialog dialog;
    public final String ownerKey;
    public final ArrayList records;
    public final boolean[] checked;

    public SearchRecordDeleteListener(MainActivity mainActivity, AppDialog appDialog, String str, ArrayList arrayList, boolean[] zArr) {
        this.activity = mainActivity;
        this.dialog = appDialog;
        this.ownerKey = str;
        this.records = arrayList;
        this.checked = zArr;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity mainActivity = activity;
        AppDialog appDialog = dialog;
        mainActivity.styleDialog(appDialog);
        View button = appDialog.getButton(-1);
        // If no button is returned, no handler is attached.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    String str = ownerKey;
                    String str2 = MainActivity.TAG;
                    MainActivity mainActivity = activity;
                    // If the user changed after the dialog opened, the click does nothing, so one
                    // user's records are never deleted under another.
                    if (str.equals(mainActivity.currentUserKey())) {
                        String str3;
                        int selectedCount = 0;
                        for (int i = 0; i < records.size(); ++i) {
                            // Counting is bounded by both lengths, so a checked array shorter than
                            // records covers only its own rows; 3 of 5 ticked gives 3.
                            if (i < checked.length && checked[i]) {
                                ++selectedCount;
                            }
                        }

                        if (selectedCount == 0) {
                            str3 = "请先选择要删除的记录。";
                        } else {
                            ArrayList selected = new ArrayList();

                            for (int j = 0; j < records.size(); ++j) {
                                if (checked[j]) {
                                    selected.add((String) records.get(j));
                                }
                            }

                            boolean saved = false;
                            // Deleting and syncing share one try: if either throws, a toast
                            // reports it and the handler returns with the dialog open and the list
                            // unrefreshed.
                            try {
                                mainActivity.getSearchHistory().deleteMusicKeywords(selected);
                                mainActivity.syncSearchHistory(false);
                                saved = true;
                            } catch (Exception e) {
                                mainActivity.showToast("搜索记录保存失败，请稍后重试。");
                            }

                            if (!saved) {
                                return;
                            }

                            mainActivity.refreshHistoryList();
                            dialog.dismiss();
                            // 3 selected rows give 已删除 3 条搜索记录。
                            str3 = "已删除 " + selectedCount + " 条搜索记录。";
                        }

                        mainActivity.showToast(str3);
                    }
                }
            });
        }
    }
}
