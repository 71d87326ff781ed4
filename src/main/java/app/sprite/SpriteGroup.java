package app.sprite;

import javax.microedition.lcdui.Graphics;

public class SpriteGroup extends Sprite {

    SpriteNode head;

    /**
     * Sprites start hidden and paint skips hidden ones, so the group makes itself visible.
     */
    public SpriteGroup() {
        setVisible(true);
    }

    public void draw(Graphics g, int cx, int cy) {
        if (head != null) {
            head.draw(g, cx, cy);
        }
    }

    // Inserts the sprite keeping the list sorted by ascending order
    public void add(Sprite sprite) {
        SpriteNode node = new SpriteNode(sprite);
        if (head == null) {
            head = node;
        } else {
            SpriteNode k = head;
            SpriteNode previous = k;

            // Stops at the first sprite with equal or higher order, so a new sprite goes ahead of
            // equal-order ones.
            while (k != null && k.sprite.order < sprite.order) {
                previous = k;
                k = k.next;
            }

            // Only true when the loop never advanced, meaning the new sprite belongs at the head.
            if (previous == k) {
                node.setNext(head);
                head = node;

            } else {
                node.setNext(previous.next);
                previous.setNext(node);
            }
        }
    }

    public void remove(Sprite sprite) {
        SpriteNode k = head;
        SpriteNode previous = k;

        // Matches by identity; only the first occurrence is removed, and an absent sprite changes
        // nothing.
        while (k != null && k.sprite != sprite) {
            previous = k;
            k = k.next;
        }

        if (previous == k && k != null) {
            head = head.next;

        } else if (previous != null && k != null) {
            previous.next = k.next;
        }
    }
}
