/*
 * Holds images with per-image anchor offsets and a current index that getWidth, getHeight and draw
 * all use. read parses a binary stream: a version int that must equal a fixed value, an image
 * count, that many x/y offset pairs, then each image as a length int followed by its encoded bytes
 * for Image.createImage. loadResource and fromImage catch failures, print them and return null, so
 * their callers get null rather than an exception.
 */
package app.sprite;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSet {

    public Image[] images = null;
    public int[] offsetsX = null;
    public int[] offsetsY = null;
    /**
     * The current image; Animation moves it directly while playing.
     */
    public int index = 0;

    private ImageSet() {
    }

    public static DataInputStream openStream(String path) {
        // path.getClass() is String.class, so the path is resolved through that class: without a
        // leading slash it is relative to the class's package.
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    // Format: version, image count, offset pairs, then length-prefixed image data
    public static ImageSet read(DataInputStream dataIn) throws Exception, IOException {
        int version = dataIn.readInt();
        if (version != 0x01000001) {
            throw new Exception("invalid version " + version);
        }

        int imageCount = dataIn.readInt();
        Image[] images = new Image[imageCount];
        int[] offsetsX = new int[imageCount];
        int[] offsetsY = new int[imageCount];

        // All offset pairs come before any image data, taking 8 bytes per image.
        for (int i = 0; i < imageCount; i++) {
            offsetsX[i] = dataIn.readInt();
            offsetsY[i] = dataIn.readInt();
        }

        for (int i = 0; i < imageCount; i++) {
            int imageLength = dataIn.readInt();
            byte[] imageData = new byte[imageLength];
            // readFully reads exactly imageLength bytes or throws at end of stream, so a truncated
            // file fails instead of giving a partial image.
            dataIn.readFully(imageData, 0, imageLength);
            images[i] = Image.createImage(imageData, 0, imageLength);
        }

        ImageSet imageSet = new ImageSet();

        imageSet.images = images;
        imageSet.offsetsX = offsetsX;
        imageSet.offsetsY = offsetsY;

        return imageSet;
    }

    public static ImageSet loadResource(String resource) {
        try {
            DataInputStream streamIn = ImageSet.openStream(resource);
            ImageSet imageSet = ImageSet.read(streamIn);
            streamIn.close();
            return imageSet;
        } catch (IOException ex) {
            System.out.println(ex);
        } catch (Exception ex) {
            System.out.println(ex);
        }
        return null;
    }

    public static ImageSet fromImage(String resource, int offsetX, int offsetY) {
        Image image;
        ImageSet set = null;
        try {
            image = Image.createImage(resource);

            set = new ImageSet();
            set.images = new Image[1];
            set.images[0] = image;
            set.offsetsX = new int[1];
            set.offsetsY = new int[1];
            set.offsetsX[0] = offsetX;
            set.offsetsY[0] = offsetY;

        } catch (Exception ex) {
            System.out.println(ex);
        }

        return set;
    }

    public int getHeight() {
        return images[index].getHeight();
    }

    public int getWidth() {
        return images[index].getWidth();
    }

    /**
     * Clamps an index past the end to the last image and returns the previous index.
     */
    public int setIndex(int index) {
        int old = this.index;
        if (index >= images.length) {
            index = images.length - 1;
        }
        this.index = index;
        return old;
    }

    public int getIndex() {
        return index;
    }

    public void draw(Graphics g, int x, int y) {
        // The offsets are subtracted, so (x, y) is the image's anchor: offset (8, 16) drawn at
        // (100, 100) puts the top-left corner at (92, 84).
        g.drawImage(images[index], x - offsetsX[index], y - offsetsY[index], Graphics.TOP | Graphics.LEFT);
    }
}
