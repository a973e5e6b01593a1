package unnamed;

/**
 * The program's log. Each line carries the level its caller gives (2 detail, 3 network, 4
 * progress, 5 problems, 7 the TCP keep-alive) and goes out through the Tracer.
 */
public final class Log {

    public static void log(String message, int level) {
        Tracer.print("[" + level + "] " + message);
    }

    /**
     * Logs an exception with the place it was caught: a class, an object (its class is named) or a
     * text. The stack trace is not printed.
     */
    public static void logException(Object source, Throwable t, String message) {
        String where;
        if (source instanceof String) {
            where = (String) source;
        } else if (source instanceof Class) {
            where = ((Class) source).getName();
        } else {
            where = source.getClass().getName();
        }
        log(where + ": " + message + ": " + t, 5);
    }

    public static void logException(String where, Throwable t) {
        logException(where, t, t.getMessage());
    }
}
