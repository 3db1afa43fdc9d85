/*
 * Runs one of two jobs chosen by mode. Mode 0 rebuilds MainActivity's artist-grouped listening
 * history list while keeping the user's place. Any other mode starts subtitle speech, first
 * initialising the engine when one is configured.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

public final class TaskRunnable implements Runnable {
    public final Object target;
    public final Object argC;
    public final Object argD;
    public final Object listA;
    public final Object listB;
    public final int mode;
    public TaskRunnable(Object target, Object argC, Object argD, Object listA, Object listB, int mode) {
        this.target = target;
        this.argC = argC;
        this.argD = argD;
        this.listA = listA;
        this.listB = listB;
        this.mode = mode;
    }
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity_onPluginsChanged((MainActivity) target,
                    (ListView) argC, (MainActivity.Account) argD,
                    (java.util.ArrayList<ArtistGroup>) listA,
                    (java.util.ArrayList<String>) listB);
                break;
            default:
                SubtitleSpeaker_speak((BooleanSupplier) target,
                    (SpeechEngine) argC, (int[]) argD,
                    (Runnable) listA, (WidgetFactory.OptionPicker) listB);
                break;
        }
    }

    /**
     * Skipped when the activity is going away, the list view was replaced, screen 16 is no longer
     * shown or the account changed. The selected group's key and the scroll position are read
     * before groups and labels are rebuilt in place from the listen records.
     */
    private static void MainActivity_onPluginsChanged(MainActivity host,
            ListView reportReceiver,
            MainActivity.Account addonsTimerReceiver,
            java.util.ArrayList<ArtistGroup> groups,
            java.util.ArrayList<String> labels) {
        if (host.isFinishing() || host.isDestroyed()
                || host.contentList != reportReceiver
                || host.currentScreen != 16
                || !host.isAccountCurrent(addonsTimerReceiver)) {
            return;
        }

        String selectedKey = "";
        int selected = reportReceiver.getSelectedItemPosition();
        if (selected >= 0 && selected < groups.size()) {
            selectedKey = groups.get(selected).key;
        }
        int firstVisibleItem = reportReceiver.getFirstVisiblePosition();
        View firstView = reportReceiver.getChildAt(0);
        int topOffset = firstView == null ? 0 : firstView.getTop();

        ArrayList<String> oldLabels = new ArrayList<>(labels);
        groups.clear();
        groups.addAll(ArtistGroup.groupByArtist(host.listenRecords()));
        labels.clear();
        for (int i = 0; i < groups.size(); i++) {
            labels.add(groups.get(i).summary());
        }
        // An empty history still shows one row with the failure or empty message, while the list
        // is disabled below because groups stays empty.
        if (labels.isEmpty()) {
            labels.add(host.historyLoadFailed ? "收听记录读取失败，请重试。" : "我听的为空");
        }
        boolean labelsChanged = !oldLabels.equals(labels);
        // A new adapter is set only when the text changed, because setAdapter resets the list's
        // scroll position.
        if (labelsChanged) {
            reportReceiver.setAdapter(new ListRowAdapter(host, host, labels, false));
        }
        reportReceiver.setEnabled(!groups.isEmpty());
        // The listeners are replaced each time, bound to the same groups list that the rows now
        // show.
        reportReceiver.setOnItemClickListener(new ItemClickHandler2(host, groups, 1));
        reportReceiver.setOnItemLongClickListener(new ItemLongClickListener(host, groups));
        // The restore anchor is the selected group's new index if its key is still present, and
        // otherwise the old first visible row, clamped to the last group. For example, a selected
        // key that moves from row 5 to row 3 is restored at 3 with the old top offset.
        int anchor = firstVisibleItem;
        for (int i = 0; i < groups.size(); i++) {
            if (selectedKey.equals(groups.get(i).key)) {
                anchor = i;
                break;
            }
        }
        if (labelsChanged) {
            int maxAnchor = Math.max(0, groups.size() - 1);
            reportReceiver.setSelectionFromTop(Math.min(anchor, maxAnchor), topOffset);
        }
    }

    /**
     * Does nothing if the caller is no longer valid. Otherwise it stops current speech and
     * increments the shared request counter, so the version passed on identifies this request.
     */
    private static void SubtitleSpeaker_speak(BooleanSupplier validForCaller,
            SpeechEngine enabledWidth, int[] requestCounter,
            Runnable synthesize, WidgetFactory.OptionPicker synthesizing) {
        if (!validForCaller.getAsBoolean()) {
            return;
        }
        enabledWidth.stopSpeech();
        int version = ++requestCounter[0];

        // When the stored engine name is empty or absent, synthesis runs directly. Otherwise the
        // picker shows a loading option and is disabled, and initEngine receives a
        // MultiTaskRunnable carrying the version.
        if (enabledWidth.prefs.getString("engine", "").isEmpty()) {
            synthesize.run();
            return;
        }

        synthesizing.setOptions(0, Collections.singletonList("正在读取"));
        synthesizing.button.setEnabled(false);
        enabledWidth.initEngine(new MultiTaskRunnable(validForCaller, version, requestCounter, synthesize, 2));
    }
}
