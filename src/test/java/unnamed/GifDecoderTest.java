/*
 * Checks `GifDecoder` against a 5×9 GIF that ImageIO writes with three coloured pixels, and
 * against a stream holding only the six-byte signature. `read` returns 0 for the whole image and 1
 * for the truncated one. The size, the frame count and the frame's pixels are then read back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class GifDecoderTest {

    @Test
    public void decodesSizeAndPixels() throws Exception {
        Emulator.start();
        BufferedImage img = new BufferedImage(5, 9, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xff0000);
        img.setRGB(4, 8, 0x0000ff);
        img.setRGB(2, 1, 0x00ff00);
        // ImageIO writes interlaced GIFs, so the rows arrive in the four passes.
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", gif);

        GifDecoder decoder = new GifDecoder();
        assertEquals(0, decoder.read(new ByteArrayInputStream(gif.toByteArray())));
        assertEquals(5, decoder.getWidth());
        assertEquals(9, decoder.getHeight());
        assertEquals(1, decoder.getFrameCount());
        Image frame = decoder.getFrame(0);
        // Pixel (x, y) lands at index y*5+x: (2,1) gives 7, (4,8) gives 44, and (1,0) gives 1,
        // which was never set and stays black.
        int[] rgb = new int[45];
        frame.getRGB(rgb, 0, 5, 0, 0, 5, 9);
        assertEquals(0xff0000, rgb[0] & 0xffffff);
        assertEquals(0x00ff00, rgb[7] & 0xffffff);
        assertEquals(0x0000ff, rgb[44] & 0xffffff);
        assertEquals(0x000000, rgb[1] & 0xffffff);
    }

    @Test
    public void truncatedStreamIsAnError() throws Exception {
        Emulator.start();
        // The signature alone holds no screen descriptor, so decoding stops with status 1.
        assertEquals(1, new GifDecoder().read(new ByteArrayInputStream("GIF89a".getBytes("ISO-8859-1"))));
    }
}
