/*
 * Handles a tap on a project row: after checking that the dialog is active, no save is pending and
 * the account and session generation are unchanged, it copies the chosen project, locks the list
 * and save button, and hands a PendingActionRunner and a TimerResultConsumer to
 * AccountStore.requestState. savingFlag and enabledFlag are one-element arrays shared by reference
 * with whoever built this handler, so a flip here is visible there.
 */
package com.jalnevia.app;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public final class ItemClickHandler4 implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final AppDialog session;
    public final String accountName;
    public final long projectId;
    public final boolean[] savingFlag;
    public final AccountStore accountStore;
    public final ClockTimerData sections;
    public final boolean[] enabledFlag;
    public final ListView listView;
    public final Button saveButton;
    public final TextView statusView;

    public ItemClickHandler4(AppDialog session, boolean[] savingFlag, String accountName,
                             MainActivity activity, long projectId, ClockTimerData sections,
                             boolean[] enabledFlag, ListView listView, Button saveButton,
                             TextView statusView, AccountStore accountStore) {
        this.session = session;
        this.savingFlag = savingFlag;
        this.accountName = accountName;
        this.activity = activity;
        this.projectId = projectId;
        this.sections = sections;
        this.enabledFlag = enabledFlag;
        this.listView = listView;
        this.saveButton = saveButton;
        this.statusView = statusView;
        this.accountStore = accountStore;
    }
    @Override public final void onItemClick(AdapterView parent, View view, int position, long id) {
        AppDialog session = this.session;
        boolean[] savingFlag = this.savingFlag;
        String accountName = this.accountName;
        MainActivity activity = this.activity;
        long projectId = this.projectId;
        ClockTimerData sections = this.sections;
        boolean[] enabledFlag = this.enabledFlag;
        ListView listView = this.listView;
        Button saveButton = this.saveButton;
        TextView statusView = this.statusView;
        AccountStore accountStore = this.accountStore;
{
            // Taps are silently ignored while the dialog is closed or a save from an earlier tap
            // is still pending.
            if (!session.isActive() || savingFlag[0])
                return;
            try {
                // projectId is compared against SessionManager.generation, so a sign-out or
                // session change after the list was built raises the error caught below, and its
                // message lands in statusView.
                if (!accountName.equals(AccountStore.currentUserId(activity))
                        || projectId != SessionManager.generation) {
                    throw new IllegalStateException("账号已改变，请重新选择项目。");
                }
                ClockTimerData.TimerProject selected =
                        ClockTimerData.TimerProject.fromJson(sections.projects.get(position).toJson());
                boolean noDelay = enabledFlag[0];
                // Both clocks are read at the tap: elapsedRealtime for monotonic timing and
                // currentTimeMillis for wall time.
                long elapsed = SystemClock.elapsedRealtime();
                long completed = System.currentTimeMillis();
                // The flag and disabled controls are set only after every check passes, so an
                // exception thrown earlier leaves the dialog usable; nothing here clears them, and
                // the TimerResultConsumer receives the same flag and views.
                savingFlag[0] = true;
                listView.setEnabled(false);
                saveButton.setEnabled(false);
                statusView.setText("正在保存…");
                AccountStore.requestState(activity,
                        new PendingActionRunner(activity, accountStore, selected,
                                noDelay, elapsed, completed),
                        new TimerResultConsumer(savingFlag, session, accountName, activity,
                                projectId, listView, saveButton, statusView));
            } catch (Exception error) {
                statusView.setText(error.getMessage());
            }
}
    }
}
