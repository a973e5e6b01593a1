package unnamed;

import java.util.Vector;

/**
 * Writes the log lines to the console. While paused (the phone's own text box is shown) lines are
 * held back, and written when it resumes or is flushed.
 */
public final class Tracer {
    private static final Vector held = new Vector();
    private static boolean paused;

    static synchronized void print(String line) {
        if (paused) {
            held.addElement(line);
        } else {
            System.out.println(line);
        }
    }

    public static synchronized void pause() {
        paused = true;
    }

    public static synchronized void resume() {
        paused = false;
        flush();
    }

    /** Writes the held lines now. */
    public static synchronized void flush() {
        for (int i = 0; i < held.size(); i++) {
            System.out.println(held.elementAt(i));
        }
        held.removeAllElements();
    }
}
