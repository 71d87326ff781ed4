/*
 * Plays a frame animation: load reads an ImageSet and then one int duration per frame, and the
 * object tracks time through those frames by moving the set's shared index, so draw shows the
 * current frame. elapsed is time since the start of the cycle, frameRemaining is time left in the
 * current frame, and total is the sum of all durations; seek, advance and reset keep these
 * consistent with sheet.index. When looping is false, advance parks on the final frame with
 * elapsed at total - 1, which is the value isLastFrame tests.
 */
package app.sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {

    private ImageSet sheet;
    private int[] frameDurations;
    /**
     * Time left before the current frame ends; seek and advance leave it at least 1 in their
     * forward paths.
     */
    private int frameRemaining;
    private int elapsed;
    private int total;
    public boolean looping = true;

    private Animation() {
    }

    // Reads an image set followed by one duration per frame
    public static Animation load(DataInputStream streamIn) {
        try {
            ImageSet imageSet = ImageSet.read(streamIn);

            int nFrames = imageSet.images.length;
            int[] durations = new int[nFrames];

            int totalDuration = 0;

            for (int i = 0; i < nFrames; i++) {
                int d = streamIn.readInt();
                durations[i] = d;
                totalDuration += d;
            }

            Animation anim = new Animation();
            anim.sheet = imageSet;
            anim.total = totalDuration;
            anim.frameDurations = durations;
            // Starts on frame 0 with its whole duration left; if the set has no images this
            // indexing throws, and the catch turns that into a null result.
            anim.frameRemaining = durations[0];
            streamIn.close();
            return anim;

        } catch (Exception e) {
            System.out.println(e);
            return null;
        }
    }

    public static Animation loadFromResource(String resource) {
        return Animation.load(ImageSet.openStream(resource));
    }

    public int getElapsed() {
        return elapsed;
    }

    public int getTotal() {
        return total;
    }

    // Jumps to the given time from the start; returns the previous elapsed time
    public int seek(int time) {
        int previous = elapsed;
        // Times at or beyond the total wrap around modulo the total.
        if (time >= total) {
            time = time % total;
        }

        elapsed = 0;
        frameRemaining = frameDurations[0];
        sheet.index = 0;

        int i = 0;
        // Walks forward from frame 0, using up whole frames; e.g. durations {100, 50, 200} and
        // time 170: frame 0 uses 100 (70 left), frame 1 uses 50 (20 left), frame 2 has 200 > 20,
        // so the index is 2, frameRemaining 180 and elapsed 170.
        while (frameRemaining <= time) {

            time = time - frameRemaining;
            elapsed += frameRemaining;

            frameRemaining = frameDurations[++i];
            sheet.index++;
        }
        frameRemaining = frameRemaining - time;
        elapsed += time;

        return previous;
    }

    // Moves the animation forward by dt; returns -1 when it wrapped or stopped at the end
    public int advance(int dt) {
        int previous = elapsed;

        if (dt < 0) {
            // The time already spent in the current frame is its duration minus frameRemaining, so
            // a backward step within it only grows frameRemaining; otherwise dt becomes an equal
            // forward step, e.g. total 350 and dt -400 gives -50 + 350 = 300.
            if (frameDurations[sheet.index] - frameRemaining >= -dt) {
                elapsed += dt;
                frameRemaining -= dt;
                return previous;
            } else {
                dt = (dt % total) + total;
            }
        }

        // A dt equal to total is not reduced, so a full cycle still steps through every frame and
        // passes the end.
        if (dt > total) {
            dt = dt % total;
        }

        if (frameRemaining > dt) {
            frameRemaining -= dt;
            elapsed += dt;
        } else {
            // elapsed is settled here, modulo total; the loop below only moves the frame index and
            // frameRemaining.
            elapsed = (elapsed + dt) % total;

            do {

                dt -= frameRemaining;
                sheet.index++;

                if (sheet.index >= sheet.images.length) {
                    sheet.index = 0;

                    // Without looping the animation stops on the last frame with one time unit
                    // left and returns -1 at once.
                    if (!looping) {
                        sheet.index = sheet.images.length - 1;
                        elapsed = total - 1;
                        frameRemaining = 1;
                        return -1;
                    } else {
                        // With looping the index restarts at 0 and the return value becomes -1,
                        // while the loop goes on using up the leftover dt.
                        sheet.index = 0;
                        previous = -1;
                    }
                }
                frameRemaining = frameDurations[sheet.index];
            } while (frameRemaining <= dt);

            frameRemaining -= dt;
        }
        return previous;
    }

    public void draw(Graphics g, int x, int y) {
        sheet.draw(g, x, y);
    }

    public void reset() {
        elapsed = 0;
        frameRemaining = frameDurations[0];
        sheet.index = 0;
    }

    public int getWidth() {
        return sheet.getWidth();
    }

    public int getHeight() {
        return sheet.getHeight();
    }

    public boolean isLastFrame() {
        return elapsed == total - 1;
    }

    public Image getImage(int index) {
        if (index < sheet.images.length) {
            return sheet.images[index];
        } else {
            return null;
        }
    }

    public int getFrameCount() {
        return sheet.images.length;
    }
}
