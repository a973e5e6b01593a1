package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One picture of a gallery folder at full size, in the place of the folder's list. Its
 * ImageLoaderThread loads the picture; until then, or when it cannot be loaded, the file name
 * shows.
 */
public final class PictureView extends Component {
    private final GalleryScreen gallery;
    private final int index;
    private final String name;
    private Image image;

    PictureView(GalleryScreen gallery, int index, String name) {
        this.gallery = gallery;
        this.index = index;
        this.name = name;
    }

    public final void setImage(Image image) {
        this.image = image;
        if (image != null) {
            AppController.getInstance().refresh();
        }
    }

    /** The index of the picture in its folder's entries. */
    static int getImageId(PictureView view) {
        return view.index;
    }

    public final GalleryScreen getContainer() {
        return gallery;
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        if (image != null) {
            g.drawImage(image, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setColor(0xFFFFFF);
            g.setFont(StyleManager.defaultFont);
            g.drawString(name, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }
}
