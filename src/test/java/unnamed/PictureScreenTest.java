package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs G1-G4: the picture screen, the gallery folder. */
public class PictureScreenTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.install();
        StyleManager.loadStyles();
        StyleManager.reloadColors();
    }

    private static byte[] png() throws Exception {
        InputStream in = PictureScreenTest.class.getResourceAsStream("/About.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** A shown picture becomes the one to send or save; once saved, its download is not saved again. */
    @Test
    public void shownPictureIsPendingAndSavedOnce() throws Exception {
        FileTypes viewer = FileTypes.getInstance(0);
        byte[] picture = png();
        assertTrue(viewer.save(picture, 2));
        assertSame(picture, FileTypes.getPendingData());
        assertEquals("png", viewer.getFileName());
        assertFalse(viewer.save("no picture".getBytes(), 2));
        viewer.setKey("http://example.com/pictures/a.png");
        assertNull(FileTypes.find("http://example.com/pictures/a.png"));
        viewer.setSaved(true);
        assertEquals("http://example.com/pictures/a.png", FileTypes.find("http://example.com/pictures/a.png"));
    }

    /** The gallery lists only picture files and shows them as thumbnails of at most 32 pixels. */
    @Test
    public void galleryListsPicturesAsThumbnails() {
        GalleryScreen gallery = new GalleryScreen(0, "file:///c/photos/");
        Vector files = new Vector();
        files.addElement(new Object[] {"a.jpg", new Long(10)});
        files.addElement(new Object[] {"notes.txt", new Long(5)});
        files.addElement(new Object[] {"b.PNG", new Long(20)});
        gallery.updateEntries(files);
        assertEquals(2, gallery.getEntries().size());
        Image thumb = GalleryScreen.createThumbnail(Image.createImage(100, 50));
        assertEquals(32, thumb.getWidth());
        assertEquals(16, thumb.getHeight());
    }
}
