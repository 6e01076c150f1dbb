package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A list item with a checkbox-style icon.
 * Supports selection, checked state, and text labels.
 *
 * @see ListItem
 * @see ItemListener
 */
public final class CheckItem implements ListItem {

	/**
	 * Must be set through setCallback before any focus or key event, because setState calls
	 * host.handleSelection without a null check.
	 */
	private ItemListener host;
	private Font            font;
	private String          text;

	/** Optional tag returned by getLabel2; null when not given. */
	private String      tag;

	private int              itemWidth;
	private int              itemHeight;
	/** Text color when not focused. */
	private int              textX;
	/** Text color when focused. */
	private int              textY;

	/** Focus state flag. */
	private boolean          focused = false;
	/**
	 * 0 when unfocused, 1 when focused, 2 after FIRE in hasItem, 3 after FIRE in isEnabled.
	 * getIndex returns this value.
	 */
	private int              state;
	/** True when the user has checked this item. */
	public boolean           checked = false;
	private SizedImage checkImage;
	/**
	 * Nothing in this class sets dirty back to false, so every paintItem call draws.
	 */
	private boolean dirty = true;

	/**
	 * Creates a new CheckItem with a minimum height of 20 and no tag.
	 *
	 * @param s    text label
	 * @param i    text color when not focused
	 * @param j    text color when focused
	 * @param font font
	 * @param k    unused
	 * @param l    unused
	 */
	public CheckItem(String s, int i, int j, Font font, int k, int l) {
		initLayout(s, i, j, font, 20);
		tag = null;
	}

	/**
	 * Creates a new CheckItem with an associated tag.
	 *
	 * @param s     text label
	 * @param i     text color when not focused
	 * @param j     text color when focused
	 * @param font  font
	 * @param k     unused
	 * @param l     unused
	 * @param s1    item tag
	 */
	public CheckItem(String s, int i, int j, Font font, int k, int l, String s1) {
		initLayout(s, i, j, font, 20);
		tag = s1;
	}

	private void initLayout(String s, int x, int y, Font font, int h) {
		text = s;
		textX = x;
		textY = y;
		this.font = font;
		state = 0;
		// The image holds three equal-width frames side by side: normal, focused, and the checked
		// mark drawn on top.
		SizedImage img = WinduMIDlet.instance.layout.loadImage("/bypic/item/biaoji.png", 0, 0, null);
		checkImage = img;
		// Item width = text width + one frame of the 3-frame check image + gap
		itemWidth = font.stringWidth(s) + img.image.getWidth() / 3 + 5;
		int h2 = font.getHeight() + 2;
		// The height is at least h. With h = 20, a font height of 14 gives 20 and a font height of
		// 22 gives 24.
		itemHeight = h > h2 ? h : h2;
	}

	// Releases the check image.
	public final void clearItems() {
		WinduMIDlet.instance.layout.releaseImage(checkImage);
	}

	public final boolean setFocused(boolean flag) {
		if (flag) {
			setState(1);
		} else {
			setState(0);
		}
		dirty = true;
		focused = flag;
		return true;
	}

	public final int getIndex() {
		return state;
	}

	// On a state change notifies the host; state 3 toggles checked.
	private void setState(int i) {
		// Repeating the current state does nothing. A second FIRE in isEnabled while state is
		// already 3 neither toggles checked nor notifies the host; the state must change first,
		// e.g. through setFocused.
		if (state != i) {
			if (i == 3) {
				checked = !checked;
				dirty = true;
			}
			state = i;
			host.handleSelection(this);
		}
	}

	public final int getHeight2() {
		return itemHeight;
	}

	public final int getWidth2() {
		return itemWidth;
	}

	public final boolean isSelected(int i) {
		return false;
	}

	// If focused and the key is FIRE, sets state 2; returns true if consumed.
	public final boolean hasItem(int keyCode) {
		int gameAction = WinduMIDlet.instance.canvas.getGameAction(keyCode);
		// Game action 8 is Canvas.FIRE.
		if (focused && gameAction == 8) {
			setState(2);
			return true;
		}
		return false;
	}

	// If focused and the key is FIRE, sets state 3 (toggles checked); returns true if consumed.
	public final boolean isEnabled(int keyCode) {
		int gameAction = WinduMIDlet.instance.canvas.getGameAction(keyCode);
		if (focused && gameAction == 8) {
			setState(3);
			return true;
		}
		return false;
	}

	// Render checkbox image and text.
	public final void paintItem(TranslatedGraphics g, int x, boolean flag) {
		if (flag)
			dirty = true;
		if (dirty) {
			Image img = checkImage.image;
			int nFrameWidth = img.getWidth() / 3;
			int nFrameHeight = img.getHeight();
			g.setFont(font);
			if (!focused) {
				// normal: first frame
				g.setColor(textX);
				// Centers the frame vertically, e.g. itemHeight 20 and frame height 16 give y = 2.
				ImageUtils.drawRegion(img, g, 0, (itemHeight - nFrameHeight) / 2, 0, 0, nFrameWidth, nFrameHeight);
			} else {
				// focused: second frame
				g.setColor(textY);
				ImageUtils.drawRegion(img, g, 0, (itemHeight - nFrameHeight) / 2, nFrameWidth, 0, nFrameWidth, nFrameHeight);
			}

			if (checked) {
				// checked: overlay third frame
				ImageUtils.drawRegion(img, g, 0, (itemHeight - nFrameHeight) / 2, nFrameWidth << 1, 0, nFrameWidth, nFrameHeight);
			}

			// text after the checkbox frame with a 5 pixel gap
			g.drawString(text, nFrameWidth + 5,
					(itemHeight - font.getHeight()) / 2, 20);
		}
	}

	public final void setCallback(ItemListener host) {
		this.host = host;
	}

	// return item's tag.
	public final String getLabel2() {
		return tag;
	}

	public final boolean isActive() {
		return true;
	}

	public final boolean isFocused() {
		return false;
	}
}
