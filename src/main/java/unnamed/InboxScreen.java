/*
 * Lists the enabled accounts in Settings order, one focusable row each, and opens the one chosen.
 * Rows are numbered by a running counter, not by the account's place in Settings, so row k shows
 * AppContext community k; the active account's row starts selected. Fire or Select removes this
 * screen, then opens the account.
 */
package unnamed;

/**
 * The accounts (ScreenTask 10): one row per account with its user name and whether it is signed in.
 * Choosing a row shows that account (its contact list, or its sign-in screen).
 */
public final class InboxScreen extends BaseScreen implements ActionListener {

    public InboxScreen(int id) {
        super(id, new Command2(new MenuEntry(Strings.get(id, Strings.SELECT), new EventTask("OK")),
                new MenuEntry(Strings.get(id, Strings.BACK), new UserAction(id, 99))));
        header.setItems(new Component[] {showHeader ? new HeaderItem(id) : null,
                new TitleBar(id, Strings.get(id, Strings.ACCOUNTS))});
        String accounts = Settings.getAccountList();
        String enabled = Settings.getEnabledAccounts();
        HyperLink[] rows = new HyperLink[AppContext.accountCount];
        int account = 0;
        // Settings tokens are numbered from 1; a name missing from the enabled list is skipped
        // without moving the counter on.
        for (int i = 1; i <= Settings.getAccountCount() && account < rows.length; i++) {
            String name = StringUtil.getToken(accounts, ',', i);
            if (enabled.indexOf(name) == -1) {
                continue;
            }
            String user = AppContext.getCommunity(account).getUserName();
            rows[account] = new HyperLink(account, user != null && user.length() > 0 ? user : name,
                    StyleManager.loadImage("comm_select_" + name + ".png"), 24);
            rows[account].setFocusable(true);
            // Status code 0 is used for a connected community, and 2 for one that is not.
            rows[account].setDescription(Strings.getStatusText(account,
                    AppContext.getCommunity(account).isConnected() ? 0 : 2, false));
            rows[account].setStyle(StyleManager.listItemStyle);
            account++;
        }
        body.setItems(rows);
        int active = AppContext.getActiveId();
        if (active >= 0 && active < rows.length) {
            body.setSelectedIndex(active);
        }
    }

    public boolean handleKeyPressed(int keyCode) {
        // -5 is fire; it opens the row here instead of going to the body.
        if (keyCode == -5) {
            onCommand("OK");
            return true;
        }
        return super.handleKeyPressed(keyCode);
    }

    public void onCommand(Object event) {
        if ("OK".equals(event)) {
            int chosen = body.getSelectedIndex();
            AppContext.getInstance().removeScreen(screenId);
            // The screen is already gone, so a negative index opens nothing.
            if (chosen >= 0 && chosen != screenId) {
                AppContext.getInstance().openAccount(chosen, 1);
            }
        }
    }
}
