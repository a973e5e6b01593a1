package unnamed;

/** A screen listing contacts that shows them again when a contact was removed. */
public interface RefreshableScreen {
    void refreshView();
}
