package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The rows of the contact list, drawn one at a time through the owner: for row i the owner fills
 * its primary panel (the selected row) or its secondary panel (any other row) with
 * handleItemSelect, and the panel is painted at the row's place. Up and down move the selection,
 * fire opens the selected row. In selection mode 2 the focus goes on to the neighbouring
 * component of the screen at either end.
 */
public final class ListView extends Component {
    private final Listener owner;
    private final BackgroundPainter background;
    private int selected = -1;
    private int scrollOffset;
    private int selectionMode;
    /** offsets[i] is the top of row i within the content; offsets[count] the content height. */
    private int[] offsets = new int[1];
    private int count;
    private boolean scrollbarShown;

    public ListView(Listener owner, BackgroundPainter background) {
        this.owner = owner;
        this.background = background;
        background.init(this);
        acceptsFocus = true;
    }

    public void setSelectionMode(int mode) {
        selectionMode = mode;
    }

    /** Forgets the selection and the scrolling. */
    public void clear() {
        selected = -1;
        scrollOffset = 0;
        requestLayout();
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int index) {
        selected = index;
        requestLayout();
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int offset) {
        scrollOffset = offset;
        requestLayout();
    }

    public void scrollTo(int offset) {
        setScrollOffset(offset);
    }

    /** The rows changed: they are measured again before the next paint. */
    public void invalidate() {
        requestLayout();
    }

    public boolean isSelectable() {
        return acceptsFocus && owner.getItemCount() > 0;
    }

    /** Fills the panel of row i and returns it, sized to the row width. */
    private Component row(int i, int rowWidth) {
        boolean isSelected = i == selected;
        owner.handleItemSelect(i, isSelected);
        Component row = isSelected ? owner.getPrimaryActions() : owner.getSecondaryActions();
        if (row.isFocused() != (isSelected && focused)) {
            // Only on a change: focusing restarts the scrolling of a long title.
            row.setFocused(isSelected && focused);
        }
        row.setWidth(rowWidth);
        return row;
    }

    private int rowWidth() {
        return innerWidth - (scrollbarShown ? background.painter.getWidth() : 0);
    }

    /** Measures the rows and scrolls the selected one into view. */
    public void layout() {
        super.layout();
        count = owner.getItemCount();
        if (selected >= count) {
            selected = count - 1;
        }
        if (offsets.length < count + 1) {
            offsets = new int[count + 1];
        }
        scrollbarShown = false;
        measure();
        if (offsets[count] > innerHeight && background.painter != null) {
            scrollbarShown = true;
            measure();
        }
        if (selected >= 0) {
            if (offsets[selected + 1] - scrollOffset > innerHeight) {
                scrollOffset = offsets[selected + 1] - innerHeight;
            }
            if (offsets[selected] < scrollOffset) {
                scrollOffset = offsets[selected];
            }
        }
        scrollOffset = StringUtil.clamp(scrollOffset, 0, Math.max(0, offsets[count] - innerHeight));
    }

    private void measure() {
        int width = rowWidth();
        int top = 0;
        for (int i = 0; i < count; i++) {
            offsets[i] = top;
            top += row(i, width).getHeight();
        }
        offsets[count] = top;
    }

    public void paint(Graphics g) {
        if (isDirty()) {
            layout();
        }
        background.paint(g, x, y, width, height);
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x + paddingLeft, y + paddingTop, innerWidth, innerHeight);
        int width = rowWidth();
        for (int i = 0; i < count; i++) {
            int top = offsets[i] - scrollOffset;
            if (top >= innerHeight) {
                break;
            }
            if (offsets[i + 1] - scrollOffset > 0) {
                Component row = row(i, width);
                row.setPosition(x + paddingLeft, y + paddingTop + top);
                row.paint(g);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        if (scrollbarShown) {
            int length = Math.max(background.painter.getMinThumbHeight(), innerHeight * innerHeight / offsets[count]);
            int position = StringUtil.divide(scrollOffset * (innerHeight - length), offsets[count] - innerHeight);
            background.painter.paint(g, x + paddingLeft + innerWidth, y + paddingTop, position, length);
        }
    }

    private boolean move(int step) {
        int next = selected + step;
        if (next >= 0 && next < owner.getItemCount()) {
            setSelectedIndex(next);
            return true;
        }
        if (selectionMode == 2) {
            return step > 0 ? AppController.getInstance().getCurrent().focusNext()
                    : AppController.getInstance().getCurrent().focusPrevious();
        }
        return false;
    }

    public boolean handleKeyPressed(int keyCode) {
        switch (keyCode) {
            case -1:
                return move(-1);
            case -2:
                return move(1);
            case -5:
                return activate();
        }
        return false;
    }

    public boolean handleKeyRepeated(int keyCode) {
        return keyCode == -1 || keyCode == -2 ? handleKeyPressed(keyCode) : false;
    }

    /** Opens the selected row. */
    public boolean activate() {
        if (selected < 0 || selected >= owner.getItemCount()) {
            return false;
        }
        owner.openItem(selected);
        requestLayout();
        return true;
    }

    protected void setFocused(boolean focused) {
        super.setFocused(focused);
        if (focused && selected < 0 && owner.getItemCount() > 0) {
            selected = 0;
        }
        requestLayout();
    }
}
