package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The smiley picker: a box above the soft keys with the account's emoticons in a grid, each its
 * image over its first text. The arrows move the selection; select or the left soft key runs the
 * left entry (EMOTICON_OK), after which getText gives the chosen text for the chat input.
 */
public final class TextDialog extends BaseScreen {
    private static final int GAP = 4;
    private static final int MARGIN = 8;

    private String title;
    private String[] texts;
    private Image[] images;
    private int selected;
    private int columns;
    private int cellWidth;
    private int cellHeight;
    private int firstRow;

    public TextDialog(String title, int accountId, Command2 softKeys) {
        super(accountId, softKeys);
        this.title = title;
        EmoticonSet set = EmoticonSet.getInstance(accountId);
        String[] codes = set.getCodes();
        texts = set.getTexts();
        images = new Image[codes.length];
        Font font = StyleManager.fontSmall;
        // Every cell is as big as the largest image or text, so the grid stays regular.
        cellWidth = 0;
        cellHeight = 0;
        for (int i = 0; i < codes.length; i++) {
            images[i] = set.getImage(codes[i]);
            int w = font.stringWidth(texts[i]);
            int h = font.getHeight();
            if (images[i] != null) {
                w = Math.max(w, images[i].getWidth());
                h += images[i].getHeight();
            }
            cellWidth = Math.max(cellWidth, w + 2 * GAP);
            cellHeight = Math.max(cellHeight, h + 2 * GAP);
        }
        columns = cellWidth == 0 ? 1 : Math.max(1, (StyleManager.screenWidth - 2 * MARGIN - 2 * GAP) / cellWidth);
    }

    /** The first text of the selected emoticon, or "" when the account has none. */
    public final String getText() {
        return texts.length == 0 ? "" : texts[selected];
    }

    public final boolean handleKeyPressed(int keyCode) {
        int moved = selected;
        if (keyCode == -1) {
            moved -= columns;
        } else if (keyCode == -2) {
            moved += columns;
        } else if (keyCode == -3) {
            moved--;
        } else if (keyCode == -4) {
            moved++;
        } else if (keyCode == -5) {
            if (commandLine != null && commandLine.leftEntry != null) {
                commandLine.leftEntry.runTarget();
            }
            return true;
        } else {
            return super.handleKeyPressed(keyCode);
        }
        if (moved >= 0 && moved < texts.length) {
            selected = moved;
            AppController.getInstance().refresh();
        }
        return true;
    }

    public final void paint(Graphics g) {
        Font font = StyleManager.fontSmall;
        Font titleFont = StyleManager.fontMediumBold;
        int rows = (texts.length + columns - 1) / columns;
        int titleHeight = titleFont.getHeight() + 2 * GAP;
        // As many rows as fit above the soft keys; the selected row is kept among them.
        int shown = Math.max(1, Math.min(rows, (Command2.cmdlineY - 2 * MARGIN - titleHeight - 2 * GAP) / Math.max(1, cellHeight)));
        int row = selected / columns;
        if (row < firstRow) {
            firstRow = row;
        } else if (row >= firstRow + shown) {
            firstRow = row - shown + 1;
        }
        int width = StyleManager.screenWidth - 2 * MARGIN;
        int height = titleHeight + shown * cellHeight + 2 * GAP;
        int x = MARGIN;
        int y = Command2.cmdlineY - MARGIN - height;
        // The account's pop-up colours for the box, a title band in the pop-up header colour.
        g.setColor(StyleManager.getColor(screenId, 5));
        g.fillRect(x, y, width, height);
        g.setColor(StyleManager.popupBg);
        g.fillRect(x, y, width, titleHeight);
        g.setColor(StyleManager.getColor(screenId, 4));
        g.drawRect(x, y, width - 1, height - 1);
        g.setFont(titleFont);
        g.setColor(0xFFFFFF);
        g.drawString(title, x + width / 2, y + GAP, Graphics.TOP | Graphics.HCENTER);
        int left = x + (width - columns * cellWidth) / 2;
        int top = y + titleHeight;
        g.setFont(font);
        for (int i = firstRow * columns; i < texts.length && i < (firstRow + shown) * columns; i++) {
            int cellX = left + (i % columns) * cellWidth;
            int cellY = top + (i / columns - firstRow) * cellHeight;
            if (i == selected) {
                g.setColor(StyleManager.popupBg);
                g.drawRect(cellX, cellY, cellWidth - 1, cellHeight - 1);
            }
            int textY = cellY + GAP;
            if (images[i] != null) {
                g.drawImage(images[i], cellX + cellWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
                textY += images[i].getHeight();
            }
            g.setColor(StyleManager.getColor(screenId, 4));
            g.drawString(texts[i], cellX + cellWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
        }
        if (commandLine != null) {
            // Painting is what enables the soft keys (as in Displayable2.paint).
            commandLine.onShownChanged(true);
        }
    }
}
