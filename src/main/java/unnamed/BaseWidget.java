/*
 * Base for screens that report a row size and whether they keep focus; height is zero unless a
 * subclass overrides it.
 */
package unnamed;

/**
 * special screen - menu area
 */
public abstract class BaseWidget extends Displayable2 {

    public BaseWidget(int screenId, Command2 commandLine) {
        super(screenId, commandLine);
    }

    public int getHeight() {
        return 0;
    }

    public abstract int getRowSize();

    public abstract boolean keepsFocus();
}
