/*
 * Runs one of two actions for a NovelSearchPanel by target: 0 builds, shows and loads a
 * non-cancelable reading-list dialog, and any other value starts a search with false.
 */
package com.jalnevia.app;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public final class ReadingListLoader
  implements Runnable
{
  public final int target;

  public final NovelSearchPanel page;

  public ReadingListLoader(NovelSearchPanel jsonLoader, int target) {
    this.page = jsonLoader;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (this.target) {
      case 0: {
        NovelSearchPanel page = this.page;
        // No second dialog opens while the panel's dialog is still active.
        if (page.dialog == null || !page.dialog.isActive()) {
          LinearLayout column = page.createColumn();
          TextView loadingText = page.createTextView("");

          column.addView(loadingText);

          ListView listView = new ListView(page.activity);

          listView.setContentDescription("我读的");

          column.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
          // The user id and session generation are captured once here and handed to both the load
          // task and the item click listener.
          String userId = AccountStore.currentUserId(page.activity);
          long generation = SessionManager.generation;
          // The same entries list goes to the load task and to the click listener.
          ArrayList entries = new ArrayList();
          String[] rootNumbers = new String[1];
          ArrayList qualityOptions = new ArrayList();
          AppDialog.Builder builder = new AppDialog.Builder(page.activity);
          builder.title = "阅读 · 我读的";
          builder.view = column;
          builder.cancelable = false;
          final AppDialog dialog = new AppDialog(builder);
          final PendingLoadTask[] task = new PendingLoadTask[1];
          task[0] = new PendingLoadTask(page, dialog, userId, generation, loadingText, rootNumbers, entries, qualityOptions, listView);
          page.addButton(column, "刷新记录", new TaskDispatchRunnable(page, dialog, task[0], 0));

          listView.setOnItemClickListener(new SearchResultClickListener(page, entries, userId, generation, loadingText));

          // The dialog is stored on the panel before it is shown, which is what the guard above
          // checks.
          page.dialog = dialog;
          dialog.dismissListener = new DismissHandler2(page, dialog, 1);

          dialog.show();
          // The task runs once right after show, and a mode-1 dispatch wrapping it is also queued
          // with ReadingRecordSaver.
          task[0].run();
          ReadingRecordSaver.enqueue(page.activity, new TaskDispatchRunnable(page, dialog, task[0], 1), false, true);
        }
        return;
      }
      default:
        this.page.search(false);
        return;
    }
  }
}
