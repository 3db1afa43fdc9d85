/*
 * Handles two click actions in one class, with mode deciding how the shared Object fields are
 * cast. Mode 0 validates a profile edit form. If it passes, it marks the dialog busy and starts a
 * background update carrying the nickname, the gender and the current profile revision. Mode 1
 * opens a single-choice filter dialog titled for charge details, and hands the selection arrays,
 * list, adapter and buttons to a FilterDialogClickListener.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONObject;

import app.util.MediaUtils;

public final class ProfileAndFilterClickHandler
        implements View.OnClickListener {
    public final Object context;
    public final Object state;
    public final Object container;
    public final Object argument;
    public final Object input;
    public final Object spinner;
    /**
     * A one-element array, so the same revision holder reaches ProfileUpdateTask. In mode 1 it
     * holds the long array passed in as ints.
     */
    public final long[] profileRevision;
    public final Object button;
    public final Object dismissAction;
    public final int mode;

    public ProfileAndFilterClickHandler(EditText nameInput, LinearLayout mask, Spinner genderSpinner, AppDialog dialog, MainActivity.Account channel, MainActivity activity, UiUpdateTask onSuccess, long[] profileRevision, boolean[] saving) {
        this.mode = 0;
        this.context = activity;
        this.state = saving;
        this.container = mask;
        this.argument = channel;
        this.input = nameInput;
        this.spinner = genderSpinner;
        this.profileRevision = profileRevision;
        this.button = dialog;
        this.dismissAction = onSuccess;
    }

    public ProfileAndFilterClickHandler(PaidChatPendingController context, String[] options, int[] filter, int[] options2, long[] ints, ArrayList charges, ListRowAdapter adapter, Button summaryButton, Button applyButton) {
        this.mode = 1;
        this.context = context;
        this.state = options;
        this.container = filter;
        this.argument = options2;
        this.profileRevision = ints;
        this.input = charges;
        this.spinner = adapter;
        this.button = summaryButton;
        this.dismissAction = applyButton;
    }

    public void onClick(View view) {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.context;
                boolean[] saving = (boolean[]) this.state;
                LinearLayout mask = (LinearLayout) this.container;
                MainActivity.Account channel = (MainActivity.Account) this.argument;
                EditText nameInput = (EditText)  this.input;
                Spinner genderSpinner = (Spinner)  this.spinner;
                long[] profileRevision = this.profileRevision;
                AppDialog dialog = (AppDialog)  this.button;
                Runnable onSuccess = (Runnable)  this.dismissAction;
                // Acts only when saving[0] is true, the mask's tag is not Boolean.TRUE and the
                // account is still current. Any other click is ignored silently.
                if (saving[0] && !Boolean.TRUE.equals(mask.getTag()) && activity.isAccountCurrent(channel)) {
                    String nickname = ai.onnxruntime.a_2.f(nameInput);
                    int spinnerSelection = genderSpinner.getSelectedItemPosition();
                    // Only spinner positions 1 to 3 map to GENDER_KEYS. Position 0 or any other
                    // position gives an empty gender.
                    String gender = spinnerSelection > 0 && spinnerSelection < 4 ? MediaUtils.GENDER_KEYS[spinnerSelection] : "";
                    // Only the nickname's lower bound is checked here, and a short name takes
                    // priority. For example, a one-character name with no gender shows the name
                    // message.
                    String message = nickname.length() < 2 ? "昵称须为2至120个字符。" : (gender.isEmpty() ? "请选择性别：男性、女性或保密。" : null);
                    if (message != null) {
                        activity.showMessageDialog("修改资料", message);
                        return;
                    }
                    JSONObject body = new JSONObject();
                    try {
                        body.put("nickname", nickname)
                                .put("gender", gender)
                                .put("profileRevision", profileRevision[0]);
                    } catch (Exception error) {
                        // If building the JSON fails, the click ends without marking the dialog
                        // busy.
                        return;
                    }
                    MainActivity.setDialogBusy(dialog, mask, true);
                    // onSuccess runs here, before the request starts, and is also passed to
                    // ProfileUpdateTask.
                    onSuccess.run();
                    // Uses the thread pool executor, so this task is not queued behind other
                    // AsyncTasks on the default serial executor.
                    new ProfileUpdateTask(activity, channel, body, dialog, mask, onSuccess, profileRevision, nickname).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
                return;
            }
            case 1: {
                PaidChatPendingController context = (PaidChatPendingController) this.context;
                String[] options = (String[]) this.state;
                int[] filter = (int[])  this.container;
                int[] optional = (int[])  this.argument;
                long[] ints = this.profileRevision;
                ArrayList charges = (ArrayList)this.input;
                ArrayAdapter adapter = (ArrayAdapter)  this.spinner;
                Button button = (Button)  this.button;
                Button applyButton = (Button)  this.dismissAction;
                // Preselects the index in filter[0] and closes on Cancel. The dismiss listener is
                // DismissAction mode 4 with applyButton.
                context.activity.dialogBuilder(context.activity).setTitle("明细筛选").setSingleChoiceItems(options, filter[0], new FilterDialogClickListener(filter, optional, ints, charges, adapter, button, applyButton, options)).setNegativeButton("取消", null).setOnDismissListener(new DismissAction(4, applyButton)).show();
            }
        }
    }

}
