package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// mode 0=会员操作确认，mode 1=删除所选歌单
public final class ClickHandler implements View.OnClickListener {
    /**
     * Fields are typed Object and cast per mode; the constructor used fixes both the mode and the
     * real types.
     */
    public final int mode;
    public final Object owner;
    public final Object source;
    public final Object input;
    public final TextView messageView;
    public final Object extra;
    public final AppDialog dialog;
    public final Object secondary;
    public final Object holder;
    public final Runnable onDone;
    public ClickHandler(MainActivity owner, Spinner source, EditText input, TextView messageView,
                 JSONObject extra, AppDialog dialog, LinearLayout secondary,
                 MainActivity.DialogStuff holder, Runnable onDone) {
        mode = 0;
        this.owner = owner;
        this.source = source;
        this.input = input;
        this.messageView = messageView;
        this.extra = extra;
        this.dialog = dialog;
        this.secondary = secondary;
        this.holder = holder;
        this.onDone = onDone;
    }
    public ClickHandler(PlaylistApi owner, ArrayList<JSONObject> source, boolean[] input,
                 String[] extra, AppDialog dialog, AppDialog secondary,
                 TextView messageView, Button holder, Runnable onDone) {
        mode = 1;
        this.owner = owner;
        this.source = source;
        this.input = input;
        this.extra = extra;
        this.dialog = dialog;
        this.secondary = secondary;
        this.messageView = messageView;
        this.holder = holder;
        this.onDone = onDone;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                Spinner planSpinner = (Spinner) source;
                EditText customDaysInput = (EditText) input;
                JSONObject target = (JSONObject) extra;
                LinearLayout progressLayout = (LinearLayout) secondary;
                int position = planSpinner.getSelectedItemPosition();
                // Positions outside 0 to 19, such as -1 for no selection, fall back to the first
                // plan.
                MainActivity.VipPlan plan = MainActivity.vipPlans()[position >= 0 && position < 20 ? position : 0];
                String customText = customDaysInput.getText().toString();
                String customText2 = customText == null ? "" : customText.trim();
                // Any non-blank custom text overrides the spinner; text that does not parse leaves
                // plan null.
                if (customText2.length() != 0) {
                    plan = null;
                    try {
                        int days = Integer.parseInt(customText2);
                        // Only 1 to 3650 days is accepted; "0", "4000" and "abc" all lead to the
                        // message below.
                        if (days >= 1 && days <= 3650) {
                            plan = new MainActivity.VipPlan("自定义" + days + "天", "extend", days);
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (plan == null) {
                    UiHelper.setTextIfChanged(messageView, "自定义天数请输入1到3650之间的数字。");
                    break;
                }
                try {
                    String phone = target.optString("phone");
                    // optLong gives 0 when the target has no id.
                    JSONObject body = MainActivity.Requests.buildParams(target.optLong("id"), phone, true);
                    body.put("action", plan.action);
                    body.put("days", plan.days);
                    activity.postRequest(dialog, progressLayout, messageView, "users/vip", body,
                            new ActionHandler(activity, (MainActivity.DialogStuff) holder, target, dialog), onDone, target);
                } catch (Exception error) {
                    MainActivity.hideProgress(progressLayout);
                    onDone.run();
                    UiHelper.setTextIfChanged(messageView, MainActivity.orDefault(error.getMessage(), "目标无效，请重新查询。"));
                }
                break;
            }
            default: {
                PlaylistApi api = (PlaylistApi) owner;
                ArrayList<JSONObject> sources = (ArrayList<JSONObject>) source;
                boolean[] selected = (boolean[]) input;
                String[] labels = (String[]) extra;
                AppDialog parent = (AppDialog) secondary;
                TextView targetText = messageView;
                Button confirmButton = (Button) holder;
                Runnable onDeleted = onDone;
                JSONArray selectedIds = new JSONArray();
                StringBuilder selectedNames = new StringBuilder();
                // selected and labels must be at least as long as sources.
                for (int i = 0; i < sources.size(); i++) {
                    if (selected[i]) {
                        selectedIds.put(sources.get(i).optString("id"));
                        selectedNames.append(labels[i]).append('\n');
                    }
                }
                // With nothing selected, the picker stays open.
                if (selectedIds.length() == 0) {
                    UiHelper.showMessage(api.context, "请先选择歌单");
                    return;
                }
                // The picker closes before the delete confirmation opens.
                dialog.dismiss();
                api.showDeleteDialog(parent, targetText, confirmButton, selectedIds,
                        selectedNames.toString(), onDeleted);
                break;
            }
        }
    }
}
