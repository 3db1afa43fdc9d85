/*
 * Defers one of four UI or storage tasks selected by kind, carrying up to five untyped objects
 * that each case casts to what it needs. Two typed constructors fix kind 3 for novel search and
 * kind 0 for timer statistics, while the general constructor takes kind explicitly. Kind 0 clears
 * timer statistics and shows a failure message, kind 1 records a failed or canceled background
 * download start and reports it through a handler, kind 2 reloads the watch history list while
 * keeping its position, and any other kind starts a novel list fetch.
 */
package com.jalnevia.app;

import android.content.Context;
import android.os.Handler;
import android.util.AtomicFile;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

public final class DeferredUiRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object second;
    public final Object first;
    public final Object third;
    public final Object fourth;

    public DeferredUiRunnable(Object owner, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * The TextView goes in second and the validator in first, which is where the default case
     * reads them.
     */
    public DeferredUiRunnable(NovelSearchPanel owner, TextView second, StateValidator first, ArrayList third, ListView fourth) {
        this.kind = 3;
        this.owner = owner;
        this.second = second;
        this.first = first;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Kind 0 keeps the two text views in second and third and the adapter in fourth.
     */
    public DeferredUiRunnable(TimerPage owner, BooleanSupplier first, TextView second, TimerPage.RecordAdapter fourth, TextView third) {
        this.kind = 0;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.fourth = fourth;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                TimerPage page = (TimerPage) owner;
                BooleanSupplier token = (BooleanSupplier) first;
                TextView statusView = (TextView) second;
                TimerPage.RecordAdapter adapter = (TimerPage.RecordAdapter) fourth;
                TextView statsView = (TextView) third;
                // When the token returns false nothing changes; otherwise the status text is
                // emptied, the records cleared, the stats view hidden and a failure message put on
                // the page's own status view.
                if (!token.getAsBoolean()) return;
                statusView.setText("");
                adapter.updateItems(Collections.emptyList());
                statsView.setVisibility(View.GONE);
                page.statusView.setText("\u7edf\u8ba1\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002");
                break;
            }
            case 1: {
                DownloadStore.DownloadBatch batch = (DownloadStore.DownloadBatch) owner;
                Throwable startError = (Throwable) first;
                Context startContext = (Context) second;
                Handler startHandler = (Handler) third;
                EpisodeDownloadService.StartCallback startCallback = (EpisodeDownloadService.StartCallback) fourth;
                // A null batch skips all bookkeeping and only posts the completion callback.
                if (batch != null) {
                    try {
                        ArrayList<MainActivity.DownloadCallback> requests = batch.requests;
                        // A CancellationException cancels the requests and leaves failedCount at 0
                        // with no messages; any other error fails every request from index 0 and
                        // adds one message each, e.g. three requests give failedCount 3 and three
                        // messages.
                        boolean canceled = startError instanceof CancellationException;
                        if (canceled) {
                            DownloadStore.cancelFrom(0, startContext, requests);
                        } else {
                            DownloadStore.failFrom(startContext, requests, 0, "\u65e0\u6cd5\u542f\u52a8\u540e\u53f0\u4e0b\u8f7d\u670d\u52a1");
                        }
                        batch.failedCount = canceled ? 0 : requests.size();
                        if (!canceled) {
                            batch.failedRequests.addAll(requests);
                            for (MainActivity.DownloadCallback request : requests) {
                                batch.failedMessages.add(DownloadMessages.buildFailureMessage(request, "\u65e0\u6cd5\u542f\u52a8\u540e\u53f0\u4e0b\u8f7d\u670d\u52a1"));
                            }
                        }
                        DownloadStore.saveBatchResult(startContext, batch, canceled);
                        synchronized (DownloadStore.TASK_LOCK) {
                            // Remove the persisted task file, falling back to a plain delete.
                            if (startContext != null) {
                                File taskFile = new File(DownloadStore.getDownloadDir(startContext), "episode_download_task.json");
                                try {
                                    new AtomicFile(taskFile).delete();
                                } catch (Exception ignored) {
                                    try {
                                        taskFile.delete();
                                    } catch (Exception ignored2) {
                                    }
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // If any step throws, a different callback task is posted with the start
                        // error before rethrowing, so the callback is still notified although the
                        // final post below is skipped.
                        startHandler.post(new AppTasks.CallbackTask(startCallback, startError, 22));
                        throw t;
                    }
                }
                startHandler.post(new app.audio.TransferDoneCallback(startCallback, startError, 18));
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) owner;
                ListView list = (ListView) first;
                MainActivity.Account account = (MainActivity.Account) second;
                ArrayList<MainActivity.ListenItem> items = (ArrayList<MainActivity.ListenItem>) third;
                ArrayList<String> labels = (ArrayList<String>) fourth;
                // The refresh is dropped if the activity is finishing or destroyed, the list has
                // been replaced, screen 15 is no longer shown, or the account has changed.
                if (activity.isFinishing() || activity.isDestroyed() || activity.contentList != list
                        || activity.currentScreen != 15 || !activity.isAccountCurrent(account)) return;
                String selectedKey = "";
                // The selected item's id is kept so the same entry can be found after reload even
                // if its index shifts.
                int index = list.getSelectedItemPosition();
                if (index >= 0 && index < items.size()) {
                    selectedKey = items.get(index).id;
                }
                int firstVisible = list.getFirstVisiblePosition();
                View firstChild = list.getChildAt(0);
                // The first child's top offset keeps the pixel scroll offset; with no child it is
                // 0.
                int firstTop = firstChild == null ? 0 : firstChild.getTop();
                items.clear();
                items.addAll(activity.loadWatchHistory());
                labels.clear();
                for (int i = 0; i < items.size(); i++) labels.add(MainActivity.formatHistoryLabel(items.get(i), i));
                // Empty results still show one label, a failure or an empty message depending on
                // historyLoadFailed, while the list is disabled so it cannot be clicked.
                if (labels.isEmpty()) {
                    labels.add(activity.historyLoadFailed ? "\u89c2\u770b\u8bb0\u5f55\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002" : "\u6211\u770b\u7684\u4e3a\u7a7a");
                }
                list.setAdapter(new ListRowAdapter(activity, activity, labels, false));
                list.setEnabled(!items.isEmpty());
                list.setOnItemClickListener(new ItemClickListener(activity, items, 0));
                list.setOnItemLongClickListener(new ListItemLongClickListener2(activity, items));
                // If the previously selected id is found, its new index replaces firstVisible.
                for (int i = 0; i < items.size(); i++) {
                    if (selectedKey.equals(items.get(i).id)) {
                        firstVisible = i;
                        break;
                    }
                }
                // The position is clamped to the last index, e.g. firstVisible 7 with 5 items
                // scrolls to 4; with no items it uses 0.
                list.setSelectionFromTop(Math.min(firstVisible, Math.max(0, items.size() - 1)), firstTop);
                break;
            }
            default: {
                NovelSearchPanel panel = (NovelSearchPanel) owner;
                TextView errorView = (TextView) second;
                BooleanSupplier token = (BooleanSupplier) first;
                ArrayList bookItems = (ArrayList) third;
                ListView bookList = (ListView) fourth;
                // Fetches the local novel books endpoint, handing the item list, the list view and
                // the error view to a CompositeCallback.
                panel.fetchWithRetry(
                        "/api/novels/books?source=local", errorView, token,
                        new CompositeCallback(panel, bookItems, bookList, errorView),
                        new TaskRunnable3(5), null, -1);
                break;
            }
        }
    }
}
