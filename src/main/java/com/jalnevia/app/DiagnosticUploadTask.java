/*
 * Uploads one diagnostic cursor for the current account in the background. doInBackground fetches
 * the marker through DiagnosticLog's writer executor and posts its cursor text with the account
 * token. On a retryable error it refreshes the token and retries once. When a log id comes back,
 * it submits a second executor job and records whether that job matched. Between slow steps it
 * rechecks isTaskCurrent and aborts by throwing. onPostExecute reads the flags and error, then
 * clears the stored cursor, schedules the next attempt, or backs off and logs the failure.
 */
package com.jalnevia.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.concurrent.Future;

import org.json.JSONObject;

public final class DiagnosticUploadTask extends AsyncTask {
    public static final int STATE_IDLE = 0;
    public Exception error;
    public final MainActivity activity;
    public final MainActivity.Account session;
    public final String marker;
    public final String cursor;
    public final JSONObject params;
    public final String endpoint;
    public final String fallbackText;
    public boolean missingSession;
    public boolean emptyContent;
    public boolean markerMatched;
    public DiagnosticUploadTask(MainActivity joinKey, MainActivity.Account sessionKey, String cursorInfo, String params, JSONObject endpoint, String payload, String fallback) {
        activity = joinKey;
        session = sessionKey;
        marker = cursorInfo;
        cursor = params;
        this.params = endpoint;
        this.endpoint = payload;
        fallbackText = fallback;
    }
    /**
     * The task stays current only while its account is active, diagnostics are enabled and the
     * stored marker equals this task's marker; if any of these changes, later steps abandon the
     * work.
     */
    public final boolean isTaskCurrent() {
        MainActivity mainActivity = activity;
        if (!mainActivity.isAccountCurrent(session) || !mainActivity.isDiagnosticEnabled()) return false;
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("jalnevia_settings", 0);
        String storedMarker = sharedPreferences.getString("automatic_diagnostic_marker_v1", "");
        return marker.equals(storedMarker);
    }
    @Override
    public final Object doInBackground(Object[] objects) {
        String endpointPath = endpoint;
        JSONObject endpointPayload = params;
        MainActivity mainActivity = activity;
        JSONObject result = null;
        try {
            if (!isTaskCurrent()) {
                throw new MainActivity.ApiException();
            }
            String taskMarker = marker;
            String taskCursor = cursor;
            RequestCallable3 markerRequest = new RequestCallable3(this, taskMarker, taskCursor, 1);
            Future future;
            // pendingWriter is cleared and the job is submitted under one lock, so other code
            // holding stateLock sees both changes or neither.
            synchronized (DiagnosticLog.stateLock) {
                DiagnosticLog.pendingWriter = null;
                future = DiagnosticLog.writerExecutor.submit(markerRequest);
            }
            // get() blocks this background thread until the job finishes, and any exception from
            // the job reaches the outer catch.
            DiagnosticLog.DiagnosticMarker sessionMarker = (DiagnosticLog.DiagnosticMarker) future.get();
            if (!isTaskCurrent()) {
                throw new MainActivity.ApiException();
            }
            // A null marker sets missingSession and a blank cursor sets emptyContent; both skip
            // the request and leave result null.
            if (sessionMarker == null) {
                missingSession = true;
            } else {
                String diagnosticCursor = sessionMarker.cursorText;
                if (diagnosticCursor.trim().isEmpty()) {
                    emptyContent = true;
                } else {
                    String accessToken = mainActivity.getAuthToken(session);
                    if (!isTaskCurrent()) {
                        throw new MainActivity.ApiException();
                    }
                    JSONObject response;
                    try {
                        response = MainActivity.ApiClient.postDiagnostic(accessToken, diagnosticCursor, endpointPath, endpointPayload);
                    } catch (Exception exception) {
                        // Only retryable errors lead to the token refresh and a second post; other
                        // errors go to the outer catch and are kept in error.
                        if (!MainActivity.isRetryableError(exception)) {
                            throw exception;
                        }
                        if (!isTaskCurrent()) {
                            throw new MainActivity.ApiException();
                        }
                        String refreshedToken = mainActivity.refreshToken(accessToken, fallbackText);
                        if (!isTaskCurrent()) {
                            throw new MainActivity.ApiException();
                        }
                        response = MainActivity.ApiClient.postDiagnostic(refreshedToken, sessionMarker.cursorText, endpointPath, endpointPayload);
                    }
                    // Success needs ok true and a non-blank logId. Otherwise the response is still
                    // returned, but markerMatched stays false.
                    if (response.optBoolean("ok", false) && !response.optString("logId", "").trim().isEmpty()) {
                        LogAppendTask redactionTask = new LogAppendTask(this, sessionMarker, 0);
                        Future markerFuture;
                        synchronized (DiagnosticLog.stateLock) {
                            DiagnosticLog.pendingWriter = null;
                            markerFuture = DiagnosticLog.writerExecutor.submit(redactionTask);
                        }
                        markerMatched = (Boolean) markerFuture.get();
                    }
                    result = response;
                }
            }
        } catch (Exception exception) {
            // Every failure, including the ApiException thrown for a stale task, is kept here with
            // a null result for onPostExecute to inspect.
            error = exception;
        }
        return result;
    }
    @Override
    public final void onCancelled() {
        // The running flag is cleared on cancellation as well as after normal completion.
        activity.diagnosticUploadRunning = false;
    }
    @Override
    public final void onPostExecute(Object object) {
        JSONObject response = (JSONObject)object;
        MainActivity mainActivity = activity;
        mainActivity.diagnosticUploadRunning = false;
        // A stale task does nothing beyond clearing the running flag.
        if (!isTaskCurrent()) return;
        if (missingSession) {
            mainActivity.finishDiagnosticUpload();
            return;
        }
        if (emptyContent) {
            return;
        }
        if (response != null && response.optBoolean("ok", false) && response.optString("logId", "").trim().length() != 0) {
            long retryDelay = 0L;
            // The marker is checked again under diagnosticLock before the stored cursor text is
            // removed, because state may have changed since doInBackground checked it.
            if (markerMatched) {
                synchronized (this.activity.diagnosticLock) {
                    SharedPreferences preferences = activity.getSharedPreferences("jalnevia_settings", 0);
                    boolean taskOwnsMarker = activity.isAccountCurrent(session) && activity.isDiagnosticEnabled() && marker.equals(preferences.getString("automatic_diagnostic_marker_v1", ""));
                    if (!taskOwnsMarker) {
                        return;
                    }
                    preferences.edit().remove("automatic_diagnostic_cursor_text_v1").apply();
                }
                this.activity.diagnosticFailures = 0;
                retryDelay = 0L;
            } else {
                // A success whose marker job did not match sets the next attempt to 60000 ms from
                // now.
                long now = System.currentTimeMillis();
                retryDelay = now + 60000L;
            }
            this.activity.nextDiagnosticTime = retryDelay;
            return;
        }
        if (MainActivity.isFatalDiagnosticError(error)) return;
        Exception exception = error;
        if (MainActivity.isRetryableError(exception)) {
            this.activity.resetAutoUploadSession(null);
        }
        MainActivity mainActivity2 = this.activity;
        mainActivity2.diagnosticFailures = Math.min(10, mainActivity2.diagnosticFailures + 1);
        long continuationDelay = 60000L * (1L << Math.min(this.activity.diagnosticFailures, 4));
        MainActivity mainActivity3 = this.activity;
        long l = System.currentTimeMillis();
        mainActivity3.nextDiagnosticTime = l + Math.min(600000L, continuationDelay);
        MainActivity mainActivity4 = this.activity;
        Exception exception2 = error;
        // A null error is logged as "unknown".
        String string = exception2 == null ? "unknown" : exception2.getMessage();
        MainActivity.logEvent(mainActivity4, "diagnostic_auto_upload_failed", MainActivity.failureDetail(string, "request_failed"));
    }
}
