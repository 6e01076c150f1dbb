package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem
implements ListItem {


    private ItemListener listener;
    private Image image;
    private GifDecoder gifDecoder;
    private int frameIndex;
    private int frameCount;
    private int frameDelay;
    private static byte[] gifSignature = {
     'G', 'I', 'F' };
    private String url;
    private int width;
    private int height;
    private boolean clickable;
    private int state;
    private boolean dirty = true;
    private int clipX = 0;
    private int clipY = 0;
    private boolean clipped = false;
    private boolean placeholder;
    private String name;
    private String key;
    private String placeholderText = " ";
    private boolean hasLink;


    public final String getLabel2() { return url; }
    public final int getHeight2() { return height; }
    public final int getWidth2() { return width; }

    /**
     * hasLink only ever becomes true. Once url has been non-empty it stays true, even if url is
     * cleared later.
     */
    public final boolean isActive() {
        if (url != null && url.length() > 0) {
            hasLink = true;
        }
        return hasLink;
    }

    /**
     * Returns the repaint flag. This class sets it in several places but never clears it.
     */
    public final boolean isFocused() {
        return dirty;
    }
    public final boolean isSelected(int index) {
        return false;
    }
    /**
     * listener must be set through setCallback first, because every state change notifies it.
     */
    private void setState(int newState) {
        state = newState;
        listener.handleSelection(this);
        dirty = true;
    }
    public final int getIndex() { return state; }
    public final void clearItems() {
    }

    public final void setCallback(ItemListener callback) {
        listener = callback;
    }

	
    /**
     * Initializes a new instance of the <code>ImageItem</code> class.
     * @param image The image to display.
     * @param url Unused.
     */
    public ImageItem(Image image, String url) {
        // url is kept null, so hasItem and isEnabled always return false for this item.
        gifDecoder = null;
        this.image = image;
        this.url = null;
        state = 0;
        width = this.image.getWidth();
        height = this.image.getHeight();
    }


	/**
	 * Always draws a 45 by 45 region starting at clipX in the top row of the image. clipY,
	 * clipWidth and clipHeight do not affect it.
	 */
	public ImageItem(Image image, int clipX, int clipY, int clipWidth, int clipHeight, String url) {
        gifDecoder = null;
        this.image = image;
        this.url = null;
        state = 0;
		this.clipX = clipX;
		this.clipY = 0;
		width = 45;
		height = 45;
		clipped = true;
    }
	
	
	
	
    public ImageItem(byte[] data, String mime, String url) {
        load(data, mime);
		this.url = url;
        state = 0;


        // image is null when load kept the data as an animated GIF, so the size then comes from
        // the decoder.
        if (image == null && gifDecoder != null) {
			width = gifDecoder.getWidth();
            height = gifDecoder.getHeight();
        } else if (image != null) {
			width = image.getWidth();
            height = image.getHeight();
        }
    }

    /**
     * Initializes a placeholder <code>ImageItem</code> whose image is not
     * loaded yet.
     * @param flag Unused.
     * @param key The key of the item.
     * @param name The name of the item.
     * @param width The width of the placeholder, in pixels.
     * @param height The height of the placeholder, in pixels.
     * @param mime Unused.
     */
    public ImageItem(boolean flag, String key,
     String name, int width, int height, String mime) {
        url = null;
        state = 0;
        placeholder = true;
        this.name = name;
        this.key = key;
        placeholderText = "1键载图";
        this.width = width;
        this.height = height;
    }


    /**
     * Returns whether the gif decoder or image is empty.
     * @return True if the gif decoder and image are null.
     */
    public final boolean isEmpty() {
        return (image == null) & (gifDecoder == null);
    }

    /**
     * Loads the provided image data.
     * @param data The image data to be loaded.
     */
    public final void load(byte[] data, String mime) {

        // data must hold at least three bytes. Only data starting with "GIF" goes to GifDecoder.
        // Everything else goes to Image.createImage, and a failure there leaves image null.
        if (data[0] == gifSignature[0] && data[1] == gifSignature[1] && data[2] == gifSignature[2]) {
			image = null;
			GifDecoder d = new GifDecoder();
			if(d.read(new ByteArrayInputStream(data)) == 0) {
				// Without an image/gif mime type only the first frame is kept, as a still image.
				// Otherwise the decoder is kept so paintItem can animate it.
				if(mime == null || mime.indexOf("image/gif") < 0) {
					image = d.getFrame(0);
				} else {
						frameIndex = 0;
						frameCount = d.getFrameCount();
						frameDelay = d.getDelay(frameIndex);
						gifDecoder = d;
				}
			}
        } else {
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Exception ex) {
                image = null;
            }
        }
        // This is set after every load, so a placeholder still empty after a load shows this text.
        placeholderText = "打开失败";
    }


    /**
     * Sets a new image.
     * @param image The new image to set.
     */
    public final void setImage(Image image) {

        try {
            this.image = image;
            return;
        } catch (Exception ex) {
            this.image = null;
            return;
        }
    }

    /**
     * Sets whether a menu list item is focused.
     * @param flag True when the menu list item is focused.
     * @return Always true.
     */
    public final boolean setFocused(boolean flag) {

        /*
         * State values:
         * 0 = normal
         * 1 = selected
         * 2 = pressed
         * 3 = released
         */
        if (flag) {
            setState(1);
        } else {
            setState(0);
        }
        // setState has already notified the listener, so the listener saw the previous clickable
        // value.
        clickable = flag;
        dirty = true;
        return true;
    }

	public final void setPlaceholder(String s) {
		placeholderText=s;
	}
	
    public final boolean hasItem(int keyCode) {
        if (url != null && url.length() > 0) {
            int action = WinduMIDlet.instance.canvas.getGameAction(keyCode);
            // Game action 8 is Canvas.FIRE. A fire press on a focused item with a link sets state
            // 2, and the matching release in isEnabled sets state 3.
            if (clickable && action == 8) {
                setState(2);
                return true;
            }
        }
        return false;
    }

    /**
     * Handles an item's state in response to the key being released.
     * @param keyCode The code of the key that was released.
     * @return True if the menu list item handled the event.
     */
    public final boolean isEnabled(int keyCode) {
        if (url != null && url.length() > 0) {
            int action = WinduMIDlet.instance.canvas.getGameAction(keyCode);
            if (clickable && action == 8) {
                setState(3);
                return true;
            }
        }
        return false;
    }

	public final void refreshSize() {
		if(this.image!=null) {
			height=image.getHeight();
			width=image.getWidth();
		} else if(gifDecoder!=null) {
			height=gifDecoder.getHeight();
			width=gifDecoder.getWidth();
		}		
	}
	
    public final void paintItem(TranslatedGraphics g, int delta, boolean refresh)
	 {
        if (refresh) {
            dirty = true;
        }
        if (dirty) {
            if (image == null && gifDecoder == null) {
                if (this.placeholder) {
                    g.setColor(12301311);
                    g.fillRect(0, 0, width, height);
                    g.setColor(UiResources.WHITE);
                    g.drawString(placeholderText,
                     width / 2, height / 2,
                     33);
                    return;
                }
            }
            if (gifDecoder != null) {
                // At most one frame advances per paint. Example: a delay of 100 and a delta of 150
                // leave -50, so the next frame is shown and its own delay is loaded.
                frameDelay -= delta;
                if (frameDelay < 0) {
                    frameIndex = (frameIndex + 1) % frameCount;
                    frameDelay = gifDecoder.getDelay(frameIndex);
                }
                g.drawImage(gifDecoder.getFrame(frameIndex), 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (image != null) {
				if(clipped) {
					ImageUtils.drawRegion(image,g,0,0,clipX,clipY,width,height);
				} else {
					g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
            }
        }
    }

    public final Object getContent() { return image==null ? gifDecoder : image; }
    public final String getName() { return name; }
    public final String getKey() {
        return this.key;
    }

}
