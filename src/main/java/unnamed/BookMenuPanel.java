/*
 * Renders one list row with an optional icon, a title cut to one line and a body cut to about two
 * lines, and, while focused, a strip of two or three command buttons below it. The constructor
 * measures and truncates the texts, sizes the row, and picks buttons by kind from a static button
 * set that every panel shares and counts through its selected field. setFocused switches between
 * state 0 (collapsed) and state 1 (expanded, 29 pixels taller) and notifies owner, so owner must
 * be set first. In state 1, LEFT and RIGHT move a wrapping selection and FIRE is passed to the
 * selected button. A button that reports state 3 stores its label and code here and notifies owner
 * again.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BookMenuPanel implements ItemListener, ListItem
{	
	/**
	 * Buttons taken from the shared set for this panel's kind. The objects are shared between
	 * panels, so clearItems only drops these references.
	 */
	private CommandButton[] items;
	private TextLabel titleBlock;
	private TextLabel bodyBlock;
	// 对应资源
	private static ArrowSet sharedResources;
	/**
	 * Dirty flag. setFocused sets it, paintItem clears it at the end, and isFocused reports it.
	 */
	private boolean needsRepaint = true;
	// 宽高
	private int width;
	private int height;
	// 图标y
	private int iconY;
	// 菜单高度
	private int menuHeight;
	// 动作接收者
	public ItemListener owner;
	// 菜单类型
	public int kind;
	private TranslatedGraphics buffer;
	private int selectedIndex;
	private Image icon;
	private int topTileCount;
	private int bottomTileCount;
	/**
	 * Width available for text beside the icon. It stays 0 when no icon is given.
	 */
	private int textWidth;
	private int textX;
	private int textY;
	private int lineHeight;
	/**
	 * Width and height of each chosen button, one row per button, filled by layoutItems.
	 */
	private int itemSizes[][];
	private TitledPair content;
	public String resultText;
	private Font font;
	public int state;
	
	private int resultCode;
	private int logoX;
	private int logoY;
	
	public BookMenuPanel(String title, String title2, String text, String text2, String text3, int type, int kind, Image _icon)
	{
		// 资源
		if (sharedResources == null)
		{
			// The shared set is built only when none exists. Its selected field counts users: each
			// panel increments it below, decrements it in clearItems, and the set is dropped when
			// it reaches zero.
			sharedResources = new ArrowSet(this);
			sharedResources.buttons = new CommandButton[6];
			sharedResources.buttons[0] = new CommandButton("阅读", 0, 68, 23, 1, "");
			sharedResources.buttons[1] = new CommandButton("删除", 68, 68, 23, 1, "");
			sharedResources.buttons[2] = new CommandButton("分享", 136, 68, 23, 1, "");
			sharedResources.buttons[3] = new CommandButton("购买纸质书", 204, 68, 23, 1, "");
			sharedResources.buttons[4] = new CommandButton("下载", 68, 68, 23, 2, "");
			sharedResources.buttons[5] = new CommandButton("在线阅读", 0, 68, 23, 2, "");
		}
		// Every constructed panel adds one user here, and clearItems must remove it exactly once.
		sharedResources.selected++;
		// 字体
		this.font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
		int glyphWidth = font.stringWidth("我");
		int screenWidth = WinduMIDlet.instance.screenWidth;
		this.width = screenWidth;
		this.height = 72;
		this.icon = _icon;// 图标
		// How many copies of each arrow image fit across the row. paintItem uses these counts to
		// tile the images in state 1.
		this.bottomTileCount = this.width / sharedResources.upArrow.getWidth();
		this.topTileCount = this.width / sharedResources.downArrow.getWidth();
		// 图标不为空
		if (this.icon != null)
		{
			// 计算文本内容宽度
			// 屏幕宽度 - (图标宽度 + 20)
			this.textWidth = (WinduMIDlet.instance.screenWidth - (this.icon.getWidth() + 20));
			// 文本起始x坐标 = 图标宽度 + 13
			this.textX = (13 + this.icon.getWidth());
			// 文本起始y坐标 = 5
			this.textY = 5;
		}
		// 计算标题缩减后大小
		int i = 0;
		// Finds the first character at which the running width exceeds one line minus one glyph,
		// and keeps the characters before it. Example: textWidth 100 and 12-pixel glyphs give a
		// limit of 88. The width reaches 96 at index 7, so 7 characters are kept.
		for (int j = 0, n = 0; j < title.length(); j++)
		{
			if ((n += font.charWidth(title.toCharArray()[j])) > textWidth - glyphWidth)
			{
				i = j;
				break;
			}
		}
		// A cut found at index 0 is treated like no cut, so the whole title is kept. This happens
		// when textWidth is 0 and the first character already exceeds the negative limit.
		String shortTitle;
		// 短标题 = 原标题
		if (i == 0)
		{
			shortTitle = new String(title
					.toCharArray(), 0, title.length());
		}
		// 短标题 = 原标题截短后
		else
		{
			shortTitle = new String(title
					.toCharArray(), 0, i);
		}
		// 文本转为字符数组（去掉换行符）
		char[] tempText = new char[text.length()];
		// CR and LF positions keep the array's default char 0, so the array keeps the full length
		// of text.
		for (int i2 = 0; i2 < tempText.length; i2++)
		{
			if ((text.toCharArray()[i2] != '\n')
					&& (text.toCharArray()[i2] != '\r'))
			{
				tempText[i2] = text.toCharArray()[i2];
			}
		}
		// 获取截取长度
		int y = 0;
		// The body limit is two lines minus one glyph and 10 pixels. The kept text stops one
		// character before the first index reaching it. Example: textWidth 100 and 12-pixel glyphs
		// give 178, reached at index 14 (width 180), so 13 characters are kept.
		for (int j = 0, n = 0, maxWidth = (textWidth << 1) - glyphWidth - 10; j < tempText.length; j++)
		{
			if ((n += font.charWidth(tempText[j])) >= maxWidth)
			{
				y = j;
				break;
			}
		}
		// 计算正文缩减后大小
		String shortText;
		if (y == 0) 
		{
			// 短正文 = 原内容
			shortText = new String(tempText, 0, tempText.length);
		} 
		else 
		{
			// 短正文 = 原正文截短后
			shortText = new String(tempText, 0, y - 1);
		}
		// 标题与正文组合
		this.content = new TitledPair(this, shortTitle, title2,
				shortText, text2, text3, type);
		this.kind = kind;
		this.selectedIndex = 0;
		// 菜单高度
		this.menuHeight = 0;
		// 标题资源
		this.titleBlock = new TextLabel(this.content.title, 0x8E643A,
				this.font, this.textWidth, 0);
		this.bodyBlock = new TextLabel(this.content.value, 0x8E643A,
				this.font, this.textWidth, 0);
		this.lineHeight = this.font.getHeight();
		// 面板高度至少为 标题高度 + 正文高度 + 10
		if (this.height < (this.bodyBlock.totalHeight
				+ this.titleBlock.totalHeight + 10))
		{
			// Example: labels 40 and 30 pixels tall give 80, which replaces the default 72.
			// Shorter labels keep the height at 72.
			this.height = (this.bodyBlock.totalHeight
					+ this.titleBlock.totalHeight + 10);
		}
		// Centres the icon in the collapsed height. The expanded menu strip adds space only below
		// it.
		if (this.icon != null)
		{
			// 计算图标绘制y
			this.iconY = ((this.height - this.icon.getHeight()) / 2);
		}
		this.state = 0;
		if (sharedResources.middleArrow != null)
		{
			// Centres the logo horizontally, with its bottom on the collapsed row's bottom edge.
			this.logoX = ((width - sharedResources.middleArrow
					.getWidth()) / 2);
			this.logoY = (height - sharedResources.middleArrow
					.getHeight());
		}
		layoutItems();
	}
	
	/**
	 * Kind 1 uses shared buttons 0, 1 and 2; kind 2 uses 0, 1 and 3; kind 3 uses 4 and 5.
	 * itemSizes is allocated only on the first call, with 4, 3 and 2 rows respectively.
	 */
	private void layoutItems()
	{
		switch (this.kind)
		{
			case 1:
				if (itemSizes == null)
					itemSizes = new int[4][2];
				items = new CommandButton[3];
				items[0] = sharedResources.buttons[0];
				items[1] = sharedResources.buttons[1];
				items[2] = sharedResources.buttons[2];
				break;
			case 2:
				if (itemSizes == null)
					itemSizes = new int[3][2];
				items = new CommandButton[3];
				items[0] = sharedResources.buttons[0];
				items[1] = sharedResources.buttons[1];
				items[2] = sharedResources.buttons[3];
				break;
			case 3:
				if (itemSizes == null)
					itemSizes = new int[2][2];
				items = new CommandButton[2];
				items[0] = sharedResources.buttons[4];
				items[1] = sharedResources.buttons[5];
				break;
		}
		for (int i = 0; i < items.length; i++)
		{
			// Shared buttons report to whichever panel set their listener last. setState repeats
			// this so the panel taking focus receives the callbacks.
			items[i].listener = this;
			itemSizes[i][0] = items[i].width;
			itemSizes[i][1] = items[i].height;
		}
	}
	
	public final String getLabel2()
	{
		return resultText;
	}
	
	public final int getHeight2()
	{
		// Includes the 29-pixel menu strip only while expanded.
		return height + menuHeight;
	}
	
	public final int getWidth2()
	{
		return width;
	}
	
	public final boolean isActive()
	{
		return true;
	}
	
	public final boolean isFocused()
	{
		return needsRepaint;
	}
	
	public final boolean isSelected(int action)
	{
		return false;
	}
	
	/**
	 * FIRE is always reported as handled, but it reaches the selected button only in state 1.
	 * Every other key returns false.
	 */
	public final boolean hasItem(int arg0)
	{
		boolean handled = false;
		switch (WinduMIDlet.instance.canvas
				.getGameAction(arg0))
		{
			case Canvas.FIRE:
				handled = true;
				if (state == 1)
					items[selectedIndex].hasItem(arg0);
				break;
		}
		return handled;
	}
	
	/**
	 * FIRE, LEFT and RIGHT are consumed in either state. With three buttons, LEFT from index 0
	 * wraps to 2 and RIGHT from 2 wraps to 0.
	 */
	public final boolean isEnabled(int arg0)
	{
		boolean handled = false;
		switch (WinduMIDlet.instance.canvas
				.getGameAction(arg0))
		{
			case Canvas.FIRE:
				handled = true;
				if (state == 1)
					items[selectedIndex].isEnabled(arg0);
				break;
			case Canvas.LEFT:
				handled = true;
				if ((state == 1) && (items.length > 0))
				{
					selectedIndex = (selectedIndex - 1);
					if (selectedIndex < 0)
						selectedIndex = (items.length - 1);
					updateSelection();
				}
				break;
			case Canvas.RIGHT:
				handled = true;
				if ((state == 1) && (items.length > 0))
				{
					selectedIndex = (selectedIndex + 1);
					if (selectedIndex > items.length - 1)
						selectedIndex = 0;
					updateSelection();
				}
				break;
		}
		return handled;
	}
	
	/**
	 * tg draws the panel's own fills and lines at the row origin. buffer is a reusable copy,
	 * refreshed from tg on every call, that carries the offsets for images and child labels.
	 */
	public final void paintItem(TranslatedGraphics gfx, int y, boolean something)
	{
		boolean topFocus = something;
		int topEnd = y;
		TranslatedGraphics tg = gfx;
		
		if (this.buffer == null)
			this.buffer = new TranslatedGraphics(tg);
		else
			this.buffer.copyFrom(tg);
		switch (this.state)
		{
			case 0:
				tg.setColor(0xC1BFC0);
				tg.fillRect(0, 0, this.width, this.height);
				if (sharedResources.middleArrow != null)
				{
					this.buffer.translate(0, 0);
					this.buffer
							.drawImage(sharedResources.middleArrow,
									this.logoX, this.logoY, 20);
				}
				if (this.titleBlock != null)
				{
					this.buffer.translate(this.textX, this.textY);
					this.titleBlock.bgColor = 0x0086BD;
					this.titleBlock.paintItem(this.buffer, topEnd, topFocus);
				}
				if (this.bodyBlock != null)
				{
					this.buffer.translate(this.textX, this.textY
							+ lineHeight + 3);
					this.bodyBlock.bgColor = 0x727272;
					this.bodyBlock.paintItem(this.buffer, topEnd, topFocus);
				}
				break;
			case 1:
				tg.setColor(0xDEDEDE);
				tg.fillRect(0, 0, this.width, this.height);
				this.buffer.translate(0, 0);
				// downArrow tiles line the bottom of the text area, and upArrow tiles start at
				// height, across the menu strip.
				for (int i = 0; i < this.topTileCount; i++)
				{
					this.buffer.drawImage(sharedResources.downArrow, 0
							+ i * sharedResources.downArrow.getWidth(),
							this.height
									- sharedResources.downArrow.getHeight(),
							20);
				}
				this.buffer.translate(0, 0);
				for (int i = 0; i < this.bottomTileCount; i++)
				{
					this.buffer.drawImage(sharedResources.upArrow, 0
							+ i * sharedResources.upArrow.getWidth(),
							this.height, 20);
				}
				for (int i = 0; i < items.length; i++)
				{
					// Buttons sit 80 pixels apart, starting 5 pixels in, just below the text area.
					this.buffer.translate(5 + i * 80, this.height + 3);
					if (items[i] != null)
						items[i].paintItem(this.buffer, 60, true);
				}
				tg.setColor(0x767676);
				// The border spans the expanded height, text area plus menu strip.
				tg.drawRect(0, 0, this.width - 1, this.height
						+ this.menuHeight + 1);
				this.buffer.translate(this.textX + 1, this.textY + 1);
				if (this.titleBlock != null)
				{
					this.titleBlock.bgColor = 0xEB6F00;
					this.titleBlock.paintItem(this.buffer, topEnd, topFocus);
				}
				this.buffer.translate(this.textX + 1, this.textY
						+ lineHeight + 3 + 1);
				if (this.bodyBlock != null)
				{
					this.bodyBlock.bgColor = 0x727272;
					this.bodyBlock.paintItem(this.buffer, topEnd, topFocus);
				}
				break;
		}
		// The icon and both separator lines are drawn in either state after the state-specific
		// content, so the icon lies over the background fill.
		this.buffer.translate(0, 0);
		if (this.icon != null)
			this.buffer.drawImage(this.icon, 8, iconY, 20);
		tg.setColor(0xB0B0B0);
		tg.drawLine(0, this.height + this.menuHeight, this.width, this.height
				+ this.menuHeight);
		tg.setColor(0xD9D9D9);
		tg.drawLine(0, 1, this.width, 1);
		this.needsRepaint = false;
	}
	
	/**
	 * Drops this panel's references and releases its share of the static set. When the last user
	 * releases it, the next constructor rebuilds the set.
	 */
	public final void clearItems()
	{
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] != null)
					items[i] = null;
			}
		}
		if (titleBlock != null)
			titleBlock = null;
		if (bodyBlock != null)
			bodyBlock = null;
		this.buffer = null;
		if (icon != null)
			this.icon = null;
		this.font = null;
		if (sharedResources != null)
		{
			sharedResources.selected -= 1;
			if (sharedResources.selected == 0)
				sharedResources = null;
		}
	}
	
	public final void setCallback(ItemListener _owner)
	{
		this.owner = _owner;
	}
	
	/**
	 * owner must be non-null here, because it is notified on every state change.
	 */
	private void setState(int _state)
	{
		this.state = _state;
		for (int i = 0; i < items.length; i++)
			items[i].listener = this;
		this.owner.handleSelection(this);
	}
	
	public final boolean setFocused(boolean arg0)
	{
		if (arg0)
		{
			// Expanding adds the button strip and focuses the current selection.
			this.menuHeight = 29;
			setState(1);
			updateSelection();
		} else
		{
			this.menuHeight = 0;
			setState(0);
		}
		this.needsRepaint = true;
		return true;
	}
	
	public final void handleSelection(ListItem item)
	{
		// Only buttons in state 3 count. resultCode therefore receives 3, and resultText receives
		// that button's label.
		if ((item instanceof CommandButton) && (((CommandButton) item).state == 3))
		{
			resultText = ((CommandButton) item).label;
			resultCode = ((CommandButton) item).state;
			owner.handleSelection(this);
		}
	}
	
	private void updateSelection()
	{
		for (int i = 0; i < items.length; i++)
		{
			if (selectedIndex == i)
				items[i].setFocused(true);
			else
				items[i].setFocused(false);
		}
		WinduMIDlet.instance.canvas.requestTransition();
	}
	
	public final int getIndex()
	{
		return state;
	}
	
	/**
	 * Returns the stored code once and resets it. After a press a call yields 3, and a second call
	 * yields 0.
	 */
	public final int takeResultCode()
	{
		int tmp = resultCode;
		resultCode = 0;
		return tmp;
	}
	
	public final void setIcon(Image i)
	{
		// Null is ignored. textX, textWidth and iconY keep the values computed in the constructor.
		if (i != null)
			icon = i;
	}
}
