/*
 * Runs a TaskWrapper's JSON job off the main thread, then hands the result, or null with the
 * caught exception, to a CallbackHandler on the UI thread.
 */
package com.jalnevia.app;

import android.os.AsyncTask;

import org.json.JSONObject;

import com.jalnevia.app.CallbackHandler;
import app.callbacks.TaskWrapper;

public final class BackgroundJsonTask extends AsyncTask<Void, Void, JSONObject> {
    public final TaskWrapper task;
    public final CallbackHandler callback;
    /**
     * Set only by doInBackground and read in onPostExecute, which AsyncTask runs after it; null
     * when the job succeeded.
     */
    public Exception error;

    public BackgroundJsonTask(TaskWrapper task, CallbackHandler callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    public final JSONObject doInBackground(Void... ignored) {
        try {
            return task.run();
        } catch (Exception exception) {
            error = exception;
            return null;
        }
    }

    @Override
    public final void onPostExecute(JSONObject result) {
        callback.onComplete(result, error);
    }
}
