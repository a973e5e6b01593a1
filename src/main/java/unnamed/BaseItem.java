package unnamed;

/**
 * The state of a scrolling list of components, shared by subclasses; no behaviour here. Offsets
 * are in pixels from the top of the content.
 */
public abstract class BaseItem extends Component {
    protected int itemCount;

    /** The index of the selected item, or -1. */
    protected int cursor;

    protected boolean hasCursor;

    protected boolean empty;

    /** While above 0, no item can be selected. */
    protected int lockCount;

    /** 2: when the cursor cannot move further, the focus moves to the next or previous component of the screen. */
    protected int navigationMode;

    protected int contentHeight;

    protected int scrollOffset;

    protected int viewOffset;

    /** With a positive step, up and down scroll by this many pixels instead of moving the cursor. */
    protected int scrollStep;

    protected int firstVisible;

    protected int lastVisible;

    protected int firstItemOffset;

    protected boolean scrollbarShown;

    public abstract boolean scrollTo(int offset);
}
