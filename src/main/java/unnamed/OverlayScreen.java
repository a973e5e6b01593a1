package unnamed;

/**
 * A screen shown for a moment over an account's screens (the quick-text picker). When the contact
 * list is shown while one is the account's top screen, the dialogs waiting behind the shown one
 * are dropped (Dialogs.close).
 */
public interface OverlayScreen {
}
