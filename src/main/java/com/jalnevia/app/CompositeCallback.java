/*
 * Serves three unrelated callback roles using four untyped fields whose meaning depends on which
 * method is called. As a JsonConsumer it refills a novel list and its summary. As DialogStuff it
 * clears the login inputs, forwards the response and dismisses the dialog. As a TimerController
 * callback it commits an import task to an AccountStore. Callers must build it with the field
 * types that the method they will call casts to, or a ClassCastException follows.
 */
package com.jalnevia.app;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class CompositeCallback implements TimerController.Callback, MainActivity.DialogStuff, NovelSearchPanel.JsonConsumer {
  public final Object target, state, extra, names;

  public CompositeCallback(Object target, Object state, Object extra, Object names) {
    this.target = target;
    this.state = state;
    this.extra = extra;
    this.names = names;
  }

  @Override public final void accept(JSONObject response)
      throws JSONException {
    NovelSearchPanel panel = (NovelSearchPanel) target;
    ArrayList items = (ArrayList) state;
    ListView listView = (ListView) extra;
    TextView summaryText = (TextView) names;
    // Clearing before adding stops earlier results from repeating. An empty response shows the
    // empty-shelf text instead of a count.
    items.clear();
    items.addAll(NovelSearchPanel.parseItems(response));
    listView.setAdapter(panel.createAdapter(items));
    summaryText.setText(items.isEmpty() ? "\u4e66\u67b6\u4e3a\u7a7a\uff0c\u8bf7\u5bfc\u5165TXT\u5c0f\u8bf4\u3002" : "\u5171" + items.size() + "\u672c\u672c\u5730\u5c0f\u8bf4\u3002");
  }

  @Override public final void onUserResult(JSONObject response) {
    EditText usernameInput = (EditText) target, passwordInput = (EditText) state;
    MainActivity.DialogStuff callback = (MainActivity.DialogStuff) extra;
    AppDialog dialog = (AppDialog) names;
    // The credential fields are emptied before the response is forwarded and the dialog is closed.
    usernameInput.setText("");
    passwordInput.setText("");
    callback.onUserResult(response);
    dialog.dismiss();
  }

  @Override public final void run() {
    AccountStore store = (AccountStore) target;
    ClockTimerData.RunningTimer record = (ClockTimerData.RunningTimer) state;
    ClockTimerData.RunningTimer[] sessions = (ClockTimerData.RunningTimer[]) extra;
    String[] status = (String[]) names;
    store.commitPending(new app.callbacks.ImportTask(record, sessions, status, 2));
  }
}
