/*
 * Caches one PicImage built from a source Image, and resets its size and frame arrays whenever
 * setSize gets a new width. loadFrame decodes a frame from bytes and a label, and returns null
 * when the decoded frame is empty.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FrameCache {
    private PicImage imageFrame;
    private int[] sizes;
    private PicImage[] frames;
    /**
     * Starting at -100 means the first setSize with any other width resets the arrays.
     */
    private int currentSize = -100;

    public final void setSize(int width) {
        if (this.currentSize != width) {
            this.currentSize = width;
            this.sizes = null;
            this.frames = null;
        }
    }

    public static PicImage loadFrame(byte[] data, String label) {
        PicImage frame = new PicImage(data, label);
        if (frame.isEmpty()) {
            frame = null;
        }
        return frame;
    }

    public final PicImage getImageFrame(Image source) {
        if (this.imageFrame == null) {
            this.imageFrame = new PicImage(source);
        }
        return this.imageFrame;
    }
}
