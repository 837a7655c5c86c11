package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a Graphics: colours given as ARGB, images drawn with a rotation index.
 */
public class GraphicsHelper {
    // Rotation index to drawRegion transform, as in GameUtils: 0-3 none, 90, 180, 270 degrees;
    // 4-7 the same mirrored.
    private static final int[] TRANSFORMS = {0, 5, 3, 6, 2, 7, 1, 4};

    private Graphics graphics;

    public GraphicsHelper(Graphics g) {
        this.graphics = g;
    }

    /**
     * Sets the colour from an ARGB value; the alpha byte is dropped.
     */
    public void setColor(int argb) {
        this.graphics.setColor(argb & 0xffffff);
    }

    public void drawImage(Image image, int x, int y, int anchor, int transform) {
        // The index is masked to 0..7, so 9 draws like 1 and no index can leave the table. The
        // whole image is always the source region.
        this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[transform & 7], x, y, anchor);
    }
}
