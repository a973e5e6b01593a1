package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle of the screen: a widget, or a container whose children are painted in order. x and
 * y are absolute screen coordinates; the inner box is the size minus the padding. A parent sets
 * the positions of its children; a plain Component lays out and paints its children where they
 * were put.
 * <p>
 * Layout is lazy: changes mark the component dirty (requestLayout marks its ancestors too), and
 * the next layout() of a container lays out its children again. Whoever paints a screen lays out
 * its root first when the root isDirty().
 * <p>
 * Focus moves between components through the Focusable methods: focusFromAbove/focusFromBelow
 * take the focus when it arrives from the component above or below, blurDownward/blurUpward give
 * it up when it leaves downward or upward.
 */
public class Component implements Focusable {
    int x, y, width, height;
    int innerWidth, innerHeight;
    int paddingLeft, paddingTop, paddingRight, paddingBottom;

    /** The band of the screen (top y and height) left visible by the clip at the last saveClip. */
    int scrollTop, viewportHeight;

    boolean focused;
    /** Whether the component takes the focus. */
    boolean acceptsFocus;
    boolean visible = true;
    /** A disabled component is shown greyed and takes no focus. */
    boolean enabled = true;
    boolean fullWidth;
    /** Whether the height follows the content (set by the content's layout). */
    boolean autoHeight;
    /** False once the component is a child of a list or container. */
    boolean topLevel = true;
    /** Why the current repaint happens, set by the repaint scheduler: 0 full, 1 scrolling text, 2 cursor blink. */
    int paintMode;

    Component parent;
    /** The children, never null and without null entries. */
    Component[] items = new Component[0];

    private boolean dirty = true;
    private int[] clip;

    public void paint(Graphics g) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].visible) {
                items[i].paint(g);
            }
        }
    }

    /** Hook painted by lists between their background and their items. */
    public void paintBackground(Graphics g) {
    }

    /** Hook painted by lists and text fields over their content. */
    public void paintOverlay(Graphics g) {
    }

    /** Hook painted by text fields after their frame, in the current colour. */
    public void paintBorder(Graphics g) {
    }

    /**
     * Saves the clip for restoreClip. The clip is the part of the screen the parent leaves
     * visible, so it also becomes the visible band scrollTop..scrollTop+viewportHeight.
     */
    public final void saveClip(Graphics g) {
        clip = new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        scrollTop = clip[1];
        viewportHeight = clip[3];
    }

    public final void restoreClip(Graphics g) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /** Lays out the children where they are and clears the dirty mark. */
    public void layout() {
        for (int i = 0; i < items.length; i++) {
            items[i].layout();
        }
        dirty = false;
    }

    /** Lays this component out now and marks its ancestors for layout. */
    public void relayout() {
        layout();
        if (parent != null) {
            parent.requestLayout();
        }
    }

    /** Marks this component and its ancestors for layout. */
    public void requestLayout() {
        dirty = true;
        if (parent != null) {
            parent.requestLayout();
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The component is shown or hidden, or its content changed: it needs a new layout. */
    public void onShownChanged(boolean shown) {
        requestLayout();
    }

    /**
     * Takes the array as it is (callers test its runtime type with getItems); an array with null
     * entries is copied without them.
     */
    public void setItems(Component[] children) {
        int count = 0;
        for (int i = 0; i < children.length; i++) {
            if (children[i] != null) {
                count++;
            }
        }
        if (count < children.length) {
            Component[] all = children;
            children = new Component[count];
            count = 0;
            for (int i = 0; i < all.length; i++) {
                if (all[i] != null) {
                    children[count++] = all[i];
                }
            }
        }
        items = children;
        for (int i = 0; i < items.length; i++) {
            items[i].topLevel = false;
            items[i].setParent(this);
        }
        requestLayout();
    }

    public final Component[] getItems() {
        return items;
    }

    /** The index of a child, or -1. */
    public final int indexOf(Component child) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == child) {
                return i;
            }
        }
        return -1;
    }

    /** The child after the given one, or null. */
    public final Component getNext(Component child) {
        int i = indexOf(child);
        return i >= 0 && i + 1 < items.length ? items[i + 1] : null;
    }

    /** The child before the given one, or null. */
    public final Component getPrevious(Component child) {
        int i = indexOf(child);
        return i > 0 ? items[i - 1] : null;
    }

    public final void setParent(Component parent) {
        this.parent = parent;
    }

    public final Component getParent() {
        return parent;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
        innerWidth = width - paddingLeft - paddingRight;
        dirty = true;
    }

    public void setHeight(int height) {
        this.height = height;
        innerHeight = height - paddingTop - paddingBottom;
    }

    public final void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    public final void setBounds(int x, int y, int width, int height) {
        setPosition(x, y);
        setSize(width, height);
    }

    /** Padding in the order left, top, right, bottom. */
    public final void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        innerWidth = width - left - right;
        innerHeight = height - top - bottom;
        dirty = true;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The width a full-width component takes: its parent's inner width. */
    public final int getAvailableWidth() {
        return fullWidth && parent != null ? parent.innerWidth : width;
    }

    public final void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setFocusable(boolean focusable) {
        acceptsFocus = focusable;
    }

    public boolean isSelectable() {
        return acceptsFocus && enabled;
    }

    protected void setFocused(boolean focused) {
        this.focused = focused;
    }

    public final boolean isFocused() {
        return focused;
    }

    /** The focus arrives from the component above; false when this one does not take it. */
    public boolean focusFromAbove() {
        if (!isSelectable()) {
            return false;
        }
        setFocused(true);
        return true;
    }

    /** The focus arrives from the component below; false when this one does not take it. */
    public boolean focusFromBelow() {
        return focusFromAbove();
    }

    /** The focus leaves upward. */
    public void blurUpward() {
        setFocused(false);
    }

    /** The focus leaves downward. */
    public void blurDownward() {
        setFocused(false);
    }

    /** Fire or the "select" soft key on the focused component; true when it acted. */
    public boolean activate() {
        return false;
    }

    public boolean handleKeyPressed(int keyCode) {
        return false;
    }

    public boolean handleKeyRepeated(int keyCode) {
        return false;
    }
}
