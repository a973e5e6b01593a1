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
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	public final void setAnchor(int anchor)
	{
		this.anchor = anchor;
	}
	
	public final void setOffset(int offsetX, int offsetY)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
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
