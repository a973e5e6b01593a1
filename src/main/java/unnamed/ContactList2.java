/*
 * Runs one contact-list screen per account: a header panel (home screen, own contact row, contact
 * store), a ListView of rows filtered from the account's store by the search field, and a search
 * panel, with an empty-state panel swapped in for the rows when there are none. handleEvent only
 * marks a rebuild as pending, and paint calls refresh on every repaint, so each pending request is
 * applied once, just before drawing. refresh re-filters the rows, rearranges the panels, moves
 * focus and tries to restore the earlier selection by id. openItem, handleItemSelect and
 * findItemIndex all dispatch on the row's runtime type: Contact2, ContactGroup, ColorScheme or
 * ContactEntry. Key presses reach the search field before the base screen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ContactList2 extends BaseScreen implements ContactListener, Listener, ActionListener {
    /**
     * Sized once, from AppContext.accountCount, in the static initializer at the end of the class,
     * and filled lazily by getInstance.
     */
    private static ContactList2 instances[];
    private ContactRow contactRow;
    private CommandMenu primaryActions;
    private CommandMenu secondaryActions;
    /**
     * Rows now shown, replaced on each full refresh; null before the first one and after reset.
     * ListView indices are used directly as indices into this vector, so the two must stay in
     * step.
     */
    private Vector items;
    private SearchField searchField;
    private RichTextView emptyText;
    private ListView list;
    /**
     * Set in onScreenChanged from the community's show-offline setting; passed to the store filter
     * and to ContactGroup.getCount.
     */
    private boolean onlineOnly;
    /**
     * Group mode, set in onScreenChanged; it changes how emptiness is judged, how selection is
     * restored and whether group headers are remembered.
     */
    private boolean showGroups;
    private MenuEntry defaultCommand;
    /**
     * Reinstalled as the right soft-key entry by each full refresh, unless the search field is
     * read-only.
     */
    private MenuEntry currentCommand;
    private boolean busy;
    /**
     * Set by handleEvent and cleared at the start of refresh; without it, and without forcing,
     * refresh only re-syncs the actions panel.
     */
    private boolean refreshPending;
    /** The account strip, the own contact and the open conversations, above the rows. */
    private final ItemList contactsView = new ItemList(new BackgroundPainter(this.screenId, 2));
    /** Shown instead of the rows when there are none. */
    private final ItemList emptyStateView = new ItemList(new BackgroundPainter(this.screenId, 1));
    /**
     * Holds only the search field and is always placed last in the layout.
     */
    private final ItemList searchPanel = new ItemList(new BackgroundPainter(this.screenId, 2));
    /** The screen's column of panels; the rows fill what the others leave. */
    private final Component layout = this.content;

    {
        // An instance initializer runs after the field initializers and before the constructor
        // body, so the flags are set before setItems is called on these panels.
        contactsView.autoHeight = true;
        emptyStateView.autoHeight = true;
        searchPanel.autoHeight = true;
    }

    public static ContactList2 getInstance(int screenId) {
        // One instance per screen id, created on first request; screenId must be within 0 to
        // AppContext.accountCount - 1 or the array access throws.
        if (instances[screenId] == null) {
            instances[screenId] = new ContactList2(screenId);
        }
        return instances[screenId];
    }

    private ContactList2(int id) {
        // The command line starts with the account menu entry and no second entry; the right entry
        // is assigned from currentCommand a few lines below.
        super(id, new Command2(new MenuEntry(Strings.get(id, Strings.MENU), new MenuCommand(4, id)), null));
        // the entry is created but not kept
        new MenuEntry(Strings.get(Strings.SELECT), new EventTask("Select"));
        this.defaultCommand = new MenuEntry(Strings.get(this.screenId, Strings.DEFAULT_ACTION), new UserAction(this.screenId, 26));
        this.currentCommand = this.defaultCommand;
        this.busy = false;
        this.refreshPending = false;
        this.commandLine.rightEntry = this.currentCommand;
        this.contactRow = new ContactRow(id, 3);
        // This ContactStore instance is the same per-id object that onScreenChanged deactivates
        // and that refresh focuses when it holds entries.
        this.contactsView.setItems(new Component[]{AppContext.getInstance().getHomeScreen(), this.contactRow, ContactStore.getInstance(id)});
        this.emptyText = new RichTextView(id);
        this.emptyText.setText(Strings.get(id, Strings.NO_CONTACTS));
        this.emptyText.setFont(StyleManager.defaultFont);
        this.emptyText.setTextColor(0);
        this.emptyText.setAlignment(0, 0);
        this.emptyText.setWrapping(true);
        this.emptyText.setPadding(4, 4, 4, 4);
        this.emptyStateView.setItems(new Component[]{this.emptyText});
        this.primaryActions = new CommandMenu(id);
        this.secondaryActions = new CommandMenu(id);
        // The screen itself, which implements Listener, is handed to the list.
        this.list = new ListView(this, new BackgroundPainter(id, 1));
        this.list.setSelectionMode(2);
        this.setContent(this.list);
        // Capacity comes from the "usernameCapacity" setting for this account and falls back to
        // 64.
        this.searchField = new SearchField(id, Settings.getInstance().getInt(id, "usernameCapacity", 64), this);
        this.searchPanel.setScroller(new BackgroundPainter(id, 2));
        this.searchPanel.setItems(new Component[]{this.searchField});
    }

    public final void show() {
        // Passing false only marks a rebuild as pending, so the next paint re-filters the rows.
        this.handleEvent(false);
        this.setFocus(this.contactsView);
        // On platform type 0 with at least one open chat, the header entry given by
        // getNextIndex(0) is preselected; in every other case nothing in the header is selected.
        if (StyleManager.platformType == 0) {
            if (ChatManager.getChatCount(this.screenId) > 0) {
                this.contactsView.setSelectedIndex(this.contactsView.getNextIndex(0));
            } else {
                this.contactsView.setSelectedIndex(-1);
            }
        } else {
            this.contactsView.setSelectedIndex(-1);
        }
        this.layout.relayout();
    }

    public final void reset() {
        // With items null, getItemCount reports 0, so the next refresh sees the list as previously
        // empty.
        this.items = null;
        this.list.clear();
        this.searchField.commitTextNow("");
        this.searchField.resetInput();
    }

    public final Object getSelectedItem() {
        int selectedIndex = this.list.getSelectedIndex();
        // In group mode emptiness is taken from the store's contact count rather than from the
        // rows, because group header rows can remain when no contacts do.
        boolean empty = this.showGroups ? AppContext.getStore(this.screenId).countContacts(true, true) == 0 : this.getItemCount() == 0;
        // An index outside the rows yields null; for example, a selected index of 5 with 3 rows.
        if (!empty && selectedIndex >= 0 && selectedIndex < this.getItemCount()) {
            return this.items.elementAt(selectedIndex);
        }
        return null;
    }

    public final int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    public final boolean openItem(int index) {
        // The index itself is not checked against the row count, only that some rows exist.
        if (this.getItemCount() > 0) {
            Object item = this.items.elementAt(index);
            if (item instanceof Contact2) {
                Contact2 contact = (Contact2) item;
                // Both notices below are skipped when the contact already has a conversation, so
                // existing chats can always be reopened.
                if (!ChatManager.canStartChat(this.screenId) && contact.getConversation() == null) {
                    String text;
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    params.put("title", Strings.get(this.screenId, Strings.NOTICE_TITLE));
                    text = Strings.get(this.screenId, Strings.CHAT_LIMIT_TEXT);
                    // 37 is the character code of '%': the first percent sign in the text is
                    // replaced by a status text. For example, "Limit % reached" becomes "Limit " +
                    // status + " reached"; any later percent signs stay as they are.
                    if (text.indexOf(37) != -1) {
                        text = new StringBuffer().append(text.substring(0, text.indexOf(37))).append(Strings.getStatusText(this.screenId, 5, false)).append(text.substring(text.indexOf(37) + 1, text.length())).toString();
                    }
                    params.put("text", text);
                    Dialogs.getInstance().show(this.screenId, 16, true, params);
                    return false;
                }
                if (!ChatManager.canSendTo(contact, this.screenId) && contact.getConversation() == null) {
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    params.put("title", Strings.get(this.screenId, Strings.NOTICE_TITLE));
                    params.put("text", Strings.get(this.screenId, Strings.CHAT_UNAVAILABLE_TEXT));
                    Dialogs.getInstance().show(this.screenId, 16, true, params);
                    return false;
                }
                ChatManager.getInstance().openChat(contact, this.screenId);
            } else if (item instanceof ContactGroup) {
                ContactGroup group = (ContactGroup) item;
                // Only groups with members under the current online filter can be toggled;
                // refresh(true) then rebuilds at once, so the group's rows appear or vanish right
                // away.
                if (group.getCount(!this.onlineOnly) > 0) {
                    group.setEnabled(!group.isEnabled());
                    this.refresh(true);
                    // This is the only path that returns true; opening a chat, a room or a system
                    // entry still returns false.
                    return true;
                }
            } else if (item instanceof ColorScheme) {
                Hashtable<String, Object> params = new Hashtable<String, Object>();
                params.put("contact", ((ColorScheme) item).getSender());
                ScreenTask task = new ScreenTask(this.screenId, 15, params);
                // With no delay the task runs on the calling thread, unlike the room task below,
                // which goes through Task.post.
                task.setDelay(0);
                task.run();
            } else if (item instanceof ContactEntry) {
                ContactEntry room = (ContactEntry) item;
                if (!room.isJoined()) {
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    params.put("ID", room.getId());
                    ScreenTask task = new ScreenTask(this.screenId, 36, params);
                    // A room not yet joined is posted as a task; a joined room is opened directly
                    // through the community.
                    Task.post(task);
                } else {
                    AppContext.getCommunity(this.screenId).openEntry(room.getId(), false);
                }
            } else {
                // Rows of any other type are logged and otherwise ignored.
                Log.log(new StringBuffer().append("Invalid entry on CL screen ").append(item.toString()).toString(), 2);
            }
        }
        return false;
    }

    public final Component getPrimaryActions() {
        return this.primaryActions;
    }

    public final Component getSecondaryActions() {
        return this.secondaryActions;
    }

    public final void handleItemSelect(int index, boolean isSelected) {
        // Does nothing while the list is not in the layout, i.e. while the empty-state view has
        // replaced it.
        if (this.layout.indexOf(this.list) == -1) {
            return;
        }
        // isSelected picks the primary panel; otherwise the secondary panel is filled from the
        // same row.
        CommandMenu actionsPanel = isSelected ? this.primaryActions : this.secondaryActions;
        Object item = this.items.elementAt(index);
        if (item instanceof Contact2) {
            actionsPanel.setContact((Contact2) item, isSelected);
        } else if (item instanceof ContactGroup) {
            actionsPanel.setGroup((ContactGroup) item);
        } else if (item instanceof ColorScheme) {
            actionsPanel.setSystemMessage((ColorScheme) item);
        } else if (item instanceof ContactEntry) {
            actionsPanel.setRoom((ContactEntry) item);
        } else {
            Log.log(new StringBuffer().append("Invalid entry on CL screen ").append(item.toString()).toString(), 2);
        }
    }

    public final void onScreenChanged(Displayable2 previousScreen, boolean active, int changeType) {
        int itemCount;
        // These are read first so that the refresh below filters with the current settings.
        this.onlineOnly = !AppContext.getCommunity(this.screenId).isShowOffline();
        this.showGroups = AppContext.getCommunity(this.screenId).supportsGroupMode();
        if (this.showGroups) {
            itemCount = AppContext.getStore(this.screenId).countContacts(true, false);
        } else {
            itemCount = this.getItemCount();
        }
        // A dialog is closed when this account's current screen is an overlay, search form or
        // popup.
        if (AppContext.getScreen(this.screenId) instanceof OverlayScreen || AppContext.getScreen(this.screenId) instanceof SearchForm || AppContext.getScreen(this.screenId) instanceof PopupScreen) {
            Dialogs.getInstance().close(this.screenId);
        }
        // && binds tighter than ||: the block runs when active is set and the change type is
        // 0 or 1, or whenever the previous screen is a BaseWidget.
        if (active && (changeType == 0 || changeType == 1) || previousScreen instanceof BaseWidget) {
            if (this.contactRow != null) {
                this.contactRow.refreshUnread();
            }
            // Without forcing, this rebuilds only if an event left a refresh pending.
            this.refresh(false);
            ContactStore.getInstance(this.screenId).setActive(false);
            if (!(previousScreen instanceof BaseWidget)) {
                if (this.getFocused() != null && !this.getFocused().equals(this.list)) {
                    // When focus was on the header, it stays there while chats are open or the
                    // carousel is open (the latter also clearing the header selection); otherwise
                    // focus moves to the list.
                    if (this.getFocused().equals(this.contactsView)) {
                        if (ChatManager.getChatCount(this.screenId) > 0) {
                            this.setFocus(this.contactsView);
                        } else if (this.contactRow.isCarouselOpen()) {
                            this.setFocus(this.contactsView);
                            this.contactsView.setSelectedIndex(-1);
                        } else if (this.items == null || itemCount <= 0) {
                            this.setFocus(this.list);
                        } else {
                            this.setFocus(this.list);
                        }
                    }
                } else if (this.items != null && itemCount > 0) {
                    // With no focus or with the list focused, the list keeps focus only when there
                    // are rows; otherwise the header takes it.
                    this.setFocus(this.list);
                } else {
                    this.setFocus(this.contactsView);
                }
            } else {
                // Coming back from a BaseWidget, the list takes focus when no chats are open and
                // rows exist, the header when chats are open and no rows exist; otherwise focus is
                // left as it was.
                if (ChatManager.getChatCount(this.screenId) < 1 && itemCount > 0) {
                    this.setFocus(this.list);
                } else {
                    if (ChatManager.getChatCount(this.screenId) > 0 && itemCount == 0) {
                        this.setFocus(this.contactsView);
                    }
                }
            }
            this.layout.relayout();
        }
        // Grouped as (active && type 0) || (type 2 && not transitioning) || type 3 || previous is
        // a BaseWidget.
        if (active && changeType == 0 || changeType == 2 && !AppController.getInstance().hasPopup() || changeType == 3 || previousScreen instanceof BaseWidget) {
            // Dialogs for this account are resumed.
            Dialogs.getInstance().resume(this.screenId);
        }
    }

    public final boolean isCurrent() {
        return this.equals(AppController.getInstance().getCurrentScreen());
    }

    public final void refresh(boolean forceRefresh) {
        // The flag is copied and cleared before any work, so each pending request causes one full
        // rebuild.
        boolean refreshPending = this.refreshPending;
        this.refreshPending = false;
        if (!refreshPending && !forceRefresh) {
            // Cheap path: only refreshes the primary actions panel for the current row.
            if (this.list.getSelectedIndex() >= 0) {
                this.handleItemSelect(this.list.getSelectedIndex(), true);
            }
            return;
        }
        Log.log("********************REFRESHING*********************", 2);
        this.contactRow.bind(AppContext.getStore(this.screenId).getOwnContact(), true);
        // The selection is captured by id before the rows are replaced, since old indices become
        // meaningless after filtering.
        Object selectedItem = this.getSelectedItem();
        String selectedId = null;
        String parentGroupId = null;
        boolean groupSelected = false;
        int selectedIndex = -1;
        int scrollOffset = 0;
        if (selectedItem != null) {
            selectedIndex = this.list.getSelectedIndex();
            scrollOffset = this.list.getScrollOffset();
            if (groupSelected = selectedItem instanceof ContactGroup) {
                selectedId = ((ContactGroup) selectedItem).getId();
            } else if (selectedItem instanceof Contact2) {
                selectedId = ((Contact2) selectedItem).getId();
                if (this.showGroups) {
                    // remember the group header above the selected contact
                    for (int i = selectedIndex - 1; i >= 0; --i) {
                        if (!(this.items.elementAt(i) instanceof ContactGroup)) {
                            continue;
                        }
                        parentGroupId = ((ContactGroup) this.items.elementAt(i)).getId();
                        break;
                    }
                }
            }
        }
        String text = this.searchField.getText();
        Log.log("////////////////////// CONTACT-LIST FILTERING //////////////////////", 2);
        boolean wasEmpty = this.getItemCount() == 0;
        // The store builds the new rows from the search text, the online filter and group mode.
        this.items = AppContext.getStore(this.screenId).filter(text, this.onlineOnly, this.showGroups);
        int totalCount = AppContext.getStore(this.screenId).countContacts(true, false);
        boolean carouselOpen = this.contactRow.isCarouselOpen();
        // With no search text, an empty roster shows the empty-state view even when group rows
        // are left; so does a list without rows, e.g. when every contact is offline and hidden.
        boolean nothingToShow = text.equals("") && totalCount == 0 || this.getItemCount() == 0;
        if (!nothingToShow) {
            // The list is scrolled to the top and row 0 selected below; a restored selection
            // further down overrides both.
            this.list.scrollTo(0);
            this.list.invalidate();
            boolean listFocused = this.list.equals(this.getFocused());
            // Coming from the empty state with focus outside the list, platform type 0 keeps the
            // header focused while other platforms move to the list.
            if (wasEmpty && !listFocused) {
                this.layout.setItems(new Component[]{this.contactsView, this.list, this.searchPanel});
                if (StyleManager.platformType == 0) {
                    this.setFocus(this.contactsView);
                    this.contactRow.setCarouselOpen(carouselOpen);
                } else {
                    this.setFocus(this.list);
                }
            } else {
                this.layout.setItems(new Component[]{this.contactsView, this.list, this.searchPanel});
                if (listFocused) {
                    this.setFocus(this.list);
                } else {
                    this.setFocus(this.contactsView);
                    this.contactRow.setCarouselOpen(carouselOpen);
                }
            }
            if (!this.searchField.isReadOnly()) {
                this.commandLine.rightEntry = this.currentCommand;
            }
            this.layout.relayout();
            this.list.setSelectedIndex(0);
        } else {
            boolean contactsVisible = this.contactsView.equals(this.getFocused());
            // Still empty with the header focused: the layout is left unchanged and only the focus
            // and carousel state are reapplied.
            if (wasEmpty && contactsVisible) {
                this.setFocus(this.contactsView);
                this.contactsView.setFocused(contactsVisible);
                this.contactRow.setCarouselOpen(carouselOpen);
            } else {
                this.layout.setItems(new Component[]{this.contactsView, this.emptyStateView, this.searchPanel});
                if (contactsVisible) {
                    this.setFocus(this.contactsView);
                    this.contactsView.setFocused(contactsVisible);
                    this.contactRow.setCarouselOpen(carouselOpen);
                } else if (ContactStore.getInstance(this.screenId).getCount() > 0) {
                    this.setFocus(this.contactsView);
                    ContactStore.getInstance(this.screenId).setFocused(true);
                } else {
                    this.setFocus(this.emptyStateView);
                }
                this.layout.relayout();
            }
            if (!this.searchField.isReadOnly()) {
                this.commandLine.rightEntry = this.currentCommand;
            }
            // The message depends on why nothing shows: an empty roster, hidden contacts, or a
            // search with no matches; each gets a trailing period.
            if (text.equals("")) {
                if (totalCount == 0) {
                    this.emptyText.setText(new StringBuffer().append(Strings.get(this.screenId, Strings.NO_CONTACTS)).append(".").toString());
                } else {
                    this.emptyText.setText(new StringBuffer().append(Strings.get(this.screenId, Strings.NO_VISIBLE_CONTACTS)).append(".").toString());
                }
            } else {
                this.emptyText.setText(new StringBuffer().append(Strings.get(this.screenId, Strings.NO_SEARCH_RESULTS)).append(".").toString());
            }
            this.emptyText.layout();
            // With no rows, neither actions panel keeps focus.
            this.primaryActions.setFocused(false);
            this.secondaryActions.setFocused(false);
        }
        // Restores the selection by id. Example: contact x at row 4 under group g at row 2; if x
        // is gone after filtering, findItemIndex(x) gives -1 and group g is selected instead.
        if (this.getItemCount() > 0 && selectedId != null) {
            int newIndex;
            if (this.showGroups) {
                if (groupSelected) {
                    newIndex = this.findItemIndex(selectedId, true);
                } else if ((newIndex = this.findItemIndex(selectedId, false)) < 0 && parentGroupId != null) {
                    newIndex = this.findItemIndex(parentGroupId, true);
                }
            } else if (!groupSelected) {
                newIndex = this.findItemIndex(selectedId, false);
            } else {
                // A group selected outside group mode keeps its old index position.
                newIndex = selectedIndex;
            }
            if (newIndex >= 0) {
                this.list.setSelectedIndex(newIndex);
                // The scroll offset is restored only when the row stayed at the same index;
                // otherwise the list stays scrolled to the top.
                if (newIndex == selectedIndex) {
                    this.list.setScrollOffset(scrollOffset);
                }
                this.list.invalidate();
            }
        }
    }

    /**
     * Linear search returning the first match, or -1. Group lookups match only ContactGroup ids;
     * other lookups match contact ids, room ids or a ColorScheme's sender.
     */
    private int findItemIndex(String id, boolean isGroup) {
        int count = this.getItemCount();
        for (int i = 0; i < count; ++i) {
            Object item = this.items.elementAt(i);
            if (isGroup) {
                if (item instanceof ContactGroup && ((ContactGroup) item).getId().equals(id)) {
                    return i;
                }
                continue;
            }
            if (item instanceof Contact2 && ((Contact2) item).getId().equals(id) || item instanceof ContactEntry && ((ContactEntry) item).getId().equals(id) || item instanceof ColorScheme && ((ColorScheme) item).getSender().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public final void handleEvent(boolean forceRefresh) {
        // Both branches mark a rebuild as pending; only a forced event on the current screen asks
        // the controller to refresh right away, while any other event waits for the next paint.
        if (forceRefresh && this.isCurrent()) {
            this.refreshPending = true;
            AppController.getInstance().refresh();
        } else {
            this.refreshPending = true;
            Log.log("****************************** ContactList-EVENT POSTPONED *****************************", 2);
        }
        this.busy = false;
    }

    public final boolean handleKeyPressed(int keyCode) {
        // When the search field consumes a key and rows exist, focus moves to the list.
        if (this.searchField.keyPressed(keyCode)) {
            if (this.getItemCount() > 0) {
                this.setFocus(this.list);
                this.layout.relayout();
            }
            return true;
        }
        return super.handleKeyPressed(keyCode);
    }

    /** A held digit gives the digit in the filter field. */
    public final boolean handleKeyRepeated(int keyCode) {
        if (this.searchField.handleKeyRepeated(keyCode)) {
            // A held key consumed by the search field forces a rebuild.
            this.handleEvent(true);
            return true;
        }
        return super.handleKeyRepeated(keyCode);
    }

    public final boolean handleKeyReleased(int keyCode) {
        // Keys the search field does not consume on release are reported as unhandled.
        if (this.searchField.keyReleased(keyCode)) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics graphics) {
        // Any pending rebuild is applied before drawing, so the frame always shows the current
        // rows.
        this.refresh(false);
        // the panels need not reach the soft keys: the page is filled first
        graphics.setColor(StyleManager.getColor(this.screenId, 0));
        // Fills from the top of the screen down to the command line.
        graphics.fillRect(0, 0, StyleManager.screenWidth, Command2.cmdlineY);
        super.paint(graphics);
        // The header is drawn after the base screen, so it lies on top of it.
        this.contactsView.paint(graphics);
    }

    public final void onCommand(Object event) {
        // "Select" events, such as the one an EventTask without a listener delivers to the active
        // screen, go to the header row's selection first and to the selected list row otherwise.
        if (event.equals("Select")) {
            if (this.contactRow.hasSelection()) {
                this.contactRow.openSelection();
            } else {
                int selectedIndex = this.list.getSelectedIndex();
                if (selectedIndex >= 0 && this.getItemCount() > 0) {
                    this.openItem(selectedIndex);
                }
            }
        }
    }

    /**
     * Returns the id of the nearest group header above the selected row, or ContactGroup.EMPTY
     * when there is none, the top row is selected or nothing is selected.
     */
    public final String getGroupName() {
        String groupName = ContactGroup.EMPTY;
        for (int i = this.list.getSelectedIndex() - 1; i >= 0; --i) {
            if (!(this.items.elementAt(i) instanceof ContactGroup)) {
                continue;
            }
            groupName = ((ContactGroup) this.items.elementAt(i)).getId();
            break;
        }
        return groupName;
    }

    static {
        // Sized once, when the class is loaded.
        instances = new ContactList2[AppContext.accountCount];
    }
}
