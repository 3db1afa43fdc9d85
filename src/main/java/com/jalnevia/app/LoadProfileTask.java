/*
 * Fetches a personal-content profile for an account off the main thread and applies it in
 * onPostExecute. The result is applied only if the activity is still on the same request id, in
 * screen mode 14 and on profile tab 3. doInBackground turns any failure into null. onPostExecute
 * reports null as a failure through the text, the content description and an announcement;
 * otherwise it stores the profile on the activity, refreshes the list, and may save a session with
 * a changed nickname.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.TextView;

public final class LoadProfileTask extends AsyncTask {
    public final MainActivity activity;
    public final PersonalContent.RequestDescriptor request;
    public final VBusAccountHelper.AccountSession account;
    public final int requestCode;
    public final TextView view;

    public LoadProfileTask(MainActivity activity, PersonalContent.RequestDescriptor request,
            VBusAccountHelper.AccountSession account, int requestCode, TextView view) {
        this.activity = activity;
        this.request = request;
        this.account = account;
        this.requestCode = requestCode;
        this.view = view;
    }

    @Override
    public PersonalContent.UserProfile doInBackground(Object[] arguments) {
        PersonalContent.UserProfile result = null;
        // Any Throwable from the request or from parsing is swallowed, so null is the only signal
        // of failure.
        try {
            result = PersonalContent.parseUserProfile(this.activity.voiceBusApi.getPersonalContent(this.request, this.account));
        }
        catch (Throwable ex) {
        }
        return result;
    }

    @Override
    public void onPostExecute(Object value) {
        PersonalContent.UserProfile result = (PersonalContent.UserProfile) value;
        MainActivity activity = this.activity;
        int currentRequestCode = activity.profileRequestId;
        // Results for an older request id, or for a different screen or tab, are discarded without
        // touching the UI.
        if (this.requestCode != currentRequestCode
                || activity.screenMode != 14
                || activity.profileTab != 3) {
            return;
        }
        TextView textView = this.view;
        // With no view to write into, even a successful result is dropped before it is stored on
        // the activity.
        if (textView == null) {
            return;
        }
        PersonalContent.RequestDescriptor descriptor = this.request;
        if (result == null) {
            textView.setText(
                    "\u58f0\u97f3\u5df4\u58eb\u4e2a\u4eba\u8d44\u6599\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            textView.setContentDescription(
                    "\u58f0\u97f3\u5df4\u58eb\u4e2a\u4eba\u8d44\u6599\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            activity.announce(
                    "\u58f0\u97f3\u5df4\u58eb\u4e2a\u4eba\u8d44\u6599\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            return;
        }
        // The profile is stored on the activity, and the page's list shows it from there.
        activity.voiceBusProfile = result;
        activity.updateVoiceBusList();
        String uid = this.account.uid;
        // Store a changed nickname for the same account.
        if (result.uid.equals(uid)) {
            String nickname = result.nickname;
            // An empty or unchanged nickname leaves the saved session alone. Otherwise a new
            // session is saved that keeps the username, token and uid and carries the new
            // nickname.
            if (nickname.length() > 0
                    && !nickname.equals(this.account.nickname)) {
                try {
                    MainActivity.saveVoiceBusSession(activity, new VBusAccountHelper.AccountSession(
                            this.account.username, this.account.token, this.account.uid, nickname));
                }
                catch (RuntimeException ex) {
                }
            }
        }
        // Reached after every successful load, whether or not the session was saved.
        activity.showStatus(descriptor.statusMessage(1), true);
    }
}
