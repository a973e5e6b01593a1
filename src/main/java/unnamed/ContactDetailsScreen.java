/*
 * Builds a read-only details view of one contact for one account: name, id, optional public and
 * secondary ids, mobile number, status, status text, client-type icon and avatar. The constructor
 * picks the title (own, known or stranger) and the header, but leaves the body empty and marks a
 * build as due through setActive(false). onScreenChanged and setActive call populate, which builds
 * the rows only when refreshPending is set or force is true, and clears the flag. The OK command
 * resumes the account's dialogs, posts a user action and, when no chat with the contact is open,
 * removes the contact's properties from the community.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The body is built lazily in populate; refreshPending marks a build as due, not as
 * done.
 */
public final class ContactDetailsScreen extends BaseScreen
    implements ToggleItem, ActionListener {

    /**
     * Set by setActive whenever it does not build at once; populate reads it and clears it.
     */
    private boolean refreshPending = false;
    private Contact2 contact;
    private String avatarFile;
    /**
     * True when the contact is the account's own contact; populate then leaves out the client-type
     * icon.
     */
    private boolean self;
    /** The account of the screen (its screenId). */
    private final int accountId = screenId;

    /**
     * Views for the body rows, assigned by populate; the optional pairs (public id, secondary id,
     * mobile number, status text) are only assigned when their data is present.
     */
    private RichTextView nameLabel, nameValue,
                         publicIdLabel, publicIdValue,
                         secondaryLabel, secondaryValue,
                         statusLabel,
                         msisdnLabel, msisdnValue,
                         idLabel, idValue,
                         statusTextLabel, statusTextValue;

    public ContactDetailsScreen(int accountId, Contact2 contact,
                                String avatarFile) {
        // The details command carries the tag "OK", which is the tag onCommand checks.
        super(accountId, new Command2(
                new MenuEntry(Strings.get(accountId, Strings.DETAILS_COMMAND),
                        new EventTask("OK")), null));

        this.contact = contact;
        this.avatarFile = avatarFile;

        // Content
        String title = Strings.get(accountId, Strings.DETAILS_TITLE);


        PreferenceStore account = AppContext.getStore(accountId);
        // A match with the account's own contact id selects the own-details title and sets self;
        // otherwise a contact missing from the account's list gets the stranger title, and a known
        // contact keeps the default title.
        if (StringUtil.isSameUser(contact.getId(),
                                                  account.getOwnContact().getId(),
                                                  accountId)) {
            title = Strings.get(accountId, Strings.OWN_DETAILS_TITLE);
            self = true;
        }
        else if (account.hasContact(
                contact.getId()) == false)
            title = Strings.get(accountId, Strings.STRANGER_DETAILS_TITLE);

        // When showHeader is off, the header array holds a null entry before the title bar.
        header.setItems(new Component[] {
                showHeader? new HeaderItem(accountId) : null,
                new TitleBar(accountId, title)});

        // Passing false always takes the else branch, so this only sets refreshPending and the
        // body is built on the first activation.
        setActive(false);
    }

    public final Contact2 getContact() {
        return contact;
    }

    public final void onScreenChanged(Displayable2 previous, boolean active,
                                    int changeType) {

        // Change types 0 and 1 rebuild the body, but only if a refresh is pending.
        if (active &&
                (changeType == 0
                ||
            changeType == 1)) {
            // With force false this returns at once unless a refresh was marked as due.
            populate(false);

            // Focus and layout are applied again even when populate returned without building.
            setFocus(body);
            content.layout();
        }

        // Showing the screen asks the server for the contact's properties, only while online.
        if ((active && changeType == 0) ||
                (changeType == 2
                        && !AppController.getInstance().hasPopup()) ||
                changeType == 3 ||
                (previous instanceof BaseWidget
                        && !(previous instanceof AlertPanel))) {
            if (AppContext.getCommunity(accountId).isConnected())
            {
                AppContext.getCommunity(accountId)
                    .loadContact(contact.getId(), false);
            }
        }
    }

    public final void populate(boolean force) {
        // The flag is read and cleared before the check, so a second call with force false after a
        // build does nothing.
        boolean pending = refreshPending;
        refreshPending = false;
        if (!pending && !force)
            return;


        CommunityController client = AppContext.getCommunity(accountId);
        String shownId = contact.getId();

        // Everything from the first DOMAIN_SEPARATOR onward is cut off for display; an id without
        // the separator is shown whole.
        int separator = contact.getId().indexOf(Connection2.DOMAIN_SEPARATOR);
        if (separator != -1)
            shownId = shownId.substring(0, separator);

        idLabel = createLabel(
                Strings.get(accountId, Strings.ID_LABEL) + ":");
        idValue = createValue(shownId);

        // The name falls back in order: the community's display name, then the contact's own
        // display name, then the shortened id. Null and the empty string both count as missing.
        String name =
                client.getContactDisplayName(contact.getId());

        if ((name == null || name.equals(""))) {
            name =
                contact.getDisplayName();

            if ((name == null || name.equals("")))
                name = shownId;
        }

        nameValue = createValue(name);

        nameLabel = createLabel(
                Strings.get(accountId, Strings.NAME_LABEL) + ":");
        // With enablePublicIdentity on, the contact's status string and mood string are shown as
        // the public id and the secondary id, each pair only when its string is non-empty.
        boolean publicIdentity =
                Settings.getInstance().getBoolean(accountId,
                "enablePublicIdentity", false);
        if (publicIdentity) {
            String publicId =
                    client.getContactStatus(contact.getId());
            String secondaryId =
                    client.getContactMood(contact.getId());

            if (publicId != null && !"".equals(publicId)) {
                publicIdLabel = createLabel(
                        Strings.get(accountId, Strings.PUBLIC_ID_LABEL));
                publicIdValue = createValue(publicId);
            }
            if (secondaryId != null && !"".equals(secondaryId)) {
                secondaryLabel = createLabel(
                    Strings.get(accountId, Strings.SECONDARY_ID_LABEL));
                secondaryValue = createValue(secondaryId);
            }
        }

        statusLabel = createLabel(
                Strings.get(accountId, Strings.STATUS_LABEL) + ":");
        // The status row is always present: a HyperLink carrying the localized status text, the
        // status icon, 10 and the contact id.
        HyperLink status = new HyperLink(accountId,
                Strings.getStatusText(accountId, contact.getStatus(),
                        StyleManager.platformType == 1),
                StyleManager.loadAccountImage(accountId, Settings.getInstance().getStatusIconName(accountId,
                        contact.getStatus(), true)),
            10, contact.getId());
        status.setPadding(0, 0, 0, StyleManager.valuePadding[0]);

        String msisdnCaption = Strings.get(accountId, Strings.MSISDN_LABEL);
        String msisdn = contact.getMobileNumber();
        boolean showMsisdn =
            Settings.getInstance().getBoolean(accountId,
                "enableShowMsisdnOnDetails", false);
        // The mobile number is shown only when enableShowMsisdnOnDetails is on and the number is
        // non-empty.
        if (showMsisdn && (msisdn != null && !msisdn.equals(""))) {
            msisdnLabel = createLabel(msisdnCaption);
            msisdnValue = createValue(msisdn);
        }

        if (contact.getStatusText() != null &&
                contact.getStatusText().equals("") == false) {
            // The status text row takes its caption from TYPE_LABEL.
            statusTextLabel = createLabel(
                    Strings.get(accountId, Strings.TYPE_LABEL) + ":");
            statusTextValue = createValue(contact.getStatusText());
        }

        // clientTypeHeader is always placed in the body but only gets text when the icon row is
        // built; otherwise clientType stays null.
        RichTextView clientTypeHeader = new RichTextView(accountId);
        HyperLink clientType = null;
        boolean showClientIcon = Settings.getInstance().getBoolean(accountId,
            "showClientTypeIcon", false);
        String clientIconFile = Settings.getClientTypeIconName(accountId,
            contact.getClientType());

        // The client icon is skipped for the own contact and for contacts with status 2.
        if (!self && contact.getStatus() != 2) {
            if (showClientIcon && clientIconFile != null) {
                String clientTitle = Strings.get(accountId, Strings.CLIENT_TYPE_LABEL);
                clientTypeHeader.setFont(StyleManager.clientTypeFont);
                clientTypeHeader.setPadding(4, 4, 4, 4);
                clientTypeHeader.setAlignment(0, 0);
                clientTypeHeader.setFullWidth(true);
                clientTypeHeader.setWrapping(true);
                clientTypeHeader.setText("\n" + clientTitle + "\n");
                clientType = new HyperLink(accountId, "",
                        StyleManager.loadAccountImage(accountId, clientIconFile), 8);
            }
        }

        Image avatar = null;
        boolean defaultAvatar = false;

        // The community avatar is only requested while connected; if none comes back, the image
        // named by avatarFile is loaded and marked as the default.
        if (client.isConnected())
            avatar = client.getAvatarImage(contact.getId());

        if (avatar == null) {
            avatar = StyleManager.loadAccountImage(accountId, avatarFile);
            defaultAvatar = true;
        }

        String dimensions = Settings.getInstance().getString(accountId,
                "avatarPreferredDimensions", null);

        Component avatarPanel;
        // A preferred size in the form WIDTHxHEIGHT, e.g. "64x48", gives width 64 and height 48;
        // it applies only to a community avatar, never to the default image.
        if (!defaultAvatar && dimensions != null) {
            int width = Integer.valueOf(
                    dimensions.substring(0, dimensions.indexOf("x"))).intValue();
            int height = Integer.valueOf(
                    dimensions.substring(dimensions.indexOf("x") + 1)).intValue();
            avatarPanel = new IconItem(avatar, width, height, 1);
        }
        else
            avatarPanel = new IconItem(avatar);

        avatarPanel.setFullWidth(true);
        avatarPanel.setPadding(1, 5, 1, 25);

        // Each scroll step moves the body by one name-label line.
        body.setScrollStep(nameLabel.getLineHeight());

        // The row order is fixed here; optional rows that were not built are null entries in the
        // array.
        body.setItems(new Component[] {
            nameLabel, nameValue,
            idLabel, idValue,
            publicIdLabel, publicIdValue,
            secondaryLabel, secondaryValue,
            msisdnLabel, msisdnValue,
            statusLabel, status,
            statusTextLabel, statusTextValue,
            clientTypeHeader, clientType,
            avatarPanel });
        body.setPadding(StyleManager.detailsPadding[0], 0, 0, 0);
        content.layout();
    }

    public final void setActive(boolean active) {
        // Builds at once only when activated while this screen is the current one. Any other call,
        // including active true on a screen that is not shown, only marks the body as due for the
        // next onScreenChanged.
        if (active &&
                AppController.getInstance().getCurrent() == this) {
            populate(true);
            AppController.getInstance().refresh();
        }
        else
            refreshPending = true;
    }

    public final void onCommand(Object tag) {

        // Tags other than "OK" are ignored.
        if (tag.equals("OK")) {
            Dialogs.getInstance().resume(accountId);
            Task.post(new UserAction(accountId, 99));

            // Cached properties are kept while a chat with the contact exists and removed
            // otherwise.
            if (ChatManager.getChat(accountId, contact.getId()) == null) {
                AppContext.getCommunity(accountId).removeContactProperties(contact.getId());
            }
        }
    }

    private RichTextView createLabel(String text) {
        RichTextView label = LabelFactory.create(accountId);
        label.setPadding(0, 0, 0, 0);
        label.setWrapping(true);
        label.setText(text);
        return label;
    }

    private RichTextView createValue(String text) {
        RichTextView value = null;
        // Only the empty string yields null, so that row is left out; a null text still creates a
        // view.
        if (!"".equals(text)) {
            value = new RichTextView(accountId);
            value.setFont(StyleManager.valueFont);
            value.setPadding(0, 0, 0, StyleManager.valuePadding[0]);
            value.setAlignment(0, 0);
            value.setFullWidth(true);
            value.setWrapping(true);
            value.setText(text);
        }
        return value;
    }
}
