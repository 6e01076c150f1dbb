/*
 * Shows the main menu: a header with a logo and two group tabs, a bar of channel icons, and under
 * it the selected channel's screen, built lazily in a ten-slot array and then reused. Keys move
 * focus between the icon bar (focusLevel 1) and the content (focusLevel 2) and step along the
 * icons; stepping past either end switches to the other group. A group switch runs run() on a
 * background thread that renders before and after images, while paint() shows a spinner (animState
 * 1) and then slides the images (animState 2). Keys and the options menu are ignored until
 * animState is back to 0. The selected group and tab are saved under the "gselect" setting and
 * read back by the constructor.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class MainMenu implements Screen, Runnable {

	/**
	 * Index 0 is the group (0 or 1) and index 1 the highlighted tab in the icon bar; index 2 is
	 * never read here.
	 */
	private int[] selection;
	/**
	 * Either 1 (icon bar has focus) or 2 (content screen has focus); key handling never lowers it
	 * below 1, so selection[focusLevel] always means the tab index.
	 */
	private int focusLevel;
	private int headerHeight = 25;
	private int tabBarHeight = 50;
	private int contentTop = 82;
	private int screenHeight = 300;
	private int screenWidth = 240;
	private GridClipSet clipSet;
	public byte typeId = -1;
	private Image logoImage, leftTabImage, rightTabImage, arrowImage, dividerImage;
	private Screen[] screens;
	private int current;
	/**
	 * 0 idle, 1 while run() prepares a group switch, 2 while paint() slides the prepared images.
	 */
	private int animState;
	/**
	 * Pixels of slide still to run; set to the screen width by run() and counted down by paint().
	 */
	private int slideRemaining;
	private int slideX;
	private Image slideFromImage;
	private Image slideToImage;
	private boolean slideLeft;
	private int hintX = 0;
	private int key;
	/**
	 * Tab to open in the other group when the '1' key switches groups; run() swaps it with the tab
	 * being left, and left/right switches set it to -1 so a fixed end tab is used.
	 */
	private int pendingIndex;
	private int elapsedSincePaint = 0;
	/**
	 * Forces a full redraw of header, icons and content on the next paint; cleared after that
	 * frame.
	 */
	private boolean dirty;
	private TranslatedGraphics contentGraphics;
	private Spacer2 spinner;

	public MainMenu() throws IOException {
		typeId = WinduMIDlet.instance.screenManager.nextId();
		selection = new int[3];
		String s;
		// The stored value has the form "group\ntab", so both numbers are parsed around the first
		// newline.
		if ((s = Storage.readSetting("gselect", 1)) != null) {
			selection[0] = Integer.parseInt(s.substring(0, s.indexOf("\n")));
			selection[1] = Integer.parseInt(s.substring(s.indexOf("\n") + 1));
		}
		loadResources();
		// The content starts hidden because focus begins on the icon bar.
		screens[current].setVisible(false);
		focusLevel = 1;
	}

	/**
	 * Creates only the members that are null, so it also restores everything dismiss() released;
	 * it always reselects the screen for the current tab.
	 */
	private void loadResources() throws IOException {
			if (clipSet == null) {
				clipSet = new GridClipSet(this, selection[0]);
			}
			if (logoImage == null) {
				logoImage = Image.createImage("/bypic/by.png");
			}
			if (leftTabImage == null) {
				leftTabImage = Image.createImage("/bypic/ds.png");
			}
			if (rightTabImage == null) {
				rightTabImage = Image.createImage("/bypic/sq.png");
			}
			if (arrowImage == null) {
				arrowImage = Image.createImage("/bypic/jiantou.png");
			}
			if (dividerImage == null) {
				dividerImage = Image.createImage("/bypic/yy.png");
			}
			selectScreen(clipSet.codes[selection[1]]);
	}

	/**
	 * Switches to the screen for a code and dismisses the one that was showing, if a different
	 * slot was already filled.
	 */
	private void selectScreen(final String s) {
		if (screens == null) {
			screens = new Screen[10];
			current = 0;
		}
		final int previous = this.current;
		this.current = createScreen(s);
		if (screens[current] != null) {
			requestRepaint();
			if (previous != this.current && screens[previous] != null) {
				screens[previous].dismiss();
			}
			System.gc();
		}
	}

	/**
	 * Maps a code prefix to a fixed slot, e.g. "NBW003..." to slot 7, creating its screen on first
	 * use; a code matching no prefix falls back to slot 0. Each call resizes the screen to the
	 * area below contentTop and updates it.
	 */
	private int createScreen(final String s) {
		int n = 0;
		if (s.startsWith("OS")) {
			if (s.startsWith("OSWSK")) {
				n = 0;
				if (screens[0] == null) {
					screens[0] = new BookShelfScreen();
				}
			} else if (s.startsWith("OSWBD")) {
				n = 1;
				if (screens[1] == null) {
					screens[1] = new FileBrowser(null, 1, 6, (byte) -1);
				}
			} else if (s.startsWith("OSWSS")) {
				n = 2;
				if (screens[2] == null) {
					screens[2] = new SearchChannel();
				}
			} else if (s.startsWith("OSWWW")) {
				n = 3;
				if (screens[3] == null) {
					screens[3] = new CategoryPage(1);
				}
			} else if (s.startsWith("OSWSC")) {
				n = 4;
				if (screens[4] == null) {
					screens[4] = new FavoritePage(0);
				}
			}
		} else if (s.startsWith("NBW")) {
			if (s.startsWith("NBW001")) {
				n = 5;
				if (screens[5] == null) {
					screens[5] = new SubgridScreen(1);
				}
			} else if (s.startsWith("NBW002")) {
				n = 6;
				if (screens[6] == null) {
					screens[6] = new SubgridScreen(0);
				}
			} else if (s.startsWith("NBW003")) {
				n = 7;
				if (screens[7] == null) {
					screens[7] = new SubgridScreen(2);
				}
			} else if (s.startsWith("NBW004")) {
				n = 8;
				if (screens[8] == null) {
					screens[8] = new FavoritePage(1);
				}
			} else if (s.startsWith("NBW005")) {
				n = 9;
				if (screens[9] == null) {
					screens[9] = new CategoryPage(2);
				}
			}
		}
		try {
			screens[n].setPosition(this.screenWidth, this.screenHeight - this.contentTop);
			screens[n].update();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return n;
	}

	/**
	 * Releases resources, resets each screen created so far, then saves the group and tab.
	 */
	public final void reset() {
		dismiss();
		for (int i = 0; i < screens.length; ++i) {
			if (screens[i] != null) {
				screens[i].reset();
			}
		}
		Storage.writeSetting("gselect", String.valueOf(selection[0]) + "\n" + selection[1],
				1);
	}

	public final String[] getOptions() {
		return null;
	}

	public final String getTitle() {
		return "主选单";
	}

	public final byte getType() {
		return typeId;
	}

	public final String getText(final boolean b, final String s) {
		return null;
	}

	public final boolean onKey(final int n) {
		return false;
	}

	public final boolean onKeyDown(final int n) {
		if (animState != 0) {
			return false;
		}
		// A key code equal to frameWidth or frameHeight goes to the command bar's left or right
		// soft key handler.
		if (n == WinduMIDlet.instance.frameWidth) {
			WinduMIDlet.instance.commandBar.onLeftSoftKey();
			return true;
		}
		if (n == WinduMIDlet.instance.frameHeight) {
			WinduMIDlet.instance.commandBar.onRightSoftKey();
			return true;
		}
		// Remembered so that onKeyUp reacts only to the release of this same key.
		this.key = n;
		// With focus on the content, that screen gets the key first.
		if (focusLevel == 2 && screens[current].onKeyDown(n)) {
			return true;
		}
		return false;
	}

	public final boolean onKeyUp(final int n) {
		if (animState != 0) {
			return false;
		}
		// Releases without a matching press here, e.g. a key pressed on another screen, are
		// ignored.
		if (n != this.key) {
			return false;
		}
		if (focusLevel == 2 && screens[current].onKeyUp(n)) {
			return true;
		}
		// Game actions follow MIDP Canvas: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE; other keys land
		// in default and are checked as digits.
		switch (((Canvas) WinduMIDlet.instance.screenManager).getGameAction(n)) {
		default:
			// Digit shortcuts: '3', '0' and '7' run menu commands, and '3' returns without a
			// repaint.
			if (n == '3') {
				addCommand2(UiResources.menuCommands[22], typeId);
				return false;
			} else if (n == '0') {
				addCommand2(UiResources.menuCommands[40], typeId);
			} else if (n == '7') {
				addCommand2(UiResources.menuCommands[21], typeId);
			} else {
				// Switches group and lands on pendingIndex. Example: on tab 3 with pendingIndex 0,
				// '1' opens tab 0 of the other group and run() stores 3, so a second '1' returns
				// to tab 3.
				if (n == '1') {
					focusLevel = 1;
					if (pendingIndex < 0) {
						pendingIndex = 0;
					}
					startSlide(false);
				}
				return false;
			}
			break;
		case 8:
			break;
		// UP moves focus from the content back to the icon bar and hides the content screen.
		case 1:
			if (focusLevel > 1) {
				--focusLevel;
				if (focusLevel == 1) {
					screens[current].setVisible(false);
					WinduMIDlet.instance.commandBar.listener.setState(typeId);
				}
				break;
			}
			break;
		// LEFT on tab 0 switches group with a leftward slide; run() then opens tab 4.
		case 2:
			if (focusLevel < 2) {
				if (selection[focusLevel] > 0) {
					--selection[focusLevel];
					onSelectionChanged();
				} else {
					pendingIndex = -1;
					startSlide(true);
				}
				break;
			}
			break;
		// RIGHT on the last icon switches group with a rightward slide, opening tab 0.
		case 5:
			if (focusLevel < 2) {
				if (focusLevel == 1 && selection[focusLevel] < clipSet.iconOffsets.length - 1) {
					++selection[focusLevel];
					onSelectionChanged();
				} else {
					pendingIndex = -1;
					startSlide(false);
				}
				break;
			}
			break;
		// DOWN gives focus to the content screen and shows it.
		case 6:
			if (focusLevel < 2) {
				++focusLevel;
				if (focusLevel == 2) {
					screens[current].setVisible(true);
					WinduMIDlet.instance.commandBar.listener.setState(typeId);
				}
				break;
			}
			break;
		}
		requestRepaint();
		return true;
	}

	/**
	 * Shows the screen for the new tab but keeps it hidden while focus stays on the icon bar.
	 */
	private void onSelectionChanged() {
		selectScreen(clipSet.codes[selection[focusLevel]]);
		screens[current].setVisible(false);
		WinduMIDlet.instance.commandBar.listener.setState(typeId);
	}

	// Switches to the other group of channels in a background thread.
	private void startSlide(final boolean slideLeft) {
		this.slideLeft = slideLeft;
		animState = 1;
		new Thread(this).start();
	}

	/**
	 * Drops images, icon set and spinner so they can be rebuilt by loadResources(); only the
	 * current content screen is dismissed.
	 */
	public final void dismiss() {
		clipSet = null;
		arrowImage = null;
		rightTabImage = null;
		leftTabImage = null;
		dividerImage = null;
		logoImage = null;
		contentGraphics = null;
		if (spinner != null) {
			WinduMIDlet.instance.resourceCache.release(spinner.resourcePath);
			spinner = null;
		}
		if (screens != null) {
			screens[current].dismiss();
		}
	}

	public final void paint(TranslatedGraphics tgraphics, int elapsed, boolean read) {
		// The content graphics is refreshed from this frame's graphics before any translate is
		// applied to it.
		if (contentGraphics == null) {
			contentGraphics = new TranslatedGraphics(tgraphics);
		} else {
			contentGraphics.copyFrom(tgraphics);
		}
		if (read) {
			dirty = true;
		}
		elapsedSincePaint += elapsed;
		switch (animState) {
		default:
			break;
		case 0: {
			if (dirty) {
				if (clipSet != null) {
					drawContent(elapsed);
					drawBottomBar(tgraphics, elapsed);
					drawMenuItems(tgraphics);
					drawSubMenu(tgraphics);
				}
				dirty = false;
			} else {
				// Without a forced redraw, content repaints every frame while it has focus,
				// otherwise once more than 150 ms have passed; the tab label is redrawn on the
				// same 150 ms beat.
				if (focusLevel == 2 || elapsedSincePaint > 150) {
					drawContent(elapsed);
				}
				if (elapsedSincePaint > 150) {
					elapsedSincePaint = 0;
					drawSubMenu(tgraphics);
				}
			}
			break;
		}
		case 2: {
			// slide animation between the two pre-rendered images
			if (WinduMIDlet.instance.config.slideEnabled && slideRemaining > 0) {
				// Steps 48 px, then halves near the end. For a width of 240: 48, 48, 48, 48, 24,
				// 12, 6, 3, 1, 2, totalling 240; the next frame at 0 ends the slide.
				int n2 = 48;
				if (slideRemaining <= 48) {
					if (slideRemaining > 2) {
						n2 = slideRemaining / 2;
					} else {
						n2 = slideRemaining;
					}
				}
				// The slide images leave out the header, so it is drawn once on the first slide
				// frame.
				if (slideRemaining == screenWidth) {
					drawBottomBar(tgraphics, elapsed);
				}
				// Anchor 24 is RIGHT|TOP and 20 LEFT|TOP, so the two images meet at slideX; moving
				// slideX right brings the new view in from the left, moving it left brings it in
				// from the right.
				if (slideLeft) {
					tgraphics.drawImage(slideToImage, slideX, headerHeight, 24);
					tgraphics.drawImage(slideFromImage, slideX, headerHeight, 20);
					slideX += n2;
				} else {
					tgraphics.drawImage(slideToImage, slideX, headerHeight, 20);
					tgraphics.drawImage(slideFromImage, slideX, headerHeight, 24);
					slideX -= n2;
				}
				slideRemaining -= n2;
			} else {
				// Also reached at once when sliding is off, because run() then leaves slideToImage
				// unset and this branch runs on the first frame.
				slideFromImage = null;
				slideToImage = null;
				animState = 0;
				setState(typeId);
				requestRepaint();
			}
			break;
		}
		case 1: {
			// While a switch is being prepared, only the header with its spinner and the arrows
			// are redrawn, every 100 ms.
			if (elapsedSincePaint > 100) {
				elapsedSincePaint = 0;
				drawBottomBar(tgraphics, elapsed);
				drawArrows(tgraphics);
			}
			break;
		}
		}
	}

	/**
	 * Paints the header: black band, logo at its bottom left, and two tab images cut from strips
	 * three rows tall (row height ph).
	 */
	private void drawBottomBar(TranslatedGraphics tgraphics, int elapsed) {
		int pw = this.rightTabImage.getWidth();
		int ph = this.rightTabImage.getHeight() / 3;
		int y1 = 0;
		int y2 = 0;
		int x = this.screenWidth - (pw << 1);
		y1 = y2 = (ph << 1);
		tgraphics.setColor(0);
		tgraphics.fillRect(0, 0, this.screenWidth, this.headerHeight);
		tgraphics.drawImage(this.logoImage, 2, this.headerHeight - 2, 36);
		// While loading, the tab of the current group uses row 1 with the spinner over it;
		// otherwise that tab uses row 0, and the other tab keeps row 2.
		if (animState == 1) {
			if (spinner == null) {
				spinner = new Spacer2(18, 18);
			}
			if (this.clipSet.group == 1) {
				y2 = ph;
				contentGraphics.translate(x + 4, headerHeight - ph + 1);
			} else {
				y1 = ph;
				contentGraphics.translate(x + (pw) + 4, headerHeight - ph + 1);
			}
		} else {
			if (this.clipSet.group == 1) {
				y2 = 0;
			} else {
				y1 = 0;
			}
		}
		ImageUtil.drawRegion(this.rightTabImage, tgraphics, x + pw, headerHeight - ph, 0, y1, pw, ph);
		ImageUtil.drawRegion(this.leftTabImage, tgraphics, x, headerHeight - ph, 0, y2, pw, ph);
		if (animState == 1) {
			spinner.paint(contentGraphics, elapsed, true);
		}
	}

	/**
	 * Setting elapsedSincePaint to 300 clears the 150 ms threshold in paint(), so the frame after
	 * a forced redraw also redraws content and label.
	 */
	private void requestRepaint() {
		dirty = true;
		elapsedSincePaint = 300;
		WinduMIDlet.instance.screenManager.repaintNow();
	}

	private void drawContent(int elapsed) {
		if (screens[current] != null) {
			contentGraphics.translate(0, contentTop);
			screens[current].paint(contentGraphics, elapsed, dirty);
		}
	}

	/**
	 * Draws the divider under the icon bar, the bar itself and its square icons, then the arrows.
	 */
	private void drawMenuItems(TranslatedGraphics tgraphics) {
		int n2 = dividerImage.getWidth();
		for (int i = 0; i < screenWidth; i += n2) {
			tgraphics.drawImage(dividerImage, i, contentTop, 36);
		}
		tgraphics.setColor(3815994);
		tgraphics.fillRect(0, headerHeight, screenWidth, tabBarHeight);
		int n3 = clipSet.images[0].getHeight();
		// icons are centred vertically in the tab bar
		int num = headerHeight + (tabBarHeight - n3) / 2;
		int n5;
		// Gaps are equal: n5 = (width - count*iconSize - 6) / (count + 1), the first icon at n5 +
		// 3. For width 240, five 32 px icons: n5 = 12, icons at x 15, 59, 103, 147, 191.
		int off = (n5 = (screenWidth - clipSet.iconOffsets.length * n3 - 6) / (clipSet.iconOffsets.length + 1)) + 3;
		for (int i = 0; i < clipSet.iconOffsets.length; ++i) {
			if (i == selection[1]) {
				if (focusLevel == 1) {
					ImageUtil.drawRegion(clipSet.images[1], tgraphics, off + 1, num + 1, clipSet.iconOffsets[i], 0, n3, n3);
					// The label is centred under the icon and kept inside the screen; e.g. off 15,
					// icon 32, label 60 gives 15 - 14 = 1. hintX is kept for drawSubMenu.
					hintX = off - (clipSet.labelWidths[i] - n3) / 2;
					if (hintX < 0) {
						hintX = 0;
					} else if (hintX + clipSet.labelWidths[i] > screenWidth) {
						hintX = screenWidth - clipSet.labelWidths[i];
					}
					ImageUtil.drawRegion(clipSet.images[2], tgraphics, hintX, headerHeight + tabBarHeight,
							clipSet.labelOffsets[i], 0, clipSet.labelWidths[i], clipSet.images[2].getHeight());
				} else {
					ImageUtil.drawRegion(clipSet.images[1], tgraphics, off + 0, num + 0, clipSet.iconOffsets[i], 0, n3, n3);
				}
			} else {
				ImageUtil.drawRegion(clipSet.images[0], tgraphics, off + 0, num + 0, clipSet.iconOffsets[i], 0, n3, n3);
			}
			off += n3 + n5;
		}
		drawArrows(tgraphics);
	}

	/**
	 * The arrow strip holds two 5x9 frames side by side (left and right); row 0 is used while
	 * loading, row 9 otherwise.
	 */
	private void drawArrows(TranslatedGraphics tgraphics) {
		int n = animState == 1 ? 0 : 9;
		ImageUtil.drawRegion(arrowImage, tgraphics, 0, headerHeight + (tabBarHeight - 9) / 2, 0, n, 5, 9);
		ImageUtil.drawRegion(arrowImage, tgraphics, screenWidth - 5, headerHeight + (tabBarHeight - 9) / 2, 5, n, 5, 9);
	}

	/**
	 * Redraws only the tab label at the hintX computed by drawMenuItems, and only while the icon
	 * bar has focus.
	 */
	private void drawSubMenu(TranslatedGraphics tgraphics) {
		if (focusLevel == 1) {
			ImageUtil.drawRegion(clipSet.images[2], tgraphics, hintX,
					headerHeight + tabBarHeight, clipSet.labelOffsets[selection[focusLevel]], 0,
					clipSet.labelWidths[selection[focusLevel]],
					clipSet.images[2].getHeight());
		}
	}

	public final void setPosition(final int width, final int height) {
			this.screenHeight = height;
			this.screenWidth = width;
		// Only heights above 300 rescale the layout, e.g. 400 gives a tab bar of 66, header 33,
		// contentTop 106; smaller heights keep the current values.
		if (this.screenHeight > 300) {
			this.tabBarHeight = this.screenHeight * 50 / 300;
			this.headerHeight = tabBarHeight / 2;
			this.contentTop = this.tabBarHeight + this.headerHeight + 7;
		}
		if (screens != null) {
			screens[current].setPosition(this.screenWidth, this.screenHeight - this.contentTop);
		}
	}

	public final void update() {
		// scrollOffset serves as the screen height here; a change in it repositions the layout
		// first.
		if (screenHeight != WinduMIDlet.instance.scrollOffset) {
			setPosition(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.scrollOffset);
		}
		try {
			if (screens != null)
				screens[current].update();
			loadResources();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		requestRepaint();
	}

	/**
	 * Only acts while this screen type is the active one; the command bar listener is detached
	 * while the screen is switched and attached again after.
	 */
	public final void setState(final byte b) {
		if (b != WinduMIDlet.instance.screenManager.activeType) {
			return;
		}
		WinduMIDlet.instance.commandBar.detachListener(this);
		selectScreen(WinduMIDlet.instance.commandBar.lookupCode(this, typeId));
		WinduMIDlet.instance.commandBar.attachListener(this);
	}

	/**
	 * Builds the options menu; if the current content screen reports isFinished, it fills the menu
	 * alone.
	 */
	public final void setCallback(final Menu menu) {
		if (animState != 0) {
			return;
		}
		if (menu == null) {
			return;
		}
		if (screens != null && screens[current].isFinished()) {
			screens[current].setCallback(menu);
			return;
		}
		menu.addChild(42, typeId);
		if (screens != null)
			screens[current].setCallback(menu);
		// A login name longer than one character together with a fourth login part of at least
		// four characters decides between entries 45 and 3.
		if (Storage.loginName != null && Storage.loginName.length() > 1
				&& Storage.loginParts[3].length() >= 4) {
			menu.addChild(45, typeId);
		} else {
			menu.addChild(3, typeId);
		}
		Menu node;
		(node = menu.addChild(28, typeId)).addChild(28, typeId);
		node.addChild(30, typeId);
		if (WinduMIDlet.instance.tipPanel != null) {
			node.addChild(22, typeId);
		}
		if (WinduMIDlet.instance.fileApiAvailable) {
			node.addChild(92, typeId);
		}
		node.addChild(32, typeId);
		if (WinduMIDlet.instance.config.tabCount > 1) {
			Menu node2;
			(node2 = menu.addChild(34, typeId)).addChild(34, typeId);
			node2.addChild(35, typeId);
			node2.addChild(36, typeId);
		}
		menu.addChild(21, typeId);
		menu.addChild(40, typeId);
		menu.addChild(55, typeId);
		menu.addChild(1, typeId);
	}

	/**
	 * Command 55 is handled for any type; other commands of this type are handled here and the
	 * rest are forwarded to the current content screen.
	 */
	public final void addCommand2(Command command, byte b) {
		if (command == UiResources.menuCommands[55]) {
			WinduMIDlet.instance.openUrlPage("问题反馈", "http://forum.reader.example/bbsServlet?cmd=board&boardid=53", 0, command);
		} else if (b == typeId) {
			if (command == UiResources.menuCommands[1]) {
				// When logged in, exit goes through a login screen; otherwise the selection is
				// saved and the app exits.
				if (Storage.loginName != null && Storage.loginName.length() > 1
						&& Storage.loginParts[3].length() >= 4) {
					new LoginScreen(WinduMIDlet.instance.screenManager.currentScreen(), 5, 200, 260).refresh();
				} else {
					Storage.writeSetting("gselect", String.valueOf(selection[0]) + "\n" + selection[1], 1);
					WinduMIDlet.instance.exit();
				}
			} else if (command == UiResources.menuCommands[42]) {
				// Runs a RIGHT release on the icon bar; key is set first so onKeyUp's same-key
				// check passes.
				focusLevel = 1;
				key = ((Canvas) WinduMIDlet.instance.screenManager).getKeyCode(Canvas.RIGHT);
				onKeyUp(key);
			}
			else if (command == UiResources.menuCommands[3]) {
				new LoginScreen(WinduMIDlet.instance.screenManager.currentScreen(), 1, 200, 260).refresh();
			} else if (command == UiResources.menuCommands[45]) {
				// Slot 8 holds FavoritePage(1), which receives command 54 instead of the data
				// store being cleared.
				if (current == 8) {
					screens[current].addCommand2(UiResources.menuCommands[54], screens[current].getType());
				}
				else {
					WinduMIDlet.instance.dataStore.clear();
				}
				new LoginScreen(WinduMIDlet.instance.screenManager.currentScreen(), 3, 200, 260).refresh();
			}
			else if (command == UiResources.menuCommands[21]) {
				WinduMIDlet.instance.showMainMenu();
			} else if (command == UiResources.menuCommands[30]) {
				WinduMIDlet.instance.showSettings();
			} else if (command == UiResources.menuCommands[22]) {
				if (WinduMIDlet.instance.tipPanel != null) {
					WinduMIDlet.instance.tipPanel.dismiss();
				}
			} else if (command == UiResources.menuCommands[92]) {
				WinduMIDlet.instance.fileStore.open();
			} else if (command == UiResources.menuCommands[32]) {
				WinduMIDlet.instance.showIntro();
			} else if (command == UiResources.menuCommands[35]) {
				WinduMIDlet.instance.screenManager.keyPressed('*');
			} else if (command == UiResources.menuCommands[36]) {
				WinduMIDlet.instance.screenManager.keyPressed('#');
			} else if (command == UiResources.menuCommands[40]) {
				WinduMIDlet.instance.toggleScroll();
				// Toggling scroll can change scrollOffset, which is used as the new height.
				this.setPosition(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.scrollOffset);
			}
		} else if (screens != null) {
			screens[current].addCommand2(command, b);
		}
	}

	public final void draw(TranslatedGraphics tgraphics) {
		paint(tgraphics, 60, true);
		WinduMIDlet.instance.commandBar.drawTitleBar(tgraphics);
	}

	public final void refresh() {
		// A screen that is not active is pushed onto the screen manager and does nothing more.
		if (WinduMIDlet.instance.screenManager.activeType != typeId) {
			WinduMIDlet.instance.screenManager.pushScreen(this);
			return;
		}
		update();
		WinduMIDlet.instance.commandBar.showMessageWithType("", typeId);
		WinduMIDlet.instance.commandBar.showMessageAt(103,
				"", 2);
		WinduMIDlet.instance.commandBar.listener = this;
		setState(typeId);
		WinduMIDlet.instance.showDisplayable(WinduMIDlet.instance.screenManager);
	}

	public final boolean setVisible(final boolean b) {
		return false;
	}

	// Renders the current and the next channel group off-screen, then starts the slide.
	public final void run() {
		try {
			animState = 1;
			// Toggles the group between 0 and 1; the icon set's group is numbered 1 or 2.
			selection[0] = (selection[0] + 1) % 2;
			clipSet.group = selection[0] + 1;
			setState(typeId);

			// Both images span the screen minus the header; translating by -headerHeight lets the
			// same drawing code use screen coordinates.
			slideFromImage = Image.createImage(this.screenWidth, this.screenHeight - headerHeight);
			TranslatedGraphics sp = new TranslatedGraphics(slideFromImage.getGraphics());
			sp.translate(0, -headerHeight);
			TranslatedGraphics sr = new TranslatedGraphics(sp);
			if (screens[current] != null) {
				sr.translate(0, contentTop);
				screens[current].paint(sr, 100, true);
			}

			drawMenuItems(sp);

			Thread.sleep(100);

			GridClipSet nextSet = new GridClipSet(this, selection[0]);
			int bz = 0;
			// pendingIndex >= 0 comes from the '1' key; otherwise a leftward switch opens tab 4
			// and a rightward one tab 0.
			if (pendingIndex >= 0) {
				bz = pendingIndex;
				pendingIndex = selection[1];
			} else {
				if (slideLeft) {
					bz = 4;
				}
			}
			createScreen(nextSet.codes[bz]);
			screens[current].setVisible(false);

			Thread.sleep(100);

			try {
				// The new icon set and tab are installed before loadResources() so it selects
				// their screen; a failure there is ignored and the slide still runs.
				clipSet = nextSet;
				selection[1] = bz;
				loadResources();
			} catch (Exception e) {}

			Thread.sleep(100);

			if (WinduMIDlet.instance.config.slideEnabled) {
				slideToImage = Image.createImage(this.screenWidth, this.screenHeight - headerHeight);
				sp.attach(slideToImage.getGraphics());
				sp.translate(0, -headerHeight);
				if (screens[current] != null) {
					sr.copyFrom(sp);
					sr.translate(0, contentTop);
					screens[current].paint(sr, 100, true);
				}

				drawMenuItems(sp);
			}

			Thread.sleep(100);

			// slide
			dirty = false;
			// The slide starts 2 px in from the edge the new view enters from.
			slideRemaining = screenWidth;
			if (slideLeft) {
				slideX = 2;
			} else {
				slideX = screenWidth - 2;
			}
			animState = 2;

		} catch (Throwable ex) {
			// Any failure drops the images, returns to idle and shows the error text in a dialog.
			slideFromImage = null;
			slideToImage = null;
			animState = 0;
			final OptionDialog warningForm;
			(warningForm = new OptionDialog(this, "提示", "错误信息。"
					+ ex.toString(), "确定", null, 200, 200)).refresh();
		}
	}

	public final boolean isFinished() {
		return false;
	}

	public final void release() {
	}
}
