/*
 * Shows a pop-up menu of ListItem widgets on a full-screen Canvas, as a rounded panel either
 * centred or sliding up from the bottom, and turns key events into focus moves, item calls and
 * MenuListener commands. Callers build it, add rows with layoutItems, which queue items and
 * positions in Vectors, then call open to turn those into the items and itemBounds arrays and pick
 * the focused item. start shows the canvas and starts a thread repainting every frameDelay ms;
 * stop ends it. Key handlers and paint share selected, items and itemBounds.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas implements Runnable {
	private int frameDelay = 100;
	private MenuListener host;
	String title;
	private int width;
	private int height;
	private SizedImage titleBanner;
	int selected = 0;
	private int firstSelectable = 0;
	private int lastSelectable = 0;
	private int left;
	private int top;
	private boolean running = false;
	private Thread thread = null;
	private boolean needsRepaint = true;
	private Vector pendingItems;
	private Vector pendingPositions;
	private ListItem[] items;
	/**
	 * For item i, [i][0] is its x and [i][1] the y of its row's vertical centre, both relative to
	 * the panel's top-left corner; items on one row share [i][1], which the key handlers use to
	 * tell rows apart.
	 */
	private int[][] itemBounds;
	/**
	 * Running height of the panel content; each layoutItems call adds a row below what is already
	 * counted.
	 */
	private int contentHeight;
	private Font titleFont;
	private TranslatedGraphics buffer;
	// sentinel value meaning no key is currently held
	private int pressedKey = 252645135;
	private boolean animating;
	private int slideSpeed = 8;
	private int slideAccel;
	private int slideTarget = 0;

	public MenuCanvas(MenuListener tl, String title) {
		this.host = tl;
		this.title = title;
		if (title != null && title.length() > 0) {
			this.titleFont = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
			// Room for an 8 px top margin, the title line, 6 px before the banner image and 8
			// more; with a 16 px font this is 38.
			this.contentHeight = 8 + titleFont.getHeight() + 6 + 8;
			this.titleBanner = WinduMIDlet.instance.layout.loadImage("/bypic/jfgx.png", 0, 0, null);
		} else {
			this.contentHeight = 12;
		}
		this.width = 210;
		if (WinduMIDlet.instance.screenWidth > 240) {
			// Wide screens get a panel five sixths of the screen width, e.g. 300 px on a 360 px
			// screen; otherwise it stays 210.
			this.width = 5 * WinduMIDlet.instance.screenWidth / 6;
		}

		this.pendingItems = new Vector();
		this.pendingPositions = new Vector();
	}

	/**
	 * Queues one row: items are spread evenly, each gap being (width - total item width) / (count
	 * + 1). With width 210 and items 50 and 60 wide the gap is 33, giving x positions 33 and 116.
	 * The row is as tall as its tallest item.
	 */
	public final void layoutItems(ListItem[] items, int gap) {
		int totalItemWidth = 0;
		int rowHeight = 0;
		int itemCount = items.length;
		int xPos = 0;
		for (int i = 0; i < itemCount; i++) {
			if (rowHeight < items[i].getHeight2()) {
				rowHeight = items[i].getHeight2();
			}

			totalItemWidth += items[i].getWidth2();
			pendingItems.addElement(items[i]);
		}
		// Moves down half a row so the stored y is the row's centre.
		contentHeight = contentHeight + rowHeight / 2;
		for (int i = 0; i < itemCount; i++) {
			if (i == 0) {
				xPos = (this.width - totalItemWidth) / (itemCount + 1);
			} else {
				xPos = xPos + (this.width - totalItemWidth) / (itemCount + 1) + items[i - 1].getWidth2();
			}
			// Positions are queued as decimal strings, x then y, and parsed back in open at
			// indexes 2i and 2i+1.
			pendingPositions.addElement(xPos + "");
			pendingPositions.addElement(contentHeight + "");
		}

		// The next row starts 4 px below this row's bottom edge.
		contentHeight = contentHeight + 4 + rowHeight / 2;
	}

	/**
	 * Must come after every layoutItems call: it consumes the queued Vectors and then sets them to
	 * null.
	 */
	public final void open(int index, boolean animate) {
		this.height = this.contentHeight + 5 + 3;
		this.left = (WinduMIDlet.instance.screenWidth - this.width) / 2;
		this.top = (WinduMIDlet.instance.screenHeight - this.height) / 2;
		this.animating = animate;
		if (this.animating) {
			this.top = WinduMIDlet.instance.screenHeight;
			this.frameDelay = 150;
			// Starting value for the slide; a height of 100 gives 100/24 = 4, doubled to 8, plus 1
			// = 9.
			this.slideAccel = (this.height / 24 << 1) + 1;
		}

		int itemCount = this.pendingItems.size();
		boolean focused = false;
		this.items = new ListItem[itemCount];
		this.itemBounds = new int[itemCount][2];

		for (int i = 0; i < itemCount; i++) {
			this.items[i] = (ListItem) this.pendingItems.elementAt(i);
			// The first active item gets focus and becomes firstSelectable; if none is active,
			// selected and firstSelectable keep their earlier values.
			if (!focused && this.items[i].isActive()) {
				this.items[i].setFocused(true);
				focused = true;
				this.selected = i;
				this.firstSelectable = i;
			}

			this.itemBounds[i][0] = Integer.parseInt((String) this.pendingPositions.elementAt(i << 1));
			this.itemBounds[i][1] = Integer.parseInt((String) this.pendingPositions.elementAt((i << 1) + 1));
		}

		// A trailing CommandButton, and earlier items on its row, move down 3 px. Index 0 is never moved.
		if (this.items[itemCount - 1] instanceof CommandButton) {
			for (int i = itemCount - 2; i > 0 && this.itemBounds[i][1] == this.itemBounds[itemCount - 1][1]; --i) {
				this.itemBounds[i][1] = this.itemBounds[i][1] + 3;
			}

			this.itemBounds[itemCount - 1][1] = this.itemBounds[itemCount - 1][1] + 3;
		}

		this.lastSelectable = itemCount - 1;

		// The requested index replaces the default focus only when it is in range, active and
		// different from it.
		int target = index;
		if (this.items != null && target != this.selected && target >= this.firstSelectable && target <= this.lastSelectable
				&& this.items[target].isActive()) {
			this.items[target].setFocused(true);
			this.items[this.selected].setFocused(false);
			this.selected = target;
		}

		this.pendingItems = null;
		this.pendingPositions = null;
	}

	/**
	 * Ignores indexes outside the items array and null items; open must have run first.
	 */
	public final void setItem(int index, ListItem item) {

		if (index >= 0 && index < this.items.length && item != null) {
			this.items[index] = item;
		}
	}

	protected final void keyPressed(int keyCode) {
		// Remembered so keyReleased only reacts to the release of the last pressed key.
		this.pressedKey = keyCode;
		// leftSoftKey and rightSoftKey act as the two soft keys and swap roles when the soft key bar
		// is reversed. They jump to the last or second-to-last CommandButton only when both share one
		// row, then send FIRE (game action 8). Other keys go to the selected item.
		if ((keyCode != WinduMIDlet.instance.leftSoftKey || !WinduMIDlet.instance.softKeyBar.reversed)
				&& (keyCode != WinduMIDlet.instance.rightSoftKey || WinduMIDlet.instance.softKeyBar.reversed)) {
			if ((keyCode == WinduMIDlet.instance.leftSoftKey && !WinduMIDlet.instance.softKeyBar.reversed)
					|| (keyCode == WinduMIDlet.instance.rightSoftKey && WinduMIDlet.instance.softKeyBar.reversed)) {
				// Applies only when there are at least two items, the last is a CommandButton and
				// the last two share a row.
				if (this.items.length > 1 && this.items[this.items.length - 1] instanceof CommandButton
						&& this.itemBounds[this.items.length - 2][1] == this.itemBounds[this.items.length - 1][1]) {
					this.items[this.selected].setFocused(false);
					this.selected = this.items.length - 1;
					this.items[this.selected].setFocused(true);
					this.items[this.selected].hasItem(this.getKeyCode(Canvas.FIRE));
				}
			} else {
				// Any other key goes straight to the selected item.
				this.items[this.selected].hasItem(keyCode);
			}
		} else if (this.items.length > 1 && this.items[this.items.length - 2] instanceof CommandButton
				&& this.itemBounds[this.items.length - 2][1] == this.itemBounds[this.items.length - 1][1]) {
			this.items[this.selected].setFocused(false);
			this.selected = this.items.length - 2;
			this.items[this.selected].setFocused(true);
			this.items[this.selected].hasItem(this.getKeyCode(Canvas.FIRE));
		}

	}

	protected final void keyReleased(int keyCode) {

		// A release that does not match the last press is ignored, and the sentinel is restored
		// afterwards.
		if (pressedKey != keyCode) {
			return;
		}
		pressedKey = 252645135;
		if ((keyCode != WinduMIDlet.instance.leftSoftKey || !WinduMIDlet.instance.softKeyBar.reversed)
				&& (keyCode != WinduMIDlet.instance.rightSoftKey || WinduMIDlet.instance.softKeyBar.reversed)) {
			if ((keyCode != WinduMIDlet.instance.leftSoftKey || WinduMIDlet.instance.softKeyBar.reversed)
					&& (keyCode != WinduMIDlet.instance.rightSoftKey || !WinduMIDlet.instance.softKeyBar.reversed)) {
				// 42 and 35 are the MIDP codes for the star and pound keys; they send a Command of
				// type 4 (Command.OK) to the host only if the selected item's label starts with
				// STAR or POND.
				if (keyCode == 42) {
					if (this.items[this.selected].getLabel2() != null
							&& this.items[this.selected].getLabel2().startsWith("STAR")) {
						Command command = new Command("STAR", 4, 0);
						this.host.onCommand(command, (byte) -1);
						return;
					}
				} else if (keyCode == 35) {
					if (this.items[this.selected].getLabel2() != null
							&& this.items[this.selected].getLabel2().startsWith("POND")) {
						Command command = new Command("POND", 4, 0);
						this.host.onCommand(command, (byte) -1);
						return;
					}
				} else if (!this.items[this.selected].isEnabled(keyCode)) {
					int ga = WinduMIDlet.instance.canvas.getGameAction(keyCode);
					int oldSelected = this.selected;
					switch (ga) {
					// UP steps back past items on the same row or inactive ones. Reaching
					// firstSelectable stops the walk, and focus returns to the old item if that
					// one is on the same row or inactive.
					case 1:
						this.items[this.selected].setFocused(false);

						do {
							--this.selected;
							if (this.selected < this.firstSelectable) {
								this.selected = this.firstSelectable;
								if (this.itemBounds[oldSelected][1] == this.itemBounds[this.selected][1]
										|| !this.items[this.selected].isActive()) {
									this.selected = oldSelected;
								}
								break;
							}
						} while (this.itemBounds[oldSelected][1] == this.itemBounds[this.selected][1]
								|| !this.items[this.selected].isActive());

						this.items[this.selected].setFocused(true);
						return;
					// LEFT moves one item back, but only within the same row and onto an active
					// item; otherwise focus stays.
					case 2:
						this.items[this.selected].setFocused(false);
						--this.selected;
						if (this.selected < this.firstSelectable) {
							this.selected = this.firstSelectable;
						}

						if (this.itemBounds[oldSelected][1] != this.itemBounds[this.selected][1]
								|| !this.items[this.selected].isActive()) {
							this.selected = oldSelected;
						}

						this.items[this.selected].setFocused(true);
						return;
					// RIGHT mirrors LEFT, capped at lastSelectable.
					case 5:
						this.items[this.selected].setFocused(false);
						++this.selected;
						if (this.selected > this.lastSelectable) {
							this.selected = this.lastSelectable;
						}

						if (this.itemBounds[oldSelected][1] != this.itemBounds[this.selected][1]
								|| !this.items[this.selected].isActive()) {
							this.selected = oldSelected;
						}

						this.items[this.selected].setFocused(true);
						break;
					// DOWN mirrors UP, walking forward to the first active item on another row,
					// capped at lastSelectable.
					case 6:
						this.items[this.selected].setFocused(false);

						do {
							++this.selected;
							if (this.selected > this.lastSelectable) {
								this.selected = this.lastSelectable;
								if (this.itemBounds[oldSelected][1] == this.itemBounds[this.selected][1]
										|| !this.items[this.selected].isActive()) {
									this.selected = oldSelected;
								}
								break;
							}
						} while (this.itemBounds[oldSelected][1] == this.itemBounds[this.selected][1]
								|| !this.items[this.selected].isActive());

						this.items[this.selected].setFocused(true);
					}
				}
			} else if (this.items.length > 1 && this.items[this.items.length - 1] instanceof CommandButton
					&& this.itemBounds[this.items.length - 2][1] == this.itemBounds[this.items.length - 1][1]) {
				// Releasing the mapped soft key sends FIRE to the selected item, which keyPressed
				// already moved onto the button on the shared row.
				this.items[this.selected].isEnabled(this.getKeyCode(Canvas.FIRE));
			}
		} else if (this.items.length > 1 && this.items[this.items.length - 2] instanceof CommandButton
				&& this.itemBounds[this.items.length - 2][1] == this.itemBounds[this.items.length - 1][1]) {
			this.items[this.selected].isEnabled(this.getKeyCode(Canvas.FIRE));
		}

	}

	protected final void paint(Graphics g) {
		TranslatedGraphics tg = new TranslatedGraphics(g);
		// The host draws the background; if handlePaint returns false it is drawn again on the
		// next frame. Without a host a dark fill is used.
		if (this.needsRepaint) {
			this.needsRepaint = false;
			if (this.host != null) {
				if (!this.host.handlePaint(tg)) {
					this.needsRepaint = true;
				}
			} else {
				tg.setColor(2565927);
				tg.fillRect(0, 0, this.getWidth(), this.getHeight());
			}
		}

		if (this.animating) {
			if (this.slideTarget == 0) {
				// Computed once on the first animated frame: 10 px above the bottom of the screen.
				this.slideTarget = WinduMIDlet.instance.screenHeight - this.height - 10;
			}

			// Each frame the menu rises by slideSpeed while slideAccel drops by 2. From speed 8
			// and accel 9 the steps are 8, 15, 20, 23, 24, 23..., clamped at the target 10 px
			// above the bottom, or set there once the speed has run out.
			if (this.top > this.slideTarget) {
				this.top = this.top - this.slideSpeed;
				this.slideAccel = this.slideAccel - 2;
				this.slideSpeed += this.slideAccel;
				if (this.top < this.slideTarget || this.slideSpeed <= 0) {
					this.top = this.slideTarget;
				}

				this.needsRepaint = true;
			}
		}

		// Everything after this is drawn relative to the panel's top-left corner.
		tg.translate(this.left, this.top);
		tg.setColor(1456733);
		tg.fillRoundRect(0, 0, this.width - 1, this.height, 20, 20);
		tg.setColor(6579300);
		tg.drawRoundRect(0, 0, this.width - 1, this.height, 20, 20);
		tg.setColor(3032152);
		// Three nested outlines, each 1 px further in with its corner radius 2 less.
		tg.drawRoundRect(1, 1, this.width - 3, this.height - 2, 18, 18);
		tg.setColor(1980497);
		tg.drawRoundRect(2, 2, this.width - 5, this.height - 4, 16, 16);
		if (this.title != null && this.title.length() > 0) {
			tg.setColor(16763904);
			tg.setFont(this.titleFont);
			// Anchor 17 is Graphics.HCENTER | Graphics.TOP, centring the title and banner on the
			// panel.
			tg.drawString(this.title, this.width / 2, 8, 17);
			SizedImage banner = this.titleBanner;
			int y = 8 + this.titleFont.getHeight() + 6;
			tg.drawImage(banner.image, this.width / 2, y, 17);
		}

		if (this.buffer == null) {
			this.buffer = new TranslatedGraphics(tg);
		} else {
			this.buffer.copyFrom(tg);
		}
		int items=this.items.length;
		for (int i = items - 1; i >= 0; --i) {
			// Items are painted from last to first, each shifted up by half its height so its
			// row's stored y is its vertical centre.
			this.buffer.translate(this.itemBounds[i][0], this.itemBounds[i][1] - this.items[i].getHeight2() / 2);
			this.items[i].isFocused();
			this.items[i].paintItem(this.buffer, this.frameDelay, true);
		}

		tg.translate(0, 0);
	}

	public final void run() {
		// stop clears thread, so the loop ends after the current sleep; a thread left over from an
		// earlier start also exits because it no longer matches.
		while (this.running && this.thread == Thread.currentThread()) {
			try {
				Thread.sleep(this.frameDelay);
			} catch (Exception e) {
			}

			this.repaint();
			this.serviceRepaints();
		}

	}

	protected final void showNotify() {
		// Forces the background to be drawn again when the canvas is shown again.
		this.needsRepaint = true;
	}

	public final void start() {
		this.needsRepaint = true;
		this.running = true;
		this.setFullScreenMode(true);
		WinduMIDlet.instance.setScreen(this);
		// A new thread is made only when none exists; stop sets it to null so a later start
		// creates one.
		if (this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}

	}

	public final void stop(MenuListener tl) {
		this.running = false;
		this.thread = null;
		if (tl != null) {
			tl.dismiss();
		}

		// Clears the MIDlet's dialog reference only when it points at this canvas.
		if (WinduMIDlet.instance.dialog != null && this.equals(WinduMIDlet.instance.dialog)) {
			WinduMIDlet.instance.dialog = null;
		}

		System.gc();
	}
}
