package unnamed;

/**
 * Class representing a entry displayed in various menus.
 * 
 */

public final class MenuEntry {

    private String label;

    private Task target;

    public final static MenuEntry selectEntry = new MenuEntry(Strings.get(Strings.FIRST_ENTRY_LABEL), null);

    public final static MenuEntry backEntry = new MenuEntry(Strings
            .get(Strings.SECOND_ENTRY_LABEL), null);

    public MenuEntry(String label, Task target) {
        this.label = label;
        this.target = target;

    }

    public final String getLabel() {
        return label;
    }

    /**
     * Depends on Task.execute, not on target merely being set. selectEntry and backEntry have
     * null targets.
     */
    public final boolean runTarget() {
        return Task.execute(target);
    }

    public final Task getTarget() {
        return target;
    }
}
