/*
 * Handles one button click in one of four ways, chosen by kind. Kind 0 opens a VIP transfer dialog
 * for the selected account. Kind 1 opens a password reset form. Kind 2 gathers the checked songs
 * for a playlist picker, and any other kind opens a playlist-creation dialog. The host, data,
 * callback and extra fields are untyped and are cast per kind, so each creator must pass the
 * objects its kind expects. Each branch only builds views and wires them to other listeners.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

import tasks.PostRunnable;
import com.jalnevia.app.ErrorPost;

/** Click handlers for manager actions (VIP transfer, password reset) and playlist dialogs, selected by kind. */
public final class ActionClickListener6 implements View.OnClickListener {
    /**
     * Picks the branch in onClick: 0, 1 and 2 have their own cases, and every other value falls
     * into the playlist-creation branch.
     */
    public final int kind;
    public final Object host;
    public final Object data;
    public final Object callback;
    public final Object extra;

    public ActionClickListener6(Object host, Object data, Object callback, Object extra, int kind) {
        this.kind = kind;
        this.host = host;
        this.data = data;
        this.callback = callback;
        this.extra = extra;
    }

    /**
     * Takes callback and extra in swapped positions compared with the other constructor, so a
     * Runnable passed fourth still lands in the callback field.
     */
    public ActionClickListener6(Object host, Object data, Object extra, Runnable callback, int kind) {
        this.kind = kind;
        this.host = host;
        this.data = data;
        this.extra = extra;
        this.callback = callback;
    }

    @Override public final void onClick(View button) {
        switch (kind) {
            case 0: {
                MainActivity owner = (MainActivity) host;
                JSONObject[] selectedHolder = (JSONObject[]) data;
                Runnable onSuccess = (Runnable) callback;
                TextView status = (TextView) extra;
                String tag = MainActivity.TAG;
                owner.getClass();
                JSONObject selected = selectedHolder[0];
                PostRunnable target = new PostRunnable(onSuccess, status, 25);
                MainActivity.Account account = owner.currentAccount();
                // Journal key for this source account: the account prefix, then ":", then the
                // source id. For id 42 it is the prefix followed by ":42". A saved transfer is
                // looked up under it, and the key is handed to the query and confirm handlers.
                String pending = owner.accountPrefix() + ":" + selected.optLong("id");
                SharedPreferences journal = owner.getSharedPreferences("manager_vip_transfer", 0);
                LinearLayout p = owner.createFormLayout();
                owner.addLabel(p, "转出账号：" + selected.optString("nickname")
                                + "（" + selected.optString("phone") + "）");
                EditText phoneField = owner.addInput(p, "接收手机号", InputType.TYPE_CLASS_PHONE);
                Button queryB = owner.addButton(p, "查询");
                TextView recipient = owner.addStatusText(p);
                recipient.setFocusable(true); recipient.setContentDescription("接收方信息");
                Button confirmB = owner.addButton(p, "确认转移");
                AppDialog dialog = owner.showFormDialog("VIP转移", p, button, true);

                // These single-element arrays are mutable state shared by the reset runnable,
                // query action, query button, text watcher and confirm button. They hold the
                // looked-up recipient, a pending transfer session, and flags for a running query
                // and a closing dialog.
                JSONObject[] targetHolder = new JSONObject[]{null};
                JSONObject[] pendingSession = new JSONObject[]{null};
                boolean[] querying = new boolean[]{false};
                boolean[] closing = new boolean[]{false};
                AccountSelectionReset refreshUi = new AccountSelectionReset(owner, p, querying, closing, account,
                        phoneField, pendingSession, queryB, confirmB, targetHolder);
                VipTransferAction query = new VipTransferAction(
                        owner, p, account, querying, closing, phoneField, pendingSession,
                        selected, dialog, refreshUi, journal, pending, targetHolder, target,
                        recipient);
                queryB.setOnClickListener(new CopyClickListener(targetHolder, query, refreshUi, 0));
                phoneField.addTextChangedListener(new ClearOnEmptyTextWatcher(
                        pendingSession, targetHolder, recipient, refreshUi));
                confirmB.setOnClickListener(new DialogClickListener2(
                        owner, pendingSession, query, targetHolder, account, dialog, journal,
                        pending));

                try {
                    /* Resume a transfer recorded for this source account. */
                    String raw = journal.getString(pending, "");
                    if (!raw.isEmpty()) {
                        // The saved record becomes the pending session before its source id is
                        // checked. A mismatch, unparsable JSON or a missing sourceId all reach the
                        // catch, which marks the dialog as closing and shows a message.
                        JSONObject saved = new JSONObject(raw);
                        pendingSession[0] = saved;
                        if (saved.getLong("sourceId") != selected.getLong("id")) throw new IllegalStateException();
                        // A matching record is handled by posting ErrorPost with mode 7 to the
                        // main handler, so it runs after this click handler returns.
                        owner.mainHandler.post(new ErrorPost(owner, dialog, query, 7));
                    }
                } catch (Exception ex) { closing[0] = true; owner.showMessageDialog("VIP转移", "转移记录无法读取，请联系管理员核对。"); }
                // Runs after the journal check on both the normal and the failed path, so it sees
                // whatever pendingSession and closing now hold.
                refreshUi.run();
                break;
            }
            case 1: {
                MainActivity owner = (MainActivity) host;
                JSONObject[] selectedHolder = (JSONObject[]) data;
                MainActivity.DialogStuff reloadAccounts = (MainActivity.DialogStuff) extra;
                Runnable onSuccess = (Runnable) callback;
                String tag = MainActivity.TAG;
                owner.getClass();
                JSONObject sourceAccount = selectedHolder[0];
                LinearLayout p = owner.createFormLayout();
                owner.addLabel(p, "手机号：" + sourceAccount.optString("phone")
                                + "\n昵称：" + sourceAccount.optString("nickname"));
                EditText newPwd = owner.addInput(p, "新密码，至少6位",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                EditText confirmPwd = owner.addInput(p, "确认新密码",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                TextView reset = owner.addStatusText(p);
                Button confirm = owner.addButton(p, "重置密码");
                AppDialog dialog = owner.showFormDialog("重置密码", p, button, true);
                // Validation and the request are left to ResetPasswordClickListener; this branch
                // only builds the form.
                confirm.setOnClickListener(new ResetPasswordClickListener(
                        owner, newPwd, confirmPwd, reset, sourceAccount, confirm, dialog, p,
                        reloadAccounts, onSuccess));
                break;
            }
            case 2: {
                PlaylistApi owner = (PlaylistApi) host;
                AppDialog dialog = (AppDialog) data;
                ArrayList songs = (ArrayList) callback;
                boolean[] checks = (boolean[]) extra;
                // If the playlist host is no longer active, the song dialog is closed and nothing
                // is collected.
                if (!owner.isHostActive()) { dialog.dismiss(); return; }
                ArrayList selected = new ArrayList();
                // checks runs in step with songs and must be at least as long. With three songs
                // and checks {true,false,true}, songs 0 and 2 are picked.
                for (int i = 0; i < songs.size(); i++) {
                    if (checks[i]) {
                        selected.add((MainActivity.SongInfo) songs.get(i));
                    }
                }
                if (selected.isEmpty()) { TextSetter.showMessage(owner.context, "请先勾选要加入歌单的歌曲。");
                } else owner.showPlaylistPicker(null, new ArrayList(selected)); break;
            }
            default: {
                PlaylistApi owner = (PlaylistApi) host;
                AppDialog parent = (AppDialog) data;
                Runnable onCreated = (Runnable) callback;
                // While the parent dialog is listed as busy, a tap opens nothing.
                if (owner.busyDialogs.contains(parent)) return;
                ConditionalRunnable safeRefresh = new ConditionalRunnable(parent, onCreated, 0);
                Context ownerContext = owner.context;
                EditText name = new EditText(ownerContext);
                name.setHint("歌单名称");
                name.setContentDescription("歌单名称");
                name.setSingleLine(true);
                MainActivity.ActivityGate h = (MainActivity.ActivityGate) owner.host;
                h.applyStyle(name);
                TextView error = new TextView(ownerContext);
                h.applyStyle(error);
                LinearLayout form = new LinearLayout(ownerContext);
                form.setOrientation(LinearLayout.VERTICAL);
                // setPadding takes raw pixels, so these margins do not scale with screen density.
                form.setPadding(20, 12, 20, 12);
                h.applyStyle(form);
                form.addView(name);
                form.addView(error);
                AppDialog.Builder dialogBuilder = h.newDialogBuilder();
                dialogBuilder.title = "新建歌单";
                dialogBuilder.view = form;
                // The positive button starts with a null listener. Its real handler is attached
                // below through getButton, and only if the dialog is active.
                dialogBuilder.setButton(-1, "创建", null);
                AppDialog dialog = ai.onnxruntime.a_2.e(dialogBuilder, -2, "取消", null, dialogBuilder);
                // A random UUID without hyphens, 32 hex characters, made once per dialog. Every
                // tap of its create button therefore carries the same request id.
                String clientRequestId = UUID.randomUUID().toString().replace("-", "");
                owner.registerDialog(dialog);
                if (dialog.isActive()) {
                    Button create = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    create.setOnClickListener(new ActionClickListener7(
                            owner, name, dialog, error, create, clientRequestId, safeRefresh));
                }
                break;
            }
        }
    }
}
