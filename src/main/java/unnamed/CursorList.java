/*
 * Base for lists that either move a cursor across items or scroll by pixels. Subclasses supply
 * getNextIndex and getPrevIndex to find a selectable row from a starting index, returning a
 * negative value when there is none, and selectIndex to apply the choice. nextPage, prevPage,
 * moveToStart and moveToEnd scroll whenever scrollStep is positive and otherwise step the cursor.
 * paintScrollbar draws a thumb sized to the visible share of the content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class CursorList extends BaseItem {
	protected int pageSize;

	public abstract int getNextIndex(int index);

	public abstract int getPrevIndex(int index);

	public abstract boolean selectIndex(int index);

	public final void setRowCount(int rowCount) {
		// A non-positive row count leaves no cursor.
		if (rowCount <= 0) {
			cursor = -1;
		}
	}

	public final boolean isLastPage() {
		// The last page is reached when the view offset equals the largest offset, contentHeight
		// minus innerHeight.
		if (viewOffset == contentHeight - innerHeight) {
			return true;
		}
		return false;
	}

	/** True when the content is taller than the view: the list scrolls, and its end can be out of sight. */
	public final boolean isAtEnd() {
		return contentHeight > innerHeight;
	}

	public final boolean nextPage() {
		if (scrollStep > 0) {
			return scrollTo(this.scrollOffset + scrollStep);
		}
		// With pageSize 1 the candidate index first goes through StringUtil.wrap with itemCount,
		// and no end-of-list check follows.
		int newIndex = cursor + 1;
		if (pageSize == 1) {
			return selectIndex(getNextIndex(StringUtil.wrap(newIndex, itemCount)));
		}
		int nextIndex = getNextIndex(newIndex);

		// Otherwise moving fails at the bottom: the candidate must be below itemCount and a
		// selectable row must be found.
		if (newIndex < itemCount && nextIndex >= 0) {
			return selectIndex(nextIndex);
		}
		return false;

	}

	public final boolean prevPage() {
		if (scrollStep > 0) {
			return scrollTo(this.scrollOffset - scrollStep);
		}
		int newIndex = cursor - 1;
		if (pageSize == 1) {
			return selectIndex(getPrevIndex(StringUtil.wrap(newIndex, itemCount)));
		}
		int prevIndex = getPrevIndex(newIndex);
		// Fails at the top when the candidate is negative or no selectable row lies before it.
		if (newIndex >= 0 && prevIndex >= 0) {
			return selectIndex(prevIndex);
		}
		return false;
	}

	public final void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/** A positive step makes up and down scroll by step pixels instead of moving the cursor. */
	public final void setScrollStep(int step) {
		scrollStep = step;
	}

	public void refresh() {
		onShownChanged(false);
	}

	public void scrollToEnd() {
		onShownChanged(false);
		// Only scrolling lists jump; cursor lists just refresh.
		if (scrollStep > 0) {
			scrollTo(Integer.MAX_VALUE);
		}
	}

	public boolean moveToEnd() {
		int previndex;
		if (this.scrollStep > 0) {
			onShownChanged(true);
			scrollTo(Integer.MAX_VALUE);
			return true;
		}
		// Searching backward from Integer.MAX_VALUE finds the last selectable row; a negative
		// result leaves the list untouched and returns false.
		if ((previndex = getPrevIndex(Integer.MAX_VALUE)) >= 0) {
			onShownChanged(true);
			selectIndex(previndex);
			return true;
		}
		return false;
	}

	public boolean moveToStart() {
		int nextindex;
		if (this.scrollStep > 0) {
			onShownChanged(true);
			scrollTo(0);
			return true;
		}
		// Searching forward from 0 finds the first selectable row, so a leading unselectable row
		// is skipped.
		if ((nextindex = getNextIndex(0)) >= 0) {
			onShownChanged(true);
			selectIndex(nextindex);
			return true;
		}
		return false;
	}

	public final void paintScrollbar(Graphics graphics, BasePainter scrollBar) {
		int trackHeight = this.innerHeight;
		int thumbHeight;
		int thumbPos;
		// scale the thumb to the visible part, keeping it at least the minimum height
		if ((thumbHeight = StringUtil.divide(this.innerHeight * trackHeight, this.contentHeight)) >= scrollBar.getMinThumbHeight()) {
			thumbPos = StringUtil.divide(this.scrollOffset * trackHeight, this.contentHeight);
		} else {
			thumbHeight = scrollBar.getMinThumbHeight();
			// With the enlarged thumb, the offset is scaled over the track left below the thumb
			// and over the scrollable range, so at full scroll the thumb sits at the track's
			// bottom.
			thumbPos = StringUtil.divide(this.scrollOffset * (trackHeight - thumbHeight), this.contentHeight - this.innerHeight);
		}
		// A thumb taller than the track is not drawn; the bar sits just right of the list at x +
		// width.
		if (thumbHeight <= trackHeight)
			scrollBar.paint(graphics, this.x + this.width, this.y + this.paddingTop, thumbPos, thumbHeight);
	}
}
