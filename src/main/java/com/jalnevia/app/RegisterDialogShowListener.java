/*
 * Holds the registration dialog's input fields and gender spinner and, when the dialog is shown,
 * gives its positive button a RegisterClickListener that reads all of them back through this
 * object.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public final class RegisterDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AppDialog dialog;
    public final EditText nicknameInput;
    public final EditText passwordInput;
    public final EditText confirmInput;
    public final EditText phoneInput;
    public final EditText codeInput;
    /**
     * Position 0 of this spinner yields no gender; positions 1 to 3 are mapped in
     * RegisterClickListener.
     */
    public final Spinner genderSpinner;

    public RegisterDialogShowListener(MainActivity activity, AppDialog dialog, EditText nicknameInput, EditText passwordInput, EditText confirmInput, EditText phoneInput, EditText codeInput, Spinner genderSpinner) {
        this.activity = activity;
        this.dialog = dialog;
        this.nicknameInput = nicknameInput;
        this.passwordInput = passwordInput;
        this.confirmInput = confirmInput;
        this.phoneInput = phoneInput;
        this.codeInput = codeInput;
        this.genderSpinner = genderSpinner;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        Button registerButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // RegisterClickListener never dismisses the dialog itself; a failed check only opens a
        // message dialog.
        registerButton.setOnClickListener(new RegisterClickListener(this));
    }
}
