/*
 * A Runnable with two uses, chosen by the constructor. Mode 0 starts a GET of the user's playlists
 * through PlaylistApi with a PlaylistSyncCallback. Mode 1 applies a finished request's outcome to
 * the UI. The fields hold differently typed values per mode and are cast back in run.
 */
package com.jalnevia.app;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public final class PlaylistFetchTask implements Runnable {
    public final int mode; public final PlaylistApi client; public final AppDialog guard; public final TextView statusView; public final Button actionButton; public final Serializable payload; public final Object firstArg, secondArg; public final boolean flag; public final Object thirdArg;
    /**
     * Mode 0: payload is the long[], firstArg and thirdArg are the lists, and secondArg is the
     * ListView.
     */
    public PlaylistFetchTask(PlaylistApi c, AppDialog d, TextView s, Button a, long[] t, ArrayList p, ListView o, boolean f, ArrayList g) { mode=0; client=c; guard=d; statusView=s; actionButton=a; payload=t; firstArg=p; secondArg=o; flag=f; thirdArg=g; }
    /**
     * Mode 1: payload is the error or null, firstArg is the callback, thirdArg is the JSON, and
     * secondArg is the name shown if the callback throws. run drops the outcome unless the host is
     * resumed and the dialog is active or the flag is set.
     */
    public PlaylistFetchTask(PlaylistApi c, AppDialog d, boolean b, Button a, Exception e, TextView s, PlaylistApi.ResultCallback l, JSONObject j, String n) { mode=1; client=c; guard=d; flag=b; actionButton=a; payload=e; statusView=s; firstArg=l; thirdArg=j; secondArg=n; }
    // Mode 0 requests the user's playlists; any other mode handles the outcome of a playlist sync.
    @Override public final void run() { if (mode == 0) client.startSync(guard, statusView, actionButton, "GET", "/api/my-playlists", null, new PlaylistSyncCallback(client, (long[]) payload, (ArrayList) firstArg, (ListView) secondArg, guard, statusView, flag, (ArrayList) thirdArg)); else { client.busyDialogs.remove(guard); if (((MainActivity.PlaylistHost) client.host).isResumed() && (guard.isActive() || flag)) { actionButton.setEnabled(true); if (payload != null) { if (guard.isActive()) TextSetter.setTextIfChanged(statusView, "同步失败，请重试："+((Exception)payload).getMessage()); return; } try { ((PlaylistApi.ResultCallback)firstArg).accept((JSONObject)thirdArg); } catch (Exception ignored) { TextSetter.setTextIfChanged(statusView, ((String)secondArg)+"读取失败，请重试。"); } } }
    }
}
