/*
 * Shows the 121 emoticons of one sprite sheet as a scrollable grid, centred on the screen, and
 * writes the chosen one into a text field of the upload form as a "#" code. The constructor sizes
 * the grid from the canvas and the font, and the page commands and arrow keys move `firstIndex`
 * and `selectedIndex`. `paint` draws the header and the rows starting at `firstIndex`.
 * `insertSelected` builds the code, edits the form's field and switches back to `returnScreen`,
 * which the back command also does.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class EmoticonPicker extends Canvas implements CommandListener {
    private WinduMIDlet midlet;
    private int columns;
    private int rows;
    private int panelHeight;
    private int panelWidth;
    /**
     * Index of the emoticon drawn in the top-left cell. Page commands set it to a page start,
     * while arrow keys shift it one row at a time.
     */
    private int firstIndex;
    /**
     * Index of the highlighted emoticon, 0 to 120. Every key and command path clamps it to that
     * range.
     */
    private int selectedIndex;
    private int pageCount;
    private int pageIndex;
    private Image sheetImage;
    private UploadForm returnScreen;

    public EmoticonPicker(WinduMIDlet midlet, UploadForm uploadForm) {
        this.midlet = midlet;
        this.returnScreen = uploadForm;
        // Rows fill half the screen height in 22-pixel cells, with at least 4. For example, a
        // height of 320 gives 320/2/22 = 7 rows, while 128 gives 2, which is raised to 4.
        int calcRows = this.getHeight() / 2 / 22;
        if (calcRows > 3) {
            this.rows = calcRows;
        } else {
            this.rows = 4;
        }

        // A 3-pixel margin on each side leaves room for the columns. A width of 240 gives
        // (240-6)/22 = 10 columns.
        this.columns = (this.getWidth() - 6) / 22;
        // Ceiling division of 121 emoticons by the cells per page. With 7×10 = 70 cells this is
        // (121+69)/70 = 2 pages.
        this.pageCount = (121 + this.rows * this.columns - 1) / (this.rows * this.columns);
        // The panel is the grid plus a header of one font line and 8 pixels of borders and
        // padding.
        this.panelHeight = this.rows * 22 + (UiResources.fontHeights[this.midlet.config.fontIndex] + 8);
        this.panelWidth = this.columns * 22 + 6;
        this.sheetImage = this.midlet.pageCursor.emoticonSheet;
        this.addCommand(UiResources.menuCommands[0]);
        // The next-page command is offered only when the emoticons do not fit on one page. The
        // previous-page command is added later, once the page index passes 0.
        if (this.pageCount > 1) {
            this.addCommand(UiResources.menuCommands[12]);
        }

        this.addCommand(UiResources.menuCommands[2]);
        this.setCommandListener(this);
    }

    protected final void paint(Graphics graphics) {
        TranslatedGraphics clipped = new TranslatedGraphics(graphics);
        // These offsets centre the panel. The cells below are placed with the same formula so that
        // they line up with it.
        int x = (this.getWidth() - this.panelWidth) / 2;
        int y = (this.getHeight() - this.panelHeight) / 2;
        graphics.setColor(this.midlet.bgColor);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(6404095);
        graphics.drawRect(x, y, this.panelWidth, this.panelHeight);
        graphics.drawRect(x + 1, y + 1, this.panelWidth - 2, this.panelHeight - 2);
        x += 2;
        y += 2;
        graphics.setColor(43775);
        graphics.fillRect(x, y, this.panelWidth - 3, UiResources.fontHeights[this.midlet.config.fontIndex] + 2);
        graphics.setColor(0);
        graphics.setFont(UiResources.fontTable[this.midlet.config.fontIndex]);
        // The header shows the 1-based position of the selection out of the fixed total of 121.
        graphics.drawString(
                new StringBuffer()
                        .append("表情列表(")
                        .append(this.selectedIndex + 1)
                        .append("/")
                        .append(121)
                        .append(")")
                        .toString(),
                this.getWidth() / 2,
                y,
                Graphics.TOP | Graphics.HCENTER
        );
        graphics.setColor(14015957);
        graphics.fillRect(
                x,
                y + 2 + UiResources.fontHeights[this.midlet.config.fontIndex],
                this.panelWidth - 4,
                this.panelHeight - UiResources.fontHeights[this.midlet.config.fontIndex] - 6
        );
        graphics.setColor(UiResources.whiteColor);
        graphics.drawRect(
                x,
                y + 2 + UiResources.fontHeights[this.midlet.config.fontIndex],
                this.panelWidth - 4,
                this.panelHeight - UiResources.fontHeights[this.midlet.config.fontIndex] - 6
        );
        graphics.setColor(8355711);
        graphics.drawLine(
                x,
                y + 2 + UiResources.fontHeights[this.midlet.config.fontIndex],
                x,
                y + 2 + UiResources.fontHeights[this.midlet.config.fontIndex] + this.panelHeight - UiResources.fontHeights[this.midlet.config.fontIndex] - 6
        );
        graphics.drawLine(
                x,
                y + 2 + UiResources.fontHeights[this.midlet.config.fontIndex],
                x + this.panelWidth - 4,
                y + 2 + UiResources.fontHeights[this.midlet.config.fontIndex]
        );
        // From here y is the top of the first grid row, just below the header strip and its
        // dividing line.
        y = y + 2 + UiResources.fontHeights[this.midlet.config.fontIndex] + 1;
        int index = this.firstIndex;

        for (int i = 0; i < this.rows; i++) {
            int cellX = (this.getWidth() - this.panelWidth) / 2 + 3;

            // `index` carries over from row to row and stops at 121, so the last page may end
            // part-way through a row and leave the remaining cells empty.
            for (int j = 0; j < this.columns && index < 121; index++) {
                if (index == this.selectedIndex) {
                    graphics.setColor(6404095);
                    graphics.fillRect(cellX, y, 22, 22);
                    graphics.setColor(UiResources.whiteColor);
                    graphics.drawRect(cellX, y, 22, 22);
                }

                // The source x is index*22, so the sheet is read as one horizontal strip of 22×22
                // cells in emoticon order.
                WinduMIDlet.drawIcon(this.sheetImage, clipped, cellX, y, index * 22, 0, 22, 22);
                cellX += 22;
                j++;
            }

            y += 22;
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == UiResources.menuCommands[0]) {
            this.midlet.showDisplayable(this.returnScreen);
        } else if (cmd == UiResources.menuCommands[2]) {
            this.insertSelected();
        } else if (cmd == UiResources.menuCommands[12]) {
            // Steps to the next page. Reaching the last page removes the next-page command, and
            // any page after the first offers previous-page.
            this.pageIndex++;
            if (this.pageIndex >= this.pageCount - 1) {
                this.pageIndex = this.pageCount - 1;
                this.removeCommand(UiResources.menuCommands[12]);
            }

            if (this.pageIndex > 0) {
                this.addCommand(UiResources.menuCommands[13]);
            }

            // Changing page moves the selection to the first cell of the new page. On page 1 with
            // 70 cells per page, both indices become 70.
            this.firstIndex = this.pageIndex * this.rows * this.columns;
            this.selectedIndex = this.firstIndex;
        } else if (cmd == UiResources.menuCommands[13]) {
            this.pageIndex--;
            if (this.pageIndex <= 0) {
                this.pageIndex = 0;
                this.removeCommand(UiResources.menuCommands[13]);
            }

            if (this.pageIndex < this.pageCount - 1) {
                this.addCommand(UiResources.menuCommands[12]);
            }

            this.firstIndex = this.pageIndex * this.rows * this.columns;
            this.selectedIndex = this.firstIndex;
        }

        this.repaint();
        this.serviceRepaints();
    }

    public final void keyPressed(int key) {
        int action;
        try {
            // `getGameAction` can throw for key codes that do not map to a game action, and such
            // keys are ignored.
            action = this.getGameAction(key);
        } catch (Exception ex) {
            return;
        }

        switch (action) {
            case Canvas.UP:
                // Moving up is refused on the first row, so the selection never goes negative.
                if (this.selectedIndex >= this.columns) {
                    this.selectedIndex -= this.columns;
                }
                break;
            case Canvas.DOWN:
                // Moving down from the last partial row clamps to the final emoticon, index 120,
                // rather than leaving the list.
                this.selectedIndex += this.columns;
                if (this.selectedIndex >= 121) {
                    this.selectedIndex = 120;
                }
                break;
            case Canvas.LEFT:
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
                break;
            case Canvas.RIGHT:
                this.selectedIndex++;
                if (this.selectedIndex >= 121) {
                    this.selectedIndex = 120;
                }
                break;
            case Canvas.FIRE:
                this.insertSelected();
                break;
        }

        // scroll one row at a time to keep the selection on screen
        if (this.firstIndex > this.selectedIndex) {
            // The view moves only one row per key press, and each arrow changes the selection by
            // at most one row, so one step is enough.
            this.firstIndex -= this.columns;
            if (this.firstIndex < 0) {
                this.firstIndex = 0;
            }

        } else if (this.firstIndex + this.rows * this.columns <= this.selectedIndex) {
            this.firstIndex += this.columns;
            // `firstIndex` may not pass the start of the last page. With 2 pages of 70, it stops
            // at 70.
            if (this.firstIndex > (this.pageCount - 1) * (this.rows * this.columns)) {
                this.firstIndex = (this.pageCount - 1) * (this.rows * this.columns);
            }
        }

        // The page index is derived from `firstIndex` so that the page commands match what the
        // arrow keys scrolled to. Both commands are removed first so that each is added at most
        // once.
        this.pageIndex = this.firstIndex / (this.rows * this.columns);
        this.removeCommand(UiResources.menuCommands[13]);
        this.removeCommand(UiResources.menuCommands[12]);
        if (this.pageIndex > 0) {
            this.addCommand(UiResources.menuCommands[13]);
        }

        if (this.pageIndex < this.pageCount - 1) {
            this.addCommand(UiResources.menuCommands[12]);
        }

        this.repaint();
        this.serviceRepaints();
    }

    private void insertSelected() {
        UploadForm form = this.returnScreen;
        int index = this.selectedIndex;
        if (index >= 0 && index < 121) {
            // emoticon code is '#' followed by the three-digit index
            String temp = "" + (index + 1000);
            // Adding 1000 pads the index to three digits. Index 5 gives "1005", so the code is
            // "#005", and index 120 gives "#120".
            String code = "#" + temp.substring(1, 4);
            // The target is the field third from the end of the form, counted by the session's
            // field array.
            TextField tf = (TextField) form.get(form.session.getFields().length - 3);
            int caret = tf.getCaretPosition();
            // A caret at 0 appends to the end instead of inserting at the start, so the code lands
            // after existing text.
            if (caret > 0) {
                tf.insert(code, caret);
            } else {
                tf.setString(tf.getString() + code);
            }
        }

        // The form is shown again whether or not an emoticon was inserted.
        this.midlet.showDisplayable(this.returnScreen);
    }
}
