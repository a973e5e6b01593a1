package unnamed;

/**
*
* Screen with a header, a title bar and a footer showing the application version.
*/
public final class MainScreen extends BaseScreen {
    public MainScreen(int identifier) {
        super(identifier, new Command2(null, null));
        MenuEntry menuEntry = new MenuEntry(Strings.get(identifier, Strings.MENU), new UserAction(identifier, 99));
        commandLine.leftEntry = menuEntry;

        // The header item appears only when showHeader is set, so the array can hold null.
        header.setItems(new Component[] {
                    showHeader ? new HeaderItem(identifier) : null,
                    new TitleBar(identifier, Strings.get(identifier, Strings.MAIN_TITLE))
        });


        RichTextView vLabel = new RichTextView(identifier);
        vLabel.setFont(StyleManager.fontSoftkey);
        vLabel.setAlignment(1, 0);
        vLabel.setWrapping(true);
        if (StyleManager.platformType == 1)
                vLabel.setPadding(0, 6, 0, 0);

            // Falls back to "1.0.0" when the property is absent.
            String vText = Settings.getInstance().getString("MIDlet-Version", "1.0.0");
            vText = Strings.format(-1, Strings.VERSION, vText);
        vLabel.setText(vText);

        // The footer is one line of the version text high.
        footer.setHeight(vLabel.getLineHeight());
        footer.setItems(new Component[] { vLabel });
        footer.setScroller(new BackgroundPainter(identifier, 0x03));
        addPanel(footer);

        // Runs after the footer panel is added, so layout covers all panels.
        content.layout();
    }


}
