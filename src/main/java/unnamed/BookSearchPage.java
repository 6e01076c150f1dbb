/*
 * Shows a book search page as one screen that switches between a paged result list (mode 2), a
 * book detail view (mode 3) and a disclaimer panel shown above content from an external source
 * (mode 4). JSON text comes from the constructor or from onRequestComplete and goes to
 * loadSearchResults or loadBookDetail. These parse it, fill the position arrays through layoutList
 * or layoutDetail, size the shared scroll bar and only then switch mode. Key handlers move the
 * selection and scroll offset and lay the page out again, and paint draws from those arrays.
 * Actions go through startRequest, whose loading flag blocks keys until finishRequest clears it.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The page registers itself as the listener of every OptionItem it creates, so button activations
 * come back through onComponentAction. Loaders it starts report back through onRequestComplete.
 */
public final class BookSearchPage implements Channel, ComponentListener, Screen {
    /**
     * Id taken from the screen manager at construction. It is returned by getType and getSubMenuId
     * and used to own menu entries, to switch or remove the screen, and as the form id for
     * downloads.
     */
    private byte pageType;
    /**
     * Set only by setPosition. height is the visible page height that every scroll and visibility
     * test compares against.
     */
    private int width, height;
    /**
     * paint redraws the background, list rows or detail content only while this is set, then
     * clears it. Key handlers, loads, mode changes and an animating scroll bar set it again.
     */
    private boolean needsRedraw = true;

    // 2 for search list, 3 for detail, 4 for disclaimer
    private int mode;

    /**
     * One row per result, holding title, author, id and the URL that FIRE requests as a detail
     * page.
     */
    private String[][] bookList;
    /**
     * Holds an x and y for each list row, plus one extra final row that holds the page buttons.
     * Positions are rebuilt by layoutList whenever the scroll offset or font changes.
     */
    private int[][] itemPositions;
    /**
     * itemCount is the result count plus one for the button row. lastItemIndex is the number of
     * selectable slots, so selectedIndex runs from 0 to lastItemIndex - 1. For example, 10 results
     * on a middle page give itemCount 11 and lastItemIndex 12, with slot 10 as the previous button
     * and slot 11 as the next button.
     */
    private int itemCount = 0, lastItemIndex = 0, selectedIndex = 0;
    /**
     * Both are read from the "count" and "page" fields of the list response and decide which page
     * buttons exist.
     */
    private int totalPages, currentPage;
    /**
     * Each stays null when its direction is not available, and every use checks for null first.
     */
    private OptionItem prevButton, nextButton;
    private ScaledImage dividerImage;
    /**
     * smallFont is the table entry after font. paint compares font with the table entry to notice
     * a font-size change in the configuration.
     */
    private Font font = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex],
         smallFont = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex + 1];
    /**
     * A row holds the title line, the author line and a divider, with a gap before each and 1
     * extra pixel. For example, a small font of 12, a font of 14 and a gap of 2 give 1 + 12 + 14 +
     * 6 = 33. scrollOffset is added to every row's y and is zero or negative once the list has
     * scrolled down.
     */
    private int rowHeight = 1 + smallFont.getHeight() + font.getHeight() + 3 * WinduMIDlet.instance.config.gap, scrollOffset = 0;
    /**
     * Shared by the list and detail views. updateScrollBar resets its range whenever the mode or
     * the layout changes.
     */
    private ProgressBar scrollBar;

    /**
     * Detail fields copied from the JSON response. freeFlag is parsed as an integer when an action
     * is chosen: 0, 1 or 2.
     */
    private String bookTitle, bookAuthor, bookType, bookSize, bookRating, coverUrl, bookIntro, commentUrl,
            freeFlag, downloadUrl, readOnlineUrl, extSourceUrl;
    /**
     * The three arrays run in parallel, one entry per "seealso" item. relatedTypes picks what FIRE
     * does: 1 requests a list, 2 requests a detail page and 3 opens the URL as a page.
     */
    private String[] relatedTitles;
    private int[] relatedTypes;
    private String[] relatedUrls;
    /**
     * defaultCover is the placeholder, loaded once and kept. loadedCover holds the fetched cover
     * and is released before it is replaced.
     */
    private ScaledImage defaultCover, loadedCover;
    /**
     * The image that is actually drawn. Its width and height drive the detail layout, and a
     * fetched cover is scaled to the same size so the layout stays valid.
     */
    private Image coverImage;
    /**
     * Three slots. The third slot is null when an external source gives only two buttons.
     */
    private OptionItem[] actionButtons = new OptionItem[3];
    /**
     * Values below buttonCount select a button, and higher values select related entry
     * selectedDetailIndex - buttonCount. detailRowCount is buttonCount plus the related count.
     * detailLayoutHeight is the number of slots in detailPositions, which is 15.
     */
    private int selectedDetailIndex = 0, detailRowCount, detailLayoutHeight;
    /**
     * One x and y pair per layout slot; layoutDetail lists what each index holds.
     */
    private int[][] detailPositions;
    /**
     * The y of each selectable row: buttons first, then related entries. Buttons with equal y
     * share a visual row, which LEFT, RIGHT and DOWN use to group them.
     */
    private int[] detailRowY;
    /**
     * Vertical offset of the whole detail view, zero at the top and negative when scrolled down.
     */
    private int detailScroll;
    private int introLineCount;
    /**
     * Filled by wrapText with pairs of string-encoded start and end indices into bookIntro, so the
     * line count is half its size.
     */
    private Vector introLines = new Vector();
    private int relatedCount, buttonCount;

    /**
     * Set through setVisible. Key handlers act only while it is true, and selection highlights and
     * the scroll bar are drawn only then.
     */
    private boolean focused = false;
    /**
     * Appended to the page-change URLs for previous and next pages.
     */
    private String searchKeyword;

    // 1 when opened directly, 2 when loaded from the result list,
    // 3 when loaded from the detail view
    private int pageMode = 0;
    /**
     * Set by startRequest for every request except cover fetches. While set, keys are ignored, the
     * menu offers only command 0, and that command cancels the request.
     */
    private boolean loading = false;
    private BookShelfScreen disclaimerPanel = null;
    private ScrollText disclaimerText = null;
    /**
     * disclaimerFocus is 0 while the panel takes keys and 1 while the disclaimer text takes them.
     * disclaimerLines sets the text box height in lines.
     */
    private int disclaimerFocus, disclaimerLines = 3;
    /**
     * Used only in mode 4, as the graphics passed to the panel and the text.
     */
    private TranslatedGraphics offscreenBuffer = null;

    /**
     * Scroll ranges for the list and detail views, each at least the page height. They are kept so
     * that returning to a view can restore its scroll bar.
     */
    private int listScrollMax, detailScrollMax;
    /**
     * Sized to the placeholder cover and painted over the cover slot while coverPending is true.
     */
    private Spacer2 loadingIndicator;

    /**
     * True from the start of the cover fetch until it succeeds or fails.
     */
    private boolean coverPending = false;

    /**
     * The most recent loader started by startRequest. Command 0 during loading cancels this one.
     */
    private PageLoader pendingRequest;

    /**
     * Reused wrapper for drawing buttons, the scroll bar and the indicator at an offset. copyFrom
     * refreshes it from the current graphics instead of allocating a new wrapper each frame.
     */
    private TranslatedGraphics drawBuffer;

    /**
     * Takes the screen size, then parses content as a list (mode 2) or a detail page (mode 3),
     * with pageMode 1 so that back leaves the screen. Any other mode leaves content unparsed.
     */
    public BookSearchPage(int mode, String content, String keyword) {
        pageType = WinduMIDlet.instance.screenManager.nextId();
        this.mode = mode;
        setPosition(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.scrollOffset);
        // Loaded before parsing because layoutDetail and paint read the divider's size.
        dividerImage = WinduMIDlet.instance.resourceCache.loadImage("/bypic/fengexian.png", 0, 0, null);
        if (mode == 2) {
            loadSearchResults(content, keyword, 1);
        } else if (mode == 3) {
            loadBookDetail(content, 1);
        }
    }

    /**
     * pageMode records where the list was loaded from and is later read by the back command.
     */
    private void loadSearchResults(String content, String keyword, int pageMode) {
        searchKeyword = keyword;
        this.pageMode = pageMode;
        // JSON object for search results list
        JsonParser jsonParser = new JsonParser(content);
        try {
            JsonNode jsonNode = jsonParser.parse();
            JsonMap rootMap = jsonNode.getRoot();
            ItemList listArray = rootMap.getItem("list");
            bookList = new String[listArray.count][4];
            for (int i = 0; i < listArray.count; i++) {
                JsonMap bookMap = listArray.getItemData(i);
                bookList[i][0] = bookMap.getString("title");
                bookList[i][1] = bookMap.getString("author");
                bookList[i][2] = bookMap.getString("id");
                bookList[i][3] = bookMap.getString("url");                
            }
            totalPages = rootMap.getInt("count");
            currentPage = rootMap.getInt("page");
            // One extra position is reserved for the row that holds the page buttons.
            itemCount = listArray.count + 1;
            itemPositions = new int[itemCount][2];
        } catch (Exception ex) {
            // On any parse error a connection-failure dialog is shown and the rest of the method
            // is skipped, so mode and layout are not changed.
            new OptionDialog(this, "提示", "连网失败，请稍后重试。", "确定", null, 200, 200).refresh();
            return;
        }
        // Decides which page buttons exist and how many selectable slots there are. For example,
        // with 10 results: a single page gives lastItemIndex 10, the first or last of several
        // pages gives 11 with one button, and a middle page gives 12 with both buttons.
        if (totalPages == 1) {
            prevButton = null;
            nextButton = null;
            lastItemIndex = itemCount - 1;
        } else if (totalPages > 1) {
            if (currentPage == 1) {
                prevButton = null;
                nextButton = new OptionItem("下一页", 0xFFFFFF, font, 0);
                nextButton.listener = this;
                lastItemIndex = itemCount;
            } else if (currentPage == totalPages) {
                prevButton = new OptionItem("上一页", 0xFFFFFF, font, 0);
                prevButton.listener = this;
                nextButton = null;
                lastItemIndex = itemCount;
            } else {
                prevButton = new OptionItem("上一页", 0xFFFFFF, font, 0);
                prevButton.listener = this;
                nextButton = new OptionItem("下一页", 0xFFFFFF, font, 0);
                nextButton.listener = this;
                lastItemIndex = itemCount + 1;
            }
        }
        // Zero pages skips the reset of selection, the new layout and the mode switch.
        if (totalPages != 0) {
            selectedIndex = 0;
            scrollOffset = 0;
            layoutList(scrollOffset);
            mode = 2;
            // Asks the command bar listener to rebuild the menu for the current screen now that
            // mode has changed.
            WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
        }
        // The scroll range covers every row including the button row, or leaves the button row out
        // when there is only one page. For example, 10 results with a row height of 33 give 363
        // across several pages and 330 for one page. The range is never smaller than the page
        // height.
        listScrollMax = itemCount * rowHeight;
        if (totalPages == 1) {
            listScrollMax = (itemCount - 1) * rowHeight;
        }
        if (listScrollMax < height) {
            listScrollMax = height;
        }
        updateScrollBar(listScrollMax);
        // The scroll bar takes a positive position, so the offset is negated.
        scrollBar.start(-scrollOffset);
        this.needsRedraw = true;
        System.gc();
    }

    /**
     * Parses a book record, builds the buttons and layout, switches to mode 3 and starts a
     * background fetch of the cover if a cover URL is present.
     */
    private void loadBookDetail(String content, int pageMode) {
        this.pageMode = pageMode;
        // The placeholder is loaded on the first detail load only and reused by later ones.
        if (defaultCover == null) {
            defaultCover = WinduMIDlet.instance.resourceCache.loadImage("/bypic/zwfm.png", 0, 0, null);
        }
        JsonParser jsonParser = new JsonParser(content);
        try {
            JsonNode jsonNode = jsonParser.parse();
            JsonMap rootMap = jsonNode.getRoot();
            bookTitle = rootMap.getString("title");
            bookAuthor = rootMap.getString("author");
            bookType = rootMap.getString("type");
            // Several fields are read without being stored: "id" here, and "date" and "cmtnum"
            // below.
            rootMap.getString("id");
            bookSize = rootMap.getString("size");
            bookRating = rootMap.getString("rating");
            rootMap.getString("date");
            coverUrl = rootMap.getString("cov");
            bookIntro = rootMap.getString("intro");
            // An empty introduction is replaced with a placeholder text so the intro section still
            // has one line.
            if (bookIntro.length() <= 0) {
                bookIntro = "暂无";
            }
            rootMap.getString("cmtnum");
            commentUrl = rootMap.getString("cmt");
            freeFlag = rootMap.getString("free");
            downloadUrl = rootMap.getString("dlurl");
            readOnlineUrl = rootMap.getString("readol");
            extSourceUrl = rootMap.getString("extsrc");
            ItemList searchResults = rootMap.getItem("seealso");
            relatedCount = searchResults.count;
            relatedTitles = new String[relatedCount];
            relatedTypes = new int[relatedCount];
            relatedUrls = new String[relatedCount];
            for (int i = 0; i < relatedCount; i++) {
                JsonMap bookMap = searchResults.getItemData(i);
                relatedTitles[i] = bookMap.getString("n");
                relatedTypes[i] = bookMap.getInt("t");
                relatedUrls[i] = bookMap.getString("u");
            }
        } catch (Exception ex) {
            return;
        }
        // Layout starts from the placeholder's size; a fetched cover is later scaled to match it.
        coverImage = defaultCover.image;
        detailLayoutHeight = 0;
        detailRowCount = relatedCount;
        detailScroll = 0;
        // 15 layout positions, see layoutDetail
        detailLayoutHeight += 15;
        // A non-empty external source gives two buttons (search content, view comments) instead of
        // download, read online and view comments. buttonCount also decides which menu entries
        // setCallback adds.
        if (extSourceUrl != null && extSourceUrl.length() > 0) {
            buttonCount = 2;
            actionButtons[0] = new OptionItem("搜索内容", 0xFFFFFF, font, 0);
            actionButtons[0].listener = this;
            actionButtons[1] = new OptionItem("查看评论", 0xFFFFFF, font, 0);
            actionButtons[1].listener = this;
            actionButtons[2] = null;
        } else {
            buttonCount = 3;
            actionButtons[0] = new OptionItem("下载本书", 0xFFFFFF, font, 0);
            actionButtons[0].listener = this;
            actionButtons[1] = new OptionItem("在线阅读", 0xFFFFFF, font, 0);
            actionButtons[1].listener = this;
            actionButtons[2] = new OptionItem("查看评论", 0xFFFFFF, font, 0);
            actionButtons[2].listener = this;
        }
        // Selectable rows are the buttons followed by the related entries. For example, 3 buttons
        // and 4 related books give 7 rows.
        detailRowCount += buttonCount;
        detailPositions = new int[detailLayoutHeight][2];
        detailRowY = new int[detailRowCount];
        // Wraps the introduction to the page width minus the 10-pixel margins on both sides.
        WinduMIDlet.wrapText(introLines, bookIntro, font, width - 20);
        introLineCount = introLines.size() / 2;
        layoutDetail(detailScroll);
        // The range runs from the top to the start of the related list, plus one line per related
        // entry and three spare lines. Subtracting detailScroll makes the result independent of
        // the current offset. For example, a related list at 300 with 4 entries and a line height
        // of 16 gives 300 + 7 × 16 = 412.
        detailScrollMax = detailPositions[14][1] + (3 + relatedCount) * (font.getHeight() + WinduMIDlet.instance.config.gap) - detailScroll;
        if (detailScrollMax < height) {
            detailScrollMax = height;
        }
        updateScrollBar(detailScrollMax);
        scrollBar.start(-detailScroll);
        selectedDetailIndex = 0;
        // The first button starts selected and scrolling.
        actionButtons[selectedDetailIndex].setScrollable(true);
        this.mode = 3;
        WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
        needsRedraw = true;
        // The cover is fetched as action type 3 and not in the foreground; startRequest does not
        // set loading for this type.
        if (coverUrl != null && coverUrl.length() > 0) {
            startRequest(coverUrl, 3, false);
            coverPending = true;
            if (loadingIndicator == null) {
                loadingIndicator = new Spacer2(coverImage.getWidth(), coverImage.getHeight());
            }
        }
        System.gc();
    }
    
    /**
     * Applies the new focus, rebuilds the menu only when focus actually changes, then turns the
     * selected button's scrolling on or off to match. Always returns true.
     */
    public boolean setVisible(boolean state) {
        if (focused != state) {
            focused = state;
            WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
        }
        // Which slot maps to which page button depends on the page. On the first page only next
        // exists, at lastItemIndex - 1. On the last page only previous exists, at lastItemIndex -
        // 1. On middle pages previous is at lastItemIndex - 2 and next at lastItemIndex - 1.
        if (mode == 2) {
            if (currentPage == 1) {
                if (selectedIndex == lastItemIndex - 1 && totalPages > 1) {
                    nextButton.setScrollable(focused);
                }
            } else if (currentPage == totalPages) {
                if (selectedIndex == lastItemIndex - 1 && totalPages > 1) {
                    prevButton.setScrollable(focused);
                }
            } else {
                if (selectedIndex == lastItemIndex - 2) {
                    prevButton.setScrollable(focused);
                } else if (selectedIndex == lastItemIndex - 1) {
                    nextButton.setScrollable(focused);
                }
            }
        } else if (mode == 3) {
            if (selectedDetailIndex >= 0 && selectedDetailIndex < buttonCount) {
                actionButtons[selectedDetailIndex].setScrollable(focused);
            }
        }
        return true;
    }

    /**
     * Returns cached images to the resource cache and releases button icons, dropping every
     * reference so nothing is held after the page goes.
     */
    public void reset() {
        WinduMIDlet.instance.resourceCache.releaseImage(dividerImage);
        dividerImage = null;
        WinduMIDlet.instance.resourceCache.releaseImage(defaultCover);
        defaultCover = null;
        WinduMIDlet.instance.resourceCache.releaseImage(loadedCover);
        loadedCover = null;
        coverImage = null;
        if (prevButton != null) {
            prevButton.releaseIcon();
            prevButton = null;
        }
        if (nextButton != null) {
            nextButton.releaseIcon();
            nextButton = null;
        }
        for (int i = 0; i < 3; i++) {
            if (actionButtons[i] != null) {
                actionButtons[i].releaseIcon();
                actionButtons[i] = null;
            }
        }
        if (scrollBar != null) {
            scrollBar = null;
        }
    }

    public String[] getOptions() {
        return null;
    }

    public String getTitle() {
        return "列表或详情"; 
    }

    public byte getType() {
        return this.pageType;
    }

    public String getText(boolean selected, String originalText) {
        return null;
    }

    /**
     * Marks the view for redraw when it is focused and not loading. Every path returns false, so
     * the key is never claimed here.
     */
    public boolean onKey(int key) {
        if (loading) return false;
        if (focused) {
            needsRedraw = true;
            if (mode == 2) {
                // Results list
                return false;
            } else if (mode == 3) {
                // Book detail
                final int keyCode = key, gameAction = ((Canvas) WinduMIDlet.instance.screenManager).getGameAction(keyCode);
                switch (gameAction) {
                    case Canvas.FIRE:
                        // Ignore fire while the selected item is scrolled out of view
                        if ((detailPositions[8][1] < 0 && selectedDetailIndex < buttonCount)
                                || (detailPositions[14][1] + font.getHeight() + WinduMIDlet.instance.config.gap > height && 
                                selectedDetailIndex >= buttonCount)) {
                            return false;
                        }
                        return false;
                    default:
                        return false;
                }
            } else if (mode == 4) {
                return false;
            }
        }
        return false;
    }

    /**
     * The two keys that match frameWidth and frameHeight trigger the command bar's first and
     * second commands even while loading or unfocused. Other keys go to the buttons only when the
     * page is focused and idle, and the method then returns false.
     */
    public boolean onKeyDown(int key) {
        if (key == WinduMIDlet.instance.frameWidth) {
            WinduMIDlet.instance.commandBar.activateFirst();
            return true;
        }
        if (key == WinduMIDlet.instance.frameHeight) {
            WinduMIDlet.instance.commandBar.activateSecond();
            return true;
        }
        if (loading) return false;
        if (focused) {
            needsRedraw = true;
            if (mode == 2) {
                // Results list
                final int keyCode = key;
                // Both page buttons are offered the key-down, and the method returns false either
                // way.
                if ((this.prevButton != null && prevButton.consumesKey(keyCode)) ||
                        (this.nextButton != null && nextButton.consumesKey(keyCode))) {
                    return false;
                }
                return false;
            } else if (mode == 3) {
                // Book detail
                final int keyCode = key, gameAction = ((Canvas) WinduMIDlet.instance.screenManager).getGameAction(keyCode);
                switch (gameAction) {
                    case Canvas.FIRE:
                        // Ignore fire while the selected item is scrolled out of view
                        if ((detailPositions[8][1] < 0 && selectedDetailIndex < buttonCount)
                                || (detailPositions[14][1] + font.getHeight() + WinduMIDlet.instance.config.gap > height && 
                                selectedDetailIndex >= buttonCount)) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                // Let the buttons see the key first
                if (actionButtons[0] != null && actionButtons[0].consumesKey(keyCode)) {                            
                } else if (actionButtons[1] != null && actionButtons[1].consumesKey(keyCode)) {                            
                } else if (actionButtons[2] != null) {
                    actionButtons[2].consumesKey(keyCode);
                }
                return false;
            } else if (mode == 4) {
                return false;
            }
        }
        return false;
    }

    /**
     * Handles navigation and selection. Buttons get the key first, then the game action moves the
     * selection and scroll offset, and a true result means the key was used.
     */
    public boolean onKeyUp(int key) {
        if (loading) return false;
        if (focused) {
            needsRedraw = true;
            if (mode == 2) {
                // Results list
                final int keyCode = key, gameAction = ((Canvas) WinduMIDlet.instance.screenManager).getGameAction(keyCode);
                // If either page button handles the key, list navigation is skipped for this key.
                if ((this.prevButton != null && prevButton.handleKey(keyCode)) || (this.nextButton != null && nextButton.handleKey(keyCode))) {
                    return false;
                }
                switch (gameAction) {
                    case Canvas.UP:
                        // UP on the first slot changes nothing and falls through to return false.
                        if (selectedIndex != 0) {
                            // Turns off scrolling on the button currently selected before the
                            // selection moves; the same mapping turns it back on after the move.
                            if (totalPages != 1 && totalPages > 1) {
                                if (currentPage == 1) {
                                    if (selectedIndex == lastItemIndex - 1) {
                                        nextButton.setScrollable(false);
                                    }
                                } else if (currentPage == totalPages) {
                                    if (selectedIndex == lastItemIndex - 1) {
                                        prevButton.setScrollable(false);
                                    }
                                } else {
                                    if (selectedIndex == lastItemIndex - 2) {
                                        prevButton.setScrollable(false);
                                    } else if (selectedIndex == lastItemIndex - 1) {
                                        nextButton.setScrollable(false);
                                    }
                                }
                            }
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = 0;
                            }
                            // Check scrolling
                            if (selectedIndex < itemCount && itemPositions[selectedIndex][1] < 0) {
                                scrollOffset += 0 - itemPositions[selectedIndex][1];
                                layoutList(scrollOffset);
                            }
                            if (scrollBar != null) {
                                scrollBar.start(-scrollOffset);
                            }
                            if (totalPages != 1 && totalPages > 1) {
                                if (currentPage == 1) {
                                    if (selectedIndex == lastItemIndex - 1) {
                                        nextButton.setScrollable(true);
                                    }
                                } else if (currentPage == totalPages) {
                                    if (selectedIndex == lastItemIndex - 1) {
                                        prevButton.setScrollable(true);
                                    }
                                } else {
                                    if (selectedIndex == lastItemIndex - 2) {
                                        prevButton.setScrollable(true);
                                    } else if (selectedIndex == lastItemIndex - 1) {
                                        nextButton.setScrollable(true);
                                    }
                                }
                            }
                            return true;
                        }
                        break;
                    case Canvas.DOWN:
                        // DOWN stops at the last selectable slot.
                        if (selectedIndex != this.lastItemIndex - 1) {
                            if (totalPages != 1 && totalPages > 1) {
                                if (currentPage == 1) {
                                    if (selectedIndex == lastItemIndex - 1) {
                                        nextButton.setScrollable(false);
                                    }
                                } else if (currentPage == totalPages) {
                                    if (selectedIndex == lastItemIndex - 1) {
                                        prevButton.setScrollable(false);
                                    }
                                } else {
                                    if (selectedIndex == lastItemIndex - 2) {
                                        prevButton.setScrollable(false);
                                    } else if (selectedIndex == lastItemIndex - 1) {
                                        nextButton.setScrollable(false);
                                    }
                                }
                            }
                            selectedIndex++;
                            if (selectedIndex > lastItemIndex - 1) {
                                selectedIndex = lastItemIndex - 1;
                            }
                            // A row whose bottom passes the page bottom is scrolled up until its
                            // bottom meets the edge. For example, with a height of 300, a row at
                            // 290 and a row height of 33, the offset changes by 300 - 290 - 33 =
                            // -23 and the row lands at 267.
                            if (selectedIndex <= itemCount - 1 && itemPositions[selectedIndex][1] + rowHeight > height) {
                                scrollOffset += height - (itemPositions[selectedIndex][1]) - 1 * rowHeight;
                                layoutList(scrollOffset);
                            }
                            if (scrollBar != null) {
                                scrollBar.start(-scrollOffset);
                            }
                            if (totalPages != 1 && totalPages > 1) {
                                if (currentPage == 1) {
                                    if (selectedIndex == lastItemIndex - 1) {
                                        nextButton.setScrollable(true);
                                    }
                                } else if (currentPage == totalPages) {
                                    if (selectedIndex == lastItemIndex - 1) {
                                        prevButton.setScrollable(true);
                                    }
                                } else {
                                    if (selectedIndex == lastItemIndex - 2) {
                                        prevButton.setScrollable(true);
                                    } else if (selectedIndex == lastItemIndex - 1) {
                                        nextButton.setScrollable(true);
                                    }
                                }
                            }
                            return true;
                        }
                        break;
                    case Canvas.FIRE:
                        // Check selection
                        if (selectedIndex < itemCount - 1) {
                            startRequest(bookList[selectedIndex][3], 2, true);
                        }
                        return true;
                    default:
                        break;
                }
                return false;
            } else if (mode == 3) {
                // Book detail
                final int keyCode = key, gameAction = ((Canvas) WinduMIDlet.instance.screenManager).getGameAction(keyCode);
                switch (gameAction) {
                    case Canvas.FIRE:
                        // Ignore fire while the selected item is scrolled out of view
                        if ((detailPositions[8][1] < 0 && selectedDetailIndex < buttonCount)
                                || (detailPositions[14][1] + font.getHeight() + WinduMIDlet.instance.config.gap > height && 
                                selectedDetailIndex >= buttonCount)) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                // Let the buttons handle the key first
                if (actionButtons[0] != null && actionButtons[0].handleKey(keyCode)) {
                    return false;
                } else if (actionButtons[1] != null && actionButtons[1].handleKey(keyCode)) {
                    return false;
                } else if (actionButtons[2] != null && actionButtons[2].handleKey(keyCode)) {
                    return false;
                }
                
                switch (gameAction) {
                    // detailPositions[0][1] - 6 equals detailScroll, so UP acts when a related row
                    // is selected or when the page is scrolled down. At the top with a button
                    // selected, UP does nothing.
                    case Canvas.UP:
                        if ((selectedDetailIndex >= buttonCount || detailPositions[0][1] - 6 < 0)) {
                            if (selectedDetailIndex < buttonCount && selectedDetailIndex >= 0) {
                                actionButtons[selectedDetailIndex].setScrollable(false);
                            }
                            // From a related row below the first one, UP simply moves up one row.
                            if (selectedDetailIndex > buttonCount) {
                                selectedDetailIndex--;
                            } else if (selectedDetailIndex > 0 && detailPositions[6 + selectedDetailIndex - 1][1] >= 0) {
                                if (detailPositions[6 + selectedDetailIndex][1] > detailPositions[6][1]) {
                                    int tempIndex = selectedDetailIndex;
                                    do {
                                        selectedDetailIndex--;
                                    } while (selectedDetailIndex > 0 &&
                                            (detailPositions[tempIndex + 6][1] == detailPositions[6 + selectedDetailIndex][1]));
                                } else {
                                    // Scrolls up two lines while more than three lines remain
                                    // above, otherwise snaps to the top. For example, with a line
                                    // height of 16, -60 becomes -28, while -40 becomes 0.
                                    if (detailPositions[0][1] - 6 < -3 * (font.getHeight() + WinduMIDlet.instance.config.gap)) {
                                        detailScroll += 2 * (font.getHeight() + WinduMIDlet.instance.config.gap);
                                    } else {
                                        detailScroll = 0;
                                    }
                                    layoutDetail(detailScroll);
                                }
                                if (selectedDetailIndex <= 0) {
                                    selectedDetailIndex = 0;
                                }
                            } else if (selectedDetailIndex > 0 && detailPositions[6 + selectedDetailIndex - 1][1] +
                                    2 * (font.getHeight() + WinduMIDlet.instance.config.gap) >= 0) {
                                if (detailPositions[0][1] - 6 < -3 * (font.getHeight() + WinduMIDlet.instance.config.gap)) {
                                    detailScroll += 2 * (font.getHeight() + WinduMIDlet.instance.config.gap);
                                } else {
                                    detailScroll = 0;
                                }
                                layoutDetail(detailScroll);
                                if (detailPositions[6 + selectedDetailIndex][1] > detailPositions[6][1] ||
                                        selectedDetailIndex > buttonCount - 1) {
                                    if (selectedDetailIndex <= buttonCount - 1) {
                                        int tempIndex = selectedDetailIndex;
                                        do {
                                            selectedDetailIndex--;
                                        } while (selectedDetailIndex > 0 &&
                                                (detailPositions[tempIndex + 6][1] == detailPositions[6 + selectedDetailIndex][1]));
                                    } else {
                                        selectedDetailIndex = buttonCount - 1;
                                    }
                                }
                                if (selectedDetailIndex <= 0) {
                                    selectedDetailIndex = 0;
                                }
                            } else {
                                if (detailPositions[0][1] - 6 < -3 * (font.getHeight() + WinduMIDlet.instance.config.gap)) {
                                    detailScroll += 2 * (font.getHeight() + WinduMIDlet.instance.config.gap);
                                } else {
                                    detailScroll = 0;
                                }
                                layoutDetail(detailScroll);
                            }
                            // Syncs the scroll bar and re-enables scrolling on a newly selected
                            // button after any UP move.
                            scrollBar.start(-detailScroll);
                            if (selectedDetailIndex < buttonCount && selectedDetailIndex >= 0) {
                                actionButtons[selectedDetailIndex].setScrollable(true);
                            }
                            return true;
                        }
                        break;
                    // Moves left only among buttons after the first, and only when the previous
                    // button is on the same row. The key still counts as handled if no move
                    // happens.
                    case Canvas.LEFT:
                        if (selectedDetailIndex < buttonCount && selectedDetailIndex > 0) {
                            actionButtons[selectedDetailIndex].setScrollable(false);
                            if (detailPositions[6 + selectedDetailIndex][1] == detailPositions[6 + selectedDetailIndex - 1][1]) {
                                selectedDetailIndex--;
                            }
                            actionButtons[selectedDetailIndex].setScrollable(true);
                            return true;
                        }
                        return false;
                    // Moves right only when the next button is on the same row. Related rows never
                    // get here, because their index is at least buttonCount.
                    case Canvas.RIGHT:
                        if (selectedDetailIndex < buttonCount - 1) {
                            actionButtons[selectedDetailIndex].setScrollable(false);
                            if (detailPositions[6 + selectedDetailIndex][1] == detailPositions[6 + selectedDetailIndex + 1][1]) {
                                selectedDetailIndex++;
                            }
                            actionButtons[selectedDetailIndex].setScrollable(true);
                            return true;
                        }
                        return false;
                    // DOWN is refused only when the last row is selected and four line heights
                    // below it already fit in the page, which means the end of the content is
                    // visible.
                    case Canvas.DOWN:
                        if (!(selectedDetailIndex == detailRowCount - 1 && detailRowY[detailRowCount - 1]
                                + 4 * (font.getHeight() + WinduMIDlet.instance.config.gap) <= height)) {
                            if (selectedDetailIndex < buttonCount && selectedDetailIndex >= 0) {
                                actionButtons[selectedDetailIndex].setScrollable(false);
                            }
                            // On the last row DOWN only scrolls: two lines if the row's bottom is
                            // off-screen, otherwise exactly enough to bring the end into view. For
                            // example, with a height of 300, a last row at 250 and a line height
                            // of 16, it scrolls by 250 + 64 - 300 = 14.
                            if (selectedDetailIndex == detailRowCount - 1) {
                                if (detailRowY[detailRowCount - 1] + (font.getHeight() + WinduMIDlet.instance.config.gap) > height) {
                                    detailScroll -= 2 * (font.getHeight() + WinduMIDlet.instance.config.gap);
                                } else {
                                    detailScroll -= detailRowY[detailRowCount - 1] + 4 * (font.getHeight() + WinduMIDlet.instance.config.gap) - height;
                                }
                                layoutDetail(detailScroll);
                                scrollBar.start(-detailScroll);
                                return true;
                            }
                            // Advances past every row that shares the old row's y, so a single
                            // DOWN leaves a whole button row.
                            int tempIndex = selectedDetailIndex;
                            do {
                                selectedDetailIndex++;
                            } while (selectedDetailIndex < detailRowCount - 1 && (detailRowY[tempIndex] == detailRowY[selectedDetailIndex]));
                            if (selectedDetailIndex > detailRowCount - 1) {
                                selectedDetailIndex = detailRowCount - 1;
                            }
                            // If the new row's bottom is off-screen, the view scrolls. When the
                            // new row starts at most one line past the bottom, the selection stays
                            // unless the old row was itself off-screen. When it is further down,
                            // the selection goes back to the old row and only the view moves.
                            if (detailRowY[selectedDetailIndex] + (font.getHeight() + WinduMIDlet.instance.config.gap) > height) {
                                if (detailRowY[selectedDetailIndex] - (font.getHeight() + WinduMIDlet.instance.config.gap) <= height) {
                                    if (detailRowY[detailRowCount - 1] + (font.getHeight() + WinduMIDlet.instance.config.gap) > height) {
                                        detailScroll -= 2 * (font.getHeight() + WinduMIDlet.instance.config.gap);
                                    } else {
                                        detailScroll -= detailRowY[detailRowCount - 1] + 4 * (font.getHeight() + WinduMIDlet.instance.config.gap) - height;
                                    }
                                    if (detailRowY[tempIndex] + (font.getHeight() + WinduMIDlet.instance.config.gap) > height) {
                                        selectedDetailIndex = tempIndex;
                                    }
                                    
                                    layoutDetail(detailScroll);
                                } else {
                                    if (detailRowY[detailRowCount - 1] + (font.getHeight() + WinduMIDlet.instance.config.gap) > height) {
                                        detailScroll -= 2 * (font.getHeight() + WinduMIDlet.instance.config.gap);
                                    } else {
                                        detailScroll -= detailRowY[detailRowCount - 1] + 4 * (font.getHeight() + WinduMIDlet.instance.config.gap) - height;
                                    }
                                    layoutDetail(detailScroll);
                                    selectedDetailIndex = tempIndex;
                                }
                            }
                            
                            scrollBar.start(-detailScroll);
                            if (selectedDetailIndex < buttonCount && selectedDetailIndex >= 0) {
                                actionButtons[selectedDetailIndex].setScrollable(true);
                            }
                            return true;
                        }
                        break;
                    case Canvas.FIRE:
                        // FIRE on a related row acts by its type. Any other type, or FIRE on a
                        // button row, does nothing here but is still reported as handled.
                        if (selectedDetailIndex >= buttonCount && selectedDetailIndex < detailRowCount) {
                            if (relatedTypes[selectedDetailIndex - buttonCount] == 1) {
                                // Search result list
                                startRequest(this.relatedUrls[selectedDetailIndex - buttonCount], 1, true);
                            } else if (relatedTypes[selectedDetailIndex - buttonCount] == 2) {
                                // Book detail
                                startRequest(this.relatedUrls[selectedDetailIndex - buttonCount], 2, true);
                            } else if (relatedTypes[selectedDetailIndex - buttonCount] == 3) {
                                WinduMIDlet.instance.openPage(relatedTitles[selectedDetailIndex - buttonCount], relatedUrls[selectedDetailIndex - buttonCount], 0);
                            }
                        }
                        return true;
                    default:
                        break;
                }
            } else if (mode == 4) {
                // Disclaimer, send the key to the panel and the text
                final int keyCode = key, gameAction = ((Canvas) WinduMIDlet.instance.screenManager).getGameAction(keyCode);
                switch (gameAction) {
                    // From the text, UP hands focus back to the panel once the text can no longer
                    // scroll up.
                    case Canvas.UP:
                        if (disclaimerFocus == 0) {
                            return disclaimerPanel.onKeyUp(keyCode);
                        }
                        if (disclaimerFocus == 1 && !disclaimerText.handleKey(keyCode)) {
                            disclaimerText.setScrollable(false);
                            disclaimerFocus = 0;
                            disclaimerPanel.setVisible(true);
                        }
                        return true;
                    // The panel also receives DOWN through onKeyUp. When it does not use the key,
                    // focus moves to the disclaimer text.
                    case Canvas.DOWN:
                        if (disclaimerFocus == 1) {
                            return disclaimerText.handleKey(keyCode);
                        }
                        if (disclaimerFocus == 0 && !disclaimerPanel.onKeyUp(keyCode)) {
                            disclaimerPanel.setVisible(false);
                            disclaimerFocus = 1;
                            disclaimerText.setScrollable(true);
                            needsRedraw = true;
                        }
                        return true;
                    // Other keys go to whichever part has focus, and the method returns false.
                    default:
                        if (disclaimerFocus == 0) {
                            disclaimerPanel.onKeyUp(keyCode);
                        } else if (disclaimerFocus == 1) {
                            disclaimerText.handleKey(keyCode);
                        }
                        return false;
                }
            }

        }
        return false;
    }
    


    /**
     * Does nothing; state changes happen in key handlers and request callbacks.
     */
    public void update() {

    }

    /**
     * The static part of each view is drawn only while needsRedraw is set. The list highlight,
     * scroll bar, cover indicator and disclaimer panel are painted on every call.
     */
    public void paint(TranslatedGraphics g, int frame, boolean requestRedraw) {
        if (requestRedraw) {
            needsRedraw = true;
        }
        // Fonts are compared by identity with the current table entry, so a font-size change in
        // the configuration recomputes row height and rebuilds the layout. In detail mode the list
        // is laid out again too, and the introduction is wrapped again before the detail layout,
        // because slot 12 depends on the line count.
        if (font != UiResources.fontTable[WinduMIDlet.instance.config.fontIndex]) {
            font = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex];
            smallFont = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex + 1];
            rowHeight = 1 + smallFont.getHeight() + font.getHeight() + 3 * WinduMIDlet.instance.config.gap;
            if (mode == 2) {
                layoutList(scrollOffset);
            } else if (mode == 3) {
                layoutList(scrollOffset);
                WinduMIDlet.wrapText(introLines, bookIntro, font, width - 20);
                introLineCount = introLines.size() / 2;
                layoutDetail(detailScroll);
            }
            needsRedraw = true;
        }
        // Clips drawing to the page area.
        g.setClip(0, 0, this.width, this.height);
        if (mode == 2) {
            // Search result list
            if (needsRedraw) {
                needsRedraw = false;
                paintBackground(g);
                g.setColor(0x666666);
                // First paint the list
                for (int i = 0; i < itemCount - 1; i++) {
                    if ((itemPositions[i][1] + rowHeight <= 0) || (itemPositions[i][1] >= this.height)) {
                        continue;
                    }
                    int offset = 0;
                    if (i == selectedIndex && focused) {
                        offset = 1;
                    }
                    g.setFont(smallFont);
                    g.drawString(bookList[i][0], itemPositions[i][0] + offset, itemPositions[i][1] + WinduMIDlet.instance.config.gap, Graphics.TOP | Graphics.LEFT);
                    g.setFont(font);
                    g.drawString("作者：" + bookList[i][1], itemPositions[i][0] + offset, itemPositions[i][1] + 2 * WinduMIDlet.instance.config.gap + smallFont.getHeight(),
                            Graphics.TOP | Graphics.LEFT);
                    // The divider is centred under each row at the row's bottom, after three gaps
                    // and both text lines.
                    g.drawImage(dividerImage.image, (width - dividerImage.image.getWidth()) / 2, itemPositions[i][1] + 3 * WinduMIDlet.instance.config.gap + smallFont.getHeight() + font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                
                if (drawBuffer == null) {
                    drawBuffer = new TranslatedGraphics(g);
                } else {
                    drawBuffer.copyFrom(g);
                }
                // Then paint the buttons
                if (itemPositions[itemCount - 1][1] < height) {
                    if (prevButton != null) {
                        if (nextButton != null) {
                            // Paint two buttons
                            drawBuffer.translate(50, itemPositions[itemCount - 1][1] + (rowHeight - prevButton.height) / 2);
                        } else {
                            // Center paint only the prev button
                            drawBuffer.translate((width - prevButton.width) / 2, itemPositions[itemCount - 1][1] + (rowHeight - prevButton.height) / 2);
                        }
                        prevButton.paint(drawBuffer, frame, requestRedraw);
                    }
                    if (nextButton != null) {
                        if (prevButton != null) {
                            // Paint two buttons
                            drawBuffer.translate(width - 50 - nextButton.width, itemPositions[itemCount - 1][1] + (rowHeight - nextButton.height) / 2);
                        } else {
                            // Center paint only the next button
                            drawBuffer.translate((width - nextButton.width) / 2, itemPositions[itemCount - 1][1] + (rowHeight - nextButton.height) / 2);
                        }
                        nextButton.paint(drawBuffer, frame, requestRedraw);
                    }
                }
                
            }
            // Drawn outside the needsRedraw check, so the highlight and scroll bar stay on top on
            // every frame while the page is focused.
            if (focused) {
                paintList(g);
                paintScrollBar(g, frame, requestRedraw);
            }
        } else if (mode == 3) {
            // Book detail
            if (needsRedraw) {
                needsRedraw = false;
                paintBackground(g);
                paintDetail(g, frame, requestRedraw);
                // The selected related title is drawn here in yellow with an underline because
                // paintDetail leaves it out. Rows are spaced one line height plus 1 pixel apart.
                if (focused) {
                    g.setColor(0xFFFF00);
                    Font tempFont = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex];
                    g.setFont(tempFont);
                    if (selectedDetailIndex >= buttonCount) {
                        g.drawString(relatedTitles[selectedDetailIndex - buttonCount], detailPositions[14][0],
                                detailPositions[14][1] + (selectedDetailIndex - buttonCount) * (tempFont.getHeight() + WinduMIDlet.instance.config.gap + 1), Graphics.TOP | Graphics.LEFT);
                        g.drawLine(detailPositions[14][0], detailPositions[14][1] + 
                                (selectedDetailIndex - buttonCount) * (font.getHeight() + WinduMIDlet.instance.config.gap + 1) + font.getHeight(),
                                detailPositions[14][0] + font.stringWidth(relatedTitles[selectedDetailIndex - buttonCount]),
                                detailPositions[14][1] + (selectedDetailIndex - buttonCount) * (font.getHeight() + WinduMIDlet.instance.config.gap + 1) + font.getHeight());
                    }
                }
            }
            
            // The loading indicator sits over the cover slot for as long as the fetch is pending.
            if (coverPending) {
                if (drawBuffer == null) {
                    drawBuffer = new TranslatedGraphics(g);
                } else {
                    drawBuffer.copyFrom(g);
                }
                drawBuffer.translate(detailPositions[0][0], detailPositions[0][1]);
                if (loadingIndicator != null) {
                    loadingIndicator.paint(drawBuffer, frame, requestRedraw);
                }
            }
            if (focused) {
                paintScrollBar(g, frame, requestRedraw);
            }
        
        } else if (mode == 4) {
            // The panel paints itself on every call and is told whether a redraw is due. The area
            // below it is cleared and the disclaimer text redrawn only when needsRedraw is set,
            // and the flag is cleared after that.
            if (offscreenBuffer == null) {
                offscreenBuffer = new TranslatedGraphics(g);
            } else {
                offscreenBuffer.copyFrom(g);
            }
            if (disclaimerPanel != null) {
                offscreenBuffer.translate(0, 0);
                disclaimerPanel.paint(offscreenBuffer, frame, needsRedraw);
                if (disclaimerText != null && needsRedraw) {
                    needsRedraw = false;
                    // Clears everything below the panel's view height. The text is then placed 8
                    // pixels right and 7 pixels below the panel.
                    offscreenBuffer.translate(0, disclaimerPanel.viewHeight);
                    offscreenBuffer.setColor(0x2D323B);
                    offscreenBuffer.fillRect(0, 0, width, height - disclaimerPanel.viewHeight);
                    // Now draw the disclaimer text panel
                    offscreenBuffer.translate(8, disclaimerPanel.viewHeight + 2 + 5);
                    disclaimerText.paint(offscreenBuffer, frame, requestRedraw);
                }
                
            }
        }   
        g.resetClip();
    }

    private void paintBackground(TranslatedGraphics g) {
        // Draw background
        g.setColor(0x272727);
        g.fillRect(0, 0, width, height);
    }

    /**
     * Stacks rows from yOffset at a 10-pixel margin, including the button row. For example, with a
     * row height of 33 and an offset of -40, rows fall at -40, -7 and 26.
     */
    private void layoutList(int yOffset) {
        for (int i = 0; i < itemCount; i++) {
            itemPositions[i][0] = 10;
            itemPositions[i][1] = i * rowHeight + yOffset;
        }
    }

    /**
     * Computes the 15 slots from top to bottom. Each y builds on the one before it, so the order
     * of steps matters, and the selectable row positions in detailRowY are filled along the way.
     * It needs coverImage, dividerImage, actionButtons, detailRowY and introLineCount to be set
     * first.
     */
    private void layoutDetail(int yOffset) {
        // 0 is left image position
        detailPositions[0][0] = 10;
        detailPositions[0][1] = yOffset + 6;
        // 1 is title
        detailPositions[1][0] = detailPositions[0][0] + coverImage.getWidth() + 10;
        detailPositions[1][1] = detailPositions[0][1];
        // 2 is size
        detailPositions[2][0] = detailPositions[1][0];
        detailPositions[2][1] = detailPositions[1][1] + smallFont.getHeight() + WinduMIDlet.instance.config.gap;
        // 3 is author
        detailPositions[3][0] = detailPositions[1][0];
        detailPositions[3][1] = detailPositions[2][1] + font.getHeight() + WinduMIDlet.instance.config.gap;
        // 4 is rating
        detailPositions[4][0] = detailPositions[1][0];
        detailPositions[4][1] = detailPositions[3][1] + font.getHeight() + WinduMIDlet.instance.config.gap;
        // 5 is type
        detailPositions[5][0] = detailPositions[1][0];
        detailPositions[5][1] = detailPositions[4][1] + font.getHeight() + WinduMIDlet.instance.config.gap;
        
        // 6~8 are three buttons
        detailPositions[6][1] = (detailPositions[0][1] + coverImage.getHeight() + WinduMIDlet.instance.config.gap >
                detailPositions[5][1] + font.getHeight() + WinduMIDlet.instance.config.gap ?
            detailPositions[0][1] + coverImage.getHeight() + WinduMIDlet.instance.config.gap: 
            detailPositions[5][1] + font.getHeight() + WinduMIDlet.instance.config.gap);
        detailRowY[0] = detailPositions[6][1];
        // With three buttons, equal spacing is tried first as (width - 3 × button width) / 4. If
        // that spacing is under 2 pixels, two buttons go on a row and the third drops below the
        // first, 4 pixels lower. For example, width 176 with 56-pixel buttons gives a spacing of
        // 2, while width 160 gives -2 and falls back to a spacing of 16.
        if (actionButtons[2] != null) {
            detailPositions[6][0] = (width - 3 * actionButtons[0].width) / 4;
            if (detailPositions[6][0] < 2) {
                detailPositions[6][0] = (width - 2 * actionButtons[0].width) / 3;           
                detailPositions[7][0] = detailPositions[6][0] + actionButtons[0].width + detailPositions[6][0];
                detailPositions[7][1] = detailPositions[6][1];
                detailPositions[8][0] = detailPositions[6][0];
                detailPositions[8][1] = detailPositions[6][1] + actionButtons[0].height + 4;
            } else {
                detailPositions[7][0] = detailPositions[6][0] + actionButtons[0].width + detailPositions[6][0];
                detailPositions[7][1] = detailPositions[6][1];
                detailPositions[8][0] = detailPositions[7][0] + actionButtons[1].width + detailPositions[6][0];
                detailPositions[8][1] = detailPositions[6][1];
            }
            // Buttons 1 and 2 take their row y from slots 7 and 8, so equal values mark buttons on
            // one visual row.
            detailRowY[1] = detailPositions[7][1];
            detailRowY[2] = detailPositions[8][1];
        } else {
            // With two buttons, slot 8 holds no button, but its y still anchors the divider below.
            detailPositions[6][0] = (width - 2 * actionButtons[0].width) / 3;
            detailPositions[7][0] = detailPositions[6][0] + actionButtons[0].width + detailPositions[6][0];
            detailPositions[7][1] = detailPositions[6][1];
            detailPositions[8][0] = detailPositions[7][0] + actionButtons[1].width + detailPositions[6][0];
            detailPositions[8][1] = detailPositions[6][1] + 1;
            detailRowY[1] = detailPositions[7][1];
        }
        
        // 9 is the divider image
        detailPositions[9][0] = (width - dividerImage.image.getWidth()) / 2;
        // The divider sits under the last button row and uses the first button's height.
        detailPositions[9][1] = detailPositions[8][1] + actionButtons[0].height + 2 * WinduMIDlet.instance.config.gap;
        
        // 10 is the 简介
        detailPositions[10][0] = 10;
        detailPositions[10][1] = detailPositions[9][1] + dividerImage.image.getHeight() + WinduMIDlet.instance.config.gap;

        // 11 is the 简介内容
        detailPositions[11][0] = 10;
        detailPositions[11][1] = detailPositions[10][1] + font.getHeight() + WinduMIDlet.instance.config.gap;
        
        // 12 is the divider image
        detailPositions[12][0] = (width - dividerImage.image.getWidth()) / 2;
        // The introduction takes one line height per wrapped line.
        detailPositions[12][1] = detailPositions[11][1] + (font.getHeight() + WinduMIDlet.instance.config.gap) * introLineCount;
        
        // 13 is the related books title
        detailPositions[13][0] = 10;
        detailPositions[13][1] = detailPositions[12][1] + dividerImage.image.getHeight() + WinduMIDlet.instance.config.gap;

        // 14 relateds
        detailPositions[14][0] = 10;
        detailPositions[14][1] = detailPositions[13][1] + font.getHeight() + WinduMIDlet.instance.config.gap;
        // Related rows follow one another at one line height each, after the buttons in
        // detailRowY.
        for (int i = 0; i < detailRowCount - buttonCount; i++) {
            detailRowY[buttonCount + i] = detailPositions[14][1] + i * (font.getHeight() + WinduMIDlet.instance.config.gap);
        }
        font.getHeight();
    }

    /**
     * Only the selected result row is drawn: a dark green band, a yellow title, the author, and
     * lines above and below. The top line moves up 1 pixel except when the row's y is at or above
     * the top edge.
     */
    private void paintList(TranslatedGraphics g) {
        for (int i = 0; i < itemCount - 1; i++) {
            if (i == selectedIndex) {
                g.setColor(0x0E3901);
                g.fillRect(0, itemPositions[i][1], width, rowHeight);
                g.setColor(0xFFFD00);
                g.setFont(smallFont);
                g.drawString(bookList[i][0], itemPositions[i][0] + 1, itemPositions[i][1] + WinduMIDlet.instance.config.gap, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x8B8D67);
                g.setFont(font);
                g.drawString("作者：" + bookList[i][1], itemPositions[i][0] + 1, itemPositions[i][1] + 2 * WinduMIDlet.instance.config.gap + smallFont.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(0xCCCCCC);
                int y = itemPositions[i][1] > 0 ? itemPositions[i][1] - 1 : itemPositions[i][1];
                g.drawLine(0, y, width, y);
                g.drawLine(0, itemPositions[i][1] + 3 * WinduMIDlet.instance.config.gap + smallFont.getHeight() + font.getHeight(),
                        width, itemPositions[i][1] + 3 * WinduMIDlet.instance.config.gap + smallFont.getHeight() + font.getHeight());
            }
        }
    }
    
    /**
     * The bar is created on first use and only re-ranged after that, with the page height as the
     * visible span.
     */
    private void updateScrollBar(int max) {
        if (scrollBar == null) {
            scrollBar = new ProgressBar(max, height, 0xFF1F430D);
        } else {
            scrollBar.setRange(max, height);
        }
    }

    /**
     * The bar is drawn only while it is animating at the right edge. Each such paint sets
     * needsRedraw so the content under it is repainted on the next call.
     */
    private void paintScrollBar(TranslatedGraphics g, int frame, boolean requestRedraw) {
        if (drawBuffer == null) {
            drawBuffer = new TranslatedGraphics(g);
        } else {
            drawBuffer.copyFrom(g);
        }
        // Paint scroll bar
        if (scrollBar != null && scrollBar.animating) {
            // Place the scroll bar at the right edge
            drawBuffer.translate(width - scrollBar.imageWidth - 2, 0);
            needsRedraw = true;
            scrollBar.paint(drawBuffer, frame, requestRedraw);
        }
    }

    /**
     * Draws the detail view from the slot positions. The size, shown with a K suffix, and the
     * format line are left out when their values are null or empty.
     */
    private void paintDetail(TranslatedGraphics g, int frame, boolean requestRedraw) {
        g.drawImage(coverImage, detailPositions[0][0], detailPositions[0][1], Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFCC00);
        g.setFont(smallFont);
        g.drawString(bookTitle, detailPositions[1][0], detailPositions[1][1], Graphics.TOP | Graphics.LEFT);
        g.setColor(0xCCCCCC);
        g.setFont(font);
        if (bookSize != null && bookSize.length() > 0) {
            g.drawString("大小:" + bookSize + "K", detailPositions[2][0], detailPositions[2][1], Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("作者:" + bookAuthor, detailPositions[3][0], detailPositions[3][1], Graphics.TOP | Graphics.LEFT);
        g.drawString("人气:" + bookRating, detailPositions[4][0], detailPositions[4][1], Graphics.TOP | Graphics.LEFT);
        if (bookType != null && bookType.length() > 0) {
            g.drawString("格式:" + bookType, detailPositions[5][0], detailPositions[5][1], Graphics.TOP | Graphics.LEFT);
        }
        // Draw buttons
        if (drawBuffer == null) {
            drawBuffer = new TranslatedGraphics(g);
        } else {
            drawBuffer.copyFrom(g);
        }
        drawBuffer.translate(detailPositions[6][0], detailPositions[6][1]);
        actionButtons[0].paint(drawBuffer, frame, requestRedraw);
        drawBuffer.translate(detailPositions[7][0], detailPositions[7][1]);
        actionButtons[1].paint(drawBuffer, frame, requestRedraw);
        drawBuffer.translate(detailPositions[8][0], detailPositions[8][1]);
        if (actionButtons[2] != null) {
            actionButtons[2].paint(drawBuffer, frame, requestRedraw);
        }
        g.drawImage(dividerImage.image, detailPositions[9][0], detailPositions[9][1], Graphics.TOP | Graphics.LEFT);
        g.setColor(0x00CCFF);
        g.setFont(smallFont);
        g.drawString("简介:", detailPositions[10][0], detailPositions[10][1], Graphics.TOP | Graphics.LEFT);
        g.setColor(0x999999);
        g.setFont(font);
        // Each pair of entries gives the substring bounds of one line. For example, "0","12"
        // followed by "12","25" draws the characters 0 to 11, then 12 to 24, one line apart.
        for (int i = 0; i < introLines.size(); i += 2) {
            int start = Integer.parseInt((String) introLines.elementAt(i));
            int end = Integer.parseInt((String) introLines.elementAt(i + 1));
            g.drawString(bookIntro.substring(start, end), detailPositions[11][0], detailPositions[11][1] + (i / 2) * (font.getHeight() + WinduMIDlet.instance.config.gap), Graphics.TOP | Graphics.LEFT);
        }
        
        g.drawImage(dividerImage.image, detailPositions[12][0], detailPositions[12][1], Graphics.TOP | Graphics.LEFT);
        g.setColor(0x00CCFF);
        g.setFont(smallFont);
        g.drawString("读过这本书的人还喜欢:", detailPositions[13][0], detailPositions[13][1], Graphics.TOP | Graphics.LEFT);
        g.setColor(0x66CC00);
        Font tempFont = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex];
        g.setFont(tempFont);
        for (int i = 0; i < relatedCount; i++) {
            // The selected title is left out while the page is focused because paint draws it
            // highlighted afterwards.
            if (!(i == selectedDetailIndex - buttonCount && focused)) {
                g.drawString(relatedTitles[i], detailPositions[14][0], detailPositions[14][1] + i * (tempFont.getHeight() + WinduMIDlet.instance.config.gap + 1), Graphics.TOP | Graphics.LEFT);
                g.drawLine(detailPositions[14][0], detailPositions[14][1] + 
                        i * (font.getHeight() + WinduMIDlet.instance.config.gap + 1) + font.getHeight(),
                        detailPositions[14][0] + font.stringWidth(relatedTitles[i]),
                        detailPositions[14][1] + i * (font.getHeight() + WinduMIDlet.instance.config.gap + 1) + font.getHeight());
            }
        }
    }
    
    /**
     * x is stored as the width and y as the height.
     */
    public void setPosition(int x, int y) {
        width = x;
        height = y;
    }

    public void dismiss() {
    }

    /**
     * Ignored unless processId is the current screen type. The byte returned by attachListener is
     * passed back into this method, which exits at once unless it also matches.
     */
    public void setState(byte processId) {
        if (processId != WinduMIDlet.instance.screenManager.currentScreenType) {
            return;
        }
        WinduMIDlet.instance.commandBar.detachListener(this);
        setState(WinduMIDlet.instance.commandBar.attachListener(this, pageType));
        WinduMIDlet.instance.commandBar.updateLabels(this);
    }

    /**
     * Builds the menu for the current mode. Nothing is added when the page is unfocused, and only
     * command 0 while loading. The list adds 46 and 47 for whichever page buttons exist. The
     * detail view adds 48, 49 and 50 with three buttons, or 51 and 50 with two.
     */
    public void setCallback(OptionNode node) {
        if (!focused) {
            return;
        }
        if (loading) {
            node.addChild(0, pageType);
            return;
        }
        if (mode == 2) {
            node.addChild(0, pageType);
            if (prevButton != null) {
                node.addChild(46, pageType);
            }
            if (nextButton != null) {
                node.addChild(47, pageType);
            }
            return;
        } else if (mode == 3) {
            node.addChild(0, pageType);
            if (buttonCount == 3) {
                node.addChild(48, pageType);
                node.addChild(49, pageType);
                node.addChild(50, pageType);
            } else if (buttonCount == 2) {
                node.addChild(51, pageType);
                node.addChild(50, pageType);
            }
            return;
        } else if (mode == 4) {
            node.addChild(0, pageType);
            return;
        }
    }

    public void addCommand2(Command cmd, byte processId) {
        // While a request is pending, command 0 cancels it instead of going back.
        if (loading && cmd == UiResources.menuCommands[0]) {
            finishRequest(this.pendingRequest);
            return;
        }
        // Command 40 switches the scroll setting, takes the new page size, then rebuilds the
        // layout and scroll range of the current mode.
        if (cmd == UiResources.menuCommands[40]) {
            WinduMIDlet.instance.toggleScroll();
            setPosition(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.scrollOffset);
            if (mode == 2) {
                // List
                layoutList(scrollOffset);
                listScrollMax = itemCount * rowHeight;
                if (totalPages == 1) {
                    listScrollMax = (itemCount - 1) * rowHeight;
                }
                if (listScrollMax < height) {
                    listScrollMax = height;
                }
                updateScrollBar(listScrollMax);
                scrollBar.start(-scrollOffset);
            } else if (mode == 3) {
                // Detail
                layoutDetail(detailScroll);
                detailScrollMax = detailPositions[14][1] + (3 + relatedCount) * (font.getHeight() + WinduMIDlet.instance.config.gap) - detailScroll;
                if (detailScrollMax < height) {
                    detailScrollMax = height;
                }
                updateScrollBar(detailScrollMax);
                scrollBar.start(-detailScroll);
            } else if (mode == 4) {
                disclaimerPanel.setPosition(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.scrollOffset - disclaimerText.height - 4 - 10);
            }
            return;
        }
        if (mode == 2) {
            // Book list
            if (cmd == UiResources.menuCommands[0]) {
                WinduMIDlet.instance.switchScreen(this.pageType);
                return;
            }
            if (cmd == UiResources.menuCommands[46]) {
                // Page requests reuse the stored keyword with the page number one lower or higher
                // and are handled as action type 1.
                startRequest("http://search.portal.example:8080/api/search.j?key=" + searchKeyword + "&page=" + (currentPage - 1), 1, true);
                return;
            } else if (cmd == UiResources.menuCommands[47]) {
                startRequest("http://search.portal.example:8080/api/search.j?key=" + searchKeyword + "&page=" + (currentPage + 1), 1, true);
                return;
            }
        } else if (mode == 3) {
            // Detail
            if (cmd == UiResources.menuCommands[0]) {
                // Back from detail leaves the screen if the detail was opened directly or no list
                // exists. Otherwise it shows the list as it was left and sets pageMode to 1 so the
                // next back leaves.
                if (pageMode == 1 || itemPositions == null) {
                    WinduMIDlet.instance.switchScreen(this.pageType);
                    return;
                } else {
                    pageMode = 1;
                    mode = 2;
                    updateScrollBar(listScrollMax);
                    WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
                    needsRedraw = true;
                    System.gc();
                }
                return;
            } else if (cmd == UiResources.menuCommands[48]) {
                // 下载本书
                if (Integer.parseInt(freeFlag) == 0) {
                    // 本书收费
                    if (Storage.token == null || Storage.token.length() <= 1 || Storage.fields[3].length() < 4) {
                       // User is not logged in
                       new LoginScreen(WinduMIDlet.instance.screenManager.currentScreen(), 1, 200, 260, cmd).refresh();
                    } else {
                        startRequest(downloadUrl, 4, true);
                    }
                } else if (Integer.parseInt(freeFlag) == 1) {
                    // 本书免费
                    if (Storage.token == null || Storage.token.length() <= 1 || Storage.fields[3].length() < 4) {
                        new LoginScreen(WinduMIDlet.instance.screenManager.currentScreen(), 1, 200, 260, cmd).refresh();
                    } else {
                        WinduMIDlet.instance.openPage("下载本书", downloadUrl, 0);
                    }                        
                }
                return;
            } else if (cmd == UiResources.menuCommands[49]) {
                // 在线阅读
                if (Storage.token == null || Storage.token.length() <= 1 || Storage.fields[3].length() < 4) {
                    new LoginScreen(WinduMIDlet.instance.screenManager.currentScreen(), 1, 200, 260, cmd).refresh();
                } else {
                    WinduMIDlet.instance.openPage("在线阅读", readOnlineUrl, 0);                    
                }
                return;
            } else if (cmd == UiResources.menuCommands[50]) {
                // 查看评论
                if (Storage.token == null || Storage.token.length() <= 1 || Storage.fields[3].length() < 4) {
                    new LoginScreen(WinduMIDlet.instance.screenManager.currentScreen(), 1, 200, 260, cmd).refresh();
                } else {
                    WinduMIDlet.instance.openPage("查看评论", commentUrl, 0);
                }
                return;
            } else if (cmd == UiResources.menuCommands[51]) {
                // 搜索内容
                startRequest(extSourceUrl, 5, true);
                return;
            }
        } else if (mode == 4) {
            // Disclaimer
            if (cmd == UiResources.menuCommands[0]) {
                disclaimerPanel = null;
                disclaimerText = null;
                mode = 3;
                updateScrollBar(detailScrollMax);
                WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
                needsRedraw = true;
                System.gc();
                return;
            }
        }
    }

    /**
     * Repaints everything at a fixed frame value of 60, then draws the title bar over it.
     */
    public void draw(TranslatedGraphics g) {
        paint(g, 60, true);
        WinduMIDlet.instance.commandBar.drawTitleBar(g);
    }

    /**
     * When another screen type is current, the page is pushed onto the screen manager instead.
     * Otherwise it clears the command bar messages, takes over as listener, rebuilds the menu and
     * shows the screen manager.
     */
    public void refresh() {
        needsRedraw = true;

        if (WinduMIDlet.instance.screenManager.currentScreenType != pageType) {
            WinduMIDlet.instance.screenManager.pushScreen(this);
            return;
        }
        WinduMIDlet.instance.commandBar.showMessageWithType("", pageType);
        WinduMIDlet.instance.commandBar.showMessageAt(103, "", 2);
        WinduMIDlet.instance.commandBar.listener = this;
        setState(pageType);
        WinduMIDlet.instance.showDisplayable(WinduMIDlet.instance.screenManager);
    }

    /**
     * Acts only when a button reports state 3. What each button does depends on freeFlag. With 0
     * or 1 the buttons download, read online and show comments. With 2 the first button searches
     * the external source and the second shows comments.
     */
    public void onComponentAction(Widget component) {
        if (mode == 2) {
            // List
            if (prevButton != null && component.equals(prevButton)) {
                // Previous page
                if (prevButton.state == 3) {
                    startRequest("http://search.portal.example:8080/api/search.j?key=" + searchKeyword + "&page=" + (currentPage - 1), 1, true);
                    return;
                }
            } else if (nextButton != null && component.equals(nextButton)) {
                // Next page
                if (nextButton.state == 3) {
                    startRequest("http://search.portal.example:8080/api/search.j?key=" + searchKeyword + "&page=" + (currentPage + 1), 1, true);
                    return;
                }
            }
        } else if (mode == 3) {
            // Book detail
            if (actionButtons[0] != null && component.equals(actionButtons[0])) {
                // Download book
                if (actionButtons[0].state == 3) {
                    if (Integer.parseInt(freeFlag) == 0) {
                        // 本书收费
                        if (Storage.token == null || Storage.token.length() <= 1 || Storage.fields[3].length() < 4) {
                           // User is not logged in
                           new LoginScreen(WinduMIDlet.instance.screenManager.currentScreen(), 1, 200, 260, (byte) 0).refresh();
                        } else {
                            startRequest(downloadUrl, 4, true);
                        }
                    } else if (Integer.parseInt(freeFlag) == 1) {
                        // 本书免费
                        if (Storage.token == null || Storage.token.length() <= 1 || Storage.fields[3].length() < 4) {
                            new LoginScreen(WinduMIDlet.instance.screenManager.currentScreen(), 1, 200, 260, (byte) 0).refresh();
                        } else {
                            WinduMIDlet.instance.openPage("下载本书", downloadUrl, 0);
                        }                        
                    } else if (Integer.parseInt(freeFlag) == 2) {
                        // 外部来源
                        startRequest(extSourceUrl, 5, true);
                    }
                    return;
                }
            } else if (actionButtons[1] != null && component.equals(actionButtons[1])) {
                // Online reading
                if (actionButtons[1].state == 3) {
                    if (Integer.parseInt(freeFlag) <= 1) {
                        if (Storage.token == null || Storage.token.length() <= 1 || Storage.fields[3].length() < 4) {
                            new LoginScreen(WinduMIDlet.instance.screenManager.currentScreen(), 1, 200, 260, (byte) 0).refresh();
                        } else {
                            WinduMIDlet.instance.openPage("在线阅读", readOnlineUrl, 0);
                        }
                    } else if (Integer.parseInt(freeFlag) == 2) {
                        // 查看评论
                        if (Storage.token == null || Storage.token.length() <= 1 || Storage.fields[3].length() < 4) {
                            new LoginScreen(WinduMIDlet.instance.screenManager.currentScreen(), 1, 200, 260, (byte) 0).refresh();
                        } else {
                            WinduMIDlet.instance.openPage("查看评论", commentUrl, 0);
                        }
                    }
                    return;
                }
            } else if (actionButtons[2] != null && component.equals(actionButtons[2])) {
                // Show comments
                if (actionButtons[2].state == 3) {
                    if (Integer.parseInt(freeFlag) <= 1) {
                        if (Storage.token == null || Storage.token.length() <= 1 || Storage.fields[3].length() < 4) {
                            new LoginScreen(WinduMIDlet.instance.screenManager.currentScreen(), 1, 200, 260, (byte) 0).refresh();
                        } else {
                            WinduMIDlet.instance.openPage("查看评论", commentUrl, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cover fetches (type 3) use the URL as given and leave loading unset. Every other type
     * appends "&byid=" with the user field, expecting a query string to be present already, sets
     * loading and rebuilds the menu. The new loader replaces pendingRequest and is tagged with the
     * current screen type before it is queued and the queue started.
     */
    private boolean startRequest(String url, int actionType, boolean foreground) {
        PageLoader request = null;
        try {
            if (actionType == 3) {
                request = new PageLoader(url, this, actionType, foreground);
            } else {
                request = new PageLoader(url + "&byid=" + Storage.fields[3], this, actionType, foreground);
                loading = true;
                WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
            }
            pendingRequest = request;
            request.setKind(WinduMIDlet.instance.screenManager.currentScreen().getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        TaskQueue.enqueue(request);
        TaskQueue.startNext();
        return true;
    }

    /**
     * Used both when a request ends and when the user cancels. It clears loading, rebuilds the
     * menu, removes the request from the queue, cancels it and lets the next queued task start.
     */
    private void finishRequest(PageLoader request) {
        loading = false;
        WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
        if (request != null) {
            TaskQueue.cancel(request);
            request.cancel();
            TaskQueue.startNext();
        }
    }

    /**
     * The task is retired first: covers directly, everything else through finishRequest so loading
     * clears. A non-zero code is a failure. A failed cover only drops the indicator and keeps the
     * placeholder; any other failure shows a dialog with the task's message.
     */
    public void onRequestComplete(PageLoader task, int code, int actionType) {
        if (actionType == 3) {
            TaskQueue.cancel(task);
            task.cancel();
            TaskQueue.startNext();
        } else {
            finishRequest(task);
        }
        if (code != 0 ) { // Failure
            if (mode == 3) {
                if (actionType == 3) {
                    // Cover image
                    coverPending = false;
                    needsRedraw = true;
                    return;
                } else {
                    // Connection failed
                    new OptionDialog(this, "提示", "连网失败，请稍后重试。" + task.message, "确定", null, 200, 200).refresh();
                }
            } else {
                // Connection failed
                new OptionDialog(this, "提示", "连网失败，请稍后重试。" + task.message, "确定", null, 200, 200).refresh();
            }
            return;
        }
        // Successful results are dispatched by current mode and action type. Lists and details
        // loaded from the list get pageMode 2, and those loaded from detail get pageMode 3.
        if (mode == 2) {
            if (actionType == 1) {
                loadSearchResults(task.takeMimeType(), searchKeyword, 2);
                return;
            } else if (actionType == 2) {
                loadBookDetail(task.takeMimeType(), 2);
                return;

            }
        } else if (mode == 3) {
            if (actionType == 3) {
                // Cover is fetched
                try {
                    byte[] data = task.takeData();
                    WinduMIDlet.instance.resourceCache.releaseImage(loadedCover);
                    // The cover is decoded at the placeholder's size so the existing layout still
                    // fits, and the previous fetched cover is released first.
                    loadedCover = WinduMIDlet.instance.resourceCache.loadImage(coverUrl, this.coverImage.getWidth(), this.coverImage.getHeight(), data);
                    coverImage = loadedCover.image;
                    coverPending = false;
                    needsRedraw = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;                
            } else if (actionType == 1) {
                // From detail to a search result list
                loadSearchResults(task.takeMimeType(), searchKeyword, 3);
                return;
            } else if (actionType == 2) {
                loadBookDetail(task.takeMimeType(), 3);
                return;
            } else if (actionType == 5) {
                // External source
                String content = task.takeMimeType();
                // The panel is given the screen height minus the disclaimer text height and
                // another 14 pixels. Focus starts on the panel. The disclaimer text box is
                // disclaimerLines lines tall and the page width minus 20 wide.
                mode = 4;
                if (disclaimerPanel == null) {
                    disclaimerPanel = new BookShelfScreen(content);
                }
                if (disclaimerText == null) {
                    disclaimerText = new ScrollText("免责声明：\n云读书城搜索采用非人工检索的方式，通过输入关键字自动生成搜索结果，且所有结果均为第三方网页的链接或第三方的数据链接。第三方网页或数据均不属于云读，云读无法对其控制。对于因第三方网站或数据导致的意外、侵权及其造成的损失，云读不承担任何法律责任。\n任何用户如在使用云读书城搜索查询小说过程中发现有侵权内容，请马上告知我们，云读会及时作相关处理。", 0x999999, 0x38445D, 0xFFFFFF, font, width - 20, disclaimerLines * (font.getHeight() + WinduMIDlet.instance.config.gap));
                }
                disclaimerPanel.setPosition(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.scrollOffset - disclaimerText.height - 4 - 10);
                disclaimerFocus = 0;
                disclaimerPanel.setVisible(true);
                WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
                needsRedraw = true;
                return;
            } else if (actionType == 4) {
                // Download a book
                JsonParser jsonParser = new JsonParser(task.takeMimeType());
                try {
                    JsonNode jsonNode = jsonParser.parse();
                    JsonMap rootMap = jsonNode.getRoot();
                    // Extract download link and present dialog for book location
                    String name = rootMap.getString("title");
                    String url = rootMap.getString("dlurl");
                    UploadForm form = new UploadForm(WinduMIDlet.instance, 30,
                            name + "." + bookType, url, this.pageType);
                    WinduMIDlet.instance.showDisplayable(form);
                } catch (Exception ex) {
                    new OptionDialog(this, "提示", "连网失败，请稍后重试。", "确定", null, 200, 200).refresh();
                    return;
                }
            }
        }
    }
    
    public String[] getSubMenu() {
        return null;
    }
    
    public byte getSubMenuId() {
        return this.pageType;
    }

    public String getHelpText() {
        return "";
    }

    /**
     * Reports true while a non-cover request is pending.
     */
    public boolean isFinished() {
        return loading;
    }

    /**
     * Removes this page from the screen manager by its id.
     */
    public void release() {
        WinduMIDlet.instance.screenManager.removeScreen(pageType);
    }
}
