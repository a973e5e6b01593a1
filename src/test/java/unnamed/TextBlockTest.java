/*
 * Tests of TextBlock layout and painting on the headless emulator device: height from padding and
 * line count, and scrolling of a line too wide for the block. The class set-up installs the device
 * before the default font is taken.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextBlockTest {
    private static Font font;

    @BeforeClass
    public static void device() throws Exception {
        TestDevice.install();
        font = Font.getDefaultFont();
    }

    private static TextBlock block(String text, int width) {
        TextBlock block = new TextBlock();
        block.setFont(font);
        // The height checks below add 3 and 1, so the second and fourth arguments are the vertical
        // padding and the others, 2 and 2, the horizontal.
        block.setPadding(2, 3, 2, 1);
        block.setText(text);
        block.setWidth(width);
        return block;
    }

    @Test
    public void wrappedTextBreaksAtSpacesAndGrows() {
        // The width is "one two" plus the 4 pixels of horizontal padding, so with wrapping "three"
        // must go to a second line.
        TextBlock block = block("one two three", font.stringWidth("one two") + 4);
        // Without wrapping: 3 + one line + 1.
        assertEquals(3 + font.getHeight() + 1, block.getHeight());
        block.setWrapping(true);
        assertEquals(3 + 2 * font.getHeight() + 1, block.getHeight());
        assertFalse(block.isOverflowing());
    }

    /**
     * Turns the painted pixels into a string so two paints can be compared with equals.
     */
    private static String render(TextBlock block) {
        Image image = Image.createImage(block.getWidth(), block.getHeight());
        block.paint(image.getGraphics());
        int[] rgb = new int[block.getWidth() * block.getHeight()];
        image.getRGB(rgb, 0, block.getWidth(), 0, 0, block.getWidth(), block.getHeight());
        return java.util.Arrays.toString(rgb);
    }

    @Test
    public void tooLongLineScrollsWhileScrollingIsOnAndStartsOver() {
        TextBlock block = block("Wide soft key label", 30);
        assertTrue(block.isOverflowing());
        block.setScrolling(false);
        String still = render(block);
        // With scrolling off, repeated paints are identical.
        assertEquals(still, render(block));
        block.setScrolling(true);
        assertNotEquals(still, render(block));
        int paints = 1;
        // Each paint advances the scroll; counting paints until the picture matches the still one
        // shows the scroll starts over within 200 paints.
        while (!still.equals(render(block)) && paints < 200) {
            paints++;
        }
        assertTrue(paints < 200);
    }
}
