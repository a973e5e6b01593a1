package unnamed;

/**
 * A component together with its column and row position. The AppController argument is not stored.
 */
public final class ComponentSlot
{
    int column;
    int row;
    Component component;

    /**
     *    Constructor
     */
    public ComponentSlot(AppController AppController, Component Component, int i, int j)
    {
        this.component = Component;
        this.column = i;
        this.row = j;
    }
}
