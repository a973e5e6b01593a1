package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The open chats of each account (the conversations the bar shows), their unread counts, the rules
 * for starting and sending, and what happens when a message arrives. The message threads
 * (ChatEntry) belong to the account's session, which creates one per contact or room key
 * (getThread) and appends the messages; rooms and invitations are the session's records
 * (findRoom).
 */
public final class ChatManager {
    private static ChatManager instance;
    /** Account id (Integer) to the Vector of its open chats, oldest first. */
    private static final Hashtable openChats = new Hashtable();
    /** Account id (Integer) to the contacts met in chats that are not in the roster, by key. */
    private static final Hashtable strangers = new Hashtable();

    private ChatManager() {
    }

    public static ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    private static Vector chats(int id) {
        Vector v = (Vector) openChats.get(new Integer(id));
        if (v == null) {
            v = new Vector();
            openChats.put(new Integer(id), v);
        }
        return v;
    }

    private static PreferenceStore session(int id) {
        return AppContext.getStore(id);
    }

    /** The key of the contact or room a chat is with. */
    private static String keyOf(ChatEntry chat) {
        return (String) chat.getParts().elementAt(1);
    }

    /** A copy of the open chats of the account, as ChatEntry. */
    public static Vector getChatContacts(int id) {
        Vector copy = new Vector();
        Vector v = chats(id);
        for (int i = 0; i < v.size(); i++) {
            copy.addElement(v.elementAt(i));
        }
        return copy;
    }

    public static int getChatCount(int id) {
        return chats(id).size();
    }

    /** The unread messages of all open chats. */
    public static int getUnreadCount(int id) {
        int count = 0;
        Vector v = chats(id);
        for (int i = 0; i < v.size(); i++) {
            count += ((ChatEntry) v.elementAt(i)).getUnreadCount();
        }
        return count;
    }

    /** The open chat with the contact or room key, or null. */
    public static ChatEntry getChat(int id, String key) {
        Vector v = chats(id);
        for (int i = 0; i < v.size(); i++) {
            ChatEntry chat = (ChatEntry) v.elementAt(i);
            if (StringUtil.isSameUser(keyOf(chat), key, id)) {
                return chat;
            }
        }
        return null;
    }

    public static boolean hasConversation(Contact2 contact, int id) {
        return getChat(id, contact.getId()) != null;
    }

    /**
     * The contact with the key: the roster's, else the one kept for a chat with someone outside
     * the roster, made on first use.
     */
    public static Contact2 getContact(String key, int id) {
        Contact2 contact = session(id).getItemByKey(key);
        if (contact != null) {
            return contact;
        }
        Hashtable known = (Hashtable) strangers.get(new Integer(id));
        if (known == null) {
            known = new Hashtable();
            strangers.put(new Integer(id), known);
        }
        contact = (Contact2) known.get(key);
        if (contact == null) {
            contact = new Contact2();
            contact.id = key;
            // presence unknown: shown offline, as the session's strangers
            contact.status = 2;
            known.put(key, contact);
        }
        return contact;
    }

    /**
     * Whether chats are barred: true while the own status is Invisible (5), unless the contact
     * already has an open chat.
     */
    public static boolean isChatBarred(int id, Contact2 contact) {
        if (contact != null && contact.getConversation() != null) {
            return false;
        }
        Contact2 self = session(id).getOwnContact();
        return self != null && self.getStatus() == 5;
    }

    /** Whether new chats may be started, which the own status Invisible forbids. */
    public static boolean canStartChat(int id) {
        return !isChatBarred(id, null);
    }

    /** Messages go to online contacts, and to offline ones only with "enableSendingToOffline". */
    public static boolean canSendTo(Contact2 contact, int id) {
        return contact.isVisible() || Settings.getInstance().getBoolean(id, "enableSendingToOffline", false);
    }

    public static boolean canSendPicture(int id, Contact2 contact) {
        return Settings.getInstance().getBoolean(id, "enableSendIMPicture", false) && isOnline(id)
                && !contact.isBlocked() && canSendTo(contact, id);
    }

    /**
     * Whether messages can be sent: the session is signed in, and the own status is not Invisible
     * unless "enableSendingWhenInvisible".
     */
    public static boolean isOnline(int id) {
        if (!AppContext.getCommunity(id).isConnected()) {
            return false;
        }
        return !isChatBarred(id, null) || Settings.getInstance().getBoolean(id, "enableSendingWhenInvisible", true);
    }

    /** Whether rooms can be used: signed in and chats not barred. */
    public static boolean isChatAvailable(int id) {
        return AppContext.getCommunity(id).isConnected() && canStartChat(id);
    }

    /** Opens the chat with the key in the account's bar, if it is not open yet. */
    private static ChatEntry open(int id, String key) {
        ChatEntry chat = getChat(id, key);
        if (chat == null) {
            chat = session(id).getThread(key);
            chats(id).addElement(chat);
            ContactStore.getInstance(id).setChanged(true);
        }
        getContact(key, id).conversation = chat;
        return chat;
    }

    /** Opens the chat with the contact and shows its conversation. */
    public void openChat(Contact2 contact, int id) {
        open(id, contact.getId());
        contact.conversation = getChat(id, contact.getId());
        // a conversation switched from the bar is replaced, not stacked
        if (AppContext.getScreen(id) instanceof ConversationScreen) {
            AppContext.getInstance().removeScreen(id);
        }
        Hashtable params = new Hashtable();
        params.put("contact", contact);
        new ScreenTask(id, 6, params).run();
        ContactList2.getInstance(id).handleEvent(false);
    }

    /** Ends the chat with the contact: it leaves the bar and its messages are dropped. */
    public void closeChat(int id, Contact2 contact) {
        ChatEntry chat = getChat(id, contact.getId());
        if (chat != null) {
            chats(id).removeElement(chat);
            session(id).removeChat(keyOf(chat));
            getContact(keyOf(chat), id).conversation = null;
        }
        contact.conversation = null;
        ContactStore.getInstance(id).setChanged(true);
        ContactList2.getInstance(id).handleEvent(true);
    }

    /** The contact with the key left the roster: its chat ends. */
    public static void deleteItem(int id, String key) {
        if (getChat(id, key) != null) {
            getInstance().closeChat(id, getContact(key, id));
        }
    }

    /**
     * A message was added to the session's chat with the key (a contact's or an own one). The chat
     * opens in the bar; a contact's message counts as unread unless its conversation is on screen,
     * and is announced by the message sound (the volume level may make it a vibration), or by a
     * vibration when it is the nudge text.
     */
    public void storeMessage(String key, int id) {
        ChatEntry chat = open(id, key);
        StoredMessage last = chat.messages.isEmpty() ? null : (StoredMessage) chat.messages.lastElement();
        boolean incoming = last != null && last.isRead();
        BaseScreen current = AppController.getInstance().getCurrentScreen();
        Displayable2 screen = AppContext.getScreen(id);
        boolean inView = screen instanceof ConversationScreen
                && StringUtil.isSameUser(((ConversationScreen) screen).getContact().getId(), key, id);
        if (incoming && !(inView && screen == current)) {
            chat.unreadCount++;
        }
        if (inView) {
            ((ConversationScreen) screen).setPendingRefresh(true);
        }
        ContactStore.getInstance(id).setChanged(true);
        ContactList2.getInstance(id).handleEvent(true);
        AppController.getInstance().refresh();
        if (incoming) {
            CommunityController community = AppContext.getCommunity(id);
            if (community.isVibrateOnNudge() && community.getNudgePattern().equals(last.getText())) {
                SoundPlayer.vibrate(1000);
            } else if (community.isNotifyOnMessage() && (!inView || screen != current || community.isAudibleAlerts())) {
                SoundPlayer.getInstance().playDefaultSound();
            }
        }
    }

    /** Marks every message of every account as read. */
    public void reset() {
        for (Enumeration e = openChats.keys(); e.hasMoreElements();) {
            int id = ((Integer) e.nextElement()).intValue();
            Vector v = chats(id);
            for (int i = 0; i < v.size(); i++) {
                ((ChatEntry) v.elementAt(i)).unreadCount = 0;
            }
            ContactStore.getInstance(id).setChanged(true);
            ContactList2.getInstance(id).handleEvent(true);
        }
    }

    /** The room or invitation with the key. */
    public ContactEntry getEntry(String key, int id) {
        return session(id).findRoom(key);
    }

    /** The invitation to the room; its getInfo() is the invitation's note. */
    public ContactEntry getInvitation(String roomKey, int id) {
        return session(id).findRoom(roomKey);
    }

    /** The room was closed or left: its messages are dropped and the list shows it again. */
    public static void closeRoom(int id, String key) {
        ChatEntry chat = getChat(id, key);
        if (chat != null) {
            chats(id).removeElement(chat);
        }
        ContactEntry room = session(id).findRoom(key);
        if (room instanceof ChatRoom) {
            ((ChatRoom) room).setJoined(false);
        }
        session(id).removeChat(key);
        ContactStore.getInstance(id).setChanged(true);
        ContactList2.getInstance(id).handleEvent(true);
    }

    /** The answer of the room alias prompt: {"roomKey", "alias"}; joins the room. */
    public void updateChat(int id, Hashtable params) {
        setRoomAlias(id, (String) params.get("roomKey"), (String) params.get("alias"));
    }

    /** Joins the room under the alias; the join is the account's pending request. */
    public void setRoomAlias(int id, String key, String alias) {
        AppContext.getCommunity(id).setPendingIndex(session(id).joinRoom(key, alias));
    }
}
