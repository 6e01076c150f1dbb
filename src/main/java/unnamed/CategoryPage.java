/*
 * Shows a fixed menu of links for one of two categories. The constructor picks the images, labels
 * and URLs by id, and setSize fixes the drawing area. paint draws a tiled background and a centred
 * tab image cut into one horizontal band per item, with the selected band highlighted. Keys reach
 * onFireReleased, which moves the selection or opens the selected URL, but only while setEnabled
 * has marked the page focused. show() and release() free the images and hide() loads them again,
 * and paint dereferences all three, so hide() must run after either of those before the next
 * paint.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class CategoryPage implements Host {
	/**
	 * Id handed out by the canvas in the constructor; getKind returns it, and dismiss and reset
	 * use it to find this page among the canvas screens.
	 */
	private byte screenType;
	
	private int category;//1: news; 2: downloads
	private SizedImage bgImage;
	private SizedImage tabImage;
	private SizedImage focusImage;
	/**
	 * Read once in the constructor and kept after the images are released; the tab height is
	 * divided into itemCount bands when painting.
	 */
	private int tabWidth;
	private int tabHeight;
	private int width;
	private int height;
	/**
	 * Index of the highlighted item, kept in 0..itemCount-1 by onFireReleased.
	 */
	private int selected = 0;
	private int itemCount;
	private String[] urls;
	private String[] labels;
	
	/**
	 * When false, paint skips the background and tab and adds only the focus overlay.
	 */
	private boolean needsRedraw = true;
	/**
	 * Set through setEnabled; while it is false, keys are ignored and no focus overlay is drawn.
	 */
	private boolean focused = false;

	/**
	 * Only ids 1 and 2 load a tab image and fill the items, so callers have to pass 1 or 2. Any
	 * other id leaves tabImage null, and the size read at the end of the constructor then fails.
	 */
	public CategoryPage(int id) {
		screenType = WinduMIDlet.instance.canvas.nextId();
		category = id;
		
		bgImage = WinduMIDlet.instance.layout.loadImage(
                "/bypic/dise_.png", 0, 0, null);
		if (category == 1) {
			tabImage= WinduMIDlet.instance.layout.loadImage(
	                "/bypic/lswwwxz.png", 0, 0, null);
			focusImage= WinduMIDlet.instance.layout.loadImage(
	                "/bypic/lswwxz.png", 0, 0, null);
			
			itemCount = 4;
			urls = new String[itemCount];
			labels = new String[itemCount];
			labels[0] = "新闻资讯";
			labels[1] = "BBS热帖";
			labels[2] = "情感故事";
			labels[3] = "秘密花园";
			urls[0] = "http://news.bookportal.example/newsMainServlet?cmd=news&channel=news";
			urls[1] = "http://wap.bookmirror.example/bbsAndStoryServlet?cmd=list&rssid=72&channel=hotbbs";
			urls[2] = "http://wap.bookmirror.example/bbsAndStoryServlet?cmd=list&rssid=62&channel=lovestory";
			urls[3] = "http://bvc.bookportal.example/mainServlet?cmd=home&channel=garden";
		} else if (category == 2) {
			tabImage= WinduMIDlet.instance.layout.loadImage(
	                "/bypic/sqxz_2.png", 0, 0, null);
			focusImage= WinduMIDlet.instance.layout.loadImage(
	                "/bypic/sqxz.png", 0, 0, null);
			
			itemCount = 3;
			urls = new String[itemCount];
			labels = new String[itemCount];
			labels[0] = "下载基地";
			labels[1] = "玩机论坛";
			labels[2] = "玩机热圈";
			urls[0] = "http://down.bookmirror.example/CrazyDownServlet?cmd=stuff&channel=download";
			urls[1] = "http://topic.bookportal.example/3478.bcs?channel=phonebbs";
			urls[2] = "http://topic.bookportal.example/3479.bcs?channel=phonegroup";
		}
		tabWidth = tabImage.image.getWidth();
		tabHeight = tabImage.image.getHeight();
		
	}
	
	/**
	 * The references are nulled so that hide() can tell which images it has to load again.
	 */
	private void releaseImages () {
		WinduMIDlet.instance.layout.releaseImage(bgImage);
		bgImage = null;
		WinduMIDlet.instance.layout.releaseImage(tabImage);
		tabImage = null;
		WinduMIDlet.instance.layout.releaseImage(focusImage);
		focusImage = null;
	}

	public void show() {
		releaseImages();
	}

	public String[] getOptions() {
		return null;
	}
	
  	public String getTitle() {
  		if (category == 1)
			return "资讯网文";
		else if (category == 2)
			return "下载中心";
		else
			return null;
	}

	public byte getKind() {
		return screenType;
	}

	public String formatValue(boolean isBackground, String separator) {
		return null;
	}

	public boolean handleKey(int keyCode) {
		return false;
	}
	
	public boolean onFirePressed(int keyCode) {
		return false;
	}

	/**
	 * Returns true only when the selection moved or a link was opened. At either end of the list
	 * the key is reported as unhandled. While focused, needsRedraw is set for every key, including
	 * keys that fall to default.
	 */
	public boolean onFireReleased(int keyCode) {
		if (focused) {
			needsRedraw = true;
			int keyAction = WinduMIDlet.instance.canvas.getGameAction(keyCode);
            switch (keyAction) {
                case Canvas.UP: {
                	if (selected == 0) {
                		return false;
                	}
                	selected--;
                	if (selected < 0) {
                		selected = 0;
                	}
                	return true;
                }
                case Canvas.DOWN: {
                	if (selected == itemCount-1) {
                		return false;
                	}
                	selected++;
                	if (selected > itemCount-1) {
                		selected = itemCount-1;
                	}
                	return true;
                }
                case Canvas.FIRE: {
                	// The item's label is passed along with its URL, and the last argument here is
                	// always 0.
                	WinduMIDlet.instance.openUrl(labels[selected],urls[selected], 0);
                	return true;
                }
                default: {
                	return false;
                }
            }
		} else {
			return false;
		}
	}
	
	public void release() {
		releaseImages();
	}

	public void paint(TranslatedGraphics g, int slotId, boolean animate) {//slotId is not used
		// An animated paint forces the full redraw below.
		if (animate) {
			needsRedraw = true;
		}
		
		// Drawing is limited to the area given to setSize.
		g.setClipRect(0, 0, width, height);
		if (needsRedraw) {
			needsRedraw = false;
			//tile the background pic over the whole area
			int tileWidth = bgImage.image.getWidth();
			int tileHeight = bgImage.image.getHeight();
			// Tiles step by the image size from the top-left, so the last row and column may run
			// past width and height, where the clip cuts them off. A tile larger than the area is
			// drawn once.
			for (int x = 0; x < width; x += tileWidth) {
				for (int y = 0; y < height; y += tileHeight) {
					g.drawImage(bgImage.image, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			// The tab is drawn in three slices: above the selected band, the band itself (shifted
			// one pixel right when focused), and the rest below. Edges are tabHeight*k/itemCount,
			// multiplied before dividing; with tabHeight 120, itemCount 4 and selected 1 the
			// slices cover rows 0-30, 30-60 and 60-120.
			ImageUtils.drawRegion(tabImage.image, g, (width-tabWidth)/2, (height-tabHeight)/2, 0, 0, tabWidth, tabHeight*selected/itemCount);
			// The band height tabHeight/itemCount can differ from the gap between edges. With
			// tabHeight 100, itemCount 3 and selected 1, the band covers rows 33-66 and the last
			// slice covers rows 66-100, 34 rows.
			ImageUtils.drawRegion(tabImage.image, g, (width-tabWidth)/2+(focused?1:0), (height-tabHeight)/2+tabHeight*selected/itemCount, 0, tabHeight*selected/itemCount, tabWidth, tabHeight/itemCount);
			ImageUtils.drawRegion(tabImage.image, g, (width-tabWidth)/2, (height-tabHeight)/2+tabHeight*(selected+1)/itemCount, 0, tabHeight*(selected+1)/itemCount, tabWidth, tabHeight-tabHeight*(selected+1)/itemCount);
		}
		
		if (focused) {
			// Drawn on every focused paint, even when needsRedraw skipped the rest. The cut uses
			// the tab's sizes and band edges, so it relies on the focus image having the tab
			// image's dimensions.
			ImageUtils.drawRegion(focusImage.image, g, (width-tabWidth)/2+1, (height-tabHeight)/2+tabHeight*selected/itemCount, 0, tabHeight*selected/itemCount, tabWidth, tabHeight/itemCount);
		}
		
		g.resetClip();
	}

	/**
	 * Sets the focus used by key handling and the overlay. It does not set needsRedraw and always
	 * returns true.
	 */
	public boolean setEnabled(boolean visible) {
		if (focused != visible) {
			focused = visible;
		}
		return true;
	}

	/**
	 * Must be called before paint, because width and height start at 0 and the clip then hides
	 * everything.
	 */
	public void setSize(int x, int y) {
		width = x;
		height = y;
	}

	/**
	 * Reloads only the images that show() or release() released, using the same paths the
	 * constructor chose for the category.
	 */
	public void hide() {
		if (bgImage == null) {
			bgImage= WinduMIDlet.instance.layout.loadImage(
	                "/bypic/dise_.png", 0, 0, null);
		}
		
		if (category == 1) {
			if (tabImage == null) {
				tabImage= WinduMIDlet.instance.layout.loadImage(
		                "/bypic/lswwwxz.png", 0, 0, null);
			}
			if (focusImage== null) {
				focusImage= WinduMIDlet.instance.layout.loadImage(
		                "/bypic/lswwxz.png", 0, 0, null);
			}
		} else if (category == 2) {
			if (tabImage== null) {
				tabImage= WinduMIDlet.instance.layout.loadImage(
		                "/bypic/sqxz_2.png", 0, 0, null);
			}
			if (focusImage== null) {
				focusImage= WinduMIDlet.instance.layout.loadImage(
		                "/bypic/sqxz.png", 0, 0, null);
			}
		}
	}

	public boolean isFinished() {
		return false;
	}

	public void onKey(byte state) {
	}

	public void setActive(boolean active) {
	}

	public void onCommand(Command command, byte type) {
	}

	public boolean handlePaint(TranslatedGraphics g) {
		// Delegates to whatever screen the canvas currently shows; nothing of this page is drawn
		// here.
		return WinduMIDlet.instance.canvas.currentScreen().handlePaint(g);
	}
	
	public void dismiss() {
		// If the canvas shows another screen, this page is shown. If it already shows this page,
		// hide() reloads the images and the display switches to the canvas.
		if (WinduMIDlet.instance.canvas.currentScreenType != screenType) {
			WinduMIDlet.instance.canvas.showScreen(this);
		} else {
			hide();
			WinduMIDlet.instance.setScreen(WinduMIDlet.instance.canvas);
		}
	}

	public void reset() {
		WinduMIDlet.instance.canvas.removeScreen(screenType);
	}
}
