/*
 * One click listener serves five controls, with `action` choosing the branch and `payload` cast to
 * the type that branch expects. Branch 0 starts a beta update check on a new thread. Branch 1
 * checks a top-up amount and sends a preview request. Branch 2 shows a permission panel status.
 * Branch 3 starts or finishes a song-recognition recording. Any other value sends "confirm" to a
 * board's command sink. A payload that does not match its action code throws ClassCastException
 * when clicked.
 */
package com.jalnevia.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import app.callback.PreviewCallback;

import org.json.JSONObject;

public final class ActionClickListener implements View.OnClickListener {

    /**
     * Selects the switch branch, and each value fixes the payload class: 0 BetaUpdater, 1
     * LotteryPanel, 2 PermissionPanel, 3 SongRecognitionActivity, anything else
     * BoardGestureHandler.
     */
    public final int action;

    public final Object payload;

    public ActionClickListener(int action, Object payload) {
        this.action = action;
        this.payload = payload;
    }

    @Override
    public void onClick(View v) {

        switch (action) {

            case 0: {
                BetaUpdater owner = (BetaUpdater) payload;
                // pendingDismiss is set before the thread starts, so a second click during a
                // running check returns here instead of starting another.
                if (owner.pendingDismiss) return;
                if (owner.isAvailable()) {
                    owner.pendingDismiss = true;
                    // The cancelled flag is cleared before the new check starts and the button is
                    // disabled for its duration.
                    owner.cancelled.set(false);
                    owner.button.setEnabled(false);
                    // UpdateFailureTask runs with mode 1 on a separate thread named "beta-check",
                    // off the click thread.
                    new Thread(new UpdateFailureTask(owner, 1), "beta-check").start();
                }
                return;
            }
            case 1:{
                MainActivity.LotteryPanel owner = (MainActivity.LotteryPanel) payload;
                TextView drawStatus = owner.statusView;
                try {
                    // Nothing happens while a request is busy or when no user is loaded.
                    if (owner.isBusy() || owner.user == null) return;
                    String raw = owner.amountInput.getText().toString();
                    String trimmed = raw == null ? "" : raw.trim();
                    // The pattern accepts only two or three digits and the range check then
                    // narrows them: "5" and "1000" fail the pattern, "005" parses to 5 and "150"
                    // fails the range, while "10" through "100" pass.
                    if (!trimmed.matches("[0-9]{2,3}")) throw new IllegalArgumentException("请输入10至100整数元。");
                    int amount = Integer.parseInt(trimmed);
                    if (amount < 10 || amount > 100) throw new IllegalArgumentException("请输入10至100整数元。");
                    // The user is re-read as JSON from its string form; getLong throws if userId
                    // is missing, and every exception in this block ends in the same status
                    // message shown by the catch.
                    JSONObject device = new JSONObject(owner.user.toString());
                    String key = owner.sessionToken;
                    // The request carries userId, the session token and the flag true, then action
                    // "topup" and the whole-yuan amount.
                    JSONObject body = MainActivity.ApiClient.newRequestBody(device.getLong("userId"), key, true).put("action", "topup").put("amountYuan", amount);
                    // PreviewCallback receives the panel, the parsed user JSON and the amount to
                    // handle the response.
                    owner.sendRequest(owner.submitButton, owner.loadingView, drawStatus, "preview", body, new PreviewCallback(owner, device, amount));
                } catch (Exception ignored) { MainActivity.showStatus(owner.activity, drawStatus, "请输入10至100之间的整数元金额。");
                }
                return;
            }
            case 2:{((PermissionPanel) payload).showStatus(9);
                return;
            }
             case 3: {
                SongRecognitionActivity activity = (SongRecognitionActivity) payload;
                SongRecognizer.Session state = activity.recognitionSession;
                // State 1 means recording, so a click finishes it; a start is allowed only from
                // state 0 while the activity is resumed.
                boolean recording = state.state == 1;
                if (recording) {
                    activity.finishRecording();
                } else {
                    if (!activity.resumed
                            || state.state != 0) return;

                    // Without RECORD_AUDIO this click only requests it with request code 1 and
                    // starts nothing.
                    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                1
                        );
                        return;
                    }

                    // Enter the preparing phase and take a new token before the prompt sound plays.
                    if (state.state != 0) return;
                    state.state = 3;
                    // requestId is pre-incremented, so each start gets a new token that is passed
                    // to RecognitionTask.
                    int token = ++state.requestId;
                    // A negative token, reached only after the counter wraps past
                    // Integer.MAX_VALUE, stops the start here.
                    if (token < 0) return;

                    // Earlier results are cleared and the start button is disabled while cancel
                    // stays enabled during the preparing phase.
                    activity.resultAdapter.clear();
                    activity.statusText.setText("提示音播放后开始录音。");
                    activity.startButton.setText("准备录音…");
                    activity.startButton.setEnabled(false);
                    activity.cancelButton.setText("取消录音");
                    activity.cancelButton.setEnabled(true);

                    // playSound receives the prompt sound resource and a RecognitionTask holding
                    // this token and mode 0.
                    activity.playSound(R.raw.asr_audio, new RecognitionTask(activity, token
                            , 0));
                }
                return;
            }
            // Every unlisted action code lands here.
            default:
                    ((BoardGestureHandler) payload).commandSink.accept("confirm");
                    return;
        }
    }
}
