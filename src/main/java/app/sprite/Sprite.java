/*
 * Base for drawable items, holding a position, a visibility flag and the order value that
 * SpriteGroup sorts by. paint is the entry point and calls the subclass draw only when visible;
 * visible starts false, so a new sprite stays hidden until setVisible(true).
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    protected int x;
    protected int y;
    public int layer;
    private boolean visible;
    public int order;

    public boolean isVisible() {
        return visible;
    }

    protected abstract void draw(Graphics g, int cx, int cy);

    public void paint(Graphics g, int cx, int cy) {
        if (visible) {
            draw(g, cx, cy);
        }
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
