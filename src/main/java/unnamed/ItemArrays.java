/*
 * Pop-up menu screen that stacks a list of buttons just above the soft-key bar, with select on the
 * left key and back on the right. The constructor drops null buttons, limits the list to the
 * style's maximum number of rows for its kind, and gives focus to the list; paint adds a colored
 * strip above it. An empty button array leaves no content, zero height and kind 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemArrays extends BaseWidget {
    private int kind;
    private ItemList itemList;
    private static int width = StyleManager.screenWidth;
    private int top, height;

    public ItemArrays(ButtonPanel[] buttons) {
        this(AppController.getInstance().getCurrent().screenId, buttons, 0, 0);
    }

    public ItemArrays(ButtonPanel[] buttons, int rows, int kind) {
        this(AppController.getInstance().getCurrent().screenId, buttons, 0, kind);
    }

    /**
     * focusIndex and screenId come from the public constructors: the current screen's id and index
     * 0.
     */
    private ItemArrays(int screenId, ButtonPanel[] buttons, int focusIndex, int kind) {
        super(screenId, new Command2(MenuEntry.selectEntry, MenuEntry.backEntry));

        buttons = withoutNulls(buttons);

        if (buttons.length > 0) {
            this.kind = kind;

            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setState(kind);
                // A cached button keeps the focus it had in an earlier menu.
                buttons[i].setFocused(false);
            }

            // The height assumes every row is as tall as the first; e.g. 7 buttons 20 px high with
            // a limit of 5 give a height of 100.
            height = buttons[0].getHeight() * Math.min(buttons.length, StyleManager.menuMaxEntries[this.kind]);
            // Leaves a strip menuStripHeight pixels high between the list and top; paint fills it with
            // menuColor.
            top = Command2.cmdlineY - height - StyleManager.menuStripHeight;

            // Uses background style 4 for kind 0 and 5 otherwise. The list starts below the strip
            // and fills the height computed above.
            itemList = new ItemList(new BackgroundPainter(screenId, kind == 0 ? 4 : 5));
            itemList.setBounds(0, top + StyleManager.menuStripHeight, width, height);
            itemList.setItemsAt(buttons, focusIndex);
            itemList.setPageSize(1);
            content = itemList;
            setFocus(itemList);
            content.relayout();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(StyleManager.menuColor);
        g.fillRect(0, top, width, StyleManager.menuStripHeight);
        super.paint(g);
    }

    /**
     * Works in two passes: it counts the non-null entries, then copies them in order into an array
     * of exactly that size. An input with only nulls gives an empty array.
     */
    public final static ButtonPanel[] withoutNulls(ButtonPanel[] array) {
        int cnt = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                cnt++;
            }
        }
        ButtonPanel[] result = new ButtonPanel[cnt];
        int k = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                result[k++] = array[i];
            }
        }
        return result;
    }

    public final int getHeight() {
        return height;
    }

    public final int getRowSize() {
        // Kind 0 reports 2 per row; any other kind reports 3.
        return kind == 0 ? 2 : 3;
    }

    public final boolean keepsFocus() {
        return true;
    }

    /**
     * Returns null for an empty menu, since the list is never built, and also when the list's
     * items are not a ButtonPanel array.
     */
    public final ButtonPanel[] getButtons() {
        if (itemList != null && itemList.getItems() instanceof ButtonPanel[]) {
            return (ButtonPanel[]) itemList.getItems();
        }
        return null;
    }
}
