package unnamed;

/**
 * Position, size and enabled fields shared by subclasses; no behaviour here.
 */
public abstract class BaseItem extends Element {
    protected int posX;

    protected int posY;

    protected int width;


    protected int height;

    protected boolean enabled;
}
