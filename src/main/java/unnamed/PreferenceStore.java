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
	int getEntryCount();
	String getKeyAt(int index);
	int getIntOption(String name, String key, int defaultVal, boolean someFlag);
	int getTotalCount();
	int getFlagOrdinal(boolean flag);
	boolean hasOptionAt(int index, boolean checkFlag);
	int getTripleOption(String name, String key, String defaultVal);
	int findMatchingIndex(String[] array, String[] array2, String key);
	int getPairOption(String name, String key);
	int getOptionIndex(String name);
	int getBoolIndexEnabled(String name, boolean defaultVal);
	int getBoolIndexDisabled(String name, boolean defaultVal);
	int getBoolIndexAlt(String name, boolean defaultVal);
	int getStringPairIndex(String name, String defaultVal);
	int getDisabledIndex(String name, boolean defaultVal);
	int getHiddenIndex(String name, boolean defaultVal);
	int findInTable(Hashtable map, String key);
	int getNamedValue(int index, String prefix);
	int getStringValue(String key);
	int getCombinedIndex(String name, String defaultVal);
	int getAltPairIndex(String name, String defaultVal);
	int findIndexIn(String[] array, String name);
	int getTripleIndex(String name, String key, String key2);

	int getPairIndexE(String name, String key);
	int getIndexFor(String name);
	int getTripleIndexC(String name, String key, String key2);
	int getPairIndexF(String name, String key);
	int getIndexForD(String name);
	int getBoolFlagB(boolean flag);
	int getCurrentIndex();
	int findInVector(Vector vector, boolean flag);
	int getIndexE(String name);
	int getBoolFlagC(boolean flag);
	int getDualFlags(boolean flag1, boolean flag2);
	Vector listOptions(String name, boolean nested, boolean flag2);
	Vector listAllKeys();
	Vector listEntries();
	int getRevision();
	Vector listValues();
	int getSize2();
	Contact2 getItemByKey(String name);
	Contact2 getCurrentItem();
	String getActiveName();
	ChatEntry getGroupByKey(String name);

	boolean hasKey(String key);
	ContactGroup getDefaultGroup();
	ContactGroup getGroupByName(String name);
	ContactGroup getSelectedGroup();
	ContactGroup getGroupById(String id);
	String[] getAllKeys();
	StoredMessage getRecordAt(int index);
	String getProfileName();
	boolean isKeySet(String key);
	boolean isKeyEmpty(String key);
	void removeKey(String key);
	void clearKey(String key);
	void clearAll();
	void resetKey(String key);
	void setIntValue(String key, int value);
	Vector listFiltered(boolean flag);
	int getSaveCount();
	boolean isEnabled();
	void setEnabled(boolean enabled);
	/**
	 * start and length are long, so stream positions past the int range can be passed.
	 */
	void storeStream(String key, InputStream is, long start, String name, String type, long length);
	int getLengthOf(String key);
	boolean isDirty();
	boolean isLoaded();
	byte getStatusByte();

	int getTripleIndexD(String name, String key, String key2);
	ContactEntry getRecordByKey(String key);
	ContactEntry getRecordOpt(String key, boolean flag);
	Vector listRecords();
	void removeRecord(String key);
	int findIndexOfArray(String[] array, String key);
	void commit();
	int getTripleIndexE(String name, String key, String key2);
	void setKeys(String[] keys);
	Vector listPending();
	boolean hasRecord(String key);
	void reload();
	Vector listAll();
	void setBoolValue(String key, boolean value);
	void removeAccount(String key);
	String[] getAllValues();
	void setRawBytes(byte[] bytes);
	byte[] getRawBytes();
	int getVersion();
	void renameKey(String key);
}
