/*
 * Base screen that holds one content component, an optional soft-key bar and the component that
 * currently has focus. Key presses and repeats go only to the focused component; the bar is not
 * consulted here. Focus moves either through setFocus, which walks forward through the content to
 * the first selectable component, or through focusNext and focusPrevious, which step between
 * siblings and let the target accept or refuse. The screen-change and close hooks are empty here,
 * and subclasses may override them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Displayable2 {
    Focusable focused;//focused component

    public int screenId;
    public Command2 commandLine;
    public Component content;

    public Displayable2(int screenId, Command2 commandLine) {
        this.screenId = screenId;
        this.commandLine = commandLine;
    }

    public final Focusable getFocused() {
        return focused;
    }

    /**
     * Paints the content first and then marks the command line shown. The bar itself is not drawn
     * here, and its soft keys respond only once this has run.
     */
    public void paint(Graphics g) {
        if (content != null) {
            content.paint(g);
        }
        if (commandLine != null) {
            commandLine.onShownChanged(true);
        }
    }

    /**
     * Returns false when nothing has focus or when the focused component declines the key.
     */
    public boolean handleKeyPressed(int keyCode) {
        KeyHandler handler = focused;
        if (handler != null && handler.handleKeyPressed(keyCode)) {
            return true;
        }
        return false;
    }

    public boolean handleKeyRepeated(int keyCode) {
        KeyHandler handler = focused;
        if (handler != null && handler.handleKeyRepeated(keyCode)) {
            return true;
        }
        return false;
    }

    /**
     * If the given component is not selectable, the search moves forward until it finds a
     * selectable Focusable. It stops without changing focus when the chain ends or reaches a
     * non-Focusable, and a Focusable that is not a Component is ignored. Only on success is the
     * old focus cleared with setFocused(false) before the new one is stored.
     */
    public final void setFocus(Focusable focusable) {
        Component comp;
        while (focusable instanceof Component) {
            comp = (Component) focusable;
            if (comp.isSelectable()) {
                if (this.focused != null && this.focused instanceof Component) {
                    ((Component) this.focused).setFocused(false);
                }
                comp.setFocused(true);
                this.focused = focusable;
                return;
            } else {
                // getNext is asked of the content, not of the component's own parent, so the walk
                // follows the content's order.
                comp = content.getNext(comp);
                if (comp != null && comp instanceof Focusable) {
                    focusable = (Focusable) comp;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Moves only among siblings of the same parent, and only when the next sibling reports
     * focusFromAbove(). The old focus leaves before the parent is laid out again.
     */
    public final boolean focusNext() {
        if (this.focused != null && this.focused instanceof Component) {
            Component focused = (Component) this.focused;
            Component parent = focused.getParent();
            Component next;
            if (parent != null && (next = parent.getNext(focused)) != null && next instanceof Focusable) {
                Focusable nextFocusable = (Focusable) next;
                if (nextFocusable.focusFromAbove()) {
                    this.focused.blurDownward();
                    this.focused = nextFocusable;
                    parent.relayout();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirrors focusNext, moving backward and using focusFromBelow() and blurUpward().
     */
    public final boolean focusPrevious() {
        if (this.focused != null && this.focused instanceof Component) {
            Component focused = (Component) this.focused;
            Component parent = focused.getParent();
            Component previous;
            if (parent != null && (previous = parent.getPrevious(focused)) != null && previous instanceof Focusable) {
                Focusable previousFocusable = (Focusable) previous;
                if (previousFocusable.focusFromBelow()) {
                    this.focused.blurUpward();
                    this.focused = previousFocusable;
                    parent.relayout();
                    return true;
                }
            }
        }
        return false;
    }

    public void onScreenChanged(Displayable2 previous, boolean active, int changeType) {}

    public void onScreenChanged(Displayable2 next, boolean forward) {}

    public void onClose() {}
}
