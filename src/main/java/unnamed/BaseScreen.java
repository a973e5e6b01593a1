package unnamed;

/**
 * A full screen of one account (screenId is the account id; -1 for screens of no account). Its
 * content (Displayable2.content) is a column from the top of the screen down to the soft-key bar:
 * the header list (header item and title), the screen's main component (the body list unless
 * setContent puts another one there), and the panels added with addPanel (a footer). The main
 * component takes the height the others leave.
 * <p>
 * The navigator (AppContext) keeps the screens of each account on a stack and shows the top one;
 * AppController paints it with its command line and gives it the keys. A screen closes by
 * AppContext.removeScreen(id) (UserAction 99 does this and shows the screen below).
 */
public abstract class BaseScreen extends Displayable2 {
    /** The top panel: HeaderItem (when showHeader) and TitleBar. */
    public ItemList header;
    /** The main list of the screen. */
    public ItemList body;
    /** The bottom panel; it is shown once added with addPanel. */
    public ItemList footer;
    /** Whether the header item is shown above the title (setting "showHeader"). */
    public boolean showHeader;
    /** Whether the home of the screen is the tab strip of all accounts (setting "tabbedHome"). */
    public boolean splitView;

    private Component main;

    public BaseScreen(int id) {
        this(id, null);
    }

    public BaseScreen(int id, Command2 commandLine) {
        super(id, commandLine);
        showHeader = Settings.getInstance().getBoolean(id, "showHeader", true);
        splitView = Settings.getInstance().getBoolean("tabbedHome", false);
        header = new ItemList(new BackgroundPainter(id, 2));
        header.autoHeight = true;
        body = new ItemList(new BackgroundPainter(id, 1));
        footer = new ItemList(new BackgroundPainter(id, 2));
        footer.autoHeight = true;
        main = body;
        content = new Column();
        content.setItems(new Component[] {header, body});
    }

    /** Puts the component in the place of the main list. */
    public void setContent(Component component) {
        Component[] items = content.getItems();
        Component[] copy = new Component[items.length];
        for (int i = 0; i < items.length; i++) {
            copy[i] = items[i] == main ? component : items[i];
        }
        main = component;
        content.setItems(copy);
    }

    /** Adds a panel below the others, at the bottom of the screen. */
    public void addPanel(Component panel) {
        Component[] items = content.getItems();
        Component[] copy = new Component[items.length + 1];
        System.arraycopy(items, 0, copy, 0, items.length);
        copy[items.length] = panel;
        content.setItems(copy);
    }

    /**
     * A key the focused component does not use goes to the account strip (CommunityBar) of the
     * screen, if it holds one: left and right switch accounts.
     */
    public boolean handleKeyPressed(int keyCode) {
        if (super.handleKeyPressed(keyCode)) {
            return true;
        }
        CommunityBar bar = findBar(content);
        return bar != null && bar.handleKeyPressed(keyCode);
    }

    private static CommunityBar findBar(Component component) {
        if (component instanceof CommunityBar) {
            return (CommunityBar) component;
        }
        Component[] items = component.getItems();
        for (int i = 0; i < items.length; i++) {
            CommunityBar bar = findBar(items[i]);
            if (bar != null) {
                return bar;
            }
        }
        return null;
    }

    /**
     * The screen becomes the shown one (changeType 0), is left for another (1), is shown again
     * after a screen or layer above it closed (2), or the application resumes (3). The first time
     * it is shown, the focus goes to the first panel that takes it.
     */
    public void onScreenChanged(Displayable2 previous, boolean active, int changeType) {
        if (active && focused == null && content.getItems().length > 0) {
            setFocus(content.getItems()[0]);
        }
    }

    /**
     * The column of panels: each panel but the main one keeps the height of its content; the main
     * one fills the rest above the soft-key bar.
     */
    private final class Column extends Component {
        public void layout() {
            Component[] items = getItems();
            int rest = Command2.cmdlineY;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != main) {
                    items[i].setWidth(StyleManager.screenWidth);
                    items[i].layout();
                    rest -= items[i].getHeight();
                }
            }
            int top = 0;
            for (int i = 0; i < items.length; i++) {
                if (items[i] == main) {
                    main.setSize(StyleManager.screenWidth, rest > 0 ? rest : 0);
                    main.setPosition(0, top);
                    main.layout();
                } else {
                    items[i].setPosition(0, top);
                    items[i].layout();
                }
                top += items[i].getHeight();
            }
            setBounds(0, 0, StyleManager.screenWidth, Command2.cmdlineY);
            super.layout();
        }
    }
}
