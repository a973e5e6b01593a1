/*
 * Declares the operations of a store bound to a CommunityController, covering contacts, lists,
 * rooms, messages, pictures and the session. Most requests are keyed by plain strings (user ids,
 * list ids, room keys) and return an int. Queries return raw Vector or Hashtable collections,
 * single records, or a byte array. The interface holds no state and fixes no call order.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public interface PreferenceStore {
	/**
	 * The only member that takes a CommunityController; every other member works on ids, strings,
	 * numbers, collections, a stream or a byte array.
	 */
	void bindAccount(CommunityController controller);
	int getSettingAt(int index);
	String getKeyAt(int index);
	int login(String userName, String password, int presence, boolean savePassword);
	int getTotalCount();
	int logout(boolean flag);
	boolean settleRequest(int requestId, boolean done);
	/**
	 * userIds and nickNames are two separate arrays passed side by side with one shared listId;
	 * nothing here requires them to have the same length.
	 */
	int addContacts(String[] userIds, String[] nickNames, String listId);
	int removeFromList(String userId, String listId);
	int removeFromLists(String userId);
	int block(String userId, boolean alsoRemove);
	int requestProperties(String userId, boolean own);
	int unblock(String userId, boolean alsoAdd);
	int createRoom(String name, String topic);
	int answerAuthorization(String userId, boolean accept);
	int setOwnStatus(int status, String statusText);
	int sendLink(String link, String userId);
	int searchUsers(String firstName, String lastName, String displayName);

	int addGroup(String name);
	int addContact(String userId, String nickName, String listId);
	int createPrivateRoom(String ownId);
	int requestRoomList();
	int findInVector(Vector vector, boolean flag);
	int countContacts(boolean flag1, boolean flag2);
	/**
	 * Returns a raw Vector, so callers must cast each element; this interface does not fix the
	 * element type.
	 */
	Vector filter(String text, boolean onlineOnly, boolean showGroups);
	Vector getJoinedRooms();
	Vector getSearchResults();
	int getSearchKind();
	Contact2 getItemByKey(String id);
	Contact2 getOwnContact();
	String getChatAlias();
	ChatEntry getThread(String key);

	boolean isBlocked(String key);
	StoredMessage getRecordAt(int index);
	String getDefaultList();
	boolean hasContact(String key);
	boolean hasNoAvatar(String userId);
	void removeContact(String key);
	void clearAll();
	boolean supportsPictures();
	void publishAlias(String alias, boolean enabled);
	/**
	 * timestamp and length are long, so values past the int range can be passed.
	 */
	void uploadPicture(String fileName, InputStream stream, long timestamp, String mimeType, String userId, long length);
	int download(String url);
	boolean isLoggingIn();
	boolean isLoaded();

	/**
	 * Same parameter list and return type as addContact.
	 */
	int addContactSync(String userId, String nickName, String listId);
	ContactEntry findRoom(String key);
	ChatRoom getRoom(String key, boolean create);
	Vector getRooms();
	void removeChat(String key);
	void commit();
	Vector getInvitations();
	boolean isPendingContact(String key);
	void rejectAuthorization(String userId, boolean block);
	void dropAuthorizationRequest(String userId);
	/**
	 * Takes a raw byte array, the counterpart of getOwnAvatar; whether it is copied depends on the
	 * implementation.
	 */
	void setOwnAvatar(byte[] avatar);
	byte[] getOwnAvatar();
	boolean hasRoom(String key);
	boolean sendMessage(String userId, String text);
	boolean hasPendingSend();
	void sendNow(String userId, boolean all);
	void updateReadState(int readCount);
	void clearUnread(String userId);
	/**
	 * Raw Hashtable: this interface types neither the keys nor the values.
	 */
	Hashtable getBlockList();
	int renameContact(String userId, String nickName);
	int joinRoom(String roomKey, String alias);
	int leaveRoom(String roomKey);
	int inviteToRoom(String roomKey, String userId);
	int answerInvitation(String roomKey, boolean accept);
}
