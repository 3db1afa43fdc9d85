/*
 * Dispatches a click to one of six actions chosen by actionKind. Each action casts target to the
 * type it needs, so a target of the wrong type throws ClassCastException at click time.
 */
package com.jalnevia.app;

import app.callback.CallbackDispatcher;
import app.core.ActionRunnable;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.function.LongConsumer;

public final class ViewClickAction implements View.OnClickListener {
    public final int actionKind;
    public final Object target;

    public ViewClickAction(int kind, Object target) {
        this.actionKind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.actionKind) {
            case 0:
                ((LongConsumer) this.target).accept(0L);
                break;
            case 1:
                CloudFilesActivityController _this = (CloudFilesActivityController) this.target;
                // aborted is set before the connection is dropped. A null connection skips only
                // the disconnect, and the hint is still shown.
                _this.aborted = true;
                HttpURLConnection connection = _this.connection;
                if (connection != null) connection.disconnect();
                TextSetter.setTextIfChanged(_this.hintText, "正在取消，请刷新确认文件列表。");
                break;
            case 2:
                GestureController _this2 = (GestureController) this.target;
                // Sends "up" only when the controller is active and neither gesture nor touch is
                // blocked; otherwise it sends "confirm".
                String n = _this2.active && !_this2.gestureBlocked && !_this2.touchBlocked ? "up" : "confirm";
                ((CallbackDispatcher) _this2.listener).sendToUnity(n);
                break;
            case 3:
                DoudizhuUnityActivity _this3 = (DoudizhuUnityActivity) this.target;
                int requestCode = DoudizhuUnityActivity.JNI_NEVER;
                // The incremented overlayRemovals count goes with the access extra into an action
                // run on the shared request executor.
                int gen = ++_this3.overlayRemovals;
                String access = _this3.getIntent().getStringExtra("doudizhuAccess");
                DoudizhuAccessProvider.requestExecutor.execute(new ActionRunnable(_this3, access, gen, 6));
                break;
            case 4:
                EditText editText = (EditText) this.target;
                ExecutorService executor = IoExecutor.executor;
                // Only fills the text field with a fixed directory path under external storage;
                // new File creates nothing on disk.
                File dir = new File(Environment.getExternalStorageDirectory(), "好追");
                editText.setText(dir.getAbsolutePath());
                break;
            default:
                PaidChatPendingController _this4 = (PaidChatPendingController) this.target;
                // Any kind above 4 calls queryOrStop(true, false) on the paid chat controller.
                _this4.queryOrStop(true, false);
        }
    }
}
