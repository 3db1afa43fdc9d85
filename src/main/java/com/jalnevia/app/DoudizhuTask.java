/*
 * Runs one of two UI steps for a DoudizhuUnityActivity, chosen by action code, and skips both once
 * the activity is exiting, finishing or destroyed. Action 0 marks Unity as ready, reports
 * authorization if already granted, and resumes the table. Any other code toggles the table's
 * voice menu. If the menu is open, it passes the menu key to it. Otherwise it silences the
 * speaker, pauses the game, blocks gestures, and opens the menu with a spoken introduction.
 */
package com.jalnevia.app;

import ai.onnxruntime.a_2;

public final class DoudizhuTask implements Runnable {
  public final int action;
  public final DoudizhuUnityActivity activity;

  public DoudizhuTask(DoudizhuUnityActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override public final void run() {
    switch (action) {
      case 0: {
        DoudizhuUnityActivity activity = this.activity;
        if (!activity.exiting && !activity.isFinishing() && !activity.isDestroyed()) {
          activity.unityReady = true;
          if (activity.authorized) activity.reportAuthorization();
          activity.resumeTable();
        }
        break;
      }
      default:
        DoudizhuUnityActivity activity = this.activity;
        if (activity.exiting || activity.isFinishing() || activity.isDestroyed()) break;
        VoiceMenuController menu = activity.tableMenu;
        // Without a menu the toggle does nothing.
        if (menu == null) break;
        if (menu.active) menu.handleKey("menu");
        else {
          activity.speaker.setActive(false);
          activity.sendCommand("pause");
          GestureController gestures = activity.gestures;
          gestures.reset(true);
          gestures.touchBlocked = true;
          GestureController gesturesAgain = activity.gestures;
          gesturesAgain.reset(true);
          gesturesAgain.active = false;
          VoiceMenuController shownMenu = activity.tableMenu;
          shownMenu.directional = activity.unityReady;
          // The starting item depends on readiness: index 0 when Unity is ready, index 6
          // otherwise.
          shownMenu.selectedIndex = shownMenu.directional ? 0 : 6;
          shownMenu.active = true;
          shownMenu.onAnnounce.accept(a_2.h(
              new StringBuilder("\u6597\u5730\u4e3b\u4e3b\u83dc\u5355\u3002"),
              VoiceMenuController.menuLabels[shownMenu.selectedIndex],
              "\u3002\u5355\u6307\u4e0a\u4e0b\u5de6\u53f3\u6ed1\u52a8\u9009\u62e9\uff0c\u53cc\u51fb\u6267\u884c\uff0c\u53cc\u6307\u957f\u6309\u5173\u95ed\u3002"));
          activity.reportForeground();
        }
        break;
    }
  }
}
