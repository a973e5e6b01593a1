package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ui.Main;

/**
 * Sign-in form for one account. Two rules hold throughout: the last domain entry means "no
 * suffix", so the username is taken whole, and auto sign-in is only ever checked together with
 * save password.
 */
public final class SignInScreen extends BaseScreen implements ActionListener {
    private MenuEntry signInButton;
    private MenuEntry cancelButton;
    private SelectorItem domainChoice;
    private UsernameItem usernameField;
    private UsernameItem passwordField;
    private CheckBox savePasswordBox;
    private CheckBox autoLoginBox;
    private CheckBox touBox;
    private String[] domainNames;
    private LinkItem touLink;
    private String lastUsername;
    private int lastDomainIndex;
    private boolean domainFieldShown;
    private boolean touChecked;
    private int usernameCapacity;
    private int passwordCapacity;
    private CommunityController accountSettings;
    private SelectorItem presenceChoice;
    /**
     * One flag per account, indexed by account id. The two static request methods set it, and
     * onShow consumes it once to move focus to an empty password field.
     */
    private static boolean[] passwordClearFlags;

    public SignInScreen(int account) {
        this(account, false, false);
    }

    /**
     * restorePassword fills the password field from the account even when save password is off.
     */
    public SignInScreen(int account, boolean touChecked, boolean restorePassword) {
        super(account, new CommandLine(new MenuEntry(Strings.get(account, Strings.CANCEL), new BackAction(0)), null));
        this.lastUsername = "";
        Navigator.getInstance();
        this.accountSettings = Navigator.getAccount(this.accountId);
        this.touChecked = touChecked;
        this.signInButton = new MenuEntry(Strings.get(account, Strings.SIGN_IN), new EventAction("SIGNIN"));
        this.cancelButton = new MenuEntry(Strings.get(account, Strings.CANCEL), new CommandAction(account, 26));
        this.commandLine = new CommandLine(this.signInButton, this.cancelButton);
        this.usernameCapacity = Settings.getInstance().getInt(account, "usernameCapacity", 64);
        this.passwordCapacity = Settings.getInstance().getInt(account, "passwordCapacity", 20);
        this.headerPanel.setItems(new Component[]{this.hasTitle ? new TitleBar(account) : null, this.tabbed ? Navigator.getInstance().getTabbedHome() : Navigator.getInstance().getPlainHome()});
        this.usernameField = new UsernameItem(account, 262144, this.usernameCapacity, "", new StringBuffer().append(Strings.get(account, Strings.USERNAME)).append(":").toString(), Strings.get(account, Strings.USERNAME_HINT), 0);
        boolean maskPassword = Settings.getInstance().getBoolean(account, "maskPassword", true);
        if (maskPassword) {
            this.passwordField = new UsernameItem(account, 65536, this.passwordCapacity, "", new StringBuffer().append(Strings.get(account, Strings.PASSWORD)).append(":").toString(), Strings.get(account, Strings.PASSWORD_HINT), KeypadSettings.defaultFlags);
        } else {
            this.passwordField = new UsernameItem(account, 262144, this.passwordCapacity, "", new StringBuffer().append(Strings.get(account, Strings.PASSWORD)).append(":").toString(), Strings.get(account, Strings.PASSWORD_HINT), KeypadSettings.defaultFlags);
        }

        this.savePasswordBox = new CheckBox(account, false, Strings.get(account, Strings.SAVE_PASSWORD));
        this.autoLoginBox = new CheckBox(account, false, Strings.get(account, Strings.AUTO_SIGN_IN));
        boolean touOnLoginScreen = Settings.getInstance().getBoolean(account, "loginScreenTOU", false);
        Navigator.getInstance();
        boolean touAccepted = Navigator.getAccount(account).isTermsAccepted();
        if (touOnLoginScreen && (!touAccepted || "".equals(this.usernameField.getText()))) {
            this.touBox = new CheckBox(account, this.touChecked, Strings.get(account, Strings.ACCEPT_TERMS));
            this.touLink = new LinkItem(account, Strings.get(account, Strings.TERMS_LINK), null, 32);
            this.touLink.setHighlighted(true);
        } else {
            this.touBox = null;
            this.touLink = null;
        }

        this.domainNames = this.accountSettings.getDomains();
        int selectionType = Settings.getInstance().getInt("SignInDomainSelectionType", 0);
        this.domainFieldShown = Settings.getInstance().getBoolean(account, "displayDomainsField", false);
        // The selector exists only when the account has domains and the field is enabled. Later
        // uses of domainChoice repeat this check or test it for null.
        if (this.domainNames != null && this.domainFieldShown) {
            this.domainChoice = new SelectorItem(account, new EventAction("DOMAIN_CHANGED"), selectionType, this.domainNames, 0, new StringBuffer().append(Strings.get(account, Strings.DOMAIN)).append(":").toString(), false);
        }

        boolean showPresence = Settings.getInstance().getBoolean(account, "showPresenceSelect", false);
        if (showPresence) {
            Vector statusItems = MenuCommand.getStatusItems(account);
            String[] labels = new String[statusItems.size()];

            int index;
            for(index = 0; index < labels.length; ++index) {
                labels[index] = MenuCommand.getStatusLabel(account, index);
            }

            Image[] icons = new Image[labels.length];

            for(index = 0; index < labels.length; ++index) {
                int status = ((ButtonPanel)statusItems.elementAt(index)).getValue();
                icons[index] = StyleManager.loadAccountImage(account, Settings.getInstance().getStatusIconName(account, status, true));
            }

            Navigator.getInstance();
            index = Navigator.getAccount(account).getPresence();
            Settings.getInstance();
            this.presenceChoice = new SelectorItem(account, selectionType, labels, icons, Settings.statusToIndex(this.accountId, index), new StringBuffer().append(Strings.get(account, Strings.STATUS)).append(":").toString(), false);
        }

        String username = this.accountSettings.getUsername();
        String shownName = username;
        // If the saved name contains domain entry i, the part before '@' is shown and i is
        // selected. If no entry matches, the last entry is selected and the full name is kept.
        if (this.domainNames != null && username.indexOf("@") != -1 && this.domainFieldShown) {
            this.domainChoice.setSelection(this.findDomainIndex());
            if (this.findDomainIndex() != this.domainNames.length - 1) {
                shownName = username.substring(0, username.indexOf("@"));
            }
        }

        this.usernameField.setText(shownName);
        if (this.accountSettings.isSavePassword() || restorePassword) {
            this.passwordField.setText(this.accountSettings.getPassword());
        } else {
            this.passwordField.setText("");
        }

        if (this.accountSettings.isSavePassword()) {
            this.savePasswordBox.check();
        }

        if (this.accountSettings.isAutoSignIn()) {
            this.autoLoginBox.check();
        }

        // The selection is set again once the name is filled in, so an empty username always
        // starts on the first domain.
        if (this.domainNames != null && this.domainFieldShown) {
            if (this.usernameField.getText().equals("")) {
                this.domainChoice.setSelection(0);
            } else {
                this.domainChoice.setSelection(this.findDomainIndex());
            }
        }

        // Optional items that were not created are passed as null in their fixed slots.
        this.formPanel.setItems(new Component[]{this.domainChoice, this.usernameField, this.passwordField, this.presenceChoice, this.touLink, this.touBox, this.savePasswordBox, this.autoLoginBox});
        this.formPanel.setBackground(new BackgroundPainter(account, 3));
    }

    /**
     * Snapshots are taken before super.handleKey, so the checks afterwards see what the key
     * changed.
     */
    public final boolean handleKey(int key) {
        // While the username field is focused the snapshot is kept, so an edit made there triggers
        // resetCredentials below.
        if (!this.usernameField.isFocused()) {
            this.lastUsername = this.usernameField.getText();
        }

        // Key -5 on the domain selector records the selection before the key is handled.
        if (key == -5 && this.domainNames != null && this.domainFieldShown && this.domainChoice.isFocused()) {
            this.lastDomainIndex = this.domainChoice.getSelection();
        }

        boolean handled = super.handleKey(key);
        boolean warnOnSave = Settings.getInstance().getBoolean(this.accountId, "warningSavePassword", false);
        // These checks run after super.handleKey, so isChecked() already reports the box's new
        // state.
        if (key == -5 && this.savePasswordBox.isFocused() && this.savePasswordBox.isChecked() && warnOnSave) {
            Navigator.getInstance().openScreen(this.accountId, 19);
            Navigator.getInstance().repaint();
        } else if (key == -5 && this.savePasswordBox.isFocused() && !this.savePasswordBox.isChecked()) {
            this.autoLoginBox.setChecked(false);
        } else if (key == -5 && this.autoLoginBox.isFocused() && this.autoLoginBox.isChecked()) {
            boolean showWarning = warnOnSave;
            this.savePasswordBox.setChecked(true);
            if (showWarning) {
                Navigator.getInstance().openScreen(this.accountId, 20);
                Navigator.getInstance().repaint();
            }
        } else if (key == -5 && this.touBox != null && this.touBox.isFocused() && !this.touBox.isChecked()) {
            Navigator.getInstance();
            Navigator.getAccount(this.accountId).clearTermsAccepted();
        } else if (key == -5 && this.touLink != null && this.touLink.isFocused()) {
            Navigator.getInstance();
            CommunityController settings = Navigator.getAccount(this.accountId);
            int presence = settings.getPresence();
            if (this.presenceChoice != null) {
                presence = this.toPresence(this.presenceChoice.getSelection());
            }

            settings.setCredentials(new StringBuffer().append(this.usernameField.getText()).append(this.getDomainSuffix()).toString(), this.passwordField.getText(), this.savePasswordBox.isChecked(), this.autoLoginBox.isChecked(), presence);
            Hashtable params = new Hashtable();
            params.put("backToSignInScreen", new Boolean(true));
            Navigator.getInstance().openScreen(this.accountId, 3, params);
            // Repaint only when the now-current screen belongs to this account.
            if (this.accountId == AppController.getInstance().getCurrentScreen().accountId) {
                Navigator.getInstance().repaint();
            }
        }

        // A changed username invalidates the password, remember options, presence and terms
        // acceptance.
        if (this.usernameField.isFocused() && !Main.textEquals(this.lastUsername, this.usernameField.getText())) {
            this.resetCredentials();
        }

        return handled;
    }

    /**
     * Clears everything tied to the previous identity, including the account's terms acceptance.
     * When the login screen shows terms, the link and box are rebuilt if onShow removed them;
     * otherwise the box is just unchecked.
     */
    private void resetCredentials() {
        this.passwordField.setText("");
        this.autoLoginBox.setChecked(false);
        this.savePasswordBox.setChecked(false);
        if (this.presenceChoice != null) {
            this.presenceChoice.setSelection(0);
        }

        this.touChecked = false;
        Navigator.getInstance();
        Navigator.getAccount(this.accountId).clearTermsAccepted();
        boolean touOnLoginScreen = Settings.getInstance().getBoolean(this.accountId, "loginScreenTOU", false);
        if (!touOnLoginScreen) {
            return;
        }

        if (this.touLink == null) {
            this.touLink = new LinkItem(this.accountId, Strings.get(this.accountId, Strings.TERMS_LINK), null, 32);
            this.touLink.setHighlighted(true);
            this.touBox = new CheckBox(this.accountId, this.touChecked, Strings.get(this.accountId, Strings.ACCEPT_TERMS));
            this.formPanel.setItems(new Component[]{this.domainChoice, this.usernameField, this.passwordField, this.presenceChoice, this.touLink, this.touBox, this.savePasswordBox, this.autoLoginBox});
            this.formPanel.refresh();
        } else {
            this.touBox.setChecked(this.touChecked);
        }
    }

    /**
     * "SIGNIN" validates lengths, stores the credentials, and then either signs in or opens the
     * terms screen. The domain events track the selector.
     */
    public final void onCommand(Object event) {
        if ("SIGNIN".equals(event)) {
            boolean usernameValid = true;
            boolean passwordValid = true;
            int usernameLength = this.usernameField.getText().length();
            int passwordLength = this.passwordField.getText().length();
            String message = null;
            int minLength = -1;
            // The username is checked first, so only one field is reported at a time. With the
            // default minimum of 0, neither check can fail.
            if (usernameLength < Settings.getInstance().getInt(this.accountId, "usernameMin", 0)) {
                usernameValid = false;
                // An empty field gets the required-field message with no number. A short field
                // gets the too-short message with its minimum.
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
                if (usernameLength != 0 || passwordLength != 0) {
                    // The minimum replaces "%" in the message; a minimum of 6 turns "at least %"
                    // into "at least 6". minLength stays -1 when the failing field is empty.
                    if (minLength != -1) {
                        message = StringUtil.replace(message, "%", String.valueOf(minLength));
                    }
                }

                params.put("text", message);
                params.put("title", Strings.get(this.accountId, Strings.APP_TITLE));
                params.put("cmdLine", new CommandLine(new MenuEntry(Strings.get(this.accountId, Strings.OK), new CommandAction(this.accountId, 98)), null));
                Dialogs.getInstance().show(this.accountId, 16, true, params);
                valid = 0;
            }

            if (valid != 0) {
                Navigator.getInstance();
                CommunityController settings = Navigator.getAccount(this.accountId);
                int presence = settings.getPresence();
                if (this.presenceChoice != null) {
                    presence = this.toPresence(this.presenceChoice.getSelection());
                }

                settings.setCredentials(new StringBuffer().append(this.usernameField.getText()).append(this.getDomainSuffix()).toString(), this.passwordField.getText(), this.savePasswordBox.isChecked(), this.autoLoginBox.isChecked(), presence);
                // Terms count as accepted when the showTOU setting is off or the box is checked.
                if (!Settings.getInstance().getBoolean(this.accountId, "showTOU", true) || this.touBox != null && this.touBox.isChecked()) {
                    settings.acceptTerms();
                }

                // Sign-in runs only with terms accepted. Otherwise the terms screen opens with
                // backToSignInScreen false.
                if (settings.isTermsAccepted() || this.touBox != null && this.touBox.isChecked()) {
                    Task.execute(new CommandAction(this.accountId, 2));
                    return;
                }

                Hashtable params = new Hashtable();
                params.put("backToSignInScreen", new Boolean(false));
                Navigator.getInstance().openScreen(this.accountId, 3, params);
                if (this.accountId == AppController.getInstance().getCurrentScreen().accountId) {
                    Navigator.getInstance().repaint();
                }
            }
        } else if ("DOMAIN_CHANGED".equals(event) || "DOMAIN_CHANGED_ENTERING".equals(event)) {
            if (this.domainNames != null && this.domainFieldShown) {
                // The entering event sets the baseline without clearing anything. Only a real
                // change of domain resets the credentials.
                if ("DOMAIN_CHANGED_ENTERING".equals(event)) {
                    this.lastDomainIndex = this.domainChoice.getSelection();
                } else if (this.lastDomainIndex != this.domainChoice.getSelection()) {
                    this.resetCredentials();
                }
            }

            // The cursor is saved and restored around the relabel and relayout.
            int cursor = this.usernameField.getCursorPosition();
            // On the last domain entry the user types the full name including the domain, so the
            // label changes.
            if (this.domainChoice != null && this.domainChoice.getSelection() == this.domainNames.length - 1) {
                this.usernameField.setLabel(new StringBuffer().append(Strings.get(this.accountId, Strings.FULL_USERNAME)).append(":").toString());
            } else {
                this.usernameField.setLabel(new StringBuffer().append(Strings.get(this.accountId, Strings.USERNAME)).append(":").toString());
            }

            this.usernameField.resetLayout();
            this.formPanel.refresh();
            this.usernameField.moveCursor(cursor);
        }
    }

    private int toPresence(int index) {
        Settings.getInstance();
        return Settings.indexToStatus(this.accountId, index);
    }

    /**
     * Returns the selected domain entry to append. Returns "" when the typed name already has '@',
     * no selector is shown, or the last entry is selected.
     */
    private String getDomainSuffix() {
        String suffix = "";
        int atIndex = this.usernameField.getText().indexOf("@");
        if (atIndex == -1 && this.domainNames != null && this.domainFieldShown && this.domainChoice.getSelection() != this.domainNames.length - 1) {
            suffix = this.domainNames[this.domainChoice.getSelection()];
        }

        return suffix;
    }

    /**
     * Handles the one-shot password focus, removes the terms items once accepted, and places the
     * cursor.
     */
    public final void onShow(Screen previous, boolean activated, int reason) {
        String text = this.usernameField.getText();
        String name = this.usernameField.getText();
        if (text.indexOf("@") != -1) {
            name = text.substring(0, text.indexOf("@"));
        }

        boolean focusPassword = false;
        // With domains, only the part before '@' must be non-empty. The flag is cleared only when
        // focus actually moves.
        if (this.domainNames != null) {
            if (passwordClearFlags[this.accountId] && this.passwordField.getText().equals("") && !name.equals("")) {
                focusPassword = true;
                passwordClearFlags[this.accountId] = false;
            }
        } else if (passwordClearFlags[this.accountId] && this.passwordField.getText().equals("") && !this.usernameField.getText().equals("")) {
            focusPassword = true;
            passwordClearFlags[this.accountId] = false;
        }

        boolean touOnLoginScreen = Settings.getInstance().getBoolean(this.accountId, "loginScreenTOU", false);
        Navigator.getInstance();
        boolean touAccepted = Navigator.getAccount(this.accountId).isTermsAccepted();
        // Once terms are accepted for a non-empty username, the terms link and box leave the form.
        // Editing stops on both fields before the rebuild.
        if (this.touLink != null && touOnLoginScreen && touAccepted && !"".equals(this.usernameField.getText())) {
            this.touLink = null;
            this.touBox = null;
            this.formPanel.removeAll();
            this.passwordField.setFocused(false);
            this.usernameField.setFocused(false);
            this.formPanel.setItems(new Component[]{this.domainChoice, this.usernameField, this.passwordField, this.presenceChoice, this.savePasswordBox, this.autoLoginBox});
            this.formPanel.scrollTo(0);
        }

        if (activated && (reason == 0 || reason == 1)) {
            if (focusPassword) {
                this.focus(this.formPanel);
            } else {
                this.focus(this.headerPanel);
            }

            this.activeList.refresh();
            this.lastUsername = this.usernameField.getText();
        }

        if (focusPassword) {
            this.formPanel.setFocusIndex(this.formPanel.indexOf(this.passwordField));
        }

        if (activated) {
            if (this.domainNames != null) {
                this.onCommand("DOMAIN_CHANGED_ENTERING");
            }

            // The cursor goes to the character before '@', or to the last character: both "bob@x"
            // and "bob" give 2.
            if (text.indexOf("@") != -1) {
                this.usernameField.moveCursor(text.indexOf("@") - 1);
            } else {
                this.usernameField.moveCursor(text.length() - 1);
            }
        }

        if (activated && reason == 0 || reason == 2 && !AppController.getInstance().isSuspended() || reason == 3) {
            Dialogs.getInstance().closeAll(this.accountId);
        }

    }

    /**
     * Sets the flag only when the focused screen belongs to this account. requestPasswordFocus
     * sets it unconditionally.
     */
    public static void requestPasswordFocusIfCurrent(int account) {
        if (AppController.getInstance().getFocusedScreen().accountId == account) {
            passwordClearFlags[account] = true;
        }

    }

    public static void requestPasswordFocus(int account) {
        passwordClearFlags[account] = true;
    }

    /**
     * Returns the first entry found anywhere in the saved username, or the last index when none
     * matches. domainNames must be non-null.
     */
    private int findDomainIndex() {
        String username = this.accountSettings.getUsername();

        for(int index = 0; index < this.domainNames.length; ++index) {
            if (username.indexOf(this.domainNames[index]) > -1) {
                return index;
            }
        }

        return this.domainNames.length - 1;
    }

    public final HomeScreen getHomeScreen() {
        return this.tabbed ? Navigator.getInstance().getTabbedHome() : Navigator.getInstance().getPlainHome();
    }

    public final SelectionHandler getSelectionHandler() {
        return this.tabbed ? Navigator.getInstance().getTabbedHome().getSelectionHandler() : null;
    }

    static {
        // Sized by Navigator.screenCount, so account ids must stay below that count.
        passwordClearFlags = new boolean[Navigator.screenCount];
    }
}
