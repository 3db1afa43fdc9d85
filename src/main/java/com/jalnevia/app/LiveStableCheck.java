package com.jalnevia.app;

import android.os.SystemClock;

// Re-checks once a second, while the same playback is still current, until the live window is stable.
public final class LiveStableCheck implements Runnable {
   public final MainActivity activity;
   public final int generation;
   public final int serial;
   public final int playerId;
   public final v.o_2 player;
   public final MainActivity.ChannelItem channel;
   public final String source;
   public final RequestScoreTable.BurstDetector detector;

   public LiveStableCheck(MainActivity activity, int generation, int serial, int playerId, v.o_2 player, MainActivity.ChannelItem channel, String source, RequestScoreTable.BurstDetector detector) {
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
      // If the generation, serial, player id or player instance changed since scheduling, the
      // chain ends here without reposting.
      if (generation == activity.liveCheckGeneration && this.serial == activity.playbackSerial && this.playerId == activity.playerId && this.player == activity.player) {
         MainActivity.ChannelItem channel = this.channel;
         // The chain also ends without reposting when the channel, mode 3, pause, switch, error or
         // live flags, the activity's lifetime or the source no longer match.
         if (channel == activity.currentChannel && channel != null && activity.playbackStarted && activity.playbackMode == 3 && !activity.playbackPaused && !activity.channelSwitching && !activity.errorVisible && activity.liveStream
                 && !activity.isFinishing() && !activity.isDestroyed() && activity.isCurrentSource(this.source) && PlaybackConditions.isSatisfied(activity)) {
            long position = MediaStreamUtils.saturatedAdd(((v.b0_2)this.player).getCurrentPosition(), activity.getPositionOffset(this.player));
            boolean notPlaying = !((v.b0_2)this.player).j() || ((v.b0_2)this.player).l() != 3;
            // On a stable result the chain ends after the status and log. Otherwise it runs again
            // in 1000 ms.
            if (this.detector.observe(SystemClock.elapsedRealtime(), position, activity.liveWindowThreshold, notPlaying, false)) {
               TaskState state = activity.liveState;
               // liveState may belong to another channel by now. The flag is set only when the key
               // still matches, while the status and log happen either way.
               if (state.key.equals(channel.key)) {
                  state.stable = true;
               }

               activity.showStatus("\u76f4\u64ad\u6b63\u5728\u64ad\u653e\u3002");
               MainActivity.logEvent(activity, "live_window_stable", "playerId=" + this.playerId);
               return;
            }

            activity.handler.postDelayed(this, 1000L);
         }
      }

   }
}
