/*
 * Forwards a playback result to the alarm session: it takes the session from the listener's
 * dispatcher target and posts a state update with mode 2 and the success flag to ClockScheduler's
 * main handler.
 */
package com.jalnevia.app;

public final class PostResultTask implements Runnable {
        public final AlarmPlaylistPlayer.PlaybackListener source;
        public final boolean success;

        public PostResultTask(AlarmPlaylistPlayer.PlaybackListener source, boolean success) {
            this.source = source;
            this.success = success;
        }

        @Override
        public final void run() {
            // Both casts throw ClassCastException if source or its target has another type.
            ClockScheduler.AlarmSession session =
                    (ClockScheduler.AlarmSession) ((app.callback.CallbackDispatcher) source).target;
            ClockScheduler.mainHandler.post(new StateUpdateTask(2, session, success));
        }
    }
