/*
 * Handles a button press in a file-action dialog for one cloud file, with the behaviour chosen by
 * kind. With kind 0, button index 0 copies the file's url to the clipboard and reports the result
 * in the page's hint text. Any other index opens a second confirmation dialog. That dialog's
 * positive button is another ConfirmClick with kind 1, and pressing it hands the file to the
 * page's runTask.
 */
package com.jalnevia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.TextView;

import org.json.JSONObject;

import app.callbacks.MultiCallback;

public final class ConfirmClick implements DialogInterface.OnClickListener {
    public final CloudFilesActivityController owner;

    public final JSONObject file;

    public final int kind;

    public ConfirmClick(CloudFilesActivityController uiController,
                        JSONObject item,
                        int kind) {
        this.kind = kind;
        owner = uiController;
        file = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CloudFilesActivityController page = owner;
        JSONObject file = this.file;
        TextView hintText = page.hintText;
        // Any nonzero kind takes this path and skips the usable and busy checks that guard the
        // kind 0 actions.
        if (kind != 0) {
            page.runTask(new MultiCallback(page,
                file, 11), false);
            return;
        }
        if (!page.isUsable() || page.busy) return;
        MainActivity activity = page.activity;
        if (which == 0) {
            try {
                ((ClipboardManager)activity.getSystemService("clipboard")).
                setPrimaryClip(ClipData.newPlainText("文件直链", file.getString("url")));
                TextSetter.setTextIfChanged(hintText, "已复制直链，持有链接的人可以下载。");
            } catch (Exception e) {
                TextSetter.setTextIfChanged(hintText, "复制失败，请重试。");
            }
            return;
        }
        AppDialog.Builder builder = new AppDialog.Builder(activity);
        builder.title = "删除文件";
        builder.message = "删除“" + file.optString("name") + "”后，原直链将失效。";
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "确认删除",
            new ConfirmClick(page, file,
                1));
        // The built dialog is kept in secondaryDialog so the page can dismiss it later, as
        // DismissAction2 kind 1 does.
        page.secondaryDialog = ai.onnxruntime.a_2.e(builder,
            DialogInterface.BUTTON_NEGATIVE, "返回", null, builder);
        page.secondaryDialog.show();
    }
}
