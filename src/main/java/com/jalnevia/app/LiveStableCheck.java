/*
 * Polls a burst detector with the player's current position to decide when a live stream has
 * settled. On success it marks the channel's live state stable, shows a status and logs an event.
 */
package com.jalnevia.app;

import android.os.SystemClock;

// Re-checks once a second, while the same playback is still current, until the live window is stable.
public final class LiveStableCheck implements Runnable {
   public final MainActivity activity;
   public final int generation;
   public final int serial;
   public final int playerId;
   public final app.callback.PlayerHolder player;
   public final MainActivity.ChannelItem channel;
   public final String source;
   public final RequestScoreTable.BurstDetector detector;

   public LiveStableCheck(MainActivity activity, int generation, int serial, int playerId, app.callback.PlayerHolder player, MainActivity.ChannelItem channel, String source, RequestScoreTable.BurstDetector detector) {
      this.activity = activity;
      this.generation = generation;
      this.serial = serial;
      this.playerId = playerId;
      this.player = player;
      this.channel = channel;
      this.source = source;
      this.detector = detector;
   }

   @Override
   public final void run() {
      int generation = this.generation;
      MainActivity activity = this.activity;
      // Every id and the player must still be the activity's current ones; once any changes, the
      // task stops and is not posted again.
      if (generation == activity.liveCheckGeneration && this.serial == activity.videoRequestId && this.playerId == activity.videoGeneration && this.player == activity.player) {
         MainActivity.ChannelItem channel = this.channel;
         // Playback must still be live, in mode 3, unpaused, without a source switch or visible
         // error, for this source, in a resumed activity that is neither finishing nor destroyed;
         // any failure ends polling for good.
         if (channel == activity.currentChannel && channel != null && !activity.playbackStopped && activity.playbackMode == 3 && !activity.videoPaused && !activity.switchingSource && !activity.errorVisible && activity.isLive
                 && !activity.isFinishing() && !activity.isDestroyed() && activity.isCurrentSource(this.source) && activity.resumed) {
            long position = MediaStreamUtils.saturatedAdd(((app.callback.PlayerHolder)this.player).getCurrentPosition(), activity.positionOffset(this.player));
            // notPlaying is true when play-when-ready is off or the playback state is not 3.
            boolean notPlaying = !((app.callback.PlayerHolder)this.player).getPlayWhenReady() || ((app.callback.PlayerHolder)this.player).getPlaybackState() != 3;
            if (this.detector.observe(SystemClock.elapsedRealtime(), position, activity.firstFrameShown, notPlaying, false)) {
               MainActivity.LiveState state = activity.liveState;
               // Only a live state that still belongs to this channel's key is marked; the status
               // and log happen either way.
               if (state.key.equals(channel.key)) {
                  state.stable = true;
               }

               activity.showVideoStatus("\u76f4\u64ad\u6b63\u5728\u64ad\u653e\u3002");
               MainActivity.logEvent(activity, "live_window_stable", "playerId=" + this.playerId);
               return;
            }

            activity.mainHandler.postDelayed(this, 1000L);
         }
      }

   }
}
