package unnamed;

/**
 * A prompt screen asking for one entry. When the contact list is shown while one is the account's
 * top screen, the dialogs waiting behind the shown one are dropped (Dialogs.close).
 */
public interface PopupScreen {
}
