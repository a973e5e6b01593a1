package unnamed;

import java.util.Vector;

/**
 * The billing offer (ScreenTask 23): the text of the billing message, "Continue" to buy and
 * "Decline". Buying goes to the billing service (BillingController.sendMessages); only its
 * answer ends the billing flow, as paid or not. Declining ends it unpaid (UserAction 27).
 */
public final class MessageDetailScreen extends BaseScreen implements ActionListener {
    private final StoredMessage message;

    public MessageDetailScreen(int id, StoredMessage message) {
        super(id);
        this.message = message;
        commandLine = new Command2(
                new MenuEntry(Strings.get(id, Strings.BILLING_COMMAND), new EventTask("BUY", this)),
                new MenuEntry(Strings.get(id, Strings.BUTTON_DECLINE), new UserAction(id, 27)));
        String title = id == -1 || Settings.getInstance().getBoolean(id, "isGeneralBillingTitle", true)
                ? Strings.get(Strings.BILLING_TITLE) : Strings.get(id, Strings.COMMUNITY_BILLING_TITLE);
        MessageScreen.showText(this, title, message != null ? message.getSender() : "");
        content.layout();
    }

    public final void onCommand(Object event) {
        if ("BUY".equals(event) && message != null) {
            Vector messages = new Vector();
            messages.addElement(message);
            BillingController.getInstance(screenId).sendMessages(messages);
        }
    }
}
