/*
 * Builds AlertDialogs tied to an owning activity and a caller-supplied condition. isActive
 * requires that the activity is neither finishing nor destroyed and that the condition holds. show
 * displays a dialog only while isActive holds, and create adds a 500 ms check that dismisses the
 * dialog once isActive fails. A dismiss listener set on the builder is kept in a field, and create
 * gives the dialog its own dismiss listener, built with the list view state saved at creation.
 */
package com.jalnevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class ListDialogBuilder extends AlertDialog.Builder {
    public final Activity activity;
    public final View contentView;
    public final BooleanSupplier canShow;
    public final Consumer<AlertDialog> onShow;
    public boolean keepAlive;
    public DialogInterface.OnDismissListener dismissListener;

    public ListDialogBuilder(Activity activity, int themeResId, View contentView, ConditionSupplier canShow, ViewOrDialogConsumer onShow) {
        super(activity, themeResId);
        this.activity = activity;
        this.contentView = contentView;
        this.canShow = canShow;
        this.onShow = onShow;
        // Every dialog gets a negative button labelled 取消 with no listener, so that button only
        // closes the dialog.
        setNegativeButton("取消", null);
    }

    public final boolean isActive() {
        return !activity.isFinishing() && !activity.isDestroyed() && canShow.getAsBoolean();
    }

    @Override
    public AlertDialog create() {
        AlertDialog alert = super.create();
        // Only a ListView content view yields an adapter, a count and a saved state; any other
        // view leaves these null or 0 for the dismiss listener.
        ListView listView = contentView instanceof ListView ? (ListView) contentView : null;
        ListAdapter adapter = listView == null ? null : listView.getAdapter();
        int itemCount = listView == null ? 0 : listView.getCount();
        Parcelable state = listView == null ? null : listView.onSaveInstanceState();
        // The handler is bound to the main looper, so the check runs on the UI thread whichever
        // thread calls create.
        Handler handler = new Handler(Looper.getMainLooper());
        // Closes the dialog once the owner is no longer able to show it.
        final Runnable keepAliveCheck = new Runnable() {
            @Override
            public void run() {
                // Rescheduling stops once the dialog is no longer showing, so the loop ends after
                // any dismissal.
                if (!alert.isShowing()) return;
                if (!isActive()) {
                    alert.dismiss();
                    return;
                }
                handler.postDelayed(this, 500L);
            }
        };
        // The show and dismiss listeners receive the same handler and check runnable.
        alert.setOnShowListener(new DialogShowListener2(this, alert, handler, keepAliveCheck));
        alert.setOnDismissListener(new DismissRestoreListener(this, handler, keepAliveCheck, listView, adapter, itemCount, state));
        alert.setOnKeyListener(new CancelOnBackKeyListener(alert));
        return alert;
    }

    @Override
    public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        // The caller's listener is wrapped with this builder and code 5 before it reaches the
        // platform builder.
        return super.setItems(items, new DialogClickHandler2(this, listener, 5));
    }

    @Override
    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // The listener is stored here rather than passed to the platform builder, because create
        // replaces the dialog's dismiss listener with its own.
        dismissListener = listener;
        return this;
    }

    @Override
    public AlertDialog show() {
        AlertDialog alert = create();
        // The dialog is created and returned even when inactive but is not shown, so callers
        // cannot assume it is visible.
        if (isActive()) alert.show();
        return alert;
    }
}
