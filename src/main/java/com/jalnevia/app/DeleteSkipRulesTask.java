/*
 * Deletes one skip rule, given by its start and end patterns, on the server in the background,
 * then removes the matching rule from the activity's local list. doInBackground sends the request
 * only while ruleState is active, the task is not cancelled and the session key still equals the
 * saved token. onPostExecute clears ruleState.pendingTask first. On an empty result or an error it
 * re-enables the button, and it handles an expired login separately. On success it rewrites the
 * rule list under skipRulesLock and saves it.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.Button;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DeleteSkipRulesTask extends AsyncTask<Void, Void, JSONObject> {
  public final MainActivity activity;
  public final MainActivity.SkipRuleState ruleState;
  public final String startPattern;
  public final String endPattern;
  public final JSONObject requestBody;
  public final Button button;
  public final AppDialog dialog;
  public String currentSourceKey;
  public Throwable error;

  public DeleteSkipRulesTask(MainActivity activity, MainActivity.SkipRuleState ruleState, String startPattern, String endPattern, JSONObject requestBody, Button button, AppDialog dialog) {
    this.activity = activity;
    this.ruleState = ruleState;
    this.startPattern = startPattern;
    this.endPattern = endPattern;
    this.requestBody = requestBody;
    this.button = button;
    this.dialog = dialog;
    // This is the token at construction. doInBackground replaces it with requireSessionKey, and
    // onPostExecute compares it with savedToken again to see whether the session changed.
    this.currentSourceKey = activity.savedToken();
  }

  @Override
  public final JSONObject doInBackground(Void... ignored) {
    JSONObject result = null;
    try {
      if (!ruleState.isActive() || isCancelled()) return null;
      // The route is cleared in finally whether the request succeeds, is skipped or throws, so it
      // does not stay set on the worker thread.
      MainActivity.ApiClient.activeRoute.set(activity.skipRuleScope);
      currentSourceKey = activity.requireSessionKey();
      // Skip the request if the state was dropped or the session changed meanwhile.
      if (ruleState.isActive() && !isCancelled() && currentSourceKey.equals(activity.savedToken())) {
        activity.skipRuleScope.throwIfCancelled();
        result = MainActivity.deleteSkipRule(currentSourceKey, startPattern, endPattern, requestBody);
      }
    } catch (Throwable e) {
      // Every failure, including Errors, is kept on error for onPostExecute rather than escaping
      // the worker thread.
      error = e;
    } finally {
      MainActivity.ApiClient.activeRoute.remove();
    }
    return result;
  }

  @Override
  public final void onPostExecute(JSONObject result) {
    // This is cleared before any early return, so it never stays pointing at a finished task.
    ruleState.pendingTask = null;
    if (!ruleState.isActive()) return;
    // Both values are null when the request was skipped (the state was inactive, the task was
    // cancelled or the token changed), so only the button is restored.
    if (result == null && error == null) {
      button.setEnabled(true);
      return;
    }
    if (MainActivity.isLoginExpired(error)) {
      // Expiry is reported only if the token is unchanged since the request. If another session
      // replaced it, the stale failure just re-enables the button.
      if (currentSourceKey.equals(activity.savedToken())) {
        button.setEnabled(true);
        activity.handleSessionExpired(activity.currentAccount());
        MainActivity.showLoginExpired(activity);
        return;
      }
      button.setEnabled(true);
      return;
    }
    if (error != null) {
      button.setEnabled(true);
      activity.showMessage("删除片头片尾规则失败：" + MainActivity.orDefault(error.getMessage(), "请稍后重试"));
      return;
    }
    // Builds a probe rule with trimmed patterns and a normalized start key. A null pattern becomes
    // an empty string through orDefault.
    SkipRules.Rule removed = new SkipRules.Rule();
    removed.endPattern = MainActivity.orDefault(endPattern, "").trim();
    removed.startKey = SkipRules.normalize(startPattern);
    removed.startPattern = MainActivity.orDefault(startPattern, "").trim();
    synchronized (activity.skipRulesLock) {
      activity.skipRulesVersion += 1L;
      // The list is copied, edited and swapped in whole under the lock, so holders of the old
      // reference never see it change. The loop runs backwards so that removing index i does not
      // shift entries still to be checked, and every matching duplicate is removed.
      ArrayList rules = MainActivity.copyRules(activity.skipRules);
      for (int i = rules.size() - 1; i >= 0; i--) {
        if (MainActivity.sameRule((SkipRules.Rule) rules.get(i), removed)) {
          rules.remove(i);
        }
      }
      activity.skipRules = rules;
      activity.skipRulesLoadedAt = 0L;
      activity.skipRulesDirty = true;
    }
    activity.saveSkipRules();
    if (dialog != null) dialog.dismiss();
    activity.showMessage("已删除片头片尾规则。");
  }

}
