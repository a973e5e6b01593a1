package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The items of an icon strip or carousel (ListContainer): an icon per item, a label, and what
 * happens when an item is chosen.
 */
public interface ListModel {
    /** The view that shows this model. */
    void setView(SelectionHandler view);

    int getItemCount();

    /** The item was chosen (fire); true when it acted. */
    boolean selectItem(int index);

    /** Bit 1: the label of the selected item is shown under the strip. */
    int getFlags();

    Image getIcon(int index, boolean selected);

    /** The width of one item's slot. */
    int getItemWidth();

    /** The height of one item's slot. */
    int getItemHeight();

    String getLabel(int index);
}
