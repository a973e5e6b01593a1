/*
 * Horizontal bar of community icons whose spacing and icon width come from settings. Images are
 * static, loaded by the first instance and shared by later ones, with per-account backgrounds
 * falling back to a common one. The constructor works out how many icon slots fit. Keys -4 and -3
 * move the active community by one, scroll the slot window and start a transition. paint draws the
 * background and the highlighted icon, with arrows, for the index last given to setState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommunityBar extends Component implements KeyHandler {
	private int selected;
	private int firstVisible;
	private int visibleCount;
	/**
	 * Indexed by account; loaded once and shared by every bar.
	 */
	private static Image[] backgrounds;
	private static Image margins;
	private static Image[][] onIcons;
	private static Settings config = Settings.getInstance();
	private int spacerLeft;
	private int spacerRight;
	private int spacerIcon;
	private int spacerArrow;
	private int spacerArrowH;
	private int spacerMargins;
	private int iconWidth;

	public CommunityBar() {
		spacerLeft= config.getInt("communityBarSpacerLeftIdentV", 16);
		spacerRight= config.getInt("communityBarSpacerRightIdentV", 16);
		spacerIcon= config.getInt("communityBarSpacerIconIdentV", 8);
		spacerArrow= config.getInt("communityBarSpacerArrowIdentV", 1);
		spacerArrowH= config.getInt("communityBarSpacerArrowIdentH", 10);
		spacerMargins= config.getInt("communityBarSpacerMarginsIdentH", 2);
		iconWidth= config.getInt("communityBarIconWidth", 46);
		
		if (backgrounds == null) {
			backgrounds = new Image[AppContext.accountCount];
			Image base = StyleManager.loadImage("ComBar_BG.png");
			Image bg;
			for (int i = 0; i < AppContext.accountCount; i++) {
				// Uses the common background when an account has none of its own.
				if ((bg = StyleManager.loadAccountImage(i, "ComBar_BG.png")) == null) backgrounds[i] = base;
				else backgrounds[i] = bg;
			}
		}

		if (margins == null) {
			margins = StyleManager.loadImage("ComBar_Margins.png");
		}

		if (onIcons == null) {
			// Only column 1 is loaded and read here.
			onIcons = new Image[AppContext.accountCount][2];
			for (int i = 0; i < AppContext.accountCount; i++)
				onIcons[i][1] = StyleManager.loadAccountImage(i, "ComBar_on.png");
		}

		// n icons need only n-1 gaps, hence + spacerIcon; e.g. width 240 with defaults gives
		// (240-16-16+8)/(46+8) = 4 slots.
		visibleCount = (backgrounds[0].getWidth()- spacerLeft- spacerRight+ spacerIcon) / (iconWidth+ spacerIcon);
		// Never more slots than accounts.
		if (visibleCount > AppContext.accountCount) visibleCount = AppContext.accountCount;
		firstVisible = 0;
		selected = AppContext.getActiveId();
		acceptsFocus = false;
	}

	public final int getHeight() {
		// All backgrounds are assumed to share the first one's height.
		return backgrounds[0].getHeight();
	}
	
	private boolean moveSelection(int step) {
		int oldSelected = AppContext.getActiveId(), newSelected;
		// Returns false, leaving the key unused, when step is 0 or the target is outside
		// 0..accountCount-1. Scrolling the window by one is enough since handleKeyPressed passes only ±1.
		if (oldSelected == (newSelected = oldSelected + step) || newSelected < 0 || newSelected >= AppContext.accountCount) return false;
		// The target left the window on the left, so the window moves left by one.
		if (newSelected < firstVisible) firstVisible--;
		else if (newSelected > firstVisible+ visibleCount- 1) firstVisible++;
		AppContext.setActiveId(newSelected);
		// Transition 1 when moving forward, 2 when moving back.
		AppContext.getInstance().transition(step>0 ? 1 : 2);
		return true;
	}

	public final void setState(int selected) {
		this.selected = selected;
	}

	public final void paint(Graphics g) {
		int activeCommunity = AppContext.getActiveId();
		// Keep the active community inside the visible range
		while (activeCommunity >= firstVisible+ visibleCount) firstVisible++;
		
		int startx = x+ spacerLeft, arrowY;

		// The selected index from setState, not the active community, picks the background and
		// highlighted icon.
		g.drawImage(backgrounds[selected], x, y, Graphics.TOP | Graphics.LEFT);
		if (!Settings.getInstance().getBoolean(selected, "displayIconsInCommunityBar", true)) return;

		// Only the slot whose index equals selected draws margins, icon and arrows; other slots
		// only advance startx.
		for (int i = firstVisible; i < firstVisible+ visibleCount; i++, startx += spacerIcon+ iconWidth) {
			if (i == selected) {
				g.drawImage(margins, startx, y, Graphics.TOP | Graphics.LEFT);
				g.drawImage(onIcons[i][1], startx+ spacerMargins, y, Graphics.TOP | Graphics.LEFT);

				arrowY = y+ spacerArrowH;
				g.setColor(0x797979);
				// Left arrow unless the first account is selected, right arrow unless the last is.
				if (selected > 0) Painter.drawShape(g, startx-spacerArrow-StyleManager.markerWidth, arrowY, StyleManager.markerOffsetsMirror);
				if (selected < AppContext.accountCount- 1) Painter.drawShape(g, startx+iconWidth+spacerArrow, arrowY, StyleManager.markerOffsets);
			}
		}
	}

	public final boolean handleKeyPressed(int key) {
		// Keys are left unused while the application is busy.
		if (AppContext.getInstance().isBusy()) return false;
		switch (key) {
			case -4:
				return moveSelection(1);
			case -3:
				return moveSelection(-1);
		}
		return false;
	}

	public final boolean handleKeyRepeated(int action) {
		return false;
	}
}
