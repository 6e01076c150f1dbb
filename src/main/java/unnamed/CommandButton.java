/*
 * Push-button list item drawn from a skin image whose three rows hold the button's looks, picked
 * in loadSkin by kind and, for kind 0, by font height. Every state change goes through setState,
 * which stores the state, notifies the listener and marks the button dirty. paintItem redraws only
 * when the button is dirty or a redraw is forced. Focus sets state 1 or 0; on FIRE while focused,
 * hasItem sets 2 and repaints at once, and isEnabled sets 3, the state FeedbackScreen acts on.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class CommandButton implements ListItem
{
	public String label;
	private int color;
	private Font font;
	private SizedImage skin;
	public int state;
	private int x;
	public int width;
	public int height;
	private int kind;
	/**
	 * Set on construction and on each state change so the next paintItem draws; cleared after
	 * drawing.
	 */
	private boolean dirty;
	private int anchor;
	public ItemListener listener;
	public String actionCode;
	private boolean focused;

	public CommandButton(String text, int textColor, Font font, int width,
			int height) {
		this.focused = false;	
		this.dirty = true;	
		this.init(text, textColor, font, width);
		this.actionCode = null;
	}

	public CommandButton(String text, int textColor, Font font, int width,
			int height, String actionCode) {
		this.focused = false;	
		this.dirty = true;	
		this.init(text, textColor, font, width);
		this.actionCode = actionCode;
	}

	/**
	 * Width is the largest of the skin width, the text width plus 12, and the requested width: a
	 * 40 pixel skin, 30 pixel text and a request of 52 give max(40, 42) = 42, then 52. A 78 pixel
	 * skin gives height 26.
	 */
	private void init(String text, int textColor, Font font, int width) {
		this.label = text;
		this.color = textColor;
		this.font = font;
		this.x = 0;
		this.anchor = 0;
		this.state = 0;
		this.kind = 0;
		// font and kind are assigned above because loadSkin reads both.
		this.loadSkin();
		final int bgWidth = this.skin.image.getWidth();
		final int fontWidth = font.stringWidth(text) + 12;
		int width2;
		if (bgWidth > fontWidth) {
			width2 = bgWidth;
		} else {
			width2 = fontWidth;
		}
		final int bgHeight = this.skin.image.getHeight();
		if (width > width2) {
			width2 = width;
		}
		this.width = width2;
		// the skin holds three states stacked vertically
		this.height = bgHeight / 3;
	}

	/**
	 * Takes position and size as given instead of measuring them; x is passed to drawRegion when
	 * painting.
	 */
	public CommandButton(String label, int x, int width, int height,
			int kind, String actionCode) {
		this.focused = false;	
		this.dirty = true;	
		this.label = label;
		this.color = 0;
		this.font = null;
		this.x = x;
		this.anchor = 0;
		this.width = width;
		this.height = height;
		this.state = 0;
		this.kind = kind;
		this.actionCode = actionCode;
		this.loadSkin();
	}

	/**
	 * Always yields a kind 3 button sized 57 by 26 with no font.
	 */
	public CommandButton(String label, int font, int color,
			int width, int height) {
		this.focused = false;	
		this.dirty = true;	
		this.label = label;
		this.color = 0;
		this.font = null;
		this.x = 0;
		this.anchor = 0;
		this.width = 57;
		this.height = 26;
		this.state = 0;
		this.kind = 3;
		this.loadSkin();
	}

	/**
	 * Kind 0 takes the smaller skin when the font is at most 18 pixels tall; kinds 1 to 7 each map
	 * to one image, and any other kind leaves skin unset.
	 */
	private void loadSkin() {
		if (this.kind == 0) {
			if (this.font.getHeight() <= 18) {
				this.skin = WinduMIDlet.instance.layout
					.loadImage("/bypic/item/an23.png", 0,
							0, null);
			} else {
				this.skin = WinduMIDlet.instance.layout
					.loadImage("/bypic/item/an31.png", 0,
							0, null);
			}
		} else if (this.kind == 1) {
			this.skin = WinduMIDlet.instance.layout
					.loadImage("/bypic/item/yds.png", 0, 0, null);
		} else if (this.kind == 2) {
			this.skin = WinduMIDlet.instance.layout
					.loadImage("/bypic/item/txan.png", 0, 0, null);
		} else if (this.kind == 3) {
			this.skin = WinduMIDlet.instance.layout
					.loadImage("/bypic/item/ss.png", 0, 0, null);
		} else if (this.kind == 4) {
			this.skin = WinduMIDlet.instance.layout
					.loadImage("/bypic/item/wxz.png", 0, 0, null);
		} else if (this.kind == 5) {
			this.skin = WinduMIDlet.instance.layout
					.loadImage("/bypic/item/sxz.png", 0, 0, null);
		} else if (this.kind == 6) {
			this.skin = WinduMIDlet.instance.layout
					.loadImage("/bypic/item/bookmarks.png", 0, 0, null);
		} else if (this.kind == 7) {
			this.skin = WinduMIDlet.instance.layout
					.loadImage("/bypic/item/bookmarkdel.png", 0, 0, null);
		}
	}
	
	public final void clearItems() {
        WinduMIDlet.instance.layout.releaseImage(this.skin);
	}
	
	/**
	 * Always returns true, and notifies the listener even when focus is unchanged.
	 */
	public final boolean setFocused(boolean isFocused) {
        if (isFocused) {
            this.setState(1);
        } else {
            this.setState(0);
        }
        this.focused = isFocused;
        return true;
	}
	
	public final int getIndex() {
		return this.state;
	}
	
    /**
     * The state is stored before the listener runs, so handlers can read it directly. setCallback
     * must have been called first, because the listener is called without a null check.
     */
    private void setState(int newState) {
        this.state = newState;
        this.listener.handleSelection(this);
        this.dirty = true;
    }
	
	public final int getHeight2() {
		return this.height;
	}
	
	public final int getWidth2() {
		return this.width;
	}
	
    public final boolean isSelected(int buttonId) {
        return false;
    }
	
    /**
     * Game action 8 is Canvas.FIRE. State 2 draws the third skin row and is shown at once through
     * repaintNow.
     */
    public final boolean hasItem(int keyCode) {
        final int key = WinduMIDlet.instance.canvas.getGameAction(keyCode);
        if (this.focused && 8 == key) {
            this.setState(2);
            WinduMIDlet.instance.canvas.repaintNow();
            return true;
        }
        return false;
    }
	
	/**
	 * No repaint here; state 3 is drawn with the focused row.
	 */
	public final boolean isEnabled(int keyCode) {
        final int key = WinduMIDlet.instance.canvas.getGameAction(keyCode);
        if (this.focused && key == 8) {
            this.setState(3);
            return true;
        }
        return false;
	}
	
	/**
	 * States 3 and above reuse row 1. Kind 0 tiles the skin across the width and centres the label
	 * with anchor 17 (HCENTER | TOP), its top at (height - font height) / 2; for example, 26 and
	 * 16 give 5. Other kinds copy one skin row.
	 */
	public final void paintItem(TranslatedGraphics g, int dountKnowWhatThis, boolean forceRepaint) {
        if (forceRepaint) {
            this.dirty = true;
        }
        if (this.dirty) {
        	final Image p = this.skin.image;
            int n = this.state;
            if (n >= 3) {
                n = 1;
            }
            final int n2 = this.width;
            if (this.kind == 0) {
                ImageUtils.drawTiled(p, g, 10, n2, 
                		this.height, 0 + n * p.getHeight() / 3, 0, 0);
                g.setColor(this.color);
                g.setFont(this.font);
                g.drawString(this.label, n2 / 2, (this.height - this
                		.font.getHeight()) / 2, 17);
            } else {
                ImageUtils.drawRegion(p, g, 0, 0,
                		this.x, 
                		0 + n * (p.getHeight() / 3), this.width, this.height);
            }
            this.dirty = false;
        }
    }
	
	public final void setCallback(ItemListener listener) {
		this.listener = listener;
	}

	public final boolean isActive() {
		return true;
	}
	
	public final boolean isFocused() {
		return false;
	}

	/**
	 * Returns the action code, such as BNOK, not the visible label.
	 */
	public final String getLabel2() {
		return this.actionCode;
	}
}
