/*
 * Supplies the action list shown for one contact in one account. setContact rebuilds the items
 * through MenuCommand.getContactItems; getIcon chooses an image from each item's id, while
 * getLabel asks MenuCommand by row index. The view set by setView receives selection resets, so it
 * must be set before refresh, or before setContact switches to a different user.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ContactItemModel implements ListModel {
    private int accountId;
    /**
     * Id of the contact last passed to setContact, used to tell whether a new contact is a
     * different user.
     */
    private String lastId;
    private Vector items;
    private Contact2 currentContact;
    private SelectionHandler listener;

    public ContactItemModel(int accountId) {
        items = new Vector();
        this.accountId = accountId;
    }

    public final void setView(SelectionHandler listener) {
        this.listener = listener;
    }

    public final int getItemCount() {
        return items.size();
    }

    public final boolean selectItem(int index) {
        // Each element is a ButtonPanel; the row's result is whatever its activate call returns.
        return ((ButtonPanel) items.elementAt(index)).activate();
    }

    public final void setContact(Object contact) {
        if (contact == null)
            return;
        if (lastId != null) {
            // The list jumps back to the first row only when the user changes, so refreshing the
            // same contact keeps the cursor where it was.
            if (!StringUtil.isSameUser(lastId, ((Contact2) contact).getId(), accountId)) {
                listener.setSelectedIndex(0);
            }
        }
        currentContact = (Contact2) contact;
        lastId = currentContact.getId();
        // The whole item list is replaced, so indexes from the previous contact no longer apply.
        items = MenuCommand.getContactItems(accountId, (Contact2) contact);
    }

    public final void refresh() {
        listener.setSelectedIndex(0);
    }

    public final void clear() {
    }

    public final boolean isSelectable() {
        return true;
    }

    public final int getFlags() {
        return 3;
    }

    public final Image getIcon(int index, boolean isFocused) {
        // Ids not listed below keep an empty base name.
        String imageName = "";
        ButtonPanel item = (ButtonPanel) items.elementAt(index);
        switch (item.getId()) {
            case 10:
                imageName = "CM_contact_start_chat";
                break;
            case 17:
                imageName = "CM_Me_available";
                break;
            case 13:
                imageName = "CM_contact_info";
                break;
            case 7:
                imageName = "CM_contact_block";
                break;
            case 6:
                imageName = "CM_contact_delete";
                break;
            case 8:
                imageName = "CM_contact_block";
                break;
            case 9:
                imageName = "CM_contact_delete";
                break;
            case 33:
                imageName = "CM_Me_busy";
                break;
        }
        // The suffix marks focus: id 10 while focused loads "CM_contact_start_chat_02.png",
        // unfocused "CM_contact_start_chat_01.png".
        return StyleManager.loadImage(new StringBuffer().append(imageName).append(isFocused ? "_02" : "_01").append(".png")
                .toString());
    }

    public final int getItemWidth() {
        return 24;
    }

    public final int getItemHeight() {
        return 28;
    }

    public final String getLabel(int index) {
        // The label is looked up by row index, whereas the icon is looked up by the item's id.
        return MenuCommand.getContactItemLabel(accountId, index);
    }

}
