package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

/**
 * A button displayed in a menu list for user interaction.
 */
public final class HintButtonItem extends CustomItem implements Runnable {

	private String label = "";
	private String caption = "";
	private byte flag;

	private volatile boolean flashing = false;

	private int pressed;

	private WinduMIDlet midlet;
	private int height;
	private int width;
	private DownloadTask2 source;
	private int pageIndex;
	private int option;

	/**
	 * Initializes a new instance of the <code>HintButtonItem()</code> class.
	 * @param midlet The <code>WinduMIDlet</code> in control of the application.
	 * @param caption The caption to display on the button.
	 */
	public HintButtonItem(WinduMIDlet midlet,
	 DownloadTask2 source, int chunkIndex, int option, String caption, byte flag) {
		super("");
		this.flag = flag;
		this.option = option;
		this.caption = caption;
		this.label = caption;
		this.midlet = midlet;
		this.pageIndex = chunkIndex;
		this.source = source;
		// Width is charWidth times the caption length, and height is the font height plus 4. Both
		// the minimum and preferred sizes report these values.
		this.width = this.midlet.settings.charWidth * caption.length();
		this.height = UiResources.fontHeights[this.midlet.settings.themeIndex] + 4;
		setPreferredSize(width, UiResources.fontHeights[this.midlet.settings.themeIndex] + 4);
	}


	/**
	 * Shows the hint for 1 second and then the caption for half a second, three times, about 4.5
	 * seconds in all. While flashing is true, the key handlers start no second thread.
	 */
	public final void run() {
		flashing = true;
		for (int i = 0; i < 3; i++) {
			this.label = "5键浏览";
			repaint();
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
			this.label = caption;
			repaint();
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
			}
		}
		flashing = false;
	}


	/**
	 * Gets the minimum content height for the button.
	 * @return The minimum content height, in pixels.
	 */
	protected final int getMinContentHeight() {
		return height;
	}


	/**
	 * Gets the minimum content width for the button.
	 * @return The minimum content width, in pixels.
	 */
	protected final int getMinContentWidth() {
		return width;
	}


	/**
	 * Gets the preferred content height for the button.
	 * @param arg0 The <code>Item</code> width.
	 * @return The preferred content height, in pixels.
	 */
	protected final int getPrefContentHeight(int arg0) {
		return height;
	}


	/**
	 * Gets the preferred content width for the button.
	 * @param arg0 The <code>Item</code> height.
	 * @return The preferred content width, in pixels.
	 */
	protected final int getPrefContentWidth(int arg0) {
		return width;
	}


	/**
	 * Paints the button.
	 * @param g The graphics context.
	 * @param w The width of the button, in pixels.
	 * @param h The height of the button, in pixels.
	 */
	protected final void paint(Graphics g, int w, int h) {
	 	// Fill and border stop short of the item size. When pressed, the fill changes colour, the
	 	// border and shadow colours swap, and the right shadow moves in one pixel.
	 	int bottom = height - 2;
	 	int right = width - 1;
        if (pressed==0) {
	 		g.setColor(5603583);
	 		g.fillRect(0, 0, right, bottom);
	 		g.setColor(16768511);
	 		g.drawRect(0, 0, right, bottom);
	 		g.setColor(8355711);
	 		g.drawLine(0, bottom - 1, right, bottom - 1);
	 		g.drawLine(right, 1, right, bottom - 1);
	 	} else {
	 		g.setColor(15645483);
	 		g.fillRect(0, 0, right, bottom);
	 		g.setColor(8355711);
	 		g.drawRect(0, 0, right, bottom);
	 		g.setColor(16768511);
	 		g.drawLine(0, bottom - 1, right, bottom - 1);
	 		g.drawLine(right - 1, 1, right - 1, bottom - 1);
	 	}
        g.setColor(0);
        g.setFont(UiResources.fonts[midlet.settings.themeIndex]);
        g.drawString(label,
         right / 2, 1, 17);
	}


	/**
	 * Shows the button as pressed on key 5, otherwise flashes a hint.
	 * @see javax.microedition.lcdui.CustomItem#keyPressed(int)
	 */
	protected final void keyPressed(int keyCode) {

		// Only key 5 presses the button. Any other key starts a hint flash unless one is already
		// running.
		if(keyCode==Canvas.KEY_NUM5) {
			pressed = 1;
		} else if(!flashing) {	
			flashing = true;
			Thread thread = new Thread(this);
			thread.start();
		}
		repaint();
	}


	protected final void keyReleased(int keyCode) {

		// Releasing key 5 opens a FileManager for the stored source, page index and option.
		if(keyCode==Canvas.KEY_NUM5) {
			pressed = 0;
			repaint();
			WinduMIDlet.instance.canvas.pushScreen(
			 new FileManager(null, source, pageIndex, option));
		} else if(!flashing) {
			flashing = true;
			Thread thread = new Thread(this);
			thread.start();
		}
	}


	protected final void pointerPressed(int x, int y) {
		pressed = 1;
		repaint();
	}


	/**
	 * A pointer release opens the FileManager wherever the pointer is.
	 */
	protected final void pointerReleased(int x, int y) {
		pressed = 0;
		repaint();
			WinduMIDlet.instance.canvas.pushScreen(
				 new FileManager(null, source, pageIndex, option));
	}
}
