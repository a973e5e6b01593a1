package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

/** Pictures: the picture screen, the gallery folder. */
public class PictureScreenTest {
    @BeforeClass
    public static void device() throws Exception {
        TestDevice.installWithStyles();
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
        assertEquals("png", viewer.getExtension());
        assertFalse(viewer.save("no picture".getBytes(), 2));
        viewer.setKey("http://example.com/pictures/a.png");
        assertNull(FileTypes.find("http://example.com/pictures/a.png"));
        viewer.setSaved(true);
        assertEquals("http://example.com/pictures/a.png", FileTypes.find("http://example.com/pictures/a.png"));
    }

    /** The phone's file system (file:///c/) in a new folder, and the application on its home screen. */
    private static File fileSystem() throws Exception {
        File root = Files.createTempDirectory("fs").toFile();
        new File(root, "c").mkdir();
        Map<String, String> config = new HashMap<>();
        config.put("fsRoot", root.getPath());
        new FileSystem().registerImplementation(config);
        AppContext.init();
        AppContext.getInstance().showHome();
        return root;
    }

    /** Saving a received picture: a downloaded picture is saved (UserAction 38, then 37) under the name given. */
    @Test
    public void downloadedPictureIsSavedUnderTheGivenName() throws Exception {
        File root = fileSystem();
        byte[] picture = png();
        FileTypes.getInstance(0).save(picture, 2);
        new UserAction(0, 38).execute();
        ((InputScreen) AppController.getInstance().getCurrent()).setText("beach");
        new UserAction(0, 37).execute();
        assertArrayEquals(picture, Files.readAllBytes(new File(root, "c/beach.png").toPath()));
    }

    /** The gallery (ScreenTask 37) opens the file system's root, a folder lists only its pictures as thumbnails of at most 32 pixels. */
    @Test
    public void galleryListsPicturesAsThumbnails() throws Exception {
        File photos = new File(fileSystem(), "c/photos");
        photos.mkdirs();
        Files.copy(Paths.get("src/main/resources/smile.png"), new File(photos, "a.png").toPath());
        Files.write(new File(photos, "notes.txt").toPath(), "x".getBytes());
        new ScreenTask(0, 37).execute();
        ((GalleryScreen) AppContext.getScreen(0)).onCommand("photos/");
        GalleryScreen gallery = (GalleryScreen) AppContext.getScreen(0);
        assertEquals("file:///c/photos/", gallery.getFolder());
        assertEquals(1, gallery.getEntries().size());
        assertEquals("a.png", ((Object[]) gallery.getEntries().elementAt(0))[0]);
        Image thumb = GalleryScreen.createThumbnail(Image.createImage(100, 50));
        assertEquals(32, thumb.getWidth());
        assertEquals(16, thumb.getHeight());
    }

    /** Taking a picture: the camera (UserAction 39) shows its screen, capturing (20) gives the camera's picture;
     *  going on (21) once the camera is let go (23) shows the camera error. */
    @Test
    public void cameraCaptureGivesThePicture() throws Exception {
        AppContext.init();
        System.setProperty("camera.image", "src/main/resources/smile.png");
        new UserAction(0, 39).execute();
        assertTrue(AppContext.getScreen(0) instanceof FileTypes);
        new UserAction(0, 20).execute();
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/smile.png")), FileTypes.getPendingData());
        new UserAction(0, 23).execute();
        new UserAction(0, 21).execute();
        assertEquals(Strings.getString(0, Strings.CAMERA_ERROR), TestDevice.dialogText());
    }
}
