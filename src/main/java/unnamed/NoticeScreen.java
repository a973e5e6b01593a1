package unnamed;

/**
 * The APN notice (ScreenTask 50) shown once at the start, before the update check: the application goes
 * on the internet through the phone's access point. OK goes on with the start (UserAction 63).
 */
public final class NoticeScreen extends BaseScreen implements ActionListener {

    public NoticeScreen(int id) {
        super(id, new Command2(new MenuEntry(Strings.get(id, Strings.OK), new EventTask("OK")), null));
        MessageScreen.showText(this, Strings.get(id, Strings.NOTICE_TITLE), Strings.get(id, Strings.APN_ALERT_TEXT));
    }

    public void onCommand(Object event) {
        if ("OK".equals(event)) {
            // Closed first: the start chain shows the terms only while no screen of no account is
            // open.
            AppContext.getInstance().removeScreen(screenId);
            Task.post(new UserAction(-1, 63));
        }
    }
}
