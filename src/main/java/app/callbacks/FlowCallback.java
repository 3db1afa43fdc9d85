/*
 * Bundles several small callbacks behind one object whose kind, target and argument decide what
 * each interface method does. Those methods read a picked audio file into Base64 JSON, prune
 * stored audio roots, guard account state edits, show playlist and wallet results, and sequence
 * queued starts of the clock service. edit2 and edit3 work as a pair: edit2 wraps the given editor
 * in a kind-4 instance whose edit3 checks the owner with AccountStore.ensureActive before
 * delegating. onFailure of kind 6 finishes the service's queued start requests strictly in queue
 * order.
 */
package app.callbacks;

import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import com.jalnevia.app.AccountStore;
import com.jalnevia.app.ClockSettingsStore;
import com.jalnevia.app.AppDialog;
import com.jalnevia.app.ClockTimerData;
import com.jalnevia.app.PaidChatPendingController;
import com.jalnevia.app.AudioFileHelper;
import com.jalnevia.app.AiChatPage;
import com.jalnevia.app.SongListLoader;
import com.jalnevia.app.JalneviaClockService;
import com.jalnevia.app.MainActivity;
import com.jalnevia.app.AudioTaskController;
import com.jalnevia.app.PlaylistApi;
import com.jalnevia.app.MatchPredicate;
import com.jalnevia.app.SessionManager;
import com.jalnevia.app.TimerController;
import com.jalnevia.app.TextSetter;

import app.core.ListenerSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One callback object that behaves differently per kind; target and argument are cast to the types
 * the chosen branch expects.
 *
 * call() cannot share the name run() with the void run() of SongListLoader.Loader, so kind 7 is
 * handed over as AiChatPage.RequestWork with FlowCallback::call.
 */
public final class FlowCallback implements ListenerSet.ListenerEvent, AccountStore.StateEditor, AccountStore.StateGuard, AccountStore.FailureListener, SongListLoader.Loader, PaidChatPendingController.JsonResultCallback, PlaylistApi.ResultCallback {
    /**
     * kind is read only by onConfirm, edit3 and onFailure; the other methods use target and
     * argument directly, and accept picks its branch by the target's type instead.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Reads the whole content at the URI into memory and returns it as JSON under "audio", Base64
     * without line breaks. The stream is closed on both success and failure, and an error from
     * close is attached as suppressed to the original one.
     */
    public final JSONObject call() throws IOException,JSONException { {
            AudioTaskController audioApi = (AudioTaskController) this.target;
            Uri uri = (Uri) this.argument;
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    InputStream input = audioApi.activity.getContentResolver().openInputStream(uri);
                    try {
                        // A null stream from the resolver is turned into an IOException with a
                        // readable message.
                        if (input == null) throw new IOException("无法读取音频。");
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = input.read(buffer)) != -1) {
                            // The limit of 10,485,760 bytes is checked before each write, so a
                            // chunk that would cross it fails the whole read: with 10,480,000
                            // bytes held, a full 8,192-byte read makes 10,488,192 and throws.
                            if (output.size() + length > 10L * 1024 * 1024)
                                throw new IOException("参考音频不能超过10MB。");
                            output.write(buffer, 0, length);
                        }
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
                    return AudioTaskController.buildJson("audio", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
        }
    }
    @Override
    public final void run() throws IOException,JSONException {
            SongListLoader cl = (SongListLoader) this.target;
            AudioFileHelper.RootEntry key = (AudioFileHelper.RootEntry) this.argument;
                        // Loading, filtering and saving under the shared cacheLock keeps another
                        // holder of the lock from saving between this load and this save, which
                        // would drop one of the two changes.
                        synchronized (AudioFileHelper.cacheLock) {
                            ArrayList<AudioFileHelper.RootEntry> cards = cl.audio.loadRoots();
                            // Entries matched by MatchPredicate kind 3 with this key are removed;
                            // if none match, the unchanged list is saved back.
                            cards.removeIf(new MatchPredicate(3, key));
                            cl.audio.saveRoots(cards);
                        }

    }

    public FlowCallback(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }


    @Override
    public final void edit2(BooleanSupplier expectedOwner) {
            AccountStore controller = (AccountStore) this.target;
            AccountStore.StateEditor editor = (AccountStore.StateEditor) this.argument;
        // The editor is not applied directly: it is wrapped in a kind-4 FlowCallback whose edit3
        // first runs AccountStore.ensureActive on expectedOwner, so the edit happens only after
        // that check passes.
        controller.commitPending(new FlowCallback(expectedOwner, editor, 4));
    }

    public final void onConfirm(JSONObject points) {switch (this.kind) {
    case 12:
PlaylistApi playlistSync = (PlaylistApi) this.target;
AppDialog alert = (AppDialog) this.argument;
// The "added" flag picks the message; a missing flag counts as false and shows the
// already-in-playlist text.
String message = points.optBoolean("added") ? "已加入歌单" : "这首歌已在歌单中";
TextSetter.showMessage(playlistSync.context, message);
alert.dismiss();
return;
    default:{

AppDialog openDialog = (AppDialog) this.target;
Runnable action = (Runnable) this.argument;
// The dialog is dismissed before the action runs, so the action never sees it open.
openDialog.dismiss(); action.run();
return;}}}

    @Override
    public final void accept(JSONObject wallet) throws org.json.JSONException {
        // As the playlist sync's callback (a PlaylistApi or AppDialog target) the result is the
        // sync's answer, not a wallet.
        if (!(this.target instanceof PaidChatPendingController)) { onConfirm(wallet); return; }
        PaidChatPendingController panel=(PaidChatPendingController)this.target;
TextView view = (TextView)this.argument;
// optJSONObject leaves pendingResult null when there is no activeRequest. The wallet object and
// its three text fields are required, and getJSONObject or getString throws JSONException if one
// is absent, after pendingResult has already been replaced.
panel.pendingResult = wallet.optJSONObject("activeRequest"); JSONObject w=wallet.getJSONObject("wallet"); view.setText("余额："+w.getString("balanceText")+"；可用："+w.getString("availableText")+"；预留："+w.getString("reservedText")); if(panel.pendingResult!=null) TextSetter.setTextIfChanged(panel.logView,"有在途请求，请查询收费结果。");
    }

    @Override
    public final void edit3(ClockTimerData data) {switch (this.kind) {
    case 2:
ClockTimerData.TimerProject target = (ClockTimerData.TimerProject) this.target;
        ClockTimerData.TimerProject replacement = (ClockTimerData.TimerProject) this.argument;
// Finds the project by id, keeping the last matching index because the loop never stops early. No
// match with a non-null replacement throws, since the project was removed meanwhile. No match with
// a null replacement appends target, and a match is overwritten with target. Whenever nothing
// throws, target becomes the selected project.
int index=-1; for(int i=0;i<data.projects.size();i++) if(data.projects.get(i).id.equals(target.id)) index=i; if(index<0){ if(replacement!=null) throw new IllegalStateException("项目已删除，请返回后重新添加。"); data.projects.add(target); } else data.projects.set(index,target); data.selected=target.id;
return;
    default:{

BooleanSupplier cancel = (BooleanSupplier) this.target;
AccountStore.StateEditor editor = (AccountStore.StateEditor) this.argument;
        // ensureActive runs before the wrapped editor, so the wrapped edit is skipped when it
        // throws.
        AccountStore.ensureActive(cancel);
editor.edit3(data);
return;}}}

    @Override
    public final void invoke(Object object) {
        // neither kind delivers anything to the receiver
    }
    @Override
    public final void onFailure(AccountStore service,Exception error) {switch (this.kind) {
    default:
MainActivity host=(MainActivity)this.target;
String key=(String)this.argument;
// An error ends this branch with no effect; only a result for the user id that is still current
// posts a clock-service refresh.
if(error!=null) {
return;
            }
            if (key.equals(AccountStore.currentUserId(host))) JalneviaClockService.postRefresh(host);
return;
    case 6:{

JalneviaClockService controller = (JalneviaClockService) this.target;
JalneviaClockService.StartRequest pending = (JalneviaClockService.StartRequest) this.argument;
        // Results that arrive after the service was destroyed or replaced as the static instance
        // are ignored.
        if (!controller.destroyed && JalneviaClockService.instance==controller) {
// failed is set whenever this result arrives, with error null on success; the loop below reads it
// as "this request's result is in".
pending.store = service; pending.error = error; pending.failed = true;
// Requests are finished only from the head of pendingStarts. Example: with the queue [A with
// result, B from an old session, C waiting], A is applied, B is dropped, and the loop stops at C
// until C's own result arrives.
while (true) {
if (controller.pendingStarts.isEmpty()) return;
                    JalneviaClockService.StartRequest next = controller.pendingStarts.peekFirst();
                    // A request is stale when its owner is no longer the current user id or the
                    // session generation has moved on since it was queued.
                    boolean current = next.owner.equals(AccountStore.currentUserId(controller)) && next.session == SessionManager.generation;
// Dropping the last stale request releases the handoff wake lock and stops the service for that
// start id, since no start is left to serve.
if (!current) { controller.pendingStarts.removeFirst(); if (controller.pendingStarts.isEmpty()) { JalneviaClockService.releaseHandoffWakeLock(); controller.stopSelf(next.startId); return; } continue; }
if (!next.failed) return; controller.pendingStarts.removeFirst();
// On a load error the message is stored for the timer UI and the request is skipped; the service
// stops with this start id only when nothing else is queued.
try { if(next.error!=null) {
TimerController.errorMessage = "计时数据读取失败，请检查存储后重试。";
if (!controller.pendingStarts.isEmpty()) continue; controller.stopSelf(next.startId); return;
                        }
                        controller.timerRepository=next.store; controller.sessionId=next.session;
        // The store and session are set before the settings load and the intent handling, so the
        // intent is handled against the newly loaded store.
        controller.reminderPlan = ClockSettingsStore.loadSettings(controller); controller.handleIntent(next.intent);
} finally { if (controller.pendingStarts.isEmpty()) JalneviaClockService.releaseHandoffWakeLock(); }
}
}
return;}}}

}
