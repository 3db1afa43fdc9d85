/*
 * One Runnable for four deferred jobs chosen by kind, with target and payload cast to that job's
 * types. Kind 0 delivers a track list to a SongLoadTask, 1 shows a novel source chooser dialog, 2
 * reloads a keep-alive service's skip range, and any other kind passes a player's state to a
 * session callback. Objects that do not match the kind fail with ClassCastException when it runs.
 */
package com.jalnevia.app;

import app.callback.PlayerHolder;

public final class TaskDispatchRunnable2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public TaskDispatchRunnable2(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((SongLoadTask) this.target).onPostExecute((MainActivity.TrackListResult) this.payload);
                break;
            case 1:
                NovelSearchPanel panel = (NovelSearchPanel) this.target;
                MainActivity activity = (MainActivity) this.payload;
                String[] libraryOptions = NovelSearchPanel.SOURCES;
                panel.getClass();
                DialogChoiceListener listener = new DialogChoiceListener(0, panel);
                AppDialog.Builder dialogBuilder = new AppDialog.Builder(activity);
                dialogBuilder.title = "小说来源";
                String[] labels = NovelSearchPanel.SOURCE_NAMES;
                // The dialog lists the sources' display names, and DialogChoiceListener receives
                // the choice.
                dialogBuilder.items = labels;
                dialogBuilder.clickListener = listener;
                dialogBuilder.show();
                break;
            case 2:
                PlaybackKeepAliveService service = (PlaybackKeepAliveService) this.target;
                String source = (String) this.payload;
                // Applies only while this service is still the current instance on the same source
                // and neither the login generation nor the stored owner has changed.
                if (((service == PlaybackKeepAliveService.instance) && source.equals(service.activeSource))
                        && ((service.sessionGeneration == SessionManager.generation)
                        && service.accountKey.equals(ListenProgressStore.readOwner(service)))) {
                    int[] values = SkipSettings.loadSkipRange(service, source);
                    // Only a bound that actually changed has its applied flag reset, so an
                    // unchanged start or end skip is not applied a second time.
                    if (values[0] != service.skipRange[0]) {
                        service.skipStartApplied = false;
                    }
                    if (values[1] != service.skipRange[1]) {
                        service.skipEndApplied = false;
                    }
                    service.skipRange = values;
                }
                break;
            default:
                PlaybackKeepAliveService.SessionCallback holder = (PlaybackKeepAliveService.SessionCallback) this.target;
                PlayerHolder task = (PlayerHolder) this.payload;
                holder.getClass();
                holder.onPlayerStateChanged(task.getPlaybackState());
        }
    }
}
