/*
 * Runs the subclass's poll() once on this thread; sleep ignores any exception thrown by
 * Thread.sleep.
 */
package unnamed;

public abstract class BasePoller extends Thread {
    public static void sleep(long delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception e) {
        }
    }

    public abstract void poll();

    public final void run() {
        poll();
    }
}
