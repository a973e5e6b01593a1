package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The picture screen of an account (one per id): the camera preview (CameraManager) and the
 * picture it took, a picture that was downloaded or opened from a file (ScreenTask 25), and the
 * splash image (id -1). The picture shown last is also the pending picture that UserAction 22
 * sends and UserAction 37 saves.
 */
public final class FileTypes extends BaseScreen implements ActionListener {
    /** The picture file types, by getType index. */
    private static final String[] TYPES = {"png", "jpg", "jpeg", "gif", "bmp"};
    private static final Hashtable instances = new Hashtable();
    /** The keys (download addresses) of the pictures that were saved. */
    private static final Hashtable savedKeys = new Hashtable();
    private static byte[] pendingData;
    private static Displayable2 backScreen;
    private static String status;

    /** The picture area: the preview, or the picture, centred on black. */
    final Surface surface = new Surface();
    private final TitleBar title;
    private Image image;
    private Player player;
    private VideoControl videoControl;
    private String key;
    private String extension = TYPES[0];
    private boolean paused;
    private boolean interactive = true;
    private boolean enabled = true;
    private boolean fullScreen;
    /** The soft keys while the picture is shown over the whole screen. */
    private Command2 keys;

    private FileTypes(int id) {
        super(id);
        title = new TitleBar(id, "");
        if (id != -1) {
            header.setItems(new Component[] {showHeader ? new HeaderItem(id) : null, title});
        } else {
            header.setItems(new Component[0]);
        }
        setContent(surface);
    }

    public static FileTypes getInstance(int id) {
        Integer slot = new Integer(id);
        FileTypes screen = (FileTypes) instances.get(slot);
        if (screen == null) {
            screen = new FileTypes(id);
            instances.put(slot, screen);
        }
        return screen;
    }

    /** The index of a picture file type (extension without the dot), -1 for any other. */
    public static int getType(String extension) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equalsIgnoreCase(extension)) {
                return i;
            }
        }
        return -1;
    }

    /** The screen the picture viewer goes back to. */
    public static void setBackScreen(Displayable2 back) {
        backScreen = back;
    }

    /** The bytes of the picture shown last (taken, downloaded or opened), null when none. */
    public static byte[] getPendingData() {
        return pendingData;
    }

    public static void clearPending() {
        pendingData = null;
    }

    /** The file address a message link names on the phone, null when it is no local file. */
    public static String resolvePath(String path) {
        return path != null && path.startsWith(FilePaths.ROOT) ? path : null;
    }

    /** Writes the bytes to the file address, replacing what is there. */
    public static void writeFile(byte[] data, String url) throws IOException {
        FileConnection file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
        try {
            if (file.exists()) {
                file.truncate(0);
            } else {
                file.create();
            }
            OutputStream out = file.openOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } finally {
            file.close();
        }
    }

    /** The key when the picture of that key (download address) was saved, else null. */
    public static String find(String key) {
        return key != null && savedKeys.containsKey(key) ? key : null;
    }

    /** The caption under a picture: the name of the picture taken. */
    public static void showStatus(String text) {
        status = text;
    }

    /**
     * Shows the picture in the bytes (source 2 downloaded, 3 taken by the camera, 4 opened from a
     * file), which become the pending picture. False when the bytes are no picture.
     */
    public final boolean save(byte[] data, int source) {
        Image picture;
        try {
            picture = Image.createImage(data, 0, data.length);
        } catch (Throwable e) {
            Log.logException(this, e, "not a picture");
            return false;
        }
        image = picture;
        pendingData = data;
        extension = typeOf(data);
        key = null;
        fullScreen = false;
        keys = null;
        enabled = true;
        interactive = true;
        if (source == 3) {
            commandLine = new Command2(new MenuEntry(Strings.get(screenId, Strings.optionsLabel), new EventTask("PICTURE", this)),
                    new MenuEntry(Strings.get(screenId, Strings.BACK), new EventTask("CANCEL", this)));
        } else {
            status = null;
            setLabel(Strings.get(screenId, Strings.VIEW_PICTURES));
            commandLine = new Command2(new MenuEntry(Strings.get(screenId, Strings.optionsLabel), new EventTask("VIEWER", this)),
                    new MenuEntry(Strings.get(screenId, Strings.BACK), new UserAction(screenId, 43)));
        }
        surface.refresh();
        return true;
    }

    /** The file type of picture bytes by their first bytes; png when unknown. */
    private static String typeOf(byte[] data) {
        if (data.length > 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            return "jpg";
        }
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "gif";
        }
        if (data.length > 2 && data[0] == 'B' && data[1] == 'M') {
            return "bmp";
        }
        return "png";
    }

    /** The download address of the picture; its name becomes the title. */
    public final void setKey(String key) {
        this.key = key;
        if (key != null) {
            setLabel(key.substring(key.lastIndexOf('/') + 1));
        }
    }

    /** Shows the image over the whole screen, without soft keys (mode 0: the splash image). */
    public final void drawImage(Image image, int mode) {
        this.image = image;
        commandLine = null;
        fullScreen = mode == 0;
        enabled = false;
        surface.refresh();
    }

    public final void releaseImage() {
        image = null;
        surface.refresh();
    }

    /** The file type (extension) of the pending picture. */
    public final String getExtension() {
        return extension;
    }

    public final byte[] getPendingBytes() {
        return pendingData;
    }

    public final void setSaved(boolean saved) {
        if (key != null) {
            if (saved) {
                savedKeys.put(key, key);
            } else {
                savedKeys.remove(key);
            }
        }
    }

    /** The picture over the whole screen, without soft keys. */
    public final void showFullScreen() {
        fullScreen = true;
        if (commandLine != null) {
            keys = commandLine;
            commandLine = null;
        }
        surface.refresh();
    }

    /**
     * Leaves the picture for the screen it was opened from; the progress screen of its download,
     * left under it, goes too.
     */
    public final void close() {
        AppController.getInstance().hideLayers();
        image = null;
        AppContext.getInstance().removeScreen(screenId);
        while (AppContext.getScreen(screenId) instanceof AlertScreen) {
            AppContext.getInstance().removeScreen(screenId);
        }
        if (backScreen instanceof BaseScreen && !(backScreen instanceof AlertScreen) && backScreen.screenId == screenId) {
            AppContext.setScreen(screenId, (BaseScreen) backScreen);
        }
        backScreen = null;
    }

    /** Back from the whole screen to the picture with its title and soft keys. */
    public final void leaveFullScreen() {
        fullScreen = false;
        if (keys != null) {
            commandLine = keys;
            keys = null;
        }
        surface.refresh();
    }

    public final void setLabel(String label) {
        title.setText(label);
        header.requestLayout();
    }

    public final Player getPlayer() {
        return player;
    }

    public final void setPlayer(Player player) {
        this.player = player;
    }

    public final VideoControl getVideoControl() {
        return videoControl;
    }

    public final void setVideoControl(VideoControl videoControl) {
        this.videoControl = videoControl;
    }

    /** The top of the picture area on the screen. */
    public final int getOffsetY() {
        if (content.isDirty()) {
            content.layout();
        }
        return surface.getY();
    }

    public final int getWidth() {
        return StyleManager.screenWidth;
    }

    public final int getHeight() {
        if (content.isDirty()) {
            content.layout();
        }
        return surface.getHeight();
    }

    /** The camera preview: no picture, "Capture" and "Back". */
    public final void prepare() {
        image = null;
        fullScreen = false;
        keys = null;
        enabled = true;
        commandLine = new Command2(new MenuEntry(Strings.get(screenId, Strings.VIEW), new UserAction(screenId, 20)),
                new MenuEntry(Strings.get(screenId, Strings.BACK), new EventTask("CANCEL", this)));
        surface.refresh();
    }

    /** Whether the fire key acts on the picture (else it takes the picture). */
    public final void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
        surface.refresh();
    }

    /** While false (a picture is being taken), the screen takes no keys. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A picture from the camera in the given encoding ("encoding=png"; null: the camera's own). */
    public final byte[] encode(String params) throws MediaException {
        return videoControl.getSnapshot(params);
    }

    /** The name of the picture taken, shown under it. */
    public final void setFileName(String fileName) {
        showStatus(fileName);
    }

    public final void setExtension(String extension) {
        this.extension = extension;
    }

    public final boolean handleKeyPressed(int keyCode) {
        if (!enabled) {
            return true;
        }
        if (keyCode == -5) {
            if (!interactive) {
                Task.post(new UserAction(screenId, 20));
            } else if (image != null) {
                Task.execute(new UserAction(screenId, fullScreen ? 44 : 42));
            }
            return true;
        }
        if (fullScreen && keys != null) {
            Task.execute(new UserAction(screenId, 44));
            return true;
        }
        return super.handleKeyPressed(keyCode);
    }

    public final void paint(Graphics g) {
        if (fullScreen) {
            surface.paintWhole(g);
        } else {
            super.paint(g);
        }
    }

    public final void onCommand(Object event) {
        if ("PICTURE".equals(event)) {
            AppController.getInstance().showMenu(new ItemArrays(new ButtonPanel[] {
                new ButtonPanel(new UserAction(screenId, 22), Strings.get(screenId, Strings.SEND_PICTURE)),
                new ButtonPanel(new UserAction(screenId, 38), Strings.get(screenId, Strings.SAVE_PICTURE_TITLE)),
                new ButtonPanel(new EventTask("RETAKE", this), Strings.get(screenId, Strings.CAPTURE_PICTURE))}, 0, 1), 5);
        } else if ("VIEWER".equals(event)) {
            AppController.getInstance().showMenu(new ItemArrays(new ButtonPanel[] {
                new ButtonPanel(new UserAction(screenId, 38), Strings.get(screenId, Strings.SAVE_PICTURE_TITLE)),
                new ButtonPanel(new UserAction(screenId, 43), Strings.get(screenId, Strings.CLOSE))}, 0, 1), 5);
        } else if ("RETAKE".equals(event)) {
            AppController.getInstance().hideLayers();
            Task.execute(new UserAction(screenId, 21));
        } else if ("CANCEL".equals(event)) {
            Task.execute(new UserAction(screenId, 23));
            close();
        }
    }

    /** The picture area. */
    final class Surface extends Component {
        final void refresh() {
            requestLayout();
            AppController.getInstance().refresh();
        }

        public void paint(Graphics g) {
            g.setColor(0);
            g.fillRect(x, y, width, height);
            draw(g, x, y, width, height);
        }

        /** The picture over the whole screen. */
        final void paintWhole(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, StyleManager.screenWidth, StyleManager.screenHeight);
            draw(g, 0, 0, StyleManager.screenWidth, StyleManager.screenHeight);
        }

        private void draw(Graphics g, int left, int top, int w, int h) {
            g.setFont(StyleManager.defaultFont);
            g.setColor(0xFFFFFF);
            if (image != null) {
                g.drawImage(image, left + w / 2, top + h / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (!fullScreen && status != null && videoControl != null) {
                    g.drawString(status, left + w / 2, top + h - 2, Graphics.HCENTER | Graphics.BOTTOM);
                }
            } else if (player != null) {
                // The camera draws its own preview over this area (USE_DIRECT_VIDEO).
                g.drawRect(left + 4, top + 4, w - 9, h - 9);
                String text = Strings.get(screenId, paused ? Strings.PAUSED_TITLE : Strings.PREVIEW_TITLE);
                g.drawString(text, left + w / 2, top + h / 2, Graphics.HCENTER | Graphics.BASELINE);
            }
        }
    }
}
