/*
 * Shows a dialog with a status text, a progress bar and a hidden retry button, and wires shared
 * state between that dialog and a ResourceStarter. One-element arrays hold three flags and the
 * current cancel signal. The dismiss listener and the starter receive the same arrays, and the
 * refresh runnable receives showing. The starter runs once right after the dialog is shown and
 * again on each retry click.
 */
package com.jalnevia.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.callback.ViewRefreshRunnable;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class ResourceChecker {
    /**
     * A single worker thread, so tasks submitted to it run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface ResourceCheckCallback {
        void perform(AudioPathProvider.DownloadSession cancelSignal, ProgressUpdater progressUpdater)
                throws MainActivity.ApiException, IOException, NoSuchAlgorithmException, JSONException;
    }

    public static void checkResources(final MainActivity activity, final String title, final Runnable onError,
                               final ResourceCheckCallback callback, final Runnable onCancel) {
        final ViewGroup layout = ai.onnxruntime.b_2.e(activity, 1);
        final TextView messageView = new TextView(activity);
        TextSetter.setTextIfChanged(messageView,"正在检查" + title + "所需资源。");
        messageView.setFocusable(true);
        layout.addView(messageView);
        final ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // setMax(100) sets the range used if the bar leaves indeterminate mode. It starts
        // indeterminate.
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(-1, -2));
        final Button retryButton = new Button(activity);
        retryButton.setText("重试下载");
        retryButton.setVisibility(View.GONE);
        layout.addView(retryButton);
        AppDialog.Builder builder = new AppDialog.Builder(activity);
        builder.title = title.concat("资源准备");
        builder.view = layout;
        final AppDialog dialog = new AppDialog(builder);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Mutable cells starting at finished false, showing true, done false, and a null cancel
        // signal. Every holder reads and writes the same element.
        final boolean[] finished = new boolean[]{false};
        final boolean[] showing = new boolean[]{true};
        final boolean[] done = new boolean[]{false};
        final AudioPathProvider.DownloadSession[] cancelSignal = new AudioPathProvider.DownloadSession[]{null};
        // The listener receives showing and cancelSignal, so closing the dialog acts on the same
        // flags and current session the starter uses, and then on onCancel.
        dialog.dismissListener = new DismissListener(showing, cancelSignal, onCancel, 0);
        ViewRefreshRunnable refresh = new ViewRefreshRunnable(showing, dialog, activity, onError, 1);
        ResourceStarter task = new ResourceStarter(finished, showing, done, refresh, retryButton,
                progressBar, cancelSignal, callback, mainHandler, messageView, activity);
        retryButton.setOnClickListener(new ClickRunnableListener(0, task));
        dialog.show();
        // Starts the first attempt on the calling thread, after show.
        task.run();
    }
}
