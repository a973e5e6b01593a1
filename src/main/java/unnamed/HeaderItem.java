/*
 * Draws the header strip at the top of a screen. When platformType is 1 it paints one header.png
 * image shared by all instances; otherwise it fills a background, paints a title text (the
 * application title when context is -1, the community's title otherwise) and draws that context's
 * status bar below the title. The height comes from the image, or from the title plus the
 * separator strip, and setWidth passes the width on to the title view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeaderItem extends Component {

    /**
     * Fixed when the class loads; it chooses image mode or text mode for every instance.
     */
    private static boolean compact =
            StyleManager.platformType == 1;

    private int context;
    private TextBlock titleView;
    private static Image headerImage;

    /**
     *
     * @param context context id, or -1 for none
     */
    public HeaderItem(int context) {
        this.context = context;

        if (compact) {
            // The shared static image is loaded by the first compact instance only.
            if (headerImage == null) {
                headerImage = StyleManager.loadImage("header.png");
            }
        }
        else {
            titleView = new TextBlock();
            titleView.setFont(StyleManager.fontHeader);
            titleView.setTextColor(0);
            titleView.setAlignment(1, 0);
            titleView.setPadding(StyleManager.headerPaddingTop,
                    StyleManager.headerPaddingRight,
                    StyleManager.headerPaddingBottom,
                    StyleManager.headerPaddingLeft);
            titleView.setFullWidth(true);

            if (context == -1)
                titleView.setText(Strings.get(Strings.APP_TITLE));
            else {
                titleView.setText(
                    AppContext.getCommunity(context).getTitle());
            }
        }
    }

    public final int getHeight() {
        if (compact)
            return headerImage.getHeight();
        else
            return titleView.getHeight() + StyleManager.headerSeparatorHeight;
    }

    public final void setWidth(int width) {
        super.setWidth(width);
        if (!compact)
            titleView.setWidth(width);
    }

    public final void paint(Graphics g) {
        if (compact)
            g.drawImage(headerImage, x, y, Graphics.TOP
                    | Graphics.LEFT);
        else {
            g.setColor(StyleManager.headerBackground);
            g.fillRect(x, y, width, getHeight());
            titleView.setPosition(x, y);
            titleView.paint(g);
            // The status bar fills the separator strip at the bottom of the header.
            ContactStore.paintStatusBar(g, x, y + getHeight() -
                    StyleManager.headerSeparatorHeight, context, false, false);
        }
    }
}
