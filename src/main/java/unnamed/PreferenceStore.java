package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Store contract only. What the int results, flags and defaults mean is up to each implementation.
 */
public interface PreferenceStore {
	void bindAccount(CommunityController controller);
	int getSettingAt(int index);
	String getKeyAt(int index);
	int login(String userName, String password, int presence, boolean savePassword);
	int getTotalCount();
	int getFlagOrdinal(boolean flag);
	boolean hasOptionAt(int index, boolean checkFlag);
	int findMatchingIndex(String[] array, String[] array2, String key);
	int getPairOption(String name, String key);
	int getOptionIndex(String name);
	int getBoolIndexEnabled(String name, boolean defaultVal);
	int requestProperties(String userId, boolean own);
	int getBoolIndexAlt(String name, boolean defaultVal);
	int createRoom(String name, String topic);
	int answerAuthorization(String userId, boolean accept);
	int getNamedValue(int index, String prefix);
	int getCombinedIndex(String name, String defaultVal);
	int updateProfile(String firstName, String lastName, String displayName);

	int addGroup(String name);
	int addContact(String userId, String nickName, String listId);
	int requestItem(String name);
	int requestUpdate();
	int findInVector(Vector vector, boolean flag);
	int countContacts(boolean flag1, boolean flag2);
	Vector filter(String name, boolean nested, boolean flag2);
	Vector getJoinedRooms();
	Vector listEntries();
	int getRevision();
	Contact2 getItemByKey(String name);
	Contact2 getOwnContact();
	String getChatAlias();
	ChatEntry getGroupByKey(String name);

	boolean isBlocked(String key);
	StoredMessage getRecordAt(int index);
	String getProfileName();
	boolean hasContact(String key);
	boolean isKeyEmpty(String key);
	void removeContact(String key);
	void clearAll();
	boolean supportsPictures();
	void setItemState(String name, boolean enabled);
	/**
	 * start and length are long, so stream positions past the int range can be passed.
	 */
	void storeStream(String key, InputStream is, long start, String name, String type, long length);
	int getLengthOf(String key);
	boolean isDirty();
	boolean isLoaded();

	int addContactSync(String userId, String nickName, String listId);
	ContactEntry getRecordByKey(String key);
	ChatRoom getRecordOpt(String key, boolean flag);
	Vector listRecords();
	void removeRecord(String key);
	void commit();
	Vector listPending();
	boolean isPendingContact(String key);
	void setBoolValue(String key, boolean value);
	void removeAccount(String key);
	void setRawBytes(byte[] bytes);
	byte[] getRawBytes();
	boolean hasRoom(String key);
	boolean sendMessage(String userId, String text);
	boolean hasPendingSend();
	void sendNow(String userId, boolean all);
	void updateReadState(int readCount);
	void clearUnread(String userId);
	Hashtable getBlockList();
	int renameContact(String userId, String nickName);
	int joinRoom(String roomKey, String alias);
	int leaveRoom(String roomKey);
	int inviteToRoom(String roomKey, String userId);
	int answerInvitation(String roomKey, boolean accept);
}
