/*
 * Paints the background of a component and chooses its scroll indicator, both driven by the type
 * code passed at construction. init must run before paint: it reads settings and images for the
 * type, sets the fill, watermark and shadow flags, and puts a ScrollBar (platformType 1) or a
 * ScrollTrack (otherwise) into the public painter field. For types 3 and 9 it also sets the
 * owner's padding. paint clips to the given rectangle, draws what the flags enable, and restores
 * the earlier clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundPainter {
    /**
     * Read once when the class loads; used only as the type 6 track colour off platform 1.
     */
    private static int notificationColor = StyleManager.notificationColor;

    private int backgroundColor;
    private Image watermarkImage;
    private Image shadowImage;

    private boolean hasWatermark;
    private boolean hasShadow;
    private boolean hasFill;
    /**
     * Stays null for type 2 and for any type outside 1 to 9, since no branch in init assigns it
     * then.
     */
    public BasePainter painter;

    private int screenType;
    private int screenId;

    public BackgroundPainter(int screenId, int type) {
        this.screenId = screenId;
        this.screenType = type;
    }

    /**
     * The type checks are separate if blocks, not an else chain, so types 1 and 3 pass both the
     * fill block and the painter block, and type 3 also gets left and right padding of
     * slotLeftWidth.
     */
    public void init(Component owner) {
        if (screenType == 9) {
            hasFill = true;
            backgroundColor = Settings.getInstance().getColor("CommSelScreenBackgroundColor", 0xEFFFFF);

            if (StyleManager.platformType == 1) {
                hasShadow = true;
                shadowImage = StyleManager.loadImage("shadow.png");
                painter = new ScrollBar(screenId);
            } else {
                painter = new ScrollTrack(screenId);
            }
            // Bottom padding equals the shadow height, so content ends above the shadow; no
            // shadow leaves none.
            owner.setPadding(0, 0, 0, hasShadow ? shadowImage.getHeight() : 0);
        }

        if (screenType == 1 ||
                screenType == 2 ||
                screenType == 3
        ) {
            hasFill = true;
            backgroundColor = StyleManager.getColor(screenId, 0);

            // Watermark and shadow are loaded only for a screenId other than -1 on platform 1; the
            // shadow is then always on, the watermark only when showWatermark (default false) is
            // set.
            if (screenId != -1 &&
                    StyleManager.platformType == 1) {
                hasWatermark = Settings.getInstance().getBoolean(screenId, "showWatermark", false);
                if (hasWatermark) {
                    watermarkImage = StyleManager.
                            loadAccountImage(screenId, "watermark.png");
                }
                hasShadow = true;
                shadowImage = StyleManager.
                        loadAccountImage(screenId, "shadow.png");
            }
        }

        if (screenType == 1 ||
                screenType == 3) {
            if (StyleManager.platformType == 1) {
                painter = new ScrollBar(screenId);
            } else {
                painter = new ScrollTrack(screenId);
            }
        }

        if (screenType == 3) {
            owner.setPadding(StyleManager.slotLeftWidth, 0, StyleManager.slotLeftWidth, 0);
        }

        if (screenType == 4 ||
                screenType == 5) {
            hasFill = true;
            backgroundColor = 0xFFFFFF;

            if (StyleManager.platformType == 1) {
                painter = new ScrollBar(-1);
            } else {
                painter = new ScrollTrack(-1);
            }
        }

        if (screenType == 6) {
            hasFill = true;
            backgroundColor = 0xFFFFFF;

            if (StyleManager.platformType == 1) {
                painter = new ScrollBar(-1);
            } else {
                // This branch uses the no-argument ScrollTrack and sets its colour from
                // notificationColor.
                painter = new ScrollTrack();
                ScrollTrack track = (ScrollTrack) painter;
                track.color = notificationColor;
            }
        }

        if (screenType == 7) {
            hasFill = true;
            if (StyleManager.platformType == 1) {
                // Types 7 and 8 differ only in colour index, 0 or 5; off platform 1 both take the
                // colour and the track for -1 instead of screenId.
                backgroundColor = StyleManager.getColor(screenId, 0);
                painter = new ScrollBar(screenId);
            } else {
                backgroundColor = StyleManager.getColor(-1, 0);
                painter = new ScrollTrack(-1);
            }
        }

        if (screenType == 8) {
            hasFill = true;
            if (StyleManager.platformType == 1) {
                backgroundColor = StyleManager.getColor(screenId, 5);
                painter = new ScrollBar(screenId);
            } else {
                backgroundColor = StyleManager.getColor(-1, 5);
                painter = new ScrollTrack(-1);
            }
        }
    }

    /**
     * clipRect intersects with the current clip, so the saved clip is restored at the end; without
     * that, every later drawing would stay confined to this rectangle.
     */
    public void paint(Graphics g, int x, int y, int width, int height) {
        // Save the clip
        int[] clip = AppController.saveClip(g);

        // Set clip
        g.clipRect(x, y, width, height);

        // Fill the background
        if (hasFill) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }

        // Draw the watermark centered on the screen
        if (hasWatermark && watermarkImage != null) {
            // Centred on the screen, not on the rectangle, so only the part inside the clip shows.
            g.drawImage(watermarkImage, StyleManager.screenWidth / 2,
                    StyleManager.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

        // Draw shadow after background image
        if (hasShadow) {
            // Anchored by its bottom-left corner at x 0 and Command2.cmdlineY, so the shadow ends
            // just above the command line whatever rectangle is painted.
            g.drawImage(shadowImage, 0, Command2.cmdlineY, Graphics.BOTTOM | Graphics.LEFT);
        }
        AppController.restoreClip(g, clip);
    }
}
