package unnamed;

/**
 * The items behind a ContactListAdapter: titles, icon numbers and a selection, loaded on reload.
 */
public interface ListDataSource {
    int size();

    boolean select(int index);

    void reload();

    int getSelectedIndex();

    /** Whether every item is loaded. */
    boolean isComplete();

    /** The index of the item's icon in the adapter's icon table. */
    int getIconIndex(int index, boolean selected);

    String getTitle(int index);
}
