/*
 * Shows a scrollable page of link items in one of two layouts chosen at construction: a grid page
 * read from a rule file, with six image tiles above wrapped text links, or a list built from the
 * shared data store's favorites and history, followed by a sub-grid scroller. Loading fills
 * parallel arrays indexed by item (labels, urls, itemTypes, positions, widths) and sets the low
 * bits of readyFlags. setPosition then lays the items out and sets the high bits, and paint draws
 * nothing until all eight bits are set. onKeyUp moves selectedIndex between selectable items and
 * adjusts scrollY, and it hands keys to the sub-scroller while focusMode is 1. Menu commands edit
 * the data store and call dismiss, so the update that follows reloads the data and lays it out
 * again.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FavoritePage implements Screen {

    /**
     * Low four bits of readyFlags, set once item data has loaded; layoutGrid sets the high four
     * bits (0xf0), and paint and update test for all eight (0xff).
     */
    private static final int READY_FAVORITES = 0xf;

    /**
     * Cleared by dismiss; any value short of 0xff makes paint return early and update reload the
     * data.
     */
    private int readyFlags;
    private boolean focused;
    private int charWidth;
    /**
     * Index into the parallel item arrays of the highlighted entry, or -1 for none; several checks
     * use selectedIndex > 0, so index 0 also counts as unselected there.
     */
    private int selectedIndex = -1;
    private int viewWidth;
    private int viewHeight;
    private int pageType;
    private String[] labels;
    private String[] urls;
    /**
     * Item positions in content coordinates; itemYs is the bottom edge, because items are drawn
     * with the BOTTOM anchor, and paint subtracts scrollY.
     */
    private int[] itemXs;
    private int[] itemYs;
    /**
     * 1 is plain text, 2 a whole image, 3 a link, 5 styled text and 9 a cell cut from a strip
     * image; only types 3 and 9 can be selected.
     */
    private int[] itemTypes;
    private int[] itemWidths;
    /**
     * Used only on the grid page, with one entry for each of slots 0 to 5.
     */
    private ScaledImage[] thumbs;
    private byte pageId;
    /**
     * Kept within 0..contentHeight-viewHeight by setScrollY.
     */
    private int scrollY;
    private int lineHeight;
    /**
     * Created only in loadHistory, so it stays null on the grid page; it is painted just below the
     * last list item.
     */
    private SubgridScreen scroller;
    private int contentHeight;
    private ProgressBar scrollBar;
    private boolean needsRedraw;
    /**
     * Accumulates paint delta time; past 150 ticks without a full redraw only the selection is
     * repainted, and onKeyUp sets it to 300 so that the next idle frame does this.
     */
    private int idleTicks;
    private int favoriteCount;
    private TranslatedGraphics buffer;

    // focusMode: 0 = list selection, 1 = sub-scroller focus
    private int focusMode;

    /**
     * pageType: 0 = rule-file grid page, 1 = favorites and history list
     */
    public FavoritePage(int type) {
        // The id comes from the screen manager; getType returns it, and commands and command-bar
        // calls are matched against it. A type other than 0 or 1 loads nothing here.
        this.pageType = type;
        this.pageId = WinduMIDlet.instance.screenManager.nextId();
        if (pageType == 1) {
            loadHistory();
        } else if (pageType == 0) {
            loadFavorites();
        }
    }

    /**
     * Load the grid page entries from the rule file.
     */
    private void loadFavorites() {
        try {
            // Section 1 holds JSON with a "list" array, whose entries are read by position as
            // label then url, and a "gridurl" array of three urls.
            RuleFile ruleFile = new RuleFile("favogset.rul");
            String jsonData = ruleFile.readSection(1);
            JsonParser parser = new JsonParser(jsonData);
            JsonMap root = parser.parse().getMap();
            ItemList list = root.getItem("list");
            ItemList currentList = list;

            // The first six slots are reserved for the tiles, so list entry k lands at index k+6;
            // a list of 10 gives arrays of 16 with entries at 6..15.
            int totalItems = list.count + 6;
            thumbs = new ScaledImage[6];
            labels = new String[totalItems];
            itemTypes = new int[totalItems];
            urls = new String[totalItems];
            itemWidths = new int[totalItems];
            itemXs = new int[totalItems];
            itemYs = new int[totalItems];

            for (int i = 6; i < labels.length; i++) {
                ItemList item = currentList.getSubList(i - 6);
                labels[i] = item.getItemName(0);
                urls[i] = item.getItemName(1);
                // A url longer than one character makes a link (3); with no usable url, a label of
                // two or more characters becomes styled text (5), and anything shorter becomes
                // plain text (1).
                if (urls[i].length() > 1) {
                    itemTypes[i] = 3;
                } else if (labels[i].length() >= 2) {
                    itemTypes[i] = 5;
                } else {
                    itemTypes[i] = 1;
                }
            }

            // The three grid urls go to tile slots 3 to 5, whose labels and images are set in
            // layoutGrid.
            list = root.getItem("gridurl");
            urls[3] = list.getItemName(0);
            urls[4] = list.getItemName(1);
            urls[5] = list.getItemName(2);
            // Reached only when parsing succeeds; after an exception the bits stay clear and
            // update tries the load again.
            readyFlags |= READY_FAVORITES;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load favorites and browsing history from the data store.
     */
    private void loadHistory() {
        try {
            this.favoriteCount = WinduMIDlet.instance.dataStore.localCount;

            int blankCount = 0;
            // The three extra slots are a blank spacer after the favorites, a blank line near the
            // end and a trailing label at the very end.
            int totalItems = WinduMIDlet.instance.dataStore.keys.size() + 3;

            // This holds when history has at most one entry; it adds a slot for the no-history
            // placeholder placed at length-3. With 5 keys and localCount 3, total is 8 and 8-3=5,
            // so no slot is added.
            if (totalItems - favoriteCount <= 4) {
                totalItems++;
            }
            // With only entry 0 among the favorites, a slot is added for the no-favorites
            // placeholder row.
            if (favoriteCount == 1) {
                totalItems++;
            }

            this.labels = new String[totalItems];
            this.itemTypes = new int[totalItems];
            this.urls = new String[totalItems];
            this.itemWidths = new int[totalItems];
            this.itemXs = new int[totalItems];
            this.itemYs = new int[totalItems];

            int i = 0;
            while (i < favoriteCount) {
                labels[i] = (String) WinduMIDlet.instance.dataStore.keys.elementAt(i);
                this.urls[i] = (String) WinduMIDlet.instance.dataStore.values.elementAt(i);
                this.itemTypes[i] = 3;
                i++;
            }

            this.itemTypes[0] = 5;

            // The placeholder has an empty url, so layoutItems gives it its own line and the find
            // methods never select it; blankCount counts inserted rows that have no store entry.
            if (favoriteCount == 1) {
                labels[favoriteCount] = "\u6682\u65e0\u6536\u85cf";
                this.urls[favoriteCount] = "";
                this.itemTypes[favoriteCount] = 1;
                favoriteCount++;
                blankCount++;
            }

            // After this spacer, favoriteCount is the array index where history begins, which is
            // past the last favorite because of the inserted rows.
            labels[favoriteCount] = " ";
            this.urls[favoriteCount] = "";
            this.itemTypes[favoriteCount] = 1;
            favoriteCount++;
            blankCount++;

            // Few-history case, traced with 2 keys and localCount 1: length is 7, rows 0 to 2 are
            // the header, placeholder and spacer, favoriteCount is 3 and blankCount 2, so row 4
            // gets the no-history text and row 3 takes keys[3-2], which is keys[1].
            if (WinduMIDlet.instance.dataStore.keys.size() - WinduMIDlet.instance.dataStore.localCount <= 1) {
                labels[labels.length - 3] = "\u6682\u65e0\u6d4f\u89c8\u5386\u53f2";
                this.urls[labels.length - 3] = "";
                this.itemTypes[labels.length - 3] = 1;

                labels[favoriteCount] = (String) WinduMIDlet.instance.dataStore.keys.elementAt(favoriteCount - blankCount);
                this.urls[favoriteCount] = (String) WinduMIDlet.instance.dataStore.values.elementAt(favoriteCount - blankCount);
            } else {
                // Fills from length-3 down to favoriteCount, reading store index i2-blankCount.
                // With 5 keys and localCount 3, rows 5 and 4 take keys 4 and 3.
                int i2 = labels.length - 3;
                while (i2 >= favoriteCount) {
                    labels[i2] = (String) WinduMIDlet.instance.dataStore.keys.elementAt(i2 - blankCount);
                    this.urls[i2] = (String) WinduMIDlet.instance.dataStore.values.elementAt(i2 - blankCount);
                    this.itemTypes[i2] = 3;
                    i2--;
                }
            }

            // The first history row is styled, and paintList gives it its own colour by comparing
            // the index with favoriteCount.
            this.itemTypes[favoriteCount] = 5;
            labels[labels.length - 2] = " ";
            this.urls[labels.length - 2] = "";
            this.itemTypes[labels.length - 2] = 1;
            // The trailing styled label has an empty url, so it takes its own line and cannot be
            // selected.
            labels[labels.length - 1] = "\u25cf \u70ed\u95e8\u63a8\u8350";
            this.urls[labels.length - 1] = "";
            this.itemTypes[labels.length - 1] = 5;

            // Built once, from record 4 of the "BFavorite" store, and kept across reloads; it
            // starts hidden until focus moves into it.
            if (this.scroller == null) {
                JsonParser jp = new JsonParser(Storage.readRecord("BFavorite", 4));
                this.scroller = new SubgridScreen(jp.parse().getItems());
                this.scroller.setVisible(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Set outside the try, so the page counts as loaded even when reading the store failed.
        readyFlags |= READY_FAVORITES;
    }

    /**
     * Layout the grid of items.
     */
    private void layoutGrid() {
        // Line height is the configured font's height plus the configured line gap plus one pixel.
        this.lineHeight = UiResources.fontHeights[WinduMIDlet.instance.config.fontIndex] + WinduMIDlet.instance.config.lineGap + 1;
        int layoutY = this.lineHeight;

        if (this.pageType == 1) {
            // The list page starts one line down, because items are anchored at their bottom edge.
            layoutItems(layoutY, 0);
        } else {
            // The tiles load only while thumbs[0] is null; dismiss releases them and nulls
            // thumbs[0], so they load again here.
            if (this.pageType == 0 && this.thumbs[0] == null) {
                this.thumbs[0] = WinduMIDlet.instance.resourceCache.loadScaled("/bypic/xx.png", 0, 0, null);
                this.urls[0] = "";
                this.itemTypes[0] = 2;
                this.thumbs[1] = WinduMIDlet.instance.resourceCache.loadScaled("/bypic/za.png", 0, 0, null);
                this.urls[1] = "";
                this.itemTypes[1] = 2;
                this.thumbs[2] = WinduMIDlet.instance.resourceCache.loadScaled("/bypic/xi.png", 0, 0, null);
                this.urls[2] = "";
                this.itemTypes[2] = 2;
                this.thumbs[3] = WinduMIDlet.instance.resourceCache.loadScaled("/bypic/sxz.png", 0, 0, null);
                // Slots 3 to 5 share one strip image, and paint cuts a 56-pixel-wide cell from it
                // at x offset 56*(index-3).
                this.labels[3] = "\u5c0f\u8bf4";
                this.itemTypes[3] = 9;
                this.thumbs[4] = WinduMIDlet.instance.resourceCache.loadScaled("/bypic/sxz.png", 0, 0, null);
                this.labels[4] = "\u6587\u6458";
                this.itemTypes[4] = 9;
                this.thumbs[5] = WinduMIDlet.instance.resourceCache.loadScaled("/bypic/sxz.png", 0, 0, null);
                this.labels[5] = "\u5199\u771f";
                this.itemTypes[5] = 9;
            }

            ScaledImage thumbRef = this.thumbs[0];
            int thumbW = thumbRef.image.getWidth();
            // The width left over from three tiles is split into four equal gaps; with viewWidth
            // 176 and tiles 40 wide, pad is (176-120)/4 = 14.
            int pad = (viewWidth - thumbW * 3) / 4;
            this.itemXs[0] = pad;
            // col2 is pad plus tile width, the step between columns; in the example, the columns
            // start at x 14, 68 and 122.
            int col2 = this.itemXs[0] + thumbW;
            // The first row's bottom edge sits five pixels below the tile height.
            layoutY = thumbRef.image.getHeight() + 5;

            this.itemYs[0] = layoutY;
            this.itemWidths[0] = 56;
            this.itemXs[1] = this.itemXs[0] + col2;
            this.itemYs[1] = layoutY;
            this.itemWidths[1] = 56;
            this.itemXs[2] = this.itemXs[1] + col2;
            this.itemYs[2] = layoutY;
            this.itemWidths[2] = 56;

            // The second tile row is 26 pixels lower and shifted one pixel left.
            layoutY += 26;

            this.itemXs[3] = this.itemXs[0] - 1;
            this.itemYs[3] = layoutY;
            this.itemWidths[3] = 56;
            this.itemXs[4] = this.itemXs[1] - 1;
            this.itemYs[4] = layoutY;
            this.itemWidths[4] = 56;
            this.itemXs[5] = this.itemXs[2] - 1;
            this.itemYs[5] = layoutY;
            this.itemWidths[5] = 56;

            // Text links start one line plus eight pixels below the second tile row, from slot 6
            // onward.
            layoutY += this.lineHeight + 8;
            layoutItems(layoutY, 6);
        }
        // Marks layout done; together with the load bits this gives the 0xff that paint requires.
        readyFlags |= 0xf0;
    }

    /**
     * Layout text items with wrapping.
     */
    private void layoutItems(int startY, int startIndex) {
        // Rows start at a five-pixel left margin, and the width of 'a' is used as the gap between
        // links on a row.
        int currentX = 5;
        int layoutY = startY;
        Font font = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex];
        this.charWidth = font.charWidth('a');

        for (int i = startIndex; i < labels.length; i++) {
            // Items with no url take a whole line: any partly filled row is closed first, and the
            // next item starts on a fresh line.
            if (urls[i].length() < 1) {
                itemWidths[i] = 0;
                if (currentX != 5) {
                    currentX = 5;
                    layoutY += lineHeight;
                }
                itemXs[i] = currentX;
                itemYs[i] = layoutY;
                layoutY += lineHeight;
            } else {
                itemWidths[i] = font.stringWidth(labels[i]);
                // Wraps when the item plus one gap would pass the right margin; with viewWidth
                // 176, a gap of 6 and currentX 120, an item 50 wide wraps because 176 > 171. An
                // item wider than a row is still placed at x 5.
                if (currentX + itemWidths[i] + charWidth > viewWidth - 5) {
                    layoutY += lineHeight;
                    currentX = 5;
                }
                itemXs[i] = currentX;
                itemYs[i] = layoutY;
                currentX += itemWidths[i] + charWidth;
            }
        }
    }

    @Override
    public void reset() {
        dismiss();
    }

    @Override
    public String[] getOptions() {
        return null;
    }

    @Override
    public String getTitle() {
        return "Favorite";
    }

    @Override
    public byte getType() {
        return pageId;
    }

    @Override
    public String getText(boolean flag, String text) {
        return null;
    }

    @Override
    public boolean onKey(int keyCode) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        return false;
    }

    /**
     * Find next selectable item moving forward.
     */
    private int findItemForward(int startY, boolean wrap) {
        // Scans in index order for a selectable item (3 or 9) whose y is above startY+viewHeight.
        // With wrap and a selection above 0, it returns the first such index after the selection;
        // with wrap and no selection, the first item below startY; without wrap, the first item
        // lower than the selected item's y, or lower than startY if nothing is selected.
        int result = -1;
        int ref = startY;
        if (selectedIndex >= 0) {
            ref = itemYs[selectedIndex];
        }

        for (int i = 0; i < itemYs.length; i++) {
            if (itemYs[i] < startY + viewHeight && (itemTypes[i] == 3 || itemTypes[i] == 9)) {
                if (wrap) {
                    if (selectedIndex > 0) {
                        if (i > selectedIndex) {
                            return i;
                        }
                    } else if (itemYs[i] > startY) {
                        return i;
                    }
                } else if (itemYs[i] > ref) {
                    return i;
                }
            }
        }
        return result;
    }

    /**
     * Find next selectable item moving backward.
     */
    private int findItemBackward(int startY, boolean wrap) {
        // Scans from the last index down and stops at the first item at or above startY; it
        // otherwise mirrors findItemForward, preferring a lower index than the selection or a
        // smaller y than the reference.
        int result = -1;
        int ref = startY + viewHeight;
        if (selectedIndex >= 0) {
            ref = itemYs[selectedIndex];
        }

        for (int i = itemYs.length - 1; i >= 0; i--) {
            if (itemYs[i] <= startY) {
                break;
            }
            if (itemTypes[i] == 3 || itemTypes[i] == 9) {
                if (wrap) {
                    if (selectedIndex > 0) {
                        if (i < selectedIndex) {
                            return i;
                        }
                    } else if (itemYs[i] < ref) {
                        return i;
                    }
                } else if (itemYs[i] < ref) {
                    return i;
                }
            }
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode) {
        boolean redraw = false;
        boolean handled = false;
        boolean repeat = false;

        // LEFT and RIGHT set repeat and fall through into UP and DOWN, so they step by index order
        // (wrap mode), while UP and DOWN step by row position.
        switch (((Canvas) WinduMIDlet.instance.screenManager).getGameAction(keyCode)) {
            case Canvas.LEFT:
                repeat = true;
            case Canvas.UP:
                if (focusMode == 1) {
                    // Scroller mode
                    if (scroller.onKeyUp(keyCode)) {
                        redraw = true;
                        handled = true;
                        // The scroller used the key itself; the page follows whatever scroll
                        // offset the scroller asks for.
                        setScrollY(scrollY + scroller.takeScrollOffset());
                    } else {
                        // When the scroller cannot move up, the page scrolls back three lines and
                        // looks for a list item to take focus back from the scroller.
                        int newY = scrollY - lineHeight * 3;
                        boolean canScroll = false;
                        if (newY <= 0) {
                            newY = 0;
                        }

                        int foundIdx = findItemBackward(newY, repeat);
                        if (foundIdx >= 0) {
                            selectedIndex = foundIdx;
                            scroller.setVisible(false);
                            focusMode = 0;
                            canScroll = true;
                        } else if (scrollY > 0) {
                            canScroll = true;
                        }

                        if (canScroll) {
                            setScrollY(newY);
                            redraw = true;
                            handled = true;
                        }
                    }
                } else if (focusMode == 0) {
                    // List mode scrolls one line at a time.
                    int newY = scrollY - lineHeight;
                    if (newY < 0) {
                        newY = 0;
                    }

                    int foundIdx = findItemBackward(newY, repeat);
                    if (foundIdx < 0) {
                        if (scrollY > 0) {
                            redraw = true;
                            handled = true;
                            setScrollY(newY);
                        }
                        // A selection left below the window after scrolling up is dropped.
                        if (selectedIndex >= 0 && itemYs[selectedIndex] > scrollY + viewHeight) {
                            selectedIndex = -1;
                        }
                    } else {
                        selectedIndex = foundIdx;
                        // Keeps the newly selected item at least one line below the top of the
                        // view.
                        if (itemYs[selectedIndex] < scrollY + lineHeight) {
                            setScrollY(itemYs[selectedIndex] - lineHeight);
                        }
                        redraw = true;
                        handled = true;
                    }
                }
                break;

            case Canvas.RIGHT:
                repeat = true;
            case Canvas.DOWN:
                if (focusMode == 1) {
                    handled = scroller.onKeyUp(keyCode);
                    redraw = true;

                    int scrollOff = scroller.takeScrollOffset();
                    // When the scroller asks for no downward scroll, DOWN (but not RIGHT) still
                    // moves the page a line while there is content below.
                    if (!repeat && scrollOff <= 0 && scrollY < contentHeight - viewHeight) {
                        scrollOff = lineHeight;
                    }
                    setScrollY(scrollY + scrollOff);
                } else if (focusMode == 0) {
                    int nextY = scrollY + lineHeight;
                    int foundIdx = findItemForward(nextY, repeat);

                    // Moves only if there is content below the window or an item was found;
                    // foundIdx 0 alone does not count.
                    if (scrollY < contentHeight - viewHeight || foundIdx > 0) {
                        if (foundIdx < 0) {
                            if (pageType == 1) {
                                // On the list page, once the next window would pass the last item
                                // plus a line, focus moves into the scroller and the list
                                // selection is cleared.
                                if (nextY + viewHeight > itemYs[itemYs.length - 1] + lineHeight) {
                                    scroller.setVisible(true);
                                    setScrollY(scrollY + scroller.takeScrollOffset());
                                    focusMode = 1;
                                    selectedIndex = -1;
                                } else {
                                    setScrollY(nextY);
                                    if (selectedIndex >= 0 && itemYs[selectedIndex] < scrollY) {
                                        selectedIndex = -1;
                                    }
                                }
                            } else if (pageType == 0) {
                                setScrollY(nextY);
                                if (selectedIndex >= 0 && itemYs[selectedIndex] < scrollY) {
                                    selectedIndex = -1;
                                }
                            }
                        } else {
                            selectedIndex = foundIdx;
                            // Scrolls when the found item lies below the window.
                            if (itemYs[selectedIndex] > scrollY + viewHeight) {
                                setScrollY(nextY);
                            }
                        }
                        redraw = true;
                        handled = true;
                    }
                }
                break;

            case Canvas.FIRE:
                if (focusMode == 1) {
                    scroller.onKeyUp(keyCode);
                } else if (focusMode == 0) {
                    try {
                        if (selectedIndex >= 0) {
                            // The selected item's label and url are handed to the MIDlet to open.
                            WinduMIDlet.instance.openPage(labels[selectedIndex], urls[selectedIndex], 0);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                redraw = true;
                handled = true;
                break;

            default:
                break;
        }

        if (redraw) {
            needsRedraw = true;
            // Setting 300 makes the first idle paint after the full redraw repaint the selection
            // and reset the counter.
            idleTicks = 300;
            WinduMIDlet.instance.screenManager.repaintNow();
            if (scrollBar != null) {
                scrollBar.start(scrollY);
            }
            // Lets the command bar rebuild its state for whichever screen is current.
            WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
        }
        return handled;
    }

    /**
     * Update scrollbar dimensions.
     */
    private void updateScrollBar() {
        if (pageType == 0) {
            // The grid page can scroll half a screen past its last item, and the list page a full
            // screen, so that the scroller below the list can come into view.
            contentHeight = itemYs[itemYs.length - 1] + viewHeight / 2;
        } else if (pageType == 1) {
            contentHeight = itemYs[itemYs.length - 1] + viewHeight;
        }

        if (scrollBar == null) {
            scrollBar = new ProgressBar(contentHeight, viewHeight, 0x221111);
        } else {
            scrollBar.setRange(contentHeight, viewHeight);
        }
    }

    /**
     * Set scroll position with bounds clamping.
     */
    private void setScrollY(int y) {
        // With contentHeight 500 and viewHeight 200, requests are kept between 0 and 300.
        if (y < 0) {
            y = 0;
        } else if (y + viewHeight > contentHeight) {
            y = contentHeight - viewHeight;
        }

        this.scrollY = y;
        if (this.scroller != null) {
            // The scroller's limit is the screen height left below the last list item at the new
            // scroll position.
            this.scroller.setScrollLimit(0, viewHeight - (itemYs[itemYs.length - 1] - scrollY));
        }
    }

    @Override
    public void dismiss() {
        if (scroller != null) {
            scroller.dismiss();
        }
        if (scrollBar != null) {
            scrollBar = null;
        }

        // With the flags cleared, the next update reloads the data and lays it out again.
        readyFlags = 0;
        // Releases the six tile images and nulls thumbs[0], which makes layoutGrid reload them;
        // labels 3 to 5 are set again there.
        if (pageType == 0 && thumbs[0] != null) {
            WinduMIDlet.instance.resourceCache.releaseImage(thumbs[0]);
            labels[0] = null;
            WinduMIDlet.instance.resourceCache.releaseImage(thumbs[1]);
            labels[1] = null;
            WinduMIDlet.instance.resourceCache.releaseImage(thumbs[2]);
            labels[2] = null;
            WinduMIDlet.instance.resourceCache.releaseImage(thumbs[3]);
            labels[3] = null;
            WinduMIDlet.instance.resourceCache.releaseImage(thumbs[4]);
            labels[4] = null;
            WinduMIDlet.instance.resourceCache.releaseImage(thumbs[5]);
            labels[5] = null;
            thumbs[0] = null;
        }
    }

    @Override
    public void paint(TranslatedGraphics g, int deltaTime, boolean forceRedraw) {
        // Draws nothing until both the load and layout bits are set.
        if ((readyFlags & 0xff) != 0xff) {
            return;
        }

        idleTicks += deltaTime;
        if (forceRedraw) {
            needsRedraw = true;
        } else if (scrollBar != null && scrollBar.animating) {
            needsRedraw = true;
        }

        try {
            if (needsRedraw) {
                paintList(g);
            } else if (idleTicks > 150) {
                idleTicks = 0;
                if (selectedIndex > 0) {
                    paintSelection(g);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The buffer wrapper is made once and then copied from g each frame, then shifted so the
        // scroller draws just below the last list item.
        if (buffer == null) {
            buffer = new TranslatedGraphics(g);
        } else {
            buffer.copyFrom(g);
        }

        // Paint sub-grid scroller
        if (scroller != null) {
            buffer.translate(0, itemYs[itemYs.length - 1] - scrollY);
            scroller.paint(buffer, deltaTime, needsRedraw);
        }

        // Paint scrollbar
        if (scrollBar != null && scrollBar.animating) {
            // The scroll bar is drawn near the right edge, and only while it is animating.
            buffer.translate(viewWidth - scrollBar.imageWidth - 2, 0);
            scrollBar.paint(buffer, deltaTime, forceRedraw);
        }

        // Cleared after the frame, so the scroller and scroll bar get this frame's redraw
        // decision.
        needsRedraw = false;
    }

    /**
     * Paint the selection highlight.
     */
    private void paintSelection(TranslatedGraphics g) {
        // Highlights are drawn only while the page is focused.
        if (focused) {
            g.setClip(0, 0, viewWidth, viewHeight);
            if (itemTypes[selectedIndex] == 3) {
                // Text item selection
                g.setColor(0x272727);
                g.setFont(UiResources.fontTable[WinduMIDlet.instance.config.fontIndex]);
                // The label is drawn in the background colour and then in yellow at the same spot,
                // then underlined when it has a width.
                g.drawString(labels[selectedIndex], itemXs[selectedIndex] + 1, itemYs[selectedIndex] - scrollY + 1, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0xfecc00);
                g.drawString(labels[selectedIndex], itemXs[selectedIndex] + 1, itemYs[selectedIndex] - scrollY + 1, Graphics.BOTTOM | Graphics.LEFT);
                if (itemWidths[selectedIndex] > 0) {
                    g.drawLine(itemXs[selectedIndex] + 1, itemYs[selectedIndex] - scrollY + 1,
                            itemXs[selectedIndex] + itemWidths[selectedIndex] + 1, itemYs[selectedIndex] - scrollY + 1);
                }
            } else if (itemTypes[selectedIndex] == 9) {
                // Grid item selection
                ScaledImage img = thumbs[selectedIndex];
                // Selected tile slots 3 to 5 draw their strip cell 20 pixels above the bottom
                // edge, with a source y of 0; unselected tiles use a source y of 19.
                ImageUtil.drawRegion(img.image, g, itemXs[selectedIndex] + 1, itemYs[selectedIndex] - scrollY - 20, 56 * (selectedIndex - 3), 0, 56, 19);
            }
        }
    }

    /**
     * Paint the full list.
     */
    private void paintList(TranslatedGraphics g) {
        g.setColor(0x272727);
        g.fillRect(0, 0, viewWidth, viewHeight);
        // bottomY is one line past the window, so an item whose bottom edge lies just below the
        // view still shows its upper part.
        int bottomY = scrollY + viewHeight + lineHeight;
        g.setFont(UiResources.fontTable[WinduMIDlet.instance.config.fontIndex]);
        g.setClip(0, 0, viewWidth, viewHeight);

        for (int i = 0; i < labels.length; i++) {
            // Only items whose bottom edge falls in (scrollY, bottomY] are drawn.
            if (itemYs[i] > scrollY && itemYs[i] <= bottomY) {
                switch (itemTypes[i]) {
                    case 1:
                        g.setColor(0xcccccc);
                        g.drawString(labels[i], itemXs[i], itemYs[i] - scrollY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 2: {
                        ScaledImage img = thumbs[i];
                        g.drawImage(img.image, itemXs[i], itemYs[i] - scrollY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    }
                    case 3:
                        g.setColor(0xcccccc);
                        g.setFont(UiResources.fontTable[WinduMIDlet.instance.config.fontIndex]);
                        // An inner loop draws a run of consecutive visible links; for the selected
                        // one, paintSelection draws instead.
                        while (i < labels.length && itemYs[i] > scrollY && itemYs[i] <= bottomY && itemTypes[i] == 3) {
                            if (i == selectedIndex && focused) {
                                paintSelection(g);
                                g.setColor(0xcccccc);
                            } else {
                                if (itemWidths[i] > 0) {
                                    g.drawLine(itemXs[i], itemYs[i] - scrollY, itemXs[i] + itemWidths[i], itemYs[i] - scrollY);
                                }
                                g.drawString(labels[i], itemXs[i], itemYs[i] - scrollY, Graphics.BOTTOM | Graphics.LEFT);
                            }
                            i++;
                        }
                        // Steps back one, because the outer loop's i++ would otherwise skip the
                        // item that ended the run.
                        i--;
                        g.setFont(UiResources.fontTable[WinduMIDlet.instance.config.fontIndex]);
                        break;
                    case 5:
                        int textColor = 0xc19c49;
                        if (pageType == 1) {
                            // On the list page, the favorites header (index 0) and the history
                            // header (index favoriteCount) get their own colours; other styled
                            // text keeps the default.
                            if (i == 0) {
                                textColor = 0x0899be;
                            } else if (i == favoriteCount) {
                                textColor = 0x27b106;
                            }
                        }
                        g.drawTextStyled(textColor, labels[i], itemXs[i], itemYs[i] - scrollY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 9:
                        if (i == selectedIndex && focused) {
                            paintSelection(g);
                        } else {
                            ScaledImage img = thumbs[i];
                            // An unselected tile is cut from the strip at source y 19 and drawn 21
                            // pixels above its bottom edge.
                            ImageUtil.drawRegion(img.image, g, itemXs[i], itemYs[i] - scrollY - 21, 56 * (i - 3), 19, 56, 19);
                        }
                        break;
                }
            }
        }
        g.resetClip();
    }

    @Override
    public boolean setVisible(boolean visible) {
        // focused gates selection painting, the idle repaint and the menu items added in
        // setCallback.
        this.focused = visible;
        if (this.focused) {
            if (focusMode == 1) {
                scroller.setVisible(this.focused);
            }
            if (scrollBar != null) {
                scrollBar.start(scrollY);
            }
        } else {
            if (focusMode == 1) {
                scroller.setVisible(this.focused);
            }
            if (scrollBar != null) {
                // Hiding resets the scroll bar's value; showing restarts it at the current scroll
                // position.
                scrollBar.value = 0;
            }
        }
        return true;
    }

    @Override
    public void setPosition(int width, int height) {
        this.viewHeight = height;
        this.viewWidth = width;
        try {
            layoutGrid();
            if (selectedIndex < 0 && focusMode != 1) {
                // With nothing selected and the list in focus, the first selectable item in the
                // view is picked.
                selectedIndex = findItemForward(0, true);
            }
            if (pageType == 1) {
                scroller.setPosition(this.viewWidth, this.viewHeight);
                scroller.setScrollLimit(0, this.viewHeight - (itemYs[itemYs.length - 1] - scrollY));
                // On the list page, when no item could be selected and the scroller asks for no
                // scroll offset, focus starts in the scroller.
                if (selectedIndex < 0 && scroller.takeScrollOffset() == 0) {
                    focusMode = 1;
                }
            }
            updateScrollBar();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void update() {
        // Reloads and lays out again after dismiss, or after a load that did not set its bits.
        if ((readyFlags & 0xff) != 0xff) {
            if (pageType == 1) {
                loadHistory();
            } else {
                loadFavorites();
            }
            layoutGrid();
        }
        if (scroller != null) {
            scroller.update();
        }
        updateScrollBar();
    }

    @Override
    public void setState(byte type) {
        // Acts only for the screen that is current, then redraws this page into the command bar's
        // drawing area.
        if (type != WinduMIDlet.instance.screenManager.currentScreenType) {
            return;
        }
        WinduMIDlet.instance.commandBar.detachListener(this);
        TranslatedGraphics g2d = WinduMIDlet.instance.commandBar.beginDraw(this, pageId);
        draw(g2d);
        WinduMIDlet.instance.commandBar.updateLabels(this);
    }

    @Override
    public void setCallback(OptionNode component) {
        // Menu items appear only on the focused list page; in scroller focus the scroller supplies
        // them instead.
        if (focused && pageType == 1) {
            if (focusMode == 1) {
                scroller.setCallback(component);
                return;
            }

            if (selectedIndex > 0) {
                component.addChild(52, pageId);
                // 52 removes the selected entry; 53 is offered only when there are favorites
                // beyond entry 0, and 54 only when history has more than one entry.
                if (WinduMIDlet.instance.dataStore.localCount > 1) {
                    component.addChild(53, pageId);
                }
                if (WinduMIDlet.instance.dataStore.keys.size() - WinduMIDlet.instance.dataStore.localCount > 1) {
                    component.addChild(54, pageId);
                }
            }
        }
    }

    @Override
    public void addCommand2(Command command, byte pageType) {
        // dismiss clears the ready flags, so the update at the end reloads from the data store.
        dismiss();

        if (pageType == pageId) {
            if (command == UiResources.menuCommands[52]) {
                // Remove single entry
                if (selectedIndex > favoriteCount) {
                    FavoriteHistory history = WinduMIDlet.instance.dataStore;
                    String removeKey = labels[selectedIndex];

                    for (int i = history.keys.size() - 1; i > history.localCount; i--) {
                        String key = (String) history.keys.elementAt(i);
                        if (key.equals(removeKey)) {
                            history.keys.removeElementAt(i);
                            history.values.removeElementAt(i);
                            history.saveHistory();
                            break;
                        }
                    }
                } else {
                    WinduMIDlet.instance.dataStore.removeEntry(labels[selectedIndex]);
                }
            } else if (command == UiResources.menuCommands[53]) {
                // Clear local favorites
                FavoriteHistory history = WinduMIDlet.instance.dataStore;
                // Removes favorites from localCount-1 down to 1, keeping entry 0, then saves.
                for (int i = history.localCount - 1; i > 0; i--) {
                    history.keys.removeElementAt(i);
                    history.values.removeElementAt(i);
                }
                history.localCount = 1;
                history.saveLocal();
                setScrollY(0);
                selectedIndex = -1;
            } else if (command == UiResources.menuCommands[54]) {
                // Clear all history
                WinduMIDlet.instance.dataStore.clearHistory();
                setScrollY(0);
                selectedIndex = -1;
            }
        } else if (scroller != null) {
            scroller.addCommand2(command, pageType);
        }

        update();

        if (pageType == pageId) {
            // After the list changes, the selection steps back two and searches forward, then
            // steps forward one and searches backward if needed; with selection 5 the forward
            // search starts after index 3.
            selectedIndex -= 2;
            int foundIdx;
            if ((foundIdx = findItemForward(0, true)) < 0) {
                selectedIndex++;
                foundIdx = findItemBackward(0, true);
            }

            // A found index of 0 counts as no selection.
            if (foundIdx > 0) {
                selectedIndex = foundIdx;
            } else {
                selectedIndex = -1;
            }

            WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
        }
    }

    @Override
    public void draw(TranslatedGraphics g) {
        paintList(g);
    }

    @Override
    public void refresh() {
        // If another screen is current, this page is pushed onto the screen manager and shown by
        // that path instead.
        if (WinduMIDlet.instance.screenManager.currentScreenType != pageId) {
            WinduMIDlet.instance.screenManager.pushScreen(this);
            return;
        }

        update();
        WinduMIDlet.instance.commandBar.showMessageWithType("", pageId);
        WinduMIDlet.instance.commandBar.showMessageAt(103, "", 2);
        MenuCanvas commandBar = WinduMIDlet.instance.commandBar;
        FavoritePage self = this;
        // The page becomes the command bar's listener before setState redraws the bar.
        commandBar.listener = self;
        setState(pageId);
        WinduMIDlet.instance.showDisplayable(WinduMIDlet.instance.screenManager);
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public void release() {
        // Removes this page from the screen manager by its id.
        WinduMIDlet.instance.screenManager.removeScreen(pageId);
    }
}
