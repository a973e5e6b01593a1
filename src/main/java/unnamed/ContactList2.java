package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ContactList2 extends BaseScreen implements ContactListener, Listener, ActionListener {
    private static ContactList2 instances[];
    private ContactRow contactRow;
    private CommandMenu primaryActions;
    private CommandMenu secondaryActions;
    private Vector items;
    private SearchField searchField;
    private ScrollView scrollView;
    private ListView list;
    private boolean onlineOnly;
    private boolean showGroups;
    private MenuEntry defaultCommand;
    private MenuEntry currentCommand;
    private boolean busy;
    private boolean refreshPending;

    public static ContactList2 getInstance(int screenId) {
        // One instance per screen id, created on first request; screenId must be within 0 to
        // AppContext.SCREEN_COUNT - 1 or the array access throws.
        if (instances[screenId] == null) {
            instances[screenId] = new ContactList2(screenId);
        }
        return instances[screenId];
    }

    private ContactList2(int number) {
        super(number, new Command2(new MenuEntry(Strings.get(number, Strings.MENU), new MenuCommand(4, number)), null));
        // the entry is created but not kept
        new MenuEntry(Strings.get(Strings.SELECT), new EventTask("Select"));
        this.defaultCommand = new MenuEntry(Strings.get(this.screenId, Strings.DEFAULT_ACTION), new UserAction(this.screenId, 26));
        this.currentCommand = this.defaultCommand;
        this.busy = false;
        this.refreshPending = false;
        this.display.command = this.currentCommand;
        this.contactRow = new ContactRow(number, 3);
        this.contactsView.setItems(new Component[]{this.isTabScreen ? null : AppContext.getInstance().getHomeScreen(), this.contactRow});
        this.scrollView = new ScrollView(number);
        this.scrollView.setText(Strings.get(number, Strings.NO_CONTACTS));
        this.scrollView.setFont(Resources.defaultFont);
        this.scrollView.setAlignment(0);
        this.scrollView.setOffset(0, 0);
        this.scrollView.setWrapping(true);
        this.scrollView.setMargins(4, 4, 4, 4);
        this.emptyStateView.setItems(new Component[]{this.scrollView});
        this.primaryActions = new CommandMenu(number);
        this.secondaryActions = new CommandMenu(number);
        this.list = new ListView(this, new BackgroundPainter(number, 1));
        this.list.setSelectionMode(2);
        this.searchField = new SearchField(number, Settings.getInstance().getInt(number, "usernameCapacity", 64), this);
        this.searchPanel.setBackground(new BackgroundPainter(number, 2));
        this.searchPanel.setItems(new Component[]{this.searchField});
    }

    public final void show() {
        // Marks a refresh as pending, so the next refresh or paint rebuilds the list instead of
        // only updating the action panel.
        this.handleEvent(false);
        this.setFocus(this.contactsView);
        if (Resources.uiMode == 0) {
            ChatManager.getInstance();
            if (ChatManager.getChatCount(this.screenId) > 0) {
                this.contactsView.focusFirst();
            } else {
                this.contactsView.resetSelection();
            }
        } else {
            this.contactsView.resetSelection();
        }
        this.layout.relayout();
    }

    public final void reset() {
        this.items = null;
        this.list.clear();
        ContactList2 contactList2 = this;
        ((TextEditorBase) this.searchField).commitTextNow("");
        contactList2.searchField.resetInput();
    }

    public final Object getSelectedItem() {
        int selectedIndex = this.list.getSelectedIndex();
        // In group mode, emptiness is judged by the roster's contact count rather than by the
        // rows, since group headers alone still fill items.
        boolean empty = this.showGroups ? AppContext.getInstance().getRoster(this.screenId).countContacts(true, true) == 0 : this.getItemCount() == 0;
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

    /**
     * The index must lie within 0 to getItemCount() - 1. The result is true only when a group was
     * toggled; opening a chat, a message or a room still returns false.
     */
    public final boolean openItem(int index) {
        if (this.getItemCount() > 0) {
            Object item = this.items.elementAt(index);
            if (item instanceof Contact2) {
                Contact2 contact = (Contact2) item;
                // The chat limit is enforced only for new chats; a contact with an active chat
                // always gets through to openChat.
                if (!ChatManager.canStartChat(this.screenId) && contact.getActiveChat() == null) {
                    String text;
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    params.put("title", Strings.get(this.screenId, Strings.NOTICE_TITLE));
                    text = Strings.get(this.screenId, Strings.CHAT_LIMIT_TEXT);
                    // 37 is the character code of '%'; only its first occurrence is replaced by
                    // the inserted value.
                    if (text.indexOf(37) != -1) {
                        text = new StringBuffer().append(text.substring(0, text.indexOf(37))).append(Strings.getStatusText(this.screenId, 5, false)).append(text.substring(text.indexOf(37) + 1, text.length())).toString();
                    }
                    params.put("text", text);
                    Dialogs.getInstance().show(this.screenId, 16, true, params);
                    return false;
                }
                if (!ChatManager.canChatWith(contact, this.screenId) && contact.getActiveChat() == null) {
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    params.put("title", Strings.get(this.screenId, Strings.NOTICE_TITLE));
                    params.put("text", Strings.get(this.screenId, Strings.CHAT_UNAVAILABLE_TEXT));
                    Dialogs.getInstance().show(this.screenId, 16, true, params);
                    return false;
                }
                ChatManager chatManager = ChatManager.getInstance();
                ChatManager.getInstance();
                chatManager.openChat(ChatManager.getChat(contact.getId(), this.screenId), this.screenId);
            } else if (item instanceof ContactGroup) {
                ContactGroup summary = (ContactGroup) item;
                // A group toggles only when it holds contacts under the current online-only
                // filter, and refresh(true) rebuilds the rows at once.
                if (summary.getContactCount(this.onlineOnly) > 0) {
                    summary.setEnabled(!summary.isEnabled());
                    this.refresh(true);
                    return true;
                }
            } else if (item instanceof ColorScheme) {
                Hashtable<String, Object> params = new Hashtable<String, Object>();
                params.put("contact", ((ColorScheme) item).getContactId());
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
                    Task.post(task);
                } else {
                    AppContext.getInstance().getProfile(this.screenId).openEntry(room.getId(), false);
                }
            } else {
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
        // Nothing is updated while the list is not part of the layout, as when the empty-state
        // view is shown instead.
        if (this.layout.indexOf(this.list) == -1) {
            return;
        }
        // The selected row fills the primary panel; any other row fills the secondary one.
        CommandMenu actionsPanel = isSelected ? this.primaryActions : this.secondaryActions;
        Object item = this.items.elementAt(index);
        if (item instanceof Contact2) {
            actionsPanel.setContact((Contact2) item, isSelected);
        } else if (item instanceof ContactGroup) {
            actionsPanel.setSummary((ContactGroup) item);
        } else if (item instanceof ColorScheme) {
            actionsPanel.setMessage((ColorScheme) item);
        } else if (item instanceof ContactEntry) {
            actionsPanel.setRoom((ContactEntry) item);
        } else {
            Log.log(new StringBuffer().append("Invalid entry on CL screen ").append(item.toString()).toString(), 2);
        }
    }

    public final void onScreenChanged(Displayable2 previousScreen, boolean restoreFocus, int previousScreenId) {
        int itemCount;
        AppContext.getInstance();
        // Both profile flags are read before the refresh below, so filtering uses the current
        // settings.
        this.onlineOnly = AppContext.getProfile(this.screenId).showsOnlineOnly();
        AppContext.getInstance();
        this.showGroups = AppContext.getProfile(this.screenId).showsGroups();
        if (this.showGroups) {
            AppContext.getInstance();
            itemCount = AppContext.getRoster(this.screenId).countContacts(true, false);
        } else {
            itemCount = this.getItemCount();
        }
        if (AppContext.getInstance().getScreen(this.screenId) instanceof OverlayScreen || AppContext.getInstance().getScreen(this.screenId) instanceof SearchForm || AppContext.getInstance().getScreen(this.screenId) instanceof PopupScreen) {
            Dialogs.getInstance().close(this.screenId, false);
        }
        // && binds tighter than ||: the block runs when restoreFocus is set and the previous id is
        // 0 or 1, or whenever the previous screen is a BaseWidget.
        if (restoreFocus && (previousScreenId == 0 || previousScreenId == 1) || previousScreen instanceof BaseWidget) {
            if (this.contactRow != null) {
                this.contactRow.refreshUnread();
            }
            this.refresh(false);
            ContactStore.get(this.screenId).setActive(false);
            if (!(previousScreen instanceof BaseWidget)) {
                if (this.getFocus() != null && !this.getFocus().equals(this.list)) {
                    if (this.getFocus().equals(this.contactsView)) {
                        ChatManager.getInstance();
                        if (ChatManager.getChatCount(this.screenId) > 0) {
                            this.setFocus(this.contactsView);
                        } else if (this.contactRow.isCarouselOpen()) {
                            this.setFocus(this.contactsView);
                            this.contactsView.resetSelection();
                        } else if (this.items == null || itemCount <= 0) {
                            this.setFocus(this.list);
                        } else {
                            this.setFocus(this.list);
                        }
                    }
                } else if (this.items != null && itemCount > 0) {
                    this.setFocus(this.list);
                } else {
                    this.setFocus(this.contactsView);
                }
            } else {
                ChatManager.getInstance();
                if (ChatManager.getChatCount(this.screenId) < 1 && itemCount > 0) {
                    this.setFocus(this.list);
                } else {
                    ChatManager.getInstance();
                    if (ChatManager.getChatCount(this.screenId) > 0 && itemCount == 0) {
                        this.setFocus(this.contactsView);
                    }
                }
            }
            this.layout.relayout();
        }
        // Grouped as (restoreFocus && id 0) || (id 2 && not transitioning) || id 3 || previous is
        // a BaseWidget.
        if (restoreFocus && previousScreenId == 0 || previousScreenId == 2 && !AppController.getInstance().isTransitioning() || previousScreenId == 3 || previousScreen instanceof BaseWidget) {
            Dialogs.getInstance().resume(this.screenId);
        }
    }

    public final boolean isCurrent() {
        return this.equals(AppController.getInstance().getCurrentScreen());
    }

    public final void refresh(boolean forceRefresh) {
        // The pending flag is consumed before any work, so each handleEvent causes at most one
        // full rebuild.
        boolean refreshPending = this.refreshPending;
        this.refreshPending = false;
        // Without a pending event or a forced refresh, only the action panel is updated for the
        // current selection.
        if (!refreshPending && !forceRefresh) {
            if (this.list.getSelectedIndex() > 0) {
                this.handleItemSelect(this.list.getSelectedIndex(), true);
            }
            return;
        }
        Log.log("********************REFRESHING*********************", 2);
        AppContext.getInstance();
        this.contactRow.bind(AppContext.getRoster(this.screenId).getSummary(), true);
        // The selection is captured by id before items is replaced, because filtering can shift
        // every index.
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
        String text = ((TextEditorBase) this.searchField).getText();
        Log.log("////////////////////// CONTACT-LIST FILTERING //////////////////////", 2);
        boolean wasEmpty = this.getItemCount() == 0;
        AppContext.getInstance();
        this.items = AppContext.getRoster(this.screenId).filter(text, this.onlineOnly, this.showGroups);
        AppContext.getInstance();
        int totalCount = AppContext.getRoster(this.screenId).countContacts(true, false);
        boolean carouselOpen = this.contactRow.isCarouselOpen();
        // With no search text, emptiness follows the whole roster count, so a roster whose
        // contacts are all filtered out still shows the list rather than the empty-state view.
        boolean nothingToShow = text.equals("") ? totalCount == 0 : this.getItemCount() == 0;
        if (!nothingToShow) {
            // The view goes to the top and row 0 first; the restoration step at the end may move
            // the selection back to the earlier item.
            this.list.scrollTo(0);
            this.list.invalidate();
            boolean listFocused = this.list.equals(this.getFocus());
            if (wasEmpty && !listFocused) {
                this.layout.setItems(new Component[]{this.contactsView, this.list, this.searchPanel});
                if (Resources.uiMode == 0) {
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
            if (!((TextEditorBase) this.searchField).isReadOnly()) {
                this.display.command = this.currentCommand;
            }
            this.layout.relayout();
            this.list.setSelectedIndex(0);
        } else {
            boolean contactsVisible = this.contactsView.equals(this.getFocus());
            // An empty result that was already empty while the contact row has focus keeps the
            // current layout and only reasserts focus.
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
                } else if (ContactStore.get(this.screenId).getCount() > 0) {
                    this.setFocus(this.contactsView);
                    ContactStore.get(this.screenId).setFocused(true);
                } else {
                    this.setFocus(this.emptyStateView);
                }
                this.layout.relayout();
            }
            if (!((TextEditorBase) this.searchField).isReadOnly()) {
                this.display.command = this.currentCommand;
            }
            // The message depends on whether a search is active and, if not, whether the roster
            // has any contacts at all.
            if (text.equals("")) {
                if (totalCount == 0) {
                    this.scrollView.setText(new StringBuffer().append(Strings.get(this.screenId, Strings.NO_CONTACTS)).append(".").toString());
                } else {
                    this.scrollView.setText(new StringBuffer().append(Strings.get(this.screenId, Strings.NO_VISIBLE_CONTACTS)).append(".").toString());
                }
            } else {
                this.scrollView.setText(new StringBuffer().append(Strings.get(this.screenId, Strings.NO_SEARCH_RESULTS)).append(".").toString());
            }
            this.scrollView.layout();
            this.primaryActions.setFocused(false);
            this.secondaryActions.setFocused(false);
        }
        // The earlier item is looked up again by id; if it is not found, the selection stays on
        // row 0.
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
                // Without groups there are no group rows to find, so the previous index is reused
                // as it is.
                newIndex = selectedIndex;
            }
            if (newIndex >= 0) {
                this.list.setSelectedIndex(newIndex);
                // The scroll offset is restored only when the item kept its index; otherwise the
                // list scrolls to show the new row.
                if (newIndex == selectedIndex) {
                    this.list.setScrollOffset(scrollOffset);
                }
                this.list.invalidate();
            }
        }
    }

    /**
     * Linear search; returns -1 when nothing matches. Messages match by their contact id, not by
     * an id of their own.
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
            if (item instanceof Contact2 && ((Contact2) item).getId().equals(id) || item instanceof ContactEntry && ((ContactEntry) item).getId().equals(id) || item instanceof ColorScheme && ((ColorScheme) item).getContactId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public final void handleEvent(boolean forceRefresh) {
        Settings.getInstance();
        ContactList2 contactList2 = this;
        // Both branches mark a refresh as pending; only a forced event on the current screen asks
        // the controller to repaint now. Otherwise the rebuild waits for the next paint, which
        // calls refresh(false).
        if (forceRefresh && this.isCurrent()) {
            this.refreshPending = true;
            AppController.getInstance().requestRefresh();
        } else {
            this.refreshPending = true;
            Log.log("****************************** ContactList-EVENT POSTPONED *****************************", 2);
        }
        contactList2.busy = false;
    }

    public final boolean handleKeyPressed(int keyCode) {
        // The search field sees keys first; when it consumes one and rows exist, focus moves to
        // the list so the results can be browsed.
        if (this.searchField.keyPressed(keyCode)) {
            if (this.getItemCount() > 0) {
                this.setFocus(this.list);
                this.layout.relayout();
            }
            return true;
        }
        return super.handleKeyPressed(keyCode);
    }

    public final boolean handleKeyReleased(int keyCode) {
        if (this.searchField.keyReleased(keyCode)) {
            return true;
        }
        return super.handleKeyReleased(keyCode);
    }

    public final void paint(Graphics graphics) {
        // Pending events are applied here, so the rows are rebuilt just before they are drawn.
        this.refresh(false);
        super.paint(graphics);
        // The contact row view is drawn after the base screen so it stays on top.
        this.contactsView.paint(graphics);
    }

    public final void onCommand(Object event) {
        // "Select" is the event given to the EventTask created in the constructor.
        if (event.equals("Select")) {
            // A selection in the contact row takes precedence over the list selection.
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

    public final HomeScreen getMenu() {
        return this.isTabScreen ? null : AppContext.getInstance().getHomeScreen();
    }

    public final DataSource getDisplayItem() {
        return this.isTabScreen ? AppContext.getInstance().getMainScreen().getDataSource() : null;
    }

    /**
     * Walks up from the selected row to the nearest group header; ContactGroup.EMPTY is returned
     * when none lies above it.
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
        instances = new ContactList2[AppContext.SCREEN_COUNT];
    }
}
