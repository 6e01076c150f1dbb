/*
 * Holds either a static Image or a GIF decoder for animation, chosen from the data bytes and the
 * content type. GIF data is decoded and stays animated only when imgUrl contains image/gif;
 * otherwise frame 0 becomes the static image and the decoder is dropped. Other data goes through
 * Image.createImage. If decoding or creation fails, both fields stay null and isEmpty reports
 * true.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public final class Picture
{
	/** 图片 */
	private Image image;
	/** GIF数据 */
	private GifDecoder decoder;
	/** 动画帧 */
	private int frameIndex;
	/** 帧数量 */
	private int frameCount;
	/** 停留tick */
	private int frameDelay;
	/** GIF魔数 */
	private static byte[] GIF = { 'G', 'I', 'F' };
	
	public Picture(byte[] imgData, String imgUrl) {
		// The signature check needs at least three bytes of data.
		if(imgData[0] == GIF[0] && imgData[1] == GIF[1] && imgData[2] == GIF[2]) {
			this.image = null;
			this.decoder = new GifDecoder();
			// 0 表示解码成功
			if(this.decoder.decode(new ByteArrayInputStream(imgData)) == 0){
				if(imgUrl != null && imgUrl.indexOf("image/gif") >= 0) {
					this.frameIndex = 0;
					this.frameCount = this.decoder.getFrameCount();
					this.frameDelay = this.decoder.getDelay(this.frameIndex);
				} else {
					this.image = this.decoder.getFrame(0);
					this.decoder = null;
				}
			} else {
				this.decoder = null;
			}
			return;
		}
		
		this.decoder = null;
		
		try {
			this.image = Image.createImage(imgData,0, imgData.length);
		} catch (Exception e) {
			this.image = null;
		}
		return;
	}

	public Picture(Image image) {
		this.decoder = null;
		this.image = image;
	}

	public final boolean isEmpty() {
		return this.image == null & this.decoder == null;
	}

	public final boolean isAnimated() {
		// True whenever no static image is held, which includes an empty picture.
		if(this.image == null) {
			return true;
		}
		return false;
	}

	public final void draw(TranslatedGraphics g, int ex, int ey) {
		// Anchor 20 is TOP|LEFT, and each call counts as 101 ticks.
		this.drawFrame(g, ex, ey, 101, 20);
	}

	public final void drawFrame(TranslatedGraphics g,int x, int y, int dt, int anchor) {
		if(this.image != null) {
			g.drawImage(this.image, x, y, anchor);
		} else if(this.decoder != null) {
			// E.g. delay 300 with dt 101 drops to 199, then 98, then -3, so the third call
			// advances the frame, wrapping to 0 after the last one.
			this.frameDelay -= dt;
			if(this.frameDelay < 0) {
				this.frameIndex = ((this.frameIndex + 1) % this.frameCount);
				this.frameDelay = this.decoder.getDelay(this.frameIndex);
			}
			g.drawImage(this.decoder.getFrame(this.frameIndex), x, y, anchor);
		}
	}

	public final int getHeight() {
		return (this.image == null) ? this.decoder.height : this.image.getHeight();
	}

	public final int getWidth() {
		return (this.image == null) ? this.decoder.width : this.image.getWidth();
	}

	public final Image getImage() {
		return (this.image == null) ? this.decoder.getFrame(0) : this.image;
	}
}
