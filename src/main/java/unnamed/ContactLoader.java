package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

/**
 * Static helper that reads the device phone book through the PIM API; it has no instances.
 */
public final class ContactLoader {
	
	private ContactLoader() {
	}
	
	/**
	 * Returns a Vector of String[2] {display text, number}, one element per readable number. Only
	 * the first contact list is read, and contacts with no readable number are left out.
	 */
	public static Vector loadContacts() {
		Contact nokiaContact;
		Vector nokiaContacts = new Vector();
		
		PIMList pimList = null;
		
		// Obtain a PIM instance - this is a singleton
		PIM pim = PIM.getInstance();

		try {
			// Find out if a Contact List is available
			String[] listNames;
			// Only the first list name is used. With no contact list, pimList stays null and an
			// empty Vector is returned.
			if ((listNames = pim.listPIMLists(PIM.CONTACT_LIST)).length> 0) {
				// pick the one in listNames[0], which is the default Contact List
				pimList = (ContactList)pim.openPIMList(PIM.CONTACT_LIST,
						PIM.READ_WRITE, listNames[0]);
			}

			// Proceed if a contact list is found and the TEL field is
			// supported
			if (pimList != null && pimList.isSupportedField(Contact.TEL)) {
				// Fetch the contacts
				Enumeration items = pimList.items();
				Vector FR_contactItems = new Vector();
				while (items.hasMoreElements()) {
					FR_contactItems.addElement((Contact) items.nextElement());
				}

				// The PIM contacts have been loaded
				// Populate the arrays with the contact against TEL value
				if (FR_contactItems.size() > 0) {
					int[] supportedTelAttributes = pimList.getSupportedAttributes(Contact.TEL);
					int count, telValues;
					for (int i = 0; i < FR_contactItems.size(); i++) {
						nokiaContact = (Contact) FR_contactItems.elementAt(i);
						telValues = nokiaContact.countValues(Contact.TEL);
						
						// Store the telephone values
						Vector labels = new Vector();
						Vector values = new Vector();
						for (int j = 0; j < telValues; j++) {
							String attributeLabel = "";
							int attribute = nokiaContact.getAttributes(Contact.TEL, j);
							
							// Get label (WORK, HOME, etc.)
							for (int k = 0; k < supportedTelAttributes.length; k++) {
								// A label is looked up only for attributes the list reports as
								// supported. Any other attribute keeps the empty label.
								if (attribute == supportedTelAttributes[k]) {
									attributeLabel = pimList.getAttributeLabel(attribute);
									break;
								}
							}
							
							// An unlabeled number takes its value index as the label, e.g. the
							// third TEL value becomes "2".
							if (attributeLabel == null || attributeLabel.length()== 0) {
								attributeLabel = String.valueOf(j);
							}
								
							// Catch everything: some stored numbers cannot be read on some devices
							try {
								String number;
								// Number and label are added together so that labels and values
								// stay index-aligned. Null numbers are skipped.
								if ((number = nokiaContact.getString(Contact.TEL, j)) != null) {
									values.addElement(number);
									labels.addElement(attributeLabel);
								}
							}
							catch(Throwable t) {
								Log.log("exception at PIM manager while trying to get the TEL field", 5);	
							}
						}
						
						// Take only those with TEL
						if (values.size()>= 1) {
							// Store the names
							String first = "", last = "", nick = "";
							if (pimList.isSupportedField(Contact.NAME)) {
								count = nokiaContact.countValues(Contact.NAME);
								for (int j = 0; j < count; j++) {
									try {
										String[] name;
										if ((name = nokiaContact.getStringArray(Contact.NAME, j)) != null) {
											// Index 0 is the family name, index 1 the given name.
											if (name.length> 1 && name[1] != null) {
												first = name[1];
											}
											if (name.length> 0 && name[0] != null) {
												last = name[0];
											}
											// Stops at the first NAME value that gives a first or
											// a last part.
											if (first.length() != 0 || last.length() != 0) {
												break;
											}
										}
									}
									catch(Throwable t) {
										Log.log("exception at PIM manager while trying to get the NAME field", 5);	
									}
								}
							}

							// If the NAME field gave nothing, fall back to the formatted name
							if (first.length() == 0 && last.length() == 0) {
								if (pimList.isSupportedField(Contact.FORMATTED_NAME)) {
									count = nokiaContact.countValues(Contact.FORMATTED_NAME);
									for (int j = 0; j < count; j++) {
										try {
											String formattedName;
											if ((formattedName = nokiaContact.getString(Contact.FORMATTED_NAME,j)) != null && formattedName.length()> 0) {
												if (first.length() == 0) {
													first = formattedName;
												} else if (last.length() == 0) {
													last = formattedName;
												}
											}
										}
										catch(Throwable t) {
											Log.log("exception at PIM manager while trying to get the FORMATTED NAME field", 5);	
										}
									}
								}
							}

							if (pimList.isSupportedField(Contact.NICKNAME)) {
								count = nokiaContact.countValues(Contact.NICKNAME);
								for (int j = 0; j < count; j++) {
									String toAppend = "";
									try {
										toAppend = nokiaContact.getString(Contact.NICKNAME, j);
									}
									catch(Throwable t) {
										Log.log("exception at PIM manager while trying to get the NICKNAME field", 5);	
									}
									// Nickname values are joined with no separator.
									nick += toAppend ;
								}
							}

							// Prefer the name over the nickname
							if (first.length() > 0 || last.length()> 0) {
								// With only one name part, the result has a leading or trailing
								// space, e.g. "Ann ".
								nick = first + " " + last;
							}

							// With one number the entry text is the name, or the number when there
							// is no name. With several numbers each entry gets its label, e.g.
							// "Ann Lee (HOME)".
							if (values.size() == 1) {
								// A single number: one entry with the name
								nokiaContacts.addElement(new String[] {nick.length() == 0 ? (String) values.elementAt(0) : nick, (String) values.elementAt(0),});
							} else {
								// Add multiple entries for the same person (with the same name and different numbers)
								for (int j = 0; j < values.size(); j++) {
									nokiaContacts.addElement(new String[] {
										(nick.length() == 0 ? (String) values.elementAt(j) : nick) + " (" + (String) labels.elementAt(j) + ")",
										(String) values.elementAt(j),});
								}
							}
						}
					}
				}
			}
		}
		catch(Throwable t) {
			// Any failure is only logged. Entries gathered before it are still returned.
			Log.log("exception at PIM manager", 5);	
		}
		finally {
			// The contact list is closed on every path.
			try {
				if (pimList != null) {
					pimList.close();
				}
			}
			catch(Throwable t) {
				Log.log("exception at PIM manager while closing the contact list", 5);	
			}
		}
			
		return nokiaContacts;
	}
}
