/*
 * Abstract text field that holds its text in a StringBuffer with a cursor position and routes
 * every key press in handleKeyPressed. Digit keys either go to the subclass's appendDigit, or,
 * when T9 can be used, open a native TextBox that takes over the display until commandAction
 * handles its OK or Back, restores the canvas, commits the text and may ask the current screen to
 * send. The mode key cycles through the modes array built in the constructor and can flip the
 * static t9Active flag, which every editor shares. Subclasses supply the editing steps:
 * appendChar, appendDigit, deleteChar, moveCursor, commitText and paintContent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public abstract class TextEditorBase extends Component implements KeyHandler,
        CommandListener, ActionListener {
    protected static int multiTapTimeout = 800;
    /**
     * Read once when the class is loaded, defaulting to 500.
     */
    protected static final int cursorBlinkDelay = Settings.getInstance().getInt(
            "cursorBlinkDelay", 500);

    protected StringBuffer text;
    protected boolean active;
    protected boolean predictiveAllowed;
    private int inputFlags;
    int position;
    protected KeyMap[] modes;
    protected int modeIndex;
    /**
     * Eleven counters, all reset together by clearKeyCounts on input reset and on every mode
     * change.
     */
    int[] keyPressCounts = new int[11];
    protected boolean busy;
    protected long lastKeyTime;

    private Command submitCommand;
    private Command passKeyCommand;
    private TextBox editBox;
    protected MenuEntry menuItem;
    /**
     * Static, so turning T9 on or off in one editor affects all of them.
     */
    private static boolean t9Active;

    /**
     * Field initializers run before the constructor body, so this sets the starting value and the
     * constructor can only force it to true.
     */
    private boolean t9Disabled = !TextEditorBase.disposed
            && (this instanceof T9TextField)
            && Settings.getInstance().getBoolean("T9InConversationOnly", true);
    /**
     * When set, left and right on an empty field are not consumed, so the screen can handle them.
     */
    private boolean multiLineSwitch = this instanceof WrappedTextField
            && Settings.getInstance().getBoolean("supportedConversationSwitchOnMultiLine", false);

    private boolean ready;
    protected int maxLength;
    protected boolean pendingCommit;
    protected int screenId;
    protected boolean locked;
    private boolean wrapMode;
    protected boolean editable;
    protected int lastKey;
    private boolean inProgress;
    private boolean isPredictive;

    /**
     * Once set by finish, new editors no longer take the initial T9 restriction and the mode key
     * stops cycling modes.
     */
    private static boolean disposed;

    /**
     * Called once the editors are to stop switching modes; it also leaves T9 marked active.
     */
    public static void finish() {
        TextEditorBase.disposed = true;
        t9Active = true;
    }

    protected TextEditorBase(int constraints, int textFlags,
            KeyMap[] keyModes) {
        if (Settings.getInstance().getBoolean("T9Disabled", false))
            t9Disabled = true;
        inputFlags = textFlags;
        // bit 0x10000 of the constraints turns on wrap mode
        wrapMode = ((constraints & 0x10000) == 65536);

        // Wrap mode adds the keypad default flags to the native text box's flags.
        if (wrapMode)
            textFlags |= KeypadSettings.defaultFlags;

        if (t9Disabled) {
            // With T9 off, the given modes are used exactly as passed, null entries included.
            modes = keyModes;
        } else {
            // Nulls are dropped, PREDICTIVE is added if predictive text is enabled, and PHONE_TEXT_BOX
            // is always last. Example: {A, null, B} gives {A, B, PREDICTIVE, PHONE_TEXT_BOX}.
            Vector allowedModes = new Vector();
            for (int i = 0; i < keyModes.length; i++) {
                if (keyModes[i] != null) {
                    allowedModes.addElement(keyModes[i]);
                }
            }
            boolean predictiveEnabled = Settings.getInstance().getBoolean("PredictiveTextEnabled",
                    true);
            if (predictiveEnabled) {
                allowedModes.addElement(KeyMap.PREDICTIVE);
            }
            allowedModes.addElement(KeyMap.PHONE_TEXT_BOX);
            modes = new KeyMap[allowedModes.size()];
            for (int i = 0; i < allowedModes.size(); i++) {
                modes[i] = (KeyMap) allowedModes.elementAt(i);
            }
        }

        // inputFlags is assigned again, now carrying the wrap-mode flags added above, which the
        // native TextBox receives.
        inputFlags = textFlags;
        wrapMode = ((constraints & 0x10000) == 65536);

        // bit 0x20000 of the constraints turns predictive input off
        predictiveAllowed = ((constraints & 0x20000) != 131072);

        inProgress = false;
        // modeIndex is still 0 here, so this reflects the first mode.
        isPredictive = (modes[modeIndex] == KeyMap.PREDICTIVE);

        // Set last, so handleKeyPressed ignores keys until construction has finished.
        ready = true;

    }

    public void commandAction(Command c, Displayable displayable) {
        inProgress = false;
        boolean commit = false;
        // Back: when enablePassLastKeyToT9 is on, handleKeyPressed appended the pressed digit
        // before opening the box, so deleteChar removes it again.
        if (c == this.passKeyCommand) {
            if (Settings.getInstance().getBoolean(
                    "enablePassLastKeyToT9", false)) {
                deleteChar();
            }
        } else if (c == this.submitCommand) {
            String tempText = editBox.getString();
            resetInput();
            commitText(tempText, true);
            commit = true;
        }
        // Whichever command fired, the box and its commands are released, the canvas is shown
        // again and dialogs for this screen resume.
        passKeyCommand = null;
        submitCommand = null;
        editBox = null;
        Form emptyForm = new Form("");
        AppController.getInstance().setCurrent(emptyForm);
        Tracer.resume();
        AppController.getInstance().showCanvas();
        BaseScreen screen = AppController.getInstance().getCurrentScreen();
        // Only OK sends; the screen is fetched after showCanvas so the one now on display gets the
        // SEND command.
        if (commit) {
            trySend(screen);
        }
        Dialogs.getInstance().resume(screenId);
    }

    /**
     * Forwarded as key -8, which handleKey turns into deleteChar.
     */
    public final void onCommand(Object command) {
        AppController.getInstance().dispatchKey(-8);
    }

    /**
     * Drops any pending commit and native-box references and clears the key counters.
     */
    protected void resetInput() {
        pendingCommit = false;
        submitCommand = null;
        passKeyCommand = null;
        editBox = null;
        clearKeyCounts();
    }

    protected final void clearKeyCounts() {
        for (int i = 0; i < 11; i++) {
            keyPressCounts[i] = 0;
        }
    }

    public abstract void commitText(String newText, boolean cursorAtEnd);

    public final void commitTextNow(String text) {
        commitText(text, true);
    }



    public static void setT9Active(boolean active) {
        t9Active = active;
    }

    public static boolean isT9Active() {
        return t9Active;
    }

    public final boolean canUseT9() {
        if (TextEditorBase.t9Active && !t9Disabled) {
            return true;
        }
        return false;
    }

    /**
     * An empty buffer yields "" through substringInclusive's empty check.
     */
    public String getText() {
        if (text == null) {
            return "";
        }
        return substringInclusive(0, text.length()-1);
    }


    /**
     * Both ends are inclusive: for text "hello", (1, 3) returns "ell".
     */
    protected String substringInclusive(int startIndex, int endIndex) {
        if (text == null || text.length() == 0)
            return "";
        if (startIndex < 0 || endIndex > text.length()) {
            throw new IllegalArgumentException("Illegal arguments. Debug:\n" + "startIndex = " + startIndex + "\nendIndex = " + endIndex + "\nbuffer.size() " + "= " + text.length());
        }
        char[] arr = new char[endIndex - startIndex + 1];
        for  (int i=startIndex; i<=endIndex; i++)
            arr[i-startIndex] = text.charAt(i);
        return "" + new String(arr);

    }

    public final boolean appendText(String newText) {
        int len;
        // All or nothing: with maxLength 10 and 8 characters present, "abc" would give 11, so
        // nothing is appended and false is returned.
        if ((len = newText.length()) == 0 || len + text.length() > maxLength) {
            return false;
        }
        for (int i = 0; i < len; ++i) {
            appendChar(newText.charAt(i));
        }
        relayout();
        return true;
    }


    protected abstract boolean appendChar(char c);


    protected final void updateSoftKeys(boolean isSend) {

        if (screenId == -1) {
            Strings.get(Strings.INPUT_HINT);
        } else {
            Strings.get(screenId, Strings.SCREEN_INPUT_HINT);
        }
        AppController canvas;
        if ((canvas = AppController.getInstance()) == null) {
            return;
        }



    }

    public final boolean isInputDone() {
        // Input counts as done unless predictive input is allowed and the field is inactive; with
        // predictive off it is always done.
        if (predictiveAllowed && (!predictiveAllowed || !active)) {
            return false;
        }

        return true;
    }

    public final boolean isEmpty() {
        if (text.length() == 0) {
            return true;
        }
        return false;
    }

    protected void setActive(boolean focused) {
        active = focused;
        // Leaving the field clears busy and resets the soft keys; entering it shows them according
        // to pendingCommit.
        if (!focused) {
            updateSoftKeys(false);
            busy = false;
        } else {
            updateSoftKeys(pendingCommit);
        }
    }

    /**
     * Only conversation, room and message screens receive SEND; for any other screen it returns
     * false so the caller keeps looking at the key.
     */
    private static boolean trySend(BaseScreen screen) {
        boolean commit = false;
        if (screen instanceof ConversationScreen) {
            commit = true;
            ((ConversationScreen) screen).onCommand("SEND");

        } else if (screen instanceof RoomScreen) {
            commit = true;
            ((RoomScreen) screen).onCommand("SEND");
        } else if (screen instanceof MessageScreen) {
            commit = true;
            ((MessageScreen) screen).onCommand("SEND");

        }
        return commit;
    }


    public boolean handleKeyPressed(int key) {
        lastKey = key;
        // While the native box is open or construction is unfinished, every key is swallowed.
        if (inProgress || !ready) {
            return true;
        }
        // Select toggles the predictive field: when inactive, isInputDone is false and the field
        // becomes active, and when active it is deactivated.
        if (key == -5 && predictiveAllowed) {
            setActive(!isInputDone());
            return true;
        }

        busy = false;
        BaseScreen screen;
        // Digit keys are handled here and never reach the navigation checks below.
        if (KeypadSettings.isNumericKey(key)) {
            if (canUseT9()) {
                // The current text is committed before the native box opens, so the box starts
                // with it.
                commitText(getText(), true);
                if (Settings.getInstance().getBoolean("enablePassLastKeyToT9", false)) {
                    // Star maps to 10; digit key codes are the characters '0' to '9', so '5' (53)
                    // gives 5.
                    if (key == KeypadSettings.starKey) {
                        appendDigit(10);
                    } else {
                        appendDigit(key - 48);
                    }
                }

                final String value = "";
                // inProgress stays set until commandAction runs, so the canvas ignores keys while
                // the native TextBox is on screen.
                inProgress = true;
                Tracer.pause();
                editBox = new TextBox(value, getText(), maxLength, inputFlags);
                submitCommand = new Command(Strings.get(screenId, Strings.OK_LABEL), Command.OK, 1);
                passKeyCommand = new Command(Strings.get(screenId, Strings.BACK_LABEL), Command.BACK, 0);
                editBox.addCommand(submitCommand);
                editBox.addCommand(passKeyCommand);
                editBox.setCommandListener(this);
                AppController.getInstance().setCurrent(editBox);
                return true;
            } else {
                // Without T9, typing a digit first activates a predictive-capable field.
                if (predictiveAllowed) {
                    setActive(true);
                }
                if (key == KeypadSettings.starKey) {
                    return appendDigit(10);
                }
                return appendDigit(key - 48);
            }

        }
        // An inactive predictive field passes non-digit keys on to the screen.
        if (!isInputDone()) {
            return false;
        }

        screen = AppController.getInstance().getCurrentScreen();
        lastKeyTime = 0;
        if (key == -8) {
            return deleteChar();
        }

        // Left and right move the cursor unless T9 is usable, the current displayable is
        // ItemArrays, or the multi-line switch applies to an empty field; in those cases the key
        // falls through and is returned unhandled.
        if (key == -3 && !canUseT9()) {
            if (!(AppController.getInstance().getCurrent() instanceof ItemArrays)
                    && (!multiLineSwitch || !isEmpty())) {
                moveCursor(-1);
                return true;
            }
        } else if (key == -4 && !canUseT9()) {
            if (!(AppController.getInstance().getCurrent() instanceof ItemArrays)
                    && (!multiLineSwitch || !isEmpty())) {
                moveCursor(1);
                return true;
            }
        } else if (key == KeypadSettings.modeKey) {
            // On an empty search field the mode key is left to the screen.
            if ((this instanceof SearchField) && isEmpty()) {
                return false;
            }
            // cycle to the next input mode
            if (!disposed) {
                // Wraps around: with 4 modes, index 3 goes back to 0.
                modeIndex++;
                if (modeIndex >= modes.length) {
                    modeIndex = 0;
                }
                clearKeyCounts();
                isPredictive = modes[modeIndex] == KeyMap.PREDICTIVE;
                // Moving onto PHONE_TEXT_BOX flips T9, and moving off it flips it back: with modes
                // {A, PHONE_TEXT_BOX} and T9 on at PHONE_TEXT_BOX, the next press selects A,
                // canUseT9 is true, and T9 turns off.
                if (modes[modeIndex] == KeyMap.PHONE_TEXT_BOX) {
                    setT9Active(!t9Active);
                } else if (canUseT9()) {
                    setT9Active(!t9Active);
                }
                return true;
            }
            return false;
        } else if (key == -5
                || key == -10) {
            if (trySend(screen)) {
                return true;
            }
        }
        // Down (-2) and up (-1) go to handleArrow, which by default reports them unhandled.
        if (key == -2) {
            return handleArrow(false);
        }
        if (key == -1) {
            return handleArrow(true);
        }
        return false;
    }
    public abstract boolean handleKeyRepeated(int key);

    protected abstract boolean appendDigit(int key);

    protected abstract boolean deleteChar();

    protected abstract boolean moveCursor(int offset);

    protected boolean handleArrow(boolean up) {
        return false;
    }

    public final void setFocused(boolean shown) {
        super.setFocused(shown);
        // The soft keys show the pending commit only while the field is shown, and losing focus
        // deactivates a predictive field.
        updateSoftKeys(shown && pendingCommit);
        busy = false;
        if (predictiveAllowed && !shown) {
            setActive(false);
        }
    }

    public final int getIndex() {
        return position;
    }

    /** Puts the cursor at the given character index. */
    public void setCursor(int pos) {
        position = pos;
    }

    /** The number of text lines the field shows its text on. */
    public int getLineCount() {
        return 1;
    }

    public void paint(Graphics g) {
        // paintContent narrows the clip to the text area; the items painted after get it back.
        int[] clip = AppController.saveClip(g);
        paintContent(g, super.paintMode);
        AppController.restoreClip(g, clip);

    }

    public abstract void paintContent(Graphics g, int mode);

    public final boolean isWrapMode() {
        return wrapMode;
    }

    public final boolean isReadOnly() {
        return false;
    }

    public final boolean isPredictive() {
        return isPredictive;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }




}
