/*
 * Parses an account's "emoticons" setting, a comma-separated list whose entries are a code, then
 * one or more texts separated by spaces. Codes and text strings are kept in parallel arrays, and
 * each text is inserted into a trie that maps it to its code. Lookups search the trie for a text
 * range, and the image is loaded as code + ".png" for the account. One set is cached per account
 * and built on first request.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class EmoticonSet {
	private Trie trie = new Trie();
	private String[] values;
	private String[] codes;
	private int accountIndex;
	
	/**
	 * One cached set per account. accountIndex must be below accountCount.
	 */
	private static EmoticonSet[] instances = new EmoticonSet[AppContext.accountCount];
	
	private EmoticonSet(int accountIndex) {
		this.accountIndex = accountIndex;
		parseEmoticons();
		buildIndex();
	}

	/**
	 * Example entry "smile :) :-)" gives code "smile" and value ":) :-)". Each entry must contain
	 * a space, or substring(0, -1) throws.
	 */
	private Hashtable parseEmoticons() {
		Hashtable emoticons = new Hashtable();
		
		String s = Settings.getInstance().getString(accountIndex, "emoticons", "");
		
		int noEmoticons = StringUtil.countTokens(s, ',');
		values = new String[noEmoticons];
		codes = new String[noEmoticons];
		
		for (int i = 0; i < noEmoticons; i++) {
			// Tokens are counted from 1, hence i+1.
			String current = StringUtil.getToken(s, ',', i+1);
			String key = current.substring(0, current.indexOf(" "));
			String value = current.substring(current.indexOf(" ")+1);
			emoticons.put(key, value);
			codes[i] = key;
			values[i] = value;
		}
		return emoticons;
	}
	
	public static EmoticonSet getInstance(int accountIndex) {
		if (instances[accountIndex] == null) instances[accountIndex] = new EmoticonSet(accountIndex);
		return instances[accountIndex];
	}
	
	private void buildIndex() {
		Vector labels = new Vector();
		for (int i = 0, n = codes.length; i < n; i++) {
			String code = codes[i];
			String rest = values[i];
			// Example: ":) :-)" gives label ":)" (x=2) and rest ":-)"; then x=3 equals the length,
			// gives ":-)" and empties rest.
			while (rest.length() > 0) {
				int x;
				if ((x = rest.indexOf(' ')) == -1) x= rest.length();
				String label = rest.substring(0, x).trim();
				labels.addElement(label);
				try { trie.insert(label, code); }
				catch (Exception e) {
					e.printStackTrace();
					Log.log("Inserting an object failed", 2);
				}
				// When the space is the last character, rest becomes empty instead of substring
				// past the end.
				if (x < rest.length()-1) rest = rest.substring(x+1);
				else rest = "";
			}
		}
		// Compacted once, after every label is inserted.
		trie.compact();
		labels.removeAllElements();
	}

	public final boolean isEmoticon(String text, int start, int end) {
		// The trie keeps a position between calls, so it is reset to 0 before each search.
		trie.position = 0;
		try {
			if (trie.find(text, start, end) == null) return false;
			else return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.log("isEmoticon() failed on text: "+text.substring(start, end), 2);
			return false;
		}
	}

	public final Image getEmoticonImage(String text, int start, int end) {
		trie.position = 0;
		try {
			Object o;
			if ((o = trie.find(text, start, end)) == null) return null;
			else return getImage((String) o);
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.log("isEmoticon() failed on text: "+text.substring(start, end), 2);
			return null;
		}
	}

	public final String[] getCodes() {
		return codes;
	}

	/**
	 * Takes the first text of each entry, e.g. ":)" from ":) :-)".
	 */
	public final String[] getTexts() {
		String[] texts = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			if (values[i].indexOf(" ") == -1) texts[i] = values[i];
			else {
				texts[i] = values[i].substring(0, values[i].indexOf(" "));
			}
		}
		return texts;
	}

	
	public final Image getImage(String key) {
		// Loads the account's image named after the code.
		return StyleManager.loadAccountImage(accountIndex, key+".png");
	}
	
	public static Image getPicImage(boolean selected) {
		// Both come from the default images, called with flag true.
		if (selected) return StyleManager.loadDefaultImage("C_pic_selected.png", true);
		else return StyleManager.loadDefaultImage("C_pic.png", true);
	}
}
