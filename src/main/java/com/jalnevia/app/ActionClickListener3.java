/*
 * Dispatches one click to one of several activity actions, chosen by the action number fixed at
 * construction: an archive-mode picker, a skip-intro/outro dialog for the playing audio, opening a
 * link, opening a section, a registration form, a subtitle-model download dialog and the more
 * menu. Any other number builds a lottery panel. Each dialog branch builds its views in code and
 * hands its nested listeners small shared arrays or atomic flags. That way the selection, fields,
 * download state and cancel token stay visible to every listener of that dialog after onClick
 * returns.
 */
package com.jalnevia.app;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ActionClickListener3 implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ActionClickListener3(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch(this.action) {
            case 0: {
                MainActivity activity = this.activity;
                String[] modeValues = {"source", "artist"};
                String[] modeLabels = {"按站点", "按歌手"};
                // One-element array so the adapter, the mode button listener, the refresher and
                // the save handler all share one index; it starts at 1 when the stored
                // organization is "artist" and at 0 for any other stored value.
                int[] selected = {"artist".equals(DownloadPaths.musicOrganization(activity)) ? 1 : 0};
                LinearLayout layout = ai.onnxruntime.b_2.e(activity, 1);
                Button modeButton = new Button(activity);
                layout.addView(modeButton);
                TextView modeLabel = new TextView(activity);
                layout.addView(modeLabel);
                TextView scopeView = new TextView(activity);
                scopeView.setText("只改变新下载的歌曲和MV，旧文件和排队任务不变。其他内容仍按站点保存，整张专辑会多一层专辑文件夹。");
                layout.addView(scopeView);
                TextView statusView = new TextView(activity);
                // 0 turns off the view's own live-region announcements before
                // AccessibilityHelper.watchTextChanges is attached to it.
                statusView.setAccessibilityLiveRegion(0);
                AccessibilityHelper.watchTextChanges(statusView);
                layout.addView(statusView);
                Button saveButton = new Button(activity);
                saveButton.setText("保存归档方式");
                layout.addView(saveButton);
                // Built before the adapter and the mode button listener because both of them
                // receive it.
                app.callback.ActionRunnable2 refresher = new app.callback.ActionRunnable2(modeButton, modeLabels, selected, modeLabel, 4);
                activity.bindSelection(modeButton, new ChoiceListAdapter(modeValues, selected, refresher));
                modeButton.setOnClickListener(new ArchiveModeClickListener(activity, modeLabels, selected, refresher, modeButton));
                AccessibilityHelper.bindLabel(modeLabel, modeButton, "歌曲下载归档方式");
                AccessibilityHelper.bindLabel(scopeView, modeLabel, "归档范围");
                AccessibilityHelper.exposeTextViews(layout);
                AppDialog.Builder builder = new AppDialog.Builder(activity);
                builder.title = "下载归档方式";
                builder.view = layout;
                // The dialog must exist before the save listener, because ClickHandler2 takes the
                // dialog along with the values array and the shared index.
                AppDialog dialog = new AppDialog(builder);
                saveButton.setOnClickListener(new ClickHandler2(activity, modeValues, selected, dialog, statusView));
                // Run once before show() so the mode views start from the initially selected
                // index.
                refresher.run();
                dialog.show();
                break;
            }
            case 4: {
                MainActivity activity = this.activity;
                MainActivity.SongInfo song = activity.currentSong;
                // An empty key sends the click to the "play first" message below.
                String skipKey = SkipSettings.buildSkipKey(song, ListenProgressStore.readOwner(activity));
                String profileKey = activity.currentStreamKey;
                // The dialog opens only when a song is loaded, playbackMode is 12, the key is
                // non-empty and the keep-alive service is playing that same key; the inner break
                // skips the message, and every other case falls through to it.
                if (song != null && activity.playbackMode == 12 && !skipKey.isEmpty()) {
                    PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
                    // A missing service compares as the empty string, which can never equal the
                    // non-empty skip key.
                    if (skipKey.equals(service == null ? "" : service.playingKey)) {
                        int[] skipRange = SkipSettings.loadSkipRange(activity, skipKey);
                        LinearLayout layout = ai.onnxruntime.b_2.e(activity, 1);
                        TextView introView = new TextView(activity);
                        StringBuilder intro = new StringBuilder();
                        intro.append("按");
                        // The intro names the current album when the song's album key is
                        // non-empty, and the current audio otherwise.
                        intro.append((MainActivity.ApiClient.albumKey(song.albumSource, song.albumId).isEmpty() ? "当前音频" : "当前专辑"));
                        intro.append("记忆。填写跳过的秒数，0为不跳过，最多3600秒；过短的章节不自动跳过。");
                        introView.setText(intro.toString());
                        layout.addView(introView);
                        EditText[] fields = new EditText[2];
                        for(int index = 0; index < 2; index++) {
                            String label = index == 0 ? "跳过片头（秒）" : "跳过片尾（秒）";
                            TextView labelView = new TextView(activity);
                            labelView.setText(label);
                            layout.addView(labelView);
                            fields[index] = new EditText(activity);
                            fields[index].setSingleLine(true);
                            fields[index].setInputType(InputType.TYPE_CLASS_NUMBER);
                            fields[index].setContentDescription(label);
                            // Stored values are milliseconds shown as whole seconds by integer
                            // division, so 90500 appears as 90; index 0 is the intro and index 1
                            // the outro.
                            fields[index].setText(String.valueOf(skipRange[index] / 1000));
                            layout.addView(fields[index]);
                            AccessibilityHelper.bindLabel(labelView, fields[index], label);
                        }
                        // Status line below the two fields
                        TextView statusView = new TextView(activity);
                        layout.addView(statusView);
                        AccessibilityHelper.exposeTextViews(layout);
                        AppDialog.Builder builder = new AppDialog.Builder(activity);
                        builder.title = "好听片头片尾";
                        builder.view = layout;
                        // Both buttons are registered with null listeners; the save handler is
                        // attached to the button after show().
                        builder.setButton(-1, "保存", null);
                        builder.setButton(-2, "返回", null);
                        AppDialog dialog = new AppDialog(builder);
                        dialog.show();
                        // The save handler receives both fields, the status line, the dialog and
                        // both keys; profileKey was read when the click began.
                        dialog.getButton(-1).setOnClickListener(new DialogClickListener(activity, dialog, profileKey, skipKey, fields, statusView));
                        break;
                    }
                }
                activity.showMessage("请先播放要设置的音频。");
                break;
            }
            case 3: {
                MainActivity activity = this.activity;
                // openLink returns false on failure, which shows a retry message.
                if (!activity.openLink("http://homepage.example/")) {
                    activity.showMessage("无法打开浏览器，请稍后重试。");
                    break;
                }
                break;
            }
            case 2: {
                this.activity.openSection(5);
                break;
            }
            case 6: {
                MainActivity activity = this.activity;
                LinearLayout layout = activity.createFormLayout();
                EditText phoneField = activity.addInput(layout, "手机号", InputType.TYPE_CLASS_PHONE);
                EditText nicknameField = activity.addInput(layout, "昵称", InputType.TYPE_CLASS_TEXT);
                Spinner spinner = activity.addSpinner(layout);
                EditText passwordField = activity.addInput(layout, "密码，至少6位", InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                EditText confirmField = activity.addInput(layout, "确认密码", InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                TextView statusView = activity.addStatusText(layout);
                Button registerButton = activity.addButton(layout, "注册用户");
                // The form dialog is shown first because ClickHandler needs the dialog it returns.
                AppDialog dialog = activity.showFormDialog("注册用户", layout, view, true);
                registerButton.setOnClickListener(new ClickHandler(activity, spinner, nicknameField, passwordField, confirmField, statusView, phoneField, dialog, layout, registerButton));
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                MainActivityTask ocrModelTask = new MainActivityTask(activity, 1);
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    LinearLayout layout = ai.onnxruntime.b_2.e(activity, 1);
                    // 20 dp converted to pixels; at density 2.0 this is 40 px on each side.
                    int padding = (int)(activity.getResources().getDisplayMetrics().density * 20.0f);
                    layout.setPadding(padding, padding, padding, padding);
                    TextView introView = new TextView(activity);
                    introView.setText("下载一次后就能离线识别字幕，已下载好的文件会保留。");
                    layout.addView(introView);
                    TextView statusView = new TextView(activity);
                    TextSetter.setTextIfChanged(statusView, "正在检查本机组件…");
                    statusView.setFocusable(true);
                    layout.addView(statusView);
                    ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                    progressBar.setMax(100);
                    progressBar.setIndeterminate(true);
                    progressBar.setContentDescription("字幕组件下载进度");
                    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the bar spans
                    // the dialog.
                    layout.addView(progressBar, new LinearLayout.LayoutParams(-1, -2));
                    AccessibilityHelper.exposeTextViews(layout);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    AlertDialog.Builder titledBuilder = dialogBuilder.setTitle("下载字幕所需模型");
                    AlertDialog.Builder viewBuilder = titledBuilder.setView(layout);
                    // Null listeners plus getButton after show() replace AlertDialog's default
                    // handling, which dismisses on each press; getButton returns null before
                    // show().
                    AlertDialog.Builder positiveBuilder = viewBuilder.setPositiveButton("开始下载", null);
                    AlertDialog.Builder negativeBuilder = positiveBuilder.setNegativeButton("关闭", null);
                    AlertDialog dialog = negativeBuilder.create();
                    // Main-looper handler, so work posted by the check task or start handler runs
                    // on the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The flag and both arrays are shared by the dismiss dispatcher, dialog state,
                    // close and start listeners; the arrays let a listener swap the flag or token
                    // in place.
                    AtomicBoolean active = new AtomicBoolean(true);
                    boolean[] downloading = new boolean[]{false};
                    OcrModelManager.CancelToken[] cancelTokens = new OcrModelManager.CancelToken[]{null};
                    DialogState dialogState = new DialogState(active, dialog, activity);
                    // The dispatcher holds the token array rather than a token, so it sees
                    // whichever token is current when the dialog closes.
                    dialog.setOnDismissListener(new DismissDispatcher(active, cancelTokens, 4));
                    dialog.show();
                    Button startButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button closeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    // Start stays disabled at first; the check task receives the button.
                    startButton.setEnabled(false);
                    closeButton.setOnClickListener(new DialogClickListener(dialogState, downloading, cancelTokens, closeButton, statusView, dialog));
                    // The first token is stored after the close and dismiss listeners already hold
                    // the array; the check task gets this token directly.
                    cancelTokens[0] = new OcrModelManager.CancelToken();
                    BackgroundTask6 checkTask = new BackgroundTask6(cancelTokens[0], dialogState, activity, handler, statusView, progressBar, startButton, ocrModelTask, 0);
                    startButton.setOnClickListener(new ClickHandler(dialogState, downloading, startButton, closeButton, progressBar, cancelTokens, activity, handler, statusView, ocrModelTask));
                    // run() is called directly on the click's thread instead of on a new thread.
                    checkTask.run();
                    break;
                } else {
                    break;
                }
            }
            case 5: {
                this.activity.showMoreMenu();
                break;
            }
            default:
                // Any unmatched action constructs a lottery panel from the activity; no reference
                // to it is kept here.
                new MainActivity.LotteryPanel(this.activity);
        }

    }
}
