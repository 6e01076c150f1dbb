/*
 * A fading vertical scroll thumb built from 5-pixel-tall tiles. The constructor sizes the thumb
 * through setRange, and buildImages renders a top cap, a body tile and a bottom cap, each at four
 * opacities. start places the thumb for a position and arms a 20-step countdown. Each paint call
 * then draws the stacked tiles there, switches to more transparent tiles as the countdown runs
 * down, and stops drawing once it reaches zero.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 滑动条控件
 */
public final class ProgressBar implements Widget {

    private int colorSeed;

    /**
     * Thumb length in pixels along the track, always a multiple of 5 and at least 15.
     */
    private int thumbWidth;

    private int trackLength;

    private int maxValue;

    public int imageWidth = 8;

    /**
     * Pixel offset of the thumb's top from the start of the track, set by start.
     */
    private int offset;

    /**
     * 动画剩余帧数
     */
    public int value;

    public boolean animating;

    /**
     * Index 0 of each array is the base tile, and indices 1 to 3 are copies at alpha 0x99, 0x77
     * and 0x55. normalImages holds the top cap, bodyImages the middle tile and dimImages the
     * bottom cap.
     */
    private Image[] normalImages;

    private Image[] dimImages;

    private Image[] bodyImages;

    public ProgressBar(int max, int totalLength, int colorSeed) {
        this.colorSeed = colorSeed;
        normalImages = new Image[4];
        dimImages = new Image[4];
        bodyImages = new Image[4];
        setRange(max, totalLength);
        buildImages();
    }

    /**
     * Thumb length is len squared over (max - 1), cut down to a multiple of 5 and raised to at
     * least 15. For max 1001 and len 200 it is 40000 / 1000 = 40. max must exceed 1, or the
     * division throws ArithmeticException.
     */
    public void setRange(int max, int len) {
        maxValue = max - 1;
        trackLength = len;
        thumbWidth = trackLength * trackLength / maxValue;
        thumbWidth = thumbWidth - thumbWidth % 5;
        if (thumbWidth < 15) {
            thumbWidth = 15;
        }
    }

    private void buildImages() {
        if (normalImages[0] != null) {
            return;
        }
        try {
            ColorBlender blender = new ColorBlender();
            int color1 = blender.blendPixel(0xffe3e3e3, colorSeed, 10, 8) | 0xaa000000;
            int color2 = blender.blendPixel(0xffe3e3e3, colorSeed, 10, 5) | 0xaa000000;
            int color3 = blender.blendPixel(0x0ff3e3e3, colorSeed, 10, 4) | 0xaa000000;
            int prunedWidth = 0;
            int prunedHeight = 0;
            int[] pruned = new int[imageWidth * 5];
            //进度条中间body的样式
            for (int y = 0; y < 5; ++y) {
                // Each body row has color1 on the outer columns, color2 one column in and color3
                // between; with width 8 that is columns 0 and 7, then 1 and 6, then 2 to 5.
                for (int x = imageWidth - 3; x >= 2; --x) {
                    pruned[y * imageWidth + x] = color3;
                }
                pruned[y * imageWidth] = color1;
                pruned[y * imageWidth + 1] = color2;
                pruned[y * imageWidth + imageWidth - 1] = color1;
                pruned[y * imageWidth + imageWidth - 2] = color2;
            }
            bodyImages[0] = Image.createRGBImage(pruned, imageWidth, 5, true);
            //进度条起始端的样式
            for (int x = imageWidth - 2; x >= 1; --x) {
                // The top cap reuses the body buffer. Rows 0 and 1 are recolored and their corners
                // set to zero, which is fully transparent; rows 2 to 4 keep the body pattern apart
                // from two color2 pixels.
                pruned[x] = color1;
            }
            for (int x = imageWidth - 3; x >= 2; --x) {
                pruned[1 * imageWidth + x] = color2;
            }
            pruned[0 * imageWidth] = 0x000000;
            pruned[1 * imageWidth] = 0x000000;
            pruned[0 * imageWidth + 1] = 0x000000;
            pruned[0 * imageWidth + imageWidth - 1] = 0x000000;
            pruned[0 * imageWidth + imageWidth - 2] = 0x000000;
            pruned[1 * imageWidth + imageWidth - 1] = 0x000000;
            pruned[1 * imageWidth + 1] = color1;
            pruned[1 * imageWidth + imageWidth - 2] = color1;
            pruned[2 * imageWidth + 2] = color2;
            pruned[2 * imageWidth + imageWidth - 3] = color2;
            normalImages[0] = Image.createRGBImage(pruned, imageWidth, 5, true);
            //进度条末端的样式
            /**
             * 对normalImages[0] 做反向拷贝
             */
            int[] wrappedPruned = new int[pruned.length];
            // Reading a row-major buffer backwards turns it 180 degrees, so the bottom cap is the
            // top cap flipped both vertically and horizontally.
            int wrappedPrunedIndex = 0;
            for (int y = pruned.length - 1; y >= 0; --y) {
                wrappedPruned[wrappedPrunedIndex] = pruned[y];
                wrappedPrunedIndex++;
            }
            dimImages[0] = Image.createRGBImage(wrappedPruned, imageWidth, 5, true);

            //生成逐渐透明的动画帧
            ProgressBar self = this;
            final int highAlpha = 0x99000000;
            final int middleAlpha = 0x77000000;
            final int lowAlpha = 0x55000000;
            int[] buffer = new int[imageWidth * 5];
            // Each pass replaces the alpha byte rather than scaling it, so every stage depends
            // only on the base colors. Zero pixels are skipped so the cap corners stay
            // transparent.
            self.dimImages[0].getRGB(buffer, 0, imageWidth, 0, 0, imageWidth, 5);
            for (int i = 0; i < buffer.length; ++i) {
                if (buffer[i] != 0) {
                    buffer[i] = ((buffer[i] & 0x00FFFFFF) | highAlpha);
                }
            }
            self.dimImages[1] = Image.createRGBImage(buffer, imageWidth, 5, true);
            for (int i = 0; i < buffer.length; ++i) {
                if (buffer[i] != 0) {
                    buffer[i] = ((buffer[i] & 0x00FFFFFF) | middleAlpha);
                }
            }
            self.dimImages[2] = Image.createRGBImage(buffer, imageWidth, 5, true);
            for (int i = 0; i < buffer.length; ++i) {
                if (buffer[i] != 0) {
                    buffer[i] = ((buffer[i] & 0x00FFFFFF) | lowAlpha);
                }
            }
            self.dimImages[3] = Image.createRGBImage(buffer, imageWidth, 5, true);

            self.bodyImages[0].getRGB(buffer, 0, imageWidth, 0, 0, imageWidth, 5);
            for (int i = 0; i < buffer.length; ++i) {
                buffer[i] = ((buffer[i] & 0x00FFFFFF) | highAlpha);
            }
            self.bodyImages[1] = Image.createRGBImage(buffer, imageWidth, 5, true);
            for (int i = 0; i < buffer.length; ++i) {
                buffer[i] = ((buffer[i] & 0x00FFFFFF) | middleAlpha);
            }
            self.bodyImages[2] = Image.createRGBImage(buffer, imageWidth, 5, true);
            for (int i = 0; i < buffer.length; ++i) {
                buffer[i] = ((buffer[i] & 0x00FFFFFF) | lowAlpha);
            }
            self.bodyImages[3] = Image.createRGBImage(buffer, imageWidth, 5, true);

            self.normalImages[0].getRGB(buffer, 0, imageWidth, 0, 0, imageWidth, 5);
            for (int i = 0; i < buffer.length; ++i) {
                if (buffer[i] != 0) {
                    buffer[i] = ((buffer[i] & 0x00FFFFFF) | highAlpha);
                }
            }
            self.normalImages[1] = Image.createRGBImage(buffer, imageWidth, 5, true);
            for (int i = 0; i < buffer.length; ++i) {
                if (buffer[i] != 0) {
                    buffer[i] = ((buffer[i] & 0x00FFFFFF) | middleAlpha);
                }
            }
            self.normalImages[2] = Image.createRGBImage(buffer, imageWidth, 5, true);
            for (int i = 0; i < buffer.length; ++i) {
                if (buffer[i] != 0) {
                    buffer[i] = ((buffer[i] & 0x00FFFFFF) | lowAlpha);
                }
            }
            self.normalImages[3] = Image.createRGBImage(buffer, imageWidth, 5, true);
        } catch (Exception e) {
            // A failure is printed and ignored; paint skips any stage whose top-cap image is
            // missing.
            e.printStackTrace();
        }
    }

    public void start(int p) {
        // Maps a position in [0, maxValue - trackLength] onto [0, trackLength - thumbWidth]. With
        // track 200, thumb 40 and maxValue 1000, p = 400 gives 400*160/800 = 80. If maxValue
        // equals trackLength, the division throws.
        offset = p * (trackLength - thumbWidth) / (maxValue - trackLength);
        value = 20;
        animating = true;
    }

    public int getHeight2() {
        return thumbWidth;
    }

    public int getWidth2() {
        return imageWidth;
    }

    /**
     * The thumb takes no keys, never becomes scrollable and keeps no listener; it is only drawn.
     */
    public boolean consumesKey(int n) {
        return false;
    }

    public boolean handleKey(int n) {
        return false;
    }

    public void paint(TranslatedGraphics graphics, int n, boolean b) {
        if (animating) {
            --value;
            // When n is 100 or more the countdown drops by two per call, halving the fade time.
            if (n >= 100) {
                --value;
            }
            if (value > 0) {
                animating = true;
                if (dimImages != null) {
                    int s = -1;
                    // A countdown of 7 or more uses the opaque tiles; 5-6 map to stage 1, 3-4 to
                    // stage 2 and 1-2 to stage 3.
                    if (value >= 7) {
                        s = 0;
                    } else {
                        s = (8 - value) / 2;
                    }
                    if (normalImages[s] != null) {
                        int l = 0;
                        // Anchor 20 is TOP|LEFT. For a 40-pixel thumb the top cap covers 0-4, body
                        // tiles go at 5 through 30, and the bottom cap at 35, filling all 40
                        // pixels.
                        graphics.drawImage(normalImages[s], 0, offset, 20);
                        l += 5;
                        while (l <= thumbWidth - 10) {
                            graphics.drawImage(bodyImages[s], 0, offset + l, 20);
                            l += 5;
                        }
                        graphics.drawImage(dimImages[s], 0, offset + l, 20);
                    }
                }
            } else {
                // Once the countdown reaches 0 or less, nothing is drawn until start is called
                // again.
                animating = false;
            }
        }
    }

    public boolean setScrollable(boolean b) {
        return false;
    }

    public void attach(ComponentListener c) {
    }

}
