/*
 * Shows a centred panel that downloads a captcha image, lets the user type the answer and passes
 * it to the parent screen as a Command. The constructor builds the widgets, lays them out and
 * starts the first download. refresh puts the canvas on screen and starts a thread that repaints
 * every 100 ms while running is true; submitCaptcha and dismiss clear that flag. keyPressed and
 * keyReleased handle soft keys and move focus between the refresh link, the input field, the hint
 * text and the two buttons. Download results come back through onImageLoaded, which ignores any
 * loader but the current one.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 验证码图片界面
 */
public final class CaptchaCanvas
		extends Canvas
		implements Listener, ComponentListener, CommandHandler, Runnable {

	/**
	 * Screen kind read at construction; it is sent back with the answer command and returned by
	 * getCommandPriority.
	 */
	private byte commandPriority = -1;
	private CommandHandler parentScreen = null;
	private TranslatedGraphics canvasGraphics;

	private String hintText;
	private Font hintFont;
	private Font buttonFont;
	private int panelWidth;
	private int panelHeight;

	private ScaledImage decorSprite;
	/**
	 * Index into components of the focused slot; slot 0 is null and stands for the refresh link.
	 */
	private int selectedIndex = 0;
	private int selectionStep = 0;
	/**
	 * Set to 4 below: up and down move within slots 0 to 3, and slot 4 is reached only by moving
	 * right from slot 3.
	 */
	private int focusableCount = 0;
	private Widget[] components = new Widget[5];
	private int[][] componentPositions = new int[5][2];
	/**
	 * 1 while focus is on the refresh link (the null slot 0); FIRE then reloads the image.
	 */
	private int refreshFocused = 0;

	private Image captchaImage;
	private String captchaUrl;
	private Spacer2 loadingIndicator;
	private boolean imageLoadPending = false;
	/**
	 * Sentinel meaning no key is held; keyReleased acts only when the released code matches the
	 * last pressed one.
	 */
	private int pendingKeyCode = 0xF0F0F0F;
	private PageLoader imageLoader;
	private int originX;
	private int originY;
	private boolean running = false;
	private Thread repaintThread = null;
	/**
	 * When true, the next drawPanel repaints the background under the panel once before drawing
	 * the panel.
	 */
	private boolean needsRedraw = false;

	public CaptchaCanvas(
			CommandHandler parentScreen,
			int timeout,
			String cookie) {
		commandPriority = WinduMIDlet.instance.screenManager.getScreenKind();
		hintFont = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex + 1];
		buttonFont = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex];
		this.parentScreen = parentScreen;
		hintText = "请输入验证码";
		loadingIndicator = new Spacer2(60, 22);
		components[0] = null;
		components[1] = new InputField("验证码",
				0x999999,
				0xFFFFFF,
				0x38445D,
				buttonFont,
				160,
				20);
		components[2] = new ScrollText(
				"请输入图中所示的字母或数字，不区分大小写",
				0x999999,
				0x38445D,
				0xFFFFFF,
				buttonFont,
				160,
				20);
		components[3] = new OptionItem("确定",
				0xFFFFFF,
				buttonFont,
				52);
		components[4] = new OptionItem("取消",
				0xFFFFFF,
				buttonFont,
				52);
		for (int idx = 0; idx < components.length; idx++) {
			if (components[idx] != null) {
				components[idx].attach(this);
			}
		}
		// Focus starts on the first non-null widget that accepts it, so the null slot 0 is
		// skipped.
		for (int idx = 0; idx < components.length; idx++) {
			if (components[idx] != null && components[idx].setScrollable(true)) {
				selectionStep = 0;
				selectedIndex = idx;
				break;
			}
		}
		focusableCount = 4;
		panelWidth = 200;
		// Wider screens get a proportional panel, e.g. a 360-pixel screen gives 360*5/6 = 300.
		if (WinduMIDlet.instance.screenWidth > 240) {
			panelWidth = WinduMIDlet.instance.screenWidth * 5 / 6;
		}
		// Top margin, hint line and gaps, the image and refresh row, the field, the hint text and
		// the button row with its margins; these terms match the positions set below.
		panelHeight = 8
				+ hintFont.getHeight()
				+ 6
				+ 12
				+ 22
				+ 6
				+ components[1].getHeight2()
				+ 6
				+ components[2].getHeight2()
				+ 12
				+ components[3].getHeight2()
				+ 12;
		captchaUrl = cookie;
		decorSprite = WinduMIDlet.instance.resourceCache.loadImage("/bypic/jfgx.png",
				0,
				0,
				null);
		// Slot 0's y is the baseline of the refresh label, 12+20 below the top of the option area.
		int optionTop = 8 + hintFont.getHeight() + 6;
		componentPositions[0][0] = 0;
		componentPositions[0][1] = optionTop + 12 + 20;
		componentPositions[1][0] = (panelWidth - components[1].getWidth2()) / 2;
		componentPositions[1][1] = componentPositions[0][1] + 6;
		componentPositions[2][0] = (panelWidth - components[2].getWidth2()) / 2;
		componentPositions[2][1] = componentPositions[1][1]
				+ components[1].getHeight2()
				+ 6;
		// With a 200-wide panel and 52-wide buttons, OK sits at (200-104)/3 = 32 and Cancel at
		// (400-52)/3 = 116, which leaves equal 32-pixel gaps.
		componentPositions[3][0] = (panelWidth - 2 * components[3].getWidth2()) / 3;
		componentPositions[3][1] = panelHeight
				- components[3].getHeight2()
				- 12;
		componentPositions[4][0] = (2 * panelWidth - components[4].getWidth2()) / 3;
		componentPositions[4][1] = componentPositions[3][1];
		// The image is cleared and marked pending so that the loading indicator is drawn until the
		// download finishes.
		loadCaptcha(captchaUrl, 1, false);
		captchaImage = null;
		imageLoadPending = true;
	}

	public final void keyPressed(int keyCode) {
		// Stored so that keyReleased can match this press; the key is also passed to the focused
		// widget.
		pendingKeyCode = keyCode;
		if (components[selectedIndex] != null) {
			components[selectedIndex].consumesKey(keyCode);
		}
	}

	public final void keyReleased(int keyCode) {
		if (pendingKeyCode != keyCode) {
			return;
		}
		pendingKeyCode = 0xF0F0F0F;
		// The codes held in frameWidth and frameHeight act as the two soft keys, and
		// softKeysSwapped decides which of them submits and which dismisses.
		if ((keyCode == WinduMIDlet.instance.frameWidth && WinduMIDlet.instance.commandBar.softKeysSwapped)
				|| (keyCode == WinduMIDlet.instance.frameHeight && !WinduMIDlet.instance.commandBar.softKeysSwapped)) {
			submitCaptcha();
			return;
		}
		if ((keyCode == WinduMIDlet.instance.frameWidth && !WinduMIDlet.instance.commandBar.softKeysSwapped)
				|| (keyCode == WinduMIDlet.instance.frameHeight && WinduMIDlet.instance.commandBar.softKeysSwapped)) {
			dismiss();
			return;
		}
		// Focus moves only when no widget is focused or the focused widget does not consume the
		// key.
		if (components[selectedIndex] == null
				|| (components[selectedIndex] != null && !components[selectedIndex].handleKey(keyCode))) {
			// MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
			switch (((Canvas) WinduMIDlet.instance.screenManager).getGameAction(keyCode)) {
				// Moving up from Cancel (4) skips OK (3) and lands on 2. Moving up from the field
				// (1) reaches null slot 0, which marks refresh as focused.
				case 1: // '\001'
					if (components[selectedIndex] == null) {
						refreshFocused = 0;
						selectedIndex--;
					} else {
						components[selectedIndex].setScrollable(false);
						selectedIndex--;
					}
					if (selectedIndex == focusableCount - 1) {
						selectedIndex--;
					}
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
					if (components[selectedIndex] == null) {
						refreshFocused = 1;
						return;
					}
					// Steps back past widgets that refuse focus, and stops at slot 0.
					while (!components[selectedIndex].setScrollable(true) && selectedIndex > 0) {
						selectedIndex--;
					}
					break;
				// LEFT only moves from Cancel back to OK.
				case 2: // '\002'
					if (selectedIndex == focusableCount) {
						components[selectedIndex].setScrollable(false);
						selectedIndex--;
						components[selectedIndex].setScrollable(true);
						return;
					}
					break;
				// Moving down is clamped at slot 3, so it never reaches Cancel. From refresh it
				// clears refreshFocused and moves to the field.
				case 6: // '\006'
					if (components[selectedIndex] == null) {
						refreshFocused = 0;
						selectedIndex++;
					} else {
						components[selectedIndex].setScrollable(false);
						selectedIndex++;
					}
					if (selectedIndex > focusableCount - 1) {
						selectedIndex = focusableCount - 1;
					}
					if (components[selectedIndex] == null) {
						refreshFocused = 1;
						return;
					}
					while (!components[selectedIndex].setScrollable(true) && selectedIndex < focusableCount) {
						selectedIndex++;
					}
					break;
				// RIGHT only moves from OK to Cancel.
				case 5: // '\005'
					if (selectedIndex == focusableCount - 1) {
						components[selectedIndex].setScrollable(false);
						selectedIndex++;
						components[selectedIndex].setScrollable(true);
						return;
					}
					break;
				// FIRE reloads the captcha only while the refresh link has focus.
				case 8: // '\b'
					if (refreshFocused == 1) {
						loadCaptcha(captchaUrl, 1, false);
						captchaImage = null;
						imageLoadPending = true;
					}
					break;
			}
			return;
		}
		return;
	}

	private void drawPanel(TranslatedGraphics graphics, int maxWidth, boolean clip) {
		// The background is the parent screen, or a dark fill if there is none. The flag is
		// cleared so that the 100 ms repaints redraw only the panel.
		if (needsRedraw) {
			TranslatedGraphics g2 = graphics;
			CaptchaCanvas self1 = this;
			needsRedraw = false;
			if (self1.parentScreen != null) {
				self1.parentScreen.draw(g2);
			} else {
				g2.setColor(0x272727);
				g2.fillRect(0,
						0,
						((Displayable) self1).getWidth(),
						((Displayable) self1).getHeight());
			}
		}
		// Centres the panel; originX and originY hold its top-left corner.
		originX = (((Displayable) this).getWidth() - panelWidth) / 2;
		originY = (((Displayable) this).getHeight() - panelHeight) / 2;
		graphics.translate(originX, originY);
		TranslatedGraphics g2 = graphics;
		CaptchaCanvas self1 = this;
		g2.setColor(0x04163C);
		g2.fillRoundRect(0,
				0,
				self1.panelWidth,
				self1.panelHeight,
				20,
				20);
		g2.setColor(0x999999);
		g2.drawRoundRect(0,
				0,
				self1.panelWidth,
				self1.panelHeight,
				20,
				20);
		g2.drawRoundRect(1,
				1,
				self1.panelWidth - 2,
				self1.panelHeight - 2,
				16,
				16);
		TranslatedGraphics g3 = graphics;
		CaptchaCanvas self2 = this;
		if (self2.hintText != null) {
			g3.setColor(0xFFCC00);
			g3.setFont(self2.hintFont);
			g3.drawString(self2.hintText,
					self2.panelWidth / 2,
					8,
					17);
			ScaledImage sprite;
			g3.drawImage((sprite = self2.decorSprite).image,
					self2.panelWidth / 2,
					8 + self2.hintFont.getHeight() + 6,
					17);
		}
		// Every widget below is painted with focused set to true and a width of 100.
		boolean focused = true;
		int paintWidth = 0x64;
		TranslatedGraphics g4 = graphics;
		CaptchaCanvas self3 = this;
		// The helper graphics is created once and reused on later frames with copyFrom.
		if (self3.canvasGraphics == null) {
			self3.canvasGraphics = new TranslatedGraphics(g4);
		} else {
			self3.canvasGraphics.copyFrom(g4);
		}
		// The refresh label is bright yellow when it has focus and darker otherwise.
		if (self3.refreshFocused == 1) {
			self3.canvasGraphics.setColor(0xFFCC00);
		} else {
			self3.canvasGraphics.setColor(0x996600);
		}
		self3.canvasGraphics.setFont(self3.buttonFont);
		String label = "刷新";
		// Anchor 36 is BOTTOM|LEFT, so the line drawn next underlines the label along its bottom
		// edge.
		self3.canvasGraphics.translate((self3.panelWidth - self3.buttonFont.stringWidth(label) + 0x5A) / 2,
				self3.componentPositions[0][1]);
		self3.canvasGraphics.drawString(label,
				0,
				0,
				36);
		self3.canvasGraphics.drawLine(0,
				0,
				self3.buttonFont.stringWidth(label),
				0);
		self3.canvasGraphics.translate((self3.panelWidth - self3.buttonFont.stringWidth(label) - 0x5A) / 2,
				self3.componentPositions[0][1] - 20);
		// Shows the image once it is decoded, the loading indicator while a download is pending,
		// and nothing after a failure.
		if (self3.captchaImage == null) {
			if (self3.imageLoadPending) {
				self3.loadingIndicator.paint(self3.canvasGraphics, paintWidth, focused);
			}
		} else {
			self3.canvasGraphics.drawImage(self3.captchaImage,
					0,
					0,
					20);
		}
		self3.canvasGraphics.translate(self3.componentPositions[1][0],
				self3.componentPositions[1][1]);
		self3.components[1].paint(self3.canvasGraphics, paintWidth, focused);
		self3.canvasGraphics.translate(self3.componentPositions[2][0],
				self3.componentPositions[2][1]);
		self3.components[2].paint(self3.canvasGraphics, paintWidth, focused);
		self3.canvasGraphics.translate(self3.componentPositions[3][0],
				self3.componentPositions[3][1]);
		self3.components[3].paint(self3.canvasGraphics, paintWidth, focused);
		self3.canvasGraphics.translate(self3.componentPositions[4][0],
				self3.componentPositions[4][1]);
		self3.components[4].paint(self3.canvasGraphics, paintWidth, focused);
	}

	public final void setState(byte state) {
	}

	public final void setCallback(OptionNode callback) {
	}

	/**
	 * An OK-type command (type 4) shows this canvas again through refresh.
	 */
	public final void addCommand2(Command command, byte priority) {
		if (command.getCommandType() == 4) {
			refresh();
		}
	}

	/**
	 * Marks the background dirty, then draws the command bar and the panel on the given graphics.
	 */
	public final void draw(TranslatedGraphics graphics) {
		needsRedraw = true;
		WinduMIDlet.instance.commandBar.draw(graphics);
		drawPanel(new TranslatedGraphics(graphics), 100, true);
	}

	/**
	 * With an empty field a prompt appears and the canvas stays open. Otherwise the typed text
	 * becomes an OK Command passed to the parent along with commandPriority.
	 */
	private void submitCaptcha() {
		InputField field1 = (InputField) components[1];
		InputField field2 = field1;
		InputField field3 = field1;
		String text;
		if ((text = field1.text) == null
				|| text.length() <= 0) {
			OptionDialog dialog;
			(dialog = new OptionDialog(this,
					"提示",
					"请输入验证码。",
					"确定",
					null,
					200,
					200)).refresh();
			return;
		}
		Command command = new Command(text, 4, 0);
		running = false;
		// Cleared so that a later refresh starts a new repaint thread.
		repaintThread = null;
		parentScreen.addCommand2(command, commandPriority);
	}

	/**
	 * The buttons act only when their state is 3. OK submits; Cancel clears the stored values 3
	 * and 4 and the cookie, records the current screen type and dismisses.
	 */
	public final void onComponentAction(Widget component) {
		if (component.equals(components[3])) {
			OptionItem item1 = (OptionItem) components[3];
			OptionItem item2 = item1;
			OptionItem item3 = item1;
			if (item1.state == 3) {
				submitCaptcha();
			}
			return;
		}
		if (component.equals(components[4])) {
			OptionItem item1 = (OptionItem) components[4];
			OptionItem item2 = item1;
			OptionItem item3 = item1;
			if (item1.state == 3) {
				Storage.values[3] = "0";
				Storage.values[4] = "0";
				Storage.cookie = null;
				WinduMIDlet.instance.commandBar.taskQueue.setLastType(WinduMIDlet.instance.screenManager.getCurrentDisplayable().getType());
				dismiss();
			}
		}
	}

	/**
	 * Any earlier loader is cancelled and dropped first, so only the newest download's callback is
	 * accepted. The method returns true in every case.
	 */
	private boolean loadCaptcha(String url, int index, boolean flag) {
		if (imageLoader != null) {
			PageLoader oldLoader = imageLoader;
			imageLoader = null;
			TaskQueue.cancel(oldLoader);
			oldLoader.cancel();
		}
		try {
			imageLoader = new PageLoader(url,
					this,
					1,
					false);
			imageLoader.prependBaseUrl(WinduMIDlet.instance.screenManager.getCurrentDisplayable().getType());
		} catch (Exception e) {
			Exception e1;
			(e1 = e).printStackTrace();
		}
		TaskQueue.enqueue(imageLoader);
		TaskQueue.startNext();
		return true;
	}

	/**
	 * The current loader is cancelled and released and the queue moves on. A nonzero errorCode
	 * shows a retry prompt; kind 1 decodes the received bytes into the image.
	 */
	public final void onImageLoaded(PageLoader loader, int errorCode, int kind) {
		if (loader != imageLoader) {
			return;
		}
		CaptchaCanvas self1 = this;
		if (imageLoader != null) {
			TaskQueue.cancel(self1.imageLoader);
			self1.imageLoader.cancel();
			self1.imageLoader = null;
			TaskQueue.startNext();
		}
		imageLoadPending = false;
		if (errorCode != 0) {
			OptionDialog dialog;
			(dialog = new OptionDialog(this,
					"提示",
					"验证码图片下载失败，请点击刷新或取消操作。",
					"确定",
					null,
					200,
					200)).refresh();
			return;
		}
		if (kind == 1) {
			try {
				// Image.createImage throws on bytes it cannot decode, and that leads to the
				// display-failure prompt.
				byte[] data = loader.takeData();
				captchaImage = Image.createImage(data,
						0,
						data.length);
				return;
			} catch (Exception e) {
				OptionDialog dialog;
				(dialog = new OptionDialog(this,
						"提示",
						"验证码图片显示失败，请点击刷新或取消操作。",
						"确定",
						null,
						200,
						200)).refresh();
				return;
			}
		}
	}

	/**
	 * The Cookie header is sent only when the stored cookie is longer than 11 characters;
	 * otherwise no headers are sent.
	 */
	public final String[] getRequestHeaders() {
		if (Storage.cookie != null && Storage.cookie.length() > 11) {
			return new String[]{
					"Cookie", Storage.cookie
			};
		}
		return null;
	}

	public final byte getCommandPriority() {
		return commandPriority;
	}

	public final String getTitle() {
		return "";
	}

	protected final void paint(Graphics graphics) {
		drawPanel(new TranslatedGraphics(graphics), 100, true);
	}

	/**
	 * Repaints every 100 ms; serviceRepaints finishes each paint before the next sleep. The loop
	 * ends on the next check after running becomes false.
	 */
	public final void run() {
		do {
			if (!running) {
				break;
			}
			try {
				Thread.sleep(100L);
			} catch (Exception exception) {
			}
			((Canvas) this).repaint();
			((Canvas) this).serviceRepaints();
		} while (true);
	}

	/**
	 * Forces a background redraw and full-screen mode, and starts a repaint thread only if none is
	 * recorded.
	 */
	public final void refresh() {
		needsRedraw = true;
		running = true;
		((Canvas) this).setFullScreenMode(true);
		WinduMIDlet.instance.showDisplayable(this);
		if (repaintThread == null) {
			repaintThread = new Thread(this);
			repaintThread.start();
		}
	}

	/**
	 * Returning to this canvas repaints the background, which another screen may have covered.
	 */
	protected final void showNotify() {
		needsRedraw = true;
	}

	/**
	 * Stops the repaint loop and returns to the parent screen through its refresh.
	 */
	private void dismiss() {
		running = false;
		if (parentScreen != null) {
			parentScreen.refresh();
		}
	}
}
