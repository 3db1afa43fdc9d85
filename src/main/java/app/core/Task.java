package app.core;

/**
 * A step run once on the thread that takes it, with no argument and no result; ActionCallback and
 * MultiCallback carry it to that thread.
 */
public interface Task {
    void run();
}
