/*
 * Builds and runs the sign-in form for one account. It may show a domain selector, the username
 * and password fields, a presence selector, a terms link and checkbox, and the save-password and
 * auto-login checkboxes. The constructor pre-fills the form from the account's
 * CommunityController. handleKeyPressed keeps the checkboxes consistent and clears stored
 * credentials when the username or domain changes. onCommand("SIGNIN") checks field lengths,
 * stores the login info, and then either runs UserAction 2 or opens screen 3 for the terms. A
 * static per-account flag, set by the two static methods, asks onScreenChanged to put focus on the
 * password field once.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ui.Main;

public final class SignInScreen extends BaseScreen implements ActionListener {
    private MenuEntry signInButton;
    private MenuEntry cancelButton;
    private SelectorItem domainChoice;
    private UsernameItem usernameField;
    private UsernameItem passwordField;
    private CheckBoxItem savePasswordBox;
    private CheckBoxItem autoLoginBox;
    private CheckBoxItem touBox;
    private String[] domainNames;
    private HyperLink touLink;
    /**
     * Username captured before the field gains focus; a keypress that leaves the focused field
     * with different text resets the credentials.
     */
    private String lastUsername;
    /**
     * Domain index when the screen was entered or before the selector took key -5; DOMAIN_CHANGED
     * compares the current selection against it.
     */
    private int lastDomainIndex;
    private boolean domainFieldShown;
    private boolean touChecked;
    /**
     * Maximum lengths for the two text fields; they default to 64 and 20 when the settings have no
     * value.
     */
    private int usernameCapacity;
    private int passwordCapacity;
    private CommunityController community;
    private SelectorItem presenceChoice;
    private final int accountId;
    /**
     * One flag per account id. It is set by requestPasswordFocus and
     * requestPasswordFocusIfCurrent, and onScreenChanged clears it when it moves focus to the
     * password field.
     */
    private static boolean[] passwordFocusFlags;

    public SignInScreen(int account) {
        this(account, false, false);
    }

    /**
     * touChecked is the initial state of the terms checkbox. restorePassword fills in the stored
     * password even when saving the password is off.
     */
    public SignInScreen(int account, boolean touChecked, boolean restorePassword) {
        // This command line is replaced a few steps below by the sign-in and cancel pair.
        super(account, new Command2(new MenuEntry(Strings.get(account, Strings.CANCEL), new ScreenActionTask(0)), null));
        this.lastUsername = "";
        this.accountId = account;
        this.community = AppContext.getCommunity(this.accountId);
        this.touChecked = touChecked;
        this.signInButton = new MenuEntry(Strings.get(account, Strings.SIGN_IN), new EventTask("SIGNIN"));
        this.cancelButton = new MenuEntry(Strings.get(account, Strings.CANCEL), new UserAction(account, 26));
        this.commandLine = new Command2(this.signInButton, this.cancelButton);
        this.usernameCapacity = Settings.getInstance().getInt(account, "usernameCapacity", 64);
        this.passwordCapacity = Settings.getInstance().getInt(account, "passwordCapacity", 20);
        // When showHeader is off, the first header slot is null.
        this.header.setItems(new Component[]{this.showHeader ? new HeaderItem(account) : null, AppContext.getInstance().getHomeScreen()});
        this.usernameField = new UsernameItem(account, 262144, this.usernameCapacity, "", new StringBuffer().append(Strings.get(account, Strings.USERNAME)).append(":").toString(), Strings.get(account, Strings.USERNAME_HINT), 0);
        boolean maskPassword = Settings.getInstance().getBoolean(account, "maskPassword", true);
        // When masking is off, the password field is built with the same flag value as the
        // username field.
        if (maskPassword) {
            this.passwordField = new UsernameItem(account, 65536, this.passwordCapacity, "", new StringBuffer().append(Strings.get(account, Strings.PASSWORD)).append(":").toString(), Strings.get(account, Strings.PASSWORD_HINT), KeypadSettings.defaultFlags);
        } else {
            this.passwordField = new UsernameItem(account, 262144, this.passwordCapacity, "", new StringBuffer().append(Strings.get(account, Strings.PASSWORD)).append(":").toString(), Strings.get(account, Strings.PASSWORD_HINT), KeypadSettings.defaultFlags);
        }

        this.savePasswordBox = new CheckBoxItem(account, false, Strings.get(account, Strings.SAVE_PASSWORD));
        this.autoLoginBox = new CheckBoxItem(account, false, Strings.get(account, Strings.AUTO_SIGN_IN));
        // The username field has not been filled from the account yet at this point, so the terms
        // items depend on the setting and on its text as constructed.
        boolean touOnLoginScreen = Settings.getInstance().getBoolean(account, "loginScreenTOU", false);
        boolean touAccepted = AppContext.getCommunity(account).isReady();
        if (touOnLoginScreen && (!touAccepted || "".equals(this.usernameField.getText()))) {
            this.touBox = new CheckBoxItem(account, this.touChecked, Strings.get(account, Strings.ACCEPT_TERMS));
            this.touLink = new HyperLink(account, Strings.get(account, Strings.TERMS_LINK), null, 32);
            this.touLink.setHighlighted(true);
        } else {
            this.touBox = null;
            this.touLink = null;
        }

        this.domainNames = this.community.getDomains();
        // Read without an account, so the same selection type applies to every account's domain
        // and presence selectors.
        int selectionType = Settings.getInstance().getInt("SignInDomainSelectionType", 0);
        this.domainFieldShown = Settings.getInstance().getBoolean(account, "displayDomainsField", false);
        // domainChoice exists only when both conditions hold; otherwise it stays null, and later
        // code checks the same pair before using it.
        if (this.domainNames != null && this.domainFieldShown) {
            this.domainChoice = new SelectorItem(account, new EventTask("DOMAIN_CHANGED"), selectionType, this.domainNames, 0, new StringBuffer().append(Strings.get(account, Strings.DOMAIN)).append(":").toString(), false);
        }

        boolean showPresence = Settings.getInstance().getBoolean(account, "showPresenceSelect", false);
        if (showPresence) {
            Vector statusItems = MenuCommand.getStatusItems(account);
            String[] labels = new String[statusItems.size()];

            int index;
            for(index = 0; index < labels.length; ++index) {
                labels[index] = ((ButtonPanel) statusItems.elementAt(index)).getText();
            }

            Image[] icons = new Image[labels.length];

            for(index = 0; index < labels.length; ++index) {
                int status = ((ButtonPanel)statusItems.elementAt(index)).getId();
                icons[index] = StyleManager.loadAccountImage(account, Settings.getInstance().getStatusIconName(account, status, true));
            }

            // index is reused to hold the session mode, which statusToIndex converts into the
            // initially selected presence row.
            index = AppContext.getCommunity(account).getSessionMode();
            this.presenceChoice = new SelectorItem(account, selectionType, labels, icons, Settings.statusToIndex(this.accountId, index), new StringBuffer().append(Strings.get(account, Strings.STATUS)).append(":").toString(), false);
        }

        String username = this.community.getUserName();
        String shownName = username;
        // With domains dom1, dom2 and dom3 and a stored user name name@dom2, dom2 is selected and
        // the field shows name. Without a match, the last entry is selected and the full text
        // stays.
        if (this.domainNames != null && username.indexOf("@") != -1 && this.domainFieldShown) {
            this.domainChoice.setSelectedIndex(this.findDomainIndex());
            if (this.findDomainIndex() != this.domainNames.length - 1) {
                shownName = username.substring(0, username.indexOf("@"));
            }
        }

        this.usernameField.setText(shownName);
        // A password not saved for the account appears only when restorePassword asks for it.
        if (this.community.isSavePassword() || restorePassword) {
            this.passwordField.setText(this.community.getPassword());
        } else {
            this.passwordField.setText("");
        }

        if (this.community.isSavePassword()) {
            this.savePasswordBox.setChecked(true);
        }

        if (this.community.isAutoLogin()) {
            this.autoLoginBox.setChecked(true);
        }

        // This overrides the earlier selection: an empty username picks entry 0, and otherwise the
        // match is looked up again.
        if (this.domainNames != null && this.domainFieldShown) {
            if (this.usernameField.getText().equals("")) {
                this.domainChoice.setSelectedIndex(0);
            } else {
                this.domainChoice.setSelectedIndex(this.findDomainIndex());
            }
        }

        // The presence selector, the domain selector and both terms items are null when absent, so
        // the row positions are fixed.
        this.body.setItems(new Component[]{this.domainChoice, this.usernameField, this.passwordField, this.presenceChoice, this.touLink, this.touBox, this.savePasswordBox, this.autoLoginBox});
        this.body.setScroller(new BackgroundPainter(account, 3));
    }

    public final boolean handleKeyPressed(int key) {
        // The snapshot is taken only while the field is unfocused. Typing therefore compares
        // against the text from before focus, and each key that leaves it different resets again.
        if (!this.usernameField.isFocused()) {
            this.lastUsername = this.usernameField.getText();
        }

        // The index is saved before super handles the key, which may change the domain selection.
        if (key == -5 && this.domainNames != null && this.domainFieldShown && this.domainChoice.isFocused()) {
            this.lastDomainIndex = this.domainChoice.getSelectedIndex();
        }

        // super runs first, so the checkbox tests below see the toggled states; only the first
        // matching branch runs.
        boolean handled = super.handleKeyPressed(key);
        boolean warnOnSave = Settings.getInstance().getBoolean(this.accountId, "warningSavePassword", false);
        if (key == -5 && this.savePasswordBox.isFocused() && this.savePasswordBox.isChecked() && warnOnSave) {
            AppContext.getInstance().open(this.accountId, 19);
            AppContext.getInstance().refresh();
        } else if (key == -5 && this.savePasswordBox.isFocused() && !this.savePasswordBox.isChecked()) {
            this.autoLoginBox.setChecked(false);
        } else if (key == -5 && this.autoLoginBox.isFocused() && this.autoLoginBox.isChecked()) {
            this.savePasswordBox.setChecked(true);
            if (warnOnSave) {
                AppContext.getInstance().open(this.accountId, 20);
                AppContext.getInstance().refresh();
            }
        } else if (key == -5 && this.touBox != null && this.touBox.isFocused() && !this.touBox.isChecked()) {
            AppContext.getCommunity(this.accountId).setReady(false);
        } else if (key == -5 && this.touLink != null && this.touLink.isFocused()) {
            CommunityController community = AppContext.getCommunity(this.accountId);
            int presence = community.getSessionMode();
            if (this.presenceChoice != null) {
                presence = this.toPresence(this.presenceChoice.getSelectedIndex());
            }

            community.setLoginInfo(new StringBuffer().append(this.usernameField.getText()).append(this.getDomainSuffix()).toString(), this.passwordField.getText(), this.savePasswordBox.isChecked(), this.autoLoginBox.isChecked(), presence);
            Hashtable params = new Hashtable();
            params.put("backToSignInScreen", new Boolean(true));
            AppContext.getInstance().open(this.accountId, 3, params);
            // Refresh only when this account's screen is the current one.
            if (this.accountId == AppController.getInstance().getCurrentScreen().screenId) {
                AppContext.getInstance().refresh();
            }
        }

        if (this.usernameField.isFocused() && !Main.textEquals(this.lastUsername, this.usernameField.getText())) {
            this.resetCredentials();
        }

        return handled;
    }

    /**
     * Clears the password, both checkboxes and the presence choice, and marks the account not
     * ready. The terms items are then shown again, unchecked, when the setting asks for them on
     * this screen.
     */
    private void resetCredentials() {
        this.passwordField.setText("");
        this.autoLoginBox.setChecked(false);
        this.savePasswordBox.setChecked(false);
        if (this.presenceChoice != null) {
            this.presenceChoice.setSelectedIndex(0);
        }

        this.touChecked = false;
        AppContext.getCommunity(this.accountId).setReady(false);
        boolean touOnLoginScreen = Settings.getInstance().getBoolean(this.accountId, "loginScreenTOU", false);
        if (!touOnLoginScreen) {
            return;
        }

        // The terms items may have been removed by onScreenChanged, so they are rebuilt and the
        // body list is reset with them.
        if (this.touLink == null) {
            this.touLink = new HyperLink(this.accountId, Strings.get(this.accountId, Strings.TERMS_LINK), null, 32);
            this.touLink.setHighlighted(true);
            this.touBox = new CheckBoxItem(this.accountId, this.touChecked, Strings.get(this.accountId, Strings.ACCEPT_TERMS));
            this.body.setItems(new Component[]{this.domainChoice, this.usernameField, this.passwordField, this.presenceChoice, this.touLink, this.touBox, this.savePasswordBox, this.autoLoginBox});
            this.body.refresh();
        } else {
            this.touBox.setChecked(this.touChecked);
        }
    }

    public final void onCommand(Object event) {
        if ("SIGNIN".equals(event)) {
            boolean usernameValid = true;
            boolean passwordValid = true;
            int usernameLength = this.usernameField.getText().length();
            int passwordLength = this.passwordField.getText().length();
            String message = null;
            int minLength = -1;
            // The password is checked only when the username passes, so at most one message is
            // shown. With usernameMin 4 and username bob (length 3), the too-short message has %
            // replaced by 4. An empty field gets the required-field message and minLength stays
            // -1. Both minimums default to 0, which no length is below.
            if (usernameLength < Settings.getInstance().getInt(this.accountId, "usernameMin", 0)) {
                usernameValid = false;
                if (usernameLength == 0) {
                    message = Strings.get(this.accountId, Strings.FIELD_REQUIRED);
                } else {
                    message = Strings.get(this.accountId, Strings.USERNAME_TOO_SHORT);
                    minLength = Settings.getInstance().getInt(this.accountId, "usernameMin", 0);
                }
            } else if (passwordLength < Settings.getInstance().getInt(this.accountId, "passwordMin", 0)) {
                passwordValid = false;
                if (passwordLength == 0) {
                    message = Strings.get(this.accountId, Strings.FIELD_REQUIRED);
                } else {
                    message = Strings.get(this.accountId, Strings.PASSWORD_TOO_SHORT);
                    minLength = Settings.getInstance().getInt(this.accountId, "passwordMin", 0);
                }
            }

            int valid = 0;
            if (usernameValid && passwordValid) {
                valid = 1;
            } else {
                Hashtable params = new Hashtable();
                // minLength is -1 unless a too-short message was chosen, so % is replaced only in
                // that message.
                if (usernameLength != 0 || passwordLength != 0) {
                    if (minLength != -1) {
                        message = StringUtil.replace(message, "%", String.valueOf(minLength));
                    }
                }

                params.put("text", message);
                params.put("title", Strings.get(this.accountId, Strings.APP_TITLE));
                params.put("cmdLine", new Command2(new MenuEntry(Strings.get(this.accountId, Strings.OK), new UserAction(this.accountId, 98)), null));
                // Shows dialog 16 with a single OK command bound to UserAction 98.
                Dialogs.getInstance().show(this.accountId, 16, true, params);
                valid = 0;
            }

            if (valid != 0) {
                CommunityController community = AppContext.getCommunity(this.accountId);
                int presence = community.getSessionMode();
                if (this.presenceChoice != null) {
                    presence = this.toPresence(this.presenceChoice.getSelectedIndex());
                }

                // The stored name is the typed text with the selected domain suffix appended.
                community.setLoginInfo(new StringBuffer().append(this.usernameField.getText()).append(this.getDomainSuffix()).toString(), this.passwordField.getText(), this.savePasswordBox.isChecked(), this.autoLoginBox.isChecked(), presence);
                // The account is marked ready when terms are not required or the terms box is
                // checked.
                if (!Settings.getInstance().getBoolean(this.accountId, "showTOU", true) || this.touBox != null && this.touBox.isChecked()) {
                    community.setReady(true);
                }

                // Sign in runs straight away when the account is ready; otherwise screen 3 opens
                // with backToSignInScreen false.
                if (community.isReady() || this.touBox != null && this.touBox.isChecked()) {
                    Task.execute(new UserAction(this.accountId, 2));
                    return;
                }

                Hashtable params = new Hashtable();
                params.put("backToSignInScreen", new Boolean(false));
                AppContext.getInstance().open(this.accountId, 3, params);
                if (this.accountId == AppController.getInstance().getCurrentScreen().screenId) {
                    AppContext.getInstance().refresh();
                }
            }
        } else if ("DOMAIN_CHANGED".equals(event) || "DOMAIN_CHANGED_ENTERING".equals(event)) {
            if (this.domainNames != null && this.domainFieldShown) {
                // On entering, only the current domain is recorded; a later change to a different
                // domain resets the credentials.
                if ("DOMAIN_CHANGED_ENTERING".equals(event)) {
                    this.lastDomainIndex = this.domainChoice.getSelectedIndex();
                } else if (this.lastDomainIndex != this.domainChoice.getSelectedIndex()) {
                    this.resetCredentials();
                }
            }

            // The cursor position is saved because the relabel and relayout below may move it.
            int cursor = this.usernameField.getCursorPosition();
            // A non-null domainChoice implies domainNames is set, since both are created together.
            // The last entry asks for the full username.
            if (this.domainChoice != null && this.domainChoice.getSelectedIndex() == this.domainNames.length - 1) {
                this.usernameField.setLabel(new StringBuffer().append(Strings.get(this.accountId, Strings.FULL_USERNAME)).append(":").toString());
            } else {
                this.usernameField.setLabel(new StringBuffer().append(Strings.get(this.accountId, Strings.USERNAME)).append(":").toString());
            }

            this.usernameField.resetLayout();
            this.body.refresh();
            this.usernameField.moveCursor(cursor);
        }
    }

    private int toPresence(int index) {
        return Settings.indexToStatus(this.accountId, index);
    }

    /**
     * Appends the selected entry exactly as stored, with nothing inserted. The suffix is empty
     * when the text already has @, when domains are hidden, or when the last entry is selected.
     */
    private String getDomainSuffix() {
        String suffix = "";
        int atIndex = this.usernameField.getText().indexOf("@");
        if (atIndex == -1 && this.domainNames != null && this.domainFieldShown && this.domainChoice.getSelectedIndex() != this.domainNames.length - 1) {
            suffix = this.domainNames[this.domainChoice.getSelectedIndex()];
        }

        return suffix;
    }

    public final void onScreenChanged(Displayable2 previous, boolean activated, int reason) {
        // name is the text before any @ and is used for the password-focus check when domains
        // exist.
        String text = this.usernameField.getText();
        String name = this.usernameField.getText();
        if (text.indexOf("@") != -1) {
            name = text.substring(0, text.indexOf("@"));
        }

        boolean focusPassword = false;
        if (this.domainNames != null) {
            // The focus request applies only when the password is empty and a name is present, and
            // it is used up here.
            if (passwordFocusFlags[this.accountId] && this.passwordField.getText().equals("") && !name.equals("")) {
                focusPassword = true;
                passwordFocusFlags[this.accountId] = false;
            }
        } else if (passwordFocusFlags[this.accountId] && this.passwordField.getText().equals("") && !this.usernameField.getText().equals("")) {
            focusPassword = true;
            passwordFocusFlags[this.accountId] = false;
        }

        boolean touOnLoginScreen = Settings.getInstance().getBoolean(this.accountId, "loginScreenTOU", false);
        boolean touAccepted = AppContext.getCommunity(this.accountId).isReady();
        // Once the account is ready and a username exists, the terms items are dropped and the
        // body is rebuilt without them.
        if (this.touLink != null && touOnLoginScreen && touAccepted && !"".equals(this.usernameField.getText())) {
            this.touLink = null;
            this.touBox = null;
            this.body.reset();
            this.passwordField.setFocused(false);
            this.usernameField.setFocused(false);
            this.body.setItems(new Component[]{this.domainChoice, this.usernameField, this.passwordField, this.presenceChoice, this.savePasswordBox, this.autoLoginBox});
            this.body.scrollTo(0);
        }

        // For reasons 0 and 1, focus goes to the body when the password is to be focused and to
        // the header otherwise, and the username snapshot is refreshed.
        if (activated && (reason == 0 || reason == 1)) {
            if (focusPassword) {
                this.setFocus(this.body);
            } else {
                this.setFocus(this.header);
            }

            this.body.refresh();
            this.lastUsername = this.usernameField.getText();
        }

        // Selects the password row inside the body.
        if (focusPassword) {
            this.body.setSelectedIndex(this.body.indexOf(this.passwordField));
        }

        // Not after a layer above closed (2): a domain chosen in the pop-up list is compared with the
        // domain the screen was entered with, and the cursor stays.
        if (activated && reason != 2) {
            if (this.domainNames != null) {
                this.onCommand("DOMAIN_CHANGED_ENTERING");
            }

            // The cursor goes just before the last character ahead of @, or before the last
            // character: for bob@x the @ is at 3, so the cursor moves to 2.
            if (text.indexOf("@") != -1) {
                this.usernameField.moveCursor(text.indexOf("@") - 1);
            } else {
                this.usernameField.moveCursor(text.length() - 1);
            }
        }

        // Grouped as (activated and reason 0), or (reason 2 with no popup), or reason 3; in each
        // case this account's dialogs resume.
        if (activated && reason == 0 || reason == 2 && !AppController.getInstance().hasPopup() || reason == 3) {
            Dialogs.getInstance().resume(this.accountId);
        }

    }

    /**
     * Sets the flag only when the account's screen is the current one.
     */
    public static void requestPasswordFocusIfCurrent(int account) {
        if (AppController.getInstance().getCurrentScreen().screenId == account) {
            passwordFocusFlags[account] = true;
        }

    }

    public static void requestPasswordFocus(int account) {
        passwordFocusFlags[account] = true;
    }

    /**
     * Returns the first domain found anywhere in the account's stored user name, not the field
     * text. If none matches, it returns the last index, the same entry that asks for a full
     * username.
     */
    private int findDomainIndex() {
        String username = this.community.getUserName();

        for(int index = 0; index < this.domainNames.length; ++index) {
            if (username.indexOf(this.domainNames[index]) > -1) {
                return index;
            }
        }

        return this.domainNames.length - 1;
    }

    static {
        // Sized by AppContext.accountCount, so account ids must stay below that count.
        passwordFocusFlags = new boolean[AppContext.accountCount];
    }
}
