package unnamed;

/**
 * A message screen with the soft keys it is given: the connection and password warnings (ScreenTask 19,
 * 20), the upgrade notice (ScreenTask 11), the redirect notice (ScreenTask 16), the end of a session (ScreenTask 47) and
 * the offer to sign in with the phone number (ScreenTask 2, "SEAMLESS_LOGIN"). A warning shows the info
 * icon above the text. Mode 1 means the text is an address: the left soft key opens it.
 */
public final class ConfirmScreen extends BaseScreen implements ActionListener {

    public ConfirmScreen(int id, String title, String text, Command2 commands, boolean warning) {
        this(id, title, text, commands, warning, 0);
    }

    public ConfirmScreen(int id, String title, String text, Command2 commands, boolean warning, int mode) {
        super(id, commands != null ? commands : new Command2(null, null));
        RichTextView view = MessageScreen.showText(this, title, text);
        if (warning) {
            IconItem icon = new IconItem(StyleManager.loadImage("info.png"));
            icon.setPadding(0, StyleManager.popupBodyMarginV, 0, 0);
            body.setItems(new Component[] {icon, view});
        }
        if (mode == 1 && commandLine.leftEntry == null && text != null) {
            commandLine.leftEntry = new MenuEntry(Strings.get(id, Strings.OPEN_LINK), new UrlAction(text, false));
        }
    }

    public void onCommand(Object event) {
        if ("SEAMLESS_LOGIN".equals(event)) {
            // The screen stays under the progress screen: a failed sign-in goes back to the
            // sign-in screen from here.
            Task.execute(new UserAction(screenId, 2));
        }
    }
}
