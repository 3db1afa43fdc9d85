/*
 * Callable whose work is chosen by type. Type 0 rewrites the start of the diagnostic log file on
 * behalf of an upload task; any other type passes a string and a callback to
 * MainActivity.ApiClient.fetch and returns its result. The log rewrite holds
 * DiagnosticLog.fileLock for the whole read-and-write. It returns false when the upload task is no
 * longer current, when the file does not start with the marker id, or when reading or writing
 * throws IOException.
 */
package com.jalnevia.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class LogAppendTask implements Callable {
    /**
     * 0 selects the log rewrite. The fields first and second are cast to different types in each
     * case, so callers must pass objects that match the type.
     */
    public final int type;
    public final Object first;
    public final Object second;

    public LogAppendTask(Object obj, Object obj2, int i) {
        this.type = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Object call() throws IOException {
        switch (this.type) {
            case 0:
                DiagnosticUploadTask diagnosticUploadTask = (DiagnosticUploadTask) this.first;
                DiagnosticLog.DiagnosticMarker diagnosticMarker = (DiagnosticLog.DiagnosticMarker) this.second;
                Context context = diagnosticUploadTask.activity;
                String str = MainActivity.TAG;
                File file = new File(context.getFilesDir(), "\u597d\u8ffd");
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The log sits in a fixed subfolder of the app's files directory, which is created
                // first if it does not exist.
                file = new File(file, "diagnostic.log");
                // Replaces the marker prefix at the start of the log with the marker's source text.
                boolean z = false;
                synchronized (DiagnosticLog.fileLock) {
                    if (diagnosticUploadTask.isTaskCurrent()) {
                        try {
                            String readFile = DiagnosticLog.readFile(file);
                            if (readFile.startsWith(diagnosticMarker.markerId)) {
                                // For example, a file holding marker id "M1" followed by "rest"
                                // becomes the marker's source text followed by "rest". A file that
                                // does not start with the id is left unchanged.
                                DiagnosticLog.writeFileAtomic(file, String.valueOf(diagnosticMarker.source) + readFile.substring(diagnosticMarker.markerId.length()));
                                z = true;
                            }
                        } catch (IOException e) {
                        }
                    }
                }
                return z;
            default:
                return MainActivity.ApiClient.fetch((String) this.first, (MainActivity.ApiCallback) this.second);
        }
    }
}
