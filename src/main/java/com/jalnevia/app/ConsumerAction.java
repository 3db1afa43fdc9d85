/*
 * Dispatches a consumed value by kind. Kind 0 adds a string to a TreeSet, kind 1 speaks a command
 * through a Doudizhu activity, and any other kind sends a command to a Xiangqi activity. The
 * target is cast according to kind, so kind and target must be chosen together.
 */
package com.jalnevia.app;

import java.util.TreeSet;
import java.util.function.Consumer;

public final class ConsumerAction implements Consumer {
  public final int kind;
  public final Object target;

  public ConsumerAction(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override public final void accept(Object object) {
    switch (kind) {
      case 0: {
        ((TreeSet) target).add((String) object);
        break;
      }
      case 1: {
        DoudizhuUnityActivity activity = (DoudizhuUnityActivity) target;
        String command = (String) object;
        // Speech is dropped while the activity is in the background or exiting.
        if (activity.inForeground && !activity.exiting) {
          activity.speech.speak(command, null, null);
        }
        break;
      }
      default: {
        XiangqiUnityActivity activity = (XiangqiUnityActivity) target;
        String command = (String) object;
        // exit is acted on even when the activity is not resumed; other commands are not.
        if (command.equals("exit")) {
          activity.leaveTable();
        } else if (activity.resumed) {
          activity.sendCommand(command);
        }
        break;
      }
    }
  }
}
