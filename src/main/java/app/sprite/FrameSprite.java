/*
 * A Sprite that draws an Animation, loaded from a resource or passed in, at its position plus the
 * caller's origin.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

public class FrameSprite extends Sprite {

    public Animation frames;

    public FrameSprite(String resource) {
        frames = Animation.loadFromResource(resource);
    }

    public FrameSprite(Animation animation, int x, int y) {
        frames = animation;
        this.x = x;
        this.y = y;
    }

    public void draw(Graphics g, int cx, int cy) {
        frames.draw(g, cx + x, cy + y);
    }

}
