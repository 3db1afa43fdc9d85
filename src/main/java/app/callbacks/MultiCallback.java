/*
 * Groups many small callbacks behind one object whose kind picks a branch in call, run, accept and
 * invoke. call carries the background requests: deleting an AI conversation, a cloud file or an
 * audio task, and uploading a picked file. Each returns JSON from the API, and for cloud files
 * that JSON is the refreshed listing; the cloud-file page reaches call through execute. The other
 * methods cover UI results (a playlist share dialog, a lottery account lookup, a permission
 * label), timer state edits, a check for stale running timers, and byte reads from the downloaded
 * radio catalog. Checked exceptions are rethrown unchanged through ThrowSneaky, so interfaces that
 * declare none can still pass them on.
 */
package app.callbacks;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.ClockSettingsStore;
import com.jalnevia.app.AppDialog;
import com.jalnevia.app.ClockTimerData;
import com.jalnevia.app.CloudFilesActivityController;
import com.jalnevia.app.AiChatPage;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.PermissionPanel;
import com.jalnevia.app.AudioTaskController;
import com.jalnevia.app.PlaylistApi;
import com.jalnevia.app.RadioCatalog;
import com.jalnevia.app.CopyClickListener;
import com.jalnevia.app.ShareListClickListener;
import com.jalnevia.app.TimerController;
import com.jalnevia.app.TimerPage;
import com.jalnevia.app.TextSetter;
import com.jalnevia.app.VoiceDownloadCallback;
import com.jalnevia.app.VoiceStore;

import app.callback.FormatHolder;
import app.core.ListenerSet;
import app.core.Task;
import app.internal.Options;
import app.state.Snapshot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One callback object that behaves differently per kind; each kind casts target and argument to
 * the types that branch expects, so the constructor call must pair them correctly or the cast
 * fails.
 *
 * call() cannot share the name run() with the void run() of TimerPage.Job and
 * TimerController.Callback, so kinds 7 and 12 are handed over as AiChatPage.RequestWork with
 * MultiCallback::call.
 */
public final class MultiCallback implements ListenerSet.ListenerEvent, Task, TimerPage.Job, TimerController.Callback, CloudFilesActivityController.Task, AccountStore.StateEditor, AiChatPage.CompletionCallback, PermissionPanel.StatusSource, PlaylistApi.ResultCallback {
    /**
     * kind is read by call, run, accept and invoke; readRadioBytes, onComplete, get and edit3 use
     * target and argument the same way for every kind.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public final JSONObject call() { try {
            switch (this.kind) {
                case 7: {
                    AiChatPage panel = (AiChatPage) this.target;
                    AiChatPage.Conversation entry = (AiChatPage.Conversation) this.argument;
                    // A missing token is sent as an empty string, and a stored one is trimmed
                    // first.
                    String existing = panel.loadToken();
                    return MainActivity.ApiClient.send("DELETE", ai.onnxruntime.b_2.f("/api/ai/conversations/", entry.id), null, (existing == null ? "" : existing).trim(), 20);
                }
                case 11: {
                    CloudFilesActivityController cl = (CloudFilesActivityController) this.target;
                    JSONObject sourceName = (JSONObject) this.argument;
                    // The file is deleted first and a fresh listing is returned, so the caller
                    // gets the list without the removed file.
                    cl.request("delete", sourceName.getString("id"), null, 0L, "");
                    return cl.listFiles();
                }
                case 10: {
                    CloudFilesActivityController cl = (CloudFilesActivityController) this.target;
                    Uri fileUri = (Uri) this.argument;
                    Context ctx = cl.activity;
                    String name = null;
                    long size = -1L;
                    // Name and size come from the provider's display-name and size columns. Either
                    // column may be absent or null, which leaves name null or size at -1.
                    Cursor cursor = ctx.getContentResolver().query(fileUri, new String[]{"_display_name", "_size"}, null, null, null);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            int nameIndex = cursor.getColumnIndex("_display_name");
                            int sizeIndex = cursor.getColumnIndex("_size");
                            if (nameIndex >= 0) name = cursor.getString(nameIndex);
                            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
                        }
                    } catch (Throwable t) {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Throwable suppressed) {
                                t.addSuppressed(suppressed);
                            }
                        }
                        throw t;
                    }
                    if (cursor != null) cursor.close();

                    // When the provider gave no size, the asset descriptor's length is tried;
                    // getLength reports -1 when the length is unknown, which keeps size negative.
                    if (size < 0) {
                        AssetFileDescriptor descriptor = ctx.getContentResolver().openAssetFileDescriptor(fileUri, "r");
                        try {
                            if (descriptor != null) size = descriptor.getLength();
                        } catch (Throwable t) {
                            if (descriptor != null) {
                                try {
                                    descriptor.close();
                                } catch (Throwable suppressed) {
                                    t.addSuppressed(suppressed);
                                }
                            }
                            throw t;
                        }
                        if (descriptor != null) descriptor.close();
                    }
                    // A size that is still unknown is rejected before any stream is opened.
                    if (size < 0) throw new IOException("无法读取文件长度，请将文件保存到手机后再选择。");
                    // The size must fit both the account's remaining space and a fixed cap of
                    // 1,073,741,824 bytes (1 GiB). For example, a 2 GiB file fails even when more
                    // space remains, and both cases share one message.
                    if (size > cl.remaining || size > 1073741824L)
                        throw new IOException("剩余空间不足。");
                    // A missing or empty display name falls back to a generic file name.
                    if (name == null || name.isEmpty()) name = "文件";
                    InputStream input = ctx.getContentResolver().openInputStream(fileUri);
                    try {
                        if (input == null) throw new IOException("无法读取所选文件。");
                        cl.request("upload", "", input, size, name);
                    } catch (Throwable t) {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Throwable suppressed) {
                                t.addSuppressed(suppressed);
                            }
                        }
                        throw t;
                    }
                    input.close();
                    return cl.listFiles();
                }
                default: {
                    // The default kind deletes an audio task, passing its request id through
                    // AudioTaskController.buildJson under the key requestId.
                    AudioTaskController jsVoicePlayer = (AudioTaskController) this.target;
                    String requestId = (String) this.argument;
                    return jsVoicePlayer.callAudioApi("delete", AudioTaskController.buildJson("requestId", requestId));
                }
            }
        } catch (Throwable t) {
            // Any Throwable, checked or not, leaves call unwrapped.
            throw ThrowSneaky(t);
        }
    }
    @Override
    public final void run() { switch (this.kind) {
        case 6:
            Snapshot snap = (Snapshot) this.target;
            // Stores the snapshot's computation, made with the FormatHolder argument, its count
            // and 0, in its result holder.
            snap.result.set(snap.compute((FormatHolder) this.argument, snap.count, 0));
            return;
	        case 8:
            TimerPage tp = (TimerPage) this.target;
            AppDialog[] dialogs = (AppDialog[]) this.argument;
            // The page's store is replaced by a snapshot that includes pending edits before the
            // dialog closes and the UI redraws, so the redraw reads the new state.
            tp.store = tp.requireData().snapshotWithPending();
            dialogs[0].dismiss();
            tp.refreshUi();
            return;
        default:
            TimerController tc = (TimerController) this.target;
            AccountStore store = (AccountStore) this.argument;
            ClockTimerData.RunningTimer session = store.getRecord();
            // A running timer is stale when its recorded boot count differs from the current one,
            // or when elapsedRealtime, which counts from device boot, is below the saved anchor.
            // The second case arises only after a restart: an anchor of 5,000,000 ms against an
            // elapsedRealtime of 120,000 ms came from an earlier boot.
            if (session != null && (session.bootCount != AccountStore.bootCount(tc.context) || SystemClock.elapsedRealtime() < session.anchorMillis)) {
                        // Only a stale record triggers a pending commit; a current or missing
                        // record leaves the store untouched.
                        store.commitPending(new androidx.core.view.v_2(14, session));
            }
        return;
    }}

    /**
     * The cloud-file page runs its tasks through execute; they are the same requests as call.
     */
    @Override
    public final JSONObject execute() {
        return call();
    }

    public MultiCallback(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    public final byte[] readRadioBytes(int length, long offset) { try {
        Context ctx = (Context) this.target;
        BooleanSupplier cancelled = (BooleanSupplier) this.argument;
                        // The radio component is obtained through VoiceStore, and cancellation is
                        // checked again after that call returns, so a cancel during it stops the
                        // read.
                        File radio = VoiceStore.getInstance(ctx).ensureComponent("radio", null, cancelled, new VoiceDownloadCallback());
                        RadioCatalog.checkCancelled(cancelled);
                        try (RandomAccessFile file = new RandomAccessFile(radio, "r")) {
                            // length + offset is computed as a long, so large values cannot wrap
                            // around. A negative offset or a range that ends past the file fails:
                            // in a 1,000-byte file, offset 990 with length 20 reaches 1,010 and
                            // throws.
                            if (offset < 0 || length + offset > file.length())
                                throw new IOException("广播目录不完整。");
                            file.seek(offset);
                            byte[] value = new byte[length];
                            // readFully either fills all length bytes or throws EOFException.
                            file.readFully(value);
                            return value;
                        }
    } catch (Throwable t) {
throw ThrowSneaky(t);
}
}

    @Override
    public final void accept(JSONObject song) throws JSONException {switch (this.kind) {
    default:
PlaylistApi playlistSync = (PlaylistApi) this.target;
TextView status = (TextView) this.argument;
String code = PlaylistApi.parseShareCode(song.getString("shareCode"));
// An empty parsed code fails here as JSONException; a non-empty one must still be exactly 64
// lowercase hex characters, which is checked further down with IllegalArgumentException.
if (code.isEmpty()) throw new JSONException("分享码无效");
        JSONObject list = song.getJSONObject("playlist");
MainActivity.PlaylistHost ui = (MainActivity.PlaylistHost) playlistSync.host;
// The user and playlist names are cut by trimTitle to 40 and 80 with fallback texts, while the
// dialog title uses the uncut playlist name.
String user = PlaylistApi.trimTitle(40, ui.getActivity().getUserName(), "好追用户");
String name = PlaylistApi.trimTitle(80, list.getString("name"), "未命名歌单");
// count is the length of the songs array; getJSONArray throws if songs is missing.
int count = Math.max(0, list.getJSONArray("songs").length());
if (!code.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("分享码无效");
String text = user + "在好追分享了歌单《" + name + "》（共" + count + "首）\n来好追，一起听喜欢的歌。\n\n好追歌单分享码：" + code + "\n\n复制整段消息，打开好追 → 我的 → 我的歌单 → 导入歌单，粘贴后点击“导入”。";
TextSetter.setTextIfChanged(status, "分享文案已生成。");
TextView content = new TextView(playlistSync.context); content.setText(text); content.setTextIsSelectable(true); content.setPadding(20, 16, 20, 16); ui.attachView(content);
// The copy button is created with a null listener, and its real listener is attached to the button
// afterwards, only when the dialog reports itself active; the share button gets its listener
// through setButton.
AppDialog.Builder dialog = ui.newDialogBuilder(); dialog.title = "分享歌单：" + list.getString("name"); dialog.view = content; dialog.setButton(-1, "复制分享文案", null); dialog.setButton(-3,"分享给好友", new ShareListClickListener(playlistSync,list,text)); AppDialog alert = ai.onnxruntime.a_2.e(dialog, -2, "关闭", null, dialog); playlistSync.registerDialog(alert); if (alert.isActive()) alert.getButton(-1).setOnClickListener(new CopyClickListener(playlistSync,text,alert,2));
return;
    case 17:{

// Kind 17 dismisses the dialog first, then runs the action.
AppDialog openDialog = (AppDialog) this.target;
Runnable action = (Runnable) this.argument;
openDialog.dismiss(); action.run();
return;}}}

    @Override
    public final void onComplete(JSONObject result, Exception error) {
// The error parameter is never read; a null result leaves the panel unchanged and skips the state
// refresh.
JSONObject state = (JSONObject)this.argument;
MainActivity.LotteryPanel panel=(MainActivity.LotteryPanel)this.target;
TextView view = panel.statusView;
// With a result present, refreshState runs after both a successful and a failed validation.
MainActivity owner = panel.activity; if(result!=null) { try{ JSONObject u=result.getJSONObject("user");
 // The account is accepted only when userId is positive, phoneTail has exactly 4 characters, and
 // the entered phone ends with it. A tail of "1234" on a phone ending 1234 passes, while "234"
 // fails on length. Any failure, including a missing JSON key, clears panel.user and shows the
 // incomplete-account message.
 if(u.getLong("userId")<=0||!state.getString("phone").endsWith(u.getString("phoneTail"))||u.getString("phoneTail").length()!=4) throw new IllegalArgumentException(); panel.user=u; panel.phone=state.getString("phone"); JSONObject w=result.getJSONObject("wallet");
 // The paused line is appended only when the wallet's paused flag is true.
 panel.accountView.setText(MainActivity.formatUser(u)+"\n余额："+w.getString("balanceText")+"\n可用："+w.getString("availableText")+"\n预留："+w.getString("reservedText")+"\n会员到期："+MainActivity.formatExpiry(u.optLong("vipExpireAt"))+(w.optBoolean("paused")?"\n豆包请求已暂停，需最高管理员核查。":""));
        TextSetter.setTextIfChanged(view,"查询完成，请核对用户编号和昵称。");}catch (Exception __){ panel.user=null;MainActivity.showStatus(owner,view,"账户信息不完整，请重新查询。");
        } panel.refreshState(); }
    }

    @Override
    public final String get() {
        PermissionPanel panel = (PermissionPanel) this.target;
        String permission = (String) this.argument;
        // POST_NOTIFICATIONS is judged by whether notifications are enabled, and every other
        // permission by hasPermission.
        boolean granted = "android.permission.POST_NOTIFICATIONS".equals(permission)
                ? panel.notificationsEnabled() : panel.hasPermission(permission);
        return granted ? "已允许" : "未允许";
    }

    @Override
    public final void edit3(ClockTimerData data) { try {
        BooleanSupplier cancel = (BooleanSupplier) this.target;
        ClockSettingsStore.ClockSettings settings = (ClockSettingsStore.ClockSettings) this.argument;
        // ensureActive throws before data.clock is touched, so a cancelled edit leaves the clock
        // settings as they were.
        AccountStore.ensureActive(cancel);
        // The whole clock object is replaced with four keys, so any key not written here is lost.
        data.clock = new org.json.JSONObject().put("scheme", settings.scheme).put("start", settings.startHour).put("end", settings.endHour).put("twelve", settings.twelveHour);
    } catch (Throwable t) {
throw ThrowSneaky(t);
}
}

    @Override
    public final void invoke(Object object) {
        switch (this.kind) {
            case 3:
                ((Receiver) object).onPayload((Receiver.Payload) this.target, (Options) this.argument);
                return;
            default:
                // the other kinds deliver nothing to the receiver
                return;
        }
    }
    /**
     * The cast to T is erased, so t is thrown as it is with no wrapping; the RuntimeException
     * return type only lets callers write throw ThrowSneaky(t) so the compiler treats the branch
     * as ending.
     */
    private static <T extends Throwable> RuntimeException ThrowSneaky(final Throwable t) throws T { throw (T) t; }
}
