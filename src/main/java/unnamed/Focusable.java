package unnamed;

/**
 * Can hold the focus of a screen, which sends it the keys and activates it on "select". The focus
 * moves in screen order: down from the component above, up from the one below.
 */
public interface Focusable extends KeyHandler, Clickable {
    /** The focus arrives moving down; false when it is not taken. */
    boolean focusFromAbove();

    /** The focus arrives moving up; false when it is not taken. */
    boolean focusFromBelow();

    /** The focus leaves moving up. */
    void blurUpward();

    /** The focus leaves moving down. */
    void blurDownward();
}
