package unnamed;

/**
 * Quick texts (ScreenTask 18): the account's ready-made texts. Choosing one hands it to the
 * conversation it was opened from (ConversationScreen.setInputText) and goes back there. It is
 * shown for a moment over the account's screens (OverlayScreen).
 */
public final class ChatDetailScreen extends BaseScreen implements SelectionCallback, ActionListener, OverlayScreen {
    private final BaseScreen conversation;
    private final String[] texts;

    public ChatDetailScreen(int id, BaseScreen conversation) {
        super(id);
        this.conversation = conversation;
        commandLine = new Command2(new MenuEntry(Strings.get(id, Strings.SELECT), new EventTask("SELECT", this)),
                new MenuEntry(Strings.get(id, Strings.BACK), new UserAction(id, 99)));
        header.setItems(new Component[] {showHeader ? new HeaderItem(id) : null,
                new TitleBar(id, Strings.get(id, Strings.QUICK_TEXT))});
        texts = AppContext.getCommunity(id).getStringSettings();
        Component[] rows = new Component[texts.length];
        for (int i = 0; i < texts.length; i++) {
            ActionItem row = new ActionItem(this, i, texts[i]);
            row.setState(0);
            rows[i] = row;
        }
        body.setItems(rows);
        content.layout();
    }

    public final void onCommand(Object event) {
        if ("SELECT".equals(event)) {
            body.activate();
        }
    }

    public final void onSelect(int index) {
        if (conversation instanceof ConversationScreen) {
            ((ConversationScreen) conversation).setInputText(texts[index]);
        }
        AppContext.getInstance().removeScreen(screenId);
    }
}
