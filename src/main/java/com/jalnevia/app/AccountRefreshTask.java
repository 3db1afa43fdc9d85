/*
 * Refreshes the account on a worker thread through activity.refreshAccount, then on the main
 * thread clears the activity's refreshing flag and handles the result. Nothing more happens if
 * another account became current in the meantime or if the error counts as a cancellation. An
 * expired session clears the login and may reload content. Other outcomes may also reload content.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

public final class AccountRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public final MainActivity activity;
        public final String accountName;
        public final boolean notify;
        /**
         * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground finishes.
         */
        public Throwable error;

        public AccountRefreshTask(MainActivity activity, String accountName) {
            this.activity = activity;
            this.accountName = accountName;
            this.notify = false;
        }

        @Override
        public final Boolean doInBackground(Void[] paramsNotUsed) {
            try {
                // Any Throwable is caught and kept in error instead of being thrown, so
                // onPostExecute still runs and can decide.
                activity.refreshAccount(false);
                return true;
            } catch (Throwable ex) {
                error = ex;
                return false;
            }
        }

        @Override
        public final void onPostExecute(Boolean ok) {
            // Cleared before the checks below, so the flag resets even when the result is then
            // ignored.
            activity.accountRefreshing = false;
            if (!activity.isCurrentUser(accountName)) {
                return;
            }
            if (MainActivity.isCancellation(error)) {
                return;
            } else if (MainActivity.isSessionExpired(error)) {
                activity.setLoginSession(null);
                // The reload needs screen 1 outside section 3; unlike the general branch, busy is
                // not checked here.
                if (activity.currentScreen == 1 && activity.currentSection != 3) {
                    activity.reloadContent(false);
                }
                if (notify) {
                    MainActivity.showLoginExpired(activity);
                }
            } else {
                if (activity.currentScreen == 1 && !activity.busy && activity.currentSection != 3) {
                    activity.reloadContent(false);
                }
                if (notify && error != null) {
                    activity.showToast("账号状态刷新失败：".concat(MainActivity.messageOr(error.getMessage(), "请稍后再试")));
                }
            }
        }

        @Override
        public final void onCancelled() {
            // A cancelled task gets no onPostExecute call, so the flag has to be cleared here as
            // well.
            activity.accountRefreshing = false;
        }
    }
