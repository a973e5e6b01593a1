package unnamed;

/** A task that counts its runs, for tests of what a key, menu row or dialog command runs. */
final class Counter extends Task {
    int runs;

    Counter() {
        super(false);
    }

    public void run() {
        runs++;
    }
}
