package unnamed;

/**
 * A thread whose work is the runPinger loop of its subclass.
 */
public abstract class Worker extends Thread {
    public abstract void runPinger();

    public final void run() {
        runPinger();
    }
}
