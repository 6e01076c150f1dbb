/*
 * Image helpers for a MIDP canvas. resize scales an Image to a new opaque RGB image by
 * nearest-neighbour sampling. drawRegion draws part of an image only after checking that the part
 * lies inside it. tileHorizontal builds a strip of any width from one image by drawing its two end
 * pieces once and repeating its middle slice, all through drawRegion, so out-of-range pieces are
 * skipped silently.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {

    /**
     * Builds a source row and column for every destination row and column, then copies pixels
     * through these lookups; createRGBImage runs with alpha processing off, so every pixel comes
     * out fully opaque.
     */
    public static Image resize(Image source, int targetWidth, int targetHeight) {
        Image result = null;
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        int[] srcPixels = new int[srcWidth * srcHeight];
        source.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] rowIndices = new int[targetHeight];
        int[] colIndices = new int[targetWidth];
        int acc;
        int srcY;
        int dstY;
        acc = dstY = srcY = 0;
        int accDst = 0;
        // Bresenham-style stepping over max(src, target)+1 steps, where each index advances
        // whenever its accumulator passes scale and each step records the pairing. Example: 4 rows
        // down to 2 (scale 4) gives rowIndices = [1, 3].
        int scale = srcHeight > targetHeight ? srcHeight : targetHeight;
        for (int i = 0; i <= scale; i++) {
            rowIndices[dstY] = srcY;
            acc += srcHeight;
            accDst += targetHeight;
            if (acc > scale) {
                acc -= scale;
                srcY++;
            }
            if (accDst > scale) {
                accDst -= scale;
                dstY++;
            }
        }
        int srcX;
        int dstX;
        acc = 0;
        accDst = dstX = srcX = 0;
        // Same stepping for columns, with scale now the larger width.
        scale = srcWidth > targetWidth ? srcWidth : targetWidth;
        for (int i = 0; i <= scale; i++) {
            colIndices[dstX] = (short) srcX;
            acc += srcWidth;
            accDst += targetWidth;
            if (acc > scale) {
                acc -= scale;
                srcX++;
            }
            if (accDst > scale) {
                accDst -= scale;
                dstX++;
            }
        }
        int[] dstPixels = new int[targetWidth * targetHeight];
        int dstOffset;
        int srcOffset;
        int prevRow = -1;
        srcOffset = dstOffset = 0;
        for (int r = 0; r < targetHeight; r++) {
            // A destination row that maps to the same source row as the one above is copied from
            // that row instead of sampled again.
            if (prevRow == rowIndices[r]) {
                System.arraycopy(dstPixels, dstOffset - targetWidth, dstPixels, dstOffset, targetWidth);
            } else {
                srcOffset = rowIndices[r] * srcWidth;
                for (int c = 0; c < targetWidth; c++) {
                    dstPixels[dstOffset + c] = srcPixels[srcOffset + colIndices[c]];
                }
            }
            prevRow = rowIndices[r];
            dstOffset += targetWidth;
        }
        result = Image.createRGBImage(dstPixels, targetWidth, targetHeight, false);
        return result;
    }

    public static void drawRegion(Image source, TranslatedGraphics g, int x, int y, int srcFrameX, int srcFrameY, int srcFrameWidth, int srcFrameHeight) {
        if (source == null)
            return;
        // Nothing is drawn when the frame starts outside the image, has no positive size or runs
        // past its edge.
        if (srcFrameX < 0 || srcFrameX > source.getWidth() || srcFrameY < 0 || srcFrameY > source.getHeight())
            return;
        if (srcFrameWidth <= 0 || srcFrameWidth + srcFrameX > source.getWidth() || srcFrameHeight <= 0 || srcFrameHeight + srcFrameY > source.getHeight())
            return;
        // Transform 0 draws the region unrotated and unmirrored, with (x, y) as its top-left
        // corner.
        g.drawRegion(source, srcFrameX, srcFrameY, srcFrameWidth, srcFrameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void tileHorizontal(Image source, TranslatedGraphics g, int tileWidth, int totalWidth, int tileHeight, int srcY, int dstX, int dstY) {
        if (source == null)
            return;
        int srcWidth = source.getWidth();
        // Each end piece is half of the source left over after the tile; a 30-wide source with a
        // 10-wide tile gives 10-wide ends.
        int fillWidth = (srcWidth - tileWidth) / 2;
        int fillHeight = tileHeight;
        // The strip's left end is cut from source x = fillStart, just after the tile, and its
        // right end from source x = 0.
        int fillStart = fillWidth + tileWidth;
        int fillEnd = fillWidth;
        // Room for tiles between the ends: in the 30/10 example with totalWidth 45 this is 25.
        int spaceWidth = totalWidth - srcWidth + tileWidth;

        // left fill
        drawRegion(source, g, dstX, dstY, fillStart, srcY, fillWidth, fillHeight);
        // right fill
        drawRegion(source, g, dstX + totalWidth - fillEnd, dstY, 0, srcY, fillWidth, fillHeight);
        // center tile
        for (int i = 0; i * tileWidth < spaceWidth; i++) {
            // A tile that would pass spaceWidth is placed flush against the right end and overlaps
            // the one before it; with 45 total, tiles land at offsets 10, 20, then 25.
            if ((i + 1) * tileWidth > spaceWidth) {
                // last tile, aligned to the right fill
                drawRegion(source, g, dstX + totalWidth - fillEnd - tileWidth, dstY, fillWidth, srcY, tileWidth, fillHeight);
            } else {
                drawRegion(source, g, dstX + fillWidth + i * tileWidth, dstY, fillWidth, srcY, tileWidth, fillHeight);
            }
        }
    }
}
