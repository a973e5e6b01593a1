/*
 * Checks three behaviours of the Component tree using plain instances and no device setup.
 * setItems keeps the children in order, drops nulls, and gives each child its parent and
 * neighbours. Only a component marked focusable takes the focus. A change in a leaf marks the root
 * dirty until a layout of the root clears the whole chain.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComponentTest {

    @Test
    public void childrenKeepTheirOrderWithoutNulls() {
        Component a = new Component(), b = new Component(), root = new Component();
        Component[] given = {a, b};
        root.setItems(given);
        // assertSame shows that an array without nulls is kept as the very same object.
        assertSame(given, root.getItems());
        root.setItems(new Component[] {null, a, null, b});
        // The two nulls are dropped and a and b keep their order, so the result equals the earlier
        // array by content.
        assertArrayEquals(given, root.getItems());
        assertSame(root, b.getParent());
        assertSame(b, root.getNext(a));
        assertSame(a, root.getPrevious(b));
        // The last child has no next sibling, so getNext returns null and does not wrap around to
        // the first.
        assertNull(root.getNext(b));
    }

    @Test
    public void onlyAFocusableComponentTakesTheFocus() {
        Component label = new Component(), field = new Component();
        field.setFocusable(true);
        assertFalse(label.focusFromAbove());
        assertFalse(label.isFocused());
        assertTrue(field.focusFromBelow());
        assertTrue(field.isFocused());
        field.blurDownward();
        assertFalse(field.isFocused());
    }

    @Test
    public void aChangedChildIsLaidOutWithItsAncestors() {
        Component leaf = new Component(), middle = new Component(), root = new Component();
        middle.setItems(new Component[] {leaf});
        root.setItems(new Component[] {middle});
        root.layout();
        assertFalse(leaf.isDirty());
        leaf.onShownChanged(true);
        assertTrue(root.isDirty());
        root.layout();
        assertFalse(leaf.isDirty());
        assertFalse(middle.isDirty());
    }
}
