/*
 * Deletes a program through the voice bus API and reports the result on the activity. The
 * background step checks the login and the session, builds a ProgramApi and resolves the outcome,
 * and any runtime error becomes a null outcome. On the main thread the deleting flag is cleared.
 * Only when this task's request id is still the activity's latest does it show a message and, if
 * the outcome asks for a refresh, drop the selection and reopen the programs tab.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

public final class DeleteNodeTask extends AsyncTask<Void, Void, ProgramDeleteHelper.DeleteOutcome>
{
	public final MainActivity activity;
	public final ProgramDeleteHelper.PreparedDelete request;
	public final VBusAccountHelper.AccountSession account;
	public final int requestId;
	public DeleteNodeTask(MainActivity activity, ProgramDeleteHelper.PreparedDelete request, VBusAccountHelper.AccountSession account, int requestId)
	{
		this.activity = activity;
		this.request = request;
		this.account = account;
		this.requestId = requestId;
	}

	@Override
	public final ProgramDeleteHelper.DeleteOutcome doInBackground(Void[] voids)
	{
		try
		{
			ProgramDeleteHelper.PreparedDelete request = this.request;
			VBusNetworkClient voiceLoginChecker = activity.voiceBusApi;
			VBusAccountHelper.AccountSession account = this.account;

			// The thrown exception must be unchecked, since this method declares none, so the
			// catch below turns it into a null outcome.
			VBusNetworkClient.requireLogin(account);

			if (!voiceLoginChecker.hasValidSession())
				throw new VBusNetworkClient.VBusNetworkException("声音巴士登录会话已失效，请重新登录");

			ProgramApi programApi = new ProgramApi(voiceLoginChecker, account);

			return ProgramDeleteHelper.resolveDeleteOutcome(request, programApi);
		}
		catch (RuntimeException error)
		{
			return null;
		}
	}

	@Override
	public final void onPostExecute(ProgramDeleteHelper.DeleteOutcome outcome)
	{
		MainActivity activity = this.activity;
		// Cleared before the id check, so even a superseded task ends the busy state.
		activity.voiceBusDeleting = false;

		if (requestId == activity.voiceBusDeleteRequestId)
		{
			activity.showToast(outcome == null ? "节目删除失败，请稍后重试" : outcome.message);

			if (outcome != null && outcome.refresh)
			{
				activity.voiceBusSelection = null;
				MainActivity.openTab(activity, "programs");
			}
		}
	}
}
