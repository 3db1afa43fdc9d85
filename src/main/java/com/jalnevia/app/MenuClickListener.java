/*
 * Click listener that runs one of seven menu actions, chosen by the kind given at construction.
 * Kind 0, kind 2 and the default build their dialogs on the spot. These are two site buttons for
 * custom ordering, the agreement text parsed from the support config, and a paged activation
 * history list whose first page is loaded by clicking its own load-more button. Kind 1 opens a
 * permission panel, and kinds 3 to 5 each call one activity method.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MenuClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MenuClickListener(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                String str = MainActivity.TAG;
                mainActivity.setBusy(false);
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // Two buttons are built, true first; each SiteOrderDialogListener gets the flag of
                // its own button.
                for (boolean z : new boolean[]{true, false}) {
                    Button button = new Button(mainActivity);
                    button.setText(z ? "\u597d\u542c" : "\u597d\u8ffd");
                    mainActivity.applyButtonTheme(button);
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full-width buttons at
                    // their natural height.
                    linearLayout.addView(button, new LinearLayout.LayoutParams(-1, -2));
                    button.setOnClickListener(new SiteOrderDialogListener(mainActivity, z));
                }
                AppDialog.Builder builder = new AppDialog.Builder(mainActivity);
                builder.title = "站点自定义排序";
                builder.view = linearLayout;
                builder.setButton(-2, "返回", null);
                new AppDialog(builder).show();
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                String str2 = MainActivity.TAG;
                mainActivity2.getClass();
                PermissionPanel page = new PermissionPanel(mainActivity2);
                // The panel is stored on the activity before it is shown, and its pending
                // callbacks run only after show().
                mainActivity2.activePermissionPanel = page;
                page.dialog.show();
                page.runPendingCallbacks();
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                String str3 = MainActivity.TAG;
                CustomerSupport support = mainActivity3.getCustomerSupport();
                support.getClass();
                CustomerSupport.AgreementConfig config = null;
                // Malformed config JSON leaves config null, and then this menu item does nothing:
                // no dialog and no message.
                try {
                    config = CustomerSupport.parseAgreement(new JSONObject(support.configJson));
                } catch (JSONException e) {
                }
                if (config != null) {
                    LinearLayout createLayout = ai.onnxruntime.b_2.e(mainActivity3, LinearLayout.VERTICAL);
                    createLayout.setPadding(mainActivity3.dp(18), mainActivity3.dp(8), mainActivity3.dp(18), mainActivity3.dp(8));
                    // Each newline-separated line of the agreement becomes its own paragraph; an
                    // empty content string gives one empty paragraph.
                    for (String str4 : config.content.split("\n")) {
                        mainActivity3.addParagraph(createLayout, str4);
                    }
                    mainActivity3.addSection(createLayout, "agreement");
                    AppDialog.Builder builder2 = new AppDialog.Builder(mainActivity3);
                    builder2.title = config.title;
                    builder2.view = createLayout;
                    builder2.setButton(-1, "返回", null);
                    new AppDialog(builder2).show();
                    return;
                }
                return;
            case 3:
                MainActivity mainActivity4 = this.activity;
                String str5 = MainActivity.TAG;
                mainActivity4.openAbout();
                return;
            case 4:
                MainActivity mainActivity5 = this.activity;
                String str6 = MainActivity.TAG;
                mainActivity5.refreshList(false);
                return;
            case 5:
                MainActivity mainActivity6 = this.activity;
                String str7 = MainActivity.TAG;
                mainActivity6.refreshContent();
                return;
            default:
                MainActivity mainActivity7 = this.activity;
                String str8 = MainActivity.TAG;
                LinearLayout createColumn = mainActivity7.createFormLayout();
                TextView createStatusText = mainActivity7.addStatusText(createColumn);
                ListView listView = new ListView(mainActivity7);
                // The list gets a fixed height of 320dp inside the form column.
                createColumn.addView(listView, new LinearLayout.LayoutParams(-1, mainActivity7.dp(320)));
                Button createButton = mainActivity7.addButton(createColumn, "加载更多");
                AppDialog showDialog = mainActivity7.showFormDialog("我的开通历史", createColumn, view, false);
                ArrayList arrayList = new ArrayList();
                ArrayList arrayList2 = new ArrayList();
                ListRowAdapter adapter = new ListRowAdapter(mainActivity7, mainActivity7, arrayList2, false);
                listView.setAdapter(adapter);
                // iArr is a one-element mutable int, starting at 0, shared by the load-more
                // handler and the item-click handler. Both also share arrayList, while arrayList2
                // backs the adapter.
                int[] iArr = {0};
                createButton.setOnClickListener(new ClickHandler3(mainActivity7, showDialog, createColumn, createStatusText, iArr, arrayList, adapter, createButton, listView, 0));
                listView.setOnItemClickListener(new HistoryItemClickListener(mainActivity7, arrayList, createStatusText, showDialog, createColumn, createButton, iArr));
                // The first page is loaded by a simulated click on load-more, so the first load
                // and later loads take the same path.
                createButton.performClick();
                return;
        }
    }
}
