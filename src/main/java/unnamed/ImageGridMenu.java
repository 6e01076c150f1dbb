/*
 * Lays out a grid of image labels in two or three columns and moves a highlighted cell through it
 * with the keypad or with the number keys 1 to 9. reset() loads the label images and the shared
 * background and divider images; the constructor sizes the grid from backImage, so reset() runs
 * first there, and clearItems() drops the images until the next reset(). isEnabled() moves
 * selectedIndex and reports Fire to the listener set by setCallback(). hasItem() marks a fire
 * press so that paintItem() shows the pressed frame, and getSize() returns the label id of the
 * selected cell.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Image;

public final class ImageGridMenu implements Navigable {

    private ItemListener listener;
    private int[] labelIds;
    private Navigable[] subMenus;
    private int selectedIndex;
    private boolean active;
    /**
     * Picks the background frame for the highlighted cell: 2 after hasItem() sees Fire, 3 after
     * isEnabled() handles it.
     */
    private int pressState;
    private int totalHeight;
    private int totalWidth;
    private int rows;
    private int columns;
    private int cellWidth;
    private int cellHeight;
    private Image[] labelImages;
    private Image backImage;
    private Image lineImage;
    private Image separatorImage;

    public ImageGridMenu(int[] labelIds, int i) {
        subMenus = null;
        selectedIndex = 0;
        this.labelIds = labelIds;
        subMenus = new Navigable[labelIds.length];
        labelImages = new Image[labelIds.length];
        reset();
        cellHeight = backImage.getHeight();
        // backImage holds three frames side by side, so one cell is a third of its width;
        // paintItem() uses frame 0 for every cell and frame 1 or 2 for the selected one.
        cellWidth = backImage.getWidth() / 3;
        // Fewer than six labels use two columns; six or more use three.
        if(this.labelIds.length < 6) {
            columns = 2;
        } else {
            columns = 3;
        }
        // Rows are counted columns labels per row: 7 labels in 3 columns give 7 / 3 + 1 = 3 rows.
        rows = this.labelIds.length / columns + (this.labelIds.length % columns == 0 ? 0 : 1);
        totalWidth = columns * cellWidth;
        totalHeight = rows * cellHeight;
    }

    /**
     * Loads only the images still null, so it reloads after clearItems(); failures are swallowed
     * and leave the image null, and label paths of four characters or fewer are skipped.
     */
    public final void reset() {
        for(int i = 0; i < labelIds.length; i++) {
            if(labelImages[i] != null) {
                continue;
            }
            String s = UiResources.commands[labelIds[i]].getLongLabel();
            if(s != null && s.length() > 4) {
                try {
                    labelImages[i] = Image.createImage(s);
                } catch(Exception _ex) { }
            }
        }

        try {
            if(backImage == null) {
                backImage = Image.createImage("/bypic/cmdItem/g_back.png");
            }
            if(lineImage == null) {
                lineImage = Image.createImage("/bypic/cmdItem/g_line1.png");
            }
            if(separatorImage == null) {
                separatorImage = Image.createImage("/bypic/cmdItem/g_line2.png");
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
        return 0;
    }

    public final String getLabel2() {
        return null;
    }

    public final boolean setFocused(boolean flag) {
        active = flag;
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

    /**
     * Only Fire while active is claimed here; it sets the pressed state that paintItem() draws as
     * frame 2.
     */
    public final boolean hasItem(int i) {
        int action = WinduMIDlet.instance.canvas.getGameAction(i);
        if(active && action == 8) {
            pressState = 2;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when a key was consumed. Game action codes follow MIDP: 1 Up, 2 Left, 5 Right,
     * 6 Down, 8 Fire.
     */
    public final boolean isEnabled(int i) {
        int previous;
        int action;
        label0: {
            previous = selectedIndex;
            if(!active) {
                return false;
            }
            action = WinduMIDlet.instance.canvas.getGameAction(i);
            // number keys select a cell directly and act as fire
            switch(i) {
            case 49: // '1'
                selectedIndex = 0;
                action = 8;
                break;
            case 50: // '2'
                selectedIndex = 1;
                action = 8;
                break;
            case 51: // '3'
                selectedIndex = 2;
                action = 8;
                break;
            case 52: // '4'
                selectedIndex = 3;
                action = 8;
                break;
            case 53: // '5'
                selectedIndex = 4;
                action = 8;
                break;
            case 54: // '6'
                selectedIndex = 5;
                action = 8;
                break;
            case 55: // '7'
                selectedIndex = 6;
                action = 8;
                break;
            case 56: // '8'
                selectedIndex = 7;
                action = 8;
                break;
            case 57: // '9'
                selectedIndex = 8;
                action = 8;
                break;
            }
            // Catches a number key beyond the label count: with 4 labels, key '6' asks for index
            // 5, so the old index is restored and the key refused. Other keys leave selectedIndex
            // unchanged and pass.
            if(selectedIndex > labelIds.length - 1) {
                selectedIndex = previous;
                return false;
            }
            // Up and Down step by a whole row; from index 5 of 7 labels in 3 columns, Down gives 8
            // > 6, so the index is restored and the key refused.
            switch(action) {
            case 1: // '\001'
                selectedIndex -= columns;
                if(selectedIndex < 0) {
                    selectedIndex = previous;
                    return false;
                } else {
                    return true;
                }
            case 5: // '\005'
                // Right moves in reading order and wraps to the start of the next row; at the last
                // label it stays and refuses.
                selectedIndex++;
                if(selectedIndex > labelIds.length - 1) {
                    selectedIndex = labelIds.length - 1;
                    return false;
                }
                break;
            case 2: // '\002'
                selectedIndex--;
                if(selectedIndex < 0) {
                    selectedIndex = 0;
                    return false;
                } else {
                    return true;
                }
            case 6: // '\006'
                selectedIndex += columns;
                if(selectedIndex > labelIds.length - 1) {
                    selectedIndex = previous;
                    return false;
                } else {
                    return true;
                }
            case 8: // '\b'
                // A number key also arrives here as Fire, so a digit both selects and activates
                // its cell; setCallback() must have been called before.
                pressState = 3;
                listener.handleSelection(this);
                return true;
            default:
                // Any other action leaves the block and returns false.
                break label0;
            }
            return true;
        }
        return false;
    }

    public final void paintItem(TranslatedGraphics graphics, int i, boolean flag) {
        for(int row = 0; row < rows; row++) {
            for(int column = 0; column < columns; column++) {
                // Frame 0 of backImage fills every cell; the highlight is drawn over the selected
                // cell afterwards.
                ImageUtils.drawRegion(backImage, graphics, column * cellWidth, row * cellHeight, 0, 0, cellWidth, cellHeight);
            }
        }

        if(active) {
            int frame = 1;
            if(pressState == 2) {
                frame = 2;
            }

            // PicImage 1 normally, frame 2 after hasItem() saw fire; pressState 3 from isEnabled()
            // draws frame 1.
            ImageUtils.drawRegion(backImage, graphics, selectedIndex % columns * cellWidth, selectedIndex / columns * cellHeight, frame * cellWidth, 0, cellWidth, cellHeight);
        }

        graphics.setColor(0xefefef);
        graphics.drawRoundRect(-2, -2, totalWidth + 3, totalHeight + 2, 8, 8);
        graphics.drawRoundRect(-1, -1, totalWidth + 1, totalHeight, 6, 6);
        for(int row = 1; row < rows; row++) {
            // Horizontal divider along the bottom of each row except the last.
            ImageUtils.drawTiled(lineImage, graphics, 20, totalWidth - 10, 2, 0, 5, row * cellHeight - 1);
        }
        // vertical separators: top and bottom caps with the middle part tiled in 20px steps
        for(int column = 1; column < columns; column++) {
            Image image = separatorImage;
            int height = totalHeight - 10;
            int x = column * cellWidth - 1;
            // Without a divider image the vertical dividers are skipped.
            if(image != null) {
                int imageHeight = image.getHeight();
                // With a 40-pixel image, capHeight = 10; for totalHeight 120, height = 110 and
                // middle = 110 - 40 + 20 = 90, the space between the caps. Source rows from
                // capHeight + 20 go at the top, rows 0 to capHeight at the bottom.
                int capHeight = (imageHeight - 20) / 2;
                int middle = height - imageHeight + 20;
                ImageUtils.drawRegion(image, graphics, x, 5, 0, capHeight + 20, 2, capHeight);
                ImageUtils.drawRegion(image, graphics, x, height + 5 - capHeight, 0, 0, 2, capHeight);
                for(int j = 0; j * 20 < middle; j++) {
                    // The last 20-pixel piece would run into the bottom cap, so it is drawn flush
                    // against it; in the example, j = 4 lands at 85 instead of 95.
                    if((j + 1) * 20 > middle) {
                        ImageUtils.drawRegion(image, graphics, x, height + 5 - capHeight - 20, 0, capHeight, 2, 20);
                    } else {
                        ImageUtils.drawRegion(image, graphics, x, capHeight + 5 + j * 20, 0, capHeight, 2, 20);
                    }
                }
            }
        }

        // label images hold the normal state in the upper half and the selected state in the lower half
        for(int index = 0; index < labelImages.length; index++) {
            if(labelImages[index] == null) {
                continue;
            }
            // Centered in its cell, vertically by half the image height, since only one half is
            // drawn.
            int x = index % columns * cellWidth + (cellWidth - labelImages[index].getWidth()) / 2;
            int y = index / columns * cellHeight + (cellHeight - labelImages[index].getHeight() / 2) / 2;
            if(index == selectedIndex && active) {
                ImageUtils.drawRegion(labelImages[index], graphics, x, y, 0, labelImages[index].getHeight() / 2, labelImages[index].getWidth(), labelImages[index].getHeight() / 2);
            } else {
                ImageUtils.drawRegion(labelImages[index], graphics, x, y, 0, 0, labelImages[index].getWidth(), labelImages[index].getHeight() / 2);
            }
        }

    }

    /**
     * Drops all images; paintItem() needs reset() again before drawing.
     */
    public final void clearItems() {
        for(int i = 0; i < labelIds.length; i++) {
            labelImages[i] = null;
        }

        backImage = null;
        lineImage = null;
        separatorImage = null;
    }

    public final void setCallback(ItemListener listener) {
        this.listener = listener;
    }
}
