/*
 * Full-screen canvas that asks the user to press the left and then the right soft key. It stores
 * their raw key codes in the midlet's frameWidth and frameHeight, passes them to
 * commandBar.setSoftKeys and returns to the screen it was opened from. keyPressed steps through
 * states: 3 captures the left key, 1 waits for any key, 0 captures the right key, and 2 waits for
 * any key before applying both. A thread started in the constructor repaints every 200 ms to bob a
 * pointing arrow until the final key press stops it.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SettingsScreen extends Canvas implements Runnable {

    /**
     * Holds the two latest key codes, newest last; keyPressed shifts older entries down before
     * storing.
     */
    private int[]         keyHistory    = new int[2];
    // 3: first prompt, 0: waiting for a key, 1: left key set, 2: right key set
    private int           state         = 0;
    private WinduMIDlet   midlet;
    private Displayable   returnScreen;
    /**
     * True while the left key is still to be captured; each successful capture flips it.
     */
    private boolean       firstStep     = true;
    private boolean       running       = true;
    /**
     * Alternates between 0 and 2 to move the arrow up and down.
     */
    private int           arrowOffset;

    /**
     * Starts in state 3 and launches the animation thread at once, whether or not the screen is
     * shown yet.
     */
    public SettingsScreen(WinduMIDlet midlet, Displayable parent, int stepCount) {
        this.midlet = midlet;
        this.returnScreen = parent;
        this.state = 3;
        this.setFullScreenMode(true);
        (new Thread(this)).start();
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xFFF700);
        // Font and line spacing follow the midlet's configured font index.
        g.setFont(UiResources.fontTable[this.midlet.config.fontIndex]);
        switch (this.state) {
            default:
                break;
            case 0:
                if (this.firstStep) {
                    g.drawString("\u8bf7\u5148\u8bbe\u7f6e\u5de6\u53f3\u529f\u80fd\u952e", 10, 10, 0);
                    int y = 10 + UiResources.fontHeights[this.midlet.config.fontIndex] + 8;
                    g.drawString("\u7b2c\u4e00\u6b65\u3000\u8bbe\u7f6e\u5de6\u529f\u80fd\u952e", 10, y, 0);
                    g.drawString("\u8bf7\u60a8\u6309\u4e0b\u5de6\u529f\u80fd\u952e\u2026\u2026", 10, y
                                    + UiResources.fontHeights[this.midlet.config.fontIndex] + 2, 0);
                    this.drawArrow(15, g);
                } else {
                    g.drawString("\u7b2c\u4e8c\u6b65\u3000\u8bbe\u7f6e\u53f3\u529f\u80fd\u952e", 10, 10, 0);
                    g.drawString("\u8bf7\u60a8\u6309\u4e0b\u53f3\u529f\u80fd\u952e\u2026\u2026", 10, 10
                                    + UiResources.fontHeights[this.midlet.config.fontIndex] + 2, 0);
                    // The arrow points at the bottom corner on the side being asked for: x 15 for
                    // left, screenWidth - 15 for right.
                    this.drawArrow(this.midlet.screenWidth - 15, g);
                }
                break;
            case 1:
                g.drawString("\u5de6\u529f\u80fd\u952e\u8bbe\u7f6e\u6210\u529f", 10, 10, 0);
                g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u4e0b\u4e00\u6b65", 10, 10
                                + UiResources.fontHeights[this.midlet.config.fontIndex] + 10, 0);
                break;
            case 2:
                g.drawString("\u53f3\u529f\u80fd\u952e\u8bbe\u7f6e\u6210\u529f", 10, 10, 0);
                g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 10, 10
                                + UiResources.fontHeights[this.midlet.config.fontIndex] + 2, 0);
                break;
            case 3:
                g.drawString("\u7b2c\u4e00\u6b65\u3000\u8bbe\u7f6e\u5de6\u529f\u80fd\u952e", 10, 10, 0);
                g.drawString("\u8bf7\u60a8\u6309\u4e0b\u5de6\u529f\u80fd\u952e\u2026\u2026", 10, 10
                                + UiResources.fontHeights[this.midlet.config.fontIndex] + 2, 0);
                this.drawArrow(15, g);
        }
    }

    private void drawArrow(int x, Graphics g) {
        // Downward arrow with its tip at (x - 6, y + 14), made of two head lines and a three-line
        // shaft; it is placed 25 pixels up from the bottom and raised by arrowOffset.
        int y = this.getHeight() - 25 - this.arrowOffset;
        g.drawLine(x - 10, y + 10, x - 6, y + 14);
        g.drawLine(x - 6, y + 14, x - 2, y + 10);
        g.drawLine(x - 8, y + 12, x - 8, y + 2);
        g.drawLine(x - 4, y + 12, x - 4, y + 2);
        g.drawLine(x - 8, y + 2, x - 4, y + 2);
    }

    public final void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        for (int i = 1; i < this.keyHistory.length; i++)
            this.keyHistory[i - 1] = this.keyHistory[i];

        this.keyHistory[this.keyHistory.length - 1] = keyCode;
        switch (this.state) {
            default:
                break;
            case 0:
                // falls through to the key capture below
            case 3:
                // Navigation keys are ignored here and return without a repaint, so only keys with
                // none of these game actions, such as soft keys, are recorded.
                if (action == Canvas.UP
                                || action == Canvas.DOWN
                                || action == Canvas.LEFT
                                || action == Canvas.FIRE
                                || action == Canvas.RIGHT)
                    return;
                if (this.firstStep) {
                    this.midlet.frameWidth = keyCode;
                    this.firstStep = !this.firstStep;
                    this.state = 1;
                    break;
                } else {
                    // A right key equal to the stored left key is ignored and the state stays 0,
                    // so the two keys must differ.
                    if (keyCode != this.midlet.frameWidth) {
                        this.midlet.frameHeight = keyCode;
                        this.firstStep = !this.firstStep;
                        this.state = 2;
                    }
                    break;
                }
            case 1:
                this.state = 0;
                break;
            case 2:
                // Applies both captured codes, returns to the saved screen and ends the animation
                // loop.
                this.midlet.commandBar.setSoftKeys(this.midlet.frameWidth, this.midlet.frameHeight);
                this.midlet.showDisplayable(this.returnScreen);
                this.running = false;
                break;
        }
        this.repaint();
        this.serviceRepaints();
    }

    public final void run() {
        // Any exception, including an interrupted sleep, silently ends the animation.
        try {
            while (this.running) {
                // Adding 2 and masking with 2 cycles the offset 0, 2, 0, 2.
                this.arrowOffset += 2;
                this.arrowOffset &= 2;
                Thread.sleep(200L);
                this.repaint();
                this.serviceRepaints();
            }
        } catch (Exception _ex) {
        }
    }
}
