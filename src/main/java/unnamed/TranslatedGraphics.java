/*
 * Wraps a MIDP Graphics so that callers draw in local coordinates: every drawing call adds the
 * current offset (clipOriginX, clipOriginY) before passing it to the wrapped Graphics. A wrapper
 * built from another one, by the copy constructor or copyFrom, takes that wrapper's current offset
 * as its base (originX, originY) and that wrapper's base as a further lower clip bound. translate
 * sets the offset relative to the base instead of adding to it, and setClipRect keeps clip
 * rectangles from reaching left of or above the base. The Graphics reference is shared, so colour,
 * font and clip changes reach every wrapper around it.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TranslatedGraphics {
    public Graphics graphics;
    /**
     * Base that translate measures from; it is the parent's offset when built from another wrapper
     * and zero after setGraphics.
     */
    private int originX;
    private int originY;
    /**
     * Current offset added to every drawing coordinate.
     */
    private int clipOriginX;
    private int clipOriginY;
    /**
     * Lower clip bound used while no translation is in effect, taken from the parent's base.
     */
    private int clipMinX;
    private int clipMinY;

    public TranslatedGraphics(Graphics g) {
        this.graphics = g;
    }

    /**
     * The child's base is the parent's current offset, so child coordinates start where the parent
     * currently draws.
     */
    public TranslatedGraphics(TranslatedGraphics graphics) {
        this.graphics = graphics.graphics;
        this.clipMinX = graphics.originX;
        this.clipMinY = graphics.originY;
        this.originX = graphics.clipOriginX;
        this.originY = graphics.clipOriginY;
    }

    /**
     * Copies the same fields as the copy constructor into this existing wrapper.
     */
    public final void copyFrom(TranslatedGraphics source) {
        this.graphics = source.graphics;
        this.clipMinX = source.originX;
        this.clipMinY = source.originY;
        this.originX = source.clipOriginX;
        this.originY = source.clipOriginY;
    }

    public final void setGraphics(Graphics g) {
        this.graphics = g;
        this.originX = 0;
        this.originY = 0;
    }

    /**
     * Replaces the offset rather than adding to it: with base 10, translate(5, 0) gives offset 15,
     * and a following translate(3, 0) gives 13.
     */
    public final void translate(int x, int y) {
        this.clipOriginX = this.originX + x;
        this.clipOriginY = this.originY + y;
    }

    public final int getTranslatedX() {
        return this.graphics.getTranslateX() - this.clipOriginX;
    }

    public final int getTranslatedY() {
        return this.graphics.getTranslateY() - this.clipOriginY;
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void setStrokeStyle(int style) {
        this.graphics.setStrokeStyle(style);
    }

    public final void setFont(Font font) {
        this.graphics.setFont(font);
    }

    /**
     * Returns the native clip's y position minus the vertical offset.
     */
    public final int getClipHeight() {
        return this.graphics.getClipY() - this.clipOriginY;
    }

    /**
     * Example: offset 20, base 18, x = -5, width 40: the requested left edge 15 is raised to 18, 3
     * pixels are trimmed and the width becomes 37. When the offset equals the base, clipMinX is
     * the bound instead. The right and bottom edges are not limited.
     */
    public final void setClipRect(int x, int y, int width, int height) {
        int left = 0;
        int top = 0;
        left = this.clipOriginX + x;
        top = this.clipOriginY + y;
        // Clip the requested rectangle against the parent's bounds
        int maxLeft = this.originX;
        int maxTop = this.originY;
        if (this.clipOriginX == this.originX) {
            maxLeft = this.clipMinX;
        }
        if (this.clipOriginY == this.originY) {
            maxTop = this.clipMinY;
        }
        left = Math.max(maxLeft, left);
        top = Math.max(maxTop, top);
        int width2 = 0;
        int height2 = 0;
        // The difference is the number of pixels trimmed from the leading edge; the remaining
        // extent is floored at zero.
        if ((width2 = left - (this.clipOriginX + x)) < 0) {
            width2 = 0;
        } else {
            width2 = Math.max(0, width - width2);
        }
        if ((height2 = top - (this.clipOriginY + y)) < 0) {
            height2 = 0;
        } else {
            height2 = Math.max(0, height - height2);
        }
        this.graphics.setClip(left, top, width2, height2);
    }

    /**
     * Resets the clip to the full canvas, ignoring the offsets.
     */
    public final void resetClip() {
        this.graphics.setClip(0, 0, ((Displayable) WinduMIDlet.instance.canvas).getWidth(), ((Displayable) WinduMIDlet.instance.canvas).getHeight());
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(this.clipOriginX + x1, this.clipOriginY + y1, this.clipOriginX + x2, this.clipOriginY + y2);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(this.clipOriginX + x, this.clipOriginY + y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(this.clipOriginX + x, this.clipOriginY + y, width, height);
    }

    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        this.graphics.drawRoundRect(this.clipOriginX + x, this.clipOriginY + y, width, height, arcWidth, arcHeight);
    }

    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        this.graphics.fillRoundRect(this.clipOriginX + x, this.clipOriginY + y, width, height, arcWidth, arcHeight);
    }

    public final void drawString(String str, int x, int y, int anchor) {
        this.graphics.drawString(str, this.clipOriginX + x, this.clipOriginY + y, anchor);
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        this.graphics.drawImage(image, this.clipOriginX + x, this.clipOriginY + y, anchor);
    }

    public final void drawRegion(Image image, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
        // Always draws with no transform and anchor 20 (TOP | LEFT), whatever transform and anchor
        // are passed.
        this.graphics.drawRegion(image, xSrc, ySrc, width, height, 0, this.clipOriginX + x, this.clipOriginY + y, 20);
    }
}
