/*
 * Fetches a picture from GalleryController on its own thread, using its owner's image id, and
 * hands the result to the owner; a null image repaints the owner's whole container.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageLoaderThread extends Thread {
    private final PictureView owner;

    ImageLoaderThread(PictureView owner) {
        this.owner = owner;
    }

    public final void run() {
        Image img;
        owner.setImage(img = GalleryController.getInstance().getImage(new Integer(PictureView.getImageId(owner))));
        if (img == null) {
            owner.getContainer().repaintAll();
        }
    }
}
