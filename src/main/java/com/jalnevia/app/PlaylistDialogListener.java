/*
 * Dialog click handler with two modes chosen by the constructor. Kind 0 builds a transfer request
 * from the playlist, saves it in SharedPreferences under recordKey, stores it in request[0] and
 * reports true to onDone, but only while the account and the top dialog are still current. Kind 1
 * acts on a playlist menu choice: 0 renames, 1 deletes, 2 opens a multi-select batch delete, 3
 * shares, and other values reorder. The generic Object fields are reused per mode and cast back in
 * onClick, so each constructor must pair with its branch.
 */
package com.jalnevia.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callbacks.MultiCallback;
import app.util.MediaUtils;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaylistDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object callback;
    public final AppDialog dialog;
    public final JSONObject playlist;
    public final Object view;
    public final Object button;
    public final Object items;
    /**
     * Generic slots: kind 0 keeps prefs in view, recordKey in button, the request array in items
     * and onDone in data. Kind 1 keeps status, backButton, sources and selectedId in the same
     * slots.
     */
    public final Object data;
    public PlaylistDialogListener(MainActivity activity, MainActivity.Account account, AppDialog alert, JSONObject data1, SharedPreferences prefs, 
        String recordKey, JSONObject[] request, Consumer onDone) {
        kind = 0; owner = activity; callback = account; dialog = alert; playlist = data1; view = prefs; button = recordKey; items = request; data = onDone;
    }
    public PlaylistDialogListener(PlaylistApi sync, JSONObject data1, Runnable onSuccess, AppDialog alert, TextView status, Button backButton, ArrayList<JSONObject> sources, long[] selectedId) {
        kind = 1; owner = sync; playlist = data1; callback = onSuccess; dialog = alert; view = status; button = backButton; items = sources; data = selectedId;
    }
    @Override public final void onClick(DialogInterface d, int which) { 
        switch(kind) {
            case 0: { MainActivity activity = (MainActivity)this.owner;
        String tag = MainActivity.TAG; MainActivity.Account account = (MainActivity.Account)this.callback;
        // Ignores the click after the account changes or while another dialog is on top, so a
        // stale dialog cannot write a transfer record.
        if (!activity.isAccountCurrent(account) || activity.dialogStack.top() != this.dialog) return;
        try {
            JSONObject request = MediaUtils.buildTransferRequest(this.playlist);
            // commit writes synchronously and a false result becomes an error, so onDone only
            // hears success once the record is stored.
            if (!((SharedPreferences)this.view).edit().putString((String)this.button, request.toString()).commit()) throw new IllegalStateException("转移记录保存失败，请重试。");
            ((JSONObject[])this.items)[0] = request; ((Consumer<Boolean>)this.data).accept(true);
        } catch (Exception error) { activity.showMessageDialog("VIP转移", MainActivity.orDefault(error.getMessage(), "转移准备失败。")); }
        break; }
            default: { PlaylistApi sync = (PlaylistApi)this.owner;
        Runnable callback = (Runnable)this.callback; AppDialog dialog = this.dialog;
        TextView status = (TextView)this.view; Button backButton = (Button)this.button; ArrayList<JSONObject> sources = (ArrayList<JSONObject>)this.items; long[] selectedId = (long[])this.data;
        MainActivity.PlaylistHost host = (MainActivity.PlaylistHost) sync.host;
        // Menu choices are ignored unless the host is resumed.
        if (!host.isResumed()) return;
        if (which == 0) {
            Context context = sync.context;
            EditText input = new EditText(context);
            input.setText(playlist.optString("name"));
            input.setSingleLine(true);
            input.setContentDescription("歌单名称");
            host.attachView(input);
            TextView message = new TextView(context);
            host.attachView(message);
            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            host.attachView(panel);
            panel.addView(input);
            panel.addView(message);
            AppDialog.Builder builder = host.newDialogBuilder();
            builder.title = "重命名歌单";
            builder.view = panel;
            // The positive button is created without a listener and wired after registration, so
            // its click goes to PlaylistRenameClickListener instead of a builder listener.
            builder.setButton(-1, "保存", null);
            AppDialog alert = ai.onnxruntime.a_2.e(builder, -2, "取消", null, builder);
            sync.registerDialog(alert);
            // If registering did not leave the dialog active, no button is wired.
            if (!alert.isActive()) return;
            Button okButton = alert.getButton(-1);
            okButton.setOnClickListener(new PlaylistRenameClickListener(sync, input, alert, message, okButton, playlist, callback));
        } else if (which == 1) {
            sync.showDeleteDialog(dialog, status, backButton, new JSONArray().put(playlist.optString("id")), playlist.optString("name"), callback);
        } else if (which == 2) {
            // Copies sources so the names and checked arrays stay index-aligned with the list the
            // batch dialog works on.
            ArrayList<JSONObject> playlists = new ArrayList<>(sources);
            String[] names = new String[playlists.size()];
            for (int i = 0; i < playlists.size(); i++) names[i] = playlists.get(i).optString("name");
            boolean[] checked = new boolean[playlists.size()];
            AppDialog.Builder builder = host.newDialogBuilder();
            builder.title = "批量操作，选择歌单";
            builder.setItems(names, checked, new MultiChoiceListener(checked));
            builder.setButton(-1, "删除选中", null);
            builder.setButton(-3, "全选", null);
            AppDialog multiDialog = ai.onnxruntime.a_2.e(builder, -2, "取消", null, builder);
            sync.registerDialog(multiDialog);
            if (multiDialog.isActive()) {
                Button neutralButton = multiDialog.getButton(-3);
                neutralButton.setOnClickListener(new SelectAllClickListener(checked, multiDialog, 1));
                Button positiveButton = multiDialog.getButton(-1);
                // The delete button receives the copied playlists together with the parallel
                // checked flags and names, so it can act on the selected entries.
                positiveButton.setOnClickListener(new ClickHandler(sync, playlists, checked, names, multiDialog, dialog, status, backButton, callback));
            }
        } else if (which == 3) {
            try {
                // Sharing is a POST of {"action":"share"} to the playlist's path. A JSON or
                // request error only updates the status text.
                sync.startSync(dialog, status, backButton, "POST", "/api/my-playlists/" + playlist.optString("id"), new JSONObject().put("action", "share"), new MultiCallback(sync, status, 18));
            } catch (Exception error) {
                TextSetter.setTextIfChanged(status, "无法分享，请重试。");
            }
        } else {
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            for (JSONObject item : sources) {
                ids.add(item.optString("id"));
                names.add(item.optString("name"));
            }
            // The reorder dialog gets parallel name and id lists, with selectedId[0] as the
            // current selection.
            sync.showReorderDialog("", names, ids, selectedId[0], 0, new ConditionalRunnable(dialog, callback, 1));
        }
        break; }
        }
    }
}
