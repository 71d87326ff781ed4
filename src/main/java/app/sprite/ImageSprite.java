/*
 * A Sprite that draws one ImageSet, either read from a packed resource or wrapping a single image
 * with a given anchor offset, at its position plus the caller's origin.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

public class ImageSprite extends Sprite {

    public ImageSet image;

    public ImageSprite(String resource) {
        image = ImageSet.loadResource(resource);
    }

    public ImageSprite(String source, int offsetX, int offsetY) {
        image = ImageSet.fromImage(source, offsetX, offsetY);
    }

    public void draw(Graphics g, int cx, int cy) {
        image.draw(g, cx + x, cy + y);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
