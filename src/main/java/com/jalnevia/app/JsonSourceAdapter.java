/*
 * Adapts a CloudFilesActivityController to its Callback and Task interfaces, where execute returns
 * its listFiles() result.
 */
package com.jalnevia.app;

import org.json.JSONObject;

public final class JsonSourceAdapter implements CloudFilesActivityController.Callback, CloudFilesActivityController.Task
{
    public final CloudFilesActivityController source;
    public JsonSourceAdapter(CloudFilesActivityController source) { this.source = source; }

    @Override public final JSONObject execute() { return source.listFiles(); }
}
