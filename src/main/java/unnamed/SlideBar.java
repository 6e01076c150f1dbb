/*
 * Draws a translucent vertical scroll bar that appears when start is called and fades out over a
 * short run of frames. configure derives the bar height from the page count and the track length.
 * createImages builds the tile bitmaps in memory, start places the bar and arms the timer, and
 * paintItem, called each frame, counts the timer down, switches to more transparent tiles near the
 * end, and stacks a top cap, body tiles and a bottom cap. Of the list-item calls, only visibility,
 * height and width reflect the bar's state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideBar implements ListItem {
    
    /**
     * Every tile is tileWidth by 5 pixels, and because the field is static, every bar uses the
     * same width.
     */
    public static int  tileWidth = 8;
    private int        length;
    /**
     * Each array holds four opacity levels: index 0 as first built, and indexes 1 to 3 with alpha
     * 0x99, 0x77 and 0x55.
     */
    private Image[]    edgeImages;
    private Image[]    shadowImages;
    private Image[]    bodyImages;
    /**
     * This is the bar height in pixels, kept a multiple of 5 so that it fits whole 5-pixel tiles.
     */
    private int        step;
    private int        palette;

    private int        offset,
                       lastIndex;
    private boolean    active;
    /**
     * This counts the frames left before the bar hides.
     */
    private int        timer;

    /**
     * A slide bar. The bars are dynamically created depends on
     * pagecount - the more pages there are the smaller the bar is.
     * Calculates a position based on page index.
     */
    public SlideBar(int pageCount, int pageLength, int palette) {
        super();
        this.palette = palette;
        // The arrays must exist before createImages runs, because it reads edgeImages[0] to decide
        // whether to build.
        edgeImages   = new Image[4];
        shadowImages = new Image[4];
        bodyImages   = new Image[4];
        
        configure(pageCount, pageLength);
        createImages();
    }    

    public final void configure(int pageCount, int pageLength) {
        this.lastIndex = pageCount - 1;
        this.length    = pageLength;

        // The height shrinks as the page count grows, then is rounded down to a multiple of 5. For
        // example, length 40 with lastIndex 50 gives 1600/50 = 32, which rounds to 30.
        step           = (length * length) / lastIndex;
        step           -= step % 5;

        // Min. size check.
        if (step < 15) {
            // For example, length 30 with lastIndex 61 gives 14, which rounds to 10 and is raised
            // to 15.
            step = 15;
        }
    }
    
    private void createImages() {
        if (edgeImages[0] != null) {
            return;
        }
        try {
            // Generate images dynamically.
            YuvFader cu = new YuvFader();
            // Each colour blends a light grey toward the palette, and the OR forces the 0xAA alpha
            // bits on.
            int edgeColor = cu.blendPixel(
                    0xFFE3E3E3, palette, 10, 8) | 0xAA000000;
            int shadowColor = cu.blendPixel(
                    0xFFE3E3E3, palette, 10, 5) | 0xAA000000;
            int bodyColor = cu.blendPixel(
                    0x0FF3E3E3, palette, 10, 4) | 0xAA000000;
            int[] rgb = new int[5*tileWidth];
            int i, j;
            
            j = 0;
            // Each body row has the edge colour on the outer columns, shadow on the next ones in,
            // and body colour between them: with width 8 that is E S B B B B S E.
            for (i = 0; i < 5; i++) {
                for (int px = tileWidth - 3; px >= 2; px--) {
                    rgb[(i*tileWidth)+px] = bodyColor;
                }
                rgb[i*tileWidth]   = edgeColor;
                rgb[i*tileWidth+1] = shadowColor;

                rgb[((i+1)*tileWidth)-1] = edgeColor;
                rgb[((i+1)*tileWidth)-2] = shadowColor;
            }
            bodyImages[0]  = Image.createRGBImage(rgb, tileWidth, 5, true);
            
            j = 0;
            // The body data is reshaped into a rounded top cap. Row 0 becomes 0 0 E E E E 0 0, row
            // 1 becomes 0 E S S S S E 0, and row 2 gets shadow at columns 2 and width-3. Zero
            // pixels are fully transparent.
            for (i = tileWidth-2; i >= 1; i--) {
                rgb[i] = edgeColor;
            }
            for (i = tileWidth-3; i >= 2; i--) {
                rgb[i+tileWidth] = shadowColor;
            }                
            rgb[0]  = 0;
            rgb[tileWidth]   = 0;
            rgb[1]  = 0;
            rgb[tileWidth-1]   = 0;
            rgb[tileWidth-2]   = 0;
            rgb[2*tileWidth-1]   = 0;

            rgb[tileWidth+1] = edgeColor;
            rgb[2*tileWidth-2] = edgeColor;
            rgb[2*tileWidth+2]   = shadowColor;
            rgb[3*tileWidth-3]   = shadowColor;
            edgeImages[0] = Image.createRGBImage(rgb, tileWidth, 5, true);

            int[] bla = new int[rgb.length];
            int cool = 0;
            // Reversing the whole row-major array rotates the top cap by 180 degrees, which gives
            // the matching bottom cap.
            for (j = bla.length-1; j >= 0; j--) {
                bla[cool] = rgb[j];
                cool++;
            }
            shadowImages[0] = Image.createRGBImage(bla, tileWidth, 5, true);
            
            // Create alpha images.
            int i0, i1, i2;
            i0 = 0x99000000;
            i1 = 0x77000000;
            i2 = 0x55000000;

            rgb = new int[5*tileWidth];
            // The tile is read back, and each alpha byte is replaced while the colour bits are
            // kept. Zero pixels are skipped so that the cap corners stay transparent. Each later
            // level reuses the same buffer, which works because the alpha is overwritten each
            // time.
            shadowImages[0].getRGB(rgb, 0, tileWidth, 0, 0, tileWidth, 5);
            for (i = 0; i < rgb.length; i++) {
                if (rgb[i] != 0) {
                    rgb[i] = i0 | (rgb[i] & 0x00FFFFFF);
                }
            }
            shadowImages[1] = Image.createRGBImage(rgb, tileWidth, 5, true);

            // -------------------------------
            for (i = 0; i < rgb.length; i++) {
                if (rgb[i] != 0) {
                    rgb[i] = i1 | (rgb[i] & 0x00FFFFFF);
                }
            }
            shadowImages[2] = Image.createRGBImage(rgb, tileWidth, 5, true);

            // -------------------------------
            for (i = 0; i < rgb.length; i++) {
                if (rgb[i] != 0) {
                    rgb[i] = i2 | (rgb[i] & 0x00FFFFFF);
                }
            }
            shadowImages[3] = Image.createRGBImage(rgb, tileWidth, 5, true);

            // -------------------------------
            // Body images.
            // -------------------------------
            i0 = 0x99000000;
            i1 = 0x77000000;
            i2 = 0x55000000;

            bodyImages[0].getRGB(rgb, 0, tileWidth, 0, 0, tileWidth, 5);
            // Body tiles are recoloured without the zero check.
            for (i = 0; i < rgb.length; i++) {
                rgb[i] = i0 | (rgb[i] & 0x00FFFFFF);
            }
            bodyImages[1] = Image.createRGBImage(rgb, tileWidth, 5, true);

            // -------------------------------
            for (i = 0; i < rgb.length; i++) {
                rgb[i] = i1 | (rgb[i] & 0x00FFFFFF);
            }
            bodyImages[2] = Image.createRGBImage(rgb, tileWidth, 5, true);

            // -------------------------------
            for (i = 0; i < rgb.length; i++) {
                rgb[i] = i2 | (rgb[i] & 0x00FFFFFF);
            }
            bodyImages[3] = Image.createRGBImage(rgb, tileWidth, 5, true);
            
            // -------------------------------
            // Edge images.
            // -------------------------------
            i0 = 0x99000000;
            i1 = 0x77000000;
            i2 = 0x55000000;

            edgeImages[0].getRGB(rgb, 0, tileWidth, 0, 0, tileWidth, 5);
            for (i = 0; i < rgb.length; i++) {
                if (rgb[i] != 0) {
                    rgb[i] = i0 | (rgb[i] & 0x00FFFFFF);
                }
            }
            edgeImages[1] = Image.createRGBImage(rgb, tileWidth, 5, true);

            // -------------------------------
            for (i = 0; i < rgb.length; i++) {
                if (rgb[i] != 0) {
                    rgb[i] = i1 | (rgb[i] & 0x00FFFFFF);
                }
            }
            edgeImages[2] = Image.createRGBImage(rgb, tileWidth, 5, true);

            // -------------------------------
            for (i = 0; i < rgb.length; i++) {
                if (rgb[i] != 0) {
                    rgb[i] = i2 | (rgb[i] & 0x00FFFFFF);
                }
            }
            edgeImages[3] = Image.createRGBImage(rgb, tileWidth, 5, true);
        } catch (Exception ex) {
            // If an exception is caught here, the unfilled slots stay null, and paintItem skips
            // drawing at any level whose top cap is null.
            ex.printStackTrace();            
        }
    }

    public final void start(int targetIndex) {
        // With length 40, step 30 and lastIndex 50, target 5 gives 5*10/10 = 5.
        offset = (targetIndex * (length - step)) / (lastIndex-length);
        timer = 20;
        active = true;
    }

    // Interface implementation
    public final void clearItems() { }
    /**
     * These calls are fixed answers or do nothing, since the bar holds no items and takes no
     * focus.
     */
    public final void setCallback(ItemListener callback) { }
    public final boolean isFocused() { return false; }
    public final boolean isActive()  { return false; }
    public final boolean hasItem(int index) { return false; }
    public final String getLabel2() { return null; }

    public final boolean isEnabled(int index) {
        return false;
    }

    public final boolean isVisible() {
        // The bar stops being visible once paintItem runs the timer down to zero.
        return active;
    }

    public final boolean setFocused(boolean focused) {
        return false;
    }

    public final int getHeight2() {
        return step;
    }

    public final int getWidth2() {
        return tileWidth;
    }

    public final boolean isSelected(int index) {
        return false;
    }

    public final int getIndex() {
        return 0;
    }

    public final void paintItem(TranslatedGraphics canvas, int timeStep, boolean longStep) {
        if (active) {
            timer--;
            // Frames of 60 or more time units cost two ticks, so the fade keeps pace with slow
            // frame rates.
            if (timeStep >= 60) {
                timer--;
            }
            if (timer > 0) {
                active = true;
                if (shadowImages != null) {
                    int index;

                    // Get image index to display.
                    if (timer >= 7) {
                        index = 0;
                    } else {
                        // Below 7 ticks the index climbs toward fainter tiles: timer 6 or 5 gives
                        // 1, 4 or 3 gives 2, and 2 or 1 gives 3.
                        index = (8-timer)/2;
                    }

                    // Draw.
                    if (edgeImages[index] != null) {                
                        int llen = 0;
                        // Draw edge.
                        canvas.drawImage(edgeImages[index], 0, offset, Graphics.LEFT | Graphics.TOP);
                        llen += 5;
                        // Body tiles fill the space between the caps. With step 30, the cap is at
                        // 0, body tiles at 5, 10, 15 and 20, and the bottom cap at 25, so the bar
                        // is exactly 30 px tall. With step 15, only one body tile is drawn, at 5.
                        for (; llen <= step - 10; llen += 5) {
                            canvas.drawImage(bodyImages[index], 0, offset+llen, Graphics.LEFT | Graphics.TOP);
                        }
                        canvas.drawImage(shadowImages[index], 0, offset+llen, Graphics.LEFT | Graphics.TOP);
                    }
                }
            } else {
                active = false;
            }
        }
    }
}
