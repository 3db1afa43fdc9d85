/*
 * Routes a View click to one of four behaviours, picked by the kind given at construction, and
 * casts target to the type that behaviour needs. Kind 0 hands the cloud-files controller a task to
 * run. Kind 1 builds a history dialog from the lottery panel's cached status and wires shared
 * cursor and type cells into the query and load-more listeners. Kind 2 shows a permission status,
 * and any other kind cancels song recording.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

// Dispatches a click to one of several targets, chosen by kind.
public final class ClickDispatcher implements View.OnClickListener {
  /**
   * Selects the branch in onClick, so target must be an instance of the type that branch casts to
   * or the cast throws ClassCastException.
   */
  public final int kind;
  public final Object target;

  public ClickDispatcher(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0: {
        CloudFilesActivityController controller = (CloudFilesActivityController) target;
        controller.runTask(new androidx.core.view.v_2(15, controller), false);
        return;
      }
      case 1: {
        MainActivity.LotteryPanel panel = (MainActivity.LotteryPanel) target;
        JSONObject status = panel.status;
        // If no status has been loaded yet, the click does nothing.
        if (status != null) {
          Button button = panel.button;
          String label = panel.label;
          MainActivity activity = panel.activity;
          LinearLayout layout = activity.createFormLayout();
          activity.addLabel(layout, MainActivity.formatUser(status));
          Spinner spinner = new Spinner(activity);
          View typeLabel = activity.addLabel(layout, "明细类型，选择后点击查询");
          spinner.setId(View.generateViewId());
          typeLabel.setLabelFor(spinner.getId());
          // The spinner labels and typeKeys below are parallel arrays: spinner position i maps to
          // typeKeys[i], so position 1 maps to "topup" and position 0 to "all".
          String[] typeLabels = {"全部", "充值", "消费", "冲正", "退款", "恢复"};
          spinner.setAdapter(new ThemedSpinnerAdapter(activity, activity, typeLabels));
          layout.addView(spinner);
          View queryButton = activity.addButton(layout, "查询明细");
          TextView messageView = activity.addStatusText(layout);
          ListView listView = new ListView(activity);
          ArrayList<String> records = new ArrayList<>();
          listView.setAdapter(new ListRowAdapter(activity, activity, records, false));
          listView.setContentDescription("积分明细");
          listView.setFocusable(true);
          // Width -1 is MATCH_PARENT, and height 0 with weight 1.0 makes the list fill the
          // vertical space the other rows leave.
          layout.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
          Button loadMoreButton = activity.addButton(layout, "加载更多");
          // Load-more starts disabled, and nothing in this method enables it.
          loadMoreButton.setEnabled(false);
          AppDialog dialog = activity.showFormDialog("积分明细", layout, button, false);
          // These one-element arrays act as mutable cells shared by the loader and both listeners,
          // so a cursor or type written by one is seen by the others. They start at 0 and "all".
          long[] cursor = {0L};
          String[] selectedType = {"all"};
          String[] typeKeys = {"all", "topup", "consumption", "reverse", "refund", "resume"};
          HistoryLoadCallback loader = new HistoryLoadCallback(panel, status, cursor, records, listView,
              loadMoreButton, messageView);
          queryButton.setOnClickListener(new LedgerQueryClickListener(panel, records, listView, cursor, selectedType,
              typeKeys, spinner, loadMoreButton, dialog, layout, messageView, label, status, loader));
          loadMoreButton.setOnClickListener(new ClickHandler3(panel, dialog, layout, messageView, label,
              status, selectedType, cursor, loader, 2));
        }
        return;
      }
      case 2: {
        ((PermissionPanel) target).showStatus(10);
        return;
      }
      // Every kind other than 0, 1 and 2 lands here, so target must then be a
      // SongRecognitionActivity.
      default: {
        ((SongRecognitionActivity) target).cancelRecording("已取消，请重新录音。");
        return;
      }
    }
  }
}
