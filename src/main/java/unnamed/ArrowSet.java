/*
 * Loads three arrow images from bundled resources and starts the selection index at zero. If any
 * load throws IOException, that image and every later one stay null.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ArrowSet {
    public CommandButton[] buttons;
    public int selected;
    public Image downArrow;
    public Image upArrow;
    public Image middleArrow;

    public ArrowSet(final BookMenuPanel bookMenuPanel) {
        this.selected = 0;
        try {
            this.downArrow = Image.createImage("/bypic/xia.png");
            this.upArrow = Image.createImage("/bypic/shang.png");
            this.middleArrow = Image.createImage("/bypic/zhong.png");
        } catch (IOException ioException) {
        }
    }
}
