/*
 * Applies the result of a notice load in one of two modes chosen by limit. A result is dropped
 * when a newer request has moved requestCounter[0] on, when the guard dialog is no longer active
 * or when the activity is going away. With limit at zero or below, the result replaces the shared
 * noticeList, fills the list and restores a selection. Above zero, the first notice of the result
 * opens in a detail dialog.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AnnouncementLoader implements Runnable {
    public final int requestId;
    public final int[] requestCounter;
    public final AppDialog guard;
    public final MainActivity activity;
    public final boolean[] busyFlag;
    public final Button loadButton;
    public final ListView listView;
    public final Exception error;
    public final List notices;
    public final long limit;
    public final ArrayList noticeList;
    public final TextView statusView;
    public final int selectedIndex;
    public final long selectedId;
    public final int[] selectionHolder;

    public AnnouncementLoader(int requestId, int[] requestCounter, AppDialog guard, MainActivity activity,
                       boolean[] busyFlag, Button loadButton, ListView listView, Exception error, ArrayList notices, long limit,
                       ArrayList noticeList, TextView statusView, int selectedIndex, long selectedId,
                       int[] selectionHolder) {
        this.requestId = requestId;
        this.requestCounter = requestCounter;
        this.guard = guard;
        this.activity = activity;
        this.busyFlag = busyFlag;
        this.loadButton = loadButton;
        this.listView = listView;
        this.error = error;
        this.notices = notices;
        this.limit = limit;
        this.noticeList = noticeList;
        this.statusView = statusView;
        this.selectedIndex = selectedIndex;
        this.selectedId = selectedId;
        this.selectionHolder = selectionHolder;
    }

    @Override
    public final void run() {
        // Each load carries its number from the shared counter; if another load started since,
        // this result is stale and nothing is touched, not even the busy flag.
        int currentRequest = requestCounter[0];
        if (requestId != currentRequest) return;
        if (!guard.isActive()) return;
        final MainActivity selfActivity = activity;
        if (selfActivity.isFinishing() || selfActivity.isDestroyed()) return;
        // Cleared before either branch so that a failed load does not leave the page busy.
        busyFlag[0] = false;
        View loadAllButton = loadButton;
        loadAllButton.setEnabled(true);
        ListView listWidget = listView;
        listWidget.setEnabled(true);
        final Exception loadError = error;
        List result = notices;
        TextView status = statusView;
        // Failure means an error, a null result, or an empty result when one notice was asked for
        // (limit above zero); an empty list load is not a failure and shows the empty status
        // instead.
        if (loadError != null || result == null || (limit > 0L && result.isEmpty())) {
            noticeList.clear();
            listWidget.setAdapter(new ArrayAdapter(selfActivity, android.R.layout.simple_list_item_1, new String[0]));
            TextSetter.setTextIfChanged(status, "公告读取失败或已删除，请刷新重试。");
            loadAllButton.requestFocus();
        } else {
            // List mode: noticeList is refilled from the result, and each label is numbered from 1
            // in list order.
            if (limit <= 0L) {
                noticeList.clear();
                noticeList.addAll(result);
                ArrayList labels = new ArrayList();
                Iterator it = noticeList.iterator();
                while (it.hasNext()) {
                    MainActivity.Notice notice = (MainActivity.Notice) it.next();
                    String endedSuffix = "（已结束）";
                    StringBuilder label = new StringBuilder();
                    label.append(labels.size() + 1).append(". ").append(notice.title);
                    boolean ended = false;
                    // endTime is in seconds, so the current time is divided down from
                    // milliseconds, and zero means no end; for example endTime 1000 at 2000000 ms
                    // gives 2000 > 1000, so the ended suffix is added.
                    if (notice.endTime > 0 && notice.endTime < System.currentTimeMillis() / 1000) {
                        ended = true;
                    }
                    if (!ended) {
                        endedSuffix = "";
                    }
                    label.append(endedSuffix);
                    labels.add(label.toString());
                }
                listWidget.setAdapter(new ListRowAdapter(selfActivity, selfActivity, labels, false));

                TextSetter.setTextIfChanged(status, noticeList.isEmpty() ? "暂无公告" : "共" + noticeList.size() + "条公告");
                if (noticeList.isEmpty()) {
                    return;
                }
                // The stored index is clamped into range, then replaced by the position of the
                // notice whose id equals selectedId, so the same notice stays selected when rows
                // shift; for example index 5 with 3 notices gives min(5, 2) = 2, index -1 gives
                // max(0, -1) = 0, and a matching id at position 1 gives 1.
                int selectedIndex = Math.min(this.selectedIndex, noticeList.size() - 1);
                int initialSelection = Math.max(0, selectedIndex);
                for (int index = 0; index < noticeList.size(); index++) {
                    if (((MainActivity.Notice) noticeList.get(index)).id == selectedId) {
                        initialSelection = index;
                        break;
                    }
                }
                // Written back through the shared holder so the page keeps the row that was
                // restored.
                this.selectionHolder[0] = initialSelection;
                listWidget.requestFocus();
                selfActivity.focusListItem(listWidget, initialSelection);
                return;
            }
            // Detail mode: the count shown is the size of the list already on the page, not the
            // size of this result.
            TextSetter.setTextIfChanged(status, "共" + noticeList.size() + "条公告");
            MainActivity.Notice originalNotice = (MainActivity.Notice) result.get(0);
            LinearLayout linear = ai.onnxruntime.b_2.e(selfActivity, 1);
            TextView title = new TextView(selfActivity);
            title.setText(originalNotice.body);
            title.setTextIsSelectable(true);
            title.setTextSize(17.0f);

            linear.addView(title);
            LinkUtil.addLinkButtons(selfActivity, linear, originalNotice);

            // Uses the same ended test as the list labels, so the dialog title has the suffix
            // whenever the row does.
            String dialogTitle = originalNotice.title + (originalNotice.endTime > 0 && originalNotice.endTime < System.currentTimeMillis() / 1000 ? "（已结束）" : "");

            AppDialog.Builder builder = new AppDialog.Builder(selfActivity);
            builder.title = dialogTitle;
            builder.view = linear;
            AppDialog dialog = new AppDialog(builder);
            // Gets the unclamped selectedIndex this task was given, so that focus can go back to
            // that row when the dialog closes.
            dialog.dismissListener = new ListFocusOnDismiss(this.selectedIndex, listWidget, selfActivity);

            dialog.show();
            title.requestFocus();
        }
    }
}
