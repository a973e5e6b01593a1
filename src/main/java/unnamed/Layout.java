package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A form row: a title line, and under it the content that the subclass lays out and paints in a
 * box itemWidth pixels wide. The row takes the focus; keys go to the subclass.
 */
public abstract class Layout extends Component {
    /** The width of the content box. */
    protected int itemWidth;
    private TextBlock title;

    public Layout(int screenId, String title) {
        this.title = new TextBlock();
        this.title.setFont(StyleManager.fontSet);
        this.title.setTextColor(StyleManager.getColor(screenId, 1));
        this.title.setWrapping(true);
        this.title.setText(title);
        acceptsFocus = true;
    }

    /** Changes the title's text. */
    public final void setLabel(String text) {
        title.setText(text);
        requestLayout();
    }

    /** Paints the content with its top left corner at (x, y). */
    public abstract void paintContent(Graphics g, int x, int y);

    /** The height of the content for the current width. */
    public abstract int getContentHeight();

    /** The content box is now width pixels wide. */
    public abstract void setLabelWidth(int width);

    /** Lays the content out again. */
    public abstract void resetLayout();

    public void layout() {
        super.layout();
        itemWidth = innerWidth;
        title.setWidth(innerWidth);
        setLabelWidth(itemWidth);
        resetLayout();
        setHeight(paddingTop + StyleManager.setSpacerTop + title.getHeight()
                + StyleManager.setSpacerMiddle + getContentHeight()
                + StyleManager.setSpacerBottom + paddingBottom);
    }

    public void paint(Graphics g) {
        int top = y + paddingTop + StyleManager.setSpacerTop;
        title.setPosition(x + paddingLeft, top);
        title.paint(g);
        paintContent(g, x + paddingLeft, top + title.getHeight() + StyleManager.setSpacerMiddle);
    }
}
