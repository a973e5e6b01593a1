package unnamed;

/**
 * A screen of one text under a title: the general terms (ScreenTask 1, no account) and the licence
 * terms of an account (ScreenTask 3). Accepting the general terms goes on with the start (UserAction 0,
 * which finds this screen still open and starts the billing check); accepting an account's terms
 * signs it in. With back, the screen was opened from the sign-in screen's terms link and only
 * goes back to it.
 */
public final class MessageScreen extends BaseScreen implements ActionListener {

    public MessageScreen(int id, String title, String text, boolean back) {
        super(id);
        MenuEntry accept = back ? null : new MenuEntry(Strings.get(id, Strings.ACCEPT), new EventTask("OK"));
        MenuEntry leave = id == -1
                ? new MenuEntry(Strings.get(id, Strings.EXIT_LABEL), new ScreenActionTask(0))
                : new MenuEntry(Strings.get(id, Strings.BACK), new UserAction(id, 99));
        commandLine = new Command2(accept, leave);
        showText(this, title, text);
    }

    public void onCommand(Object event) {
        if ("OK".equals(event)) {
            if (screenId == -1) {
                Task.execute(new UserAction(-1, 0));
            } else {
                AppContext.getCommunity(screenId).setReady(true);
                AppContext.getInstance().removeScreen(screenId);
                Task.execute(new UserAction(screenId, 2));
            }
        }
    }

    /** Puts the title into the screen's header and the wrapped text into its body. */
    static RichTextView showText(BaseScreen screen, String title, String text) {
        int id = screen.screenId;
        screen.header.setItems(new Component[] {screen.showHeader ? new HeaderItem(id) : null, new TitleBar(id, title)});
        RichTextView view = new RichTextView(id);
        view.setWrapping(true);
        view.setFont(StyleManager.fontMedium);
        view.setPadding(StyleManager.popupMarginH, StyleManager.popupBodyMarginV,
                StyleManager.popupMarginH, StyleManager.popupBodyMarginV);
        view.setText(text != null ? text : "");
        screen.body.setItems(new Component[] {view});
        screen.body.setScrollStep(view.getLineHeight());
        return view;
    }
}
