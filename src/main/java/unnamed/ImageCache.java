/*
 * Keeps one shared, reference-counted SizedImage for each distinct source string and pair of
 * sizes. loadImage returns a matching cached entry or builds a new one, and adds a reference
 * either way. releaseImage drops one reference and, at zero, evicts the entry and clears its
 * fields. An entry leaves the cache only after a releaseImage for every loadImage that returned
 * it.
 */
package unnamed;

import java.util.Vector;

public final class ImageCache {
    private Vector entries;

    public ImageCache() {
        this.entries = new Vector();
    }

    /**
     * A non-null array selects the SizedImage constructor that takes bytes. The lookup compares
     * only the source and both sizes, never the array.
     */
    public final SizedImage loadImage(final String s, final int n, final int n2, final byte[] array) {
        if (this.entries.size() <= 0) {
            SizedImage sizedImage;
            if (array == null) {
                sizedImage = new SizedImage(s, n, n2);
            } else {
                sizedImage = new SizedImage(s, n, n2, array);
            }
            sizedImage.addReference();
            this.entries.addElement(sizedImage);
            return sizedImage;
        }
        for (int i = 0; i < this.entries.size(); ++i) {
            final SizedImage sizedImage2;
            if ((sizedImage2 = (SizedImage) this.entries.elementAt(i)).matches(s, n, n2)) {
                sizedImage2.addReference();
                return sizedImage2;
            }
        }
        SizedImage sizedImage3;
        if (array == null) {
            sizedImage3 = new SizedImage(s, n, n2);
        } else {
            sizedImage3 = new SizedImage(s, n, n2, array);
        }
        sizedImage3.addReference();
        this.entries.addElement(sizedImage3);
        return sizedImage3;
    }

    public final void releaseImage(final SizedImage sizedImage) {
        if (sizedImage == null) {
            return;
        }
        // Clamping at zero keeps an extra release from driving the count negative.
        sizedImage.refCount--;
        if (sizedImage.refCount < 0) {
            sizedImage.refCount = 0;
        }
        if (sizedImage.refCount <= 0) {
            // This match reads the image's width and height, so the entry has to be removed before
            // the image field is nulled below.
            for (int i = 0; i < this.entries.size(); ++i) {
                if (((SizedImage) this.entries.elementAt(i)).matches(sizedImage.source, sizedImage.image.getWidth(), sizedImage.image.getHeight())) {
                    this.entries.removeElementAt(i);
                    break;
                }
            }
            sizedImage.source = null;
            sizedImage.refCount = 0;
            sizedImage.image = null;
            sizedImage.widths = null;
            sizedImage.heights = null;
        }
    }
}
