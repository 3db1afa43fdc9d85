/*
 * Routes Handler messages with what values 1 to 4 to the four matching Runnables of the
 * MessageTarget and reports them handled.
 */
package app.core;

import android.os.Handler;
import android.os.Message;

public final class MessageCallback implements Handler.Callback {

  public final MessageTarget target;

  public MessageCallback(MessageTarget target) {
    this.target = target;
  }

  @Override
  public boolean handleMessage(Message message) {
    MessageTarget target = this.target;
    switch (message.what) {
      case 1:
        target.firstAction.run();
        return true;
      case 2:
        target.secondAction.run();
        return true;
      case 3:
        target.thirdAction.run();
        return true;
      case 4:
        target.fourthAction.run();
        return true;
      // Returning false lets the Handler fall back to its own handleMessage for any other what
      // value.
      default:
        return false;
    }
  }
}
