/*
 * Builds a list screen with one selectable row per account named in the comma-separated account
 * list from Settings, and opens the chosen account. Rows for accounts missing from the
 * enabled-accounts string are greyed out, made unfocusable and mapped to -1; enabled rows get
 * consecutive indexes in itemIndexes. The select key (-5), or the OK command on the left soft key,
 * reads the focused row's entry and opens that account through AppContext. The constructor fills
 * items and itemIndexes side by side, so a row number from the body indexes both arrays.
 */
package unnamed;

import ui.Main;

public final class AccountSelectScreen extends BaseScreen implements ActionListener {
    private HyperLink[] items;
    /**
     * Maps each row to its position among enabled accounts, or -1 when disabled; for accounts
     * "MSN,ICQ,AIM" with ICQ disabled this is {0, -1, 1}.
     */
    private int[] itemIndexes;

    public AccountSelectScreen() {
        super(-1);
        MenuEntry left = null;
        // The left OK soft key exists only when AppContext reports at least one account; otherwise
        // only the right key is set.
        if (AppContext.accountCount > 0)
            left = new MenuEntry(Strings.get(Strings.LEFT_SOFT_KEY_LABEL), new EventTask("OK"));
        commandLine = new Command2(left, new MenuEntry(Strings.get(Strings.RIGHT_SOFT_KEY_LABEL), new ScreenActionTask(0)));
        String accounts = Settings.getAccountList();
        int count = Settings.getAccountCount();
        items = new HyperLink[count];
        header.setItems(new Component[]{new HeaderItem(screenId)});
        String enabledAccounts = Settings.getEnabledAccounts();
        itemIndexes = new int[count];
        int enabledIndex = 0;
        for (int i = 0; i < items.length; ++i) {
            String accountName;
            // Row i reads the token at position i + 1 of the account list.
            accountName = StringUtil.getToken(accounts, ',', i + 1);
            int key = -1;
            if (Main.matches(accountName, "OC"))
                key = Strings.OC_NAME;
            else if (Main.matches(accountName, "MSN"))
                key = Strings.MSN_NAME;
            else if (Main.matches(accountName, "YAHOO"))
                key = Strings.YAHOO_NAME;
            else if (Main.matches(accountName, "ICQ"))
                key = Strings.ICQ_NAME;
            else if (Main.matches(accountName, "AIM"))
                key = Strings.AIM_NAME;
            items[i] = new HyperLink(0, Strings.get(key), StyleManager
                    .loadImage(new StringBuffer().append("comm_select_").append(accountName).append(".png").toString()), 24);
            items[i].setFocusable(true);
            // Enabled status is a substring search on the enabled-accounts string, not a token
            // comparison.
            if (enabledAccounts.indexOf(accountName) == -1) {
                items[i].setEnabled(false);
                items[i].setDescription(Strings.get(Strings.ACCOUNT_DISABLED_LABEL));
                items[i].setFocusable(false);
                itemIndexes[i] = -1;
            } else {
                itemIndexes[i] = enabledIndex++;
            }
            items[i].setStyle(StyleManager.listItemStyle);
        }
        body.setItemsAt(items, 0);
        body.setScroller(new BackgroundPainter(screenId, 9));
        body.setPageSize(0);
        body.setRowCount(10);
        setContent(body);
        KeyMap.initialize();
    }

    public final boolean handleKeyPressed(int keyCode) {
        if (keyCode == -5) {
            AppContext.getInstance().clearSelection();
            int i;
            // Disabled rows hold -1 and open nothing, but the selection is cleared and the key
            // still goes to the base screen.
            if ((i = itemIndexes[body.getSelectedIndex()]) != -1) {
                AppContext.setActiveId(i);
                AppContext.getInstance().openAccount(i, 1);
            }
        }
        return super.handleKeyPressed(keyCode);
    }

    public final void onCommand(Object command) {
        // The OK command reuses the select-key path, so both routes open the same account.
        if (command.equals("OK"))
            handleKeyPressed(-5);
    }
}
