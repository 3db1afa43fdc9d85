/*
 * Handles clicks for several unrelated controls, choosing behaviour by the kind code and casting
 * the three stored objects to the types that kind expects. The two constructors differ in argument
 * order, so each kind must be built with matching object types or onClick throws
 * ClassCastException. The kinds cover opening or copying a link, clearing live history, forwarding
 * a JSON request, toggling the twelve-hour clock, opening a playlist import dialog, picking from
 * an option list and picking the video playback mode.
 */
package com.jalnevia.app;

import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.json.JSONObject;

public final class CheckBoxClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Object extra;

    public CheckBoxClickListener(MainActivity activity, Object o, Object o1, int i) {
        kind = i;
        owner = activity;
        payload = o;
        extra = o1;
    }

    /**
     * Here the owner is the second argument and may be any type, as kind 4 passes an AppDialog;
     * payload is the first argument.
     */
    public CheckBoxClickListener(Object o, Object o1, Object o2, int i) {
        kind = i;
        payload = o;
        owner = o1;
        extra = o2;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                LinkUtil.LinkItem item = (LinkUtil.LinkItem) payload;
                MainActivity activity = (MainActivity) owner;
                Button button = (Button) extra;
                // The link type picks the route: "copy" copies the URL next to the button, "qq"
                // goes to openContact, and any other type must pass isValidUrl before an
                // ACTION_VIEW intent is started.
                boolean isCopy = "copy".equals(item.type);
                String url = item.url;
                if (isCopy) {
                    LinkUtil.copyToClipboard(activity, button, url);
                    return;
                }
                if ("qq".equals(item.type)) {
                    activity.openContact(url);
                    return;
                }
                if (!LinkUtil.isValidUrl(url)) {
                    return;
                }
                // startActivity throws when no app can handle the URI; the catch turns that into
                // an on-screen message instead of a crash.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return;
                }
                catch (Exception e) {
                    TextSetter.showMessage(button.getContext(),
                            "\u65e0\u6cd5\u6253\u5f00\u94fe\u63a5\uff0c\u53ef\u4f7f\u7528\u590d\u5236\u94fe\u63a5\u6309\u94ae\u540e\u624b\u52a8\u6253\u5f00\u3002");
                    return;
                }
            }
            case 1: {
                MainActivity activity = (MainActivity) owner;
                String expected = (String) payload;
                Runnable callback = (Runnable) extra;
                // The callback runs only when the session id captured with the listener still
                // matches the current live session and editHistory reports success; otherwise the
                // click does nothing.
                if (!expected.equals(activity.getLiveSessionId())
                        || !activity.editHistory("live", "clear", "")) {
                    return;
                }
                callback.run();
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) owner;
                JSONObject[] requestHolder = (JSONObject[]) payload;
                Runnable callback = (Runnable) extra;
                // The request is read from slot 0 at click time, so code holding the same array
                // can replace it after the listener is attached.
                activity.handleJsonClick(requestHolder[0], view, callback);
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) owner;
                BooleanSupplier canHandle = (BooleanSupplier) payload;
                CheckBox checkBox = (CheckBox) extra;
                // When canHandle returns false, the checkbox keeps its new checked state but no
                // settings change is made.
                if (!canHandle.getAsBoolean()) {
                    return;
                }
                // Settings are loaded fresh from the store, and activity.clockSettings is patched
                // too when non-null, so both copies agree on the twelve-hour flag; any waiting
                // settings get the same change through the lambda.
                ClockSettingsStore.ClockSettings local = ClockSettingsStore.loadSettings(activity);
                boolean newValue = checkBox.isChecked();
                if (activity.clockSettings != null) {
                    activity.clockSettings = activity.clockSettings.withTwelveHour(newValue);
                }
                ClockSettingsStore.ClockSettings applied = local.withTwelveHour(newValue);
                activity.keepWaitingClockSettings(applied, waiting -> waiting.withTwelveHour(newValue));
                activity.applyClockSettings(applied,
                        activity.clockSettingsTarget,
                        new CheckBoxStateRunnable(activity, checkBox, newValue),
                        new app.audio.TransferDoneCallback(activity, checkBox,
                                24));
                return;
            }
            case 4: {
                PlaylistApi s = (PlaylistApi) payload;
                AppDialog parentDialog = (AppDialog) owner;
                Runnable listener = (Runnable) extra;
                // The import dialog opens only while the parent dialog is still in the API's
                // active list, so a click after it has gone does nothing.
                if (!s.activeDialogs.contains(parentDialog)) {
                    return;
                }
                EditText editText = new EditText(s.context);
                editText.setHint("\u7c98\u8d34\u6b4c\u5355\u5206\u4eab\u7801\u6216\u6574\u6bb5\u5206\u4eab\u6587\u6848");
                editText.setContentDescription("\u6b4c\u5355\u5206\u4eab\u7801\u6216\u5206\u4eab\u6587\u6848");
                // Input is capped at 4096 characters.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4096)});
                MainActivity.PlaylistHost host = (MainActivity.PlaylistHost) s.host;
                host.attachView(editText);
                TextView textView = new TextView(s.context);
                host.attachView(textView);
                LinearLayout container = new LinearLayout(s.context);
                // Orientation 1 is vertical, stacking the input above the status text.
                container.setOrientation(1);
                host.attachView(container);
                container.addView(editText);
                container.addView(textView);
                AppDialog.Builder importDialog = host.newDialogBuilder();
                importDialog.title = "\u5bfc\u5165\u6b4c\u5355";
                importDialog.view = container;
                // The positive button (-1) gets no listener here; its handler is attached below
                // once the dialog exists and its button can be fetched.
                importDialog.setButton(-1, "\u5bfc\u5165", null);
                AppDialog dialog = ai.onnxruntime.a_2.e(importDialog, -2, "\u53d6\u6d88", null, importDialog);
                s.registerDialog(dialog);
                // If the registered dialog is not active, no import handler is attached.
                if (!dialog.isActive()) {
                    return;
                }
                // A fresh random UUID with its dashes removed identifies this import attempt and
                // is handed to the import handler with the input, status view, dialog and button.
                String attemptId = UUID.randomUUID().toString().replace("-", "");
                Button button = dialog.getButton(-1);
                ImportPlaylistClickListener clickListener = new ImportPlaylistClickListener(
                        s, editText, dialog, textView, button, attemptId, listener);
                button.setOnClickListener(clickListener);
                return;
            }
            case 5: {
                WidgetFactory.OptionPicker picker = (WidgetFactory.OptionPicker) payload;
                MainActivity activity = (MainActivity) owner;
                String title = (String) extra;
                // No picker opens when its button is disabled or it has no options.
                if (!picker.button.isEnabled() || picker.options.isEmpty()) {
                    return;
                }
                AppDialog.Builder builder = new AppDialog.Builder(activity);
                builder.title = title;
                String[] options = picker.options.toArray(new String[0]);
                DialogChoiceListener choiceListener = new DialogChoiceListener(1, picker);
                builder.items = options;
                builder.clickListener = choiceListener;
                builder.setButton(-2, "\u53d6\u6d88", null);
                AppDialog dialog = new AppDialog(builder);
                dialog.show();
                // After show, the list scrolls to the picker's selected index so the current
                // choice is visible.
                dialog.listView.setSelection(picker.selected);
                return;
            }
            default: {
                MainActivity activity = (MainActivity) owner;
                IntConsumer applyNewValue = (IntConsumer) payload;
                Button b = (Button) extra;
                AppDialog.Builder builder = new AppDialog.Builder(activity);
                builder.title = "\u89c6\u9891\u64ad\u653e\u6a21\u5f0f";
                // Builds a list dialog over VideoPlaybackMode.ORIENTATION_NAMES whose item
                // listener passes the chosen index on to applyNewValue, with a dismiss action tied
                // to button b.
                String[] names = VideoPlaybackMode.ORIENTATION_NAMES;
                DialogItemClickListener2 itemListener = new DialogItemClickListener2(applyNewValue, 1);
                builder.items = names;
                builder.clickListener = itemListener;
                AppDialog dialog = new AppDialog(builder);
                dialog.dismissListener = new DismissAction3(3, b);
                dialog.show();
                ListView listView = dialog.listView;
                // Choice mode 1 is single choice; the stored playback mode serves as both checked
                // item and scroll position, so it must be a valid index into ORIENTATION_NAMES.
                listView.setChoiceMode(1);
                int currentMode = VideoPlaybackMode.getVideoPlaybackMode(activity);
                listView.setItemChecked(currentMode, true);
                listView.setSelection(VideoPlaybackMode.getVideoPlaybackMode(activity));
                return;
            }
        }
    }
}
