/*
 * One link in a SpriteGroup's list. draw recurses into the rest of the list before painting its
 * own sprite, so later nodes, with higher order, are drawn first and end up beneath earlier ones.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

class SpriteNode {

    public SpriteNode next = null;
    public Sprite sprite;

    public SpriteNode(Sprite sprite) {
        this.sprite = sprite;
    }

    public void draw(Graphics g, int cx, int cy) {
        if (next != null) {
            next.draw(g, cx, cy);
        }

        if (sprite != null) {
            sprite.paint(g, cx, cy);
        }
    }

    public void setNext(SpriteNode node) {
        next = node;
    }
}
