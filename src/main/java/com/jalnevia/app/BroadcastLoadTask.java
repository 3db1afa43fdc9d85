/*
 * Loads a channel group for a path on a background thread and shows it on the main thread only if
 * the request is still current. generation, version, list view and position are captured at
 * creation. They are passed into MainActivity.loadChannelGroup through a
 * ReaderStillActiveCondition, and checked again in onPostExecute against the activity's live
 * state, so late results from an older request are dropped.
 */
package com.jalnevia.app;

import android.os.AsyncTask;
import android.widget.ListView;

public final class BroadcastLoadTask extends AsyncTask<Void, Void, MainActivity.ChannelGroup> {

    public final MainActivity activity;
    public final String path;
    /**
     * Compared with a.broadcastGeneration when the result arrives; version is compared with
     * SessionManager.generation.
     */
    public final long generation;
    public final long version;
    public final ListView listView;
    public final int position;

        public BroadcastLoadTask(MainActivity a, String p, long g, long v, ListView lv, int pos) {
            this.activity = a;
            this.path = p;
            this.generation = g;
            this.version = v;
            this.listView = lv;
            this.position = pos;
        }

                @Override
                public final MainActivity.ChannelGroup doInBackground(Void[] v) {
            MainActivity.ChannelGroup result = null;
            try {
                MainActivity a2 = activity;
                String p = path;
                long g = generation;
                long ver = version;
                ListView lv = listView;
                int pos = position;
                // Any exception is swallowed and leaves result null, which onPostExecute reports
                // as a read failure.
                result = MainActivity.loadChannelGroup(a2, p, new ReaderStillActiveCondition(this, g, ver, lv, pos));
            } catch (Exception ignored) { }
            return result;
        }

                @Override
                public final void onPostExecute(MainActivity.ChannelGroup group) {
            MainActivity a = activity;
            // Drop results from a superseded request or session.
            if (generation != a.broadcastGeneration || version != SessionManager.generation) return;
            a = activity;
            // A change of list, region or broadcastMode, or a finishing or destroyed activity,
            // drops the result silently without the failure message.
            if (a.contentList != listView || a.broadcastRegion != position || a.broadcastMode != 2 || a.isFinishing() || activity.isDestroyed()) return;
            if (group == null) {
                activity.announce("广播目录读取失败，请重试。");
            } else {
                // The group is stored on the activity before it is shown.
                a.channelGroup = group;
                a.showChannelGroup(group);
            }
        }
}
