/*
 * Runs a full-screen wizard driven by keys that learns which raw key codes the device sends for
 * its left and right soft keys. keyPressed moves step through 3 (ask for the left key), 1 (left
 * key saved, wait for any key), 0 (ask for the right key) and 2 (right key saved). A last key
 * press passes both codes to midlet.softKeyBar.onResize, puts returnDisplayable back on the
 * display and clears running. A thread started in the constructor toggles blinkPhase and repaints
 * every 200 ms while running is true, so paint can bob the arrow.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen wizard that records the left and right soft key codes into midlet.leftSoftKey and
 * rightSoftKey, then hands them to softKeyBar, which stores them.
 */
public final class KeySetupCanvas extends Canvas implements Runnable {

    private int[] keyHistory = new int[2];
    /**
     * Current wizard stage, read by both paint and keyPressed: 3 is the first left-key prompt, 1
     * confirms the left key, 0 is the right-key prompt (or the variant with an intro line while
     * leftKeyPending is true), and 2 confirms the right key.
     */
    private int step = 0;
    private WinduMIDlet midlet;
    private Displayable returnDisplayable;
    /**
     * True while the next accepted key is taken as the left soft key; it is flipped each time a
     * soft key is stored.
     */
    private boolean leftKeyPending = true;
    /**
     * Loop flag for run; it is cleared on the final key press so the animation thread exits.
     */
    private boolean running = true;
    /**
     * Vertical arrow offset; run alternates it between 0 and 2.
     */
    private int blinkPhase;

    public KeySetupCanvas(WinduMIDlet midlet, Displayable returnDisplayable, int mode) {
        this.midlet = midlet;
        this.returnDisplayable = returnDisplayable;
        // Starts on the left-key prompt that has no intro line.
        this.step = 3;

        this.setFullScreenMode(true);
        // The animation thread starts at once, so run may repaint before the canvas is shown.
        Thread thread = new Thread(this);
        thread.start();
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(16774912);
        int y = 0;
        graphics.setFont(UiResources.fonts[this.midlet.settings.themeIndex]);
        // Each stage draws its heading at y 10 and the next line one font height lower, using the
        // font table entry for the current themeIndex. Only the prompt stages draw the arrow: at x
        // 15 under the left key, or at screenWidth - 15 under the right key.
        switch (this.step) {
            case 0:
                if (this.leftKeyPending) {
                    graphics.drawString("请先设置左右功能键", 10, 10, 0);
                    y = 10;
                    int lineY = y + UiResources.fontHeights[this.midlet.settings.themeIndex];
                    y = lineY + 8;
                    graphics.drawString("第一步　设置左功能键", 10, y, 0);
                    y += UiResources.fontHeights[this.midlet.settings.themeIndex];
                    graphics.drawString("请您按下左功能键……", 10, y + 2, 0);
                    this.drawArrow(15, graphics);
                    break;
                } else {
                    graphics.drawString("第二步　设置右功能键", 10, 10, 0);
                    y = 10;
                    graphics.drawString("请您按下右功能键……", 10, y + UiResources.fontHeights[this.midlet.settings.themeIndex] + 2, 0);
                    this.drawArrow(this.midlet.screenWidth - 15, graphics);
                    break;
                }
            case 1:
                graphics.drawString("左功能键设置成功", 10, 10, 0);
                y = 10;
                graphics.drawString("按任意键继续下一步", 10, y + UiResources.fontHeights[this.midlet.settings.themeIndex] + 10, 0);
                break;
            case 2:
                graphics.drawString("右功能键设置成功", 10, 10, 0);
                y = 10;
                graphics.drawString("按任意键返回", 10, y + UiResources.fontHeights[this.midlet.settings.themeIndex] + 2, 0);
                break;
            case 3:
                graphics.drawString("第一步　设置左功能键", 10, 10, 0);
                y = 10;
                graphics.drawString("请您按下左功能键……", 10, y + UiResources.fontHeights[this.midlet.settings.themeIndex] + 2, 0);
                this.drawArrow(15, graphics);
        }

    }

    // draws a downward arrow above the soft key at x, bobbing with the blink phase
    private void drawArrow(int x, Graphics graphics) {
        // Example with a height of 320: blinkPhase 0 gives y 295 and a tip at 309, and blinkPhase
        // 2 lifts the whole arrow by 2 pixels. The first two lines draw a downward head with its
        // tip at x - 6; the other three draw an outlined shaft between x - 8 and x - 4.
        int y = this.getHeight() - 25 - this.blinkPhase;
        graphics.drawLine(x - 10, y + 10, x - 6, y + 14);
        graphics.drawLine(x - 6, y + 14, x - 2, y + 10);
        graphics.drawLine(x - 8, y + 12, x - 8, y + 2);
        graphics.drawLine(x - 4, y + 12, x - 4, y + 2);
        graphics.drawLine(x - 8, y + 2, x - 4, y + 2);
    }

    public final void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);

        int i;
        for (i = 1; i < this.keyHistory.length; ++i) {
            this.keyHistory[i - 1] = this.keyHistory[i];
        }

        this.keyHistory[this.keyHistory.length - 1] = keyCode;
        switch (this.step) {
            case 0:
            case 3:
                // navigation and fire keys cannot be used as soft keys
                if (gameAction == 1 || gameAction == 6 || gameAction == 2 || gameAction == 8 || gameAction == 5) {
                    return;
                }

                // The left key can be any key that is not a navigation key. The toggle leaves
                // leftKeyPending false, so the next prompt asks for the right key.
                if (this.leftKeyPending) {
                    this.midlet.leftSoftKey = keyCode;
                    this.leftKeyPending = !this.leftKeyPending;
                    this.step = 1;
                    break;
                } else {
                    // Pressing the left key's code again is ignored, which keeps the wizard on the
                    // right-key prompt.
                    if (keyCode != this.midlet.leftSoftKey) {
                        this.midlet.rightSoftKey = keyCode;
                        this.leftKeyPending = !this.leftKeyPending;
                        this.step = 2;
                    }
                    break;
                }
            case 1:
                // Any key here, navigation keys included, moves on to the right-key prompt.
                this.step = 0;
                break;
            case 2:
                // Applies and stores both codes, returns to the caller's screen and ends the
                // animation thread.
                this.midlet.softKeyBar.onResize(this.midlet.leftSoftKey, this.midlet.rightSoftKey);
                this.midlet.setScreen(this.returnDisplayable);
                this.running = false;
        }

        // The synchronous repaint shows the new stage before the handler returns.
        this.repaint();
        this.serviceRepaints();
    }

    public final void run() {
        try {
            while (this.running) {
                // Adding 2 and then masking with 2 toggles the phase: 0 becomes 2, and 2 becomes
                // 4, which masks to 0.
                this.blinkPhase += 2;
                this.blinkPhase &= 2;
                Thread.sleep(200L);
                this.repaint();
                this.serviceRepaints();
            }

        } catch (Exception e) {
            // stop animating on any error
        }
    }
}
