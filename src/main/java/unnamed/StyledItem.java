package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Base class holding the font, text, text colour and alignment that subclasses draw with; colour and
 * alignment default to 0.
 */
public class StyledItem extends Component {
	protected Font font;
	protected String text;
	protected int textColor = 0;
	protected int horizontalAlign = 0;
	protected int verticalAlign = 0;
	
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
	
	public final void setTextColor(int textColor)
	{
		this.textColor = textColor;
	}
	
	public final void setAlignment(int horizontalAlign, int verticalAlign)
	{
		this.horizontalAlign = horizontalAlign;
		this.verticalAlign = verticalAlign;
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
