/*
 * Draws one menu entry in one of two styles and reports state changes to its ItemListener. The
 * text constructor gives an underlined label that shifts one pixel and changes colour when
 * selected. The image constructor gives icons cut from one strip, an optional arrow and, when
 * selected, a rounded highlight box whose content scrolls sideways if it does not fit. setFocused
 * and the fire key change state, and each change calls the listener, so setCallback must come
 * first.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// 菜单列表项实现
public final class MenuItem implements ListItem
{
	public ItemListener parent;
	public String label;
	public String description;
	public Font font;
	
	private int normalColor;
	private int selectedColor;
	public int textWidth;
	
	public int height;

	private boolean checked;
	/**
	 * Holds 0 when unfocused, 1 when focused, 2 after fire through hasItem and 3 after fire
	 * through isEnabled. getIndex returns it.
	 */
	public int state;
	
	/**
	 * Starts true. paintItem draws only while it is true and clears it before drawing, and
	 * isFocused returns it.
	 */
	private boolean dirty = true;
	private Image icon;
	public static Image[] arrowImages;// 箭头图片：未选中和选中各一个
	/**
	 * Each non-negative entry picks column flags[i] * iconSize of the icon strip. Negative entries
	 * are skipped and take no space.
	 */
	private int[] flags;
	public int[] colors;
	private boolean textMode;
	public int iconSize = 13;
	private int scrollOffset;
	/**
	 * Counts repaints before scrolling begins, and is reset only when focus is lost.
	 */
	private int scrollCounter;
	private int flagCount;
	public boolean hasArrows;
	
	public MenuItem(String text, String desc, Font f, int colorNormal, int colorSelected)
	{
		this.textMode = true;
		this.label = text;
		this.description = desc;
		this.font = f;
		this.normalColor = colorNormal;
		this.selectedColor = colorSelected;
		this.state = 0;
		this.textWidth = f.stringWidth(label);
		this.height = f.getHeight() + 2;
	}
	
	public MenuItem(Image image, int[] flag, String text, String desc, Font f, int[] colors, int width)
	{
		this.textMode = false;
		this.icon = image;
		this.setFlags(flag);
		this.label = text;
		this.description = desc;
		this.font = f;
		this.colors = new int[4];
		// This also writes the theme background into UiResources.WHITE as a side effect.
		this.colors[0] = this.colors[1] = UiResources.WHITE = Theme.getInstance().backgroundColor;
		this.colors[2] = Theme.getInstance().bsbsColor;
		this.colors[3] = Theme.getInstance().bsbColor;
		// Only the first four given colours override the theme defaults, and a shorter array
		// leaves the rest in place. Index 0 is the unselected text colour, 1 the selected text
		// colour, 3 the highlight fill and 2 its outline.
		for (int i = 0; i < (colors.length > 4 ? 4: colors.length); i++)
		{
			this.colors[i] = colors[i];
		}
		this.textWidth = width;
		this.height = f.getHeight();
		this.scrollOffset = 0;
	}
	
	public final void loadArrows()
	{
		try
		{
			// Loading is skipped unless hasArrows is set, and a failed load is swallowed, leaving
			// arrowImages null. The array is static, so one load serves every item until
			// clearItems drops it.
			if (this.hasArrows && arrowImages == null)
			{
				arrowImages = new Image[] {Image.createImage("/bypic/arrow.png"), Image.createImage("/bypic/arr.png")};
			}
		} catch (Exception ex)
		{
		}
	}
	
	public final void setFlags(int[] flag)
	{
		if (flag == null)
		{
			this.flagCount = 0;
		} else
		{
			this.flagCount = flag.length;
		}
		this.flags = flag;
	}
	
	public final String getLabel2()
	{
		return this.description;
	}
	
	public final int getHeight2()
	{
		return this.height;
	}
	
	public final int getWidth2()
	{
		return this.textWidth;
	}
	
	public final boolean isActive()
	{
		return true;
	}
	
	public final boolean isFocused()
	{
		return this.dirty;
	}
	
	public final boolean isSelected(int n)
	{
		return false;
	}
	
	private void setState(int n)
	{
		this.state = n;
		// parent is called unconditionally, so it must be set through setCallback before any state
		// change.
		this.parent.handleSelection(this);
		this.dirty = true;
	}
	
	public final int getIndex()
	{
		return this.state;
	}
	
	public final boolean hasItem(int command)
	{
		int gameAction = WinduMIDlet.instance.canvas.getGameAction(command);
		// Game action 8 is FIRE. The key is consumed only while the item is focused.
		if (this.checked && gameAction == 8)
		{
			this.setState(2);
			return true;
		}
		return false;
	}
	
	public final boolean isEnabled(int command)
	{
		int gameAction = WinduMIDlet.instance.canvas.getGameAction(command);
		if (this.checked && gameAction == 8)
		{
			this.setState(3);
			return true;
		}
		return false;
	}
	
	// 画菜单项
	public final void paintItem(TranslatedGraphics g, int y, boolean noClip)
	{
		int clipH = g.graphics.getClipHeight();
		int offsetY = g.getClipHeight();
		if (noClip)
			this.dirty = true;
	
		// noClip forces a full draw, and otherwise nothing is drawn unless dirty is set.
		if (this.dirty)
		{
			this.dirty = false;
			g.setFont(this.font);
			if (this.textMode)
			{
				if (this.state == 0)
				{
					g.setColor(this.normalColor);
					g.drawString(this.label, 0, 0, 20);
					g.drawLine(0, this.font.getHeight(), this.font.stringWidth(this.label), this.font.getHeight());
				} else
				{
					g.setColor(this.selectedColor);
					g.drawString(this.label, 1, 1, 20);
					g.drawLine(1, 1 + this.font.getHeight(), 1 + this.font.stringWidth(this.label), 1 + this.font.getHeight());
				}
			} else
			{
				int x = 0;
				if (this.state != 0)
				{
					this.loadArrows();
					if (this.hasArrows && arrowImages != null)
					{
						if (arrowImages == null)
						{
							this.loadArrows();
						}
						g.drawImage(arrowImages[1], 0, (this.height - this.font.getHeight()) / 2 + (this.font.getHeight() - arrowImages[0].getHeight()) / 2 + 1, 20);
						x = arrowImages[1].getWidth();
					}
					x += 2;
					g.setColor(this.colors[3]);
					g.setClipRect(-2, -2, this.textWidth + 4, this.height + 4);
					g.fillRoundRect(x - 4, 1, this.textWidth - (x - 4), this.height, 8, 8);
					g.setColor(this.colors[2]);
					g.drawRoundRect(x - 4, 1, this.textWidth - (x - 4), this.height, 8, 8);
					g.setClipRect(x + 2, 1, this.textWidth - (x + 2), this.height);
					// 文字超出宽度时滚动显示
					if ((this.iconSize + 2) * this.flagCount + this.font.stringWidth(this.label) > this.textWidth - (x - 4))
					{
						// dirty stays set so the next frame redraws. Scrolling waits 11 repaints,
						// then moves 2 px per repaint until the content's right edge is left of
						// half the box width, then restarts from 0. For example, two flags (30 px)
						// plus a 100 px label in an 80 px box restart when scrollOffset reaches
						// -92.
						this.dirty = true;
						if (this.scrollCounter > 10)
						{
							this.scrollOffset = this.scrollOffset - 2;
							if ((this.iconSize + 2) * this.flagCount + this.font.stringWidth(this.label) + this.scrollOffset < (this.textWidth - (x - 4)) / 2)
							{
								this.scrollOffset = 0;
							}
						} else
						{
							++this.scrollCounter;
						}
					}
					for (int i = 0; i < this.flagCount; i++)
					{
						if (this.flags != null && this.flags[i] > -1)
						{
							ImageUtils.drawRegion(this.icon, g, x + this.scrollOffset + 3, (this.height - this.icon.getHeight()) / 2 + 1, this.flags[i] * this.iconSize, 0, this.iconSize, this.icon.getHeight());
							x = x + this.iconSize + 2;
						}
					}
					g.setColor(this.colors[1]);
					g.drawString(this.label, x + this.scrollOffset + 3, (this.height - this.font.getHeight()) / 2 + 1, 20);
				} else
				{
					if (this.hasArrows)
					{
						if (arrowImages == null)
						{
							this.loadArrows();
						}
						g.drawImage(arrowImages[0], x, (this.height - this.font.getHeight()) / 2 + (this.font.getHeight() - arrowImages[0].getHeight()) / 2, 20);
						x = arrowImages[0].getWidth();
					}
					g.setColor(this.colors[0]);
					int clipBottom = this.height;
					// Limits the clip to the visible part, so height 20, offsetY 5 and clipH 10
					// give a clipBottom of 15.
					if (clipBottom - offsetY > clipH)
					{
						clipBottom = clipH + offsetY;
					}
					g.setClipRect(0, 0, this.textWidth, clipBottom);
					int textX = x + 0;
					for (int i = 0; i < this.flagCount; i++)
					{
						if (this.flags != null && this.flags[i] > -1)
						{
							ImageUtils.drawRegion(this.icon, g, textX, (this.height - this.icon.getHeight()) / 2, this.flags[i] * this.iconSize, 0, this.iconSize, this.icon.getHeight());
							textX = textX + this.iconSize + 2;
						}
					}
					g.drawString(this.label, textX, (this.height - this.font.getHeight()) / 2, 20);
				}
				g.resetClip();
			}
		}
	}
	
	public final void clearItems()
	{
		// Clears the shared static images for every MenuItem. The next paint with arrows reloads
		// them.
		arrowImages = null;
	}
	
	public final void setCallback(ItemListener cb)
	{
		this.parent = cb;
	}
	
	public final boolean setFocused(boolean flag)
	{
		if (flag)
		{
			this.setState(1);
		} else
		{
			// Losing focus also rewinds the scroll, so the label starts at its left edge next
			// time.
			this.setState(0);
			this.scrollOffset = 0;
			this.scrollCounter = 0;
		}
		this.checked = flag;
		this.dirty = true;
		return true;
	}
}
