/*
 * A focusable field that shows the chosen option from a string array. It has a marker square on
 * the right and, optionally, one picture per option on the left. mode decides how the choice
 * changes. Mode 0 opens a ListBox popup of ActionItems, and the pick comes back through onSelect.
 * Mode 1 steps to the next option on each activate. Mode 2 toggles editing with key -5 and then
 * steps with keys -3 and -4, wrapping at both ends. Each of these paths runs listener when one is
 * set, but setSelectedIndex on its own does not. setLabelWidth has to run before painting so the
 * label leaves room for the squares.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectorItem extends Layout implements Clickable, SelectionCallback {
    /**
     * Set once in the constructor. Only 0, 1 and 2 have behaviour; any other value makes activate
     * do nothing and leaves every key unhandled.
     */
    private int mode;

    /**
     * 0 is the normal (popup list) mode.
     * 1 cycles to the next option when clicked; displays as a string.
     * 2 can step between a set of options (e.g. integers)
     *
     * In the event of adding more secondary editing modes, make sure to add a new
     * subitems type check in the constructor
     *
     */

    private Task listener;
    /**
     * Built only in mode 0, with one ActionItem per option holding that option's index, so the
     * popup's pick maps straight back into options. In the other modes it stays null.
     */
    private ActionItem[] subItems;
    private Image currentImage;

    private String[] options;
    private Image[] images;

    private TextBlock label;
    private int selectedIndex;


    /**
     * Only mode 2 uses editing when painting and handling keys. autoEdit lets a -3 or -4 key enter
     * editing and be applied at once, without a -5 first.
     */
    private boolean editing = false, autoEdit;
    private int[] accentColor;
    private int[] backgroundColor = {0x00FFFFFF};
    private int[] dividerColor;
    private int[] arrowColor;
    /**
     * When set, images is read at selectedIndex on every paint, so it needs an entry for every
     * option.
     */
    private boolean hasImages = false;


    public SelectorItem(int identifier, Task listener, int mode, String[] options, int selectedIndex, String title, boolean autoEdit) {
        this(identifier, listener, mode, options, null, selectedIndex, title, autoEdit);
    }

    public SelectorItem(int identifier, int mode, String[] options, int selectedIndex, String title, boolean autoEdit) {
        this(identifier, null, mode, options, selectedIndex, title, autoEdit);
    }

    public SelectorItem(int identifier, int mode, String[] options, Image[] images, int selectedIndex, String title, boolean autoEdit) {
        this(identifier, null, mode, options, images, selectedIndex, title, autoEdit);
    }

    private SelectorItem(int identifier, Task listener, int mode, String[] options, Image[] images, int selectedIndex, String title, boolean autoEdit) {
        super(identifier, title);
        this.listener = listener;
        this.options = options;
        this.images = images;
        this.hasImages = (images != null);

        this.mode = mode;

        this.autoEdit = autoEdit;

        if (mode == 0) {
            subItems = new ActionItem[options.length];
            for (int i = 0; i < subItems.length; i++) {
                subItems[i] = new ActionItem(this, i, options[i]);
            }
        }

        // name label
        label = new TextBlock();
        label.setFont(StyleManager.fontTextEntry);
        label.setWrapping(true);
        label.setPadding(StyleManager.textEntryMargin, StyleManager.textEntryMargin, StyleManager.textEntryMargin, StyleManager.textEntryMargin);
        label.setTextColor(0);
        if (hasImages) {
            label.setAlignment(0, 0);
        } else {
            label.setAlignment(1, 0);
        }

        // Must come after the label is created, because it writes the option text into the label.
        // An index outside options throws here.
        setSelectedIndex(selectedIndex);

        accentColor = new int[]{StyleManager.getColor(identifier, 1)};

        // Platform type 1 takes the divider and arrow colours from the style; other platforms use
        // fixed greys.
        if (StyleManager.platformType == 1) {
            dividerColor = new int[]{StyleManager.getColor(identifier, 0)};
            arrowColor = new int[]{StyleManager.getColor(identifier, 0)};
        } else {
            dividerColor = new int[]{0x00A8A8A8};
            arrowColor = new int[]{0x00D8D8D8};
        }
    }

    public final void setSelectedIndex(int i) {
        this.selectedIndex = i;
        // There is no range check, so callers must keep i inside options. The listener is not run
        // here.
        label.setText(options[selectedIndex]);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final boolean activate() {
                switch (mode) {
                    case 0: //popup list mode
                        // The popup gets the sub-items, the current index and this item as
                        // callback. onSelect then closes it.
                        AppController.getInstance().showPopup(new ListBox(subItems, selectedIndex, 0, this), 0);
                        break;
                    case 1: //alternating toggler mode
                        // Wraps forward: with 3 options, index 2 goes to 0.
                        setSelectedIndex((selectedIndex + 1) % options.length);
                        if (listener != null) {
                            listener.execute();
                        }
                        break;
                    case 2: //multiple options
                        // Mode 2 changes nothing on activate, since its changes come through
                        // handleKeyPressed, but the click still counts as handled.
                        break;
                }



        return true;
    }

    /**
     * Called back by the ListBox with the index of the chosen ActionItem.
     */
    public final void onSelect(int i) {
        setSelectedIndex(i);
        AppController.getInstance().closePopup();
        if (listener != null) {
            listener.execute();
        }
    }

    public final void paintContent(Graphics g, int dx, int dy) {
        int height = this.label.getHeight();
        // x of the right-hand marker square. secondMarkerX is the second square to its left, used only in
        // mode 2. With dx 0, itemWidth 200 and height 30, markerX is 170 and secondMarkerX is 140.
        int markerX = dx + itemWidth - height;
        int secondMarkerX = dx + itemWidth - (height << 1);
        // The background covers the width minus one marker square; the square gets its own box
        // after it.
        Painter.paintBox(g, dx, dy, itemWidth - height, height, 0x22, 1, backgroundColor);
        Painter.paintBox(g, markerX, dy, height, height, 18, 1, arrowColor);

        if(this.mode == 2) {
            Painter.paintBox(g, secondMarkerX + 1, dy, height, height, Painter.FRAME | Painter.FILL, 1, new int[]{this.accentColor[0], this.arrowColor[0]});
        }

        g.setColor(this.dividerColor[0]);
        // A one-pixel divider on the left edge of the right-hand square.
        g.fillRect(markerX, dy, 1, height);

        if (StyleManager.platformType == 1) {
            Painter.paintBox(g, dx, dy, itemWidth, height, Painter.FRAME, isFocused() ? 3 : 1, accentColor);

            Painter.paintBox(g, markerX, dy, height, height, 0x11, 1, accentColor);
            g.setColor(accentColor[0]);
        }
        else {
            Painter.paintBox(g, dx, dy, itemWidth, height, Painter.FRAME, isFocused() ? 3 : 1, isFocused() ? accentColor : dividerColor);
            g.setColor(0x000000);
        }

        // Modes other than 2 draw a single shape centred in the right square. Mode 2 draws a
        // marker in each of its two squares, mirrored in the left one, in the accent colour while
        // editing and in grey otherwise.
        if (!(mode == 2))
            Painter.drawShape(g, markerX + (height - StyleManager.barWidth) / 2, dy + (height - StyleManager.barHeight) / 2, StyleManager.barOffsets);
        else {
            if (editing) {
                g.setColor(accentColor[0]);
            } else {
                g.setColor(0x00919191);
            }

            Painter.drawShape(g, markerX + (height - StyleManager.markerWidth) / 2, dy + (height - StyleManager.markerHeight) / 2, StyleManager.markerOffsets);
            Painter.drawShape(g, secondMarkerX + (height - StyleManager.markerWidth) / 2, dy + (height - StyleManager.markerHeight) / 2, StyleManager.markerOffsetsMirror);
        }

        // In mode 2 the text is greyed while not editing, to show that the value cannot be stepped
        // yet.
        if (editing == false && mode == 2) {
            label.setTextColor(0x00919191);
        } else {
            label.setTextColor(0x00000000);
        }

        if (hasImages) {
            // The label moves right past the picture slot and its spacers, so the picture sits to
            // its left.
            label.setPosition(dx + StyleManager.setSpacerTop + StyleManager.setSpacerMiddle + StyleManager.setSlotWidth, dy);


            currentImage = images[selectedIndex];

            //Image is centered in its slot.
            int imageY = dy + height/2;
            // Centres the picture in its slot: with spacer 4 and slot 40, the centre is 24 pixels
            // from dx.
            int imageX = StyleManager.setSpacerTop + StyleManager.setSlotWidth/2;
            g.drawImage(currentImage, imageX + dx, imageY, (Graphics.VCENTER|Graphics.HCENTER));
        } else {
            label.setPosition(dx, dy);
        }

        this.label.paint(g);

    }

    public final void resetLayout() {
        label.layout();
    }

    public final void setLabelWidth(int width) {
        // Each square is as wide as the label is tall, and mode 2 needs two. With label height 30
        // and width 200, mode 2 leaves 140 for the text.
        int markerWidth = label.getHeight();
        if(this.mode == 2) markerWidth <<= 1;
        if (hasImages) {
            label.setWidth(width - markerWidth - StyleManager.setSlotWidth - StyleManager.setSpacerTop - StyleManager.setSpacerMiddle);
        } else {
            label.setWidth(width - markerWidth);
        }
    }

    public final int getContentHeight() {
        return label.getHeight();
    }

    /**
     * -5 toggles editing in every mode, yet the call still returns false: a mode other than 2
     * leaves at once, and in mode 2 no case or auto-edit branch matches -5.
     */
    public final boolean handleKeyPressed(int keyCode) {
        boolean hasHandled = false;
        if (keyCode == -5) {
            editing = !editing;
        }

        if (!(mode == 2))
            return false;
        if (editing) { //edit mode, change value
            switch (keyCode) {
                case -4:
                    // -4 steps forward with wrap; with 4 options, index 3 goes to 0.
                    setSelectedIndex((selectedIndex + 1) % options.length);
                    if (listener != null)
                        listener.execute();
                    return true;
                case -3:
                    // Avoids a negative remainder: with 4 options, index 0 becomes 4, and (4 - 1)
                    // % 4 gives 3, the last option.
                    if (selectedIndex == 0)
                        selectedIndex = options.length;
                    setSelectedIndex((selectedIndex - 1) % options.length);
                    if (listener != null)
                        listener.execute();
                    return true;
            }


        } else {
            // Entering editing before the second call makes it take the edit branch. The key is
            // not -5 there, so editing stays on.
            if(autoEdit && (keyCode == -3 || keyCode == -4)) {
                editing = true;
                // handle the same key again, now in edit mode
                return handleKeyPressed(keyCode);
            } else return false;
        }

        return hasHandled;
    }

    public final boolean handleKeyRepeated(int keyCode) {
        // Held keys repeat nothing, so holding -3 or -4 steps only once.
        return false;
    }

    public final void setFocused(boolean focus) {
        // Losing focus leaves edit mode, so the item starts out of editing the next time it is
        // focused.
        if (focus == false) {
            editing = false;
        }
        super.setFocused(focus);
    }

}
