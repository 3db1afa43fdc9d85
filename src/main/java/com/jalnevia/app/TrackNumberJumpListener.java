/*
 * Handles the confirm click of a jump-to-episode dialog. It parses the typed number and checks it
 * against the known episode count. It then either plays the episode from the loaded playlist or
 * loads the album page that should contain it. Invalid input keeps the dialog open and shows a
 * message. Once a number is accepted, the dialog is dismissed before the album checks, so those
 * failures appear only as messages.
 */
package com.jalnevia.app;

import android.view.View;
import android.widget.EditText;

import ai.onnxruntime.a_2;

public final class TrackNumberJumpListener implements View.OnClickListener {
  public final MainActivity activity;
  public final EditText input;
  public final AppDialog dialog;

  public TrackNumberJumpListener(EditText input, AppDialog dialog, MainActivity activity) {
    this.activity = activity;
    this.input = input;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View view) {
    // The text is read with a_2.f. A missing field or missing text becomes "", which fails parsing
    // and keeps the default prompt.
    String text = input != null && input.getText() != null ? a_2.f(input) : "";
    String error = "请输入大于 0 的集数。";
    Integer episodeNumber = null;
    try {
      int parsed = Integer.parseInt(text);
      if (parsed < 1) {
        error = "集数最小是 1。";
      } else if (!activity.episodeCountKnown || parsed <= activity.episodeCount) {
        episodeNumber = parsed;
      } else {
        error = "该专辑共 " + activity.episodeCount + " 集。";
      }
    } catch (Exception e) {
      // Not a number: keep the default prompt.
    }
    if (episodeNumber == null) {
      activity.showMessage(error);
      return;
    }
    dialog.dismiss();
    String message;
    if (!activity.isAudioAlbumOpen() || activity.currentAlbum == null) {
      message = "当前不是可按集数跳转的有声专辑。";
    } else {
      int index = MainActivity.findEpisodeIndex(episodeNumber, activity.playlist);
      if (index >= 0) {
        activity.playEpisodeAt(index, episodeNumber);
        return;
      }
      // When episodesPerPage is not positive, the size of the loaded playlist is used as the page
      // size.
      int pageSize = activity.episodesPerPage > 0 ? activity.episodesPerPage : Math.max(0, activity.playlist == null ? 0 : activity.playlist.size());
      // Pages are 1-based. With 20 per page, episode 45 gives (44 / 20) + 1 = 3, and a page size
      // of 0 gives 0.
      int targetPage = episodeNumber > 0 && pageSize > 0 ? ((episodeNumber - 1) / pageSize) + 1 : 0;
      if (targetPage <= 0) {
        message = "当前专辑暂时无法确定每页集数，请先重新打开专辑。";
      } else if (activity.pageCount > 0 && targetPage > activity.pageCount) {
        message = "该专辑共 " + Math.max(0, activity.episodeCount) + " 集。";
      } else if (targetPage == activity.currentPage) {
        message = "当前来源在这一页没有返回第 " + episodeNumber + " 集，可能是来源缺少该集或编号方式不同。";
      } else {
        activity.loadAlbumPage(activity.currentAlbum, targetPage, true, episodeNumber);
        return;
      }
    }
    activity.showMessage(message);
  }

}
