/*
 * Runs one timer-page action, chosen by mode, so a single Runnable type can be posted for each
 * action. Mode 0 shows the current tab again, modes 1 and 2 send the same control code to the
 * clock service, mode 4 opens the project dialog with null, and any other mode refreshes the UI.
 * Mode 3 opens a project-picker dialog built over a snapshot of the stored projects, or opens the
 * project dialog when there are none.
 */
package com.jalnevia.app;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public final class ClockRunnable implements Runnable {
    public final int mode;
    public final TimerPage target;
    public ClockRunnable(TimerPage owner, int mode) {
        this.mode = mode;
        target = owner;
    }
    @Override
    public final void run() {
        switch (mode) {
case 0:
target.showTab(target.tab);
return;
case 1:
JalneviaClockService.sendTimerControl(target.activity, 3);
return;
case 2:
JalneviaClockService.sendTimerControl(target.activity, 3);
return;
case 3:
// The guard is made before the empty check, but only the picker branch uses it.
ActivityAliveCheck timerPickerGuard = target.makeGuard(true);
if (target.store.projects.isEmpty()) {
target.showProjectDialog(null);
} else {
// The copy keeps list positions lined up with the labels built from it, so a clicked position maps
// to the same project even if store.projects changes while the dialog is open.
final ArrayList<ClockTimerData.TimerProject> items = new ArrayList<ClockTimerData.TimerProject>(target.store.projects);
final ListView list = new ListView(target.activity);
final ArrayList<String> labels = new ArrayList<String>();
for (ClockTimerData.TimerProject timerProject : items) {
labels.add(timerProject.name + "\uff0c" + ClockTimerData.formatMinutesSeconds(timerProject.targetSeconds));
}
final ArrayAdapter<String> adapter = new ArrayAdapter<String>(target.activity, android.R.layout.simple_list_item_1, labels);
list.setAdapter(adapter);
AppDialog.Builder builder = new AppDialog.Builder(target.activity);
builder.title = "\u9009\u62e9\u8ba1\u65f6\u9879\u76ee";
builder.view = list;
final AppDialog dialog = new AppDialog(builder);
final ActivityAliveCheck activeGuard = timerPickerGuard;
// The task is stored on the page first, so the dismiss dispatcher is handed the same task object
// the page holds.
target.pendingTask = new UiUpdateTask(target, activeGuard, dialog, items, labels, list, adapter, 0);
dialog.dismissListener = new DismissDispatcher(target, target.pendingTask, 2);
list.setOnItemClickListener(new ListItemClickListener(target, timerPickerGuard, dialog, items));
list.setOnItemLongClickListener(new ItemLongClickHandler2(target, timerPickerGuard, dialog, list, items));
dialog.show();
}
return;
case 4:
target.showProjectDialog(null);
return;
default:
target.refreshUi();
        }
    }
}
