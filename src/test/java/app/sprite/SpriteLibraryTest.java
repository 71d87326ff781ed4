/*
 * Checks the sprite library against byte streams and sprites built inside the test. imageSet
 * writes a version word, a frame count, an (x, y) offset pair per frame, and then each frame's PNG
 * preceded by its length. ImageSet.read and Animation.load parse that stream; Animation also reads
 * one duration per frame from its end. SpriteGroup is checked through its head-linked nodes.
 * startDevice must run first, because decoding the images needs the emulator's device.
 */
package app.sprite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The rules of the sprite library that the game rests on, on bytes built here. Images need
 * MicroEmulator's device, which its headless host sets up.
 */
public class SpriteLibraryTest {

    @BeforeClass
    public static void startDevice() {
        System.setProperty("java.awt.headless", "true");
        // An empty argument list starts the host without a MIDlet, which is enough to set up the
        // device.
        Headless.main(new String[0]);
    }

    /** An image set of frames 1, 2, 3 ... pixels wide, with offsets (10 + i, 20 + i). */
    static DataOutputStream imageSet(ByteArrayOutputStream bytes, int version, int frames) throws Exception {
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(version);
        out.writeInt(frames);
        for (int i = 0; i < frames; i++) {
            out.writeInt(10 + i);
            out.writeInt(20 + i);
        }
        for (int i = 0; i < frames; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Frame i is i + 1 pixels wide and 4 high, so a decoded frame can be identified by its
            // width.
            ImageIO.write(new BufferedImage(i + 1, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            out.writeInt(png.size());
            png.writeTo(out);
        }
        return out;
    }

    static DataInputStream in(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void imageSetReadsOffsetsBeforeImagesRefusesOtherVersionsAndClampsItsIndex() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // With two frames the offsets are (10, 20) and (11, 21). The test expects setIndex(5) to
        // return 0 and leave the index at 1, the last frame.
        imageSet(bytes, 0x01000001, 2);
        ImageSet set = ImageSet.read(in(bytes));
        assertArrayEquals(new int[] { 10, 11 }, set.offsetsX);
        assertArrayEquals(new int[] { 20, 21 }, set.offsetsY);
        assertEquals(1, set.images[0].getWidth());
        assertEquals(2, set.images[1].getWidth());
        assertEquals(0, set.setIndex(5));
        assertEquals(1, set.getIndex());

        bytes = new ByteArrayOutputStream();
        // The same stream with a different version word must fail, with a message starting
        // "invalid version".
        imageSet(bytes, 0x01000002, 2);
        try {
            ImageSet.read(in(bytes));
            fail("a wrong version word was read");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("invalid version"));
        }
    }

    /** Frames 1, 2 and 3 pixels wide, lasting 100, 50 and 200. */
    static Animation animation() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The durations follow the images and add up to 350.
        DataOutputStream out = imageSet(bytes, 0x01000001, 3);
        for (int duration : new int[] { 100, 50, 200 })
            out.writeInt(duration);
        return Animation.load(in(bytes));
    }

    @Test
    public void animationWrapsOrFreezesAtTheEndAndSeeksToTheFrameHoldingATime() throws Exception {
        Animation animation = animation();
        // 120 falls in the second frame (100 to 150). Another 230 reaches 350, so a looping
        // animation returns -1 and goes back to frame 1 with elapsed 0.
        assertEquals(0, animation.advance(120));
        assertEquals(2, animation.getWidth());
        assertEquals(-1, animation.advance(230));
        assertEquals(1, animation.getWidth());
        assertEquals(0, animation.getElapsed());

        // Once not looping, 349 followed by 1 reaches the end. It stays on the last frame, and
        // every further advance returns -1.
        animation.looping = false;
        animation.advance(349);
        assertEquals(-1, animation.advance(1));
        assertTrue(animation.isLastFrame());
        assertEquals(-1, animation.advance(10));
        assertTrue(animation.isLastFrame());
        assertEquals(3, animation.getWidth());

        // The test expects 349 back. Seeking to 120 lands in frame 2 with elapsed 120, 500 lands
        // in frame 3 with elapsed 150, and 350 lands in frame 1 with elapsed 0.
        assertEquals(349, animation.seek(120));
        assertEquals(2, animation.getWidth());
        assertEquals(120, animation.getElapsed());
        animation.seek(500);
        assertEquals(3, animation.getWidth());
        assertEquals(150, animation.getElapsed());
        animation.seek(350);
        assertEquals(1, animation.getWidth());
        assertEquals(0, animation.getElapsed());
    }

    static Sprite sprite(int order) {
        // A null image is enough here, since only order and identity are used.
        Sprite sprite = new FrameSprite(null, 0, 0);
        sprite.order = order;
        return sprite;
    }

    static void assertOrder(SpriteGroup group, Sprite... expected) {
        SpriteNode node = group.head;
        for (Sprite sprite : expected) {
            assertTrue(node.sprite == sprite);
            node = node.next;
        }
        // The list must end right after the expected sprites.
        assertTrue(node == null);
    }

    @Test
    public void spriteGroupKeepsAscendingOrderAndRemovesTheFirstMatchByIdentity() {
        SpriteGroup group = new SpriteGroup();
        Sprite a = sprite(5), b = sprite(1), c = sprite(5), d = sprite(9);
        // Removing a sprite that is not in the group changes nothing.
        group.remove(a);
        group.add(a);
        group.add(b);
        group.add(c);
        group.add(d);
        group.add(d);
        // c goes before a although both have order 5, so a new sprite goes ahead of equal ones;
        // adding d twice keeps two nodes.
        assertOrder(group, b, c, a, d, d);

        group.remove(a);
        assertOrder(group, b, c, d, d);
        group.remove(b);
        // Only one of the two d nodes is removed.
        group.remove(d);
        assertOrder(group, c, d);
        // A different sprite with order 5 removes nothing, so matching is by identity, not by
        // order.
        group.remove(sprite(5));
        assertOrder(group, c, d);
    }
}
