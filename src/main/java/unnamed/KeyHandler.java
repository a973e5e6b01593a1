package unnamed;

/**
 * Takes the key events of the screen while it has the focus. Key codes: -1 up, -2 down, -3 left,
 * -4 right, -5 fire, -6/-7 left/right soft key, -8 clear or mode, -10 send, -11 back, '0'..'9',
 * '*', '#'.
 */
public interface KeyHandler {
    /** True when the key was used. */
    boolean handleKeyPressed(int keyCode);

    /** A held key repeats; true when the repeat was used. */
    boolean handleKeyRepeated(int keyCode);
}
