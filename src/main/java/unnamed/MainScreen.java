/*
 * Builds the whole main screen in its constructor. The left softkey opens the menu through
 * UserAction 99. The header holds an optional HeaderItem above a title bar, and the footer is one
 * line tall with a version label. The content is laid out last, after the panels are in place.
 */
package unnamed;

/**
*
* Screen with a header, a title bar and a footer showing the application version.
*/
public final class MainScreen extends BaseScreen {
    public MainScreen(int id) {
        super(id, new Command2(null, null));
        MenuEntry menuEntry = new MenuEntry(Strings.get(id, Strings.MENU), new UserAction(id, 99));
        commandLine.leftEntry = menuEntry;

        header.setItems(new Component[] {
                    showHeader ? new HeaderItem(id) : null,
                    new TitleBar(id, Strings.get(id, Strings.MAIN_TITLE))
        });


        RichTextView versionLabel = new RichTextView(id);
        versionLabel.setFont(StyleManager.fontSoftkey);
        versionLabel.setAlignment(1, 0);
        versionLabel.setWrapping(true);
        if (StyleManager.platformType == 1)
                versionLabel.setPadding(0, 6, 0, 0);

            // Read from the application setting "MIDlet-Version", falling back to "1.0.0", and
            // then put into the VERSION text.
            String versionText = Settings.getInstance().getString("MIDlet-Version", "1.0.0");
            versionText = Strings.format(-1, Strings.VERSION, versionText);
        versionLabel.setText(versionText);

        footer.setHeight(versionLabel.getLineHeight());
        footer.setItems(new Component[] { versionLabel });
        footer.setScroller(new BackgroundPainter(id, 0x03));
        addPanel(footer);

        content.layout();
    }


}
