package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An icon strip over a ListModel (tabs, or the action carousel of a contact): one slot of the
 * model's item size per item, scrolled so the selected one is visible; with flag bit 1 the
 * selected item's label is written under the strip. Left and right move the selection, fire
 * hands the selected item to the model.
 */
public final class ListContainer extends Component implements SelectionHandler {
    private final ListModel model;
    private int selected;
    private int first;

    public ListContainer(ListModel model) {
        this.model = model;
        model.setView(this);
        acceptsFocus = true;
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int index) {
        selected = index;
    }

    /** Shows tab index as the active one (MenuModel's account tabs) and switches to its account. */
    public boolean selectTab(int index) {
        setSelectedIndex(index);
        AppContext.setActiveId(index);
        return true;
    }

    private boolean showsLabel() {
        return (model.getFlags() & 1) != 0;
    }

    public void layout() {
        super.layout();
        setHeight(model.getItemHeight() + (showsLabel() ? StyleManager.defaultFont.getHeight() : 0)
                + paddingTop + paddingBottom);
    }

    public int getHeight() {
        if (isDirty()) {
            layout();
        }
        return height;
    }

    public void paint(Graphics g) {
        int count = model.getItemCount();
        int slot = model.getItemWidth();
        int visible = Math.max(1, innerWidth / slot);
        if (selected < first) {
            first = selected;
        } else if (selected >= first + visible) {
            first = selected - visible + 1;
        }
        first = Math.max(0, first);
        int left = x + paddingLeft + (innerWidth - Math.min(visible, count) * slot) / 2;
        int top = y + paddingTop;
        for (int i = first; i < count && i < first + visible; i++, left += slot) {
            Image icon = model.getIcon(i, i == selected && focused);
            if (icon != null) {
                g.drawImage(icon, left + slot / 2, top + model.getItemHeight() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (showsLabel() && selected >= 0 && selected < count) {
            g.setFont(StyleManager.defaultFont);
            g.setColor(StyleManager.getColor(-1, 1));
            g.drawString(model.getLabel(selected), x + width / 2, top + model.getItemHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public boolean handleKeyPressed(int keyCode) {
        int count = model.getItemCount();
        if (keyCode == -3 && selected > 0) {
            selected--;
            return true;
        }
        if (keyCode == -4 && selected < count - 1) {
            selected++;
            return true;
        }
        return false;
    }

    public boolean activate() {
        return selected >= 0 && selected < model.getItemCount() && model.selectItem(selected);
    }
}
