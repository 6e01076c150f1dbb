/*
 * Shows a paged grid of 121 icons, each a 22-pixel square cut from one horizontal image strip. The
 * user moves a highlight with the arrow keys and inserts a "#nnn" tag for the chosen icon into a
 * text field of the screen that opened the picker. The constructor sizes the grid from the canvas
 * and counts the pages. paint draws the window that starts at firstIndex. keyPressed and
 * commandAction update selectedIndex, firstIndex and page, then repaint at once. Leaving the
 * picker, by command or after inserting, always goes back to returnScreen.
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

public final class EmotionPickerCanvas extends Canvas implements CommandListener
{
    private WinduMIDlet midlet;
    /**
     * Screen shown again on exit; insertSelectedEmoji also reads its text field from here.
     */
    private DownloadTask2 returnScreen;
    private int columns;
    private int rows;
    private int pageCount;
    /**
     * Highlighted icon, kept within 0..120 by every key handler.
     */
    private int selectedIndex;
    /**
     * Icon index drawn in the top-left cell. keyPressed moves it one row at a time and the page
     * commands move it a whole page at a time.
     */
    private int firstIndex;
    /**
     * Derived from firstIndex by integer division, so a window scrolled part way through a page
     * counts as the earlier page.
     */
    private int page;
    private Image emojiSheet;
    private int gridWidth;
    private int gridHeight;
    
    public EmotionPickerCanvas(final WinduMIDlet midlet, final DownloadTask2 returnScreen) {
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        final int rowsFit;
        // Uses as many rows as fit in half the height, but never fewer than 4. For example, height
        // 320 gives 320/2/22 = 7 rows, while height 160 gives 3, so 4 is used.
        if ((rowsFit = this.getHeight() / 2 / 22) > 3) {
            this.rows = rowsFit;
        }
        else {
            this.rows = 4;
        }
        // The 6 pixels cover the two-pixel frame on each side plus the one-pixel inner border. For
        // example, width 240 gives 234/22 = 10 columns.
        this.columns = (this.getWidth() - 6) / 22;
        // Ceiling division of 121 by the icons per page. With 7 rows and 10 columns this is (121 +
        // 69) / 70 = 2 pages.
        this.pageCount = (121 + this.rows * this.columns - 1) / (this.rows * this.columns);
        // Grid rows plus the title bar, which is the font height plus 2, plus 6 pixels of borders.
        this.gridHeight = this.rows * 22 + (UiResources.fontHeights[this.midlet.settings.themeIndex] + 8);
        this.gridWidth = this.columns * 22 + 6;
        // The strip comes from the file browser and is shared with it rather than loaded here.
        this.emojiSheet = this.midlet.fileBrowser.faceImage;
        this.addCommand(UiResources.dialogCommands[0]);
        // Next-page command is only offered when there is more than one page. The previous-page
        // command is added later by the handlers.
        if (this.pageCount > 1) {
            this.addCommand(UiResources.dialogCommands[12]);
        }
        this.addCommand(UiResources.dialogCommands[2]);
        this.setCommandListener(this);
    }
    
    protected final void paint(final Graphics graphics) {
        final TranslatedGraphics translatedGraphics = new TranslatedGraphics(graphics);
        // Centres the framed box on the canvas.
        final int boxX = (this.getWidth() - this.gridWidth) / 2;
        final int boxY = (this.getHeight() - this.gridHeight) / 2;
        graphics.setColor(this.midlet.bgColor);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(6404095);
        graphics.drawRect(boxX, boxY, this.gridWidth, this.gridHeight);
        graphics.drawRect(boxX + 1, boxY + 1, this.gridWidth - 2, this.gridHeight - 2);
        final int innerX = boxX + 2;
        int y = boxY + 2;
        graphics.setColor(43775);
        graphics.fillRect(innerX, y, this.gridWidth - 3, UiResources.fontHeights[this.midlet.settings.themeIndex] + 2);
        graphics.setColor(0);
        graphics.setFont(UiResources.fonts[this.midlet.settings.themeIndex]);
        // Title counter is 1-based. Anchor 17 is TOP | HCENTER, so the text is centred on the
        // canvas width.
        graphics.drawString(new StringBuffer().append("\u8868\u60c5\u5217\u8868(").append(this.selectedIndex + 1).append("/").append(121).append(")").toString(), this.getWidth() / 2, y, 17);
        y += 2 + UiResources.fontHeights[this.midlet.settings.themeIndex];
        graphics.setColor(14015957);
        graphics.fillRect(innerX, y, this.gridWidth - 4, this.gridHeight - UiResources.fontHeights[this.midlet.settings.themeIndex] - 6);
        graphics.setColor(UiResources.WHITE);
        graphics.drawRect(innerX, y, this.gridWidth - 4, this.gridHeight - UiResources.fontHeights[this.midlet.settings.themeIndex] - 6);
        graphics.setColor(8355711);
        graphics.drawLine(innerX, y, innerX, y + this.gridHeight - UiResources.fontHeights[this.midlet.settings.themeIndex] - 6);
        graphics.drawLine(innerX, y, innerX + this.gridWidth - 4, y);
        int cellY = y + 1;
        int firstIndex = this.firstIndex;
        for (int i = 0; i < this.rows; ++i) {
            int cellX = (this.getWidth() - this.gridWidth) / 2 + 3;
            // Stops at 121 as well as at the column count, so cells after the last icon on the
            // final page are left blank.
            for (int j = 0; j < this.columns && firstIndex < 121; ++j, ++firstIndex) {
                if (firstIndex == this.selectedIndex) {
                    graphics.setColor(6404095);
                    graphics.fillRect(cellX, cellY, 22, 22);
                    graphics.setColor(UiResources.WHITE);
                    graphics.drawRect(cellX, cellY, 22, 22);
                }
                // Icon n sits at x = n * 22, y = 0 in the strip, so index 5 is read from x 110.
                // The highlight is drawn first so the icon appears on top of it.
                WinduMIDlet.drawIcon(this.emojiSheet, translatedGraphics, cellX, cellY, firstIndex * 22, 0, 22, 22);
                cellX += 22;
            }
            cellY += 22;
        }
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == UiResources.dialogCommands[0]) {
            this.midlet.setScreen(this.returnScreen);
        }
        else if (command == UiResources.dialogCommands[2]) {
            this.insertSelectedEmoji();
        }
        else if (command == UiResources.dialogCommands[12]) {
            // Advancing past the last page clamps it and removes next-page. Adding previous-page
            // again is harmless, because MIDP ignores a command that is already present.
            ++this.page;
            if (this.page >= this.pageCount - 1) {
                this.page = this.pageCount - 1;
                this.removeCommand(UiResources.dialogCommands[12]);
            }
            if (this.page > 0) {
                this.addCommand(UiResources.dialogCommands[13]);
            }
            // A page jump always aligns the window to a page start and moves the highlight to its
            // first icon.
            this.firstIndex = this.page * this.rows * this.columns;
            this.selectedIndex = this.firstIndex;
        }
        else if (command == UiResources.dialogCommands[13]) {
            --this.page;
            if (this.page <= 0) {
                this.page = 0;
                this.removeCommand(UiResources.dialogCommands[13]);
            }
            if (this.page < this.pageCount - 1) {
                this.addCommand(UiResources.dialogCommands[12]);
            }
            this.firstIndex = this.page * this.rows * this.columns;
            this.selectedIndex = this.firstIndex;
        }
        this.repaint();
        this.serviceRepaints();
    }
    
    public final void keyPressed(final int keyCode) {
        int gameAction;
        try {
            // getGameAction throws for key codes that are not valid, and such keys are ignored.
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception ex) {
            return;
        }
        switch (gameAction) {
            case 2: {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                    break;
                }
                break;
            }
            case 5: {
                ++this.selectedIndex;
                // RIGHT and DOWN clamp to 120, the last icon. For example, with 10 columns, DOWN
                // from 115 gives 125, which becomes 120.
                if (this.selectedIndex >= 121) {
                    this.selectedIndex = 120;
                    break;
                }
                break;
            }
            case 1: {
                // UP does nothing in the top row instead of clamping to 0.
                if (this.selectedIndex >= this.columns) {
                    this.selectedIndex -= this.columns;
                    break;
                }
                break;
            }
            case 6: {
                this.selectedIndex += this.columns;
                if (this.selectedIndex >= 121) {
                    this.selectedIndex = 120;
                    break;
                }
                break;
            }
            case 8: {
                // FIRE inserts the tag and leaves the picker. The scrolling code below still runs,
                // but only on this hidden canvas.
                this.insertSelectedEmoji();
                break;
            }
        }
        // scroll one row so the selection stays visible, then sync the page commands
        if (this.firstIndex > this.selectedIndex) {
            this.firstIndex -= this.columns;
            if (this.firstIndex < 0) {
                this.firstIndex = 0;
            }
        }
        else if (this.firstIndex + this.rows * this.columns <= this.selectedIndex) {
            this.firstIndex += this.columns;
            // The window never starts past the first cell of the last page. With 4 rows, 10
            // columns and 4 pages, that limit is 120.
            if (this.firstIndex > (this.pageCount - 1) * (this.rows * this.columns)) {
                this.firstIndex = (this.pageCount - 1) * (this.rows * this.columns);
            }
        }
        this.page = this.firstIndex / (this.rows * this.columns);
        // Both page commands are removed and then re-added according to the new page, so the
        // softkeys match the position after scrolling.
        this.removeCommand(UiResources.dialogCommands[13]);
        this.removeCommand(UiResources.dialogCommands[12]);
        if (this.page > 0) {
            this.addCommand(UiResources.dialogCommands[13]);
        }
        if (this.page < this.pageCount - 1) {
            this.addCommand(UiResources.dialogCommands[12]);
        }
        this.repaint();
        this.serviceRepaints();
    }
    
    private void insertSelectedEmoji() {
        final DownloadTask2 returnScreen = this.returnScreen;
        final int selectedIndex = this.selectedIndex;
        final DownloadTask2 downloadTask2 = returnScreen;
        // Out-of-range indexes skip the insert but still return to returnScreen.
        if (selectedIndex >= 0 && selectedIndex < 121) {
            // emoji code is "#" followed by the zero-padded three-digit index
            final String padded = new StringBuffer().append("").append(selectedIndex + 1000).toString();
            final String tag = new StringBuffer().append("#").append(padded.substring(1, 4)).toString();
            final TextField textField;
            final int caretPosition;
            // The target is the item three places from the end of the return screen's option list,
            // cast to TextField. A caret at 0 is treated as "append", so the tag is added to the
            // end instead of the start.
            if ((caretPosition = (textField = (TextField)downloadTask2.get(downloadTask2.itemList.getOptions().length - 3)).getCaretPosition()) > 0) {
                textField.insert(tag, caretPosition);
            }
            else {
                textField.setString(new StringBuffer().append(textField.getString()).append(tag).toString());
            }
        }
        this.midlet.setScreen(this.returnScreen);
    }
}
