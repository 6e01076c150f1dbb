/*
 * Shows a focusable palette of 45 color cells in a 5 by 9 grid, with a row of image labels below
 * it, and moves a selection through both with the keypad. reset() loads the images that the
 * constructor measures and paintItem() draws; clearItems() drops them again, so reset() must run
 * before the next paint. isEnabled() turns game actions into moves of selectedColor inside the
 * palette or of selectedIndex along the labels, and inLabelRow tells which of the two has the
 * focus. Fire on a palette cell hands this object to the listener set by setCallback(), and
 * getIndex() returns the chosen cell.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Image;

public final class ColorPicker implements Navigable {

    private ItemListener listener;
    private int[] labelIds;
    private Navigable[] subMenus;
    /**
     * Index into labelIds of the highlighted label; isEnabled() wraps it around both ends, and
     * getSize() returns the label id at this index.
     */
    private int selectedIndex;
    /**
     * RGB values passed to setColor, one per cell in row-major order. paintItem() loops over
     * PALETTE.length while isEnabled() bounds selectedColor by rows * columns, so the length must
     * stay 45 for the two to agree.
     */
    public static int[] PALETTE = {
        16777215, 16119285, 13882323, 12632256, 11119017, 8421504, 6908265, 2960685, 0, 16765907,
        13868188, 16751515, 14052203, 16725301, 16711680, 14038325, 10354688, 6750208, 8900346, 8900331, 6591981,
        49151, 4286945, 255, 205, 139, 1644912, 9498256, 10025880, 9419919, 65280, 3329330, 3050327, 2263842, 32768,
        25600, 16777184, 16770229, 15657130, 15787660, 16766720, 14329120, 16753920, 16747520, 13789470
    };
    /**
     * Index into PALETTE of the highlighted cell, kept between 0 and rows * columns - 1 by
     * isEnabled().
     */
    private int selectedColor;
    private int rows;
    private int columns;
    private int cellWidth;
    private int cellHeight;
    private boolean active;
    // true while the focus is on the label row below the palette
    private boolean inLabelRow;
    private int totalHeight;
    private int totalWidth;
    private Image[] labelImages;
    private Image backImage;
    private Image swatchBack;
    private Image lineImage;
    private Image swatchLine;

    /**
     * The label arrays are sized from menuItems before reset() fills them; reset() must also run
     * before the two size lines, because they measure backImage and swatchBack.
     */
    public ColorPicker(int[] menuItems, int indent) {
        subMenus = null;
        selectedIndex = 0;
        rows = 5;
        columns = 9;
        cellWidth = 18;
        cellHeight = 28;
        labelIds = menuItems;
        subMenus = new Navigable[labelIds.length];
        labelImages = new Image[labelIds.length];
        reset();
        totalWidth = backImage.getWidth();
        // Top margin 10, five rows of 28, a gap of 8, then the label strip: 10 + 140 + 8 = 158
        // plus the height of swatchBack.
        totalHeight = 10 + cellHeight * rows + 8 + swatchBack.getHeight();
    }

    /**
     * Loads only what is still null, so a second call costs nothing and a call after clearItems()
     * reloads everything. Load failures are swallowed and leave that image null.
     */
    public final void reset() {
        for(int k1 = 0; k1 < labelIds.length; k1++) {

            if(labelImages[k1] != null) {
                continue;
            }

            // The command's long label is used as an image resource path; strings of four
            // characters or fewer are not tried and leave the slot null.
            String s = UiResources.commands[labelIds[k1]].getLongLabel();
            if(s != null && s.length() > 4) {
                try {
                    labelImages[k1] = Image.createImage(s);
                } catch(Exception _ex) {
                    continue;
                }
            }

        }

        try {
            if(backImage == null) {
                backImage = Image.createImage("/bypic/cmdItem/g_back.png");

            }
            if(swatchBack == null) {
                swatchBack = Image.createImage("/bypic/cmdItem/c_sback.png");
            }
            if(lineImage == null) {
                lineImage = Image.createImage("/bypic/cmdItem/g_line1.png");
            }
            if(swatchLine == null) {
                swatchLine = Image.createImage("/bypic/cmdItem/c_line2.png");
            }
        } catch(Exception _ex) { }
    }

    public final int getIndex2() {
        return selectedIndex;
    }

    public final int getSize() {
        return labelIds[selectedIndex];
    }

    public final int getCount() {
        return labelIds.length;
    }

    public final Navigable next() {
        return subMenus[selectedIndex];
    }

    public final int getHeight2() {
        return totalHeight;
    }

    public final int getWidth2() {
        return totalWidth;
    }

    public final int getIndex() {
        return selectedColor;
    }

    public final String getLabel2() {
        return null;
    }

    /**
     * Focus arrives on the label row, not on the palette, so the first Up moves into the grid;
     * losing focus clears both flags.
     */
    public final boolean setFocused(boolean flag) {
        active = flag;
        inLabelRow = flag;
        return true;
    }

    public final boolean isFocused() {
        return false;
    }

    public final boolean isActive() {
        return false;
    }

    public final boolean isSelected(int i) {
        return false;
    }

    public final boolean hasItem(int i) {
        return false;
    }

    /**
     * Returns true when a key was consumed. Codes are MIDP game actions: 1 Up, 2 Left, 5 Right, 6
     * Down, 8 Fire. Nothing moves while inactive.
     */
    public final boolean isEnabled(int key) {
        int previous;
        int action = WinduMIDlet.instance.canvas.getGameAction(key);
        if(!active) {
            return false;
        }
        previous = selectedColor;
        switch(action) {
        case 1: // '\001'
            if(inLabelRow) {
                inLabelRow = false;
                break;
            }
            // Up one row; from cell 3, 3 - 9 = -6 is out of range, so the cell is restored and the
            // key is refused.
            selectedColor -= columns;
            if(selectedColor < 0) {
                selectedColor = previous;
                return false;
            }
            break;
        case 5: // '\005'
            // In the label row, Right and Left cycle through the labels, wrapping from the last to
            // the first and back.
            if(inLabelRow) {
                selectedIndex++;
                if(selectedIndex > labelIds.length - 1) {
                    selectedIndex = 0;
                }
                break;
            }
            // Right follows row-major order, so from the end of a row it continues on the next
            // row; at the last cell it stays and refuses.
            selectedColor++;
            if(selectedColor > rows * columns - 1) {
                selectedColor = rows * columns - 1;
                return false;
            }
            break;
        case 2: // '\002'
            if(inLabelRow) {
                selectedIndex--;
                if(selectedIndex < 0) {
                    selectedIndex = labelIds.length - 1;
                }
                break;
            }
            selectedColor--;
            if(selectedColor < 0) {
                selectedColor = 0;
                return false;
            }
            break;
        case 6: // '\006'
            if(inLabelRow) {
                return false;
            }
            // Down one row; leaving the bottom row (cell 40 gives 49 > 44) keeps the cell and
            // moves the focus to the label row, which still counts as consumed.
            selectedColor += columns;
            if(selectedColor > rows * columns - 1) {
                selectedColor = previous;
                inLabelRow = true;
            }
            break;

        // Fire in the label row falls through and returns false; on a cell it calls the listener,
        // so setCallback() must have been called first.
        case 8: // '\b'
            if(inLabelRow) {
                break;
            }
            listener.handleSelection(this);
            return true;
        }


        if(action == 5 || action == 1 || action == 2 || action == 6) {
            return true;
        } else {
            return false;
        }
    }

    public final void paintItem(TranslatedGraphics graphics, int i, boolean flag) {
        // Tiles the first third of backImage over the whole area; a tile that would cross the
        // right or bottom edge is drawn flush against that edge and overlaps the previous tile.
        for(int i1 = 0; i1 * backImage.getWidth() / 3 < totalWidth; i1++) {
            if((i1 + 1) * backImage.getWidth() / 3 > totalWidth) {
                for(int j1 = 0; j1 * backImage.getHeight() < totalHeight; j1++) {
                    if((j1 + 1) * backImage.getHeight() > totalHeight) {
                        ImageUtils.drawRegion(backImage, graphics, totalWidth - backImage.getWidth() / 3, totalHeight - backImage.getHeight(), 0, 0, backImage.getWidth() / 3, backImage.getHeight());
                        continue;
                    }
                    ImageUtils.drawRegion(backImage, graphics, totalWidth - backImage.getWidth() / 3, j1 * backImage.getHeight(), 0, 0, backImage.getWidth() / 3, backImage.getHeight());
                }

            } else {
                for(int j1 = 0; j1 * backImage.getHeight() < totalHeight; j1++) {
                    if((j1 + 1) * backImage.getHeight() > totalHeight) {
                        ImageUtils.drawRegion(backImage, graphics, i1 * backImage.getWidth() / 3, totalHeight - backImage.getHeight(), 0, 0, backImage.getWidth() / 3, backImage.getHeight());
                        continue;
                    }
                    ImageUtils.drawRegion(backImage, graphics, i1 * backImage.getWidth() / 3, j1 * backImage.getHeight(), 0, 0, backImage.getWidth() / 3, backImage.getHeight());
                }

            }
        }

        // Width of one label slot; the strip is split evenly among the labels.
        int x = totalWidth / labelIds.length;
        // swatchBack marks the selected slot whenever the picker is active, even while the focus
        // is in the palette.
        if(active) {
            graphics.drawImage(swatchBack, selectedIndex * x + (x - swatchBack.getWidth()) / 2, totalHeight - swatchBack.getHeight(),
                    20);
        }

        graphics.setColor(0xefefef);
        graphics.drawRoundRect(-2, -2, totalWidth + 3, totalHeight + 3, 8, 8);
        graphics.drawRoundRect(-1, -1, totalWidth + 1, totalHeight + 1, 6, 6);
        // Horizontal divider just above the label strip.
        ImageUtils.drawTiled(lineImage, graphics, 20, totalWidth - 10, 2, 0, 5, totalHeight - swatchBack.getHeight() - 1);
        for(int j1 = 1; j1 < labelIds.length; j1++) {
            graphics.drawImage(swatchLine, j1 * x - 1, totalHeight - (swatchBack.getHeight() + swatchLine.getHeight()) / 2, 20);
        }

        // Cell k1 sits at column k1 % 9 and row k1 / 9; for 20 that is x = 2 * 18 + 15 = 51 and y
        // = 2 * 28 + 10 = 66, filled 17 by 27 so a one-pixel gap stays between cells.
        for(int k1 = 0; k1 < PALETTE.length; k1++) {
            graphics.setColor(PALETTE[k1]);
            graphics.fillRect(k1 % columns * cellWidth + 15, k1 / columns * cellHeight + 10, cellWidth - 1, cellHeight - 1);
            // Only while the focus is in the palette does the selected cell get the 0xffffff
            // outline; every other cell is outlined in 0.
            if(active && !inLabelRow && selectedColor == k1) {
                graphics.setColor(0xffffff);
                graphics.drawRect(k1 % columns * cellWidth + 15, k1 / columns * cellHeight + 10, cellWidth - 1, cellHeight - 1);
                continue;
            }
            graphics.setColor(0);
            graphics.drawRect(k1 % columns * cellWidth + 15, k1 / columns * cellHeight + 10, cellWidth - 1, cellHeight - 1);
        }

        // label images hold the normal state in the upper half and the selected state in the lower half
        int y2 = 0;
        int k2 = totalWidth / labelIds.length;
        int l2 = 0;
        for(; l2 < labelIds.length; l2++) {
            if(l2 == selectedIndex && inLabelRow) {
                y2 = labelImages[l2].getHeight() / 2;
            }
            // Centered in its slot, and vertically in the strip by half the image height, since
            // only one half is drawn; y2 picks the half and is reset after each label.
            ImageUtils.drawRegion(labelImages[l2], graphics, (k2 - labelImages[l2].getWidth()) / 2 + l2 * k2, totalHeight - (swatchBack.getHeight() + labelImages[l2].getHeight() / 2) / 2 + 2, 0, y2, labelImages[l2].getWidth(), labelImages[l2].getHeight() / 2);
            y2 = 0;
        }

    }

    /**
     * Drops every image reference; paintItem() needs reset() again before it can draw.
     */
    public final void clearItems() {
        for(int i = 0; i < labelIds.length; i++) {
            labelImages[i] = null;
        }

        backImage = null;
        swatchBack = null;
        lineImage = null;
        swatchLine = null;
    }

    public final void setCallback(ItemListener listener) {
        this.listener = listener;
    }
}
