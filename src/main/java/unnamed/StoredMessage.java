package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A text message that can be written to and read from data streams.
 */
public final class StoredMessage implements ColorScheme, CommunityListener
{
	// Message sender
	private String sender;

	// Text if applicable
	private String text;

	// Subject if applicable
	private String subject;

	// Source name of the message (if any)
	private String sourceName;

	// Timestamp of receipt or sending
	private long timestamp;

	// Whether or not the message has been read
	private boolean read;

	// Message type
	private int type;

	// Whether the message is still unsent; cleared by consumeUnsent()
	private boolean unsent;

	// Whether the message should cause flagging
	private boolean flagged;

	// Message ID (the message counter value).
	private int id;

    // Whether it is marked deleted
	private boolean deleted = false;
	
	// A message payload
	private Object payload;
	
	// Attachments to the message
	private Vector attachments;
	
	// Position of the message, -1 if not set
	private int position = -1;
	
	// Counter used to assign message IDs
	private static int idCounter = 0;

	/**
	 * IDs run 1 to 10000, then 0, then start again at 1, so they differ only within 10001
	 * consecutive messages.
	 */
	private static int nextId()
	{
		idCounter++;
		if (idCounter > 10000)
		{
			idCounter = 0;
		}
		return idCounter;
	}

	/**
	 * Constructor for class StoredMessage.
	 * Create an uninitialized message with all default settings.
	 */
	public StoredMessage()
	{
		id = nextId();
		sender = "";
		text = "";
		subject = "";
		sourceName = "";
		timestamp = 0;
		read = false;
		type = 0;
		unsent = true;
		flagged = false;
		payload = null;
		attachments = null;
	}

	/**
	 * Constructor for class StoredMessage.
	 * @param sender Name of the sender for the message
	 * @param text Text content of the message.  May be null.
	 * @param subject Subject content of the message.  May be null.
	 * @param timestamp Time of receipt/sending of the message
	 * @param read Whether the message has been read
	 * @param type Type of the message
	 * @param unsent Whether the message is still unsent
	 * @param payload A protocol specific object attached to the message
	 */
	public StoredMessage(String sender, String text, String subject, long timestamp, boolean read, int type, boolean unsent, Object payload)
	{
		this.sender = sender;
		// A null text or subject stays null until write() replaces it with an empty string.
		this.text = text;
		this.subject = subject;
		this.timestamp = timestamp;
		this.read = read;
		this.type = type;
		this.id = nextId();
		this.flagged = false;
		this.unsent = unsent;
		this.payload = payload;
	}

	/**
	 * Check if two TextMessages are the same.
	 * @param other Other StoredMessage to compare with
	 * @return True if other and this text messages represent the same StoredMessage i.e. have same TEXT
	 */
	public final boolean equals(Object other)
	{
		boolean same = false;

		if (other instanceof StoredMessage)
		{
			// Two messages with the same text are equal whatever their sender, time or id.
			same = (this.text == null ? ((StoredMessage)other).text == null : this.text.equals(((StoredMessage)other).text));
		}
		return same;
	}

	/**
	 * Flag this message as deleted
	 */
	public final void markDeleted() 
	{
		this.deleted = true;
	}
	
	/**
	 * @return True if message has been marked for deletion
	 */
	public final boolean isDeleted()
	{
		return this.deleted;
	}
	
	/**
	 * Sets the sender name
	 * @param sender New sender name for the message
	 * @return True if sender value is valid and was set, false otherwise
	 */
	public final boolean setSender(String sender)
	{
		boolean result = false;

		// A null sender throws NullPointerException; an empty one leaves the sender unchanged and
		// returns false.
		if (sender.length() > 0)
		{
			this.sender = sender;
			result = true;
		}
		return result;
	}

	/**
	 * Return the sender name for the message
	 * @return Sender name for the message
	 */
	public final String getSender()
	{
		return sender;
	}

	/**
	 * Sets the text content for the message
	 * @param text Text of the message
	 * @return True if text value is valid and was set, false otherwise
	 */
	public final boolean setText(String text)
	{
		boolean result = false;

		// Unlike setSender, null or empty text clears the text to "" and still returns false.
		if ((text != null) && (text.length() > 0))
		{
			this.text = text;
			result = true;
		}
		else
		{
			this.text = "";
		}

		return result;
	}
	
	/**
	 * Gets the text for the underlying message
	 */
	public final String getText()
	{
		return this.text;
	}

	/**
	 * Gets the subject for the underlying message
	 */
	public final String getSubject()
	{
		return this.subject;
	}
	/**
	 * Gets the source name for the message
	 * @return Source name
	 */
	public final String getSourceName()
	{
		return sourceName;
	}
	
	/**
	 * Sets the source name for the message
	 * @return True if sourceName value is valid and was set, false otherwise
	 */
	public final boolean setSourceName(String sourceName)
	{
		boolean result = false;
		// Same rule as setSender: empty leaves the value unchanged and returns false.
		if (sourceName.length() > 0)
		{
			this.sourceName = sourceName;
			result = true;
		}
		return result;
	}

	
	/**
	 * Sets the timestamp for the message
	 * @param timestamp Timestamp of the message
	 * @return true since any long value is acceptable
	 */
	public final boolean setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
		return true;
	}

	/**
	 * Return the timestamp for the message
	 * @return Timestamp for the message
	 */
	public final long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Sets the read/unread status for the message
	 * @param read True if message has been read, false otherwise
	 * @return Always returns true.
	 */
	public final boolean setRead(boolean read)
	{
		this.read = read;
		return true;
	}

	/**
	 * Return the message's read status
	 * @return True if message has been read, false otherwise
	 */
	public final boolean isRead()
	{
		return read;
	}

	/**
	 * Return the message's type
	 * @return Type of the message
	 */
	public final int getType()
	{
		return type;
	}

	/**
	 * Sets the type for the message
	 * @param type type code for the message
	 * @return True if type value is valid, false otherwise
	 */
	public final boolean setType(int type)
	{
		boolean result = false;
		// Accepts 1 to 1023 only, so the default type 0 cannot be set again through here.
		if ((type > 0) && (type < 1024))
		{
			this.type = type;
			result = true;
		}
		return result;
	}

	/**
	 * Return this messages unique id
	 * @return Integer message ID.
	 */
	public final int getId()
	{
		return id;
	}
	
	/**
	 * Returns the unsent state of the message and sets the underlying value to false
	 * @return true if message was unsent and now is considered sent
	 */
	public final boolean consumeUnsent()
	{
		// Returns true only on the first call after the message was created unsent or read back as
		// unsent.
		boolean wasUnsent = unsent;
		unsent = false;
		return wasUnsent;
	}
	/**
	 * The current unsent state of the message
	 * @return unsent state of the message
	 */
	public final boolean isUnsent()
	{
		return unsent;
	}

	/**
	 * Indicates whether the message should cause flagging
	 */
	public final boolean isFlagged()
	{
		return flagged;
	}
	/**
	 * Set whether the message should cause flagging
	 * @param flag Indicates whether message should cause flag
	 * @return Always returns true.
	 */
	public final boolean setFlagged(boolean flag)
	{
		this.flagged = flag;
		return true;
	}

	/**
	 *  A protocol specific object attached to the message
	 */
	public final Object getPayload()
	{
		return this.payload;
	}
	
	/**
	 *  Set a protocol specific payload
	 */
	public final boolean setPayload(Object payload)
	{
		this.payload = payload;
		return true;
	}
	
	/**
	 * Gets the attachments for the message
	 * @return Vector of attachments.
	 */
	public final Vector getAttachments() 
	{
		return attachments;
	}
	
	/**
	 * Sets the attachments for the message
	 * @param attachments Vector of attachments.
	 * @return true if value was set.
	 */
	public final boolean setAttachments(Vector attachments)
	{
		this.attachments = attachments;
		return true;
	}
	
	/**
	 * Writes the state of the StoredMessage to an output stream 
	 */
	public final void write(DataOutputStream dos) throws IOException
	{
		// Fix nulls
		if (this.sender == null)
		{
			this.sender = "";
		}
		if (this.text  == null)
		{
			this.text = "";
		}
		
		if (this.subject==null)
		{
			this.subject = "";
		}
		
		if (this.sourceName==null)
		{
			this.sourceName = "";
		}
		
		// writeUTF throws on null, hence the replacements above; each string must also encode to
		// at most 65535 bytes or a UTFDataFormatException is thrown.
		dos.writeUTF(sender);
		dos.writeUTF(text);
		dos.writeUTF(subject);
		dos.writeUTF(sourceName);
		dos.writeLong(timestamp);
		dos.writeBoolean(read);
		dos.writeInt(type);
		dos.writeBoolean(unsent);
		dos.writeBoolean(flagged);
		dos.writeInt(id);
		// Payload, attachments and position are not written, so read() leaves them as they were.
		dos.writeBoolean(deleted);
	}

	/**
	 * Read the state of the StoredMessage from an input stream 
	 */
	public final void read(DataInputStream dis) throws IOException
	{
		// Fields are read in exactly the order write() emits them; changing the order on one side
		// breaks stored data.
		this.sender = dis.readUTF();
		this.text = dis.readUTF();
		this.subject = dis.readUTF();
		this.sourceName = dis.readUTF();
		this.timestamp = dis.readLong();
		this.read = dis.readBoolean();
		this.type = dis.readInt();
		this.unsent = dis.readBoolean();
		this.flagged = dis.readBoolean();
		// Restores the stored id without advancing idCounter, so a later new message can be given
		// the same id.
		this.id = dis.readInt();
		this.deleted = dis.readBoolean();
	}

	/**
	 * Text messages have no record store of their own.
	 */
	public final String getRecordName()
	{
		return null;
	}

	public final void clear()
	{
	}

	/**
	 * Returns the type name used for this message.
	 */
	public final String getKey()
	{
		return "TextMessage" + TimeUtil.versionStamp();
	}

	/**
	 * Reads the state of this message from the stream.
	 * @return Always returns true.
	 */
	public final boolean tryRead(DataInputStream dis) throws IOException
	{
		this.read(dis);
		return true;
	}

	/**
	 * Stores this message's position.
	 * @param position Position of the message
	 */
	public final void setPosition(int position)
	{
		this.position = position;
	}
	
	/**
	 * The message's position, -1 if not set.
	 */
	public final int getPosition()
	{
		return position;
	}
}
