package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of an icon and a text, with an optional description line under the text. Flag 32 makes
 * it a link: it takes the focus, and while highlighted its text is blue and underlined. A
 * focused row is drawn on the highlight colour, a disabled one in grey.
 */
public final class HyperLink extends Component {
    private static final int GAP = 4;
    private static final int DISABLED_COLOR = 0x808080;
    private static final int LINK_COLOR = 0x0000FF;

    private final String text;
    private final Image icon;
    private final int textColor;
    private String description;
    private Font font = StyleManager.defaultFont;
    private boolean highlighted;

    public HyperLink(int context, String text, Image icon, int flags) {
        this(context, text, icon, flags, null);
    }

    /** id names the contact the row is about; the row shows only its text and icon. */
    public HyperLink(int context, String text, Image icon, int flags, String id) {
        this.text = text;
        this.icon = icon;
        textColor = StyleManager.getColor(context, 1);
        acceptsFocus = (flags & 32) != 0;
    }

    public void setDescription(String description) {
        this.description = description;
        requestLayout();
    }

    /** The font of the row: StyleManager.fontArray[style]. */
    public void setStyle(int style) {
        font = StyleManager.fontArray[style];
        requestLayout();
    }

    /** Draws the text as a link. */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void layout() {
        super.layout();
        int textHeight = font.getHeight() * (description == null ? 1 : 2);
        int iconHeight = icon == null ? 0 : icon.getHeight();
        setHeight(Math.max(textHeight, iconHeight) + 2 * GAP + paddingTop + paddingBottom);
    }

    public int getHeight() {
        if (isDirty()) {
            layout();
        }
        return height;
    }

    public void paint(Graphics g) {
        int top = y + paddingTop;
        int inner = height - paddingTop - paddingBottom;
        if (focused) {
            g.setColor(StyleManager.highlightBg);
            g.fillRect(x, top, width, inner);
        }
        int left = x + paddingLeft + GAP;
        if (icon != null) {
            g.drawImage(icon, left, top + inner / 2, Graphics.LEFT | Graphics.VCENTER);
            left += icon.getWidth() + GAP;
        }
        if (text == null || text.length() == 0) {
            return;
        }
        int lines = description == null ? 1 : 2;
        int textTop = top + (inner - lines * font.getHeight()) / 2;
        g.setFont(font);
        g.setColor(!enabled ? DISABLED_COLOR : highlighted ? LINK_COLOR : textColor);
        g.drawString(text, left, textTop, Graphics.TOP | Graphics.LEFT);
        if (highlighted) {
            int underline = textTop + font.getBaselinePosition() + 1 + StyleManager.underlineUrl;
            g.drawLine(left, underline, left + font.stringWidth(text), underline);
        }
        if (description != null) {
            g.setColor(DISABLED_COLOR);
            g.drawString(description, left, textTop + font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
