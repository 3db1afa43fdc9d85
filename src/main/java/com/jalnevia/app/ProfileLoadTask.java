/*
 * Fetches the account's profile in the background and fills the edit-profile dialog with it,
 * keeping any exception in error. If the dialog is no longer active, the result is dropped.
 * Otherwise the busy state is cleared and onDone runs on every remaining path. Only a successful
 * load fills the nickname and gender, stores the profile revision in the caller's one-element
 * array and sets the caller's saved flag.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONObject;

public final class ProfileLoadTask extends AsyncTask<Void, Void, JSONObject>
{
	public final MainActivity activity;
	public final MainActivity.Account account;
	public final AppDialog dialog;
	public final LinearLayout container;
	public final Runnable onDone;
	public final EditText nicknameField;
	public final Spinner genderSpinner;
	public final long[] revisionHolder;
	public final boolean[] savedFlag;
	public Exception error;
	public ProfileLoadTask(EditText nicknameField, LinearLayout container, Spinner genderSpinner, AppDialog dialog, MainActivity.Account account, MainActivity activity, Runnable onDone, long[] revisionHolder, boolean[] savedFlag)
	{
		this.activity = activity;
		this.account = account;
		this.dialog = dialog;
		this.container = container;
		this.onDone = onDone;
		this.nicknameField = nicknameField;
		this.genderSpinner = genderSpinner;
		this.revisionHolder = revisionHolder;
		this.savedFlag = savedFlag;
	}

	@Override
	public final JSONObject doInBackground(Void[] voids)
	{
		try
		{
			return MainActivity.ApiClient.fetchProfile(activity.getAuthToken(account));
		}

		catch (Exception error)
		{
			this.error = error;
			return null;
		}
	}

	@Override
	public final void onPostExecute(JSONObject result)
	{
		MainActivity activity = this.activity;
		AppDialog dialog = this.dialog;

		if (!activity.isDialogActive(dialog, null))
			return;

		MainActivity.setDialogBusy(dialog, container, false);

		// The account changed while loading, so the task finishes without touching the fields.
		if (!activity.isAccountCurrent(account))
		{
			onDone.run();
			return;
		}

		JSONObject user = result == null ? null : result.optJSONObject("user");

		// A missing user object counts as a failure even with no exception, and buildMessage then
		// receives a null error.
		if (error != null || user == null)
		{
			onDone.run();
			activity.showMessageDialog("读取资料失败", MainActivity.ApiClient.buildMessage("资料读取失败，请重新进入。", error));
			return;
		}

		if (user.optJSONObject("secondaryDevice") != null)
		{
			onDone.run();
			activity.showMessageDialog("修改资料", "附属设备不能修改主账号资料。");
			return;
		}

		String nickname = user.optString("nickname");
		nicknameField.setText(nickname);
		int gender = app.util.MediaUtils.genderToIndex(user.optString("gender"));
		genderSpinner.setSelection(gender);
		long rev = user.optLong("profileRevision");
		revisionHolder[0] = rev;
		savedFlag[0] = true;
		onDone.run();
		activity.requestFocusFor(nicknameField);
	}
}
