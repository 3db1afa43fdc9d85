/*
 * Deferred check that reports a listen for a song only if, when it runs, the same account is still
 * current, the player tracker's revision is unchanged and no newer listen mark exists for that
 * track.
 */
package com.jalnevia.app;

public final class ListenStateCheckTask implements Runnable {
    public final MainActivity activity;
    public final MainActivity.AccountInfo account;
    public final ListenProgressStore tracker;
    public final long revision;
    public final MainActivity.SongInfo song;
    public final long reportedAt;

    public ListenStateCheckTask(MainActivity activity, MainActivity.AccountInfo account, ListenProgressStore tracker, long revision, MainActivity.SongInfo song, long reportedAt) {
        this.activity = activity;
        this.account = account;
        this.tracker = tracker;
        this.revision = revision;
        this.song = song;
        this.reportedAt = reportedAt;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        MainActivity.AccountInfo trackedAccount = this.account;
        ListenProgressStore tracker = this.tracker;
        long expectedRevision = this.revision;
        MainActivity.SongInfo reportedSong = this.song;
        long lastReportedAt = this.reportedAt;
        // accountLock is always taken before playerLock here; code that holds both must keep that
        // order or two threads can deadlock.
        synchronized (activity.accountLock) {
            if (activity.isAccountCurrent(trackedAccount)) {
                synchronized (activity.playerLock) {
                    // A null tracker skips the revision check, so the report then depends only on
                    // the account and the mark.
                    if (tracker == null || tracker.getRevision() == expectedRevision) {
                        // Titles that differ only in what stripTrackSuffix removes share one key.
                        // With lastReportedAt 1000, a mark of 1200 skips the report, while a mark
                        // of exactly 1000 still reports, since the test is strictly greater.
                        final String trackKey = "listen:" + PlaybackTextUtils.stripTrackSuffix(reportedSong.title);
                        Long lastReport = activity.listenChangeMarks.get(trackKey);
                        // A newer report for this track already exists
                        if (lastReport != null && lastReport.longValue() > lastReportedAt) {
                            return;
                        }
                        activity.reportListen(reportedSong);
                    }
                }
            }
        }
    }
}
