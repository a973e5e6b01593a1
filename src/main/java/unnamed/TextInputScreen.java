package unnamed;

/**
 * A screen built around one text entry. Its text-input menu (MenuCommand 27: insert smiley, quick
 * text, phone text input on/off, back) starts with the screen's own entry.
 */
public interface TextInputScreen {
    /** The screen's own first entry of the text-input menu, or null for none. */
    ButtonPanel getMenuItem();
}
