/*
 * Routes clicks from several menu buttons to MainActivity, with the action value fixed at
 * construction picking the branch. Action 0 resumes pending state or starts fresh, 1 opens speech
 * settings for the reader, 2 shows the search history dialog, and 3 replays the current song. Any
 * other value opens a phone lookup form. The speech branch pauses a reading that is under way,
 * lists the available engines, and gives a resume step to the dialog's dismiss listener.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnevia.app.DelayedAction;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MenuActionListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MenuActionListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                // The flag is set before either path runs.
                activity.userInitiated = true;
                if (activity.hasPendingState()) activity.resumePending();
                else activity.startFresh();
                return;
            case 1: {
                // The reader shown takes the settings whether 朗读 has started it or not.
                final NovelSearchPanel.ChapterReader session = activity.openReader();
                // Nothing happens without a reader, while a settings dialog is already open, or
                // once the activity is going away; speechSettingsOpen is what blocks a second
                // dialog.
                if (session == null || activity.speechSettingsOpen || activity.isFinishing()
                        || activity.isDestroyed()) return;
                // Only a reading under way (朗读 started it and it has not stopped or ended) reads on
                // after; a reader that is not reading keeps the status line it shows now.
                final NovelSearchPanel.ChapterReader reading = session.isPlaying() ? session : null;
                // The status text is captured before any pause, so it can be restored when the
                // settings close.
                final CharSequence status = session.statusLabel.getText();
                // The flag is set and the reading paused before any UI is built. The resume action
                // is the way back to playback.
                activity.speechSettingsOpen = true;
                if (reading != null) session.pause();
                // A 试听 error of an engine told on the reader's line during the settings does not
                // stay there once they close.
                final Runnable resume = () -> {
                    if (reading == null && session.isAvailable()) session.statusLabel.setText(status);
                    // closeSpeechSettings receives null for a reader that was not playing, so only
                    // a reading paused here is handed back.
                    activity.closeSpeechSettings(reading);
                };
                final ExecutorService speechExecutor = WidgetFactory.executor;
                // This second check runs after the flag is set: if the activity is going away,
                // resume runs at once to put the flag and reader back without building a dialog.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    resume.run();
                    return;
                }
                final SpeechEngine engine = session.player.engine;
                // The engine's speech is stopped before the dialog opens.
                engine.stopSpeech();
                final LinearLayout panel = new LinearLayout(activity);
                panel.setOrientation(1);
                // 16 dp converted to pixels; for example a density of 2.0 gives 32 px.
                final int padding = (int) (activity.getResources().getDisplayMetrics().density * 16.0F);
                panel.setPadding(padding, padding, padding, padding);
                // The two lists stay aligned by index: package i is the engine shown with label i.
                final ArrayList enginePackages = new ArrayList();
                final ArrayList engineLabels = new ArrayList();
                // empty package stands for the built-in engine
                enginePackages.add("");
                engineLabels.add("内置讯飞");
                // Installed TTS services are listed once per package, so a package with several
                // services keeps only its first label.
                for (ResolveInfo resolveInfo : activity.getPackageManager()
                        .queryIntentServices(new Intent("android.intent.action.TTS_SERVICE"), 0)) {
                    final ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                    if (serviceInfo == null) continue;
                    final String packageName = serviceInfo.packageName;
                    if (!enginePackages.contains(packageName)) {
                        enginePackages.add(packageName);
                        engineLabels.add(resolveInfo.loadLabel(activity.getPackageManager()).toString());
                    }
                }
                // The same flag is given to both the selection handler and the dismiss listener.
                final AtomicBoolean dialogOpen = new AtomicBoolean(true);
                final ConditionSupplier selectionHandler = new ConditionSupplier(dialogOpen, activity);
                final ArrayList loadedSettings = new ArrayList();
                // A one-element array lets the loader, which runs again on each retry, share one
                // mutable flag.
                final boolean[] loadState = {false};
                final TextView statusView = new TextView(activity);
                statusView.setText("正在读取语音设置…");
                panel.addView(statusView);
                final Button retryButton = new Button(activity);
                retryButton.setText("重试读取");
                // Retry starts disabled; the loader receives the button, and each click runs the
                // same loader again.
                retryButton.setEnabled(false);
                panel.addView(retryButton);
                final AppDialog.Builder speechBuilder = new AppDialog.Builder(activity);
                speechBuilder.title = "语音设置";
                speechBuilder.view = panel;
                final AppDialog speechDialog = ai.onnxruntime.a_2.e(speechBuilder, -1, "完成", null, speechBuilder);
                // The dismiss listener is given the dialog flag, the loaded settings, the engine
                // and the resume step.
                speechDialog.dismissListener = new SpeechDialogDismissListener(dialogOpen, loadedSettings, engine, resume);
                final VoiceSettingsTask2 loader = new VoiceSettingsTask2(retryButton, panel, statusView, activity,
                        engine, enginePackages, engineLabels, loadedSettings, selectionHandler, loadState);
                retryButton.setOnClickListener(v -> loader.run());
                // The dialog is shown before the first load, so the reading status line is visible
                // while the settings load.
                speechDialog.show();
                loader.run();
                return;
            }
            case 2:
                MainActivity activity2 = activity;
                String str = MainActivity.TAG;
                // The history is scoped to this user key, which the loader and every listener
                // below share.
                final String userScope = activity2.currentUserKey();
                final ViewGroup constraintLayout = ai.onnxruntime.b_2
                        .e(activity2, 1);
                final ListView listView = new ListView(activity2);
                activity2.styleView(listView);
                listView.setContentDescription("好看搜索记录");
                final ArrayList recordList = new ArrayList();
                final SearchHistoryLoader recorder = new SearchHistoryLoader(
                        listView, activity2, userScope, recordList);
                // The list is filled once before the dialog is built; the same recorder goes to
                // the long-click listener and is kept by keepSearchRecords.
                recorder.run();
                // Width matches the parent, and height 0 with weight 1 lets the list take the
                // space left above the 48 dp clear button.
                constraintLayout.addView(listView,
                        new LinearLayout.LayoutParams(
                                -1, 0, 1.0F));
                final Button clearButton = new Button(activity2);
                clearButton.setText("清空搜索记录");
                activity2.applyButtonTheme(clearButton);
                constraintLayout.addView(clearButton, new LinearLayout.LayoutParams(
                        -1, activity2.dp(48)));
                final AppDialog.Builder builder = new AppDialog.Builder(activity2);
                builder.title = "好看搜索记录";
                builder.view = constraintLayout;
                builder.cancelable = false;
                final AppDialog dialog = new AppDialog(builder);
                listView.setOnItemClickListener(
                        new DialogItemClickListener(activity2, userScope, recordList, dialog));
                listView.setOnItemLongClickListener(
                        new SearchHistoryLongClickListener(
                                activity2, userScope, recordList, listView, recorder));
                clearButton.setOnClickListener(
                        new CheckBoxClickListener(
                                activity2, userScope, recorder, 1));
                activity2.keepSearchRecords(listView, recorder);
                dialog.show();
                // The search panel is hidden while the dialog is up, and focus moves to the list.
                activity2.setSearchPanelVisible(false);
                activity2.requestFocusFor(listView);
                return;
            case 3:
                MainActivity.SongInfo info = activity.currentSong;
                // Without a selected song only a toast is shown.
                if (info != null) {
                    activity.playSong(info, false);
                    return;
                }
                activity.showToast("请先选择歌曲");
                return;
            default:
                // The lookup button's listener gets the dialog, layout and status text so it can
                // report in place.
                MainActivity activity3 = activity;
                String str2 = MainActivity.TAG;
                final LinearLayout pageLayout = activity3.createFormLayout();
                final EditText editText = activity3.addInput(pageLayout, "完整手机号", 3);
                final TextView statusText = activity3.addStatusText(pageLayout);
                TextSetter.setTextIfChanged(statusText,
                        "输入完整的" + "11位手机号后查询用户。");
                final Button lookupButton = activity3.addButton(pageLayout, "查询用户");
                // The clicked view is passed on to showFormDialog.
                final AppDialog dialog2 = activity3.showFormDialog("手机号查询", pageLayout, view, true);
                lookupButton.setOnClickListener(new PhoneLookupClickListener(activity3, editText, dialog2, pageLayout, statusText, lookupButton));
                return;
        }
    }
}
