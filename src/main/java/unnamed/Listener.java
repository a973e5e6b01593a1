package unnamed;

/**
 * The owner of a ListView: it gives the rows and their action panels, and opens a row.
 */
public interface Listener {
    int getItemCount();

    /** The row at index was drawn selected or not; the matching action panel shows it. */
    void handleItemSelect(int index, boolean selected);

    /** The panel that shows the selected row. */
    Component getPrimaryActions();

    /** The panel that shows any other row. */
    Component getSecondaryActions();

    /** Fire on the row at index; true when the rows changed. */
    boolean openItem(int index);
}
