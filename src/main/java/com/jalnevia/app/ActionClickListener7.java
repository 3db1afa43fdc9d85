/*
 * One click listener serves three actions, chosen by which constructor built it. Each constructor
 * stores its arguments in the shared Object fields and sets kind, and onClick casts the fields
 * back according to kind. Kind 0 hands the first JSON object to MainActivity.confirmUserAction
 * along with a UiUpdateTask. Kind 1 checks a typed name and posts it through
 * PlaylistApi.startSync. Any other kind flips the speech_enabled preference on
 * IoExecutor.executor.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callback.DispatchRunnable;
import app.callbacks.ActionCallback;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

// kind 0: cancel a user's VIP; kind 1: create a playlist; kind 2: toggle speech output.
public final class ActionClickListener7 implements View.OnClickListener {

    /**
     * Only 0 and 1 have their own case; the third constructor's 2 reaches the default branch, so
     * any other value would take that path too.
     */
    public final int kind;
    /**
     * The same fields hold different types per kind, and the casts in onClick must mirror each
     * constructor's assignments. For example, target is a MainActivity for kinds 0 and 2 but a
     * PlaylistApi for kind 1.
     */
    public final Object target;
    public final Object payload;
    public final Object state;
    public final Object extra;
    public final Object argument;
    public final Runnable callback;
    public final TextView view;

        /**
         * payload is an array, so the user object is read from it at click time, not at
         * construction.
         */
        public ActionClickListener7(MainActivity a, JSONObject[] s, AppDialog d, LinearLayout o, TextView t, MainActivity.DialogStuff h, DispatchRunnable r) {
            this.kind = 0;
            this.target = a;
            this.payload = s;
            this.state = d;
            this.extra = o;
            this.view = t;
            this.argument = h;
            this.callback = r;
        }
        public ActionClickListener7(PlaylistApi a, EditText n, AppDialog d, TextView s, Button c, String i, Runnable r) {
            this.kind = 1;
            this.target = a;
            this.payload = n;
            this.state = d;
            this.view = s;
            this.extra = c;
            this.argument = i;
            this.callback = r;
        }
        /**
         * b is a one-element busy flag shared with the SpeechToggleRunnable started on click.
         */
        public ActionClickListener7(BooleanSupplier s, boolean[] b, SpeechEngine y, Button t, Button c, MainActivity a, DispatchRunnable r) {
            this.kind = 2;
            this.payload = s;
            this.state = b;
            this.extra = y;
            this.view = t;
            this.argument = c;
            this.target = a;
            this.callback = r;
        }

                @Override
                public final void onClick(View v) {
        switch (kind) {
            case 0: {
                MainActivity a = (MainActivity) target;
                JSONObject[] s = (JSONObject[]) payload;
                AppDialog d = (AppDialog) state;
                LinearLayout o = (LinearLayout) extra;
                TextView t = view;
                MainActivity.DialogStuff h = (MainActivity.DialogStuff) argument;
                Runnable r = callback;
                // This local shadows the target field; from here on, target means the selected
                // user object s[0].
                JSONObject target = s[0];
                            a.confirmUserAction(target, "取消VIP", "立即清除该用户的会员资格。", v, new UiUpdateTask(a, target, d, o, t, h, r, 3));
                break;
            }
            case 1: {
                PlaylistApi a = (PlaylistApi) target;
                EditText n = (EditText) payload;
                AppDialog d = (AppDialog) state;
                TextView s = view;
                Button c = (Button) extra;
                String id = (String) argument;
                Runnable r = callback;
                // Trimming makes a whitespace-only name count as empty.
                String name = n.getText().toString().trim();
                            // An empty name puts the error on the field and sends no request.
                            if (name.isEmpty()) { n.setError("请输入歌单名称"); return; }
                            try {
                                // Building the JSONObject can throw, and startSync sits in the
                                // same try. Any exception from either shows the failure text in s
                                // instead of a request going out.
                                a.startSync(d, s, c, "POST", "/api/my-playlists", new JSONObject().put("id", id).put("name", name), new ActionCallback(d, r, 19));
                            } catch (Exception ignored) { TextSetter.setTextIfChanged(s, "歌曲信息无效，无法创建。"); }
                break;
            }
            default: {
                BooleanSupplier s = (BooleanSupplier) payload;
                boolean[] b = (boolean[]) state;
                SpeechEngine y = (SpeechEngine) extra;
                Button t = (Button) view;
                Button c = (Button) argument;
                MainActivity a = (MainActivity) target;
                Runnable r = callback;
                            // Nothing happens when the supplier reports false or a toggle is still
                            // running (b[0] true), so fast repeat clicks cannot start a second
                            // toggle.
                            if (!s.getAsBoolean() || b[0]) {
                                return;
                            }

                            // An unset preference counts as enabled, so the first toggle turns
                            // speech off.
                            boolean currentEnabled = y.prefs.getBoolean("speech_enabled", true);
                            boolean targetEnabled = !currentEnabled;
                            // The busy flag is set and both buttons are disabled before work is
                            // queued, so the UI is locked before the background task can run.
                            b[0] = true;
                            t.setEnabled(false);
                            c.setEnabled(false);
                            IoExecutor.executor.execute(new SpeechToggleRunnable(s, y, targetEnabled, currentEnabled, b, a, r, t));
                break;
            }
                    }
                }
}
