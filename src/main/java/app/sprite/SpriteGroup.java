/*
 * A Sprite holding other sprites in a singly linked list of SpriteNodes in ascending order,
 * drawing them all with the same origin when painted. Groups start visible and, being Sprites
 * themselves, can be nested.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;

public class SpriteGroup extends Sprite {

    SpriteNode head;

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
            SpriteNode current = head;
            SpriteNode previous = current;

            // Stops at the first node whose order is equal or larger, so a new sprite goes before
            // existing ones with the same order; e.g. orders 1, 3 plus a new 3 gives 1, new 3, old
            // 3.
            while (current != null && current.sprite.order < sprite.order) {
                previous = current;
                current = current.next;
            }

            // previous still equals current only when the loop never advanced, so the new sprite
            // belongs at the head.
            if (previous == current) {
                node.setNext(head);
                head = node;

            } else {
                node.setNext(previous.next);
                previous.setNext(node);
            }
        }
    }

    public void remove(Sprite sprite) {
        SpriteNode current = head;
        SpriteNode previous = current;

        // Matches by identity; only the first occurrence is unlinked, and nothing changes if the
        // sprite is absent or the list is empty.
        while (current != null && current.sprite != sprite) {
            previous = current;
            current = current.next;
        }

        if (previous == current && current != null) {
            head = head.next;

        } else if (previous != null && current != null) {
            previous.next = current.next;
        }
    }
}
