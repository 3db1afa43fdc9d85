/*
 * Runs one deferred step chosen by kind, casting target and two operands to the types that branch
 * expects. The branches forward a session error or an audio format change, report an account-store
 * failure, settle the cloud file list, and restore a list scroll position. Others load and publish
 * a catalog, open a watch-history item, update status labels and toggle buttons, and move
 * accessibility focus in a dialog list. Several branches first re-check that their owner, page or
 * login is still current, so an action that runs late leaves newer state alone. The caller must
 * match operand types to the kind.
 */
package app.callback;

import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.audio.AudioEvents;
import app.core.PlatformInfo;
import app.player.TrackFormat;
import app.source.MediaSource;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.AppDialog;
import com.jalnevia.app.BackgroundExecutor;
import com.jalnevia.app.CatalogCache;
import com.jalnevia.app.CatalogJsonCodec;
import com.jalnevia.app.CloudFilesActivityController;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.MobileDataGuard;
import com.jalnevia.app.PaidChatPendingController;
import com.jalnevia.app.PermissionPanel;
import com.jalnevia.app.SpeechEngine;
import com.jalnevia.app.TextSetter;
import com.jalnevia.app.UiTask;
import com.jalnevia.app.WatchProgressStore;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target, arg1, arg2;

    public DispatchRunnable(Object target, Object arg1, Object arg2, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        int K = this.kind;
        // i serves only as the loop index in the catalog branch.
        int i = 0;
        switch (K) {
            case 0: {
                SourceList.Forwarder forwarder = (SourceList.Forwarder) this.target;
                Pair pair = (Pair) this.arg1;
                Exception exc = (Exception) this.arg2;
                // The pair holds (window index, period id), and the exception is forwarded with it
                // to the owner's event sink.
                forwarder.owner.eventSink.onSessionError((Integer) pair.first, (MediaSource.PeriodId) pair.second, exc);
                return;
            }
            case 1: {
                AudioEvents.Dispatcher dispatcher = (AudioEvents.Dispatcher) this.target;
                TrackFormat format = (TrackFormat) this.arg1;
                ReuseDecision decision = (ReuseDecision) this.arg2;
                String summary = PlatformInfo.summary;
                dispatcher.listener.onAudioFormatChanged(format, decision);
                return;
            }
            case 2: {
                AccountStore.FailureListener callback = (AccountStore.FailureListener) this.target;
                AccountStore accountStore = (AccountStore) this.arg1;
                Exception exc = (Exception) this.arg2;
                ExecutorService executorService = AccountStore.loadExecutor;
                // The failure listener receives both the store and the exception.
                callback.onFailure(accountStore, exc);
                return;
            }
            case 3: {
                CloudFilesActivityController cloudFilesActivityController = (CloudFilesActivityController) this.target;
                String str2 = (String) this.arg1;
                JSONObject jSONObject = (JSONObject) this.arg2;
                // busy is cleared before the usability check, so a finished request stops counting
                // as busy even when the page is gone and nothing else is updated.
                cloudFilesActivityController.busy = false;
                if (!cloudFilesActivityController.isUsable()) {
                    return;
                }
                // 8 is View.GONE: the cancel button hides and refresh is enabled again once the
                // request has ended.
                cloudFilesActivityController.cancelButton.setVisibility(8);
                cloudFilesActivityController.refreshButton.setEnabled(true);
                TextView textView = cloudFilesActivityController.hintText;
                // A non-null str2 is an error message, shown with a retry hint; null means the
                // JSON result is rendered.
                if (str2 != null) {
                    TextSetter.setTextIfChanged(textView, str2.concat(" 请刷新后重试。"));
                } else {
                    // The hint only changes when the returned list cannot be shown.
                    try {
                        cloudFilesActivityController.updateList(jSONObject);
                    } catch (Exception unused2) {
                        TextSetter.setTextIfChanged(textView, "文件列表读取失败，请刷新。");
                    }
                }
                // Upload is re-enabled from canUpload on both the error and the success path.
                cloudFilesActivityController.uploadButton.setEnabled(cloudFilesActivityController.canUpload);
                return;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) this.target;
                ListView listView = (ListView) this.arg1;
                MainActivity.PlaybackCallback playbackCallback = (MainActivity.PlaybackCallback) this.arg2;
                // The saved scroll position is restored only if this list is still the activity's
                // content list and the screen and section are still 11 and 3.
                if (mainActivity.contentList == listView && mainActivity.currentScreen == 11 && mainActivity.currentSection == 3) {
                    listView.setSelectionFromTop(playbackCallback.position, playbackCallback.offset);
                    return;
                }
                return;
            }
            case 5: {
                MainActivity mainActivity2 = (MainActivity) this.target;
                String str4 = (String) this.arg1;
                String str5 = (String) this.arg2;
                String str6 = MainActivity.TAG;
                // Read the cache under the lock, parse outside it, then publish only if nothing changed meanwhile.
                try {
                    CatalogCache catalogCache;
                    JSONObject preparedIfCurrent;
                    String currentKey;
                    JSONArray copySources;
                    synchronized (mainActivity2.catalogLock) {
                        // Returns with nothing changed if the request key is no longer active or
                        // another user is now current.
                        if (!mainActivity2.isActiveKey(str4) || !str5.equals(mainActivity2.currentUser())) {
                            return;
                        }
                        catalogCache = mainActivity2.catalogCache();
                        // The cache is loaded for this user, and the prepared JSON, its key and
                        // the source list are read under the same lock hold, so all three belong
                        // together.
                        catalogCache.load(str5);
                        preparedIfCurrent = catalogCache.getPreparedIfCurrent();
                        currentKey = catalogCache.currentKey();
                        copySources = catalogCache.copySources();
                    }
                    // A null prepared catalog means nothing is published and no UI task is posted.
                    if (preparedIfCurrent != null) {
                        // Every source's id goes into a set handed to the parser; a source without
                        // an id throws, and the outer catch ends the branch.
                        HashSet hashSet = new HashSet();
                        while (i < copySources.length()) {
                            hashSet.add(copySources.getJSONObject(i).getString("id"));
                            i++;
                        }
                        MainActivity.CatalogView parseCatalogView = CatalogJsonCodec.parseCatalogView(preparedIfCurrent, hashSet);
                        synchronized (mainActivity2.catalogLock) {
                            // Second check: beyond key and user, the catalog must still be usable
                            // and the cache key unchanged since the first read, so this parse
                            // never overwrites a newer load.
                            if (!mainActivity2.isActiveKey(str4) || !str5.equals(mainActivity2.currentUser()) || !mainActivity2.isCatalogUsable() || !currentKey.equals(catalogCache.currentKey())) {
                                return;
                            }
                            // All catalog fields are set in one lock hold, so code synchronizing
                            // on catalogLock sees them change together.
                            mainActivity2.catalog = parseCatalogView;
                            mainActivity2.catalogKey = str4;
                            mainActivity2.catalogLoadedAt = System.currentTimeMillis();
                            mainActivity2.catalogCurrentKey = currentKey;
                            mainActivity2.catalogLoaded = true;
                            mainActivity2.catalogUserId = str5;
                            mainActivity2.catalogSourceKey = str4;
                            mainActivity2.catalogView = parseCatalogView;
                        }
                        // The UI task is posted to the main handler only after the lock is
                        // released.
                        mainActivity2.mainHandler.post(new UiTask(mainActivity2, str4, parseCatalogView, 9));
                    }
                } catch (Exception unused3) {
                }
                return;
            }
            case 6: {
                MainActivity mainActivity3 = (MainActivity) this.target;
                BooleanSupplier booleanSupplier = (BooleanSupplier) this.arg1;
                String str7 = (String) this.arg2;
                String str8 = MainActivity.TAG;
                // Does nothing when the supplier reports the request stale; the same supplier is
                // passed on to playItem.
                if (booleanSupplier.getAsBoolean()) {
                    MainActivity.ListenItem listenItem = null;
                    // Takes the first item whose watch-progress key equals str7; if none matches,
                    // the activity backs out and shows a toast.
                    for (MainActivity.ListenItem listenItem2 : mainActivity3.listItems()) {
                        if (str7.equals(WatchProgressStore.buildKey(listenItem2))) {
                            listenItem = listenItem2;
                            break;
                        }
                    }
                    if (listenItem == null) {
                        mainActivity3.onBackPressed();
                        mainActivity3.showToast("这条观看记录已删除或暂时无法读取。");
                        return;
                    } else {
                        mainActivity3.playItem(listenItem, booleanSupplier, true);
                        return;
                    }
                }
                return;
            }
            case 7: {
                MainActivity mainActivity4 = (MainActivity) this.target;
                Consumer consumer = (Consumer) this.arg1;
                String str9 = (String) this.arg2;
                // The pending flag is cleared before the string reaches the consumer.
                mainActivity4.pendingFlag = false;
                consumer.accept(str9);
                return;
            }
            case 8: {
                MainActivity mainActivity5 = (MainActivity) this.target;
                LinearLayout linearLayout = (LinearLayout) this.arg1;
                TextView textView2 = (TextView) this.arg2;
                String str10 = MainActivity.TAG;
                // The row is emptied and the status text replaced, leaving no actions on user
                // details that are no longer valid.
                MainActivity.clearRow(linearLayout);
                TextSetter.setTextIfChanged(textView2, "用户详情已失效，请返回并重新查询用户后再操作。");
                return;
            }
            case 9: {
                MainActivity mainActivity6 = (MainActivity) this.target;
                Button button = (Button) this.arg1;
                TextView textView3 = (TextView) this.arg2;
                // The policy indexes both switchModeLabels and switchModeHints, so it must be in
                // range for each.
                int mobileDataPolicy = MobileDataGuard.getMobileDataPolicy(mainActivity6);
                StringBuilder sb = new StringBuilder("数据流量播放：");
                sb.append(MobileDataGuard.switchModeLabels[mobileDataPolicy]);
                button.setText(sb.toString());
                button.setContentDescription(button.getText());
                textView3.setText(MobileDataGuard.switchModeHints[mobileDataPolicy] + " Wi-Fi 和本地文件播放不受影响。");
                return;
            }
            case 10: {
                PaidChatPendingController focusRequest = (PaidChatPendingController) this.target;
                AppDialog appDialog = (AppDialog) this.arg1;
                ListView listView2 = (ListView) this.arg2;
                MainActivity mainActivity = focusRequest.activity;
                // This acts only while the controller is still active (its page and login), and only
                // while the dialog is active and on top of the stack.
                if (focusRequest.isActive() && appDialog.isActive() && mainActivity.dialogStack.top() == appDialog) {
                    // Focus moves only when the list's selected row equals the controller's
                    // selected index; the child is found by position minus first visible position,
                    // e.g. 12 − 10 gives child 2, and a row off screen yields null and is skipped.
                    int selectedItemPosition = listView2.getSelectedItemPosition();
                    int position = focusRequest.selectedIndex;
                    if (selectedItemPosition == position) {
                        View childAt = listView2.getChildAt(position - listView2.getFirstVisiblePosition());
                        if (childAt != null) {
                            // 64 is AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, which moves
                            // accessibility focus onto that row.
                            childAt.performAccessibilityAction(64, null);
                        }
                    }
                }
                return;
            }
            case 11: {
                String str11 = (String) this.target;
                PermissionPanel.StatusSource statusSource = (PermissionPanel.StatusSource) this.arg1;
                TextView textView4 = (TextView) this.arg2;
                try {
                    // The label becomes the target text, a full-width colon and the source's
                    // value; if get() throws, a fallback built by a_2.g from the label is used.
                    str11 = str11 + "：" + statusSource.get();
                } catch (Exception unused4) {
                    str11 = ai.onnxruntime.a_2.g(str11, "：无法核对");
                }
                // setText runs only when the text differs, so repeating the same status leaves the
                // view untouched.
                if (!str11.contentEquals(textView4.getText())) {
                    textView4.setText(str11);
                }
                return;
            }
            default: {
                SpeechEngine speechEngine = (SpeechEngine) this.target;
                Button button2 = (Button) this.arg1;
                View view = (View) this.arg2;
                ExecutorService executorService = BackgroundExecutor.executor;
                // Speech counts as enabled when the preference is missing; the button text follows
                // the flag, and the view is enabled only while speech is on.
                boolean z = speechEngine.prefs.getBoolean("speech_enabled", true);
                button2.setText(z ? "关闭语音" : "开启语音");
                button2.setContentDescription(button2.getText());
                view.setEnabled(z);
                return;
            }
        }
    }
}
