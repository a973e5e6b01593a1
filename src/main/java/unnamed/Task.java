package unnamed;

import java.util.Vector;

/**
 * A unit of work: the user actions, screen openings, menus and events of the app. A task runs at
 * once on the calling thread (execute) or is queued for the single worker thread (post), which runs
 * queued tasks one after another in the order they were posted.
 */
public abstract class Task implements Runnable {
    private static final Vector queue = new Vector();
    private static Thread worker;

    /** Every task of the app passes false; the flag selects nothing. */
    public Task(boolean flag) {
    }

    public abstract void run();

    /**
     * Runs this task now, on the calling thread. An exception of the task is logged, not thrown.
     */
    public void execute() {
        try {
            run();
        } catch (RuntimeException e) {
            Log.logException("Task " + getClass().getName(), e);
        }
    }

    /**
     * Runs the task now; false when there is no task, so a soft key without a target is not used.
     */
    public static boolean execute(Task task) {
        if (task == null) {
            return false;
        }
        task.execute();
        return true;
    }

    /**
     * Queues the task for the worker thread and returns at once.
     */
    public static void post(Task task) {
        if (task == null) {
            return;
        }
        synchronized (queue) {
            queue.addElement(task);
            if (worker == null) {
                worker = new Thread() {
                    public void run() {
                        work();
                    }
                };
                worker.start();
            }
            queue.notify();
        }
    }

    private static void work() {
        while (true) {
            Task next;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        worker = null;
                        return;
                    }
                }
                next = (Task) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            next.execute();
        }
    }
}
