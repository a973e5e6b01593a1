/*
 * Draws the soft-key bar along the bottom of the screen and turns soft-key presses into actions of
 * its left and right menu entries. Both label panels are static and shared by every instance, and
 * each paint writes this instance's labels into them before drawing. Left and right presses act
 * only after onShownChanged has run, which Displayable2.paint calls on every paint. When a label
 * does not fit its panel, painting schedules this bar with the app controller at the text-scroll
 * interval.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Command2 extends Component implements KeyHandler {

    /**
     * The bar's height is the font height plus the vertical margin on both sides, since the shift
     * by one doubles it; e.g. margin 3 and font 14 give 20, and cmdlineY then places the bar flush
     * with the screen bottom.
     */
    public static int cmdlineHeight = (StyleManager.cmdlineMarginV << 1) + StyleManager.fontCmdline.getHeight();
    public static int cmdlineY = StyleManager.screenHeight - cmdlineHeight;
    private static TextBlock leftPanel, rightPanel;
    private TextBlock extraPanel = null;
    public static Command2 empty;
    public MenuEntry leftEntry,  rightEntry;
    public boolean visible;
    private boolean shown;

    static {
        // The left panel covers the left half from x 0 and the right panel covers the right half
        // from screenWidth/2. Each pads its outer edge with the external margin and its inner edge
        // with the internal one, and the two use opposite alignment values.
        leftPanel = createPanel();
        leftPanel.setPosition(0, cmdlineY);
        leftPanel.setAlignment(0, 0);
        leftPanel.setPadding(StyleManager.cmdlineMarginExternal, StyleManager.cmdlineMarginV, StyleManager.cmdlineMarginInternal, 0);

        rightPanel = createPanel();
        rightPanel.setPosition(StyleManager.screenWidth / 2, cmdlineY);
        rightPanel.setAlignment(2, 0);
        rightPanel.setPadding(StyleManager.cmdlineMarginInternal, StyleManager.cmdlineMarginV, StyleManager.cmdlineMarginExternal, 0);

        // Shared instance with no entries: it paints only the bar background, and every soft-key
        // path returns false for it.
        empty = new Command2(null, null);
    }

    public Command2(MenuEntry leftEntry, MenuEntry rightEntry) {
        this.rightEntry = rightEntry;
        this.leftEntry = leftEntry;
        this.shown = false;
    }

    /**
     * Each panel is half the screen wide and one bar high, drawn on a single line in the
     * command-line font and popup text color.
     */
    private static TextBlock createPanel() {
        TextBlock panel = new TextBlock();
        panel.setFont(StyleManager.fontCmdline);
        panel.setTextColor(StyleManager.popupFg);
        panel.setSize(StyleManager.screenWidth / 2, cmdlineHeight);
        panel.setSingleLine(true);
        return panel;
    }

    public final void paint(Graphics g) {
        paintContent(g, 0);
    }

    /**
     * yExtra is passed only to the label panels. The background and the one-pixel popupBg
     * separator at cmdlineY stay at fixed positions, and the background is a gradient box when
     * softkeyGradientColors is set.
     */
    public final void paintContent(Graphics g, int yExtra) {
        if (StyleManager.softkeyGradientColors != null) {
            Painter.paintBox(g, 0, cmdlineY + 1, StyleManager.screenWidth, cmdlineHeight - 1, 4, 0, StyleManager.softkeyGradientColors);
        } else {
            g.setColor(StyleManager.softkeyBg);
            g.fillRect(0, cmdlineY + 1, StyleManager.screenWidth, cmdlineHeight - 1);
        }
        g.setColor(StyleManager.popupBg);
        g.fillRect(0, cmdlineY, StyleManager.screenWidth, 1);

        // overflow becomes true if either label overflowed. In that case this bar is scheduled
        // after TextBlock.scrollInterval with argument 1, so every paint of an overflowing bar
        // schedules another.
        boolean overflow = false;
        if (leftEntry != null) {
            leftPanel.setText(leftEntry.getLabel());
            leftPanel.paint(g, yExtra);
            overflow |= leftPanel.isOverflowing();
        }

        if (rightEntry != null) {
            rightPanel.setText(rightEntry.getLabel());
            rightPanel.paint(g, yExtra);
            overflow |= rightPanel.isOverflowing();
        }
        if (overflow) {
            AppController.getInstance().schedule(TextBlock.scrollInterval, this, 1);
        }
    }

    public final void onShownChanged(boolean shown) {
        this.shown = true;
    }

    /**
     * Returns true only when an entry handled the key, so the caller can pass unhandled keys on.
     */
    public final boolean handleKeyPressed(int keyCode) {
        if (keyCode == -6 && shown) {//soft-keys left
            if (leftEntry != null) {
                // The select entry runs no target; instead it activates the current screen's
                // focused component, if there is one.
                if (leftEntry == MenuEntry.selectEntry) {
                    Displayable2 current = AppController.getInstance().getCurrent();
                    if (current.getFocused() != null) {
                        current.getFocused().activate();
                    }
                } else {
                    leftEntry.runTarget();
                }
                return true;
            }
        } else if (keyCode == -7) {//soft-keys right
            if (shown) {
                return runRightEntry();
            }
        } else if (keyCode == -11) {
            // Key -11 does not check shown. A right entry that is the back entry goes back through
            // the controller. Otherwise the right entry and then the left entry are tried by their
            // Back or Cancel text, and short-circuiting stops at the first success.
            if ( rightEntry == MenuEntry.backEntry && runRightEntry() || tryBack(rightEntry) || tryBack(leftEntry) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * A held right soft key repeats its entry only while visible is also set, which the press path
     * does not require.
     */
    public final boolean handleKeyRepeated(int keyCode) {
        if (keyCode == -7) {//soft-keys right
            if (visible && shown) {
                return runRightEntry();
            }
        }
        return false;
    }

    /**
     * The back entry navigates back through the controller instead of running a target. Returns
     * false only when there is no right entry.
     */
    private boolean runRightEntry() {
        if (rightEntry != null) {
            if (rightEntry == MenuEntry.backEntry) {
                AppController.getInstance().goBack();
            } else {
                rightEntry.runTarget();
            }
            return true;
        }
        return false;
    }

    /**
     * Compares labels with the Back and Cancel strings for the locale given by
     * microedition.locale. A direct match runs the entry and returns its result. Otherwise, if the
     * entry's target is a menu command, its menu is built and the first button showing either text
     * is activated. Returns false for a null entry, no match, or a menu without buttons.
     */
    private static boolean tryBack(MenuEntry entry) {
        String language = System.getProperty("microedition.locale");
        String back = Strings.getString(language, Strings.BACK);
        String cancel = Strings.getString(language, Strings.CANCEL);
        if ( entry != null ) {
            if ( entry.getLabel().equals(back) || entry.getLabel().equals(cancel) ) {
                return entry.runTarget();
            }
            if ( entry.getTarget() instanceof MenuCommand ) {
                ButtonPanel[] buttons = ((MenuCommand)entry.getTarget()).buildMenu().getButtons();
                if ( buttons != null ) {
                    for ( int i = 0; i < buttons.length; i++ ) {
                        if ( buttons[i].getText().equals(back) || buttons[i].getText().equals(cancel) ) {
                            return buttons[i].activate();
                        }
                    }
                }
            }
        }
        return false;
    }
}
