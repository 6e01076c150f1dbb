/*
 * Pairs an Image with an int index; both fields are public and mutable.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageEntry {

	public Image image;

	public int index;

	public ImageEntry(Image img, int idx) {
		this.image = img;
		this.index = idx;
	}

}
