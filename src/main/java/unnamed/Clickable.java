package unnamed;

/**
 * Acts on fire or on the "select" soft key.
 */
public interface Clickable {
    /** True when the item acted. */
    boolean activate();
}
