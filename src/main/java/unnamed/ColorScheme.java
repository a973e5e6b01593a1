package unnamed;

/**
 * A system message shown as a row of the contact list.
 */
public interface ColorScheme {

    /** The contact the message comes from. */
    public String getSender();

    public String getText();
}
