package unnamed;

import java.util.Hashtable;

/**
 * This class implements a screen with input forms for searching for other participants
 * (Jabber Users/MUC Rooms).
 */

public final class SearchForm extends BaseScreen implements ActionListener {
    private int mode = 0;
    private int capacity;
    private UsernameItem firstNameField, lastNameField, displayNameField;
    private MenuEntry searchCommand, cancelCommand;
    
    /**
     * Constructor for the searchForm class
     * @param id - screenId for the searchForm
     * @param mode - mode for the form, 0 = search user, 1 = search room
     */
    public SearchForm(int id, int mode) {
        // The superclass is given an empty Command2. The one holding Search and Cancel is
        // assigned once both commands exist.
        super(id, new Command2(null, null));
        this.mode = mode;
        // Per-account maximum field length; 64 when not configured.
        capacity = Settings.getInstance().getInt(id, "usernameCapacity", 64);
        searchCommand = new MenuEntry(Strings.get(id, Strings.SEARCH), new EventTask("SEARCH"));
        cancelCommand = new MenuEntry(Strings.get(id, Strings.CANCEL), new ScreenTask(id, 5));
        commandLine = new Command2(searchCommand, cancelCommand);
        //choose search heading
        String title;
        // Mode 0 builds the user search form; any other value builds the room search form.
        if (mode == 0)
            title = Strings.get(id, Strings.SEARCH_USER_TITLE);
        else
            title = Strings.get(id, Strings.SEARCH_ROOM_TITLE);
        //header components
        Component topWindow[] = new Component[2];
        //add header component
        if (showHeader)
            topWindow[0] = new HeaderItem(id);
        else
            topWindow[0] = null;
        //add title component
        topWindow[1] = new TitleBar(id, title);
        // topWindow[0] is null when the header is disabled.
        header.setItems(topWindow);
        //set title padding
        if (StyleManager.platformType == 1 && id == -1)
            topWindow[1].setPadding(StyleManager.titleX, 0, StyleManager.titleWidthPad + StyleManager.conversationIconRight, StyleManager.titleHeightPad);
        else
            topWindow[1].setPadding(StyleManager.titleMarginLeft, StyleManager.titleMarginTop, StyleManager.titleMarginRight + StyleManager.conversationIconRight, StyleManager.titleMarginBottom);
        //add search for a user fields
        if (mode == 0) {
            // User mode uses three fields. Room mode reuses firstNameField for the room name and
            // lastNameField for the topic, and leaves displayNameField null, so only mode 0 code
            // may read it.
            firstNameField = new UsernameItem(id, 262144, capacity, "", Strings.get(id, Strings.FIRST_NAME) + ":", "", 0);
            lastNameField = new UsernameItem(id, 262144, capacity, "", Strings.get(id, Strings.LAST_NAME) + ":", "", 0);
            displayNameField = new UsernameItem(id, 262144, capacity, "", Strings.get(id, Strings.DISPLAY_NAME) + ":", "", 0);
            body.setItems(new Component[] {firstNameField, lastNameField, displayNameField});
        } else {
            //add search for a room fields
            firstNameField = new UsernameItem(id, 262144, capacity, "", Strings.get(id, Strings.ROOM_NAME) + ":", "", 0);
            lastNameField = new UsernameItem(id, 262144, capacity, "", Strings.get(id, Strings.ROOM_TOPIC) + ":", "", 0);
            body.setItems(new Component[] {firstNameField, lastNameField});
        }
        body.setScroller(new BackgroundPainter(id, 3));
        content.layout();
        setContent(body);
    }
    
    /**
     * @param event - string containing search commands
     */
    @Override
    public final void onCommand(Object event) {
        //if event contains search command do search action
        if (event.equals("SEARCH")) {
            // Each mode sends a search only when at least one field is filled. Otherwise dialog
            // type 16, registered in onScreenChanged, reports the empty search.
            if (mode == 0) {
                if (firstNameField.getText().equals("") && lastNameField.getText().equals("") && displayNameField.getText().equals("")) {
                    Hashtable params = new Hashtable();
                    params.put("text", Strings.get(screenId, Strings.EMPTY_SEARCH_TEXT));
                    params.put("title", Strings.get(screenId, Strings.EMPTY_SEARCH_TITLE));
                    Dialogs.getInstance().show(screenId, 16, params);
                } else {
                    Hashtable params = new Hashtable();
                    // UserAction 29 receives the keys firstName, lastName and displayName; room
                    // search sends roomName and roomTopic with UserAction 30.
                    params.put("firstName", firstNameField.getText());
                    params.put("lastName", lastNameField.getText());
                    params.put("displayName", displayNameField.getText());
                    AppController.getInstance().commitInput();
                    Task.post(new UserAction(screenId, 29, params));
                }
            } else {
                if (firstNameField.getText().equals("") && lastNameField.getText().equals("")) {
                    Hashtable params = new Hashtable();
                    params.put("text", Strings.get(screenId, Strings.EMPTY_SEARCH_TEXT));
                    params.put("title", Strings.get(screenId, Strings.EMPTY_SEARCH_TITLE));
                    Dialogs.getInstance().show(screenId, 16, params);
                } else {
                    Hashtable params = new Hashtable();
                    params.put("roomName", firstNameField.getText());
                    params.put("roomTopic", lastNameField.getText());
                    Task.post(new UserAction(screenId, 30, params));
                }
            }
        }
    }
    
    /**
     * @param previous - the other screen of the change (the one shown before, when active)
     * @param active - true when this screen becomes the shown one
     * @param changeType - how the screen changed, as in BaseScreen.onScreenChanged
     */
    @Override
    public final void onScreenChanged(Displayable2 previous, boolean active, int changeType) {
        super.onScreenChanged(previous, active, changeType);
        // Registration happens once per screen index; activation is repeated on every entry.
        if (!Dialogs.getInstance().isRegistered(screenId))
            Dialogs.getInstance().register(screenId, 16);
        Dialogs.getInstance().resume(screenId);
    }
    
}
