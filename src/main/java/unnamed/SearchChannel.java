/*
 * Runs a book-search screen made of a keyword field with a search button, a wrapping list of
 * hot-word or history entries, and a two-by-three grid of topic buttons. Every focusable part is a
 * row: row 0 is the field, row 1 the button, rows 2 onward the entries, and the last six rows the
 * topic buttons. layoutItems stores an x,y pair per row in layoutPositions, and the key handlers
 * move focusIndex across those rows, changing scrollOffset and re-running the layout to scroll.
 * paint draws only from the stored positions, and setPosition computes the first layout. A search
 * enqueues a PageLoader, and onLoadComplete ends the loading state and then pushes a result page
 * or shows a dialog.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 搜书频道
 */
public final class SearchChannel implements Channel, ComponentListener, Screen, CommandListener {
    /**
     * Screen id taken from screenManager.nextId(); it is compared with currentScreenType to tell
     * whether this screen is on top.
     */
    private byte channelType;
    private ScaledImage searchIcon;
    private OptionItem searchButton;
    private OptionItem[] tabButtons;
    private String tabUrls[];
    private int width;
    private int height;
    /**
     * One row per entry holding {label, url, type}; FIRE reads type 1 as a keyword search on the
     * label, 2 as a listing fetched from the url and 3 as a page to open, so each entry needs all
     * three fields.
     */
    private String searchItems[][];
    /**
     * One {x, y} pair per row, indexed the same way as focusIndex; every y already includes
     * scrollOffset.
     */
    private int layoutPositions[][];
    /**
     * Ends up as 2 + number of entries + 6, the number of focusable rows.
     */
    private int rowCount = 0;
    private Font font = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex];
    /**
     * Width of 'a', used as the gap between two entries on the same line.
     */
    private int charWidth;
    private int focusIndex = 0;
    /**
     * Created on the first FIRE on row 0 and reused afterwards, so it keeps its text between
     * openings.
     */
    private TextBox keywordBox = null;
    private String keywordHint = "请输入关键字";
    private String keyword;
    /**
     * URL-encoded form of the keyword, used in the query and handed to the result page.
     */
    private String searchKeyword;
    /**
     * Counts paints while the field has focus; tick / 8 picks the cursor frame, and the reset
     * after 15 makes ticks 0 to 7 show "|" and ticks 8 to 15 show a blank.
     */
    private int cursorTick = 0;
    private String cursorFrames[] = {"|", " "};
    /**
     * Set by key handling, font changes and scroll animation; paint clears it and repaints the
     * whole area only when it is set.
     */
    private boolean needRedraw = true;
    private boolean active = false;
    private ProgressBar scrollBar;
    private int contentHeight = 0;
    /**
     * Added to every y in layoutItems; DOWN lowers it and UP raises it.
     */
    private int scrollOffset = 0;
    /**
     * Content height beyond the visible height, or 0 when everything fits; DOWN on the last rows
     * only scrolls when this is positive.
     */
    private int overflow = 0;
    // 0x0F0F0F0F 表示当前没有按下的键
    private int pendingKey = 0x0F0F0F0F;
    /**
     * Reused drawing wrapper that child buttons paint into, translated to each child's position so
     * that g itself is never translated.
     */
    private TranslatedGraphics backBuffer;
    private PageLoader loadingTask;
    /**
     * While true, every key handler returns true at once, and the first menu command cancels
     * loadingTask.
     */
    private boolean loading = false;

    /**
     * Builds the widgets and counts rows before sizing layoutPositions, so the array length
     * matches every row that focusIndex can reach.
     */
    public SearchChannel() {
        charWidth = font.charWidth('a');
        channelType = WinduMIDlet.instance.screenManager.nextId();
        searchIcon = WinduMIDlet.instance.resourceCache.loadScaled("/bypic/sl.png", 0, 0, null);

        this.searchButton = new OptionItem("搜索", 0, 57, 26, 3);
        this.searchButton.listener = this;
        // The keyword field and the search button take the first two rows.
        rowCount += 2;

        // Hot words must load first, because loadHistory subtracts their count when history
        // replaces them.
        loadHotwords();
        loadHistory();

        this.tabButtons = new OptionItem[6];
        tabUrls = new String[tabButtons.length];
        this.tabButtons[0] = new OptionItem("热门推荐", 0, 60, 19, 4);
        tabUrls[0] = "http://topic.ebookhub.example/3262.bcs?channel=tuijian";
        this.tabButtons[1] = new OptionItem("全本图书", 60, 60, 19, 4);
        tabUrls[1] = "http://topic.ebookhub.example/3266.bcs?channel=tushu";
        this.tabButtons[2] = new OptionItem("百友热评", 120, 60, 19, 4);
        tabUrls[2] = "http://topic.ebookhub.example/3584.bcs?channel=reping";
        this.tabButtons[3] = new OptionItem("今日新书", 180, 60, 19, 4);
        tabUrls[3] = "http://topic.ebookhub.example/3263.bcs?channel=xinshu";
        this.tabButtons[4] = new OptionItem("本周人气", 240, 60, 19, 4);
        tabUrls[4] = "http://topic.ebookhub.example/3264.bcs?channel=renqi";
        this.tabButtons[5] = new OptionItem("本月点击", 300, 60, 19, 4);
        tabUrls[5] = "http://topic.ebookhub.example/3265.bcs?channel=dianji";

        for (int i = 0; i < this.tabButtons.length; ++i) {
            this.tabButtons[i].listener = this;
        }
        this.rowCount += this.tabButtons.length;
        // Positions stay zero until setPosition calls layoutItems.
        layoutPositions = new int[rowCount][2];
    }

    /**
     * Parses the first string of the table as a JSON object whose "hotwords" list gives each
     * entry's name, url and type. Any exception is swallowed, and if it happens before the array
     * is made, searchItems stays null and rowCount is unchanged.
     */
    private void loadHotwords() {
        String record = new StringTable("wbookset.rul").getString(0);
        JsonParser p = new JsonParser(record);
        StringBuffer sb = new StringBuffer();
        try {
            JsonMap jm = p.parse().asObject();
            int ver = jm.getInt("ver");
            ItemList items = jm.getItem("hotwords");
            rowCount += items.count;
            this.searchItems = new String[items.count][3];
            for (int i = 0; i < items.count; ++i) {
                jm = items.getItemData(i);
                this.searchItems[i][0] = jm.getString("name");
                this.searchItems[i][1] = jm.getString("url");
                // The type is stored as a decimal string so these rows match history rows, which
                // are all strings; FIRE parses it back with Integer.parseInt.
                this.searchItems[i][2] = "" + jm.getInt("type");
            }
        } catch (Exception e) {
        }
    }

    /**
     * A stored history record replaces the hot words completely: the record is split on tabs into
     * entries and each entry on '*' into its fields.
     */
    private void loadHistory() {
        String h = Storage.readRecord("wbk", 1);
        if (h != null) {
            String vars[] = Storage.split(h, '\t');
            // Adjusts the row count by the difference. For example, with 5 hot words and 3 history
            // entries, rowCount goes from 2 + 5 to 7 + (3 - 5) = 5.
            rowCount += vars.length - (this.searchItems != null ? this.searchItems.length : 0);
            this.searchItems = new String[vars.length][3];
            for (int i = 0; i < vars.length; ++i) {
                this.searchItems[i] = Storage.split(vars[i], '*');
            }
        }
    }

    /**
     * Always returns true. The command bar is refreshed only when visibility actually changes.
     */
    public final boolean setVisible(boolean visible) {
        if (this.active != visible) {
            this.active = visible;
            WinduMIDlet.instance.commandBar.listener.setState(
                WinduMIDlet.instance.screenManager.currentScreen().getType());
        }
        // The search button scrolls its label only while it has focus and the screen is active.
        if (this.focusIndex == 1) {
            this.searchButton.setScrollable(this.active);
        }
        return true;
    }

    /**
     * Releases the icon and button images. It loops over exactly 6 slots because the constructor
     * always makes six tab buttons.
     */
    public final void reset() {
        WinduMIDlet.instance.resourceCache.unload(searchIcon);
        searchIcon = null;
        if (this.searchButton != null) {
            this.searchButton.releaseIcon();
            this.searchButton = null;
        }
        for (int i = 0; i < 6; ++i) {
            if (this.tabButtons[i] != null) {
                this.tabButtons[i].releaseIcon();
                this.tabButtons[i] = null;
            }
        }
        if (this.scrollBar != null) {
            this.scrollBar = null;
        }
    }

    public final String[] getOptions() {
        return null;
    }

    public final String getTitle() {
        return "搜书频道";
    }

    public final byte getType() {
        return channelType;
    }

    public final String getText(boolean end, String title) {
        return null;
    }

    /**
     * Swallows every key while a search is loading. Otherwise it only marks a redraw and lets the
     * caller carry on.
     */
    public final boolean onKey(int keyCode) {
        if (loading) {
            return true;
        }
        if (active) {
            needRedraw = true;
            return false;
        }
        return false;
    }

    /**
     * Remembers the pressed key so that onKeyUp acts only on the release of that same key. Each
     * button is offered the key in turn, and the chain stops at the first one that consumes it.
     */
    public final boolean onKeyDown(int keyCode) {
        pendingKey = keyCode;
        if (loading) {
            return true;
        }
        if (active) {
            needRedraw = true;
            if (!this.searchButton.consumesKey(keyCode) && !this.tabButtons[0].consumesKey(keyCode)
                    && !this.tabButtons[1].consumesKey(keyCode) && !this.tabButtons[2].consumesKey(keyCode)
                    && !this.tabButtons[3].consumesKey(keyCode) && !this.tabButtons[4].consumesKey(keyCode)) {
                this.tabButtons[5].consumesKey(keyCode);
            }
            return false;
        }
        return false;
    }

    /**
     * Actions run on key release. A release that does not match pendingKey is ignored, and the
     * sentinel is restored before any further checks.
     */
    public final boolean onKeyUp(int keyCode) {
        if (pendingKey != keyCode) {
            return false;
        }
        pendingKey = 0x0F0F0F0F;
        if (loading) {
            return true;
        }
        if (active) {
            needRedraw = true;
            // The buttons get the first chance at the key; the game-action navigation below runs
            // only when none of them handles it.
            if (this.searchButton.handleKey(keyCode)) {
                return false;
            }
            if (this.tabButtons[0].handleKey(keyCode)) {
                return false;
            }
            if (this.tabButtons[1].handleKey(keyCode)) {
                return false;
            }
            if (this.tabButtons[2].handleKey(keyCode)) {
                return false;
            }
            if (this.tabButtons[3].handleKey(keyCode)) {
                return false;
            }
            if (this.tabButtons[4].handleKey(keyCode)) {
                return false;
            }
            if (this.tabButtons[5].handleKey(keyCode)) {
                return false;
            }

            int gameAction = ((Canvas) WinduMIDlet.instance.screenManager).getGameAction(keyCode);
            switch (gameAction) {
            case Canvas.UP:
                if (focusIndex == 0) {
                    break;
                }
                if (focusIndex == 1) {
                    searchButton.setScrollable(false);
                } else if (focusIndex >= 2 + searchItems.length) {
                    tabButtons[focusIndex - searchItems.length - 2].setScrollable(false);
                }
                // Walks back until the y changes, which lands on the last row of the previous
                // visual line. If the walk reaches row 0, the result falls back to simply index -
                // 1.
                int r;
                int index = focusIndex;
                if (focusIndex > 0) {
                    r = layoutPositions[index][1];
                    do {
                        --focusIndex;
                        if (focusIndex <= 0) {
                            focusIndex = index - 1;
                            break;
                        }
                    } while (r == layoutPositions[focusIndex][1] && focusIndex > 0);
                    // The new row is above the top of the view. For rows 0 and 1, the scroll puts
                    // y at exactly 2: y = -10 adds 12, and the new offset + 2 equals 2. Other rows
                    // scroll by one line. If the row is still hidden after that, focus returns to
                    // where it started.
                    if (layoutPositions[focusIndex][1] < 0) {
                        if (focusIndex <= 1) {
                            scrollOffset += 2 - layoutPositions[focusIndex][1];
                        } else {
                            scrollOffset += font.getHeight() + WinduMIDlet.instance.config.lineGap;
                        }
                        layoutItems(scrollOffset);
                        if (layoutPositions[focusIndex][1] < 0) {
                            focusIndex = index;
                        }
                    } else {
                        layoutItems(scrollOffset);
                    }
                }
                if (focusIndex == 1) {
                    searchButton.setScrollable(true);
                } else if (focusIndex >= 2 + searchItems.length) {
                    tabButtons[focusIndex - searchItems.length - 2].setScrollable(true);
                }
                return true;
            // LEFT and RIGHT move one row at a time, clamped to 0 and rowCount - 1, and never
            // scroll.
            case Canvas.LEFT:
                if (this.focusIndex == 1) {
                    this.searchButton.setScrollable(false);
                } else if (this.focusIndex >= 2 + this.searchItems.length) {
                    this.tabButtons[this.focusIndex - this.searchItems.length - 2].setScrollable(false);
                }
                --this.focusIndex;
                if (this.focusIndex < 0) {
                    this.focusIndex = 0;
                }
                if (this.focusIndex == 1) {
                    this.searchButton.setScrollable(true);
                } else if (this.focusIndex >= 2 + this.searchItems.length) {
                    this.tabButtons[this.focusIndex - this.searchItems.length - 2].setScrollable(true);
                }
                return true;
            case Canvas.RIGHT:
                if (focusIndex == 1) {
                    searchButton.setScrollable(false);
                } else if (focusIndex >= 2 + searchItems.length) {
                    tabButtons[focusIndex - searchItems.length - 2].setScrollable(false);
                }
                focusIndex++;
                if (focusIndex > rowCount - 1) {
                    focusIndex = rowCount - 1;
                }
                if (focusIndex == 1) {
                    searchButton.setScrollable(true);
                } else if (focusIndex >= 2 + searchItems.length) {
                    tabButtons[focusIndex - searchItems.length - 2].setScrollable(true);
                }
                return true;
            case Canvas.DOWN:
                // The last three rows are the second line of topic buttons. Here focus moves only
                // if the content overflows and that line's bottom plus two line heights passes the
                // view; scrollOffset then drops by exactly that excess. Otherwise the key is not
                // handled.
                if (focusIndex >= rowCount - 3) {
                    if (overflow > 0) {
                        if (layoutPositions[focusIndex][1] + tabButtons[0].height + 2 * (font.getHeight() + 
                            WinduMIDlet.instance.config.lineGap) > height) {

                            scrollOffset -= layoutPositions[focusIndex][1] + tabButtons[0].height + 
                                2 *(font.getHeight() + WinduMIDlet.instance.config.lineGap) - height;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (focusIndex == 1) {
                    searchButton.setScrollable(false);
                } else if (focusIndex >= 2 + searchItems.length) {
                    tabButtons[focusIndex - searchItems.length - 2].setScrollable(false);
                }
                int tmp = focusIndex;
                if (focusIndex >= 0) {
                    index = layoutPositions[focusIndex][1];
                    // Walks forward until the y changes, which gives the first row of the next
                    // line. Reaching row rowCount - 1 restores the starting row.
                    do {
                        ++focusIndex;
                        if (focusIndex >= rowCount - 1) {
                            focusIndex = tmp;
                            break;
                        }
                    } while (index == layoutPositions[focusIndex][1] && focusIndex < rowCount - 1);
                    // The new row's line ends below the view, so the screen scrolls up one line.
                    // If the row still does not fit, focus goes back to the starting row.
                    if (layoutPositions[focusIndex][1] + font.getHeight() + WinduMIDlet.instance.config.lineGap > height) {
                        scrollOffset -= font.getHeight() + WinduMIDlet.instance.config.lineGap;
                        layoutItems(scrollOffset);
                        if (layoutPositions[focusIndex][1] + font.getHeight() + WinduMIDlet.instance.config.lineGap > height) {
                            focusIndex = tmp;
                        }
                    } else {
                        this.layoutItems(this.scrollOffset);
                    }
                }
                if (focusIndex == 1) {
                    searchButton.setScrollable(true);
                } else if (focusIndex >= 2 + searchItems.length) {
                    tabButtons[focusIndex - searchItems.length - 2].setScrollable(true);
                }
                return true;
            case Canvas.FIRE:
                if (focusIndex == 0) {
                    if (keywordBox == null) {
                        // A 20-character box that accepts any input; its OK and Cancel commands
                        // are handled in commandAction.
                        keywordBox = new TextBox("关键字", null, 20, TextField.ANY);
                        keywordBox.addCommand(new Command("确定", Command.OK, 1));
                        keywordBox.addCommand(new Command("取消", Command.CANCEL, 1));
                        keywordBox.setCommandListener(this);
                    }
                    WinduMIDlet.instance.showDisplayable(keywordBox);
                    return true;
                } else if (focusIndex > 1 && focusIndex - 2 < searchItems.length) {
                    if (Integer.parseInt(searchItems[focusIndex - 2][2]) == 3) {
                        WinduMIDlet.instance.openPage(searchItems[focusIndex - 2][0], searchItems[focusIndex - 2][1], 0);
                    } else if (Integer.parseInt(searchItems[focusIndex - 2][2]) == 2) {
                        startSearch(searchItems[focusIndex - 2][1], 2, true);
                    } else if (Integer.parseInt(searchItems[focusIndex - 2][2]) == 1) {
                        searchKeyword = Storage.urlEncode(searchItems[focusIndex - 2][0]);
                        startSearch("http://book.ebookhub.example:8080/api/search.j?key=" + 
                            searchKeyword + "&page=" + 1, 1, true);
                    }
                    return true;
                }
                // FIRE on the search button arrives here unhandled because the button has already
                // had the key through handleKey.
                break;
            }
            return false;
        }
        return false;
    }

    public final void dismiss() {
    }

    /**
     * Delegates to whichever screen is currently on top, which is not necessarily this one.
     */
    public final void draw(TranslatedGraphics g) {
        WinduMIDlet.instance.screenManager.currentScreen().draw(g);
    }

    public final void paint(TranslatedGraphics g, int state, boolean redrawAll) {
        if (redrawAll) {
            needRedraw = true;
        }
        // The font index in the config can change between paints, so a new font triggers a new
        // charWidth and a new layout before anything is drawn.
        if (this.font != UiResources.fontTable[WinduMIDlet.instance.config.fontIndex]) {
            this.font = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex];
            this.charWidth = this.font.charWidth('a');
            layoutItems(scrollOffset);
            needRedraw = true;
        }
        // Everything below runs only when needRedraw is set, which is a full repaint of
        // background, field, buttons and entries.
        g.setClip(0, 0, this.width, this.height);
        if (this.needRedraw) {
            this.needRedraw = false;
            g.setColor(0x272727);
            g.fillRect(0, 0, this.width, this.height);
            // Draws the field from the top half of the icon image (source y 0). The focused state
            // further down uses the bottom half, at source y equal to half the image height.
            ImageUtil.tileHorizontal(this.searchIcon.image, g, 20, 
                    this.width - 20 - this.searchButton.width - 2, 
                    this.searchIcon.image.getHeight() / 2, 0,
                    this.layoutPositions[0][0], this.layoutPositions[0][1]);

            g.setColor(0xCCCCCC);
            g.setFont(this.font);
            // When the active screen has the field focused, the text is drawn by the per-frame
            // code further down together with the cursor. Here it is clipped to the field
            // interior, which ends 10 pixels before the button's x.
            if (this.focusIndex != 0 || !this.active) {
                g.setClip(this.layoutPositions[0][0] + 4, this.layoutPositions[0][1] + (this.searchIcon.image.getHeight() / 2 - this.font.getHeight()) / 2 - 1,
                    this.layoutPositions[1][0] - this.layoutPositions[0][0] - 8 - 2, this.font.getHeight() + 2);
                if (this.keyword != null && this.keyword.length() > 0) {
                    // 0x0014 is Graphics.TOP | Graphics.LEFT.
                    g.drawString(this.keyword, this.layoutPositions[0][0] + 4, 
                        this.layoutPositions[0][1] + (this.searchIcon.image.getHeight() / 2 - this.font.getHeight()) / 2, 0x0014);
                } else {
                    g.setColor(0x999999);
                    g.drawString(this.keywordHint, this.layoutPositions[0][0] + 4, 
                        this.layoutPositions[0][1] + (this.searchIcon.image.getHeight() / 2 - this.font.getHeight()) / 2, 0x0014);
                }
                g.setClip(0, 0, this.width, this.height);
            }

            if (backBuffer == null) {
                backBuffer = new TranslatedGraphics(g);
            } else {
                backBuffer.copyFrom(g);
            }
            backBuffer.translate(layoutPositions[1][0], layoutPositions[1][1]);
            searchButton.paint(backBuffer, state, redrawAll);
            for (int i = 0; i < 6; ++i) {
                backBuffer.translate(layoutPositions[2 + searchItems.length + i][0], layoutPositions[2 + searchItems.length + i][1]);
                this.tabButtons[i].paint(backBuffer, state, redrawAll);
            }
            
            g.setFont(UiResources.fontTable[WinduMIDlet.instance.config.fontIndex]);
            g.setColor(0x999999);
            // Unfocused entries are drawn in grey and underlined. The focused entry is redrawn
            // after the loop in yellow, shifted by one pixel.
            for (int i = 0; i < this.searchItems.length; ++i) {
                if (i + 2 != focusIndex || !active) {
                    g.drawString(this.searchItems[i][0], layoutPositions[i + 2][0], layoutPositions[i + 2][1], 20);
                    g.drawLine(layoutPositions[i + 2][0], layoutPositions[i + 2][1] + this.font.getHeight(),
                        layoutPositions[i + 2][0] + this.font.stringWidth(this.searchItems[i][0]), layoutPositions[i + 2][1] + this.font.getHeight());
                }
            }
            if (active && focusIndex > 1 && focusIndex < 2 + searchItems.length) {
                g.setFont(UiResources.fontTable[WinduMIDlet.instance.config.fontIndex]);
                g.setColor(0xFFC600);
                g.drawString(this.searchItems[focusIndex - 2][0], layoutPositions[focusIndex][0] + 1, layoutPositions[focusIndex][1] + 1, 20);
                g.drawLine(layoutPositions[focusIndex][0] + 1,
                    layoutPositions[focusIndex][1] + this.font.getHeight() + 1,
                    layoutPositions[focusIndex][0] + 1 + font.stringWidth(searchItems[focusIndex - 2][0]), 
                    layoutPositions[focusIndex][1] + font.getHeight() + 1);
            }
        }

        // Runs on every paint while active, even without needRedraw, so that the focused field's
        // blinking cursor and the scroll bar animation keep updating.
        if (active) {
            if (focusIndex == 0) {
                ImageUtil.tileHorizontal(searchIcon.image, g, 20, width - 20 - searchButton.width - 2,
                    searchIcon.image.getHeight() / 2, searchIcon.image.getHeight() / 2, layoutPositions[0][0], layoutPositions[0][1]);

                g.setFont(font);
                g.setColor(0xCCCCCC);
                if (this.cursorTick > 15) {
                    this.cursorTick = 0;
                }
                String cursor = this.cursorFrames[this.cursorTick / 8];
                if (this.keyword != null) {
                    g.setClip(this.layoutPositions[0][0] + 4, this.layoutPositions[0][1] + (this.searchIcon.image.getHeight() / 2 - this.font.getHeight()) / 2 - 1,
                        this.layoutPositions[1][0] - this.layoutPositions[0][0] - 8 - 2, this.font.getHeight() + 2);

                    // If the text fits beside the cursor, it is drawn left-aligned with the cursor
                    // after it. Otherwise it is right-aligned (0x0018 is TOP | RIGHT) to end at
                    // the cursor slot, so its tail stays visible and the head is clipped.
                    if (font.stringWidth(keyword) < layoutPositions[1][0] - layoutPositions[0][0] - 10 - font.stringWidth("|")) {
                        g.drawString(this.keyword, this.layoutPositions[0][0] + 4, this.layoutPositions[0][1] + 
                            (this.searchIcon.image.getHeight() / 2 - this.font.getHeight()) / 2, 0x0014);
                        g.drawString(cursor, this.layoutPositions[0][0] + 4 + this.font.stringWidth(this.keyword), 
                            this.layoutPositions[0][1] + (this.searchIcon.image.getHeight() / 2 - this.font.getHeight()) / 2, 0x0014);
                    } else {
                        g.drawString(this.keyword, this.layoutPositions[1][0] - 6 - this.font.stringWidth("|"), 
                            this.layoutPositions[0][1] + (this.searchIcon.image.getHeight() / 2 - this.font.getHeight()) / 2, 0x0018);
                        g.drawString(cursor, this.layoutPositions[1][0] - 6 - this.font.stringWidth("|"), 
                            this.layoutPositions[0][1] + (this.searchIcon.image.getHeight() / 2 - this.font.getHeight()) / 2, 0x0014);
                    }
                    g.resetClip();
                } else {
                    g.drawString(cursor, this.layoutPositions[0][0] + 4, 
                        this.layoutPositions[0][1] + (this.searchIcon.image.getHeight() / 2 - this.font.getHeight()) / 2, 0x0014);
                }
                ++this.cursorTick;
            }
            if (this.backBuffer == null) {
                this.backBuffer = new TranslatedGraphics(g);
            } else {
                this.backBuffer.copyFrom(g);
            }
            if (this.scrollBar != null && this.scrollBar.animating) {
                this.backBuffer.translate(this.width - this.scrollBar.imageWidth - 2, 0);
                // Forces a full repaint on the next paint for as long as the scroll bar animates.
                this.needRedraw = true;
                this.scrollBar.paint(this.backBuffer, state, redrawAll);
            }
        }

        g.resetClip();
    }

    /**
     * Recomputes every row position for the given scroll offset and, when the content is taller
     * than the view, updates overflow and the scroll bar. Entries flow left to right from x = 15
     * and wrap when the next one would reach width - 15.
     */
    private void layoutItems(int offset) {
        this.layoutPositions[0][0] = 10;
        this.layoutPositions[0][1] = offset + 2;
        this.layoutPositions[1][0] = this.width - 10 - this.searchButton.width;
        this.layoutPositions[1][1] = this.layoutPositions[0][1];

        this.layoutPositions[2][0] = 15;
        this.layoutPositions[2][1] = this.layoutPositions[0][1] + this.searchIcon.image.getHeight() / 2 + 12;
        int itemCount = this.searchItems.length;
        int i;
        for (i = 0; i < itemCount; ++i) {
            if (i != 0) {
                // Wrap example: with width 176, previous x 15, previous label 60 wide, charWidth 6
                // and a next label 100 wide, 15 + 60 + 6 + 100 = 181 is not below 161, so the
                // entry starts a new line at x 15, one font height + lineGap + 1 lower.
                if (this.layoutPositions[i + 2 - 1][0] + this.font.stringWidth(this.searchItems[i - 1][0]) + 
                    this.charWidth + this.font.stringWidth(this.searchItems[i][0]) < this.width - this.layoutPositions[2][0]) {

                    this.layoutPositions[i + 2][0] = this.layoutPositions[i + 2 - 1][0] + font.stringWidth(searchItems[i - 1][0]) + charWidth;
                    this.layoutPositions[i + 2][1] = this.layoutPositions[i + 2 - 1][1];
                } else {
                    this.layoutPositions[i + 2][0] = this.layoutPositions[2][0];
                    this.layoutPositions[i + 2][1] = this.layoutPositions[i + 2 - 1][1] + this.font.getHeight() + WinduMIDlet.instance.config.lineGap + 1;
                }
            }
        }

        int itemWidth = this.tabButtons[0].width;
        int itemHeight = this.tabButtons[0].height;
        for (i = 0; i < 2; ++i) {
            for (int k = 0; k < 3; ++k) {
                // Three equal gaps per line: gap = (width - 3w) / 4. With width 240 and w 60, the
                // gap is 15 and the x values are 15, 90 and 165.
                this.layoutPositions[itemCount + 2 + i * 3 + k][0] = (this.width - itemWidth * 3) / 4 + k * (itemWidth + (this.width - itemWidth * 3) / 4);
                // The grid starts two line heights below the last entry, or below row 1 when there
                // are no entries. Here + binds tighter than <<, so the shift doubles (fontHeight +
                // lineGap).
                this.layoutPositions[itemCount + 2 + i * 3 + k][1] = this.layoutPositions[itemCount + 1][1] + (this.font.getHeight() + WinduMIDlet.instance.config.lineGap << 1) + i * (itemHeight + 12);
            }
        }
        // Subtracting offset gives the content height regardless of the current scroll.
        int h = this.layoutPositions[itemCount + 2 + 5][1] + itemHeight - offset;
        // When everything fits, overflow is cleared and the scroll bar is left untouched.
        if (h < this.height) {
            overflow = 0;
            return;
        } else {
            // Two extra line heights of margin are kept below the grid.
            this.contentHeight = h + 2 * (font.getHeight() + WinduMIDlet.instance.config.lineGap); 
        }
        overflow = this.contentHeight - height;
        int max = contentHeight;
        int cur = height;
        if (scrollBar == null) {
            scrollBar = new ProgressBar(max, cur, 0x221111);
        } else {
            scrollBar.setRange(max, cur);
        }
        if (scrollBar != null) {
            // The bar is started at -offset, which turns the negative scroll offset into a
            // positive distance.
            scrollBar.start(-offset);
        }
    }

    /**
     * Has to run before painting, since it provides the width and height that every position
     * depends on.
     */
    public final void setPosition(int width, int height) {
        this.width = width;
        this.height = height;
        layoutItems(scrollOffset);
    }

    /**
     * When this screen is not on top, it is pushed and the method returns. Otherwise it clears the
     * command bar messages, takes over the bar's listener, restores the state and shows the screen
     * manager.
     */
    public final void refresh() {
        if (WinduMIDlet.instance.screenManager.currentScreenType != channelType) {
            WinduMIDlet.instance.screenManager.pushScreen(this);
            return;
        }
        WinduMIDlet.instance.commandBar.setMessage("", channelType);
        WinduMIDlet.instance.commandBar.setMessageAt(103, "", 2);
        WinduMIDlet.instance.commandBar.listener = this;
        setState(channelType);
        WinduMIDlet.instance.showDisplayable(WinduMIDlet.instance.screenManager);
    }

    public final void update() {
    }

    /**
     * Does nothing unless this screen is on top. It holds the command bar while applying the state
     * popped for this channel.
     */
    public final void setState(byte screenType) {
        if (screenType != WinduMIDlet.instance.screenManager.currentScreenType) {
            return;
        }
        WinduMIDlet.instance.commandBar.attachListener(this);
        setState(WinduMIDlet.instance.commandBar.popState(this, channelType));
        WinduMIDlet.instance.commandBar.releaseListener(this);
    }

    /**
     * Acts only while active. During a search it adds a child entry for this channel to the
     * callback.
     */
    public final void setCallback(OptionNode callback) {
        if (!active) {
            return;
        }
        if (loading) {
            callback.addChild(0, channelType);
            return;
        }
    }

    public final void addCommand2(Command command, byte extraCommandKind) {
        // While loading, the first menu command cancels the running search.
        if (loading && command == UiResources.menuCommands[0]) {
            stopSearch(loadingTask);
            return;
        }
    }

    public final void release() {
        WinduMIDlet.instance.screenManager.removeScreen(channelType);
    }

    /**
     * Reacts only when a button reports state 3. The search button needs a non-empty keyword;
     * otherwise focus returns to the field and a dialog asks for one. Topic buttons open their URL
     * with their label as the title.
     */
    public final void onComponentAction(Widget source) {
        if (source.equals(this.searchButton)) {
            if (this.searchButton.state == 3) {
                if (keyword == null || keyword.length() <= 0) {
                    focusIndex = 0;
                    searchButton.setScrollable(false);
                    new OptionDialog(SearchChannel.this, "提示", 
                        "你还没有输入关键字，请输入关键字后再搜索。", "确定", null, 200, 200).refresh();

                    return;
                }
                searchKeyword = Storage.urlEncode(keyword);
                startSearch("http://book.ebookhub.example:8080/api/search.j?key=" + 
                    searchKeyword + "&page=" + 1, 1, true);
            }
        } else {
            for (int i = 0; i < this.tabButtons.length; ++i) {
                if (source.equals(this.tabButtons[i])) {
                    if (this.tabButtons[i].state == 3) {
                        WinduMIDlet.instance.openPage(this.tabButtons[i].text, this.tabUrls[i], 0);
                    }
                }
            }
        }
    }

    /**
     * Adds the byid parameter, records the loader and sets loading before anything is queued, so
     * keys are blocked from then on, and refreshes the command bar. Always returns true.
     */
    private boolean startSearch(String url, int searchType, boolean silent) {
        PageLoader loader = null;
        try {
            loader = new PageLoader(url + "&byid=" + Storage.byidValues[3], this, searchType, true);
            loadingTask = loader;
            loading = true;
            WinduMIDlet.instance.commandBar.listener.setState(
                WinduMIDlet.instance.screenManager.currentScreen().getType());

            loader.setKind(WinduMIDlet.instance.screenManager.currentScreen().getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        TaskQueue.enqueue(loader);
        TaskQueue.startNext();
        return true;
    }

    /**
     * Serves both cancellation and completion. It clears loading first and refreshes the command
     * bar, then removes and cancels the loader and starts the next queued task.
     */
    private void stopSearch(PageLoader loader) {
        loading = false;
        WinduMIDlet.instance.commandBar.listener.setState(
            WinduMIDlet.instance.screenManager.currentScreen().getType());

        if (loader != null) {
            TaskQueue.cancel(loader);
            loader.cancel();
            TaskQueue.startNext();
        }
    }

    /**
     * Any nonzero code shows a dialog with the loader's message. For a keyword search, a count
     * that is missing or cannot be parsed stays 0 and leads to the no-results dialog. Otherwise a
     * result page is pushed in mode 2 with the keyword, and listing fetches use mode 3 without
     * one.
     */
    public final void onLoadComplete(PageLoader loader, int code, int type) {
        stopSearch(loader);
        if (code != 0) {
            OptionDialog dialog = new OptionDialog(this, "提示", "连网失败，请稍后重试。" + loader.message, "确定", null, 200, 200);
            dialog.refresh();
        } else if (type == 1) {
            String mimeStr = loader.takeMimeType();
            int count = 0;
            JsonParser p = new JsonParser(mimeStr);
            try {
                JsonMap jm = p.parse().asObject();
                count = jm.getInt("count");
            } catch (Exception e) {
            }
            if (count == 0) {
                OptionDialog dialog = new OptionDialog(this, "提示", 
                    "没有搜索到你想要的结果，请重新输入关键字。", "确定", null, 200, 200);
                dialog.refresh();
                return;
            }
            BookSearchPage page = new BookSearchPage(2, mimeStr, searchKeyword);
            page.setVisible(true);
            WinduMIDlet.instance.screenManager.pushScreen(page);
        } else if (type == 2) {
            BookSearchPage page = new BookSearchPage(3, loader.takeMimeType(), null);
            page.setVisible(true);
            WinduMIDlet.instance.screenManager.pushScreen(page);
        }
    }

    public final String[] getHeaderItems() {
        return null;
    }

    public final byte getChannelKind() {
        return channelType;
    }

    public final String getDescription() {
        return "";
    }

    /**
     * OK copies the box text into keyword. Cancel puts the last confirmed keyword back into the
     * box, so the next opening shows it.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            keyword = keywordBox.getString();  
            WinduMIDlet.instance.screenManager.refresh();
            return;
        }
        if (command.getCommandType() == Command.CANCEL) {
            keywordBox.setString(keyword);  
            WinduMIDlet.instance.screenManager.refresh();
        }
    }

    /**
     * Returns true while a search is loading.
     */
    public final boolean isFinished() {
        return this.loading;
    }
}
