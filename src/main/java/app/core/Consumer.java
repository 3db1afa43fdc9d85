package app.core;

/**
 * Hands one event to a listener; the dispatcher calls accept once for each listener it holds.
 */
public interface Consumer {
    void accept(Object listener);
}
