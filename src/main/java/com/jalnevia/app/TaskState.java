/*
 * Plain mutable holder for a task's enabled flag, label, time and count.
 */
package com.jalnevia.app;

public final class TaskState {
    public boolean enabled;
    public String label = "";
    public long timeMillis;
    public int count;
}
