/*
 * Draws a title strip: the TextBlock base paints the text over either a filled colour or, for an
 * account on platform 1, that account's titlebar.png skin image. The account constructor takes its
 * font, text colour, padding and background from StyleManager, so loadStyles (and reloadColors,
 * for account IDs) must have run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleBar extends TextBlock {
	private int	color;
	private Image backgroundImage;
	
	public TitleBar(String text) {
		setFullWidth(true);
		setText(text);
		setVisible(true);
	}

	public TitleBar(int accountId, String text) {
		this(text);
		setFont(StyleManager.fontTitleBar);
		setAlignment(1, 0);
		setTextColor(StyleManager.getColor(accountId, 1));

		if (StyleManager.platformType == 1 && accountId == -1)
			setPadding(StyleManager.titleX, 0, StyleManager.titleWidthPad, StyleManager.titleHeightPad);
		else
			setPadding(StyleManager.titleMarginLeft, StyleManager.titleMarginTop, StyleManager.titleMarginRight, StyleManager.titleMarginBottom);

		// If the account image fails to load, backgroundImage stays null and paint fills with
		// color, which then holds 0.
		if (StyleManager.platformType != 1 || accountId == -1) {
			this.color = StyleManager.getColor(accountId, 0);
		} else {
			this.backgroundImage = StyleManager.loadAccountImage(accountId, "titlebar.png");
		}
	}
	
	public final void setColor(int argb) {
		this.color = argb;
	}

	public final void paint(Graphics g, int bgColor) 
	{
		if(this.backgroundImage != null) {
			Painter.drawImage(g, backgroundImage, x, y, width, height);
		} else {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}
		
		super.paint(g, bgColor);
	}
}
