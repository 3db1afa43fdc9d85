/*
 * Runnable with two jobs chosen by kind, with their arguments kept in shared Object slots. Kind 0
 * turns the start and end fields into a date range for a TimerPage and runs the refresher. On a
 * bad range it instead abandons the pending refresh and clears the results. Kind 1 reads the items
 * that ReadProgressStore.listFanqieItems returns for a user, builds a key and a label for each
 * item plus a JSON copy of the list, and posts all of it, or an error message, to the panel's main
 * Handler as a ReadingListRefresh.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/** Applies a date-range query to the timer page, or loads saved reading positions in the background. */
public final class LoaderTask implements Runnable {
            /**
             * Set only by the constructors, to 0 or 1. run treats any value other than 0 as kind
             * 1.
             */
            public final int kind;
            /**
             * For kind 0 the slots hold the page, the two date fields, the refresher, the adapter
             * and the empty view; for kind 1 they hold the reading-list objects. run casts them
             * back by position.
             */
            public final Object target;
            public final Object input;
            public final Object input2;
            public final Object callback;
            public final TextView messageView;
            public final Object list;
            public final Object view;

        public LoaderTask(TimerPage target, EditText start,
                EditText end,
                PlaybackTask refresher, TextView error,
                TimerPage.RecordAdapter adapter, TextView emptyView) {
            kind = 0;
                this.target = target;
                input = start;
                input2 = end;
                callback = refresher;
                messageView = error;
                list = adapter;
                view = emptyView;
            }

        /**
         * The values are stored by position, not by name. books goes into input2, href into
         * callback and labels into view, which run reads back as linkName, linkLabel and books.
         */
        public LoaderTask(PendingLoadTask target, String userId,
                TextView messageView, String[] books,
                ArrayList href, ArrayList labels, ListView list) {
                kind = 1;
            this.target = target;
                input = userId;
                this.messageView = messageView;
                input2 = books;
                    callback = href;
                    view = labels;
                    this.list = list;
            }

        @Override
        public void run() {
            int operation = kind;
            Object emptyView = view;
            Object adapter = list;
            Object refresher = callback;
            Object end = input2;
            Object start = input;
            Object subject = target;
            switch (operation) {
                case 0: {
                    TimerPage page = (TimerPage) subject;
                    EditText startInput = (EditText) start;
                    EditText endInput = (EditText) end;
                    Runnable refresher0 = (Runnable) refresher;
                    TimerPage.RecordAdapter adapter0 = (TimerPage.RecordAdapter) adapter;
                    TextView emptyView0 = (TextView) emptyView;
                    try {
                        // The range is computed relative to today's date from the raw field text.
                        // Only IllegalArgumentException from rangeFor or from the refresher is
                        // handled below; any other exception leaves run.
                        page.range = DateRanges.rangeFor(5,
                                LocalDate.now(), startInput.getText().toString(),
                                endInput.getText().toString());
                        refresher0.run();
                    } catch (IllegalArgumentException exception) {
                        // Every bad input takes the same steps in order: epoch is bumped, any
                        // pending refreshFuture is cancelled with interruption, and range is set
                        // to null before the list is emptied and the empty view hidden.
                        page.epoch++;
                        Future<?> future = page.refreshFuture;
                        if (future != null) future.cancel(true);
                        page.range = null;
                        // messageView shows a fixed prompt to change the dates, while the page's
                        // status view shows the exception's own message.
                        messageView.setText("查询未完成，请修改日期。");
                        adapter0.updateItems(Collections.emptyList());
                        emptyView0.setVisibility(View.GONE);
                        page.statusView.setText(exception.getMessage());
                    }
                    break;
                }
                default: {
                    PendingLoadTask task = (PendingLoadTask) subject;
                    String userId = (String) start;
                    TextView messageView0 = messageView;
                    String[] linkName = (String[]) end;
                    ArrayList<String> linkLabel = (ArrayList<String>) refresher;
                    ArrayList<String> books = (ArrayList<String>) emptyView;
                    ListView list = (ListView) adapter;
                    NovelSearchPanel loader = task.owner;
                    // These defaults are posted unchanged when reading fails. If a later label
                    // fails to build, items and itemsJson already hold the full list while the key
                    // and label lists are partial, and all of it is posted together with the
                    // error.
                    ArrayList<JSONObject> items = new ArrayList<>();
                    ArrayList<String> linkNames = new ArrayList<>();
                    ArrayList<String> itemLabels = new ArrayList<>();
                    String itemsJson = null;
                    String error = null;
                    try {
                        items = new ReadProgressStore(loader.activity,
                                userId).listFanqieItems();
                        itemsJson = new JSONArray(items).toString();
                        for (JSONObject item : items) {
                            linkNames.add(ReadProgressStore.progressKey(item));
                            // getString and getBoolean throw when title, chapterTitle or completed
                            // is missing, which stops the loop and becomes the error. The label
                            // joins the title, the chapter title and the read state with
                            // full-width commas.
                            itemLabels.add(item.getString("title") + "，" +
                                    item.getString("chapterTitle") + "，" + (item.getBoolean("completed") ?
                                            "本章已读完" : "已保存朗读位置"));
                        }
                    } catch (Exception exception) {
                        // A null exception message falls back to a fixed text, so every failure
                        // posts a non-null error.
                        error = exception.getMessage() == null ?
                                "读取阅读记录失败，请重试。" : exception.getMessage();
                    }
                    // This branch touches no views itself. All UI work happens in
                    // ReadingListRefresh on the main Handler.
                    loader.mainHandler.post(new ReadingListRefresh(task, error,
                            messageView0, linkName, linkLabel, books, list,
                            itemsJson, items, linkNames, itemLabels, userId));
                }
            }
        }
    }
