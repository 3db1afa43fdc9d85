/*
 * Receives the outcome of a path check for a dialog, where null means success. It always clears
 * the shared running flag and re-enables the path field and both buttons. On success it sets the
 * shared succeeded flag, dismisses the dialog and runs onSuccess. Otherwise it shows the
 * exception's message in errorView. The one-element arrays let the code that created this callback
 * observe both flags.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Consumer;

public final class PathCheckCallback implements Consumer<Exception> {
    public final EditText pathInput;
    public final TextView errorView;
    public final boolean[] succeeded;
    public final AppDialog dialog;
    public final Runnable onSuccess;
    public final boolean[] running;
    public final Button primaryButton;
    public final Button secondaryButton;

    public PathCheckCallback(boolean[] running, Button primaryButton, EditText pathInput,
                      Button secondaryButton, boolean[] succeeded,
                      AppDialog dialog, Runnable onSuccess, TextView errorView) {
        this.running = running;
        this.primaryButton = primaryButton;
        this.pathInput = pathInput;
        this.secondaryButton = secondaryButton;
        this.succeeded = succeeded;
        this.dialog = dialog;
        this.onSuccess = onSuccess;
        this.errorView = errorView;
    }

    @Override
    public void accept(Exception result) {
        final boolean[] _running = running;
        final Button _primaryButton = primaryButton;
        final EditText _pathInput = pathInput;
        final Button _secondaryButton = secondaryButton;
        final boolean[] _succeeded = succeeded;
        final AppDialog _dialog = dialog;
        final Runnable _onSuccess = onSuccess;
        // 校验已完成：恢复弹窗交互，成功时退出并刷新页面
        _running[0] = false;
        _primaryButton.setEnabled(true);
        _pathInput.setEnabled(true);
        _secondaryButton.setEnabled(true);
        try {
            if (result != null) {
                // Rethrowing sends a reported failure into the same catch as exceptions from
                // dismiss or onSuccess, so all of them appear as a path error.
                throw result;
            }
            _succeeded[0] = true;
            _dialog.dismiss();
            _onSuccess.run();
        } catch (Exception error) {
            errorView.setText("路径无法使用：" + error.getMessage());
        }
    }
}
