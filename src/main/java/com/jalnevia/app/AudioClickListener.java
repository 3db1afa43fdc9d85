/*
 * Handles two kinds of clicks for an AudioTaskController, chosen by the action code passed at
 * construction. Action 0 drops the last entry from the controller's reference names and refreshes
 * its hint. Every other code toggles playback, but only while the controller is active and its
 * account check passes. The toggle checks the controller's preparing flag, then its player, then
 * its paused flag to choose between stopping, starting a fresh play of the current record,
 * resuming or pausing, and it writes the matching status text.
 */
package com.jalnevia.app;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class AudioClickListener implements View.OnClickListener {
  public final int action;
  public final AudioTaskController player;

  public AudioClickListener(AudioTaskController player, int action) {
    this.action = action;
    this.player = player;
  }

  @Override public final void onClick(View view) {
    int action = this.action;
    AudioTaskController player = this.player;
    switch (action) {
      case 0: {
        ArrayList<String> names = player.referenceNames;
        // The isEmpty guard means a click with no names left still refreshes the hint instead of
        // throwing.
        if (!names.isEmpty()) names.remove(names.size() - 1);
        player.updateReferenceHint();
        break;
      }
      default:
        if (player.active && player.isAccountValid()) {
          String message;
          TextView statusView;
          // A click while preparing stops playback rather than starting another one.
          if (player.preparing) {
            player.stopPlayback();
            statusView = player.statusView;
            message = "\u64ad\u653e\u5df2\u505c\u6b62\u3002";
          } else if (player.player == null) {
            JSONObject record = player.currentRecord;
            if (record != null) player.playWhenReady(record, false);
            // Breaks out before the shared status update at the end, so this path writes no status
            // text here.
            break;
          } else try {
            MediaPlayer mediaPlayer = player.player;
            if (player.paused) {
              mediaPlayer.start();
              player.paused = false;
              statusView = player.statusView;
              message = "\u6b63\u5728\u64ad\u653e\u3002\u53ef\u70b9\u505c\u6b62\u64ad\u653e\u3002";
            } else {
              mediaPlayer.pause();
              player.paused = true;
              statusView = player.statusView;
              message = "\u64ad\u653e\u5df2\u505c\u6b62\u3002";
            }
            TextSetter.setTextIfChanged(statusView, message);
            player.refreshPlayButton();
            break;
          } catch (Exception ignored) {
            player.stopPlayback();
            statusView = player.statusView;
            message = "\u97f3\u9891\u64ad\u653e\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u64ad\u653e\u3002";
          }
          TextSetter.setTextIfChanged(statusView, message);
        }
    }
  }
}
