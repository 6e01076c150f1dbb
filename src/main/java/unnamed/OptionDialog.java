/*
 * Modal confirm dialog drawn on a Canvas over the calling screen, with a message area (or a spacer
 * when there is no message) and one or two buttons. The constructor runs layout, which sizes the
 * box from the fonts and screen width and places the items. refresh shows the canvas and starts a
 * thread that repaints every 100 ms until close clears running. Presses go to the focused item,
 * while releases handle soft keys and focus moves. A released FIRE on a button reaches
 * onComponentAction, which confirms (sending the caller an OK Command) or closes.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OptionDialog extends Canvas implements ComponentListener, CommandHandler, Runnable {
    /**
     * Taken from screenManager.nextId in layout and handed back to the caller together with the
     * confirm Command.
     */
    byte returnScreenId = -1;
	/** Optional [Listener] */
	private CommandHandler listener = null;
	/** 缓冲 */
	private TranslatedGraphics buffer;
	/** 标题 */
	String title;
	/** 标题文字大小 */
	private Font titleFont;

	private Font textFont;

	private int width;

	private int height;
	/** 分隔图 */
	private ScaledImage background;
	/** 当前选中 */
	private int selectedIndex = 0;
	/** 聚焦 */
	private int focusIndex = 0;
	/** 按钮数 */
	private int optionCount = 0;
	/** 组件 */
	private Widget[] items = new Widget[3];
	/** 各项位置 */
	private int[][] itemPositions = new int[3][2];

	private String unusedText = null;
	/** 上一次按下的键 */
	private int lastKey = 252645135;
	
	/**
	 * Top-left corner of the centred box, recomputed on every paint.
	 */
	private int x;

	private int y;
	/** 是否运行 */
	private boolean running = false;
	/** 重绘线程 */
	private Thread thread = null;

	/**
	 * When true, the next paint first redraws the backdrop behind the box; draw, refresh and
	 * showNotify set it.
	 */
	private boolean needsRedraw = true;
	
	/**
	 * A fixed base width of 200 is passed; height is kept as the box height only when message is
	 * null, since layout recomputes it otherwise.
	 */
	public OptionDialog(CommandHandler caller, String title, String message, String optionText1, String optionText2, int flag, int height) {
		this.returnScreenId = -1;
		this.listener = null;
		this.listener = caller;
		
		this.layout(title, message, optionText1, optionText2, 200, height);
	}
	
	private void layout(String title, String message, String optionText1, String optionText2, int discussPadding, int textHeight) {
		this.returnScreenId = WinduMIDlet.instance.screenManager.nextId();
		this.titleFont = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex + 1];
		this.textFont = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex];
		this.title = title;
		// 屏幕较宽时按比例放大
		this.width = discussPadding;
		// On a 320-pixel-wide screen the width becomes 320*5/6 = 266; at 240 or less it stays at
		// the base width.
		if(WinduMIDlet.instance.screenWidth > 240) {
			this.width = WinduMIDlet.instance.screenWidth * 5 / 6;
		}
		// Counts text rows for the message area: 3 by default, 2 when the whole message fits
		// within the box width.
		int height = 3;
		// 创建第一个项目
		if(message == null) {
			this.items[0] = new Spacer2(18, 18);
			// 默认高
			this.height = textHeight;
		} else {
			if(this.textFont.stringWidth(message) < this.width) {
				height = 2;
			}
			// The scroll area is 30 pixels narrower than the box and rows times (font height plus
			// line spacing) tall.
			this.items[0] = new ScrollText(message, 10066329, 3687517, 16777215, this.textFont, this.width - 30, (this.textFont.getHeight() + WinduMIDlet.instance.config.lineSpacing) * height);
		}
		// 第一个按钮
		this.items[1] = new OptionItem(optionText1, 16777215, this.textFont, 52);
		// 有第二个按钮
		if(optionText2 != null) {
			this.items[2] = new OptionItem(optionText2, 16777215, this.textFont, 52);
			this.optionCount = 2;
		} else {
			this.items[2] = null;
			this.optionCount = 1;
		}
		// 设置监听
		for(int i = 0; i < 3; ++i) {
			// Listeners must be attached before the focus loop below, because
			// OptionItem.setScrollable calls its listener through setState.
			if(this.items[i] != null) {
				this.items[i].attach(this);
			}
		}
		// 选择按钮 选择有效可激活的组件
		for(int i = 0; i < this.items.length; ++i) {
			// Focus goes to the first item that accepts it; focusIndex keeps that starting index,
			// which later decides whether Up may return to the message.
			if(this.items[i] != null && this.items[i].setScrollable(true)) {
				this.focusIndex = i;
				this.selectedIndex = i;
				break;
			}
		}
		// 储存高度
		if(message != null) {
			// Sums top margin 8, title, gap 6, margin 12, text rows, margin 12, button height and
			// bottom margin 12; e.g. title 16, text font 14 with spacing 2, two rows and button 30
			// give 8+16+6+12+32+12+30+12 = 128.
			this.height = 8 + this.titleFont.getHeight() + 6 + 12 + (this.textFont.getHeight() + WinduMIDlet.instance.config.lineSpacing) * height + 12 + this.items[1].getHeight2() + 12;

		}
		this.background = WinduMIDlet.instance.resourceCache.loadImage("/bypic/jfgx.png", 0, 0, null);
		// 控制按钮项目放置 底部
		int itemsTop = 8 + this.titleFont.getHeight() + 6;
		// The message item is centred horizontally, 12 pixels below the top of the item area.
		this.itemPositions[0][0] = (this.width - this.items[0].getWidth2()) / 2;
		this.itemPositions[0][1] = itemsTop + 12;
		if(this.items[2] != null) {
			// Two buttons split the width into three equal gaps, using the first button's width
			// for both: with width 200 and buttons of 52 they start at 32 and 116, leaving 32
			// pixels on each side and between them.
			this.itemPositions[1][0] = (this.width - 2 * this.items[1].getWidth2()) / 3;
			this.itemPositions[2][0] = (2 * this.width - this.items[1].getWidth2()) / 3;
		} else {
			this.itemPositions[1][0] = (this.width - this.items[1].getWidth2()) / 2;
			this.itemPositions[2][0] = this.itemPositions[1][0];
		}
		// Buttons sit 12 pixels above the bottom edge, the same margin counted into the height.
		this.itemPositions[1][1] = this.height - this.items[1].getHeight2() - 12;
		this.itemPositions[2][1] = this.itemPositions[1][1];
		
		return;
	}
	
	// 按键
	public final void keyPressed(int ch) {
		// Remembered so keyReleased acts only on the release of this same key.
		this.lastKey = ch;
		if(this.items[this.selectedIndex] != null){
			// The focused item sees the press first; a FIRE press on a button switches it to its
			// pressed look.
			this.items[this.selectedIndex].consumesKey(ch);
		}
		return;
	}

	// 释放键
	public final void keyReleased(int ch){
		int gameAction = 0;
		// 只处理刚按下的键
		if(this.lastKey != ch){
			return;
		}

		// Reset so a repeated release of the same key does nothing.
		this.lastKey = 252645135;

		// Soft keys are compared with frameWidth and frameHeight, and swapKeys flips which of the
		// two confirms.
		if(ch == WinduMIDlet.instance.frameWidth && WinduMIDlet.instance.commandBar.swapKeys || ch == WinduMIDlet.instance.frameHeight && !WinduMIDlet.instance.commandBar.swapKeys) {
			this.confirm();
			return;
		}
		// [关闭 / 返回]
		if(ch == WinduMIDlet.instance.frameWidth && !WinduMIDlet.instance.commandBar.swapKeys || ch == WinduMIDlet.instance.frameHeight && WinduMIDlet.instance.commandBar.swapKeys){
			// With only one button the back key confirms as well.
			if(this.items[2] != null){
				this.close();
			} else {
                this.confirm();
            }
			return;
		}
		// 组件未处理时按方向键切换焦点
		if(this.items[this.selectedIndex] != null && !this.items[this.selectedIndex].handleKey(ch)) {
			// Game actions use the MIDP Canvas codes: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN.
			gameAction = ((Canvas)WinduMIDlet.instance.screenManager).getGameAction(ch);
			switch(gameAction){
				// 向上键
				case 1:
					// Up returns to the message item only when that item held the initial focus.
					if(this.selectedIndex > 0 && this.focusIndex == 0) {
						this.items[this.selectedIndex].setScrollable(false);
						this.selectedIndex = 0;
						this.items[this.selectedIndex].setScrollable(true);
					}
					break;
				// 向左键
				case 2:
					if(this.selectedIndex == 2) {
						this.items[this.selectedIndex].setScrollable(false);
						this.selectedIndex--;
						this.items[this.selectedIndex].setScrollable(true);
					}
					break;
				// 向右键
				case 5:
					if(this.selectedIndex == 1 && this.optionCount == 2) {
						this.items[this.selectedIndex].setScrollable(false);
						this.selectedIndex++;
						this.items[this.selectedIndex].setScrollable(true);
					}
					break;
				// 向下键
				case 6:
					// Down always ends on the first button: the index is clamped to 1, so from the
					// second button it goes 2 to 3 to 1, and the loop condition is false at once.
					this.items[this.selectedIndex].setScrollable(false);
					this.selectedIndex++;
					
					if(this.selectedIndex > 1) {
						this.selectedIndex = 1;
					}
					
					while(!this.items[this.selectedIndex].setScrollable(true) && this.selectedIndex < 1) {
						this.selectedIndex++;
					}
					
					break;
				default:
					break;
			}
		}
		return;
	}

	private void paintAll(TranslatedGraphics g, int unused, boolean force){
		// 重绘背景
		if(this.needsRedraw) {
			TranslatedGraphics g2 = g;
			this.needsRedraw = false;
			// The caller paints itself as the backdrop; with no caller the canvas gets a flat
			// fill.
			if(this.listener != null) {
				this.listener.draw(g2);
			} else {
				g2.setColor(2565927);
				g2.fillRect(0, 0, this.getWidth(), this.getHeight());
			}
		}
		
		
		// The box is centred on the canvas, and the drawing that follows uses box coordinates
		// after the translate.
		this.x = (this.getWidth() - this.width) / 2;
		this.y = (this.getHeight() - this.height) / 2;
		g.translate(this.x, this.y);
		TranslatedGraphics g2 = g;
		// 构建画布
		g2.setColor(267836);
		g2.fillRoundRect(0, 0, this.width, this.height, 20, 20);
		g2.setColor(10066329);
		g2.drawRoundRect(0, 0, this.width, this.height, 20, 20);
		g2.drawRoundRect(1, 1, this.width - 2, this.height - 2, 16, 16);
		
		
		g2 = g;
		// 标题
		if(this.title != null) {
			g2.setColor(16763904);
			g2.setFont(this.titleFont);
			// Anchor 17 is HCENTER|TOP, so the title is centred across the box 8 pixels from its
			// top.
			g2.drawString(this.title, this.width / 2, 8, 17);
            // 分隔
			g2.drawImage(this.background.image, this.width / 2, 8 + this.titleFont.getHeight() + 6, 17);
		}

		this.paintItems(g, 100, true);
		g.translate(0, 0);
		
		
	}

	private void paintItems(TranslatedGraphics g, int flags, boolean refresh){
		// 填充
		if(this.buffer == null) {
			this.buffer = new TranslatedGraphics(g);
		} else {
			this.buffer.copyFrom(g);
		}

		this.buffer.translate(this.itemPositions[0][0], this.itemPositions[0][1]);
		this.items[0].paint(this.buffer, flags, refresh);

		// With two buttons both are drawn; otherwise only the first.
		if(this.items[2] != null) {
			this.buffer.translate(this.itemPositions[1][0], this.itemPositions[1][1]);
			this.items[1].paint(this.buffer, flags, refresh);
			this.buffer.translate(this.itemPositions[2][0], this.itemPositions[2][1]);
			this.items[2].paint(this.buffer, flags, refresh);
			return;
		}
		this.buffer.translate(this.itemPositions[1][0], this.itemPositions[1][1]);
		this.items[1].paint(this.buffer, flags, refresh);
	}

	public final void setState(byte unused) {
		return;
	}
	
	public final void setCallback(OptionNode unused){
		return;
	}

	public final void addCommand2(Command command, byte id) {
		return;
	}

	/**
	 * Paints the command bar and then the whole dialog into g, which is the call paintAll makes on
	 * its own listener when a dialog is opened over this one.
	 */
	public final void draw(TranslatedGraphics g) {
		needsRedraw = true;
        // 刷新[命令栏]
        WinduMIDlet.instance.commandBar.draw(g);
		TranslatedGraphics g2 = new TranslatedGraphics(g);
		paintAll(g2, 100, true);
	}

	/** 提交 */
	private void confirm() {
		// Closing first stops the repaint thread and refreshes the current screen before the
		// caller receives the command.
		this.close();
		// 通知调用者
		this.listener.addCommand2(new Command(((OptionItem)this.items[1]).text, 4, 0), this.returnScreenId);
		return;
	}

	/** 关闭 */
	public final void close() {
		// Clearing running ends the run loop after its current sleep; nulling thread lets a later
		// refresh start a new one.
		this.running = false;
		this.thread = null;
		// 触发更新
		if(this.listener != null) {
			WinduMIDlet.instance.screenManager.currentScreen().refresh();
		}
		return;
	}

	/**
	 * Each OptionItem calls this on every state change, and only state 3, which a FIRE release
	 * sets, leads to an action.
	 */
	public final void onComponentAction(Widget item) {
		boolean confirmed = false;
		boolean closed = false;
		
		if(item.equals(this.items[1])) {
			if(((OptionItem)this.items[1]).state == 3) {
				confirmed = true;
			}
			if(confirmed) {
				this.confirm();
			}
			return;
		} else if(item.equals(this.items[2])) {
			if(((OptionItem)this.items[2]).state == 3) {
				closed = true;
			}

			if(closed) {
				this.close();
			}
		}
	}

	protected final void paint(Graphics g){
		TranslatedGraphics g2 = new TranslatedGraphics(g);
			this.paintAll(g2, 100, true);
		return;
	}

	/** 使用更新线程 */
	public final void run(){
		// Each pass sleeps 100 ms, then repaints and waits for that paint to finish.
		while(this.running) {
			try {
				Thread.sleep(100L);
			} catch(Exception e) {
				// Thread.sleep方法抛出的InterruptedException异常
			}

			this.repaint();
			this.serviceRepaints();
		}
	}

	public final void refresh() {
		this.needsRedraw = true;
		this.running = true;
		this.setFullScreenMode(true);
		WinduMIDlet.instance.showDisplayable(this);

		// At most one repaint thread is started by this method while thread is set.
		if(this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}
		return;
	}

	// 再次激活
	protected final void showNotify() {
		this.needsRedraw = true;
	}
}
