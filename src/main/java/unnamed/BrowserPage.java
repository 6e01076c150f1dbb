/*
 * A browser-style screen that downloads server pages, parses them into a scrollable list of items,
 * and keeps a back stack, a cache of visited page contents and a queue of images to fetch. Network
 * results come back through render, which passes each task kind on to openUrl, showContent,
 * loadNextImage, onImageLoaded or processControlTags. The raw page text stays in pageData, so link
 * actions can later read addresses out of it by offset. Key events go from onFirePressed and
 * onFireReleased into processKey, and list selections go into handleSelection; both end in load or
 * navigate. The idle flag is raised when a load starts and cleared once content is shown, and most
 * actions check it first.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Acts as item info, item listener and host for its own ScrollList, so the parser and the list
 * call back into this object for selections, option strings and titles.
 */
public final class BrowserPage implements ItemInfo, ItemListener, Host {
    public ScrollList view;
    /**
     * One parser is reused for every page; each parse fills a newly created ScrollList, which
     * replaces view only after parsing.
     */
    private MessageParser loader = new MessageParser();
    /**
     * Raw text of the page that view was parsed from. Link actions such as BCSa, BCSE, BCSP and
     * BCSQ carry decimal offsets into this string, so it must be replaced together with view.
     */
    private String pageData = null;
    /**
     * History entries that release stores here and openUrl puts back when restoreHistory is set,
     * so a settings-driven re-parse from hide does not add another snapshot.
     */
    private ScriptBuffer[] savedHistory = null;
    private Settings savedSettings;
    private boolean restoreHistory;
    public String title = "";
    /**
     * Reset to 0 by every key and command, and also while a focused row is painted.
     */
    private int tickerOffset = 0;
    /**
     * Start address set by setUrl, with any "&byid" tail removed, and loaded again by the
     * dialogCommands[5] branch of onCommand.
     */
    private String homeUrl = null;
    private String previousUrl = null;
    protected String currentPage = "";
    protected String autoLoadUrl = "";
    private String preloadedData = "";
    /**
     * True from the moment a load is requested until its content is shown. While it is true, link
     * actions and number keys do nothing, and onKey offers only the cancel soft key.
     */
    public boolean idle = true;
    /**
     * Scroll offset and focused row of the page on screen; reloadPage and restoreFromHistory
     * replace it with the selected or cached entry.
     */
    private ScriptBuffer currentEntry;
    public String[] menuItems;
    /**
     * Holds two separate structures: entries, which are cached page snapshots with content used by
     * restoreFromHistory, and urls/titles, which form the back stack used by removeFileEntry and
     * the left soft key.
     */
    private HistoryList historyStack;
    /**
     * Row index of the image currently being fetched when images are loaded row by row after
     * reloadPage.
     */
    private int pageIndex = 0;
    private int maxScroll = 0;
    /**
     * Scrollbar geometry computed in reloadPage: scrollThumb is the thumb length, scrollTrack is
     * the free travel left after the thumb, and pageCount is the number of screen-heights of
     * content.
     */
    private int scrollThumb = 1;
    private int scrollTrack = 0;
    private int pageCount = 1;
    private boolean animateScroll = true;
    private WinduMIDlet midlet;
    private String inputBuffer = "";
    private int lastKeyCode;
    private String pageName;
    /**
     * Address that the next paint with a view pushes into the back stack through removeFileEntry
     * and then clears. openUrl and showContent set it to previousUrl, except for the very first
     * page.
     */
    private String historyUrl = null;
    /**
     * When set, restoreFromHistory takes no snapshot, and the next removeFileEntry pops or trims
     * the back stack instead of pushing onto it.
     */
    private boolean fromHistory = false;
    /**
     * loadingImages drives the row-by-row image fetch. captureMode makes onImageLoaded write its
     * frame into row 0 instead of row pageIndex.
     */
    private boolean loadingImages;
    private boolean captureMode = false;
    /**
     * Set by onImageLoaded when an image task ends with status 3000; checked the next time key '1'
     * is pressed.
     */
    private boolean retryPending = false;
    private int retryCount = 0;
    /**
     * Set before a dialog screen opens, so the following reloadPage leaves historyUrl alone and no
     * back-stack entry is pushed for the dialog round trip.
     */
    private boolean suppressReload = false;
    private FrameCache renderer;
    /**
     * Set by the dialogCommands[6] branch. While it is set, any fire press or release runs
     * reloadPage instead of its usual action, until reloadPage succeeds outside key and command
     * handling.
     */
    private boolean pendingLoad = false;
    /**
     * Stops reloadPage from re-entering itself, for example through repaint or navigator callbacks
     * made during the reload.
     */
    private boolean loadingGuard = false;
    /**
     * Kind of the screen that was current when this page was created; resumeScreen returns to it
     * if the canvas still has it.
     */
    private byte parentToken = -1;
    public boolean reloading;
    String tag;
    private OptionBar optionBar;
    private CommandMenu viewMenu;
    private CommandMenu helpMenu;
    private CommandMenu pageMenu;
    private CommandMenu browseMenu;
    /**
     * Indexes into UiResources.commands. The four rootItems ids are the parents that onKey
     * attaches the browse, view, page and help menus to.
     */
    private int[] rootItems = {61, 63, 62, 64};
    private int[] browseItems = {18, 19, 20, 21, 22, 23, 24};
    private int[] viewItems = {60, 27, 28};
    private int[] pageItems = {30, 31, 32, 33, 34, 35};
    private int[] helpItems = {36, 37, 38};
    /**
     * Re-entry flags for the press and release paths. reloadPage also checks them and stays
     * pending while either is set.
     */
    private boolean processingKey = false;
    private boolean processingCommand = false;
    /**
     * Positions in view of ImageItems that had no content when the page was shown.
     * currentImageIndex counts how many have been requested, so the item at currentImageIndex - 1
     * receives the next downloaded bytes.
     */
    private int[] imageIndexes;
    private int currentImageIndex = 1;
    /**
     * Cached history entry chosen for display; reloadPage copies it into currentEntry.
     */
    private ScriptBuffer selectedEntry;
    /**
     * Screen id taken from the canvas in attach. It is compared with currentScreenType and with
     * the screen ids passed to callbacks, to tell whether this page is the one on screen.
     */
    byte screenToken = -1;
    /**
     * Message stored by formatValue(true, ...). While it is non-empty, restoreFromHistory refuses
     * cached pages, and appendInput with empty input reloads the current page instead of going
     * back.
     */
    private String pendingMessage = "";
    /**
     * Latest download queued by this page; cancelRequest withdraws it, and autoLoad starts a
     * preload only when it is null.
     */
    private DownloadTask activeRequest;

    /**
     * The kind of the screen that is current at construction becomes parentToken, so resumeScreen
     * can return to it later.
     */
    public BrowserPage(WinduMIDlet winduMIDlet, String pageName) {
        attach(winduMIDlet);
        this.pageName = pageName;
        this.parentToken = winduMIDlet.canvas.currentScreen().getKind();
    }

    /**
     * Binds to the MIDlet, takes a fresh screen id and resets the history and scroll state. The
     * shared OptionFlag is kept, and its instanceCount is bumped only when already positive,
     * unless the flag is missing or reloading is set; in those cases a new one replaces it.
     * setActive uses that second path.
     */
    public final void attach(WinduMIDlet winduMIDlet) {
        this.midlet = winduMIDlet;
        this.screenToken = this.midlet.canvas.nextId();
        this.historyStack = new HistoryList(winduMIDlet);
        this.currentEntry = new ScriptBuffer();
        Counter.counter = WinduMIDlet.instance.screenWidth;
        if (this.midlet.fileBrowser != null && !this.reloading) {
            OptionFlag flags;
            if ((flags = this.midlet.fileBrowser).instanceCount > 0) {
                flags.instanceCount++;
            }
        } else {
            this.midlet.fileBrowser = new OptionFlag();
        }
        this.renderer = new FrameCache();
    }

    /**
     * On the first call there is no view yet, so a list holding only a loading label is built and
     * painted until a page arrives. Later calls paint the real view and push the pending
     * historyUrl into the back stack exactly once.
     */
    public final void paint(TranslatedGraphics cl, int gh, boolean fl) {
        if (this.view != null) {
            this.view.mode = 1;
            this.view.setFocused(true);
            this.view.setDragging(this.midlet.fileBrowser.dismissed);
            this.view.paintItem(cl, gh, fl);
            if (this.historyUrl != null) {
                removeFileEntry(this.historyUrl);
                this.historyUrl = null;
            }
        } else {
            // The label uses the theme font and a colour blended from the background, and spans
            // the full screen width.
            this.view = new ScrollList(this, null);
            this.view.mode = 1;
            this.view.setDragging(this.midlet.fileBrowser.dismissed);
            this.view.setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
            TextLabel block = new TextLabel("页面载入请稍后>>>", WinduMIDlet.dataStore.blendFromBackground(16761899),
                    UiResources.fonts[WinduMIDlet.instance.settings.themeIndex], WinduMIDlet.instance.screenWidth, 0);
            this.view.layoutGroup(new ListItem[]{block}, 0);
            this.view.finishLayout();
            this.view.paintItem(cl, gh, fl);
        }
        // While a load is in flight, the image being fetched shows midlet.extraText as its
        // placeholder. The bounds check keeps currentImageIndex inside imageIndexes.
        if (this.idle && this.imageIndexes != null && this.currentImageIndex > 0 && this.currentImageIndex < this.imageIndexes.length) {
            ((ImageItem) this.view.getItem(this.imageIndexes[this.currentImageIndex])).setPlaceholder(this.midlet.extraText);
        }
    }

    /**
     * Handles only the soft keys on press. The raw key code is saved in lastKeyCode so the
     * matching release can be recognised. processingKey drops presses that arrive while one is
     * still being handled, and a pending reload takes priority over the key.
     */
    public final synchronized boolean onFirePressed(int x) {
        if (!this.processingKey) {
            if (this.pendingLoad) {
                reloadPage();
            } else {
                this.processingKey = true;
                try {
                    this.view.hasItem(x);
                    this.lastKeyCode = x;
                    if (x == this.midlet.leftSoftKey) {
                        this.midlet.commandBar.onLeftSoftKey();
                    } else if (x == this.midlet.rightSoftKey) {
                        this.midlet.commandBar.onRightSoftKey();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.processingKey = false;
            }
        }
        return true;
    }

    /**
     * Runs the key's action on release, and only for the same key that was last pressed. Soft keys
     * return false here because their commands already ran on press.
     */
    public final synchronized boolean onFireReleased(int x) {
        if (!this.processingCommand) {
            if (this.pendingLoad) {
                reloadPage();
            } else {
                if (x != this.lastKeyCode) {
                    return false;
                }
                if (x == this.midlet.leftSoftKey || x == this.midlet.rightSoftKey) {
                    return false;
                }
                this.processingCommand = true;
                try {
                    processKey(x);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.processingCommand = false;
            }
        }
        return true;
    }

    /**
     * Maps the raw key to a MIDP game action, keeping the raw code if the canvas throws. UP, LEFT,
     * RIGHT and DOWN (1, 2, 5, 6) go to the list, and FIRE (8) runs the right soft key command.
     * Only these keys return true; others are left to the caller.
     */
    public final boolean handleKey(int x) {
        int action = x;
        try {
            action = this.midlet.canvas.getGameAction(x);
        } catch (Exception e) {}
        switch (action) {
            case 1:
            case 2:
            case 5:
            case 6:
                if (this.view != null) {
                    this.view.isSelected(x);
                    repaint();
                }
                break;
            case 8:
                this.midlet.commandBar.onRightSoftKey();
                return true;
            default:
                // marks keys that do not scroll the page
                action = 252645135;
                break;
        }
        if (action != 252645135) {
            // If the focused row's top is above scrollY or below scrollY + bottomY, that row is
            // off screen, so focus is dropped.
            if (this.currentEntry.focusIndex >= 0 && (((int[]) null)[1] < this.currentEntry.scrollY
                    || ((int[]) null)[1] > this.currentEntry.scrollY + this.midlet.bottomY)) {
                this.currentEntry.focusIndex = -1;
            }
            repaint();
            return true;
        }
        return false;
    }

    /**
     * Runs a released key: direction and fire keys go to the list, and number keys run page
     * actions while a page is shown. After that, unless lastKeyCode became 8, a scroll step is
     * applied from the change in currentEntry.scrollY.
     */
    private void processKey(int keyCode) {
        this.tickerOffset = 0;
        try {
            this.lastKeyCode = this.midlet.canvas.getGameAction(keyCode);
        } catch (Exception e) {
            repaint();
            return;
        }
        int previousScroll = this.currentEntry.scrollY;
        // lastKeyCode now holds the game action rather than the raw key, and the final stage tests
        // it against 8.
        switch (this.lastKeyCode) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:
                if (this.view != null) {
                    this.view.isEnabled(keyCode);
                    break;
                }
                return;
            default:
                if (!this.idle) {
                    // Raw codes follow the MIDP numeric keys: 49 is '1', 51 is '3', 55 is '7', 57
                    // is '9' and 48 is '0'. Except for '0', which returns at once, every key
                    // reaching here sets lastKeyCode to 8 below, so no scroll step follows.
                    if (keyCode == 49) {
                        if (!this.loadingImages && !this.captureMode) {
                            if (this.retryPending) {
                                this.retryPending = false;
                                int length = ((Object[]) null).length;
                                this.renderer.setSize(-1000);
                            }
                            this.captureMode = true;
                            System.gc();
                            this.captureMode = false;
                        }
                    } else if (keyCode == 51) {
                        this.midlet.commandBar.navigator.onCommand(UiResources.commands[31], this.screenToken);
                    } else if (keyCode == 55) {
                        this.midlet.commandBar.navigator.onCommand(UiResources.commands[27], this.screenToken);
                    } else if (keyCode == 57) {
                        try {
                            this.idle = true;
                            // Key '9' marks a load in flight and requests the current address
                            // again, with no cache lookup.
                            load(this.currentPage, 0, true);
                            this.midlet.commandBar.navigator.onKey(this.screenToken);
                        } catch (Exception e) {}
                    } else if (keyCode == 48) {
                        onCommand(UiResources.commands[28], this.screenToken);
                        return;
                    }
                    this.lastKeyCode = 8;
                }
                break;
        }
        if (this.lastKeyCode != 8) {
            // The immediate-scroll path, used when animation is off and no step is pending. It
            // clamps scrollY to the range from 0 to (pageCount - 1) * bottomY, then refocuses
            // toward the direction of travel.
            if (!this.animateScroll && this.midlet.fileBrowser.margin == 0) {
                this.currentEntry.scrollY = previousScroll;
                if (this.currentEntry.scrollY < 0) {
                    this.currentEntry.scrollY = 0;
                } else if (this.currentEntry.scrollY > (this.pageCount - 1) * this.midlet.bottomY) {
                    this.currentEntry.scrollY = (this.pageCount - 1) * this.midlet.bottomY;
                }
                if (this.currentEntry.focusIndex > 0) {
                    if (((int[]) null)[1] > this.currentEntry.scrollY + this.midlet.bottomY) {
                        moveFocus(false);
                    } else if (((int[]) null)[1] < this.currentEntry.scrollY) {
                        moveFocus(true);
                    }
                } else if (this.midlet.fileBrowser.spacing > 0) {
                    moveFocus(true);
                } else if (this.midlet.fileBrowser.spacing < 0) {
                    moveFocus(false);
                }
            } else {
                // A positive delta means the view moved up. spacing records the direction as +1 or
                // -1, and margin is zeroed when the direction flips, so a step in the old
                // direction does not carry over.
                int delta = previousScroll - this.currentEntry.scrollY;
                if (delta != 0) {
                    int distance;
                    if (delta > 0) {
                        if (this.midlet.fileBrowser.spacing <= 0) {
                            this.midlet.fileBrowser.spacing = 1;
                            this.midlet.fileBrowser.margin = 0;
                        }
                        // Rounds the distance up to a multiple of 16. For example, delta 20 gives
                        // (20 + 15) >> 4 << 4 = 32, which then sets padding to -(32 >> 3) = -4 and
                        // margin to 32 >> 1 = 16.
                        distance = delta + 15 >> 4 << 4;
                    } else {
                        if (this.midlet.fileBrowser.spacing >= 0) {
                            this.midlet.fileBrowser.spacing = -1;
                            this.midlet.fileBrowser.margin = 0;
                        }
                        distance = -delta + 15 >> 4 << 4;
                    }
                    this.midlet.fileBrowser.padding = -(distance >> 3);
                    this.midlet.fileBrowser.margin = distance >> 1;
                }
            }
            repaint();
        }
    }

    /**
     * Scans the rows for the first focusable one fully inside the visible window, forward from the
     * top or backward from the end. It leaves focusIndex at -1 when none is found. Rows of kinds
     * 3, 6, 7, 8, 9 and 31 can take focus.
     */
    private void moveFocus(boolean forward) {
        if (forward) {
            this.currentEntry.focusIndex = -1;
            for (int i = 0; i < ((Object[]) null).length - 1; i++) {
                if (((int[]) null)[1] >= this.currentEntry.scrollY) {
                    // A row whose top leaves less than one line of its font height before the
                    // bottom edge ends the forward scan, because every later row lies lower still.
                    if (((int[]) null)[1] >= this.currentEntry.scrollY + this.midlet.bottomY - UiResources.fontHeights[((int[]) null)[3]]) {
                        return;
                    }
                    switch (((int[]) null)[0]) {
                        case 3:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 31:
                            this.currentEntry.focusIndex = i;
                            // Setting i past the end stops the outer loop once a focusable row is
                            // found; the backward scan does the same by setting i to -1.
                            i = ((Object[]) null).length;
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        }
        this.currentEntry.focusIndex = -1;
        for (int i = ((Object[]) null).length - 2; i > 0 && ((int[]) null)[1] >= this.currentEntry.scrollY; i--) {
            if (((int[]) null)[1] <= this.currentEntry.scrollY + this.midlet.bottomY - UiResources.fontHeights[((int[]) null)[3]]) {
                switch (((int[]) null)[0]) {
                    case 3:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 31:
                        this.currentEntry.focusIndex = i;
                        i = -1;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Receives a failed image download (non-zero status) for the row-based loader, and ignores it
     * unless a page is shown and image loading or capture is active. If the bytes still decode,
     * the frame is used; otherwise a frame built from the arrow image takes the row's place.
     */
    private void onImageLoaded(byte[] bArr, int i, String str) {
        if (this.idle) {
            return;
        }
        if (!this.loadingImages && !this.captureMode) {
            return;
        }
        // Status 3000 only sets retryPending, which the next '1' key press consumes.
        if (i == 3000) {
            this.retryPending = true;
        }
        PicImage frame = null;
        // Capture mode fills row 0 and ends both capture and image loading, with no advance to
        // another row.
        if (this.captureMode) {
            if (bArr != null && bArr.length > 0) {
                frame = FrameCache.loadFrame(bArr, str);
            }
            if (frame == null) {
                ((Object[]) null)[0] = this.renderer.getImageFrame(this.midlet.fileBrowser.arrowImage);
            } else {
                ((Object[]) null)[0] = frame;
                shiftRows(0, frame.getHeight());
            }
            this.historyStack.save();
            System.gc();
            this.captureMode = false;
            this.loadingImages = false;
            repaint();
            return;
        }
        if (bArr != null && bArr.length > 0) {
            frame = FrameCache.loadFrame(bArr, str);
        }
        if (frame == null) {
            ((Object[]) null)[this.pageIndex] = this.renderer.getImageFrame(this.midlet.fileBrowser.arrowImage);
        } else {
            ((Object[]) null)[this.pageIndex] = frame;
            shiftRows(this.pageIndex, frame.getHeight());
        }
        this.historyStack.save();
        System.gc();
        this.pageIndex++;
        repaint();
        // Advances pageIndex to the next row of kind 2 and requests it. loadingImages is cleared
        // when the end of the rows is reached, and autoLoad may then start the preload.
        while (this.pageIndex < ((Object[]) null).length && !this.idle) {
            if (((int[]) null)[0] == 2) {
                requestResource(null, 2);
                break;
            }
            this.pageIndex++;
            if (this.pageIndex >= ((Object[]) null).length) {
                this.loadingImages = false;
            }
        }
        autoLoad();
    }

    /**
     * Compares the frame height with the row's reserved height, which is the gap to the next row
     * minus 2. When they differ, the difference plus 2 pixels is added to every later row's top.
     * For example, a gap of 22 and a height of 50 give diff 30, so later rows move down 30 and the
     * new gap is 52.
     */
    private void shiftRows(int row, int height) {
        if (height != ((int[]) null)[1] - ((int[]) null)[1] - 2) {
            int diff = height - (((int[]) null)[1] - ((int[]) null)[1]) + 2;
            for (int i = row + 1; i < ((Object[]) null).length; i++) {
                ((int[]) null)[1] += diff;
            }
        }
    }

    /**
     * The first call after a page is shown (imageIndexes null) collects the ImageItems with no
     * content, marks them as waiting and requests the first. Each later call with bytes fills the
     * item at currentImageIndex - 1, relays the list out and requests the next. With three images
     * a, b and c: a is requested and the index is 0; the first bytes move the index to 1, fill a
     * and request b; the next fill b and request c; the third fill c and stop.
     */
    private void loadNextImage(byte[] bArr) {
        if (this.imageIndexes == null) {
            ScrollList panel = this.view;
            IntList pending = new IntList();
            if (panel.entries != null) {
                for (int i = 0; i < panel.entries.length; i++) {
                    if (panel.entries[i] instanceof ImageItem && ((ImageItem) panel.entries[i]).getContent() == null) {
                        pending.add(i);
                    }
                }
            }
            this.imageIndexes = pending.toArray();
            this.currentImageIndex = 0;
            if (this.imageIndexes != null) {
                for (int i = 0; i < this.imageIndexes.length; i++) {
                    ((ImageItem) this.view.getItem(this.imageIndexes[i])).setPlaceholder("等待下载。");
                }
                requestResource(((ImageItem) this.view.getItem(this.imageIndexes[this.currentImageIndex])).getName(), 2);
            }
            autoLoad();
            return;
        }
        if (bArr != null) {
            // An index of 0 means only the first request has gone out, so it is bumped to 1 to
            // address that item.
            if (this.currentImageIndex == 0) {
                this.currentImageIndex = 1;
            }
            ImageItem item;
            (item = (ImageItem) this.view.getItem(this.imageIndexes[this.currentImageIndex - 1])).load(bArr, item.getKey());
            this.view.layout();
            repaint();
            if (this.currentImageIndex < this.imageIndexes.length) {
                requestResource(((ImageItem) this.view.getItem(this.imageIndexes[this.currentImageIndex])).getName(), 2);
                this.currentImageIndex++;
            }
        }
    }

    /**
     * Completes a text-entry dialog. Empty input either reloads the page, when a pending message
     * exists, or drops the entry by going back to previousUrl. Otherwise the encoded input is
     * appended to the base address left in inputBuffer by a BCSf, BCSP or BCSQ action, and the
     * result is opened, from cache if possible.
     */
    public final void appendInput(String input) {
        if (input.length() == 0) {
            if (this.pendingMessage.length() > 0) {
                this.idle = true;
                load(this.currentPage, 0, true);
                repaint();
                return;
            }
            this.currentPage = this.previousUrl;
            repaint();
            return;
        }
        try {
            // RecordStorage.urlEncode is called with "UTF-8". Any failure in encoding or loading
            // is swallowed, and the page stays as it was.
            this.inputBuffer = new StringBuffer().append(this.inputBuffer).append(RecordStorage.urlEncode(input, "UTF-8")).toString();
            this.idle = true;
            this.currentPage = this.inputBuffer;
            if (!restoreFromHistory(false)) {
                load(this.inputBuffer, 0, true);
            }
            repaint();
        } catch (Exception e) {
        }
    }

    /**
     * Opens an address chosen from the back stack. fromHistory stops restoreFromHistory from
     * snapshotting the page being left, and makes the next push into the back stack a pop instead.
     */
    public final void navigate(String url) {
        this.previousUrl = this.currentPage;
        this.currentPage = url;
        this.idle = true;
        this.fromHistory = true;
        if (!restoreFromHistory(true)) {
            load(this.currentPage, 0, true);
        }
        this.midlet.commandBar.navigator.onKey(this.screenToken);
    }

    /**
     * Dispatches menu, soft-key and dialog commands by identity against UiResources entries. Every
     * branch starts by clearing the loading indicator, and most end with a repaint.
     */
    public final void onCommand(Command cmd, byte screenRef) {
        this.tickerOffset = 0;
        this.midlet.setLoading(false, this.screenToken);
        // commands[67] is the left soft key while a page is shown (see onKey). It returns to the
        // top of the back stack. If that address equals the page now on screen, there is nowhere
        // to go, so the screen is left for its parent instead.
        if (cmd == UiResources.commands[67]) {
            this.fromHistory = true;
            this.previousUrl = this.currentPage;
            this.currentPage = this.historyStack.urls[0];
            if (this.currentPage != null && this.currentPage.equals(this.previousUrl)) {
                this.currentPage = null;
            }
            if (this.currentPage == null) {
                this.pageData = null;
                this.savedHistory = null;
                resumeScreen();
            } else {
                this.idle = true;
                if (!restoreFromHistory(true)) {
                    load(this.currentPage, 0, true);
                }
                this.midlet.commandBar.navigator.onKey(this.screenToken);
            }
            WinduMIDlet.instance.canvas.repaintNow();
        } else if (cmd == UiResources.dialogCommands[5]) {
            // Goes to the start page: any download in flight is withdrawn and homeUrl is loaded,
            // from cache if possible, under a fixed page name.
            cancelRequest();
            this.idle = true;
            this.previousUrl = this.currentPage;
            this.currentPage = this.homeUrl;
            this.pageName = "起始页";
            if (!restoreFromHistory(true)) {
                load(this.currentPage, 0, true);
            }
            this.midlet.commandBar.navigator.onKey(this.screenToken);
        } else if (cmd == UiResources.dialogCommands[6]) {
            // Before reloading, focus moves to the first focusable row, and scrolling returns to
            // the top. Focus is dropped again if that row does not fit on the first screen above
            // the last line's height.
            ScriptBuffer entry = this.selectedEntry;
            if (entry != null) {
                this.selectedEntry = entry;
                this.selectedEntry.focusIndex = -1;
                for (int i = 0; i < ((Object[]) null).length - 1; i++) {
                    switch (((int[]) null)[0]) {
                        case 3:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 31:
                            this.selectedEntry.focusIndex = i;
                            // Setting i to the loop bound ends the scan after the first match.
                            i = ((Object[]) null).length - 1;
                            break;
                        default:
                            break;
                    }
                }
                this.selectedEntry.scrollY = 0;
                if (this.selectedEntry.focusIndex >= 0 && ((int[]) null)[1] > this.midlet.bottomY - UiResources.fontHeights[((int[]) null)[3]]) {
                    this.selectedEntry.focusIndex = -1;
                }
            }
            // The reload runs through pendingLoad. If a key or command is being handled,
            // reloadPage does nothing, and the next fire press or release retries it.
            this.pendingLoad = true;
            reloadPage();
        } else if (cmd == UiResources.commands[69]) {
            this.fromHistory = false;
            cancelRequest();
            this.midlet.commandBar.showMessageOfType("", this.screenToken);
            this.currentPage = this.previousUrl;
            this.idle = false;
            this.midlet.commandBar.navigator.onKey(this.screenToken);
            this.loadingImages = false;
            this.captureMode = false;
            this.pageIndex = 0;
        } else if (cmd == UiResources.commands[18]) {
            this.midlet.commandBar.close();
            resumeScreen();
        } else {
            // Acts on the focused item by feeding the list the FIRE key code, as a press and then
            // as a release.
            if (cmd == UiResources.dialogCommands[2]) {
                if (this.idle) {
                    return;
                }
                this.view.hasItem(WinduMIDlet.instance.canvas.getKeyCode(Canvas.FIRE));
                this.view.isEnabled(WinduMIDlet.instance.canvas.getKeyCode(Canvas.FIRE));
                return;
            }
            // Reloads the current address without looking in the page cache.
            if (cmd == UiResources.commands[23]) {
                this.midlet.commandBar.close();
                this.idle = true;
                load(this.currentPage, 0, true);
                this.midlet.commandBar.navigator.onKey(this.screenToken);
                this.midlet.commandBar.close();
            } else {
                // Opens the address built from the helpOverlay path, but only when its count is
                // positive. The "m" prefix makes load fetch the rest of the address and then call
                // adjustRate(1).
                if (cmd == UiResources.dialogCommands[15]) {
                    if (this.midlet.helpOverlay.count > 0) {
                        this.pageName = "我的信息";
                        this.idle = true;
                        this.previousUrl = this.currentPage;
                        this.currentPage = new StringBuffer().append("m").append(this.midlet.helpOverlay.path).toString();
                        if (!restoreFromHistory(false)) {
                            load(this.currentPage, 0, true);
                        }
                        this.midlet.commandBar.navigator.onKey(this.screenToken);
                    }
                    return;
                }
                if (cmd == UiResources.commands[31]) {
                    this.midlet.commandBar.close();
                    if (this.midlet.helpOverlay != null) {
                        this.midlet.helpOverlay.schedule();
                    }
                } else if (cmd == UiResources.commands[32]) {
                    this.midlet.commandBar.close();
                    this.midlet.fileStore.updateState();
                } else if (cmd == UiResources.dialogCommands[94]) {
                    showImageList();
                } else if (cmd == UiResources.commands[22]) {
                    this.midlet.commandBar.close();
                    DownloadTask2 alert = new DownloadTask2(this.midlet, 32, "", "", (byte) -1);
                    this.midlet.setScreen(alert);
                } else if (cmd == UiResources.commands[21]) {
                    this.midlet.commandBar.close();
                    showImageList();
                } else {
                    if (cmd == UiResources.commands[24]) {
                        this.midlet.commandBar.close();
                        try {
                            HistoryList historyList;
                            (historyList = this.historyStack).buildList();
                            historyList.midlet.setScreen(historyList.listScreen);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    // commands[19] and commands[20] both put list text into the status line before
                    // the main menu opens; they differ only in the argument passed to
                    // getVisibleText (0 here, 1 in getPageText).
                    if (cmd == UiResources.commands[19]) {
                        this.midlet.commandBar.close();
                        String text = "";
                        if (this.view != null) {
                            text = this.view.getVisibleText(0);
                        }
                        this.midlet.setStatusText(text);
                        this.midlet.showMainMenu();
                        return;
                    }
                    if (cmd == UiResources.commands[30]) {
                        this.midlet.commandBar.close();
                        this.midlet.showMainMenu();
                    } else if (cmd == UiResources.commands[20]) {
                        this.midlet.commandBar.close();
                        this.midlet.setStatusText(getPageText());
                        this.midlet.showMainMenu();
                    } else if (cmd == UiResources.commands[36]) {
                        this.midlet.commandBar.close();
                        this.midlet.showHelpScreen();
                    } else if (cmd == UiResources.commands[33]) {
                        this.midlet.commandBar.close();
                        dismiss();
                        WinduMIDlet.instance.canvas.keyPressed(42);
                    } else if (cmd == UiResources.commands[35]) {
                        this.midlet.commandBar.close();
                        this.midlet.canvas.keyPressed(35);
                    } else if (cmd == UiResources.commands[34]) {
                        this.midlet.commandBar.close();
                        int focus = this.view.selected;
                        String text = this.currentPage;
                        if (focus >= 0 && this.view.getItem(focus) instanceof MenuItem && this.view.getItem(focus).getLabel2().indexOf("BCSa") >= 0) {
                            String action = this.view.getItem(focus).getLabel2();
                            // The address is read as in handleSelection. For example, action
                            // "BCSa120" reads three hex digits at pageData 121 to 124; if they are
                            // "01a", the address is the 26 characters starting at 124.
                            int offset = Integer.parseInt(action.substring(4));
                            int length = Integer.parseInt(this.pageData.substring(offset + 1, offset + 4), 16);
                            text = this.pageData.substring(offset + 4, offset + 4 + length);
                        }
                        this.midlet.openUrl("newbrowser", text, 0);
                    } else if (cmd == UiResources.commands[28]) {
                        this.midlet.toggleBottom();
                        this.view.resize(this.view.width, this.midlet.bottomY);
                    } else if (cmd == UiResources.commands[60]) {
                        this.midlet.commandBar.close();
                        this.midlet.fileBrowser.dismissed = !this.midlet.fileBrowser.dismissed;
                        if (this.view != null) {
                            this.view.setDragging(this.midlet.fileBrowser.dismissed);
                        }
                        if (this.midlet.fileBrowser.dismissed) {
                            if (this.midlet.fileBrowser.margin == 0) {
                                this.midlet.fileBrowser.margin = 2;
                                this.midlet.fileBrowser.padding = 0;
                            }
                        } else if (this.midlet.fileBrowser.padding == 0) {
                            this.midlet.fileBrowser.margin = 0;
                        }
                    } else if (cmd == UiResources.commands[37]) {
                        this.midlet.commandBar.close();
                        new FeedbackScreen(WinduMIDlet.instance.canvas.currentScreen()).dismiss();
                    } else if (cmd != UiResources.commands[27] && cmd != UiResources.dialogCommands[57]) {
                        if (cmd == UiResources.commands[38]) {
                            new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 5, true).dismiss();
                        }
                    } else {
                        this.midlet.commandBar.close();
                        this.savedSettings = this.midlet.settings;
                        this.midlet.showInfoScreen();
                    }
                }
            }
        }
        repaint();
    }

    /**
     * Sets start, current and previous address together. Any "&byid" tail is cut off, because load
     * appends "&byid=" again; for example, "p?a=1&byid=7" becomes "p?a=1".
     */
    public final void setUrl(String url) {
        int i;
        if ((i = url.indexOf("&byid")) > 0) {
            url = url.substring(0, i);
        }
        this.homeUrl = url;
        this.currentPage = url;
        this.previousUrl = url;
    }

    /**
     * Makes selectedEntry the shown entry, recomputes the scrollbar, resets load state and starts
     * row image loading when settings.autoSave is on. It does nothing while a key or command is
     * being handled, leaving pendingLoad set for a later retry.
     */
    private void reloadPage() {
        if (!this.loadingGuard) {
            this.loadingGuard = true;
            try {
                if (!this.processingCommand && !this.processingKey) {
                    this.currentEntry = this.selectedEntry;
                    // pageCount rounds the content height up to whole screens with 5 pixels of
                    // slack. For example, with bottomY 300 and height 600 it is (600 + 295) / 300
                    // = 2.
                    this.pageCount = (((int[]) null)[1] + this.midlet.bottomY - 5) / this.midlet.bottomY;
                    this.scrollTrack = this.midlet.bottomY - 2 * this.midlet.fileBrowser.gap;
                    if (this.pageCount <= 1) {
                        this.scrollThumb = this.scrollTrack;
                        this.pageCount = 1;
                        this.scrollTrack = 0;
                    } else if (this.midlet.bottomY / this.pageCount <= 10) {
                        this.scrollThumb = 10;
                    } else {
                        this.scrollThumb = this.scrollTrack / this.pageCount + this.scrollTrack % this.pageCount;
                    }
                    this.maxScroll = (this.pageCount - 1) * this.midlet.bottomY;
                    this.scrollTrack -= this.scrollThumb;
                    System.gc();
                    // A flag raised before a dialog is consumed here, so this reload records no
                    // back-stack address.
                    if (this.suppressReload) {
                        this.suppressReload = false;
                    } else {
                        this.historyUrl = this.currentPage;
                    }
                    this.idle = false;
                    this.loadingImages = this.midlet.settings.autoSave;
                    this.captureMode = false;
                    this.inputBuffer = "";
                    this.pageIndex = 0;
                    if (this.loadingImages) {
                        this.pageIndex = 0;
                        while (this.pageIndex < ((Object[]) null).length && !this.idle) {
                            if (((int[]) null)[0] == 2) {
                                requestResource(null, 2);
                                break;
                            }
                            this.pageIndex++;
                        }
                    }
                    autoLoad();
                    this.midlet.commandBar.navigator.onKey(this.screenToken);
                    repaint();
                    this.pendingLoad = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.loadingGuard = false;
        }
    }

    /**
     * Reacts only to its own screen id, and only while that screen is current. While a load is in
     * flight, only soft key 69 is offered. Otherwise soft keys 67 and 65 are set, and the whole
     * menu tree is rebuilt.
     */
    public final void onKey(byte screenRef) {
        if (screenRef != this.screenToken) {
            return;
        }
        if (screenRef == this.midlet.canvas.currentScreenType) {
            WinduMIDlet.instance.commandBar.clearIfCurrent(this);
            if (this.idle) {
                WinduMIDlet.instance.commandBar.setSoftKeyActions(69, -1, this);
                return;
            }
            WinduMIDlet.instance.commandBar.setSoftKeyActions(67, 65, this);
            // Each menu is cleared before a new one replaces it, so items from the previous tree
            // are not left registered.
            if (this.browseMenu == null) {
                this.browseMenu = new CommandMenu(this.browseItems, 1);
            } else {
                this.browseMenu.clearItems();
                this.browseMenu = new CommandMenu(this.browseItems, 1);
            }
            if (this.pageMenu == null) {
                this.pageMenu = new CommandMenu(this.pageItems, 1);
            } else {
                this.pageMenu.clearItems();
                this.pageMenu = new CommandMenu(this.pageItems, 1);
            }
            if (this.helpMenu == null) {
                this.helpMenu = new CommandMenu(this.helpItems, 1);
            } else {
                this.helpMenu.clearItems();
                this.helpMenu = new CommandMenu(this.helpItems, 1);
            }
            if (this.viewMenu == null) {
                this.viewMenu = new CommandMenu(this.viewItems, 1);
            } else {
                this.viewMenu.clearItems();
                this.viewMenu = new CommandMenu(this.viewItems, 1);
            }
            if (this.optionBar == null) {
                this.optionBar = new OptionBar(this.rootItems, 1);
            } else {
                this.optionBar.clearItems();
                this.optionBar = new OptionBar(this.rootItems, 1);
            }
            // Root ids 61, 63, 62 and 64 open the browse, view, page and help menus.
            this.optionBar.setChild(61, this.browseMenu);
            this.optionBar.setChild(63, this.viewMenu);
            this.optionBar.setChild(62, this.pageMenu);
            this.optionBar.setChild(64, this.helpMenu);
            WinduMIDlet.instance.commandBar.setMenu(this.optionBar);
        }
    }

    /**
     * Saves the page being left as a cached snapshot unless fromHistory is set; a snapshot with
     * the same address replaces the old one in place. When lookup is true and the current address
     * is cached, the cached text is re-parsed into a new view with its focus and scroll restored,
     * and true is returned. Callers then skip the network load.
     */
    private boolean restoreFromHistory(boolean lookup) {
        if (this.pendingMessage.length() > 0) {
            return false;
        }
        ScriptBuffer snapshot;
        // The snapshot keeps the page text with the list's focus and scroll offset, so a later
        // restore returns to the same spot.
        if (this.previousUrl != null && !this.fromHistory) {
            ScriptBuffer entry = new ScriptBuffer();
            this.currentEntry.url = this.previousUrl;
            this.currentEntry.content = this.pageData;
            entry.url = this.previousUrl;
            entry.content = this.pageData;
            if (this.view != null) {
                entry.focusIndex = this.view.selected;
                entry.scrollY = this.view.scrollOffset;
            }
            snapshot = entry;
        } else {
            snapshot = null;
        }
        HistoryList historyList = this.historyStack;
        if (snapshot != null) {
            int i = historyList.entries.length - 1;
            while (true) {
                if (i >= 0) {
                    if (historyList.entries[i] == null || !historyList.entries[i].url.equals(snapshot.url)) {
                        i--;
                        continue;
                    }
                    historyList.entries[i] = snapshot;
                } else {
                    // With no entry for that address, all entries shift one slot right, the last
                    // is dropped and the snapshot goes into slot 0. count grows only up to the
                    // capacity; for example, 5 slots holding [A,B,C,D,E] become [S,A,B,C,D].
                    historyList.entries[historyList.entries.length - 1] = null;
                    for (int j = historyList.entries.length - 1; j > 0; j--) {
                        historyList.entries[j] = historyList.entries[j - 1];
                    }
                    historyList.entries[0] = null;
                    historyList.entries[0] = snapshot;
                    if (historyList.count < historyList.entries.length) {
                        historyList.count++;
                    }
                }
                historyList.save();
                break;
            }
        }
        ScriptBuffer found = null;
        if (lookup) {
            String url = this.currentPage;
            ScriptBuffer match;
            search: {
                if (url != null) {
                    for (int i = this.historyStack.entries.length - 1; i >= 0; i--) {
                        if (this.historyStack.entries[i] != null && this.historyStack.entries[i].url.equals(url)) {
                            match = this.historyStack.entries[i];
                            break search;
                        }
                    }
                }
                match = null;
            }
            found = match;
        }
        if (found == null) {
            return false;
        }
        // From here on the cached page becomes the current one: any download is withdrawn, image
        // state is reset, and the address is pushed onto the back stack through removeFileEntry.
        cancelRequest();
        this.selectedEntry = found;
        this.currentEntry = found;
        this.currentPage = found.url;
        this.loadingImages = false;
        this.captureMode = false;
        removeFileEntry(this.currentPage);
        this.pageIndex = 0;
        this.idle = false;
        ScrollList listPanel;
        (listPanel = new ScrollList(this, null)).setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
        // Cached content is parsed into a new list before it replaces view, so the old view stays
        // valid while parsing.
        this.loader.parse(this, found.content, listPanel, this);
        this.pageData = found.content;
        listPanel.setSelected(found.focusIndex);
        listPanel.setScrollOffset(found.scrollY);
        this.view = listPanel;
        dismiss();
        // Clearing imageIndexes makes loadNextImage start a new image sequence for the restored
        // page.
        this.imageIndexes = null;
        loadNextImage(null);
        return true;
    }

    /**
     * Updates the urls/titles back stack. After a history move, it either drops backSteps - 1
     * entries or pops one. Otherwise it pushes str under the current page name, and http addresses
     * also go into the saved recent list.
     */
    private void removeFileEntry(String str) {
        if (this.fromHistory) {
            HistoryList historyList;
            // For example, backSteps 3 gives steps 2, so [A,B,C,D,E] becomes [C,D,E,null,null].
            // Out-of-range steps leave the stack as it is, but backSteps is still reset.
            if ((historyList = this.historyStack).backSteps > 0) {
                int steps = historyList.backSteps - 1;
                if (steps >= 1 && steps <= historyList.urls.length) {
                    for (int i = 0; i < steps; i++) {
                        historyList.urls[i] = null;
                        historyList.titles[i] = null;
                    }
                    for (int i = steps; i < historyList.urls.length; i++) {
                        historyList.urls[i - steps] = historyList.urls[i];
                        historyList.urls[i] = null;
                        historyList.titles[i - steps] = historyList.titles[i];
                        historyList.titles[i] = null;
                    }
                }
                historyList.backSteps = 0;
            } else {
                // A plain back move pops the top: [A,B,C] becomes [B,C,null].
                for (int i = 1; i < historyList.urls.length; i++) {
                    historyList.urls[i - 1] = historyList.urls[i];
                    historyList.titles[i - 1] = historyList.titles[i];
                }
                historyList.urls[historyList.urls.length - 1] = null;
                historyList.titles[historyList.urls.length - 1] = null;
            }
            this.fromHistory = false;
            return;
        }
        HistoryList historyList = this.historyStack;
        String title = this.pageName;
        // Addresses shorter than 5 characters and null are not recorded, and a page with no name
        // gets a fixed fallback title.
        if (str != null && str.length() >= 5) {
            if (title == null) {
                title = "返回";
            }
            // The push happens only when str differs from the top, so repaints and reloads of the
            // same page do not stack duplicates.
            if (historyList.urls[0] == null || !historyList.urls[0].equals(str)) {
                historyList.urls[historyList.urls.length - 1] = null;
                for (int i = historyList.urls.length - 1; i > 0; i--) {
                    historyList.urls[i] = historyList.urls[i - 1];
                    historyList.titles[i] = historyList.titles[i - 1];
                }
                historyList.urls[0] = str;
                historyList.titles[0] = title;
                // The recent list in settingsStore starts after the first localCount + 1 entries.
                // Any older copy of the address is removed, the address is inserted at the head of
                // that region, and the region is capped at 9. For example, with localCount 2 and
                // 12 entries, the insert makes 13, 10 of them recent, so index 12 is removed.
                if (str.indexOf("http://") >= 0) {
                    FavoriteList favorites = WinduMIDlet.instance.settingsStore;
                    int size = favorites.keys.size();
                    for (int i = favorites.localCount + 1; i < size; i++) {
                        if (((String) favorites.values.elementAt(i)).equals(str)) {
                            favorites.keys.removeElementAt(i);
                            favorites.values.removeElementAt(i);
                            size--;
                            break;
                        }
                    }
                    favorites.keys.insertElementAt(title, favorites.localCount + 1);
                    favorites.values.insertElementAt(str, favorites.localCount + 1);
                    if (size - favorites.localCount > 9) {
                        favorites.keys.removeElementAt(size);
                        favorites.values.removeElementAt(size);
                    }
                    favorites.saveHistory();
                }
            }
        }
    }

    protected final void repaint() {
        this.midlet.canvas.repaint();
    }

    /**
     * The page background is the tip image held by the shared OptionFlag.
     */
    public final Image getBackgroundImage() {
        return this.midlet.fileBrowser.tipImage;
    }

    protected final String getPageText() {
        String str = "";
        if (this.view != null) {
            str = this.view.getVisibleText(1);
        }
        return str;
    }

    /**
     * Hands the names and contents of every image item in view to a new PageViewCanvas. Both lists
     * are passed as null when the page has no images.
     */
    private void showImageList() {
        System.gc();
        Vector sources = new Vector();
        Vector contents = new Vector();
        int[] indexes;
        if ((indexes = this.view.getImageIndices()) != null) {
            for (int i = 0; i < indexes.length; i++) {
                ImageItem item = (ImageItem) this.view.getItem(indexes[i]);
                contents.addElement(item.getContent());
                sources.addElement(item.getName());
            }
        }
        if (sources.size() == 0) {
            sources = null;
            contents = null;
        }
        PageViewCanvas screen = new PageViewCanvas(this.midlet, sources, contents, this.screenToken);
        this.midlet.setScreen(screen);
    }

    /**
     * Leaves this page: the parent screen is shown and this screen is removed when the parent
     * still exists; otherwise the MIDlet switches away from this screen id.
     */
    private void resumeScreen() {
        this.idle = true;
        this.midlet.commandBar.clearIfCurrent(this);
        this.midlet.canvas.repaint();
        if (this.midlet.canvas.findScreen(this.parentToken) != null) {
            this.midlet.canvas.showScreen(this.midlet.canvas.findScreen(this.parentToken));
            this.midlet.canvas.removeScreen(this.screenToken);
            return;
        }
        this.midlet.switchScreen(this.screenToken);
    }

    /**
     * If this page is not the current screen, it is shown and nothing else happens here. Otherwise
     * hide gets a chance to re-parse, the status line shows the active download's text, the soft
     * keys are rebuilt and the canvas becomes the display.
     */
    public final void dismiss() {
        if (this.midlet.canvas.currentScreenType != this.screenToken) {
            this.midlet.canvas.showScreen(this);
            return;
        }
        hide();
        if (this.activeRequest != null) {
            this.midlet.commandBar.showMessageOfType(this.activeRequest.statusText, this.screenToken);
        } else {
            this.midlet.commandBar.showMessageOfType("", this.screenToken);
        }
        onKey(this.screenToken);
        this.midlet.setScreen(this.midlet.canvas);
        repaint();
    }

    /**
     * Paints the list when there is one. Otherwise it paints rows directly from
     * currentEntry.scrollY: the focused row as a rounded highlight bar, and other rows by kind,
     * with an arrow icon for links and a placeholder box for images.
     */
    public final boolean handlePaint(TranslatedGraphics cl) {
        this.midlet.commandBar.paintBackground(cl);
        if (this.view != null) {
            this.view.paintItem(cl, 200, true);
        } else {
            this.renderer.setSize(this.currentEntry.scrollY);
            int imgW = 6 + this.midlet.fileBrowser.arrImage.getWidth();
            cl.setColor(this.midlet.bgColor);
            cl.fillRect(0, 0, Counter.counter, this.midlet.bottomY);
            // For each font, scrollY minus half that font's height is stored, so icons drawn at a
            // row top minus this value sit centred on a line of that font.
            int[] fHs = new int[UiResources.fontHeights.length];
            for (int i = 0; i < UiResources.fontHeights.length; i++) {
                fHs[i] = this.currentEntry.scrollY - UiResources.fontHeights[i] / 2;
            }
            int clipRight = this.midlet.fileBrowser.maxWidth - 4;
            for (int row = 0; row < ((Object[]) null).length - 1 && ((int[]) null)[1] < this.currentEntry.scrollY + this.midlet.bottomY; row++) {
                int rowHeight = ((int[]) null)[1] - ((int[]) null)[1];
                if (((int[]) null)[1] > this.currentEntry.scrollY) {
                    // The highlight spans from just right of the arrow image to the screen width
                    // less pointerOffset and 3 pixels. Its corners have a radius of half the font
                    // height; the text inside is inset by 4 and clipped to the bar.
                    if (this.currentEntry.focusIndex == row) {
                        int x = 6 + this.midlet.fileBrowser.arrImage.getWidth();
                        if (this.currentEntry.focusIndex >= 0) {
                            int iconTop = this.currentEntry.scrollY - UiResources.fontHeights[((int[]) null)[3]] / 2;
                            cl.setFont(UiResources.fonts[((int[]) null)[3]]);
                            cl.setColor(this.midlet.fileBrowser.bsbValue);
                            cl.drawImage(this.midlet.fileBrowser.arrImage, 6, ((int[]) null)[1] - iconTop, 6);
                            int width = Counter.counter - x - this.midlet.fileBrowser.pointerOffset - 3;
                            cl.fillRoundRect(x, ((int[]) null)[1] - this.currentEntry.scrollY, width, UiResources.fontHeights[((int[]) null)[3]],
                                    UiResources.fontHeights[((int[]) null)[3]] / 2, UiResources.fontHeights[((int[]) null)[3]] / 2);
                            cl.setColor(this.midlet.fileBrowser.bsbsValue);
                            cl.drawRoundRect(x, ((int[]) null)[1] - this.currentEntry.scrollY, width, UiResources.fontHeights[((int[]) null)[3]],
                                    UiResources.fontHeights[((int[]) null)[3]] / 2, UiResources.fontHeights[((int[]) null)[3]] / 2);
                            width -= 8;
                            x += 4;
                            int limit;
                            if ((limit = width - 1) < width || 0 > limit - width / 2) {
                                this.tickerOffset = 0;
                            }
                            int textX = x;
                            textX += 2;
                            cl.setClipRect(x, ((int[]) null)[1] - this.currentEntry.scrollY, width, UiResources.fontHeights[((int[]) null)[3]]);
                            cl.setColor(UiResources.WHITE);
                            cl.drawString((String) null, textX, ((int[]) null)[1] - this.currentEntry.scrollY, 20);
                            cl.setClipRect(0, 0, Counter.counter, this.midlet.bottomY);
                        }
                    } else {
                        switch (((int[]) null)[0]) {
                            case 1:
                                cl.setFont(UiResources.fonts[((int[]) null)[3]]);
                                cl.setColor(((int[]) null)[2]);
                                break;
                            case 2: {
                                String str = "等待下载...";
                                // An image row shows one of three texts: a waiting label while
                                // images load, a prompt to press '1' otherwise, and
                                // midlet.extraText for the row currently being fetched or
                                // captured.
                                if (!this.loadingImages) {
                                    str = "\"1\"键载图";
                                }
                                if (this.pageIndex == row && this.loadingImages) {
                                    str = this.midlet.extraText;
                                } else if (0 == row && this.captureMode) {
                                    str = this.midlet.extraText;
                                }
                                cl.setColor(12301311);
                                // The placeholder box is 8 character widths wide, so a charWidth
                                // of 6 gives a 48-pixel box.
                                cl.fillRect(6, ((int[]) null)[1] - this.currentEntry.scrollY, this.midlet.settings.charWidth << 3, rowHeight);
                                cl.setFont(UiResources.fonts[this.midlet.settings.themeIndex]);
                                cl.setColor(((int[]) null)[2]);
                                cl.drawString(str, 6, ((int[]) null)[1] - this.currentEntry.scrollY, 20);
                                break;
                            }
                            case 3:
                            case 8: {
                                cl.setFont(UiResources.fonts[((int[]) null)[3]]);
                                cl.setColor(((int[]) null)[2]);
                                cl.drawImage(this.midlet.fileBrowser.arrowImage, 6, ((int[]) null)[1] - fHs[((int[]) null)[3]], 6);
                                int textX = imgW;
                                textX += 2;
                                // Link text of kinds 3 and 8 is clipped 4 pixels short of
                                // maxWidth, and the full clip is restored afterwards.
                                cl.setClipRect(0, 0, clipRight, this.midlet.bottomY);
                                cl.drawString((String) null, textX, ((int[]) null)[1] - this.currentEntry.scrollY, 20);
                                cl.setClipRect(0, 0, Counter.counter, this.midlet.bottomY);
                                break;
                            }
                            case 5:
                                cl.setFont(UiResources.fonts[((int[]) null)[3]]);
                                break;
                            case 6:
                            case 7:
                            case 9:
                            case 31:
                                cl.setFont(UiResources.fonts[((int[]) null)[3]]);
                                cl.setColor(((int[]) null)[2]);
                                cl.drawImage(this.midlet.fileBrowser.arrowImage, 6, ((int[]) null)[1] - fHs[((int[]) null)[3]], 6);
                                cl.drawString((String) null, imgW, ((int[]) null)[1] - this.currentEntry.scrollY, 20);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Withdraws any download, forgets saved history and turns drag mode off on the shared flag and
     * on the list.
     */
    public final void show() {
        cancelRequest();
        this.savedHistory = null;
        this.restoreHistory = false;
        if (this.midlet.fileBrowser != null) {
            this.midlet.commandBar.postMessage(104, "", 2);
            this.midlet.fileBrowser.dismissed = false;
            this.view.setDragging(this.midlet.fileBrowser.dismissed);
        }
        System.gc();
    }

    /**
     * Saves bookmarks and keeps the history entries for a later restore. When free memory is below
     * twice midlet.freeMemory, trim is called once per history slot. For example, 150000 free
     * against a field of 100000 gives 150000 - 200000 < 0, so it trims.
     */
    public final void release() {
        BookmarkStore.acquire(this).saveList();
        this.savedHistory = this.historyStack.entries;
        HistoryList historyList = this.historyStack;
        if (Runtime.getRuntime().freeMemory() - (historyList.midlet.freeMemory << 1) < 0L) {
            for (int i = historyList.entries.length - 1; i >= 0; i--) {
                historyList.trim();
            }
        }
        if (this.midlet.fileBrowser != null) {
            this.midlet.commandBar.postMessage(104, "", 2);
            this.midlet.fileBrowser.dismissed = false;
            this.view.setDragging(this.midlet.fileBrowser.dismissed);
        }
        System.gc();
    }

    /**
     * Re-parses the stored page text when the settings changed while the info screen was open.
     * restoreHistory makes openUrl put back the saved entries instead of taking a snapshot.
     */
    public final void hide() {
        if (this.savedSettings != null && this.savedSettings.differsFrom(this.midlet.settings)) {
            this.restoreHistory = true;
            openUrl(this.pageData);
            this.savedSettings = null;
        }
    }

    public final byte getKind() {
        return this.screenToken;
    }

    /**
     * Parses page text into a new list and makes it the view; if the parser reports failure,
     * nothing else changes. The page being left is snapshotted into the cache, unless saved
     * entries are being restored. Then the image sequence restarts, and the screen is shown if it
     * was not current.
     */
    public final void openUrl(String userString) {
        WinduMIDlet.instance.setLoading(true, this.screenToken);
        ScrollList listPanel;
        (listPanel = new ScrollList(this, null)).setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
        if (!this.loader.parse(this, userString, listPanel, this)) {
            return;
        }
        // On the very first page no address is pushed; later pages push previousUrl on the next
        // paint.
        if (this.pageData == null) {
            this.pageData = userString;
            this.historyUrl = null;
        } else {
            this.historyUrl = this.previousUrl;
        }
        if (!this.restoreHistory) {
            restoreFromHistory(false);
        } else {
            this.historyStack.entries = this.savedHistory;
            this.restoreHistory = false;
        }
        this.pageData = userString;
        this.view = listPanel;
        if (this.midlet.canvas.currentScreenType != this.screenToken) {
            this.imageIndexes = null;
            loadNextImage(null);
            this.idle = false;
            this.midlet.canvas.showScreen(this);
            return;
        }
        this.idle = false;
        this.midlet.commandBar.showMessageOfType("", this.screenToken);
        this.midlet.commandBar.navigator.onKey(this.screenToken);
        repaint();
        this.imageIndexes = null;
        loadNextImage(null);
    }

    /**
     * Completion callback for every download this page queues. Status 0 is success, and kind
     * selects the handler: 0 page, 2 image, 19 preload, 13 update check or grid list, 8 page with
     * control tags. Any running request is withdrawn first, and the loading indicator is cleared
     * at the end.
     */
    public final void render(DownloadTask task, int status, int kind) {
        cancelRequest();
        if (status == 0) {
            if (kind == 0) {
                if (this.idle) {
                    // A page result is shown only while a load is still expected; after a cancel,
                    // idle is false, so a late result is dropped.
                    openUrl(task.takeMimeType());
                }
            } else if (kind == 2) {
                loadNextImage(task.takeResponseData());
            } else if (kind == 19) {
                // A finished preload is kept so that following the autoLoadUrl link can show it
                // without another download. A null body clears both the data and the address.
                this.preloadedData = task.takeMimeType();
                if (this.preloadedData == null) {
                    this.preloadedData = "";
                    this.autoLoadUrl = "";
                }
            } else {
                if (kind == 13) {
                    // Results tagged "j1updata" come from the update check. The parameter named by
                    // the three characters after "&ptid=" in baseQuery (for example "123" in
                    // "&ptid=123&") holds the upgrade address; when it is non-empty, an upgrade
                    // dialog offers it. Other kind 13 results are stored as grid addresses.
                    if (task.getOriginalUrl().indexOf("j1updata") > 0) {
                        try {
                            String text = RecordStorage.fromUtf8Bytes(task.takeResponseData());
                            int start = DownloadTask.baseQuery.indexOf("&ptid=") + 6;
                            String updateUrl;
                            if ((updateUrl = WinduMIDlet.getParam(text, DownloadTask.baseQuery.substring(start, start + 3))).length() > 0) {
                                WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/prompt.png", null,
                                        "您的版本需要立即升级，选择升级按钮程序会自动下载升级，您也可以用手机浏览器访问wap.portal.example，下载新版本。",
                                        new String[][]{{"升级",
                                        new StringBuffer().append("BNOKOWUP").append(updateUrl).toString()},
                                        {"访问wap", "BNCLOWUPhttp://wap.portal.example/wapTopicPublish.jsp?tid=167"}});
                            }
                        } catch (Exception e) {
                            return;
                        }
                    } else {
                        RecordStorage.saveGridUrls(task.takeResponseData());
                        this.midlet.setScreen(new DownloadTask2(this.midlet, 33, this.midlet.canvas, this.screenToken));
                    }
                    return;
                }
                if (kind == 8) {
                    // Kind 8 pages are ignored once the load is cancelled. Control tags may open
                    // another screen, in which case the page itself is not shown.
                    if (!this.idle) {
                        return;
                    }
                    if (status == 0) {
                        this.midlet.skipStats = true;
                    }
                    WinduMIDlet.instance.setLoading(true, this.screenToken);
                    String text = task.takeMimeType();
                    if (!processControlTags(text)) {
                        // Unless the address has "&cid=", the first tab-'t' record gets
                        // midlet.entryCode inserted after it. Its length is the two hex digits
                        // after 't', and the insert point is that length plus 4 past 't'. For
                        // example, "05" at 't' index k puts the code at k + 9.
                        if (this.currentPage.indexOf("&cid=") < 0) {
                            int i = 0;
                            while (i < text.length()) {
                                if (text.charAt(i) == '\t') {
                                    i++;
                                    if (text.charAt(i) == 't') {
                                        int insertAt = i + (Integer.parseInt(text.substring(i + 1, i + 3), 16) + 4);
                                        text = new StringBuffer().append(text.substring(0, insertAt)).append(this.midlet.entryCode)
                                                .append(text.substring(insertAt)).toString();
                                        break;
                                    }
                                } else {
                                    i++;
                                }
                            }
                        }
                        // The hint mentions the window-management keys only when renderQuality is
                        // above 1.
                        if (this.midlet.settings.renderQuality > 1) {
                            this.midlet.commandBar.postMessage(104,
                                    " 提示信息：\"*\"键进入窗口管理，\"#\"键切换窗口，\"0\"键切换全屏。",
                                    2);
                        } else {
                            this.midlet.commandBar.postMessage(104, " 提示信息：\"0\"键切换全屏。", 2);
                        }
                        showContent(this, text, this, this.screenToken, false);
                        this.midlet.commandBar.showMessageOfType("", this.screenToken);
                        this.midlet.commandBar.navigator.onKey(this.screenToken);
                    }
                }
            }
        } else if (kind == 2) {
            // Failed image downloads go to onImageLoaded with their status. A failed preload is
            // ignored, and any other failure shows an error dialog and then runs
            // dialogCommands[7].
            onImageLoaded(task.takeResponseData(), status, task.takeMimeType());
        } else if (kind != 19) {
            String message = task.errorMessage;
            String text = new StringBuffer().append(this.midlet.getErrorText(status)).append(message).toString();
            this.midlet.switchScreen(this.screenToken);
            WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/prompt.png", null, text,
                    new String[][]{{"回主选单", "BNOKBACK_GRID"}});
            this.fromHistory = false;
            onCommand(UiResources.dialogCommands[7], this.screenToken);
        }
        WinduMIDlet.instance.setLoading(false, this.screenToken);
    }

    /**
     * Like openUrl but with a caller-supplied host and listener, and no check of the parse result.
     * The view is replaced and the page being left is snapshotted before the screen is shown or
     * the image sequence restarts. force keeps an already-shown screen from being shown again.
     */
    public final void showContent(Host host, String data, ItemListener callback, byte token, boolean force) {
        ScrollList listPanel;
        (listPanel = new ScrollList(host, null)).setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
        if (this.pageData == null) {
            this.historyUrl = null;
        } else {
            this.historyUrl = this.previousUrl;
        }
        this.pageData = data;
        this.loader.parse(this, data, listPanel, callback);
        this.view = listPanel;
        restoreFromHistory(false);
        if (this.midlet.canvas.currentScreenType != token && !force) {
            this.imageIndexes = null;
            loadNextImage(null);
            this.idle = false;
            this.midlet.canvas.showScreen(this);
            return;
        }
        this.idle = false;
        this.imageIndexes = null;
        loadNextImage(null);
    }

    // Reads the message-sync header ("\tM") and the server control tags ("\tm") of a page.
    private boolean processControlTags(String text) {
        int position;
        // The sync header is read only when smoothScroll is on and tab-'M' appears at index 5 or
        // later. From its start p, two 8-digit hex numbers at p+2 and p+10 give seconds, stored as
        // milliseconds. Then comes a 3-digit hex length with the base address, and another 3-digit
        // hex length with the path.
        if (this.midlet.settings.smoothScroll && (position = text.indexOf("\tM", 5)) > 0) {
            position += 10;
            if (this.midlet.helpOverlay == null) {
                this.midlet.helpOverlay = new SyncTask(this.midlet);
            }
            SyncTask syncTask = this.midlet.helpOverlay;
            int interval = Integer.parseInt(text.substring(position - 8, position), 16);
            int maxInterval = Integer.parseInt(text.substring(position, position + 8), 16);
            syncTask.unit = interval * 1000;
            syncTask.maxChunk = maxInterval * 1000;
            position += 11;
            int urlLength = Integer.parseInt(text.substring(position - 3, position), 16);
            String url = text.substring(position, position + urlLength);
            int pathStart = position + urlLength + 3;
            String path = text.substring(pathStart, pathStart + Integer.parseInt(text.substring(pathStart - 3, pathStart), 16));
            this.midlet.helpOverlay.baseUrl = url;
            this.midlet.helpOverlay.path = path;
            SyncTask task;
            if ((task = this.midlet.helpOverlay).midlet.queueTicker == null) {
                task.midlet.queueTicker = new QueueTicker();
            }
            task.midlet.queueTicker.start();
            // An http base address marks the sync task finished before adjustRate(1) runs; the
            // ticker is started either way.
            if (task.baseUrl != null && task.baseUrl.startsWith("http")) {
                task.finished = true;
            }
            task.adjustRate(1);
        }
        int index = 0;
        // Each search resumes 5 characters past the last tag, and the first search starts at 5, so
        // a tag in the first 5 characters is never seen. The type is 4 hex digits right after
        // tab-'m'.
        while ((index = text.indexOf("\tm", index + 5)) > 0) {
            switch (Integer.parseInt(text.substring(index + 2, index + 6), 16)) {
                case 16:
                    // Type 16 has two forms. If the decimal number at +17 is above 10007, it is an
                    // upgrade notice for the platforms listed after it; otherwise it compares a
                    // hex version at +6 with settings.volume. Either form that applies queues a
                    // kind 13 download and stops tag processing with true.
                    if (Integer.parseInt(text.substring(index + 17, index + 25)) > 10007) {
                        this.midlet.skipStats = false;
                        index += 27;
                        int listLength = Integer.parseInt(text.substring(index - 2, index), 16);
                        String platforms = text.substring(index, index + listLength);
                        index = index + listLength + 3;
                        int start = DownloadTask.baseQuery.indexOf("&ptid=") + 6;
                        // The notice applies when its platform list contains "all" or this build's
                        // "&ptid=" value; otherwise scanning moves on to the next tag.
                        if (platforms.indexOf("all") < 0 && platforms.indexOf(DownloadTask.baseQuery.substring(start, start + 3)) < 0) {
                            continue;
                        }
                        int linkLength = Integer.parseInt(text.substring(index - 3, index), 16);
                        requestResource(new StringBuffer().append("0020030aimage/jpeg02b").append(text.substring(index, index + linkLength))
                                .append("j1updata").toString(), 13);
                        this.midlet.commandBar.clearIfCurrent(this);
                        return true;
                    }
                    // A newer version number is saved into settings before the grid download is
                    // queued, so the same tag will not trigger again.
                    if (Integer.parseInt(text.substring(index + 6, index + 14), 16) > this.midlet.settings.volume) {
                        this.midlet.settings.volume = Integer.parseInt(text.substring(index + 6, index + 14), 16);
                        this.midlet.saveSettings(this.midlet.settings);
                        index += 25;
                        int start = index + Integer.parseInt(text.substring(index, index + 2), 16) + 2 + 3;
                        int length = Integer.parseInt(text.substring(start - 3, start), 16);
                        requestResource(new StringBuffer().append("0020030aimage/jpeg02b").append(text.substring(start, start + length))
                                .append("gridset").toString(), 13);
                        this.midlet.commandBar.clearIfCurrent(this);
                        return true;
                    }
                    continue;
                case 17: {
                    int flag;
                    // Type 17 toggles invertKeys when the digit at +16 disagrees with it (0 while
                    // set, or 1 while clear), saves the settings and opens a dialog screen.
                    if (((flag = Integer.parseInt(text.substring(index + 16, index + 17), 16)) == 0 && this.midlet.settings.invertKeys)
                            | (flag == 1 && !this.midlet.settings.invertKeys)) {
                        this.midlet.settings.invertKeys = !this.midlet.settings.invertKeys;
                        this.midlet.saveSettings(this.midlet.settings);
                        DownloadTask2 alertScreen = new DownloadTask2(this.midlet, 33, this.midlet.canvas, this.screenToken);
                        this.midlet.setScreen(alertScreen);
                        return true;
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
        return false;
    }

    /**
     * Removes the request from the queue and cancels it, then starts the next queued task so the
     * queue keeps moving.
     */
    private void cancelRequest() {
        if (this.activeRequest != null) {
            TaskQueue.remove(this.activeRequest);
            this.activeRequest.cancel();
            this.activeRequest = null;
            TaskQueue.startNext();
        }
    }

    public final String[] getOptions() {
        return this.menuItems;
    }

    /**
     * Acts as a one-slot mailbox: with z true, a non-null str is stored and "" returned; with z
     * false, the stored message is returned and cleared.
     */
    public final String formatValue(boolean z, String str) {
        if (z) {
            if (str != null) {
                this.pendingMessage = str;
            }
            return "";
        }
        String str2 = this.pendingMessage;
        this.pendingMessage = "";
        return str2;
    }

    /**
     * Addresses not starting with "http" are local: an "m" prefix fetches the rest and then calls
     * adjustRate(1), while intra-message and "M" addresses only schedule the sync task. In both
     * cases currentPage keeps the full string. http addresses replace any running request with a
     * new task carrying "&byid=" and RecordStorage.settings[3]. It returns true on every path.
     */
    public final boolean load(String str, int i, boolean z) {
        if (!str.startsWith("http")) {
            // For example, "mhttp..." queues a download of "http...", and then currentPage is set
            // back to "mhttp...".
            if (str.startsWith("m")) {
                load(str.substring(1), 0, z);
                this.midlet.helpOverlay.adjustRate(1);
            } else if (str.startsWith("local://intra_message/")) {
                this.midlet.helpOverlay.schedule();
                this.idle = false;
            } else if (str.startsWith("M")) {
                this.midlet.helpOverlay.schedule();
                this.idle = false;
            }
            this.currentPage = str;
            return true;
        }
        cancelRequest();
        this.activeRequest = new DownloadTask(new StringBuffer().append(str).append("&byid=").append(RecordStorage.settings[3]).toString(), this, i, z);
        TaskQueue.enqueue(this.activeRequest);
        TaskQueue.startNext();
        return true;
    }

    /**
     * Queues a resource download without withdrawing the current one; activeRequest then points at
     * the new task only.
     */
    private void requestResource(String str, int i) {
        this.activeRequest = new DownloadTask(str, this, i, false);
        TaskQueue.enqueue(this.activeRequest);
        TaskQueue.startNext();
    }

    /**
     * Falls back to the screen id between asterisks, for example "*3*" for id 3.
     */
    public final String getTitle() {
        if (this.tag != null) {
            return this.tag;
        }
        return new StringBuffer().append("*").append(this.screenToken).append("*").toString();
    }

    /**
     * The first value is the scroll offset and the second the selected item; with fewer than two
     * values only a repaint happens.
     */
    public final void setScrollOffsets(int[] iArr) {
        if (iArr.length > 1) {
            this.view.setScrollOffset(iArr[0]);
            this.view.setSelected(iArr[1]);
        }
        repaint();
    }

    /**
     * Gives a Referer name and value naming the previous page, or null when there is none.
     */
    public final String[] getOptions2() {
        if (this.previousUrl != null) {
            return new String[]{"Referer", this.previousUrl};
        }
        return null;
    }

    /**
     * Starts the preload of autoLoadUrl as kind 19, but only when nothing else is queued for this
     * page and the address is http.
     */
    private void autoLoad() {
        if (this.activeRequest == null && this.autoLoadUrl.startsWith("http")) {
            load(this.autoLoadUrl, 19, true);
        }
    }

    public final byte getKind2() {
        return this.screenToken;
    }

    public final String getTitle2() {
        return formatValue(false, "");
    }

    public final void setSize(int x, int y) {
    }

    public final boolean setEnabled(boolean enable) {
        return true;
    }

    /**
     * Removes this page's screen from the canvas.
     */
    public final void reset() {
        this.midlet.canvas.removeScreen(this.screenToken);
    }

    /**
     * Rebuilds the page after a reset: reloading makes attach replace the shared flag, key '9'
     * reloads the current address if a page is shown, and dismiss brings the screen back.
     */
    public final void setActive(boolean active) {
        this.reloading = true;
        attach(this.midlet);
        processKey(57);
        dismiss();
        this.reloading = false;
    }

    /**
     * Handles activation of list items with index 3. The first four characters of label2 select
     * the action, and the rest is either a decimal offset into pageData or an inline value. Most
     * actions do nothing while a load is in flight.
     */
    public final void handleSelection(ListItem event) {
        if (event.getIndex() == 3) {
            String action = event.getLabel2();
            if (action != null && action.length() > 3) {
                String prefix = action.substring(0, 4);
                if ("BCSa".equals(prefix)) {
                    if (this.idle) {
                        return;
                    }
                    int offset = Integer.parseInt(action.substring(4));
                    // The address sits after a 3-digit hex length one character past the offset.
                    // For example, "01a" at offset + 1 means the 26 characters from offset + 4.
                    int length = Integer.parseInt(this.pageData.substring(offset + 1, offset + 4), 16);
                    String url;
                    if ((url = this.pageData.substring(offset + 4, offset + 4 + length)) != this.inputBuffer) {
                        // Following the preloaded link shows the stored preload at once. If that
                        // preload is still downloading, the task is reset to kind 0, so its result
                        // opens as a normal page.
                        if (url.equals(this.autoLoadUrl)) {
                            if (this.preloadedData.length() > 0) {
                                this.previousUrl = this.currentPage;
                                this.historyUrl = this.previousUrl;
                                this.currentPage = url;
                                openUrl(this.preloadedData);
                                return;
                            }
                            if (this.activeRequest != null && this.autoLoadUrl.length() > 0 && this.activeRequest.getOriginalUrl().indexOf(this.autoLoadUrl) >= 0) {
                                this.idle = true;
                                this.activeRequest.reset(0);
                                this.midlet.commandBar.navigator.onKey(this.screenToken);
                                return;
                            }
                        }
                        this.idle = true;
                        this.previousUrl = this.currentPage;
                        this.currentPage = url;
                        this.midlet.commandBar.navigator.onKey(this.screenToken);
                        if (event instanceof MenuItem) {
                            this.pageName = ((MenuItem) event).label;
                        }
                        load(url, 0, true);
                        return;
                    }
                } else {
                    // BCSE builds the dialog text from "E" and two length-prefixed fields in
                    // pageData, each with 2 hex digits of length, and BCSD takes its text inline.
                    // The text is capped at 200 characters.
                    if ("BCSE".equals(prefix) || "BCSD".equals(prefix)) {
                        if (this.idle) {
                            return;
                        }
                        String text;
                        if ("BCSE".equals(prefix)) {
                            int offset = Integer.parseInt(action.substring(4));
                            String head = "E";
                            offset++;
                            // For example, with offset 50 the first length is at 51 and 52; "0a"
                            // takes 12 characters (length and value) from 51, and the second field
                            // starts at 63.
                            int firstLength = Integer.parseInt(this.pageData.substring(offset, offset + 2), 16);
                            String first = new StringBuffer().append(head)
                                    .append(this.pageData.substring(offset, offset + 2 + firstLength)).toString();
                            int next = offset + 2 + firstLength;
                            int secondLength = Integer.parseInt(this.pageData.substring(next, next + 2), 16);
                            text = new StringBuffer().append(first).append(this.pageData.substring(next, next + 2 + secondLength)).toString();
                        } else {
                            text = action.substring(4);
                        }
                        this.suppressReload = true;
                        if (text.length() > 200) {
                            text = text.substring(0, 200);
                        }
                        new DownloadTask2(this.midlet, 31, text, this.midlet.canvas, this.screenToken);
                        return;
                    }
                    if ("BCSA".equals(prefix)) {
                        if (this.idle) {
                            return;
                        }
                        // After an O 02 record the link holds "\tO02" and the address, which openLink reads.
                        String url = action.substring(4);
                        if (!url.startsWith("\tO")) {
                            int offset = Integer.parseInt(url);
                            int length = Integer.parseInt(this.pageData.substring(offset + 1, offset + 4), 16);
                            url = this.pageData.substring(offset + 4, offset + 4 + length);
                        }
                        WinduMIDlet.instance.openLink(url);
                        // After the link is opened, fullScreen adds a hint dialog, and playMusic
                        // makes the application exit.
                        if (this.midlet.settings.fullScreen) {
                            WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/prompt.png", null,
                                    "如果点击选中的wap跳转链接后没响应,请返回再选择“选项”-“设置”-“3.网络设置”-“wap跳转设置”将该项内容设为“程序自动退出”即可。",
                                    new String[][]{{"不再提示", "BNOKOWN0WAP"},
                                    {"返回", "BNCL"}});
                        }
                        if (this.midlet.settings.playMusic) {
                            this.midlet.exitApp();
                            return;
                        }
                    } else {
                        if ("BCSf".equals(prefix)) {
                            if (this.idle) {
                                return;
                            }
                            // All but the last two characters become the base address that
                            // appendInput later extends with the user's input; a dialog of type 9
                            // then asks for that input.
                            String value = action.substring(4);
                            this.inputBuffer = value.substring(0, value.length() - 2);
                            Integer.parseInt(value.substring(value.length() - 2, value.length()));
                            DownloadTask2 alertScreen = new DownloadTask2(this.midlet, 9, this.midlet.canvas, this.screenToken);
                            this.midlet.setScreen(alertScreen);
                            return;
                        }
                        // The rest of the label is loaded directly as an address, named after the
                        // menu item when there is one.
                        if ("BCSB".equals(prefix)) {
                            if (this.idle) {
                                return;
                            }
                            this.idle = true;
                            if (event instanceof MenuItem) {
                                this.pageName = ((MenuItem) event).label;
                            }
                            load(action.substring(4), 0, true);
                            this.midlet.commandBar.navigator.onKey(this.screenToken);
                            return;
                        }
                        // The address from pageData becomes both currentPage and the inputBuffer
                        // base. BCSP opens dialog type 17, and BCSQ opens type 29 with that
                        // address; suppressReload keeps the round trip out of the back stack.
                        if ("BCSP".equals(prefix) || "BCSQ".equals(prefix)) {
                            if (this.idle) {
                                return;
                            }
                            this.suppressReload = true;
                            int offset = Integer.parseInt(action.substring(4));
                            int length = Integer.parseInt(this.pageData.substring(offset + 1, offset + 4), 16);
                            String url = this.pageData.substring(offset + 4, offset + 4 + length);
                            this.inputBuffer = url;
                            this.previousUrl = this.currentPage;
                            this.currentPage = url;
                            DownloadTask2 alertScreen;
                            if ("BCSP".equals(prefix)) {
                                alertScreen = new DownloadTask2(this.midlet, 17, this.midlet.canvas, this.screenToken);
                            } else {
                                alertScreen = new DownloadTask2(this.midlet, 29, null, this.inputBuffer, this.screenToken);
                            }
                            this.midlet.setScreen(alertScreen);
                            return;
                        }
                        // Behaves exactly like the left soft key back command.
                        if ("BCSb".equals(prefix)) {
                            onCommand(UiResources.commands[67], this.screenToken);
                        }
                    }
                }
            }
        }
    }
}
