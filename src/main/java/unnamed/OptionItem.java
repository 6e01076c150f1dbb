/*
 * Button or icon widget whose image is three rows of equal height, one per visual state: 0 normal,
 * 1 focused, 2 pressed, and 3 activated, which is drawn like 1. Kind 0 is a text button over a
 * tiled background; kinds 1 to 4 draw a region of a fixed image. The owner must attach a listener
 * first. Then setScrollable, consumesKey on a press and handleKey on a release change the state,
 * and every change calls the listener back.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class OptionItem implements Widget {
    public ComponentListener listener;

    private int iconX;

    private int mode;

    public int width;

    public int height;

    private int color;

    private Font font;

    public String text;

    private boolean selected;

    public int state;

    private ScaledImage icon;

    private int kind;

    private boolean dirty;

    public OptionItem(String text, int color, Font font, int minWidth) {
        this.selected = false;
        this.dirty = true;
        this.text = text;
        this.color = color;
        this.font = font;
        this.iconX = 0;
        this.mode = 0;
        this.state = 0;
        this.kind = 0;
        this.loadIcon();
        // Width is the largest of minWidth, the image width and the text width plus 12 pixels;
        // e.g. text 24, image 40 and minimum 52 give 52.
        int imgWidth = this.icon.image.getWidth(); // icon
        int textWidth = font.stringWidth(text);
		int itemMaxWidth = imgWidth > textWidth + 12 ? imgWidth : textWidth + 12; // padding
		int imgHeight = this.icon.image.getHeight();
		int itemMinWidth = minWidth;
		int itemFlag = itemMinWidth;
		if(itemMaxWidth >= itemFlag) {
			itemFlag = itemMaxWidth;
		}
		this.width = itemFlag;
		// Height is one state row, a third of the image height.
		itemFlag = imgHeight / 3;
		this.height = itemFlag;
    }

    /**
     * The caller supplies size and source x offset; font stays null, and only kind 0 reads the
     * font, in loadIcon and paint.
     */
    public OptionItem(String text, int iconX, int width, int height, int kind) {
        this.selected = false;
        this.dirty = true;
        this.text = text;
        this.color = 0;
        this.font = null;
        this.iconX = iconX;
        this.mode = 0;
        this.width = width;
        this.height = height;
        this.state = 0;
        this.kind = kind;
        this.loadIcon();
    }

    private void loadIcon() {
		int iconPathFlag = 0;
		if(this.kind == 0){
			iconPathFlag = 0;
			// Fonts up to 18 pixels high use the an23 image, taller fonts an31.
			if(font.getHeight() <= 18) {
				iconPathFlag = 1;
			}
            ScaledImage img;
			if(iconPathFlag != 0){
                img = WinduMIDlet.instance.resourceCache.loadImage("/bypic/item/an23.png", 0, 0, null);
            } else {
                img = WinduMIDlet.instance.resourceCache.loadImage("/bypic/item/an31.png", 0, 0, null);
            }
            this.icon = img;
			return;
		} else if(this.kind == 1) {
			this.icon = WinduMIDlet.instance.resourceCache.loadImage("/bypic/item/yds.png", 0, 0, null);
			return;
		} else if(this.kind == 2) {
			this.icon = WinduMIDlet.instance.resourceCache.loadImage("/bypic/item/txan.png", 0, 0, null);
			return;
		} else if(this.kind == 3) {
			this.icon = WinduMIDlet.instance.resourceCache.loadImage("/bypic/item/ss.png", 0, 0, null);
			return;
		} else if(this.kind == 4) {
			this.icon = WinduMIDlet.instance.resourceCache.loadImage("/bypic/item/wxz.png", 0, 0, null);
			return;
		}
		// Any other kind leaves icon unset.
		return;
	}

	public final void releaseIcon() {
		// Hands the image back to the shared resource cache.
		WinduMIDlet.instance.resourceCache.release(this.icon);
	}

	public final boolean setScrollable(boolean mark) {
		// Always accepts focus: gaining it sets state 1 and losing it sets state 0.
		if(mark == true){
			this.setState(1);
		} else {
            this.setState(0);
        }

		this.selected = mark;
		return true;
	}
	
	private void setState(int state)
	{
		this.state = state;
		// 通知
		this.listener.onComponentAction(this);
		this.dirty = true;
	}

	public final int getHeight2() {
		return this.height;
	}

	public final int getWidth2() {
		return this.width;
	}

	public final boolean consumesKey(int ch) {
        Canvas canvas = (Canvas)WinduMIDlet.instance.screenManager;
		int gameAction = canvas.getGameAction(ch);
		// case 8: FIRE
		if(this.selected && gameAction == 8) {
			this.setState(2);
            WinduMIDlet.instance.screenManager.repaintNow();
            return true;
		}
		return false;
	}

	public final boolean handleKey(int ch) {
        Canvas canvas = (Canvas)WinduMIDlet.instance.screenManager;
		int gameAction = canvas.getGameAction(ch);
		// The matching release activates the item, so the listener sees state 3.
		if(this.selected && gameAction == 8) {
			this.setState(3);
			return true;
		}
		return false;
	}

	public final void paint(TranslatedGraphics g, int flags, boolean refresh){
		if(refresh){
			this.dirty = true;
		}

		if(this.dirty) {
			Image image = this.icon.image;
			// The row offset is the state times a third of the image height; e.g. state 2 with a
			// 90-pixel image starts at row 60.
			int stateSelect = this.state < 3 ? this.state : 1;
			if(this.kind == 0) {
				ImageUtil.tileHorizontal(image, g, 10, this.width, this.height, (0 + stateSelect) * image.getHeight() / 3, 0, 0);
				g.setColor(this.color);
				g.setFont(this.font);
				// Anchor 17 is HCENTER|TOP, so the text is centred across the width and vertically
				// within the height.
				g.drawString(this.text, this.width / 2, (this.height - this.font.getHeight()) / 2, 17);
				return;
			}
			ImageUtil.drawRegion(image,
                    g,
                    0,
                    0,
                    this.iconX,
                    (0 + stateSelect) * image.getHeight() / 3,
                    this.width,
                    this.height);
		}
	}

	public final void attach(ComponentListener listener) {
		this.listener = listener;
	}
}
