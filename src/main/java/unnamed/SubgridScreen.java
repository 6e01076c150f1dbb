/*
 * Displays a grid of icons, at most 3×3 visible, each opening a titled web address and able to be
 * added to or removed from the favourites held in `dataStore`. Data comes either from an entry of
 * "subgset.rul" parsed as JSON or from a ready `ItemList`. `loadData`, `setPosition` and `update`
 * each raise their own group of `dirtyFlags` bits, and `paint` draws nothing until all three have
 * run, while `dismiss` clears the image bits again. Key handling moves `cursor`, records a scroll
 * offset through `clampScroll`, and asks the screen manager for a repaint. The favourite commands
 * share the label format of a title followed by its "http:" address.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class SubgridScreen implements Screen {

    private int rowCount;
    private int columnCount;
    private int cursor;
    private int rowHeight;
    private int columnWidth;
    private int areaWidth;
    private int areaHeight;
    private Image[] images;
    private Image selectorImage;
    private String[] imagePaths;
    private int[] imageIndexes;
    private int[] imageFrames;
    private int iconWidth;
    private int iconHeight;
    private String[] labels;
    /**
     * Entry number within "subgset.rul". It is 0 when data is passed in directly.
     */
    private int resourceIndex;
    /**
     * Id handed out by the screen manager. It is returned as this screen's type and tags its menu
     * entries.
     */
    private byte screenId;
    // 0x00f: data loaded, 0x0f0: laid out, 0xf00: images loaded
    private int dirtyFlags;
    private boolean selecting;
    /**
     * Time accumulated from `paint`'s `deltaTime`. Past 150 it triggers a redraw of only the
     * selector.
     */
    private int idleTimer;
    private boolean redrawPending;
    /**
     * Top of the visible band used by `clampScroll`, in grid coordinates.
     */
    private int scrollBase;
    private int viewportHeight;
    private int scrollOffset;

    /**
     * Any read or parse failure is swallowed. `dirtyFlags` then lacks the data bits, so the screen
     * never paints.
     */
    public SubgridScreen(int resourceIndex) {
        this.resourceIndex = resourceIndex;
        this.screenId = WinduMIDlet.instance.screenManager.nextId();
        try {
            StringTable st = new StringTable("subgset.rul");
            Json json = new JsonParser(st.getString(this.resourceIndex)).parse();
            ItemList tokens = json.nextToken();
            this.loadData(tokens);
        } catch (Exception e) {
        }
    }

    public SubgridScreen(ItemList data) {
        this.resourceIndex = 0;
        this.screenId = WinduMIDlet.instance.screenManager.nextId();
        this.loadData(data);
    }

    /**
     * Expected item order: 0 image paths, 1 image number per cell, 2 frame x offset per cell, 3
     * icon width, 4 icon height, 5 labels. A cell's entries share the same position in lists 1, 2
     * and 5.
     */
    private void loadData(ItemList data) {
        try {
            ItemList paths = data.getSubList(0);
            this.imagePaths = new String[paths.count];
            this.images = new Image[this.imagePaths.length];
            int i;
            for (i = 0; i < this.imagePaths.length; i++) {
                this.imagePaths[i] = paths.getItemName(i);
            }
            ItemList indexes = data.getSubList(1);
            this.imageIndexes = new int[indexes.count];
            for (i = 0; i < this.imageIndexes.length; i++) {
                this.imageIndexes[i] = indexes.getItemValue(i);
            }
            ItemList frames = data.getSubList(2);
            this.imageFrames = new int[frames.count];
            for (i = 0; i < this.imageFrames.length; i++) {
                this.imageFrames[i] = frames.getItemValue(i);
            }
            this.iconWidth = data.getItemValue(3);
            this.iconHeight = data.getItemValue(4);
            ItemList labelList = data.getSubList(5);
            this.labels = new String[labelList.count];
            for (i = 0; i < this.labels.length; i++) {
                this.labels[i] = labelList.getItemName(i);
            }
            // The data bits are raised only when parsing completes.
            this.dirtyFlags |= 15;
        } catch (Exception e) {
            // With no cell indexes, `onKeyUp` ignores every key.
            this.imageIndexes = null;
            e.printStackTrace();
        }
    }


    public final void reset() {
        this.dismiss();

    }

    public final String[] getOptions() {
        return null;
    }

    public final String getTitle() {
        return "subgrid";

    }

    public final byte getType() {
        return this.screenId;
    }

    public final String getText(boolean someFlag, String someString) {
        return null;
    }

    public final boolean onKey(int keyCode) {
        return false;
    }

    /**
     * Key codes equal to `frameWidth` or `frameHeight` fire the first or second command bar
     * action. All other keys are left to the caller.
     */
    public final boolean onKeyDown(int keyCode) {
        if (keyCode == WinduMIDlet.instance.frameWidth) {
            WinduMIDlet.instance.commandBar.activateFirst();
            return true;
        } else if (keyCode == WinduMIDlet.instance.frameHeight) {
            WinduMIDlet.instance.commandBar.activateSecond();
            return true;
        } else {
            return false;
        }
    }

    public final boolean onKeyUp(int keyCode) {
        if (this.imageIndexes == null) {
            return false;
        } else {
            boolean moved = false;
            boolean handled = false;
            switch (((Canvas)WinduMIDlet.instance.screenManager).getGameAction(keyCode)) {
                case Canvas.UP:
                    // Up is allowed only below the first row. With 3 columns, cursor 4 moves to 1,
                    // while cursor 2 stays.
                    if (this.cursor >= this.columnCount) {
                        this.cursor -= this.columnCount;
                        clampScroll();
                        moved = true;
                        handled = true;
                    }
                    break;
                case Canvas.DOWN:
                    // Down is allowed only when a cell exists directly below. With 7 cells and 3
                    // columns, cursor 3 moves to 6, but cursor 4 stays because 4 is not less than
                    // 4.
                    if (this.cursor < this.imageIndexes.length - this.columnCount) {
                        this.cursor += this.columnCount;
                        moved = true;
                        handled = true;
                        clampScroll();
                    }
                    break;
                case Canvas.LEFT:
                    if (this.cursor > 0) {
                        this.cursor--;
                        clampScroll();
                        moved = true;
                        handled = true;
                    }
                    break;
                case Canvas.RIGHT:
                    if (this.cursor < this.imageIndexes.length - 1) {
                        this.cursor++;
                        clampScroll();
                        moved = true;
                        handled = true;
                    }
                    break;
                case Canvas.FIRE:
                    // label holds the title followed by its "http:" address
                    WinduMIDlet.instance.openPage(this.labels[this.cursor].substring(0, this.labels[this.cursor].indexOf("http:")), this.labels[this.cursor].substring(this.labels[this.cursor].indexOf("http:")), 0);
                    moved = true;
                    handled = true;
            }

            if (moved) {
                this.redrawPending = true;
                // Setting `idleTimer` past 150 makes the first paint after the full redraw also
                // redraw the selector at once.
                this.idleTimer = 300;
                WinduMIDlet.instance.screenManager.repaintNow();
                // The command bar is refreshed for whichever screen is current, so the favourite
                // entries follow the new cursor.
                WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
            }

            return handled;
        }
    }

    public final void dismiss() {
        // -3841 is ~0xf00, so only the images-loaded bits are cleared and the images are released.
        // `update` must run again before the next paint.
        this.dirtyFlags &= -3841;
        if (this.imagePaths != null) {
            for (int i = 0; i < this.imagePaths.length; ++i) {
                this.images[i] = null;
            }
        }

    }

    public final void paint(TranslatedGraphics tg, int deltaTime, boolean forceRedraw) {
        // draw only once data, layout and images are all ready
        if ((this.dirtyFlags & 4095) != 4095) {
            return;
        }

        // A forced redraw or a pending key move repaints the whole grid. Otherwise the selector
        // alone is redrawn once more than 150 units have built up.
        this.idleTimer += deltaTime;
        if (forceRedraw) {
            this.redrawPending = true;
        }

        if (this.redrawPending) {
            this.redrawPending = false;
            this.paintGrid(tg);
        } else if (this.idleTimer > 150) {
            this.idleTimer = 0;
            if (this.selecting) {
                this.paintSelector(tg);
            }
        }

    }

    private void paintSelector(TranslatedGraphics graphics) {
        // The icon is centred horizontally in its column. Cursor 4 with 3 columns of width 58 and
        // icon width 30 gives x = 14 + 58 = 72.
        int selectorX = (this.columnWidth - this.iconWidth) / 2 + this.cursor % this.columnCount * this.columnWidth;
        int selectorY = this.rowY(this.cursor);
        if (this.images[this.imageIndexes[this.cursor]] != null) {
            // The cell's frame value is the x offset of its icon inside the shared image.
            ImageUtil.drawRegion(this.images[this.imageIndexes[this.cursor]], graphics, selectorX + 1, selectorY + 1, this.imageFrames[this.cursor], 0, this.iconWidth, this.iconHeight);
        }

        if (this.selecting) {
            // Anchor 20 is TOP|LEFT. The selector image sits 5 pixels up and left of the icon.
            graphics.drawImage(this.selectorImage, selectorX - 5, selectorY - 5, 20);
        }

    }

    /**
     * Gives the icon's top for a cell. With rowHeight 65 and iconHeight 30, index 4 in 3 columns
     * is row 1: 17 + 65 = 82.
     */
    private int rowY(int index) {
        int localRow = index / this.columnCount;
        return (this.rowHeight - this.iconHeight) / 2 + localRow * this.rowHeight;
    }

    private void paintGrid(TranslatedGraphics graphics) {
        graphics.setColor(2565927);
        graphics.fillRect(0, 0, this.areaWidth, this.areaHeight);

        // Drawing stops at the first icon whose top lies more than half an icon height above the
        // bottom edge, so later cells are not drawn.
        for (int i = 0; i < this.imageIndexes.length; ++i) {
            int testX = (this.columnWidth - this.iconWidth) / 2 + i % this.columnCount * this.columnWidth;
            int testY = this.rowY(i);

            if (testY > this.areaHeight - this.iconHeight / 2) {
                break;
            }

            if (this.images[this.imageIndexes[i]] != null) {
                ImageUtil.drawRegion(this.images[this.imageIndexes[i]], graphics, testX, testY, this.imageFrames[i], 0, this.iconWidth, this.iconHeight);
            }
        }

        if (this.selecting) {
            this.paintSelector(graphics);
        }

    }

    public final boolean setVisible(boolean selecting) {
        this.selecting = selecting;
        if (this.selecting) {
            this.clampScroll();
        }

        return true;
    }

    public final void setPosition(int width, int height) {
        this.areaHeight = height;
        this.areaWidth = width;
        // Columns and rows are sized from the icon height plus 10, capped at 3. Width 176 with
        // height 30 gives 4, capped to 3, with columns 58 wide. Height 200 gives 197/40 = 4,
        // capped to 3, with rows 197/3 = 65 high.
        this.columnCount = this.areaWidth / (this.iconHeight + 10);
        if (this.columnCount > 3) {
            this.columnCount = 3;
        }

        this.columnWidth = this.areaWidth / this.columnCount;
        this.rowCount = (this.areaHeight - 3) / (this.iconHeight + 10);
        if (this.rowCount > 3) {
            this.rowCount = 3;
        }

        this.rowHeight = (this.areaHeight - 3) / this.rowCount;
        this.dirtyFlags |= 240;
    }

    /**
     * Loads only the image slots that are empty. `selectorImage` is loaded once and kept.
     */
    public final void update() {
        try {
            int i;
            if (this.imagePaths != null) {
                for (i = 0; i < this.imagePaths.length; ++i) {
                    // Loads only the empty slots. A slot that fails to load stays null and the
                    // loop goes on.
                    if (this.images[i] == null) {
                        try {
                            this.images[i] = Image.createImage(this.imagePaths[i]);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            if (this.selectorImage == null) {
                this.selectorImage = Image.createImage("/bypic/sel.png");
            }
        } catch (Exception e) {
        }

        // The images-loaded bits are raised even when some loads failed. Empty slots are then just
        // skipped when drawing.
        this.dirtyFlags |= 3840;
    }

    public final void setState(byte state) {
    }

    /**
     * The menu gets entry 44 when the cursor's title is already among the first `localCount`
     * favourite keys, otherwise entry 43. `addCommand2` acts on these same two commands.
     */
    public final void setCallback(OptionNode menu) {
        if (this.selecting) {
            FavoriteHistory local = WinduMIDlet.instance.dataStore;
            String labelName = this.labels[this.cursor].substring(0, this.labels[this.cursor].indexOf("http:"));
            boolean inLocal = false;
            if (local.keys != null && labelName != null) {
                for (int i = 0; i < local.localCount; i++) {
                    if (labelName.equals((String) local.keys.elementAt(i))) {
                        inLocal = true;
                        break;
                    }
                }
            }

            if (inLocal) {
                menu.addChild(44, this.screenId);
            } else {
                menu.addChild(43, this.screenId);
            }
        }
    }

    public final void addCommand2(Command command, byte screenType) {
        int indx = this.labels[this.cursor].indexOf("http:");
        if (command == UiResources.menuCommands[43]) {
            FavoriteHistory history = WinduMIDlet.instance.dataStore;
            String name = this.labels[this.cursor].substring(0, indx);
            String url = this.labels[this.cursor].substring(indx);
            // insert after the first entry, dropping the last one once full
            history.keys.insertElementAt(name, 1);
            history.urls.insertElementAt(url, 1);
            // Up to 9 entries the count grows. After that, the element pushed to index
            // `localCount` is dropped, so the count stays at 9.
            if (history.localCount < 9) {
                history.localCount++;
            } else {
                history.keys.removeElementAt(history.localCount);
                history.urls.removeElementAt(history.localCount);
            }
            history.save();
        } else if (command == UiResources.menuCommands[44]) {
            // Removal matches by the title only, the same text that `setCallback` compared.
            WinduMIDlet.instance.dataStore.removeEntry(this.labels[this.cursor].substring(0, indx));
        }

        WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
    }

    public final void draw(TranslatedGraphics tg) {
        this.paintGrid(tg);
    }

    /**
     * If another screen is current, this screen is pushed first. Once current, it loads its
     * images, takes over the command bar listener and shows the screen manager.
     */
    public final void refresh() {
        if (WinduMIDlet.instance.screenManager.currentScreenType != this.screenId) {
            WinduMIDlet.instance.screenManager.pushScreen(this);
        } else {
            this.update();
            WinduMIDlet.instance.commandBar.showMessageWithType("", this.screenId);
            WinduMIDlet.instance.commandBar.showMessageAt(103, "", 2);
            WinduMIDlet.instance.commandBar.listener = this;
            WinduMIDlet.instance.showDisplayable(WinduMIDlet.instance.screenManager);
        }

    }

    public final boolean isFinished() {
        return false;
    }

    public final void release() {
    }

    public final void setScrollLimit(int base, int height) {
        this.scrollBase = 0;
        // `viewportHeight` is the visible band height that `clampScroll` compares the cursor row
        // with.
        this.viewportHeight = height;
    }

    /**
     * The offset is returned once and reset, so each scroll request is consumed a single time.
     */
    public final int takeScrollOffset() {
        int off = this.scrollOffset;
        this.scrollOffset = 0;
        return off;
    }

    // records how far the view must scroll to keep the cursor row visible
    private void clampScroll() {
        // A negative offset scrolls up and a positive one scrolls down. With scrollBase 0 and
        // viewport 100, a cursor row at 82 ending at 147 gives an offset of 47. A fully visible
        // row leaves the pending offset unchanged.
        int cursorTop = rowY(this.cursor);
        if (cursorTop < this.scrollBase) {
            this.scrollOffset = cursorTop - this.scrollBase;
        } else {
            int cursorBottom = cursorTop + this.rowHeight;
            if (cursorBottom > this.scrollBase + this.viewportHeight) {
                this.scrollOffset = cursorBottom - (this.scrollBase + this.viewportHeight);
            }
        }
    }
}
