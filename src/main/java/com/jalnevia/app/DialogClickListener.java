package com.jalnevia.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;
import java.util.function.BooleanSupplier;

/**
 * Click handler for two dialogs: saving the intro/outro skip lengths of the
 * playing audio after validating them against its duration, and cancelling a
 * running download.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner, state, extra, extra2;
    public final Serializable data;
    public final TextView messageView;

    /**
     * Builds the listener for the "save intro/outro" button.
     * @param a       the activity, used to check its state and show the saved message
     * @param dialog  the dialog that owns the view (dismissed when done)
     * @param target  checked against the activity's current target
     * @param key     the audio key the skip range is saved for; must match the playing one
     * @param inputs  the intro and outro edit boxes (index 0 = intro, 1 = outro), in seconds
     * @param message the in-dialog message view that shows validation feedback
     */
    public DialogClickListener(MainActivity a, AppDialog dialog, String target, String key,
                               EditText[] inputs, TextView message) {
        kind = 0;
        owner = a;
        state = dialog;
        data = target;
        extra = key;
        extra2 = inputs;
        messageView = message;
    }

    /**
     * The arrays are shared with the download code, which sets processing[0] and cancelToken[0]
     * while a download runs.
     */
    public DialogClickListener(DialogState state,
                               boolean[] processing,
                               OcrModelManager.CancelToken[] cancelToken,
                               Button cancel,
                               TextView message,
                               AlertDialog dlg) {
        this.kind = 1;
        this.owner = state;
        this.state = processing;
        this.data = cancelToken;
        this.extra = cancel;
        this.messageView = message;
        this.extra2 = dlg;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                MainActivity a = (MainActivity) owner;
                AppDialog dialog = (AppDialog) state;
                String target = (String) data;
                String key = (String) extra;
                EditText[] inputs = (EditText[]) extra2;
                TextView message = messageView;
                PlaybackKeepAliveService service = PlaybackKeepAliveService.instance;
                // The dialog is dismissed without saving if it is no longer the current one, if
                // the screen or target changed, or if different audio is now playing. This keeps
                // the range from being stored under the wrong key.
                if (!dialog.isActive() || a.dialogStack.top() != dialog
                        || !target.equals(a.currentStreamKey) || a.playbackMode != 12
                        || !key.equals(service == null ? "" : service.currentKey)) {
                    dialog.dismiss();
                    return;
                }
                try {
                    int intro = Integer.parseInt(inputs[0].getText().toString().trim());
                    int outro = Integer.parseInt(inputs[1].getText().toString().trim());
                    // Each length must be 0 to 3600 seconds. A non-number throws
                    // NumberFormatException, which is an IllegalArgumentException, so it gets the
                    // same message.
                    if (intro < 0 || outro < 0 || intro > 3600 || outro > 3600) throw new IllegalArgumentException();
                    int duration = PlaybackKeepAliveService.currentDurationMs();
                    // The sum is multiplied as a long. For example, 30 s + 40 s = 70000 ms, which
                    // must be less than the duration. An unknown duration (0 or less) skips this
                    // check.
                    if (duration > 0 && (intro + outro) * 1000L >= duration) {
                        message.setText("片头与片尾的跳过时长合计必须小于当前音频总时长。");
                        return;
                    }
                    // Stored in milliseconds. The largest value, 3600 × 1000 = 3,600,000, fits in
                    // an int.
                    SkipSettings.saveSkipRange(a, key, intro * 1000, outro * 1000);
                    PlaybackKeepAliveService s = PlaybackKeepAliveService.instance;
                    // The new range is applied on the service's own handler thread, for the same
                    // key.
                    if (s != null) s.handler.post(new TaskDispatchRunnable2(s, key, 2));
                    dialog.dismiss();
                    a.showMessage("片头片尾已保存。");
                } catch (IllegalArgumentException ex) {
                    message.setText("请输入0至3600之间的整数秒数。");
                }
                break;
            }
            default: {
                BooleanSupplier active = (BooleanSupplier) owner;
                boolean[] processing = (boolean[]) state;
                OcrModelManager.CancelToken[] cancel = (OcrModelManager.CancelToken[]) data;
                Button button = (Button) extra;
                TextView message = messageView;
                AlertDialog dlg = (AlertDialog) extra2;
                if (!active.getAsBoolean()) return;
                // A click during a download only cancels it: the flag is set, the in-flight
                // request is cancelled and the button is disabled. The dialog stays open. Once
                // nothing is processing, a click closes the dialog.
                if (processing[0] && cancel[0] != null) {
                    cancel[0].cancelled.set(true);
                    okhttp3.Call handle = cancel[0].call;
                    if (handle != null) handle.cancel();
                    button.setEnabled(false);
                    TextSetter.setTextIfChanged(message, "正在取消下载…");
                    break;
                }
                dlg.dismiss();
                break;
            }
        }
    }
}
