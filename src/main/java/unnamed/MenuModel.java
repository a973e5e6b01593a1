/*
 * Supplies a tab strip with one tab per account and, when AppContext reports conversations, one
 * more at index accountCount. Icons and labels sit in static arrays filled on first construction
 * and shared by every instance; each tab has two icons, plain then selected. setView must supply
 * the SelectionHandler before selectItem or refreshData run, since both read it. selectItem enters
 * the conversations tab by remembering and re-registering the active screen, and leaves it by
 * restoring that screen; other tab changes go to the ListContainer.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Tab model with one tab per account, plus an optional conversations tab at index
 * AppContext.accountCount.
 */
public final class MenuModel implements ListModel {
    private SelectionHandler dataSource;
    private ListContainer menuHost;
    private BaseScreen currentScreen;
    private boolean showTitle;
    private static Image[] iconImages;
    private static String[] tabLabels;

    /**
     * flag is not used; showTitle always starts true and is never changed afterwards.
     */
    public MenuModel(ListContainer host, boolean flag) {
        this.menuHost = host;
        this.showTitle = true;
        loadIcons();
        loadLabels();
    }

    private static void loadIcons() {
        if (iconImages == null) {
            // Two slots per account plus two for conversations: with accountCount 3 the array has
            // 8 entries, account 1 at 2 and 3, conversations at 6 and 7. It is sized once, so a
            // later change to accountCount is not reflected.
            iconImages = new Image[(AppContext.accountCount << 1) + 2];

            for(int index = 0; index < AppContext.accountCount << 1; index += 2) {
                iconImages[index] = StyleManager.loadAccountImage(0 + index / 2, "Lat_nav_BL_01.png");
                iconImages[index + 1] = StyleManager.loadAccountImage(0 + index / 2, "Lat_nav_BL_02.png");
            }

            iconImages[AppContext.accountCount << 1] = StyleManager.loadImage("Lat_nav_conversations_01.png");
            iconImages[(AppContext.accountCount << 1) + 1] = StyleManager.loadImage("Lat_nav_conversations_02.png");
        }
    }

    private static void loadLabels() {
        if (tabLabels == null) {
            // The label at index accountCount is always "Conversations".
            tabLabels = new String[AppContext.accountCount + 1];

            for(int index = 0; index < AppContext.accountCount; ++index) {
                tabLabels[index] = Strings.get(index, Strings.APP_TITLE);
            }

            tabLabels[AppContext.accountCount] = "Conversations";
        }
    }

    public final void setView(SelectionHandler handler) {
        this.dataSource = handler;
    }

    public final int getItemCount() {
        // The extra tab counts only while conversations exist, so index accountCount is out of
        // range otherwise.
        return AppContext.accountCount + (AppContext.getInstance().hasConversations() ? 1 : 0);
    }

    public final boolean selectItem(int index) {
        if (index == AppContext.accountCount) {
            if (AppContext.getInstance().hasConversations()) {
                // The screen registered under the active id is kept in currentScreen so that
                // leaving the conversations tab can put it back.
                BaseScreen conversations = (BaseScreen) AppContext.getScreen(AppContext.getActiveId());
                AppContext.setActiveId(conversations.screenId);
                this.currentScreen = (BaseScreen)AppContext.getScreen(conversations.screenId);
                AppContext.setScreen(conversations.screenId, conversations);
                AppContext.getInstance().transition(1);
                return true;
            } else {
                return false;
            }
        } else if (this.dataSource.getSelectedIndex() == AppContext.accountCount) {
            AppContext.setScreen(this.currentScreen.screenId, this.currentScreen);
            AppContext.setActiveId(index);
            AppContext.getInstance().transition(2);
            return true;
        } else {
            return this.menuHost.selectTab(index);
        }
    }

    public final void onEvent(Object event) {
    }

    public final void refreshData() {
        // Moves the tab selection to AppContext's active id.
        this.dataSource.setSelectedIndex(AppContext.getActiveId());
    }

    public final void clearCurrentScreen() {
        this.currentScreen = null;
    }

    public final boolean isSignedIn() {
        return AppContext.getInstance().isSignedIn();
    }

    public final int getFlags() {
        // 12, plus 1 when showTitle is set; because only the constructor sets showTitle, and sets
        // it true, the result is 13.
        short flags = 4 | 8;
        if (this.showTitle) {
            flags |= 1;
        }

        return flags;
    }

    public final Image getIcon(int index, boolean selected) {
        // Two entries per tab: tab 2 reads entry 5 when selected and entry 4 when not.
        return iconImages[(index << 1) + (selected ? 1 : 0)];
    }

    public final int getItemWidth() {
        return 40;
    }

    public final int getItemHeight() {
        return 52;
    }

    public final String getLabel(int index) {
        return tabLabels[index];
    }
}
