package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one image, centred across the inner width, under the top padding; the height is the
 * image's plus the padding. Nothing is drawn while disabled.
 */
public final class IconItem extends Component {
    private final Image image;

    public IconItem(Image image) {
        this.image = image;
    }

    /**
     * Shows the image resized to width x height; mode 1 keeps its proportions, so it fits
     * inside that box.
     */
    public IconItem(Image image, int width, int height, int mode) {
        this(scale(image, width, height, mode));
    }

    private static Image scale(Image image, int width, int height, int mode) {
        if (image == null || width <= 0 || height <= 0) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        if (mode == 1) {
            if (w * height > h * width) {
                height = Math.max(1, h * width / w);
            } else {
                width = Math.max(1, w * height / h);
            }
        }
        int[] source = new int[w * h];
        image.getRGB(source, 0, w, 0, 0, w, h);
        int[] target = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                target[row * width + column] = source[(row * h / height) * w + column * w / width];
            }
        }
        return Image.createRGBImage(target, width, height, true);
    }

    public void layout() {
        super.layout();
        setHeight((image == null ? 0 : image.getHeight()) + paddingTop + paddingBottom);
    }

    public int getHeight() {
        if (isDirty()) {
            layout();
        }
        return height;
    }

    public void paint(Graphics g) {
        if (enabled && image != null) {
            g.drawImage(image, x + paddingLeft + (innerWidth - image.getWidth()) / 2, y + paddingTop,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
