/*
 * Runs one of two actions on a SongListLoader, chosen by kind. Kind 0 loads the next page. Any
 * other kind resets the cursor to empty, clears the pending queue, and zeroes the scroll offset
 * and selected position.
 */
package com.jalnevia.app;

public final class PlayerAction implements Runnable {
  public final int kind;
  public final SongListLoader target;

  public PlayerAction(SongListLoader host, int kind) {
    this.kind = kind;
    this.target = host;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        target.loadNext();
        return;
      default:
        target.cursor = "";
        target.pendingQueue.clear();
        target.scrollOffset = 0;
        target.selectedPosition = 0;
    }
  }
}
