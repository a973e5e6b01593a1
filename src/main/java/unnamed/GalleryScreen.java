package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One folder of the picture gallery (ScreenTask 37): its sub folders and its pictures, each
 * picture with a thumbnail that GalleryController's threads load around the selected row. A sub
 * folder opens as another GalleryScreen on GalleryController's stack; a picture opens at full size
 * (PictureView), whose options (MenuCommand 25) send it (UserAction 22) or discard it (UserAction
 * 41). Back leaves the folder (UserAction 45).
 */
public final class GalleryScreen extends BaseScreen implements ActionListener {
    /** The gallery screen shown last: the one whose chosen picture is sent. */
    static GalleryScreen shared;
    private static final int THUMB_SIZE = 32;

    private final String folder;
    /** Object[]{String name, Long size} of each picture. */
    private Vector entries = new Vector();
    private Vector folders = new Vector();
    private boolean loaded;
    private int selectedFile = -1;
    private PictureView view;
    private final Command2 listCommands;

    public GalleryScreen(int id, String folder) {
        super(id);
        this.folder = folder;
        shared = this;
        String name = folder.substring(0, folder.length() - 1);
        name = name.substring(name.lastIndexOf('/') + 1);
        header.setItems(new Component[] {showHeader ? new HeaderItem(id) : null,
                new TitleBar(id, Strings.get(id, Strings.VIEW_PICTURES) + ": " + name)});
        listCommands = new Command2(new MenuEntry(Strings.get(id, Strings.SELECT), new EventTask("SELECT", this)),
                new MenuEntry(Strings.get(id, Strings.BACK), new UserAction(id, 45)));
        commandLine = listCommands;
    }

    public final Vector getEntries() {
        return entries;
    }

    public final String getFolder() {
        return folder;
    }

    /** Keeps the picture files of the folder's files. */
    public final void updateEntries(Vector files) {
        Vector pictures = new Vector();
        for (int i = 0; i < files.size(); i++) {
            String file = (String) ((Object[]) files.elementAt(i))[0];
            if (FileTypes.getType(file.substring(file.lastIndexOf('.') + 1)) != -1) {
                pictures.addElement(files.elementAt(i));
            }
        }
        entries = pictures;
    }

    /** New thumbnails are in the cache: the rows show them at the next paint. */
    public final void reload() {
        body.requestLayout();
    }

    public final void setDirty(boolean dirty) {
        if (dirty && AppContext.getCurrentScreen() == this) {
            AppController.getInstance().refresh();
        }
    }

    /** Reads the folder again. */
    public final void refresh() {
        loaded = true;
        folders = GalleryController.getInstance().loadEntries(folder);
        Component[] rows = new Component[folders.size() + entries.size()];
        for (int i = 0; i < folders.size(); i++) {
            ButtonPanel row = new ButtonPanel(new EventTask(folders.elementAt(i), this), (String) folders.elementAt(i));
            row.setState(0);
            rows[i] = row;
        }
        for (int i = 0; i < entries.size(); i++) {
            rows[folders.size() + i] = new Row(i);
        }
        body.setItemsAt(rows, 0);
        content.layout();
        select();
        AppController.getInstance().refresh();
    }

    /** The whole screen is painted again (a picture could not be loaded). */
    public final void repaintAll() {
        content.requestLayout();
        AppController.getInstance().refresh();
    }

    public void onScreenChanged(Displayable2 other, boolean active, int changeType) {
        super.onScreenChanged(other, active, changeType);
        if (active) {
            shared = this;
            if (!loaded) {
                refresh();
            } else {
                select();
            }
        }
    }

    /**
     * Tells the gallery which picture row is selected, so it loads the thumbnails around it; only
     * the gallery's current folder does.
     */
    private void select() {
        GalleryController gallery = GalleryController.instance;
        if (view == null && gallery != null && gallery.getCurrent() == this) {
            int index = body.getSelectedIndex() - folders.size();
            // On a folder row the thumbnails around the first picture load.
            gallery.setSelectedIndex(index >= 0 ? index : entries.isEmpty() ? -1 : 0);
        }
    }

    public boolean handleKeyPressed(int keyCode) {
        boolean used = super.handleKeyPressed(keyCode);
        select();
        return used;
    }

    /** Shrinks a picture to fit a thumbnail square, keeping its proportions. */
    public static Image createThumbnail(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (w <= THUMB_SIZE && h <= THUMB_SIZE) {
            return image;
        }
        int tw = w >= h ? THUMB_SIZE : Math.max(1, w * THUMB_SIZE / h);
        int th = h >= w ? THUMB_SIZE : Math.max(1, h * THUMB_SIZE / w);
        int[] line = new int[w];
        int[] pixels = new int[tw * th];
        for (int y = 0; y < th; y++) {
            image.getRGB(line, 0, w, 0, y * h / th, w, 1);
            for (int x = 0; x < tw; x++) {
                pixels[y * tw + x] = line[x * w / tw];
            }
        }
        return Image.createRGBImage(pixels, tw, th, true);
    }

    /** Leaves the picture that is open at full size for the list. */
    public static void clearCollection() {
        if (shared != null) {
            shared.closePicture();
        }
    }

    /** The file name of the chosen picture (open, or selected in the list). */
    public static String getCollectionName() {
        if (shared == null) {
            return null;
        }
        int index = shared.view != null ? PictureView.getImageId(shared.view) : shared.selectedFile;
        return index >= 0 && index < shared.entries.size() ? (String) ((Object[]) shared.entries.elementAt(index))[0] : null;
    }

    private void openPicture(int index) {
        selectedFile = index;
        view = new PictureView(this, index, (String) ((Object[]) entries.elementAt(index))[0]);
        setContent(view);
        commandLine = new Command2(new MenuEntry(Strings.get(screenId, Strings.optionsLabel), new MenuCommand(25, screenId)),
                new MenuEntry(Strings.get(screenId, Strings.BACK), new UserAction(screenId, 41)));
        content.layout();
        new ImageLoaderThread(view).start();
        AppController.getInstance().refresh();
    }

    private void closePicture() {
        if (AppController.getInstance().hasPopup()) {
            AppController.getInstance().goBack();
        }
        if (view != null) {
            view = null;
            setContent(body);
            commandLine = listCommands;
            content.layout();
            AppController.getInstance().refresh();
        }
    }

    public final void onCommand(Object event) {
        if ("SELECT".equals(event)) {
            body.activate();
        } else if (event instanceof String) {
            GalleryController.getInstance().push(new GalleryScreen(screenId, folder + event));
        }
    }

    /** A picture of the list: its thumbnail when loaded, its name and size. */
    private final class Row extends Component implements Clickable {
        private final int index;

        Row(int index) {
            this.index = index;
            acceptsFocus = true;
            setHeight(THUMB_SIZE + 4);
        }

        public int getHeight() {
            return THUMB_SIZE + 4;
        }

        public boolean activate() {
            openPicture(index);
            return true;
        }

        public void paint(Graphics g) {
            if (focused) {
                g.setColor(StyleManager.highlightBg);
                g.fillRect(x, y, width, height);
            }
            Object[] entry = (Object[]) entries.elementAt(index);
            GalleryController gallery = GalleryController.instance;
            Image thumb = gallery == null ? null : gallery.getThumbnail(new Integer(index));
            if (thumb != null) {
                g.drawImage(thumb, x + 2 + THUMB_SIZE / 2, y + 2 + THUMB_SIZE / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.setColor(0x808080);
                g.drawRect(x + 2, y + 2, THUMB_SIZE - 1, THUMB_SIZE - 1);
            }
            g.setColor(0);
            g.setFont(StyleManager.defaultFont);
            g.drawString((String) entry[0], x + THUMB_SIZE + 6, y + 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x808080);
            g.drawString((Long.parseLong(String.valueOf(entry[1])) + 1023) / 1024 + " KB", x + THUMB_SIZE + 6,
                    y + 2 + StyleManager.defaultFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
