package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * UI component used to enter and display user names.
 * 
 */
public final class UsernameItem extends Layout {

    /**
     * Editor used to input the user name.
     */
    private TextEditorBase editor;

    /**
     * Creates a new username item.
     * 
     * @param screenId id of the screen
     * @param constraints allowed constraints
     * @param maxLength maximum length of the item
     * @param defaultText default text
     * @param title title of the item
     * @param defaultPad not used
     * @param columns columns
     */
    public UsernameItem(final int screenId, final int constraints, final int maxLength,
            final String defaultText, final String title, final String defaultPad,
            final int columns) {
		this(screenId, constraints, maxLength, defaultText, title, defaultPad, columns, false);
    }
    
    /**
     * Creates a new username item.
     * @param screenId id of the screen
     * @param constraints allowed constraints
     * @param maxLength maximum length of the item
     * @param defaultText default text
     * @param title title of the item
     * @param defaultPad not used
     * @param columns number of columns
     * @param wrapped true - widget wrap its content, false - nick shortened
     */
    public UsernameItem(final int screenId, final int constraints, final int maxLength, 
    		final String defaultText, final String title, final String defaultPad, final int columns, final boolean wrapped) {
        super(screenId, title);
        new Command(Strings.get(screenId, Strings.OK_LABEL), Command.OK, 0);
        new Command(Strings.get(screenId, Strings.CANCEL_LABEL), Command.CANCEL, 1);

        // Numeric nicks need billing inactive and the per-screen setting on.
        boolean isNumericNick = (!BillingController.isActive()
                && Settings.getInstance().getBoolean(screenId,
                "useNumericUsername", false));
        // Bit 0x40000 plus numeric nicks gives a digits-only keymap on the default keypad, and
        // columns is unused. Bit 0x80000 gives the non-predictive keymap. Otherwise the editor's
        // own default applies. In each branch wrapped picks WrappedTextField over T9TextField.
        if ((constraints & 0x40000) == 0x40000
                && isNumericNick) {
        	if (!wrapped) {
	            editor = new T9TextField(screenId, new KeyMap[] { KeyMap.DIGITS },
	                    maxLength, constraints, KeypadSettings.defaultKeyPad);
        	} else {
        		editor = new WrappedTextField(screenId, new KeyMap[] { KeyMap.DIGITS },
	                    maxLength, constraints, KeypadSettings.defaultKeyPad);
        	}
        } else if ((constraints & 0x80000) == 0x80000) {
        	if (!wrapped) {
        		editor = new T9TextField(screenId, new KeyMap[] { KeyMap.NON_PREDICTIVE },
	                    maxLength, constraints, columns);
        	} else {
        		editor = new WrappedTextField(screenId, new KeyMap[] { KeyMap.NON_PREDICTIVE },
	                    maxLength, constraints, columns);
        	}
        } else {
        	if (!wrapped) {
        		editor = new T9TextField(screenId, maxLength, constraints, columns);
        	} else {
        		editor = new WrappedTextField(screenId, maxLength, constraints, columns);
        	}
        }
        editor.commitText(defaultText, true);
        editor.setParent(this);
    }

    /**
     * Sets new text inside the text box overriding the previous one
     * 
     * @param text Java.lang.String
     */
    public final void setText(final String text) {
        editor.commitText(text, true);
    }

    /**
     * Returns the current text
     * 
     * @return java.lang.String
     */
    public final String getText() {
        return editor.getText();
    }

    /**
     * @param keyCode Handle key press event.
     * @return true, if event is handled by item
     */
    public final boolean handleKeyPressed(final int keyCode) {
        return editor.handleKeyPressed(keyCode);
    }

    /**
     * @param keyCode Handle soft key press events
     * @return true, if event is handled by the item
     */
    public final boolean handleKeyRepeated(final int keyCode) {
        return editor.handleKeyRepeated(keyCode);
    }

    /**
     * The editor is told of the change before the base class updates.
     */
    public final void setFocused(final boolean isActive) {
        editor.setFocused(isActive);
        super.setFocused(isActive);
    }

	/**
	 * Draws the editor at the given position.
	 */
    public final void paintContent(final Graphics graphicsContext, final int itemX, final int itemY) {
        editor.setPosition(itemX, itemY);
        editor.paint(graphicsContext);
    }

	/**
	 * Returns the line count of the editor.
	 */
    public final int getLineCount() {
        return editor.getLineCount();
    }

    public final int getContentHeight() {
        return editor.getHeight();
    }
	
	/**
	 * Set cursor to proper position
	 * 
	 * @param recomendedCursor
	 */
    public final void moveCursor(final int recomendedCursor) {
        // Cursor moves are relative, so the cursor goes back to 0 and then forward. Example: at
        // index 5 with recommended 2, it moves -5, then +2, ending at 2.
        int cursorPosition;
        cursorPosition = editor.getIndex();
        editor.moveCursor((-1 * cursorPosition));
        editor.moveCursor(recomendedCursor);
    }

    public final void setLabelWidth(int width) {
        editor.setWidth(width);
    }

    public final int getCursorPosition() {
        return editor.getIndex();
    }

    public final void resetLayout() {
        editor.layout();
    }

    /**
     * Sets correct cursor position
     */
    public final void setCursor(final int position) {
        editor.setCursor(position);
    }

    public final boolean isEmpty() {
        return editor.isEmpty();
    }

    /**
     * Invalidates screen.
     */
    public final void onShow() {
        // Refreshes the owner only while this item has focus.
        if (focused) {
            parent.requestLayout();
        }
    }

}
