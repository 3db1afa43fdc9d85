package com.jalnevia.app;

import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import app.callbacks.FlowCallback;

/**
 * The 保存项目 button of the project dialog. It reads the four inputs, builds the project (a new
 * id for an added one, the edited project's id otherwise) and saves it through the page, which
 * selects it. Input and save errors are shown in the dialog's own status line; the dialog closes
 * only after the save succeeded.
 */
public final class SaveProjectAction implements Runnable {
    public final TimerPage page;
    public final AppDialog[] dialogs;
    public final String owner;
    public final long ownerTime;
    public final ClockTimerData.TimerProject item;
    public final EditText nameInput;
    public final EditText durationInput;
    public final EditText intervalInput;
    public final EditText bonusInput;
    public final TextView formStatus;

    public SaveProjectAction(TimerPage page, AppDialog[] dialogs, String owner, long ownerTime,
            ClockTimerData.TimerProject item, EditText nameInput, EditText durationInput,
            EditText intervalInput, EditText bonusInput, TextView formStatus) {
        this.page = page;
        this.dialogs = dialogs;
        this.owner = owner;
        this.ownerTime = ownerTime;
        this.item = item;
        this.nameInput = nameInput;
        this.durationInput = durationInput;
        this.intervalInput = intervalInput;
        this.bonusInput = bonusInput;
        this.formStatus = formStatus;
    }

    @Override
    public final void run() {
        AppDialog dialog = dialogs[0];
        try {
            // The dialog belongs to the account that opened it; after a switch it must not write
            // into the new account's projects.
            if (!owner.equals(AccountStore.currentUserId(page.activity)) || ownerTime != SessionManager.generation) {
                throw new IllegalStateException("账号已改变，请重新打开好追时钟。");
            }
            long seconds = ClockTimerData.parseDuration(durationInput.getText().toString());
            int interval;
            try {
                interval = Integer.parseInt(intervalInput.getText().toString().trim());
            } catch (NumberFormatException error) {
                throw new IllegalArgumentException("提醒间隔须为1至9999的整数分钟。");
            }
            if (interval < 1 || interval > 9999) throw new IllegalArgumentException("提醒间隔须为1至9999的整数分钟。");
            String bonusText = bonusInput.getText().toString().trim();
            long cents = 0;
            if (!bonusText.isEmpty()) {
                try {
                    // UNNECESSARY rejects a third decimal place instead of rounding it away.
                    cents = new BigDecimal(bonusText).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
                } catch (ArithmeticException | NumberFormatException error) {
                    throw new IllegalArgumentException("提成金额须为数字，最多两位小数。");
                }
            }
            // An entered 0 still counts as a commission, so the stats list it as 0.00.
            ClockTimerData.TimerProject project = new ClockTimerData.TimerProject(
                    item == null ? UUID.randomUUID().toString() : item.id,
                    nameInput.getText().toString(), seconds, interval, cents, !bonusText.isEmpty());
            AccountStore data = page.requireData();
            // Kind 2 inserts or replaces the project (an edited project that was deleted in the
            // meantime fails); kind 3 runs it as a guarded save of the page's store.
            page.save(new FlowCallback(data, new FlowCallback(project, item, 2), 3),
                    new DismissDialogJob(dialog), formStatus, dialog);
        } catch (Exception error) {
            formStatus.setText(error.getMessage() == null ? "项目保存失败，请重试。" : error.getMessage());
        }
    }

    /** Closes the project dialog once the save is done. */
    public static final class DismissDialogJob implements TimerPage.Job {
        public final AppDialog dialog;

        public DismissDialogJob(AppDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public final void run() {
            if (dialog != null) dialog.dismiss();
        }
    }
}
