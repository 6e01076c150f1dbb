/*
 * Scales images by nearest-neighbour sampling and draws clipped sub-regions of images onto a
 * TranslatedGraphics, including a horizontally stretched strip made of two edge slices and a
 * repeated middle tile. drawTiled goes through drawRegion, which skips any region that does not
 * lie inside the image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageUtils {

    public static Image resize(Image source, int newWidth, int newHeight) {
        Object unused = null;
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        int[] rowMap = new int[newHeight];
        int[] colMap = new int[newWidth];
        int srcRow = 0;
        int dstRow = 0;
        int srcAcc = 0;
        int dstAcc = 0;
        // Row and column maps are built with two integer accumulators stepped maxRows + 1 times,
        // advancing the source or target index each time its accumulator passes the larger size.
        // Example: height 4 to newHeight 2 gives rowMap {1, 3}.
        int maxRows = height > newHeight ? height : newHeight;

        // map each target row to a source row
        for (int step = 0; step <= maxRows; step++) {
            rowMap[dstRow] = srcRow;
            srcAcc += height;
            dstAcc += newHeight;
            if (srcAcc > maxRows) {
                srcAcc -= maxRows;
                srcRow++;
            }

            if (dstAcc > maxRows) {
                dstAcc -= maxRows;
                dstRow++;
            }
        }

        int srcCol = 0;
        int dstCol = 0;
        int srcColAcc = 0;
        int dstColAcc = 0;
        // Columns are mapped the same way as rows, against the larger of the two widths.
        int maxCols = width > newWidth ? width : newWidth;

        // map each target column to a source column
        for (int step = 0; step <= maxCols; step++) {
            colMap[dstCol] = (short) srcCol;
            srcColAcc += width;
            dstColAcc += newWidth;
            if (srcColAcc > maxCols) {
                srcColAcc -= maxCols;
                srcCol++;
            }

            if (dstColAcc > maxCols) {
                dstColAcc -= maxCols;
                dstCol++;
            }
        }

        int[] result = new int[newWidth * newHeight];
        int dstOffset = 0;
        int srcOffset = 0;
        int lastRow = -1;

        for (int row = 0; row < newHeight; row++) {
            // When a target row maps to the same source row as the row above, the finished row is
            // copied instead of being sampled again.
            if (lastRow == rowMap[row]) {
                System.arraycopy(result, dstOffset - newWidth, result, dstOffset, newWidth);
            } else {
                int col = 0;
                srcOffset = rowMap[row] * width;

                for (int x = 0; x < newWidth; x++) {
                    result[dstOffset + col] = pixels[srcOffset + colMap[x]];
                    col++;
                }
            }

            lastRow = rowMap[row];
            dstOffset += newWidth;
        }

        // processAlpha is false, so the alpha bytes of the copied pixels are ignored.
        return Image.createRGBImage(result, newWidth, newHeight, false);
    }

    public static void drawRegion(Image image, TranslatedGraphics g, int dx, int dy, int sx, int sy, int w, int h) {
        if (image == null) {
            return;
        }
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        // Any region not lying fully inside the image is dropped without drawing, and so is a zero
        // or negative width or height.
        if (sx < 0 || sx > imgW) {
            return;
        }
        if (sy < 0 || sy > imgH) {
            return;
        }
        if (w <= 0 || w + sx > imgW) {
            return;
        }
        if (h <= 0 || h + sy > imgH) {
            return;
        }
        // Transform 0 draws unrotated, and anchor 20 is TOP | LEFT.
        g.drawRegion(image, sx, sy, w, h, 0, dx, dy, 20);
    }

    public static void drawTiled(Image image, TranslatedGraphics g, int tileW, int width, int height, int sy, int dx, int dy) {
        if (image == null) {
            return;
        }
        int imgW = image.getWidth();
        // The image is read as a border slice, a middle tile of tileW and a second border slice,
        // each border being half of what remains after the tile.
        int border = (imgW - tileW) / 2;
        int sliceH = height;
        int span = width - imgW + tileW;
        drawRegion(image, g, dx, dy, tileW + border, sy, border, sliceH);
        drawRegion(image, g, dx + width - border, dy, 0, sy, border, sliceH);
        // Tiles are laid from dx + border; a tile that would pass span is instead drawn
        // right-aligned against the right border, overlapping the one before. Example: imgW 30,
        // tileW 10 and width 55 give border 10 and span 35, so tiles land at dx+10, +20, +30 and
        // the last at +35.
        for (int i = 0; i * tileW < span; i++) {
            if ((i + 1) * tileW > span) {
                drawRegion(image, g, dx + width - border - tileW, dy, border, sy, tileW, sliceH);
                break;
            }
            drawRegion(image, g, dx + border + i * tileW, dy, border, sy, tileW, sliceH);
        }
    }
}
