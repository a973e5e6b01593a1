package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionItem extends ButtonPanel {
    private SelectionCallback owner;
    private int index;

    public ActionItem(SelectionCallback owner, int index, String title) {
        super(null, title);
        this.owner = owner;
        this.index = index;
    }

    /**
     * Activating the item reports its index to the owner, and the key always counts as used.
     */
    public final boolean activate() {
        owner.onSelect(index);
        return true;
    }

    public final void paint(Graphics g, int y) {
        super.paint(g, y);
        if (topLevel) {
            // When this returns true, the current displayable must be a ListBox, or the cast
            // throws.
            if (focusFromAbove() == true)
                ((ListBox) AppController.getInstance().getCurrent()).paintFrame(g);
        }
    }
}
