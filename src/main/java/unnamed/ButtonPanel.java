/*
 * A focusable text item that runs its Task when activated. flags bit 1 adds a left marker and bit
 * 2 a right marker, each with the wider margin; when flags is exactly 1 or 2, key -3 or key -4
 * respectively activates the button. Painting fills the highlight when focused, draws the markers
 * and, while focused text overflows, schedules repeats so the text scrolls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ButtonPanel extends TextBlock implements Clickable, KeyHandler {
	
	int id;
	private int flags;
	private Task task;

	public ButtonPanel(Task task, String label) {
		this(task, label, -1, 0);
	}

	public ButtonPanel(Task task, String label, int id) {
		this(task, label, id, 0);
	}

	public ButtonPanel(Task task, String label, int id, int flags) {
		this.task = task;
		this.flags= flags;
		this.id = id;
		setText(label);
		setFocusable(true);
		acceptsFocus = true;
	}

	public final void setState(int state) {
		// Left margin is wide for state 1 or a left marker; right margin is wide only for a right
		// marker. State 0 uses the normal font, any other state the bold one.
		final int leftPadding = (state== 1||(flags& 1)!= 0? StyleManager.menuMarginH2 : StyleManager.menuMarginH1);
		final int rightPadding = (flags& 2)!= 0 ? StyleManager.menuMarginH2 : StyleManager.menuMarginH1;
		setPadding(leftPadding, StyleManager.menuMarginV, rightPadding, StyleManager.menuMarginV);
		setFont(state== 0 ? StyleManager.fontMenu : StyleManager.fontMenuBold);
		layout();
	}
	
	public final void paint(Graphics g) {
		paint(g, 0);
	}

	public void paint(Graphics g, int mode) {
		// Text scrolls only while focused.
		setScrolling(focused);
		if (focused) { // selected
			g.setColor(StyleManager.highlightBg);
			g.fillRect(x, y, width, height);
		}
		super.paint(g, mode);	

		if (flags != 0) {
			g.setColor(0);
			// Centres markers vertically, e.g. height 30 and marker height 6 put them 12 pixels
			// below the top.
			final int markerY = this.y+ (getHeight()- StyleManager.markerHeight)/ 2;
			// Centres the left marker inside the wide left margin: x + (menuMarginH2 -
			// markerWidth)/2.
			if ((flags& 1)!= 0)
				Painter.drawShape(g, x+(StyleManager.menuMarginH2- StyleManager.markerWidth)/ 2, markerY, StyleManager.markerOffsetsMirror);
			// Mirrors the left position from the right edge, less the marker's own width.
			if ((flags& 2)!= 0)
				Painter.drawShape(g, x+width-(StyleManager.menuMarginH2- StyleManager.markerWidth)/ 2- StyleManager.markerWidth, markerY, StyleManager.markerOffsets);
		}
		// While focused with overflowing text it registers for periodic repaint. setFocused
		// unregisters it on focus loss.
		if (focused && isOverflowing())
			AppController.getInstance().schedule(TextBlock.scrollInterval, this, 1);
	}

	public final void setFocused(boolean focused) {
		super.setFocused(focused);
		if (!focused)
			AppController.getInstance().unregister(this);
	}

	public final int getId() {
		return id;
	}

	/** The image shown beside the text; a plain button has none. */
	public Image getImage() {
		return null;
	}
	
	public boolean activate() {
		// The task's result is returned as whether the key was used.
		return Task.execute(task);
	}

	public final boolean handleKeyPressed(int key) {
		// Compares flags for equality, so with both bits set (3) neither key activates the button.
		if ((flags== 1&&key== -3)||(flags== 2&&key== -4))
			return activate();
		return false;
	}

	public final boolean handleKeyRepeated(int action) {
		return false;
	}
	
	public final Task getTask() {
		return task;
	}
}
