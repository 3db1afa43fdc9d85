/*
 * Wires two buttons of a delete dialog once it is shown. Button -3 checks every row, in both the
 * checked array and the list view. Button -1 gathers the ids of checked records and opens a
 * confirmation dialog that hands them to DeleteRecordsClickListener.
 */
package com.jalnevia.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.HashSet;

public final class DeleteDialogListener implements DialogInterface.OnShowListener {
   public final MainActivity activity;
   public final AppDialog dialog;
   /**
    * One flag per dialog row, indexed like records.
    */
   public final boolean[] checked;
   public final ArrayList records;

   public DeleteDialogListener(MainActivity activity, AppDialog dialog, boolean[] checked, ArrayList records) {
      this.activity = activity;
      this.dialog = dialog;
      this.checked = checked;
      this.records = records;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      AppDialog dialog = this.dialog;
      View selectAllButton = dialog.getButton(-3);
      if (selectAllButton != null) {
         selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               AbsListView listView = DeleteDialogListener.this.dialog.listView;

               for(int i = 0; i < DeleteDialogListener.this.checked.length; ++i) {
                  DeleteDialogListener.this.checked[i] = true;
                  if (listView != null) {
                     // Keeps the visible check marks in step with the array; without a list view
                     // only the array changes.
                     listView.setItemChecked(i, true);
                  }
               }

               DeleteDialogListener.this.activity.showMessage("\u5df2\u9009\u62e9\u5168\u90e8\u64ad\u653e\u8bb0\u5f55\u3002");
            }
         });
      }

      View deleteButton = dialog.getButton(-1);
      if (deleteButton != null) {
         deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               // A set, so a repeated id is counted once in the number shown to the user.
               HashSet ids = new HashSet();

               // Stops at the shorter of checked and records, and skips null items and null or
               // empty ids.
               for(int i = 0; i < DeleteDialogListener.this.checked.length; ++i) {
                  if (i >= DeleteDialogListener.this.records.size()) {
                     break;
                  }

                  if (DeleteDialogListener.this.checked[i]) {
                     MainActivity.ListenItem item = (MainActivity.ListenItem)DeleteDialogListener.this.records.get(i);
                     if (item != null) {
                        String id = item.id;
                        if (id != null && id.length() > 0) {
                           ids.add(item.id);
                        }
                     }
                  }
               }

               // With nothing selected only a message is shown and no confirmation opens.
               if (ids.size() == 0) {
                  DeleteDialogListener.this.activity.showMessage("\u8bf7\u5148\u9009\u62e9\u8981\u5220\u9664\u7684\u64ad\u653e\u8bb0\u5f55\u3002");
               } else {
                  MainActivity activity = DeleteDialogListener.this.activity;
                  if (ids.size() == 0) {
                     activity.showMessage("\u8bf7\u5148\u9009\u62e9\u8981\u5220\u9664\u7684\u64ad\u653e\u8bb0\u5f55\u3002");
                  } else {
                     // The message includes the number of distinct ids; the positive button passes
                     // this dialog, the activity and the ids on, and the negative button has no
                     // listener.
                     activity.dialogBuilder(activity).setTitle("\u5220\u9664\u64ad\u653e\u8bb0\u5f55").setMessage("\u662f\u5426\u5220\u9664\u9009\u4e2d\u7684 " + ids.size() + " \u6761\u8bb0\u5f55\uff1f").setPositiveButton("\u662f", new DeleteRecordsClickListener(DeleteDialogListener.this.dialog, activity, ids)).setNegativeButton("\u5426", null).show();
                  }
               }
            }
         });
      }

   }
}
