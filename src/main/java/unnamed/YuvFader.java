/*
 * Blends two RGB colours. Both are converted to a luma channel and two colour-difference channels,
 * the foreground's values move toward the background's by the fraction n2/n, and the result is
 * converted back with each channel clamped to 0..255.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

public final class YuvFader {
    private int red;
    private int green;
    private int blue;
    private double y;
    private double u;
    private double v;
    private double deltaY;
    private double deltaU;
    private double deltaV;

    private void setRgb(final int i) {
        this.red = (i >> 16 & 255);
        this.green = (i >> 8 & 255);
        this.blue = (i & 255);
    }

    private void computeYuv() {
        this.y = this.red * 0.299 + this.green * 0.587 + this.blue * 0.114;
        this.u = (this.red - this.y) * 0.713 + 128.0;
        this.v = (this.blue - this.y) * 0.564 + 128.0;
    }

    /**
     * The fields are scratch state overwritten on each call: the delta fields first hold the
     * background's values, then the step. Example: fg 0x000000, bg 0xFFFFFF, n 2 and n2 1 give Y
     * 127.5 with neutral U and V, so the result is 0x7F7F7F after truncation. n2 equal to n lands
     * on the background.
     */
    public final int blendPixel(final int fg, final int bg, final int n, final int n2) {
        this.setRgb(bg);
        this.computeYuv();
        this.deltaY = this.y;
        this.deltaU = this.u;
        this.deltaV = this.v;
        this.setRgb(fg);
        this.computeYuv();
        this.deltaY = (this.deltaY - this.y) * n2 / n;
        this.deltaU = (this.deltaU - this.u) * n2 / n;
        this.deltaV = (this.deltaV - this.v) * n2 / n;
        this.y += this.deltaY;
        this.u += this.deltaU;
        this.v += this.deltaV;
        this.red = Math.max(0, (int) (this.y + 1.403 * (this.u - 128.0)));
        if (this.red > 255) {
            this.red = 255;
        }
        this.green = Math.max(0, (int) (this.y - 0.344 * (this.v - 128.0) - 0.714 * (this.u - 128.0)));
        if (this.green > 255) {
            this.green = 255;
        }
        this.blue = Math.max(0, (int) (this.y + 1.773 * (this.v - 128.0)));
        if (this.blue > 255) {
            this.blue = 255;
        }
        return this.red << 16 | this.green << 8 | this.blue;
    }

    public final int blendFromBackground(final int n) {
        // Only this one background colour triggers a halfway blend; with any other background, n
        // is returned unchanged.
        if (WinduMIDlet.instance.bgColor == 1579032) {
            return this.blendPixel(n, WinduMIDlet.instance.bgColor, 2, 1);
        }
        return n;
    }
}
