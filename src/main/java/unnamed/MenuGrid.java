/*
 * Draws a 4-by-3 grid of 12 menu cells and turns key input into a chosen cell. A key press from
 * the keypad digits, star or hash, or FIRE on the focused cell, marks that cell pressed. The
 * matching key release in handleKey reports the cell's index to the attached listener. Arrow game
 * actions move focus. Each cell is painted from three strips: a background holding one frame per
 * state side by side, and icon and label strips cut into 12 equal slices.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class MenuGrid implements Widget {
    /**
     * Cell i answers to keyCodes[i], following keypad layout: 1 2 3, 4 5 6, 7 8 9, star 0 hash.
     */
    private int[] keyCodes = new int[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
    // cell state: 0 normal, 1 focused, 2 pressed
    private Cursor[] cells;
    private Image background;
    private Image iconStrip;
    private Image labelStrip;
    private int columns;
    private int itemCount;
    private int selectedCell;
    public int chosenValue;
    public ComponentListener listener;
    private boolean needsRepaint;
    private int cellWidth;
    private int cellHeight;
    private int leftPad = 0;
    private int margin = 5;
    private int offset = 0;
    /**
     * Reset to this value after each selection so a repeated release cannot fire again.
     */
    private int pressedKey = 252645135;

    public MenuGrid(String backgroundPath, String iconPath, String labelPath, int variant) {
        try {
            this.background = Image.createImage(backgroundPath);
            this.iconStrip = Image.createImage(iconPath);
            this.labelStrip = Image.createImage(labelPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cell 4, the 5 key, starts focused. Cell size comes from the background, whose width
        // holds three state frames each one cell wide; if it fails to load, width and height stay
        // 0.
        this.itemCount = 12;
        this.chosenValue = 0;
        this.columns = 3;
        this.cells = new Cursor[this.itemCount];

        for (int i = 0; i < this.cells.length; i++) {
            this.cells[i] = new Cursor(this, this.keyCodes[i]);
        }

        this.selectedCell = 4;
        this.cells[4].offset = 1;
        this.needsRepaint = true;
        if (this.background != null) {
            this.cellWidth = this.background.getWidth() / this.columns;
            this.cellHeight = this.background.getHeight();
        }
    }

    /**
     * Four rows of cellHeight plus margin; for example, with cellHeight 50 this is 205.
     */
    public final int getHeight2() {
        int rows = this.itemCount / this.columns;
        int height = rows * this.cellHeight + 0 + this.margin;
        return height;
    }

    public final int getWidth2() {
        int width = this.columns * this.cellWidth + this.margin;
        return width;
    }

    /**
     * A matching keypad key selects its cell directly in the pressed state. LEFT and RIGHT (game
     * actions 2 and 5) step through cells 0 to 11 in order and stop at the ends, so focus wraps
     * between rows. DOWN and UP (6 and 1) move by one row and stay put if that leaves the grid;
     * for example, DOWN from cell 10 would give 13, so focus stays on 10.
     */
    public final boolean consumesKey(int keyCode) {
        for (int i = 0; i < this.cells.length; i++) {
            if (keyCode == this.keyCodes[i]) {
                this.pressedKey = keyCode;
                this.cells[this.selectedCell].offset = 0;
                this.selectedCell = i;
                this.cells[this.selectedCell].offset = 2;
                WinduMIDlet.instance.screenManager.getCurrentDisplayable().refresh();
                return true;
            }
        }

        int gameAction;
        if ((gameAction = ((Canvas) WinduMIDlet.instance.screenManager).getGameAction(keyCode)) == 2) {
            this.cells[this.selectedCell].offset = 0;
            this.selectedCell--;
            if (this.selectedCell < 0) {
                this.selectedCell = 0;
            }

            this.cells[this.selectedCell].offset = 1;
            return true;
        } else if (gameAction == 5) {
            this.cells[this.selectedCell].offset = 0;
            this.selectedCell++;
            if (this.selectedCell > this.cells.length - 1) {
                this.selectedCell = this.cells.length - 1;
            }

            this.cells[this.selectedCell].offset = 1;
            return true;
        } else if (gameAction == 6) {
            this.cells[this.selectedCell].offset = 0;
            this.selectedCell += this.columns;
            if (this.selectedCell > this.cells.length - 1) {
                this.selectedCell -= this.columns;
            }

            this.cells[this.selectedCell].offset = 1;
            return true;
        } else if (gameAction == 1) {
            this.cells[this.selectedCell].offset = 0;
            this.selectedCell -= this.columns;
            if (this.selectedCell < 0) {
                this.selectedCell += this.columns;
            }

            this.cells[this.selectedCell].offset = 1;
            return true;
        } else if (gameAction == 8 && this.cells[this.selectedCell].offset == 1) {
            this.pressedKey = keyCode;
            this.cells[this.selectedCell].offset = 2;
            WinduMIDlet.instance.screenManager.getCurrentDisplayable().refresh();
            return true;
        } else {
            // Other keys are compared with the MIDlet's frameWidth and frameHeight values and
            // forwarded to the command bar; false tells the caller the key was not used.
            if (keyCode == WinduMIDlet.instance.frameWidth) {
                WinduMIDlet.instance.commandBar.onLeftKey();
            } else if (keyCode == WinduMIDlet.instance.frameHeight) {
                WinduMIDlet.instance.commandBar.onRightKey();
            }

            return false;
        }
    }

    /**
     * Fires only when the pressed cell is released by the same key recorded in consumesKey. It
     * returns the cell to focused, stores the cell's index in chosenValue and notifies the
     * listener, so attach must have been called first.
     */
    public final boolean handleKey(int keyCode) {
        if (this.cells[this.selectedCell].offset == 2 && this.pressedKey == keyCode) {
            this.pressedKey = 252645135;
            this.cells[this.selectedCell].offset = 1;
            WinduMIDlet.instance.screenManager.getCurrentDisplayable().refresh();
            int value = this.cells[this.selectedCell].index;
            this.chosenValue = value;
            this.listener.onComponentAction(this);
            return true;
        } else {
            WinduMIDlet.instance.screenManager.getCurrentDisplayable().refresh();
            return false;
        }
    }

    /**
     * Three nested outlines in different colours are inset by 0, 1 and 2 pixels, and the cells
     * start 3 pixels in. Each cell shows the background frame for its state, then its icon slice
     * 26 pixels down and its label slice 7 pixels down, both centred across the cell.
     */
    public final void paint(TranslatedGraphics graphics, int y, boolean force) {
        if (force) {
            this.needsRepaint = true;
        }

        if (this.needsRepaint) {
            graphics.setColor(6450038);
            int width = this.columns * this.cellWidth + this.margin;
            int height = this.itemCount / this.columns * this.cellHeight + 0 + this.margin;
            graphics.drawRect(0, 0, width, height);
            graphics.setColor(3554378);
            width = this.columns * this.cellWidth + this.margin - 2;
            height = this.itemCount / this.columns * this.cellHeight + 0 + this.margin - 2;
            graphics.drawRect(1, 1, width, height);
            graphics.setColor(1646639);
            width = this.columns * this.cellWidth + (this.margin - 4);
            height = this.itemCount / this.columns * this.cellHeight + 0 + (this.margin - 4);
            graphics.drawRect(2, 2, width, height);
            this.offset = 3;

            for (int cell = 0; cell < this.cells.length; cell++) {
                drawClipped(
                        graphics,
                        this.background,
                        this.cells[cell].offset * this.cellWidth,
                        0,
                        this.cellWidth,
                        this.cellHeight,
                        cell % this.columns * this.cellWidth + this.offset,
                        cell / this.columns * this.cellHeight + this.offset,
                        20);
                drawClipped(
                        graphics,
                        this.iconStrip,
                        cell * (this.iconStrip.getWidth() / this.itemCount),
                        0,
                        this.iconStrip.getWidth() / this.itemCount,
                        this.iconStrip.getHeight(),
                        cell % this.columns * this.cellWidth
                                + (this.cellWidth - this.iconStrip.getWidth() / this.itemCount)
                                / 2
                                + this.offset,
                        cell / this.columns * this.cellHeight + 26 + this.offset,
                        20);
                drawClipped(
                        graphics,
                        this.labelStrip,
                        cell * (this.labelStrip.getWidth() / this.itemCount),
                        0,
                        this.labelStrip.getWidth() / this.itemCount,
                        this.labelStrip.getHeight(),
                        cell % this.columns * this.cellWidth
                                + (this.cellWidth - this.labelStrip.getWidth() / this.itemCount)
                                / 2
                                + this.offset,
                        cell / this.columns * this.cellHeight + 7 + this.offset,
                        20);
            }
        }
    }

    /**
     * Also drops the cells, so paint and the key handlers must not run afterwards.
     */
    public final void releaseImages() {
        this.background = null;
        this.cells = null;
        this.iconStrip = null;
        this.labelStrip = null;
    }

    public final void attach(ComponentListener componentListener) {
        this.listener = componentListener;
    }

    /**
     * Returns its argument unchanged.
     */
    public final boolean setScrollable(boolean scrollable) {
        return scrollable;
    }

    /**
     * Draws only the slice starting at srcX: the clip is set to the destination rectangle and the
     * whole image is drawn shifted left by srcX with top-left anchoring. Rectangles lying wholly
     * off screen are skipped.
     */
    private static void drawClipped(
            TranslatedGraphics graphics,
            Image image,
            int srcX,
            int srcY,
            int width,
            int height,
            int x,
            int y,
            int anchor) {
        if (x <= WinduMIDlet.instance.screenWidth - 1
                && y <= WinduMIDlet.instance.screenHeight - 1
                && x + width >= 0
                && y + height >= 0) {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x - srcX, y, 20);
            graphics.resetClip();
        }
    }
}
