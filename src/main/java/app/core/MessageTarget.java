package app.core;

/**
 * The four actions a handler built with MessageCallback runs, one for each message code 1 to 4.
 * Posting a code instead of a Runnable lets the handler drop pending runs of one action with
 * removeMessages(code).
 */
public final class MessageTarget {
  public final Runnable firstAction;
  public final Runnable secondAction;
  public final Runnable thirdAction;
  public final Runnable fourthAction;

  public MessageTarget(Runnable firstAction, Runnable secondAction, Runnable thirdAction, Runnable fourthAction) {
    this.firstAction = firstAction;
    this.secondAction = secondAction;
    this.thirdAction = thirdAction;
    this.fourthAction = fourthAction;
  }
}
