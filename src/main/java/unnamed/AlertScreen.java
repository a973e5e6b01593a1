package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The progress screen (ScreenTask 4): a text such as "Signing in..." with, in progress mode 0, a moving
 * bar, while a request to the server runs; its soft keys cancel or leave it. The account's
 * controller adds the state of the connection under the text (appendStatus).
 */
public final class AlertScreen extends BaseScreen {
    /** The state line under the text; data is its text, or null for none. */
    public final Status entry = new Status();

    private final String messageText;
    private final RichTextView view;
    /** The state line the view shows now. */
    private String shownStatus;

    public static final class Status {
        public String data;
    }

    public AlertScreen(int id, String messageText, int progressMode, Command2 commandLine) {
        super(id, commandLine);
        this.messageText = messageText != null ? messageText : "";
        view = MessageScreen.showText(this, Strings.get(id, Strings.TITLE), this.messageText);
        view.setAlignment(1, 0);
        if (progressMode == 0) {
            body.setItems(new Component[] {view, new ProgressBar()});
        }
    }

    /** Shows the state of the connection under the text. */
    public void appendStatus(String status) {
        entry.data = status;
        AppController.getInstance().refresh();
    }

    public void paint(Graphics g) {
        String status = entry.data;
        if (status == null ? shownStatus != null : !status.equals(shownStatus)) {
            shownStatus = status;
            view.setText(status == null || status.length() == 0 ? messageText : messageText + "\n" + status);
            content.layout();
        }
        super.paint(g);
    }

    /** A block that runs along a track, moved on while the screen is shown. */
    private final class ProgressBar extends Component {
        private static final int STEPS = 10;
        private static final int PERIOD = 200;
        private int step;

        public void layout() {
            setHeight(StyleManager.popupBodyMarginV * 2 + 8);
            super.layout();
        }

        public void paint(Graphics g) {
            int left = x + StyleManager.popupMarginH;
            int track = width - 2 * StyleManager.popupMarginH;
            int top = y + StyleManager.popupBodyMarginV;
            g.setColor(StyleManager.getColor(screenId, 1));
            g.drawRect(left, top, track - 1, 7);
            int block = track / 4;
            g.fillRect(left + (track - block) * step / STEPS, top, block, 8);
            if (AppController.getInstance().getActiveScreen() == AlertScreen.this) {
                step = (step + 1) % (STEPS + 1);
                AppController.getInstance().schedule(PERIOD, this, 1);
            }
        }
    }
}
