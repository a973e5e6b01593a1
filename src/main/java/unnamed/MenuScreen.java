package unnamed;

/** A screen with its own options menu (MenuCommand 23 shows it). */
public interface MenuScreen {
    ItemArrays getMenu();
}
