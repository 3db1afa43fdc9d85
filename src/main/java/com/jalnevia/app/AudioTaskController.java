/*
 * Drives an audio-generation screen: it keeps JSON request records in a history ListView, runs
 * background requests through the scheduler, and plays finished audio with a MediaPlayer.
 * Background work goes through submitTask, which sets busy and so disables every managed view
 * until the request ends. Two counters mark stale work: resetSession raises epoch, which
 * isSessionValid compares with a captured value, and stopPlayback raises generation, which
 * startPlayback hands to its download task and callbacks. A request id stored in prefs under
 * pendingKey marks a submission still awaiting a final state; while it is set, the submit button
 * stays disabled and schedulePoll keeps posting polls.
 */
package com.jalnevia.app;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioTaskController {

    /**
     * Passed to the fetch task when fetchPending continues a listing; a positive value means an
     * older page exists and enables loadMoreButton.
     */
    public long savedPosition;
    /**
     * Last chosen history index, used by getSelectedRequestId as a fallback and by removeRecord to
     * pick a neighbour; -1 once the list is empty.
     */
    public int selectedPosition;
    public CheckBox checkBox;
    public EditText tuneInput;
    /**
     * True from startPlayback until the download finishes or stopPlayback runs; it counts as
     * playing when the play button label is chosen.
     */
    public boolean preparing;
    public String volumeValue;
    public String pitchValue;
    public String speedValue;
    /**
     * Raised by resetSession; submitTask and showOperationsDialog capture it so later work can be
     * checked with isSessionValid.
     */
    public long epoch;
    public Button playButton;
    public TextView statusView;
    public EditText speedInput;
    /**
     * Null while nothing is loaded; stopPlayback releases it and sets it back to null.
     */
    public MediaPlayer player;
    public EditText gainInput;
    public EditText pitchInput;
    public boolean checkboxState;
    public Button submitButton;
    public Button loadMoreButton;
    public String gainValue;
    public File cacheFile;
    /**
     * Built from a name-based UUID of the trimmed, lower-cased username, so one account always
     * gets the same key; cacheFileFor strips its first eight characters, the "pending_" prefix.
     */
    public final String pendingKey;
    public boolean paused;
    public String toneValue;
    public TextView hintView;
    /**
     * Record tied to playback; the play button is enabled only while this is non-null.
     */
    public JSONObject currentRecord;
    public ListView historyList;
    /**
     * Raised by every stopPlayback; volatile, so a write here is visible to other threads that
     * read it.
     */
    public volatile long generation;
    public boolean busy;
    public final AiChatPage.Requester scheduler;
    public ListRowAdapter historyAdapter;
    public EditText volumeInput;
    public final SharedPreferences prefs;
    public Button actionButton;
    /**
     * Cleared by resetSession; while false, submitTask and startPlayback do nothing.
     */
    public boolean active;

    public final MainActivity activity;
    public final ArrayList<String> referenceNames;
    /**
     * Newest first, because onRecordUpdate inserts at index 0; index i matches history row i.
     */
    public final ArrayList<JSONObject> records;
    /**
     * Views that setBusy enables and disables together; addButton and addLabeledInput register
     * theirs here.
     */
    public final ArrayList<View> managedViews;
    public final Handler handler;
    public final MainActivity.Account account;
    /**
     * Rows shown by historyAdapter, rebuilt by refreshHistory with one line per record.
     */
    public final ArrayList<String> historyItems;

    public interface ResultCallback {
        void onResult(JSONObject result) throws IOException, JSONException;

    }

    /**
     * Reads alternating key and value arguments, so ("a", 1, "b", 2) gives {"a":1,"b":2}; an odd
     * count throws ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    public static JSONObject buildJson(Object... params) throws JSONException {
        JSONObject json = new JSONObject();
        int i = 0;
        while (i < params.length) {
            String key = (String) params[i];
            json.put(key, params[i + 1]);
            i += 2;
        }
        return json;
    }

    /**
     * Returns the message alone unless billableSeconds is positive; then it appends the seconds
     * and totalUnits divided by 100 with long integer division, so 12 seconds and 250 units show
     * 12 and 2.
     */
    public static String formatStatus(JSONObject record) {
        String message = record.optString("message");
        if (record.optInt("billableSeconds") > 0) {
            return ai.onnxruntime.a_2.k(message, " \u65f6\u957f").append(record.optInt("billableSeconds")).append("\u79d2\uff0c\u603b\u8d39\u7528").append(record.optLong("totalUnits") / 100).append("\u79ef\u5206\u3002").toString();
        }
        return message;
    }

    /**
     * Trims and parses the text, so non-numeric input throws NumberFormatException; bounds are
     * inclusive, so with 0 and 100 the value 100 passes and 101 throws IllegalArgumentException.
     */
    public static int parseBoundedInt(EditText field, int min, int max) {
        int value = Integer.parseInt(field.getText().toString().trim());
        if (value < min || value > max) {
            throw new IllegalArgumentException("\u53c2\u6570\u8d85\u51fa\u8303\u56f4\uff0c\u8bf7\u68c0\u67e5\u8bed\u901f\u3001\u97f3\u91cf\u548c\u97f3\u8c03\u3002");
        }
        return value;
    }

/**
 * Starts with empty lists, empty speed and volume text and "0" for pitch, tone and gain, which
 * saveFormValues later overwrites.
 */
public AudioTaskController(MainActivity activity, MainActivity.Account account) {
        AiChatPage.RequestRunner scheduler = new AiChatPage.RequestRunner();
        this.handler = new Handler();
        this.referenceNames = new ArrayList<>();
        this.records = new ArrayList<>();
        this.historyItems = new ArrayList<>();
        this.managedViews = new ArrayList<>();
        this.speedValue = "";
        this.volumeValue = "";
        this.pitchValue = "0";
        this.toneValue = "0";
        this.gainValue = "0";
        this.selectedPosition = 0;
        this.activity = activity;
        this.account = account;
        this.scheduler = scheduler;
        this.prefs = activity.getSharedPreferences("doubao_audio", 0);
        // Per-user key under which the request still awaiting confirmation is stored
        this.pendingKey = "pending_" + UUID.nameUUIDFromBytes(activity.getSharedPreferences("jalnevia_settings", 0).getString("username", "").trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The stop label shows while preparing, or while a player exists and is not paused; otherwise
     * the resume label shows. With no player and nothing preparing, the button is also disabled
     * while busy. Does nothing before playButton is built.
     */
    public final void refreshPlayButton() {
        Button button = this.playButton;
        if (button != null) {
            int i = 1;
            boolean showStop = this.preparing || (this.player != null && !this.paused);
            boolean enabled = this.currentRecord != null && (this.preparing || this.player != null || !this.busy);
            if (!showStop) {
                i = 0;
            }
            String label = i != 0 ? "停止播放" : "继续播放";

            MainActivity.applyButtonState(button, label, label, enabled);
        }
    }

    /**
     * Silently ignored while busy or inactive, so at most one request runs at a time. busy is set
     * before execute, so the managed views are disabled before the task starts, and the current
     * epoch travels with SubmitCallback.
     */
    public final void submitTask(AiChatPage.RequestWork task, ResultCallback callback, DelayedStopRunnable onFailure) {
        if (!this.busy && this.active) {
            long sessionId = this.epoch;
            setBusy(true);
            SubmitCallback submitCallback = new SubmitCallback(this, sessionId, callback, onFailure);
            ((AiChatPage.RequestRunner) this.scheduler).execute(task, submitCallback);
        }
    }

    /**
     * For a final state whose requestId equals the stored pending id, the entry is removed with a
     * synchronous commit, and a failed write throws so the caller can refresh again. "deleted"
     * removes the record and "not_submitted" leaves the list as it is; any other state replaces
     * the old copy and moves the record to the top.
     */
    public final void onRecordUpdate(JSONObject result) throws IOException, JSONException {
        String state = result.getString("state");
        TextSetter.setTextIfChanged(this.statusView, formatStatus(result));
        boolean isFinalState = Arrays.asList("completed", "failed", "not_submitted", "awaiting_payment", "deleted").contains(state);
        if (isFinalState && result.getString("requestId").equals(this.prefs.getString(this.pendingKey, ""))) {
            if (!this.prefs.edit().remove(this.pendingKey).commit()) {
                throw new IOException("结果已确认，但本机待核对记录未能清除，请再刷新。");
            }
        }
        if ("deleted".equals(state)) {
            removeRecord(result.getString("requestId"));
        } else if (!"not_submitted".equals(state)) {
            // Read before the list changes, since moving a record to the top shifts the indices
            // that selection depends on.
            String selectedId = getSelectedRequestId();
            this.records.removeIf(new MatchPredicate2(1, result));
            this.records.add(0, result);
            refreshHistory();
            selectRecord(selectedId);
        }
        // Submit is enabled only once no pending id remains.
        this.submitButton.setEnabled(this.prefs.getString(this.pendingKey, "").isEmpty());
    }

    /**
     * The id must be 16 to 80 letters, digits or hyphens, so it holds no dots or separators. The
     * name carries a hash of the user part of pendingKey, which keeps each user's files apart. The
     * canonical checks reject a path that resolves elsewhere and require its parent to be the
     * files directory itself.
     */
    public final File cacheFileFor(String requestId) throws IOException {
        if (!requestId.matches("[A-Za-z0-9-]{16,80}")) {
            throw new IOException("音频编号无效。");
        }
        File audioDir = this.activity.getFilesDir().getCanonicalFile();
        File cacheFile = new File(audioDir, "doubao_audio_" + this.pendingKey.substring(8).hashCode() + "_" + requestId + ".wav");
        if (!cacheFile.getCanonicalFile().equals(cacheFile.getAbsoluteFile()) || !cacheFile.getCanonicalFile().getParentFile().equals(audioDir)) {
            throw new IOException("音频缓存路径无效。");
        }
        return cacheFile;
    }

    /**
     * Registered in managedViews, so setBusy disables it along with the other controls.
     */
    public final Button addButton(LinearLayout parent, String label, View.OnClickListener action) {
        Button button = new Button(this.activity);
        button.setText(label);
        this.activity.applyButtonTheme(button);
        parent.addView(button);
        button.setOnClickListener(action);
        this.managedViews.add(button);
        return button;
    }

    /**
     * Checks the account, fetches a token, then accepts only the eight listed actions; a null body
     * is rejected too. Trailing slashes are cut from the base before "/api/ai/audio/" and the
     * action are appended, and submit gets a 120000 ms timeout while the rest get 30000.
     */
    public final JSONObject callAudioApi(String action, JSONObject body) throws MainActivity.ApiException, IOException, JSONException {
        if (!isAccountValid()) {
            throw new IOException("账号已变化");
        }
        String token = this.activity.getAuthToken(this.account);
        String apiBase = MainActivity.ApiClient.apiBase;
        if (!Arrays.asList("list", "submit", "status", "recover", "pay", "download", "delete", "regenerate").contains(action)) {
            throw new IllegalArgumentException("不支持的音频操作。");
        }
        if (body != null) {
            return MainActivity.ApiClient.postJson("https://203.0.113.10/app_api/public/index.php".replaceAll("/+$", "") + "/api/ai/audio/" + action, body, token, "submit".equals(action) ? 120000 : 30000);
        }
        throw new IllegalArgumentException("不支持的音频操作。");
    }

    /**
     * An epoch captured as 3 stops passing once resetSession raises it to 4; the activity must
     * also still hold this controller, with the same account, and not be finishing.
     */
    public final boolean isSessionValid(long sessionId) {
        return this.active && sessionId == this.epoch && this.activity.isAudioControllerActive(this) && isAccountValid() && !this.activity.isFinishing();
    }

    /**
     * With allowCache the record goes to the activity as a PlayRecordTask; without it,
     * startPlayback runs at once with no cache.
     */
    public final void playWhenReady(JSONObject record, boolean allowCache) {
        if (allowCache) {
            PlayRecordTask delayedAction = new PlayRecordTask(this, record, 21);
            this.activity.runAction(delayedAction);
        } else {
            startPlayback(record, false);
        }
    }

    /**
     * Only completed records play; others get a status message. Without the cache, current
     * playback stops first and preparing makes the button show stop at once.
     */
    public final void startPlayback(JSONObject record, boolean allowCache) {
        if (!this.busy && this.active && isAccountValid()) {
            if (!"completed".equals(record.optString("state"))) {
                TextSetter.setTextIfChanged(this.statusView, "请先等待生成完成或补款领取。");
                return;
            }
            if (!allowCache) {
                stopPlayback();
                this.currentRecord = record;
                this.preparing = true;
                refreshPlayButton();
                TextSetter.setTextIfChanged(this.statusView, "正在准备播放，可点停止播放。");
            }
            // Read after stopPlayback, so if generation was 5 the stop makes it 6 and the download
            // carries 6; any later stop raises it to 7, which sets this download apart from newer
            // work.
            long sessionId = this.generation;
            AudioDownloadTask downloadTask = new AudioDownloadTask(sessionId, this, record, allowCache
            );
            VideoLoadCallback downloadCallback = new VideoLoadCallback(this, allowCache, sessionId);
            DelayedStopRunnable delayedStop = new DelayedStopRunnable(this, allowCache, sessionId);
            submitTask(downloadTask, downloadCallback, delayedStop);
        }
    }

    /**
     * Per the Android InputType constants, 4098 is a signed number field and 131073 is multi-line
     * text; -1 and -2 are match-parent width and wrap-content height.
     */
    public final EditText addLabeledInput(LinearLayout parent, String label, String value, boolean allowNegative) {
        parent.addView(createLabel(label));
        EditText input = new EditText(this.activity);
        input.setContentDescription(label);
        input.setText(value);
        input.setInputType(allowNegative ? 4098 : 131073);
        this.activity.styleView(input);
        parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
        this.managedViews.add(input);
        return input;
    }

    /**
     * Form values are saved before anything else, so a new screen can restore them. The epoch rise
     * outdates captured sessions, and clearing the handler drops any queued poll before playback
     * stops.
     */
    public final void resetSession() {
        saveFormValues();
        this.active = false;
        this.epoch++;
        this.handler.removeCallbacksAndMessages(null);
        stopPlayback();
    }

    public final TextView createLabel(String text) {
        TextView label = new TextView(this.activity);
        label.setText(text);
        this.activity.applyTextTheme(label);
        return label;
    }

    public final boolean isAccountValid() {
        return this.activity.isAccountCurrent(this.account);
    }

    /**
     * Sends the stored pending id, which is empty when none is stored, and passes savedPosition
     * only for a continuation, otherwise 0.
     */
    public final void fetchPending(boolean allowCache) {
        String requestId = this.prefs.getString(this.pendingKey, "");
        long sessionId = allowCache ? this.savedPosition : 0L;
        WalletBalanceTask task = new WalletBalanceTask(this, sessionId, requestId);
        FetchCallback callback = new FetchCallback(this, allowCache);
        submitTask(task, callback, null);
    }

    /**
     * Playback stops only when the removed record is the current one. The new selection is the
     * record now at the old index, clamped: with index 4 of 5 records, 4 remain, so index 3 is
     * chosen; an empty list gets an empty id, which clears the selection.
     */
    public final void removeRecord(String requestId) {
        int oldIndex = this.selectedPosition;
        JSONObject current = this.currentRecord;
        if (current != null && requestId.equals(current.optString("requestId"))) {
            stopPlayback();
            this.currentRecord = null;
            refreshPlayButton();
        }
        this.records.removeIf(new MatchPredicate(2, requestId));
        refreshHistory();
        String remainingId = "";
        if (!this.records.isEmpty()) {
            int targetIndex = Math.max(0, Math.min(oldIndex, this.records.size() - 1));
            JSONObject remaining = (JSONObject) this.records.get(targetIndex);
            remainingId = remaining.optString("requestId");
        }
        selectRecord(remainingId);
    }

    /**
     * Rows follow the order of records, so row i always describes records[i]; each row is the
     * title, a separator and the status text.
     */
    public final void refreshHistory() {
        this.historyItems.clear();
        Iterator iterator = this.records.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            JSONObject record = (JSONObject) iterator.next();
            String line = record.optString("title") + "；" + formatStatus(record);
            this.historyItems.add(line);
        }
        this.historyAdapter.notifyDataSetChanged();
    }

    /**
     * An empty list sets -1 and clears the checks; an id not found falls back to the first row.
     */
    public final void selectRecord(String requestId) {
        if (this.records.isEmpty()) {
            this.selectedPosition = -1;
            this.historyList.clearChoices();
            return;
        }
        int selectedIndex = 0;
        for (int i = 0; i < this.records.size(); i++) {
            JSONObject record = (JSONObject) this.records.get(i);
            if (record.optString("requestId").equals(requestId)) {
                selectedIndex = i;
                break;
            }
        }
        this.selectedPosition = selectedIndex;
        this.historyList.setItemChecked(selectedIndex, true);
        this.historyList.setSelection(this.selectedPosition);
    }

    /**
     * Skipped until speedInput exists; the other inputs are read without null checks, so they must
     * be created along with it.
     */
    public final void saveFormValues() {
        EditText editText = this.speedInput;
        if (editText != null) {
            this.speedValue = editText.getText().toString();
            this.volumeValue = this.volumeInput.getText().toString();
            this.pitchValue = this.pitchInput.getText().toString();
            this.toneValue = this.tuneInput.getText().toString();
            this.gainValue = this.gainInput.getText().toString();
            this.checkboxState = this.checkBox.isChecked();
        }
    }

    /**
     * Clearing the handler first means a new poll replaces any queued one; the next poll is posted
     * 4 seconds later, only while a pending id is stored.
     */
    public final void schedulePoll() {
        this.handler.removeCallbacksAndMessages(null);
        if (!this.prefs.getString(this.pendingKey, "").isEmpty()) {
            app.audio.TaskRunnable pollTask = new app.audio.TaskRunnable(13, this);
            this.handler.postDelayed(pollTask, 4000L);
        }
    }

    /**
     * Returns null and shows a hint when no record matches the selected id.
     */
    public final JSONObject getSelectedRecord() {
        String requestId = getSelectedRequestId();
        Iterator iterator = this.records.iterator();
        while (true) {
            if (iterator.hasNext()) {
                JSONObject record = (JSONObject) iterator.next();
                if (record.optString("requestId").equals(requestId)) {
                    return record;
                }
            } else {
                TextSetter.setTextIfChanged(this.statusView, "请先选择生成记录。");
                return null;
            }
        }
    }

    /**
     * Tries the focused item, then the checked item, then selectedPosition; with no list, or an
     * index outside records, the result is an empty string.
     */
    public final String getSelectedRequestId() {
        int index;

        if (this.historyList == null) {
            index = -1;
        } else {
            index = this.historyList.getSelectedItemPosition();
        }
        if (index < 0) {
            AbsListView listView = this.historyList;
            if (listView != null) {
                index = listView.getCheckedItemPosition();
            }
        }
        if (index < 0 && this.historyList != null) {
            index = this.selectedPosition;
        }
        if (index >= 0 && index < this.records.size()) {
            return ((JSONObject) this.records.get(index)).optString("requestId");
        }
        return "";
    }

    /**
     * After the blanket enable, submit and load-more get their own rules again, so each stays
     * disabled while its condition fails. The play button is refreshed last, since its enabled
     * state reads busy.
     */
    public final void setBusy(boolean disabled) {
        this.busy = disabled;
        Iterator iterator = this.managedViews.iterator();
        while (iterator.hasNext()) {
            View view = (View) iterator.next();
            view.setEnabled(!disabled);
        }
        if (!disabled) {
            Button button = this.submitButton;
            if (button != null) {
                button.setEnabled(this.prefs.getString(this.pendingKey, "").isEmpty());
            }
            // 更早记录 only while there is an older page (savedPosition 0: none).
            if (this.loadMoreButton != null) this.loadMoreButton.setEnabled(this.savedPosition > 0L);
        }
        refreshPlayButton();
    }

    /**
     * The listener gets the epoch and request id taken when the dialog opens, not values read
     * later.
     */
    public final void showOperationsDialog(JSONObject record) {
        if (!this.busy && isSessionValid(this.epoch)) {
            long sessionId = this.epoch;
            String requestId = record.optString("requestId");
            this.activity.dialogBuilder(this.historyList).setTitle("音频操作：" + record.optString("title", "音频"))
                    .setItems(new String[]{"下载音频", "删除音频", "重新生成"}, new RecordDeleteListener(this, sessionId, requestId)).show();
        }
    }

    /**
     * The count is the number of reference names collected so far; the hint does nothing before
     * hintView is built.
     */
    public final void updateReferenceHint() {
        TextView textView = this.hintView;
        if (textView != null) {
            textView.setText("参考音频：" + this.referenceNames.size() + "条，按顺序使用@音频1、@音频2、@音频3；音色ID也占一条名额。每条最多30秒、10MB。");
        }
    }

    /**
     * generation rises first, so a download started earlier now carries an older value; the player
     * is released before the reference is dropped.
     */
    public final void stopPlayback() {
        this.generation++;
        this.preparing = false;
        this.paused = false;
        MediaPlayer currentPlayer = this.player;
        if (currentPlayer != null) {
            currentPlayer.release();
            this.player = null;
        }
        refreshPlayButton();
    }
}
