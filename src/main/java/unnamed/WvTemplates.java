package unnamed;

/**
 * Storage class for WV xmls templates.
 */
public final class WvTemplates {
    private WvTemplates() {
    }

    /**
     * Current protocol version.
     */
    public static String protocolVersion = "12";

    /**
     * Parser size in KB.
     */
    public static int parserSizeInKB = Settings.getInstance().getInt(
            "parserSizeInKB", 15);

    /**
     * Session templates.
     */
    public static final String[] sessionTemplates = {
            "<WV-CSP-Message xmlns=\"http://www.openmobilealliance.org/DTD/WV-CSP1.2"
            + "\"><Session><SessionDescriptor><SessionType>"
            + "Inband</SessionType><SessionID>", 
            "</SessionID></SessionDescriptor><Transaction><TransactionDescriptor>"
            + "<TransactionMode>Request</TransactionMode><TransactionID>",
            "</TransactionID></TransactionDescriptor><TransactionContent xmlns="
            + "\"http://www.openmobilealliance.org/DTD/WV-TRC1.2"
            + "\">",
            "</TransactionContent></Transaction></Session></WV-CSP-Message>",};

    /**
     * PresenceUpdate template.
     */
    public static final String[] presenceUpdateTemplates = {
            "<UpdatePresence-Request><PresenceSubList xmlns="
            + "\"http://www.openmobilealliance.org/DTD/WV-PA1.2\">",
            "<Alias><Qualifier>T</Qualifier><PresenceValue>",
            "</PresenceValue></Alias>",
            "<ContactInfo><ContainedvCard>",
            "</ContainedvCard></ContactInfo></PresenceSubList></UpdatePresence-Request>",};

    /**
     * GetPresence template.
     */
    public static final String[] getPresenceTemplates = {
            "<GetPresence-Request><User><UserID>", "</UserID></User>"
            + "<PresenceSubList xmlns=\"http://www.openmobilealliance.org/DTD/WV-PA1.2"
            + "\">"
            + "<ContactInfo/><Alias/><StatusContent/></PresenceSubList>"
            + "</GetPresence-Request>",};

    /**
     * Separator character.
     */
    public static char delimiter = '\u0002';
}
