/*
 * Vertical list of components with a cursor, scrolling and an optional scrollbar drawn through a
 * BackgroundPainter. layout measures every item into the offsets table (offsets[i] is the top of
 * item i and offsets[itemCount] the total height), and switches the scrollbar on and measures
 * again if the content overflows. scrollTo clamps the offset and finds the visible range by a
 * binary search over offsets; when platformType is 1 it also drags the cursor along. Keys go first
 * to the item under the cursor, then to activation or paging, and past the list's ends into the
 * current screen's focus chain.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemList extends CursorList {
    private int [] offsets;
    private int     alignment;
    private BackgroundPainter scroller;

	public ItemList(BackgroundPainter sc) {
        this.setScroller(sc);
        hasCursor = true;
        // navigationMode 2 lets a step past either end of the list move focus to the current
        // screen's next or previous component.
        navigationMode = 2;
        reset();
	}

    public final void setScroller(BackgroundPainter sc) {
        this.scroller = sc;
        sc.init(this);
    }
	
	public final void reset() {
        empty = true;     // The list initialized but empty
        cursor = -1;                        // Cursor off
	}

    
	/** Add an array of items to the list */
    public final synchronized void setItems(Component [] newItems) {
		super.setItems(newItems);
        // itemCount follows the array length, so an empty array marks the list empty and paint
        // then draws only the scroller.
        itemCount = items.length;
        empty = (itemCount == 0);
	}

	public final synchronized void setItemsAt(Component[] newItems, int cursor) {
        setItems(newItems);
        // The cursor goes to the first selectable item at or after the given index, or to -1 if
        // there is none.
        this.cursor = getNextIndex(cursor);
	}

    public final synchronized void addItem(Component item) {
        // The array grows by exactly one on each call, so every add copies the whole array.
        Component [] temp = new Component [items.length + 1];
        System.arraycopy(items, 0, temp, 0, items.length);
        items = temp;
        item.topLevel = false;
        item.setParent(this);
        items[itemCount] = item;
        itemCount++;
        empty = false;
    }
    
	public final synchronized void layout() {
        scrollbarShown = false;
        // With autoHeight there is no height limit, so the scrollbar never turns on and the list
        // grows to fit its content.
        layoutItems(width - (paddingLeft + paddingRight), autoHeight ? Integer.MAX_VALUE : innerHeight);
        this.contentHeight = offsets[itemCount];
        if (autoHeight) {
            innerHeight = this.contentHeight;
            height = innerHeight + paddingTop + paddingBottom;
            firstVisible = 0;
            lastVisible = (itemCount - 1);
            firstItemOffset = 0;
        }
        else if (hasCursor && cursor >= 0 && innerHeight > 0) {
            int y = offsets[cursor] + itemHeightAt(cursor);
            if (y > viewOffset + innerHeight)
                scrollTo(y - innerHeight);
            else           
                scrollTo(viewOffset);
        } else scrollTo(viewOffset);
        // Recomputes innerWidth now that scrollbarShown is settled.
        setWidth(width);
    }

    public final void setCentered(int offset) {
        alignment = 1;
    }

    public final void setWidth(int width) {
        this.width = width;
        innerWidth = width - (paddingLeft + paddingRight + (scrollbarShown?scroller.painter.getWidth():0));
    }

    public final void setViewHeight(int height) {
        this.height = height;
        innerHeight = height - paddingTop - paddingBottom;
    }

    public final boolean isSelectable() {
        if (hasCursor) {
            // A locked list counts as selectable even though getNextIndex then returns -1; an
            // unlocked list needs at least one selectable item.
            if (lockCount > 0)
                return true;
            if (getNextIndex(0) > -1)
                return true;
        }
        return false;
    }
    
    public final int getOffset() {
        return scrollOffset;
    }

	public final synchronized boolean scrollTo(int newOffset) {

        int offset = scrollOffset;
        // Clamped to the range 0 to contentHeight - innerHeight, or to 0 when the content fits, so
        // Integer.MAX_VALUE lands on the bottom.
        scrollOffset = StringUtil.clamp(newOffset, 0, Math.max(0, contentHeight - innerHeight));
		int abs;
		// With a scrollbar the view follows scrollOffset; without one, the view never scrolls and
		// the alignment alone places the content.
		if (scrollbarShown)
		{
            viewOffset = scrollOffset;
			abs = viewOffset;
		}
		else
		{
			switch (alignment)
			{
				case 1:
					// Content shorter than the view gives a negative start: content 40 and view
					// 100 give -30, findItemAt returns 0, and firstItemOffset becomes 30, which
					// draws the items 30 pixels lower.
					abs = (contentHeight - innerHeight) / 2;
					break;
				case 2:
					abs = (contentHeight - innerHeight);
					break;
				default:
					abs = 0;
			}
            viewOffset = 0;
		}
		
        // firstVisible and lastVisible are the items covering the view's first and last pixel
        // rows; firstItemOffset is how far the first visible item's top lies from the top of the
        // view.
        firstVisible = findItemAt(abs);
        lastVisible = findItemAt(abs + innerHeight - 1);
        firstItemOffset = offsets[firstVisible] - abs;


        
        // On this platform scrolling also moves the cursor when it lags
        // behind the middle of the view or the view hit a list end.
        if (StyleManager.platformType == 1) {
            boolean down = newOffset > offset;
            boolean up = newOffset < offset;

            // The item under the middle of the view decides whether the cursor lags behind the
            // scroll.
            int currentItemIndex = findItemAt(scrollOffset + innerHeight / 2);

            // Scrolled to the very end: put the cursor on the last visible item, which takes the
            // focus from the old one while the list has it
            if (newOffset == Integer.MAX_VALUE) {
                if (itemCount > 0) {
                    if (focused)
                        setSelectedIndex(lastVisible);
                    else
                        cursor = lastVisible;
                }
            } else if (down &&
                    (cursor < currentItemIndex ||
                     scrollOffset + innerHeight >= offsets[itemCount])) {

                // The blur and focus calls give Focusable items a direction-aware focus change;
                // returning here skips the offset comparison and reports the scroll as handled.
                if (cursor < itemCount - 1) {
                    if (cursor >= 0 && items[cursor] instanceof Focusable) {
                        ((Focusable) items[cursor]).blurDownward();
                    }
                    setSelectedIndex(cursor + 1);

                    if (items[cursor] instanceof Focusable) {
                        ((Focusable) items[cursor]).focusFromAbove();
                    }
                    return true;
                }

            } else
            if (up && (cursor > currentItemIndex || scrollOffset == 0)) {

                // Mirror of the downward case, moving the cursor one item up.
                if (cursor > 0) {
                    if (cursor <= itemCount - 1 &&
                            items[cursor] instanceof Focusable) {
                        ((Focusable) items[cursor]).blurUpward();
                    }
                    setSelectedIndex(cursor - 1);

                    if (items[cursor] instanceof Focusable) {
                        ((Focusable) items[cursor]).focusFromBelow();
                    }
                    return true;
                }
            }
        }

        // Otherwise true only when the clamped offset actually changed.
        if (offset != scrollOffset) {
            return true;
        }
        return false;
	}
	
	/**
	 * Works on 1-based positions so that mid-1 is an item index. E.g. offsets {0,20,50,70} with
	 * three items and offset 30: mid 2 and 20<30 give lower 2; mid 3 and 50>30 give upper 3; mid 2
	 * ends the loop, so it returns 1, the item spanning 20 to 50. An exact match returns the item
	 * starting there, and offsets past the end return the last item.
	 */
	private int findItemAt(int offset)
	{
		// Binary search; the offsets table lists item offsets from the top (0) to the bottom
		
		int [] temp = offsets;
		
		int upper = itemCount+1;
		int lower = 1;
		int mid;

        for (mid = (upper+lower)/2; lower < mid; mid = (upper+lower)/2)
        {
            if (temp[mid-1] < offset)
            	lower = mid;
            else if (temp[mid-1] > offset)
            	upper = mid;
            else
            {
            	upper = mid;
            	lower = mid;
            }
        }

        return mid - 1;
	}

	/**
	 * Moves focus from the old cursor item to the new one; a negative index only sets cursor. If
	 * focusing changes either item's height, a relayout is requested.
	 */
	public final synchronized void setSelectedIndex(int currentIndex) {
		boolean changed = false;
		
		if (currentIndex >= 0) {
			if (cursor >= 0) {
				int h = items[cursor].getHeight();
				items[cursor].setFocused(false);
				changed |= h != items[cursor].getHeight();
			}
			int h = items[currentIndex].getHeight();
			items[currentIndex].setFocused(true);
			changed |= h != items[currentIndex].getHeight();
		}
		
		cursor = currentIndex;
		if (changed)
			requestLayout();
	}

    public final int getSelectedIndex() {
        return cursor;
    }

	/**
	 * Scans forward from currentIndex (a negative index counts as 0) and returns the first
	 * selectable index, or -1.
	 */
	public final int getNextIndex(int currentIndex){
		// Nothing is selectable while the list is locked
		if (lockCount > 0)
			return -1;
		
		int nextIndex = -1;
		
		for(int i = Math.max(currentIndex, 0); i < itemCount; i++)
		{
			if (items[i].isSelectable())
			{
				nextIndex = i;
				break;
			}
		}
		
		return nextIndex; 
	}
	
	public final int getPrevIndex(int currentIndex){
		
		// Nothing is selectable while the list is locked
		if (lockCount > 0)
			return -1;
		
		
		int prevIndex = -1;
		
		// Scans backward from currentIndex, capped at the last item.
		for(int i = Math.min(currentIndex, itemCount-1); i >= 0; i--)
		{
			if (items[i].isSelectable())
			{
				prevIndex = i;
				break;
			}
		}
		
		return prevIndex; 
	}
	
    /**
     * After selecting, scrolls just enough to show the item: moving down brings its bottom to the
     * view's bottom, moving up brings its top to the view's top. Returns false when the cursor is
     * negative or the index did not change.
     */
    public final synchronized boolean selectIndex(int index)
	{
        int previousCursor = cursor;
		setSelectedIndex(index);
		if (cursor >= 0) {
			if (index > previousCursor)
			{
				int y = offsets[cursor] + itemHeightAt(cursor);
				if (y > viewOffset + innerHeight)
					return scrollTo(y - innerHeight);
				else
					return true;
			}
			else if (index < previousCursor)
			{
				int y = offsets[cursor];
				if (y < viewOffset)
					return scrollTo(y);
				else
					return true;
			}
		}
        return false;
	}

    private int itemHeightAt(int index) {
		return items[index].getHeight();
	}

	/**
	 * itemWidth is the available width and heightLimit the height. The first overflow switches the
	 * scrollbar on, narrows itemWidth and restarts from item 0. This happens at most once, because
	 * scrollbarShown then stays true.
	 */
	private void layoutItems(int itemWidth, int heightLimit)
	{
        relayout:
        while (true) {
            // The table is only reallocated when it is too small, so it can be longer than
            // itemCount+1.
            if (offsets == null || itemCount+1 > offsets.length)
                offsets = new int [itemCount+1];

            int top = 0;
            for (int i=0; i<itemCount; i++)
            {
                Component item = items[i];

                // Items are laid out again only when dirty or when the width changed, for example
                // after the scrollbar narrows them.
                if (item.isDirty() || item.getWidth() != itemWidth) {
                    item.setWidth(itemWidth);
                    item.layout();
                }

                offsets[i] = top;
                top += item.getHeight();

                // Content does not fit: show the scrollbar and lay out again
                // with the scrollbar's width taken off
                if (!scrollbarShown && top > heightLimit) {
                    scrollbarShown = true;
                    itemWidth -= scroller.painter.getWidth();
                    continue relayout;
                }

            }
            offsets[itemCount] = top;

            break;
        }
	}

    public final synchronized void paint(Graphics g) {
        // The scroller is painted even when the list is empty.
        scroller.paint(g, x, y, width, height);
        if (empty == true)
            return;
        paintBackground(g);
        saveClip(g);
        g.clipRect(x, y + paddingTop, width, innerHeight);
        int x = this.x + paddingLeft, y = this.y + paddingTop + firstItemOffset;
        
        // Items outside the visible range are moved to -4000,-4000 so they keep no stale on-screen
        // position.
        for (int i=0; i < firstVisible; i++)
            items[i].setPosition(-4000, -4000);

        for (int i=lastVisible+1; i < itemCount; i++)
            items[i].setPosition(-4000, -4000);

        for (int i=firstVisible; i <= lastVisible; i++) {
            Component item = items[i];
            item.setPosition(x, y);
            item.paint(g);
            y += item.getHeight();
        }
        if (scrollbarShown == true)
            paintScrollbar(g, scroller.painter);
        paintOverlay(g);
        restoreClip(g);
    }

    public final synchronized boolean handleKeyPressed(int key) {
        // The cursor item gets the key first; only if it declines does the list handle it, with -5
        // activating, -2 stepping down and -1 stepping up.
        if (empty == false && hasCursor && cursor >= 0 &&
                items[cursor] instanceof KeyHandler) {
            // Reroute the key event straight to the handler component.
            if (((KeyHandler) items[cursor]).handleKeyPressed(key) == true)
                return true;
        }
        switch (key) {
            case -5:
                if (activate() == true)
                    return true;
                break;
            case -2:
                if (stepDown() == true)
                    return true;
                break;
            case -1:
                if (stepUp() == true)
                    return true;
                break;
        }
        return false;
    }

    public final synchronized boolean handleKeyRepeated(int key) {
        // Same routing for repeated keys, except that a repeat never activates.
        if (empty == false && hasCursor && cursor >= 0 &&
                items[cursor] instanceof KeyHandler) {
            // Reroute the key event straight to the handler component.
            if (((KeyHandler) items[cursor]).handleKeyRepeated(key) == true)
                return true;
        }
        switch (key) {
            case -2:
                if (stepDown() == true)
                    return true;
                break;
            case -1:
                if (stepUp() == true)
                    return true;
                break;
        }
        return false;
    }

    public final boolean activate() {
        if (empty == false && hasCursor && cursor >= 0 &&
                items[cursor] instanceof Clickable) {
            // Reroute the key event straight to the handler component.
            return ((Clickable) items[cursor]).activate();
        }
        return false;
    }

    private boolean stepDown() {
        // Paging inside the list comes first; when that fails, mode 2 passes the step to the
        // current screen's focusNext.
        if (nextPage() == true)
            return true;
        if (navigationMode == 2)
            return AppController.getInstance().getCurrent().focusNext();
        else
            return false;
    }

    private boolean stepUp() {
        if (prevPage() == true)
            return true;
        if (navigationMode == 2)
            return AppController.getInstance().getCurrent().focusPrevious();
        else
            return false;
    }

    public final synchronized void setFocused(boolean focused) {
        super.setFocused(focused);
        if (hasCursor) {
            // Gaining focus with no cursor puts it on the first selectable item; the cursor item
            // then follows the list's focus state.
            if (focused && cursor < 0) {
                cursor = getNextIndex(0);
            }
            if (cursor >= 0) {
                items[cursor].setFocused(focused);
            }
        }
	}
	
	public final boolean focusFromBelow()
	{
		// The list's own handling runs first, but the cursor item can still claim the event and
		// make the result true.
		boolean handled = super.focusFromBelow();
        if (empty == false && hasCursor &&
				cursor >= 0 && items[cursor] instanceof Focusable)
			if (((Focusable)items[cursor]).focusFromBelow()==true)
				return true;
		return handled;
	}

    public final boolean focusFromAbove() {
        boolean handled = super.focusFromAbove();
        if (empty == false && hasCursor &&
                cursor >= 0 && items[cursor] instanceof Focusable)
            if (((Focusable)items[cursor]).focusFromAbove()==true)
                return true;
        return handled;
    }
	
	public final void blurUpward ()
	{
		super.blurUpward();
        if (empty == false && hasCursor &&
				cursor >= 0 && items[cursor] instanceof Focusable)
			((Focusable)items[cursor]).blurUpward();
	}
	
	public final void blurDownward ()
	{
		super.blurDownward();
        if (empty == false && hasCursor &&
				cursor >= 0 && items[cursor] instanceof Focusable)
			((Focusable)items[cursor]).blurDownward();
	}
}
