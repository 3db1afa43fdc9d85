/*
 * Dispatches a dialog button or list click to one of six actions chosen by mode, with target and
 * argument cast to the types that mode expects. Modes 0 to 4 act on AiChatPage, SongListLoader and
 * MainActivity; any other mode wraps a ListDialogBuilder listener and lets a click through only
 * while keepAlive is still unset.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;

import org.json.JSONObject;

import app.callbacks.FlowCallback;

public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;
    public final Object argument;

    public DialogClickHandler2(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        int currentMode = mode;
        Object currentArgument = this.argument, currentTarget = this.target;
        switch (currentMode) {
        case 0: {
            AiChatPage page = (AiChatPage)currentTarget; Button modeButton = (Button)currentArgument;
            // which is the picked list position and indexes modelList(), so that array must be in
            // the same order as the items the dialog showed.
            String selected = AiChatPage.modelList()[which];
            page.saveModel(selected);
            modeButton.setText("模型：" + page.modelLabel());
            modeButton.setContentDescription("模型：" + page.modelLabel());
            dialog.dismiss();
            break; }
        case 1: {
            AiChatPage page = (AiChatPage)currentTarget; String filePath = (String)currentArgument;
            page.activity.copyToClipboard("AI聊天", filePath, null);
            break; }
        case 2: {
            SongListLoader host = (SongListLoader)currentTarget; AudioFileHelper.RootEntry pasteTarget = (AudioFileHelper.RootEntry)currentArgument;
            host.submitTask(new FlowCallback(host, pasteTarget, 7), new TaskRunnable3(3));
            break; }
        case 3: {
            MainActivity activity = (MainActivity)currentTarget; MainActivity.DownloadCallback track = (MainActivity.DownloadCallback)currentArgument;
            // which 0 plays the track; every other value, including the negative DialogInterface
            // button constants, goes to handleTrackDeclined.
            if (which == 0)
                activity.playTrack(track);
            else
                activity.handleTrackDeclined();
            break; }
        case 4: {
            MainActivity activity = (MainActivity)currentTarget; JSONObject pendingDownload = (JSONObject)currentArgument;
            activity.openPayload(pendingDownload);
            break; }
        default: {
            ListDialogBuilder builder = (ListDialogBuilder)currentTarget; DialogInterface.OnClickListener userListener = (DialogInterface.OnClickListener)currentArgument;
            // keepAlive is set before the listener runs, so a second click delivered while the
            // dialog closes does nothing; the user listener is also skipped when it is null or the
            // builder is no longer active.
            if (!builder.keepAlive) {
                builder.keepAlive = true;
                dialog.dismiss();
                if (builder.isActive() && userListener != null)
                    userListener.onClick(dialog, which);
            }
            break; }
        }
    }
}
