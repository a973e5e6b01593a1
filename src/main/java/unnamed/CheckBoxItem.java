/*
 * A focusable check box: a square box, with a checkmark image drawn in it while checked, beside a
 * wrapping text label. activate flips the checked state, and setChecked sets it without any
 * notification. setWidth has to run before layout so the label knows how narrow to wrap. getHeight
 * then takes whichever is taller, the box or the label's content. paint works out positions again
 * on every call, so the box and the label's first line stay level with each other.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * CheckBoxItem
 *
 * A simple check mark with associated text.
 * Toggles its state when activated.
 */
public final class CheckBoxItem extends Component implements Clickable {
    /**
     * Static, so the image is loaded once when the class loads and is shared by every check box.
     */
    private static Image checkmarkImage = StyleManager.loadImage("checkmark.png");

    private RichTextView label;
    /**
     * Two-entry colour arrays passed to Painter.paintBox with FRAME and FILL. focusedColors, built
     * in the constructor, replaces the first grey entry with the style's colour for the
     * identifier.
     */
    private int[] focusedColors, colors = {0x00A8A8A8, 0x00FFFFFF};
    private boolean checked;

    public CheckBoxItem(int identifier, boolean checked, String entry) {
        this.checked = checked;
        this.label = new RichTextView(identifier);
        this.label.setFont(StyleManager.fontUnderline);
        this.label.setWrapping(true);
        this.label.setTextColor(0);
        this.label.setText(entry);
        this.acceptsFocus = true;
        this.focusedColors = new int[]{StyleManager.getColor(identifier, 1), 0x00FFFFFF};
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void setChecked(boolean nChecked) {
        this.checked = nChecked;
    }

    /**
     * Always reports the click as handled. No listener is told of the change, so callers read
     * isChecked when they need the state.
     */
    public final boolean activate() {
        this.checked = !this.checked;

        return true;
    }

    public final int getHeight() {
        // The label can wrap to several lines, so the taller of the box and the label decides the
        // height. With box 16 and label content 40, the 40 counts, plus the two spacers and the
        // padding.
        return StyleManager.checkboxSpacerTop + Math.max(StyleManager.checkboxSize, label.getContentHeight()) + (StyleManager.checkboxSpacerBottom) + paddingTop + paddingBottom;
    }

    public final void setWidth(int width) {
        super.setWidth(width);

        // Leaves room on the left for the box and the horizontal gap, so the label wraps beside
        // the box rather than under it.
        label.setWidth(width - StyleManager.checkboxSize - StyleManager.checkboxSpacerH);
    }

    public final void layout() {
        label.layout();
    }

    public final void paint(Graphics g) {
        int topX = x + paddingLeft;
        int topY = y + StyleManager.checkboxSpacerTop + paddingTop;
        // Centres the label's first line and the box against each other: the shorter one moves
        // down. Box 16 and line 20 move the box down 2.
        int labelOffsetCenter = (StyleManager.checkboxSize - label.getLineHeight()) / 2;
        int boxY = topY + Math.max(0, -labelOffsetCenter);

        // The frame is drawn 3 pixels thick while focused and 1 pixel otherwise, with the matching
        // colour pair.
        Painter.paintBox(g, topX, boxY, StyleManager.checkboxSize, StyleManager.checkboxSize, Painter.FRAME | Painter.FILL, isFocused() ? 3 : 1, isFocused() ? focusedColors : colors);
        if (checked) {
            g.drawImage(checkmarkImage, topX + StyleManager.checkboxSize / 2, boxY + StyleManager.checkboxSize / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

        //draw label, centered.
        label.setPosition(topX + StyleManager.checkboxSize + StyleManager.checkboxSpacerH, topY + Math.max(0, labelOffsetCenter));
        // The label's position is set on every paint, so moving this item needs no new layout
        // call.
        label.paint(g);
    }

    public final void setLabelColor(int color) {
        label.setTextColor(color);
    }
}
