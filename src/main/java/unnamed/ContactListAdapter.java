/*
 * Presents a ListDataSource as a ListModel, adding one last item labelled "Contact List" that
 * opens screen 5 for the active community. Icons are loaded once and shared; the extra item uses
 * the last icon pair.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ContactListAdapter implements ListModel {
	
	private ListDataSource model;
	private SelectionHandler handler;
	private static Image[] icons;
	private boolean showLabel;
	
	public ContactListAdapter(ListDataSource lm, boolean onTop) {
		model = lm;
		showLabel = true;

		if (icons == null) {
			// Icons come in selected/unselected pairs; getIcon picks the last pair for the extra
			// item.
			icons = new Image[] {
				StyleManager.loadImage("Lat_nav_unread_chat_02.png"), 
				StyleManager.loadImage("Lat_nav_unread_chat_01.png"),
				StyleManager.loadImage("Lat_nav_open_chat_02.png"), 
				StyleManager.loadImage("Lat_nav_open_chat_01.png"), 
				StyleManager.loadImage("Lat_nav_BL_02.png"), 
				StyleManager.loadImage("Lat_nav_BL_01.png")
			};
		}
	}

	public final void setView(SelectionHandler handler) {
		this.handler = handler;
	}

	public final int getItemCount() {
		// One more than the source for the trailing Contact List item.
		return model.size() + 1;
	}
	
	public final boolean selectItem(int index) {
		// The trailing item is at index size(); any other index goes to the source.
		if (index == model.size()) {
			AppContext.getInstance().open(AppContext.getActiveId(), 5);
			AppContext.getInstance().transition(1);
			return true;
		} else return model.select(index);
	}

	public final void onNotify(Object note) { }

	public final void refresh() {
		model.reload();
		// setView must have been called before refresh.
		handler.setSelectedIndex(model.getSelectedIndex());
	}

	public final void onShow() { }
	
	public final boolean canLoadMore() {
		// More can be loaded while the source is incomplete.
		if (!model.isComplete()) return true;
		else return false;
	}

	public final int getFlags() {
		// showLabel is always true here, so this returns 1|4|8 = 13.
		return (showLabel?1:0) | 4 | 8;
	}
	
	public final Image getIcon(int index, boolean selected) {
		// Selected gives length-2, unselected length-1.
		if (index == model.size())
			return icons[icons.length- 2+(selected ? 0 : 1)];
		return icons[model.getIconIndex(index, selected)];
	}

	public final int getItemWidth() {
		return 40;
	}

	public final int getItemHeight() {
		return 52;
	}

	public final String getLabel(int index) {
		if (index == model.size()) return "Contact List";
		else return model.getTitle(index);
	}
}
