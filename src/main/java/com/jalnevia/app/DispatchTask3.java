/*
 * Carries one of two deferred UI updates, chosen by kind: 0 applies a finished favorites request
 * to a FavoritesPanel, and any other kind applies a delayed seek from a ProgressSeekListener. Each
 * constructor packs its arguments into the same generic fields, and run casts them back according
 * to kind. The fields therefore mean different things for each kind. Each branch applies its
 * update only after checking that the captured values still match the current state.
 */
package com.jalnevia.app;

import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DispatchTask3 implements Runnable {
    public final int kind;
    public final Object source;
    public final Object extra;
    /**
     * For kind 0, index is the panel's request counter and mode is the favorites category. For
     * kind 1, index is the seek id and mode is the target position in milliseconds.
     */
    public final int index;
    public final Object payload;
    public final Object payload2;
    public final int mode;

    /**
     * error is null on success, and then r must hold a favorites array. request is later compared
     * with the panel's pendingAction by reference.
     */
    public DispatchTask3(FavoritesPanel source, int index, int mode, Exception error, JSONObject r, JSONObject request) {
        this.kind = 0;
        this.source = source;
        this.index = index;
        this.mode = mode;
        this.extra = error;
        this.payload = r;
        this.payload2 = request;
    }

    public DispatchTask3(ProgressSeekListener source, SeekBar seekBar, int seekId, MainActivity.SongInfo song, MainActivity.Account account, int positionMs) {
        this.kind = 1;
        this.source = source;
        this.extra = seekBar;
        this.index = seekId;
        this.payload = song;
        this.payload2 = account;
        this.mode = positionMs;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int mode = this.mode;
        // success holds index: the request counter for kind 0 and the playback serial for kind 1.
        int success = this.index;
        Object payload2 = this.payload2;
        Object payload = this.payload;
        Object extra = this.extra;
        Object source = this.source;
        switch (kind) {
            case 0:
                FavoritesPanel panel = (FavoritesPanel)source;
                Exception exception = (Exception)extra;
                final JSONObject jsonObject = (JSONObject)payload;
                final JSONObject request = (JSONObject)payload2;
                // Applied only if no newer request was issued, the category is unchanged, and both
                // host and dialog are active. Otherwise the task does nothing and the controls
                // keep their current state.
                if (success == panel.requestCounter && mode == panel.state.type && ((MainActivity.ActivityGate)panel.host).isActive() && panel.dialog.isActive()) {
                    // Busy flags are cleared and the controls re-enabled before parsing, so they
                    // recover even when parsing fails below.
                    panel.syncing = false;
                    panel.adding = false;
                    panel.typeButton.setEnabled(true);
                    panel.refreshButton.setEnabled(true);
                    ListView listView = panel.listView;
                    listView.setEnabled(true);
                    String text;
                    if (exception != null) {
                        text = "\u6536\u85cf\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff1a" + exception.getMessage();
                    }
                    else {
                        try {
                            // Rows go into fresh lists and are copied into panel.items only after
                            // the whole array has parsed. A parse exception therefore leaves the
                            // old items and adapter in place.
                            final ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                            final ArrayList<String> list2 = new ArrayList<String>();
                            final JSONArray jsonArray = jsonObject.getJSONArray("favorites");
                            for (int subSuccess1 = 0; subSuccess1 < jsonArray.length(); ++subSuccess1) {
                                final JSONObject jsonObject2 = jsonArray.getJSONObject(subSuccess1);
                                // Category 0 takes every entry as a video. Other categories take
                                // album entries and filter them by source.
                                if (mode == 0) {
                                    final JSONObject requireDetailInfo = VideoUrlUtil.requireDetailInfo(jsonObject2.getJSONObject("video"));
                                    list.add(jsonObject2);
                                    final StringBuilder sb = new StringBuilder();
                                    sb.append(requireDetailInfo.getString("title")).append("\uff0c").append(VideoUrlUtil.sourceLabel(requireDetailInfo));
                                    list2.add(sb.toString());
                                }
                                else {
                                    final MainActivity.SongInfo parseSong = SongJsonMapper.parseSong(jsonObject2.getJSONObject("album"));
                                    int n;
                                    // Albums from these five sources count as category 2 and all
                                    // others as category 1. Only entries matching mode are kept;
                                    // for example, source "tuu" with mode 1 is skipped.
                                    if (Arrays.asList("lanren", "tuu", "fanqie", "qt", "xmla").contains(parseSong.source)) {
                                        n = 2;
                                    }
                                    else {
                                        n = 1;
                                    }
                                    if (n == mode) {
                                        list.add(jsonObject2);
                                        final StringBuilder sb2 = new StringBuilder();
                                        sb2.append(parseSong.title).append("\uff0c").append(parseSong.author).append("\uff0c").append(CryptoUtil.sourceDisplayName(parseSong.source));
                                        list2.add(sb2.toString());
                                    }
                                }
                            }
                            panel.items.clear();
                            panel.items.addAll(list);
                            MainActivity.ActivityGate host = (MainActivity.ActivityGate)panel.host;
                            String tag = MainActivity.TAG;
                            final MainActivity activity = host.getActivity();
                            final ListRowAdapter listAdapter = new ListRowAdapter(activity, activity, list2, false);
                            listView.setAdapter(listAdapter);
                            int position = 0;
                            // The loop keeps the last row whose key equals the key saved for this
                            // category, and falls back to row 0 when none match.
                            for (int n2 = 0; n2 < panel.items.size(); ++n2) {
                                if (panel.state.keys[mode].equals(((JSONObject)panel.items.get(n2)).optString("key"))) {
                                    position = n2;
                                }
                            }
                            // Selection is restored only when there are rows, and focus moves only
                            // if restoreSelection was set. That flag is cleared afterwards even
                            // for an empty list.
                            if (!panel.items.isEmpty()) {
                                if (panel.restoreSelection) {
                                    ((MainActivity.ActivityGate)panel.host).focusItem(listView, position);
                                }
                                listView.setSelectionFromTop(position, panel.state.offsets[mode]);
                            }
                            panel.restoreSelection = false;
                            // pendingAction is cleared only when this response belongs to it, so a
                            // newer pending action survives.
                            if (request == panel.pendingAction) {
                                panel.pendingAction = null;
                            }
                            String t;
                            // A reply with an added field chooses between the two add messages.
                            // Otherwise the message reports either an empty category or the item
                            // count.
                            if (jsonObject.has("added")) {
                                if (jsonObject.optBoolean("added")) {
                                    t = "\u5df2\u6dfb\u52a0\u5230\u6536\u85cf\u3002";
                                }
                                else {
                                    t = "\u5df2\u7ecf\u6536\u85cf\u3002";
                                }
                            }
                            else if (panel.items.isEmpty()) {
                                t = "\u8fd8\u6ca1\u6709" + FavoritesPanel.categoryNames[mode] + "\u6536\u85cf\u3002";
                            }
                            else {
                                t = "\u5171" + panel.items.size() + "\u9879\u6536\u85cf\uff0c\u70b9\u51fb\u6253\u5f00\uff0c\u957f\u6309\u53ef\u5220\u9664\u6536\u85cf\u3002";
                            }
                            TextSetter.setTextIfChanged(panel.statusView, t);
                            // The early return keeps the error text below from replacing the
                            // success message.
                            return;
                        }
                        catch (Exception ex) {
                            text = "\u6536\u85cf\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff0c\u539f\u6536\u85cf\u5df2\u4fdd\u7559\u3002";
                        }
                    }
                    // Reached for a request error or a parse failure. In both cases the list and
                    // items keep their previous content.
                    TextSetter.setTextIfChanged(panel.statusView, text);
                    return;
                }
                break;
            default:
                ProgressSeekListener listener = (ProgressSeekListener)source;
                SeekBar seekBar = (SeekBar)extra;
                MainActivity.SongInfo songInfo = (MainActivity.SongInfo)payload;
                MainActivity.Account account = (MainActivity.Account)payload2;
                // The pending seek is cleared and the bar unlocked before the checks, so a dropped
                // seek does not leave the bar locked.
                listener.pendingSeek = null;
                ((AccessibleSeekBar)seekBar).interactionLocked = false;
                MainActivity activity = listener.activity;
                // The seek runs only if this bar is still the progress bar, playback mode is 12,
                // the activity is not finishing, and the serial, song and account all match the
                // values captured when the seek was scheduled.
                if (seekBar == activity.progressBar && activity.playbackMode == 12 && !activity.isFinishing() && success == activity.playbackSerial && songInfo == activity.currentSong && activity.isAccountCurrent(account)) {
                    activity.seekTo(mode, false);
                }
                break;
        }
    }
}
