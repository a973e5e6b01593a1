package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drop-down list shown under an owning item. boxHeight is the popup's height (getHeight returns
 * it), and boxWidth is its width.
 */
public final class ListBox extends BaseWidget {
    private ItemList itemList;
    private int kind;
    private int boxWidth;
    private int contentWidth;
    private Layout owner;
    private int boxX;
    private int boxY;
    private int boxHeight;
    private int contentHeight;

    /**
     * mode is not passed on. The list always uses kind 0 and the current screen's account.
     */
    public ListBox(ButtonPanel[] items, int selectedIndex, int mode, SelectorItem owner) {
        this(AppController.getInstance().getCurrentScreen().screenId, items, selectedIndex, 0, owner);
    }

    private ListBox(int account, ButtonPanel[] items, int selectedIndex, int kind, Layout owner) {
        super(account, new Command2(MenuEntry.selectEntry, MenuEntry.backEntry));
        this.owner = owner;
        this.kind = kind;
        // With null or no visible items, itemList stays null and nothing is focused.
        if (items != null) {
            ButtonPanel[] visibleItems = ItemArrays.withoutNulls(items);
            if (visibleItems.length > 0) {
                for(int index = 0; index < visibleItems.length; ++index) {
                    ButtonPanel item = visibleItems[index];
                    // Plain items are wrapped so this list hands their value to the owner; action
                    // items report their own index.
                    if (!(item instanceof ActionItem)) {
                        visibleItems[index] = new SelectableItem(this, item.getText(), item.getImage(), item.getId());
                    }

                    visibleItems[index].setState(this.kind);
                }

                // The height covers at most menuMaxEntries rows: 20-pixel rows, 7 items and a
                // limit of 5 give 100, plus 2 for the one-pixel frame.
                this.contentHeight = visibleItems[0].getHeight() * Math.min(visibleItems.length, StyleManager.menuMaxEntries[this.kind]);
                this.boxHeight = this.contentHeight + 2;
                this.boxX = this.owner.getX();
                this.boxY = this.owner.getY() + this.owner.getHeight();
                this.boxWidth = this.owner.getWidth();
                this.contentWidth = this.boxWidth - 2;
                // not enough room below the owner: place the box above it
                if (this.boxY > Command2.cmdlineY - this.boxHeight) {
                    Component parent = this.owner.getParent();
                    // The box's bottom sits popupMarginH above the owner's bottom edge. If that
                    // passes the parent's top, the box is centred on the owner instead.
                    this.boxY = this.owner.getY() + this.owner.getHeight() - this.boxHeight - StyleManager.popupMarginH;
                    if (this.boxY < parent.getY()) {
                        this.boxY = this.owner.getY() + this.owner.getHeight() / 2 - this.boxHeight / 2;
                    }
                }

                this.itemList = new ItemList(new BackgroundPainter(this.screenId, this.kind == 0 ? 4 : 5));
                // The list sits inside the one-pixel frame: offset by 1 and 2 narrower than the
                // frame.
                this.itemList.setBounds(this.boxX + 1, this.boxY + 1, this.contentWidth, this.contentHeight);
                this.itemList.setItemsAt(visibleItems, selectedIndex);
                this.content = this.itemList;
                this.setFocus(this.itemList);
                this.itemList.refresh();
                return;
            }
        } else {
            this.itemList = null;
        }

    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        this.paintFrame(graphics);
    }

    public final int getHeight() {
        return this.boxHeight;
    }

    public final int getRowSize() {
        return this.kind == 0 ? 2 : 3;
    }

    public final boolean keepsFocus() {
        return false;
    }

    public final boolean handleKeyPressed(int key) {
        return super.handleKeyPressed(key);
    }

    /** A plain row was chosen: its value goes to the owning selector. */
    final void onSelect(int value) {
        ((SelectionCallback) owner).onSelect(value);
    }

    public final void paintFrame(Graphics graphics) {
        // The frame uses style color 1 and white (0xFFFFFF).
        int[] colors = new int[]{StyleManager.getColor(this.screenId, 1), 16777215};
        Painter.paintBox(graphics, this.boxX, this.boxY, this.boxWidth, this.boxHeight, Painter.FRAME, 3, colors);
    }
}
