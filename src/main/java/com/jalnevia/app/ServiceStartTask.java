/*
 * Runs PlaybackAccess.ensurePlaybackAccess where the task is executed. It then posts an
 * AuthRetryTask onto the service's handler carrying the captured flags, start time, foreground
 * flag, code, callback and the result of the check.
 */
package com.jalnevia.app;

/** Carries background permission validation back into the originating service-start request. */
public final class ServiceStartTask implements Runnable {
        public final PlaybackKeepAliveService service;
        public final int flags;
        public final long startTime;
        public final boolean foreground;
        public final int code;
        public final Runnable onDone;

        public ServiceStartTask(PlaybackKeepAliveService service, int flags,
                long startTime, boolean foreground, int code, Runnable onDone) {
            this.service = service;
            this.flags = flags;
            this.startTime = startTime;
            this.foreground = foreground;
            this.code = code;
            this.onDone = onDone;
        }

        @Override
        public void run() {
            int flags = this.flags;
            long startTime = this.startTime;
            boolean foreground = this.foreground;
            int code = this.code;
            Runnable onDone = this.onDone;
            PlaybackKeepAliveService service = this.service;
            boolean allowed = false;
            try {
                allowed = PlaybackAccess.ensurePlaybackAccess(
                        service, true);
            } catch (Exception ignored) {
                // A failed check counts as not allowed.
            }
            // The post happens whether the check passed, failed or threw, so every start request
            // gets an answer on the service's handler.
            service.handler.post(new AuthRetryTask(service, flags, startTime, foreground, allowed, code, onDone));
        }
    }
