package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PainterTest {

    @BeforeClass
    public static void device() throws Exception {
        TestDevice.install();
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void shapeRowsStartAtTheirOffsets() {
        Image image = Image.createImage(6, 4);
        Graphics g = image.getGraphics();
        g.setColor(0);
        // A left-pointing marker: rows 1, 2, 2, 1 pixels long, right-aligned at column 3.
        Painter.drawShape(g, 1, 0, new int[][] {{2, 1, 1, 2}, {1, 2, 2, 1}});
        int[] rgb = pixels(image);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 6; x++) {
                boolean set = x >= 1 + (y == 0 || y == 3 ? 2 : 1) && x <= 3;
                assertEquals(x + "," + y, set ? 0 : 0xFFFFFF, rgb[y * 6 + x]);
            }
        }
    }

    @Test
    public void boxFillStaysInsideAFrameOfItsWeight() {
        Image image = Image.createImage(10, 10);
        Painter.paintBox(image.getGraphics(), 0, 0, 10, 10, 0x03, 3, new int[] {0x0000FF, 0x00FF00});
        int[] rgb = pixels(image);
        assertEquals(0x0000FF, rgb[0]);
        assertEquals(0x0000FF, rgb[2 * 10 + 2]);
        assertEquals(0x00FF00, rgb[3 * 10 + 3]);
        assertEquals(0x00FF00, rgb[6 * 10 + 6]);
        assertEquals(0x0000FF, rgb[7 * 10 + 7]);
    }
}
