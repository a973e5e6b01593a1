package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Base class holding the font, text, anchor and offset that subclasses draw with; anchor and
 * offsets default to 0.
 */
public class StyledItem extends Component {
	protected Font font;
	protected String text;
	protected int anchor = 0;
	protected int offsetX = 0;
	protected int offsetY = 0;
	
	/**
	 * Not final, so subclasses may react to font or text changes.
	 */
	public void setFont(Font font)
	{
		this.font = font;
		requestLayout();
	}
	
	public void setText(String text)
	{
		this.text = text;
		requestLayout();
	}
	
	public final void setTextColor(int anchor)
	{
		this.anchor = anchor;
	}
	
	public final void setAlignment(int offsetX, int offsetY)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	/**
	 * Wrapped text takes as many lines as it needs, and the height follows.
	 */
	public final void setWrapping(boolean wrap)
	{
		autoHeight = wrap;
		requestLayout();
	}
	
	public final Font getFont()
	{
		return font;
	}
	
	public final String getText()
	{
		return text;
	}
}
