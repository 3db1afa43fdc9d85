
    // ==== S12 (/work/tools/s3/H11.txt): members the listeners of that list call, where no section
    // had them under another name.

    // ---- A job the user can cancel from its progress dialog (CancelNotifyListener).

    /** The jobs now cancellable from their progress dialogs, by CancelState.taskId. */
    public final HashMap<Integer, Future<?>> cancellableTasks = new HashMap<>();
    /** The last taskId given out; ids are never reused while the screen lives. */
    public int lastTaskId;

    /**
     * A job started under a cancellable progress dialog: taskId is what stopTask finds it by. The
     * job is registered when its state is made, so a cancel that comes at once still reaches it.
     */
    public static final class CancelState {
        public final int taskId;

        public CancelState(MainActivity activity, Future<?> task) {
            synchronized (activity.cancellableTasks) {
                // Jobs that ended on their own are dropped here, so the table holds only live ones.
                activity.cancellableTasks.values().removeIf(Future::isDone);
                taskId = ++activity.lastTaskId;
                activity.cancellableTasks.put(taskId, task);
            }
        }
    }

    /**
     * Stops job taskId and forgets it; interrupt also interrupts its thread where it already
     * runs (a blocking read then ends). A finished or unknown id is ignored: there is nothing to
     * stop.
     */
    public void stopTask(int taskId, boolean interrupt) {
        Future<?> task;
        synchronized (cancellableTasks) {
            task = cancellableTasks.remove(taskId);
        }
        if (task != null) task.cancel(interrupt);
    }
