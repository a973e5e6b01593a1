package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of a ListBox made from a plain menu button: choosing it hands the button's value to the
 * list box. The image, when given, is drawn in the left margin.
 */
public final class SelectableItem extends ButtonPanel {
    private final ListBox owner;
    private final Image image;

    public SelectableItem(ListBox owner, String text, Image image, int value) {
        super(null, text, value);
        this.owner = owner;
        this.image = image;
    }

    public boolean activate() {
        owner.onSelect(getId());
        return true;
    }

    public Image getImage() {
        return image;
    }

    public void paint(Graphics g, int mode) {
        super.paint(g, mode);
        if (image != null) {
            g.drawImage(image, x + 1, y + getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
        }
    }
}
