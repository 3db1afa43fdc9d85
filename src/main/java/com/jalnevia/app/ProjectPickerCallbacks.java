/*
 * Implements three callbacks for MainActivity. onReady builds and shows a picker dialog of timer
 * projects from the account state. onLoaded forwards loaded songs to the activity. perform
 * downloads the seventeen xiangqi resources into a folder named from their hashes, reporting byte
 * progress and checking cancellation before each one. The picker is tracked through
 * ClockTimerHelper.pickerRef, so a call while one is still active opens nothing.
 */
package com.jalnevia.app;

import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class ProjectPickerCallbacks implements ClockTimerHelper.RequestCallback, ResourceChecker.ResourceCheckCallback, SongListLoader.ResultListener {
    public final MainActivity activity;

    public ProjectPickerCallbacks(MainActivity activity) { this.activity = activity;
    }

    @Override
    public final void onReady(AccountStore store) {
        MainActivity activity = this.activity;
        // A weak reference, so a collected picker counts as absent and a new one may open.
        AppDialog play = ClockTimerHelper.pickerRef.get();
        if (play != null && play.isActive()) return;
        String userId = AccountStore.currentUserId(activity);
        // The user id and session generation are captured when the dialog opens and handed to the
        // item handler.
        long generation = SessionManager.generation;
        ClockTimerData state = store.snapshotWithPending();
        // lastUserId is cleared each time the picker is built.
        ClockTimerHelper.lastUserId = "";
        ViewGroup layout = ai.onnxruntime.b_2.e(activity, 1);
      TextView x = new TextView(activity);
        x.setText("选择一个项目立即开始计时；返回不会启动。");

        x.setFocusable(true);
        layout.addView(x);
       Button counting = new Button(activity);
        // One-element holder for the count direction, shared by the toggle, its click action, the
        // selection binding and the item handler, so a toggle is seen when an item is picked.
        boolean[] updating = new boolean[]{state.down};
        counting.setText(state.down ? "倒计时" : "正计时");
        layout.addView(counting);
        SettingsIntConsumer toggle = new SettingsIntConsumer(updating, counting, 0);
        counting.setOnClickListener(new ClickAction3(activity, toggle, 0));
        activity.bindSelection(counting, new ChoiceOptions(updating, toggle));
        // The variable is reused for a second TextView, the status line that gets the empty
        // message and goes to the item handler.
        x = new TextView(activity);
        x.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_NONE);
        AccessibilityHelper.watchTextChanges(x);
        layout.addView(x);
        ListView lv = new ListView(activity);
        int n = state.projects.size();
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) { ClockTimerData.TimerProject project = (ClockTimerData.TimerProject) state.projects.get(i);
            // Each row reads name, a full-width comma, then the formatted target duration.
            labels[i] = project.name + "，" + ClockTimerData.formatDuration(project.targetSeconds);
        }
        lv.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
        // The list gets a fixed height of 300 dp.
        layout.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(300)));
        AppDialog.Builder builder = new AppDialog.Builder(activity);
        builder.title = "选择计时项目";
        builder.view = layout;
        play = new AppDialog(builder);
        // pickerRef is replaced before show, so the guard at the top sees this dialog.
        ClockTimerHelper.pickerRef = new WeakReference<>(play);
        // With no projects the list stays empty, and an add button wired to TaggedClickListener
        // mode 1 is shown instead.
        if (n == 0) {
            x.setText("尚无计时项目，请先添加。");
           Button add = new Button(activity);
            add.setText("添加计时项目");
            layout.addView(add);
            add.setOnClickListener(new TaggedClickListener(play, activity, 1));
        }
        // One-element flag handed to the item handler along with the dialog and state.
        boolean[] started = {false};
       final ItemClickHandler4 cl = new ItemClickHandler4(play, started, userId, activity, generation, state, updating, lv, counting, x, store);
        lv.setOnItemClickListener(cl);
       play.dismissListener = new DismissAction(0, play);
        activity.styleTree(layout);
        play.show();
    }

    @Override
    public final void onLoaded(int r, ArrayList s) {
                   // Songs are forwarded with the flag true.
                   activity.onSongsLoaded(s, r, true);
    }

    @Override
    public final void perform(AudioPathProvider.DownloadSession session, ProgressUpdater progress) throws IOException {
        MainActivity activity = this.activity;
        VoiceStore store = VoiceStore.getInstance(activity);
        StringBuilder key = new StringBuilder();
        String[] names = XiangqiResources.names();
        // The key joins the sha256 of the first seventeen entries from names(), so any changed
        // entry hash gives a new folder name.
        for (int i = 0; i < 17; i++) {
            key.append(store.getEntry(names[i]).sha256);
        }
        // The folder is "xiangqi-" plus the sha256 of that key in UTF-8.
        File outputDir = store.resolveFile("xiangqi-" + VoiceStore.sha256(key.toString().getBytes(StandardCharsets.UTF_8)));
        java.util.function.BooleanSupplier cancelCheck = session.cancelled::get;
        String[] sizeNames = XiangqiResources.names();
        long bytesCompleted = 0L;
        long bytesTotal = 0L;
        for (int i = 0; i < 17; i++) {
            bytesTotal += store.getEntry(sizeNames[i]).size;
        }
        // Starts at -1, below any real permille value.
        int[] lastPermille = {-1};
        PercentProgressListener onBytes = new PercentProgressListener(cancelCheck, bytesTotal, lastPermille, progress);
        // Progress is reported at zero before any download starts.
        onBytes.accept(0L);
        String[] downloadNames = XiangqiResources.names();
        for (int i = 0; i < 17; i++) {
            String name = downloadNames[i];
            VoiceStore.checkCancelled(cancelCheck);
             store.ensureComponent(name, outputDir, cancelCheck,
             new OffsetLongConsumer(onBytes, bytesCompleted));
            // The total moves by the listed size, not the bytes actually read.
            bytesCompleted += store.getEntry(name).size;
            onBytes.accept(bytesCompleted);
        }
        // A last cancel check, then 100 is reported directly.
        VoiceStore.checkCancelled(cancelCheck);
        progress.accept(100);
    }
}
