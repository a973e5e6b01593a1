/*
 * Pairs a component with its grid column and row, as package-visible fields.
 */
package unnamed;

public final class ComponentSlot
{
    int column;
    int row;
    Component component;

    /**
     *    Constructor
     */
    public ComponentSlot(AppController controller, Component component, int column, int row)
    {
        this.component = component;
        this.column = column;
        this.row = row;
    }
}
