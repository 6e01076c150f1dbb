/*
 * Turns picture bytes into a still Image or a GIF decoder kept for animation. Data starting with
 * the bytes G, I, F goes to GifDecoder, which is kept only when contentType contains image/gif;
 * otherwise only frame 0 is kept. Other data goes to Image.createImage. Any failure leaves both
 * fields null, which isEmpty reports.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public final class PicImage
{
	private Image image;
	private GifDecoder decoder;
	private int frameIndex;
	private int frameCount;
	private int frameDelay;
	
	private static byte[] GIF_HEADER = new byte[] {'G', 'I', 'F'};
	
	/**
	 * imageData must hold at least three bytes for the header check.
	 */
	public PicImage(byte[] imageData, String contentType) {
		if (imageData[0] == GIF_HEADER[0]
				&& imageData[1] == GIF_HEADER[1]
				&& imageData[2] == GIF_HEADER[2]) {
			image = null;
			decoder = new GifDecoder();
			if (0 != decoder.read(new ByteArrayInputStream(imageData))) {
				decoder = null;
				return;
			}
			// animated GIFs keep the decoder, others only keep the first frame
			if (contentType != null
					&& contentType.indexOf("image/gif") >= 0) {
				frameIndex = 0;
				frameCount = decoder.getFrameCount();
				frameDelay = decoder.getDelay(frameIndex);
			}
			else {
				image = decoder.getFrame(0);
				decoder = null;
			}
		}
		else {
			decoder = null;
			try {
				image = Image.createImage(
						imageData, 0, imageData.length);
			} catch (Exception ignore) {
				image = null;
			}
		}
	}

	public PicImage(Image image) {
		this.decoder = null;
		this.image = image;
	}
	
	public final boolean isEmpty() {
    	return image == null & decoder == null;
	}
	
	public final int getHeight() {
		return image == null ? decoder.height : image.getHeight();
	}
}
