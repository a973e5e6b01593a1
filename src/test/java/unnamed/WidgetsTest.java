package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class WidgetsTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.installWithStyles();
    }

    /** Menus: a menu row with a right arrow opens its submenu on right, a left-arrow row on left. */
    @Test
    public void submenuArrowsRunTheirTask() {
        Counter task = new Counter();
        ButtonPanel right = new ButtonPanel(task, "More", -1, 2);
        assertFalse(right.handleKeyPressed(-3));
        assertTrue(right.handleKeyPressed(-4));
        ButtonPanel left = new ButtonPanel(task, "Back", -1, 1);
        assertTrue(left.handleKeyPressed(-3));
        assertTrue(left.activate());
        assertEquals(3, task.runs);
    }

    /** Cycling selector wraps around and tells its listener; the stepping one wraps both ways. */
    @Test
    public void selectorsCycleAndStepWithWrap() {
        Counter listener = new Counter();
        String[] options = {"a", "b", "c"};
        SelectorItem cycling = new SelectorItem(0, listener, 1, options, 2, "Title", false);
        cycling.activate();
        assertEquals(0, cycling.getSelectedIndex());
        assertEquals(1, listener.runs);
        SelectorItem stepping = new SelectorItem(0, listener, 2, options, 0, "Title", true);
        assertTrue(stepping.handleKeyPressed(-3));
        assertEquals(2, stepping.getSelectedIndex());
        assertTrue(stepping.handleKeyPressed(-4));
        assertEquals(0, stepping.getSelectedIndex());
    }

    /** Rich text: words wrap at the width. */
    @Test
    public void richTextWraps() {
        Font font = Font.getDefaultFont();
        TextElement[][] wrapped = TextElement.layoutLines(-1, "one two three", font,
                font.stringWidth("one two "), false);
        assertEquals(2, wrapped.length);
        assertEquals("three", "one two three".substring(wrapped[1][0].getStart(), wrapped[1][0].getEnd()));
    }

    /** Contact list: up/down move the selected row within the list, fire opens it. */
    @Test
    public void contactListMovesAndOpensRows() {
        final Component row = new Component();
        final int[] opened = {-1};
        Listener rows = new Listener() {
            public int getItemCount() {
                return 3;
            }

            public void handleItemSelect(int index, boolean selected) {
            }

            public Component getPrimaryActions() {
                return row;
            }

            public Component getSecondaryActions() {
                return row;
            }

            public boolean openItem(int index) {
                opened[0] = index;
                return false;
            }
        };
        ListView list = new ListView(rows, new BackgroundPainter(0, 1));
        assertTrue(list.focusFromAbove());
        assertEquals(0, list.getSelectedIndex());
        assertTrue(list.handleKeyPressed(-2));
        assertTrue(list.handleKeyPressed(-2));
        assertFalse(list.handleKeyPressed(-2));
        assertTrue(list.handleKeyPressed(-1));
        assertTrue(list.handleKeyPressed(-5));
        assertEquals(1, opened[0]);
    }

    /** Rooms: a focused message list scrolled to its end for a new message moves the focus to the last row. */
    @Test
    public void focusedListScrolledToItsEndFocusesTheLastRow() {
        ButtonPanel[] rows = {new ButtonPanel(null, "a"), new ButtonPanel(null, "b")};
        rows[0].setState(0);
        rows[1].setState(0);
        ItemList list = new ItemList(new BackgroundPainter(0, 1));
        list.setBounds(0, 0, 240, 100);
        list.setItemsAt(rows, 0);
        list.layout();
        list.setFocused(true);
        list.scrollTo(Integer.MAX_VALUE);
        assertEquals(1, list.getSelectedIndex());
        assertFalse(rows[0].isFocused());
        assertTrue(rows[1].isFocused());
    }

    /** Pop-up menus (page size 1) wrap from the last row to the first and back. */
    @Test
    public void menuListWrapsAround() {
        ButtonPanel[] rows = {new ButtonPanel(null, "a"), new ButtonPanel(null, "b")};
        rows[0].setState(0);
        rows[1].setState(0);
        ItemList list = new ItemList(new BackgroundPainter(0, 4));
        list.setBounds(0, 0, 240, 100);
        list.setItemsAt(rows, 1);
        list.setPageSize(1);
        list.layout();
        assertTrue(list.nextPage());
        assertEquals(0, list.getSelectedIndex());
        assertTrue(list.prevPage());
        assertEquals(1, list.getSelectedIndex());
    }
}
