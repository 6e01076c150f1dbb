/*
 * Presents one scroll list that shows one of three views, picked by state: a paged search page
 * (2), a book detail (3) and a result list of downloadable files (4). hide() creates the container
 * and builds the view for the current state from responseData. User actions call fetchUrl, which
 * queues a DownloadTask and sets the loading flag; render receives the finished task, clears the
 * flag and rebuilds a view from the new response. That makes state, responseData and the paging
 * fields shared between the builders and the handlers. onKey maps state and loading to soft-key
 * commands, which onCommand and handleSelection then dispatch per state.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own listener for its widgets, its scroll list and the download tasks it queues, so
 * every callback arrives here and is routed by the state field.
 */
public final class BookListScreen
        implements ItemInfo, ItemListener, Host {
    /**
     * Taken from the canvas in the constructor; getKind and getKind2 return it, and onKey, dismiss
     * and reset compare or remove by it.
     */
    private byte screenId;
    private int width;
    /**
     * Only 2, 3 and 4 select a view in hide(); any other value makes hide() create the container
     * and lay out nothing.
     */
    private int state;
    private String keyword;
    /**
     * Written by showSearchPage and showBookDetail; in the detail view the back command leaves the
     * screen when it is 1 and otherwise returns to the search page.
     */
    private int pageMode = 0;
    private int pageCount;
    private int currentPage;
    /**
     * Raised on a next-page request and lowered, never below 0, on a previous-page request; in the
     * search view a back command with it at 0 leaves the screen.
     */
    private int searchPageIndex;
    /**
     * Set by fetchUrl for every request except cover fetches (type 3) and cleared by clearRequest;
     * while true, handleKey refuses keys and onKey offers only command 67, which cancels the
     * request.
     */
    private boolean loading = false;
    /**
     * Set once by setEnabled; until then onKey clears the command bar and assigns no soft keys.
     */
    private boolean initialized = false;
    private ScrollList container;
    private CommandButton prevButton;
    private CommandButton nextButton;
    private BookCard[] listItems;
    private TextLabel[] infoLabels;
    private TextLabel disclaimerLabel = null;
    private BookMenuPanel[] resultItems;
    private TextInputField pageField;
    /**
     * URL of the search card last selected; leaving the result list refetches it as a detail
     * request.
     */
    private String pendingUrl;
    private TextLabel pageLabel;
    /**
     * JSON text of the last response; hide() rebuilds the current view from it, so it must match
     * state.
     */
    private String responseData;
    /**
     * One row per search entry holding title, author, id and url; onFireReleased compares its
     * length with the selected index to tell cards from the paging row.
     */
    private String[][] searchResults;
    private int[] freeFlags;
    private String bookTitle;
    private String bookAuthor;
    private String bookFormat;
    private int bookSize;
    private int rating;
    private String coverUrl;
    private String intro;
    private String commentUrl;
    /**
     * Kept as text and parsed with Integer.parseInt on each action; 0, 1 and 2 lead to different
     * download, read and comment branches, so a non-numeric value throws there.
     */
    private String freeFlag;
    private String downloadUrl;
    private String onlineReadUrl;
    /**
     * Null or empty gives the three-button detail layout; anything else gives two buttons and is
     * fetched as type 5 by command 79 or by the first button when freeFlag is 2.
     */
    private String extSourceUrl;
    private String[] relatedNames;
    private int[] relatedTypes;
    private String[] relatedUrls;
    private SizedImage coverData;
    /**
     * Image decoded from a fetched cover; the old one is released before a new one replaces it,
     * and show() releases it too.
     */
    private SizedImage newCoverData;
    private Image coverImage;
    private ImageItem bookInfoView;
    private CommandButton[] actionButtons;
    private TextLabel[] introLabels;
    private TextLabel likeLabel;
    private MenuItem[] relatedItems;
    /**
     * Either 3 or 2, chosen from extSourceUrl in showBookDetail; the info labels and the button
     * row layout both branch on it.
     */
    private int buttonCount;
    private int contentOffset;
    private int itemTotal;
    private int relatedCount;
    /**
     * Filled by showResultList and read by position; handleSelection indexes it with the container
     * selection minus one.
     */
    private BookmarkStore listData;
    /**
     * Entry count plus one after a search page is parsed.
     */
    private int itemCount = 0;
    /**
     * Menu built by updateKeyHandler for command 83; onKey sets it to null when a single paging
     * button is mapped straight to a soft key.
     */
    private CommandMenu keyHandler;
    private MessageDialog promptDialog;
    private LoadingIndicator coverView;
    private Font font;

    /**
     * Last request passed to fetchUrl, cover fetches included; command 67 while loading cancels
     * whatever this holds.
     */
    private DownloadTask currentRequest;

    /**
     * Only stores the initial state, JSON and keyword; nothing is laid out until hide() creates
     * the container, because every builder writes into it.
     */
    public BookListScreen(int state, String responseData, String keyword) {
        this.screenId = WinduMIDlet.instance.canvas.nextId();
        this.state = state;
        // The font comes from the theme index in the settings and is used for every label and
        // button this screen creates.
        this.font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
        this.keyword = keyword;
        this.searchPageIndex = 0;
        this.pendingUrl = null;
        this.responseData = responseData;
    }

    /**
     * Builds the state-4 view: each JSON list entry becomes a store row and a BookMenuPanel, then
     * a fixed text label is added at the end.
     */
    private void showResultList(String responseData) {
        // State is switched to 4 before parsing, so even a failed parse leaves this screen in the
        // result-list view.
        this.state = 4;
        this.listData = new BookmarkStore(3, this);
        try {
            JsonParser parser = new JsonParser(responseData);
            JsonObject config = parser.parse().getConfig();
            EntryList items = config.getArray("list");
            EntryList list = items;
            int itemCount = items.count;
            // Entries are visited from last to first before addEntry; the final order in the store
            // depends on addEntry.
            for (int i = itemCount - 1; i >= 0; i--) {
                JsonObject entry = list.getEntryValue(i);
                EntryList fields = new EntryList();
                fields.add(entry.findEntry("title"));
                fields.add(new TypedValue(" ", (byte) 0));
                // Size is in bytes and uses integer division, so a size of 5000 shows as 4K and
                // anything under 1024 shows as 0K.
                fields.add(new TypedValue(entry.getString("txt") + "\u5927\u5c0f:" + entry.getInt("size") / 1024 + "K",
                        (byte) 0));
                fields.add(new TypedValue(entry.getString("downurl") + entry.getString("readurl"), (byte) 0));
                fields.add(new TypedValue(entry.getString("type"), (byte) 0));
                fields.add(new TypedValue(new Integer(0), (byte) 1));
                fields.add(new TypedValue(new Integer(3), (byte) 1));
                this.listData.addEntry(fields);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.container.setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
        this.container.lineSpacing = 0;
        this.container.itemGap = 0;
        this.container.imageLeftPadding = 0;
        this.container.clear();
        // Old panels are cleared before the array is rebuilt, and the new array is sized to the
        // store count, not the JSON count.
        if (this.resultItems == null) {
            this.resultItems = new BookMenuPanel[this.listData.count];
        } else {
            for (int i = 0; i < this.resultItems.length; i++) {
                this.resultItems[i].clearItems();
                this.resultItems[i] = null;
            }
            this.resultItems = null;
            this.resultItems = new BookMenuPanel[this.listData.count];
        }
        // This spacer is the container's first item, so panel i sits at index i + 1; that is why
        // handleSelection subtracts one from the selection.
        this.container.layoutGroup(new EmptyWidget[]{new EmptyWidget(WinduMIDlet.instance.screenWidth, 5)}, 1);
        for (int i = 0; i < this.listData.count; i++) {
            this.resultItems[i] = new BookMenuPanel(this.listData.titles[i], this.listData.authors[i], this.listData.publishers[i], this.listData.fileNames[i], this.listData.formats[i], this.listData.coverIds[i], 3, this.listData.getCover(i));
            this.resultItems[i].setCallback(this);
        }
        for (int i = 0; i < this.resultItems.length; i++) {
            this.container.layoutGroup(new BookMenuPanel[]{this.resultItems[i]}, 1);
        }
        // Built once and reused across rebuilds; the back command in state 4 nulls it so the next
        // result list creates a new one.
        if (this.disclaimerLabel == null) {
            this.disclaimerLabel = new TextLabel("\u514d\u8d23\u58f0\u660e\uff1a\n" +
                    "\u9752\u7af9\u6587\u5e93\u641c\u7d22\u91c7\u7528\u975e\u4eba\u5de5\u68c0\u7d22\u7684\u65b9\u5f0f\uff0c\u901a\u8fc7\u8f93\u5165" +
                    "\u5173\u952e\u5b57\u81ea\u52a8\u751f\u6210\u641c\u7d22\u7ed3\u679c\uff0c\u4e14\u6240\u6709\u7ed3\u679c\u5747\u4e3a\u7b2c\u4e09" +
                    "\u65b9\u7f51\u9875\u7684\u94fe\u63a5\u6216\u7b2c\u4e09\u65b9\u7684\u6570\u636e\u94fe\u63a5\u3002\u7b2c\u4e09\u65b9\u7f51\u9875\u6216" +
                    "\u6570\u636e\u5747\u4e0d\u5c5e\u4e8e\u9752\u7af9\uff0c\u9752\u7af9\u65e0\u6cd5\u5bf9\u5176\u63a7\u5236\u3002\u5bf9\u4e8e\u56e0" +
                    "\u7b2c\u4e09\u65b9\u7f51\u7ad9\u6216\u6570\u636e\u5bfc\u81f4\u7684\u610f\u5916\u3001\u4fb5\u6743\u53ca\u5176\u9020\u6210\u7684" +
                    "\u635f\u5931\uff0c\u9752\u7af9\u4e0d\u627f\u62c5\u4efb\u4f55\u6cd5\u5f8b\u8d23\u4efb\u3002" +
                    "\n\u4efb\u4f55\u7528\u6237\u5982\u5728\u4f7f\u7528\u9752\u7af9\u6587\u5e93\u641c\u7d22\u67e5\u8be2\u5c0f" +
                    "\u8bf4\u8fc7\u7a0b\u4e2d\u53d1\u73b0\u6709\u4fb5\u6743\u5185\u5bb9\uff0c\u8bf7\u9a6c\u4e0a\u544a" +
                    "\u77e5\u6211\u4eec\uff0c\u9752\u7af9\u4f1a\u53ca\u65f6\u4f5c\u76f8\u5173\u5904\u7406\u3002",
                    7500402, this.font, this.width, 0);
        }
        this.container.layoutGroup(new TextLabel[]{this.disclaimerLabel}, 1);
        this.container.finishLayout();
        // Mode 0 is used for this view; the search page uses mode 1 and onFireReleased switches
        // between them there.
        this.container.mode = 0;
        this.container.setFocused(true);
    }

    /**
     * Builds the state-2 view: parses title, author, id, url and free per entry plus the page
     * count and current page, then lays out the cards and a paging row.
     */
    private void showSearchPage(String responseData, String keyword, int mode) {
        this.keyword = keyword;
        this.pageMode = mode;
        int i = 0;
        JsonParser parser = new JsonParser(responseData);
        try {
            JsonObject config = parser.parse().getConfig();
            EntryList list = config.getArray("list");
            EntryList items = list;
            this.searchResults = new String[list.count][4];
            this.freeFlags = new int[items.count];
            i = 0;
            while (i < items.count) {
                JsonObject entry = items.getEntryValue(i);
                this.searchResults[i][0] = entry.getString("title");
                this.searchResults[i][1] = entry.getString("author");
                this.searchResults[i][2] = entry.getString("id");
                this.searchResults[i][3] = entry.getString("url");
                this.freeFlags[i] = entry.getInt("free");
                i++;
            }
            this.pageCount = config.getInt("count");
            this.currentPage = config.getInt("page");
            config.getString("msg");
            i = items.count + 1;
            this.itemCount = i;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Buttons follow the page position: a single page gets neither button, page 1 of many gets
        // only next, the last page gets only previous, and a middle page gets both.
        if (this.pageCount == 1) {
            this.prevButton = null;
            this.nextButton = null;
        } else if (this.pageCount > 1) {
            if (this.currentPage == 1) {
                this.prevButton = null;
                this.nextButton = new CommandButton("下一页", 16777215, this.font, 0, 0);
                this.nextButton.listener = this;
            } else if (this.currentPage == this.pageCount) {
                this.prevButton = new CommandButton("上一页", 16777215, this.font, 0, 0);
                this.prevButton.listener = this;
                this.nextButton = null;
            } else {
                this.prevButton = new CommandButton("上一页", 16777215, this.font, 0, 0);
                this.prevButton.listener = this;
                this.nextButton = new CommandButton("下一页", 16777215, this.font, 0, 0);
                this.nextButton.listener = this;
            }
        }
        // The field shows the page number and this label follows it, so page 3 of 12 reads as 3
        // then "页/12页". The label width adds one wide character as padding.
        String pageInfo = "页/" + this.pageCount + "页";
        int pageLabelWidth = this.font.stringWidth(pageInfo) + this.font.charWidth('我');
        this.pageLabel = new TextLabel(pageInfo, 30699, this.font, pageLabelWidth, 0);
        // The field starts with the current page; handleSelection reads its text when editing
        // ends.
        this.pageField = new TextInputField(0, 16777215, 1780796, this.font, 30, 20, 2, false);
        this.pageField.setCallback(this);
        String pageText = "" + this.currentPage;
        this.pageField.setText(pageText);
        // The switch to state 2 and the soft-key refresh happen only when the response reports a
        // nonzero page count.
        if (this.pageCount != 0) {
            this.state = 2;
            WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
        }
        // The container is cleared before the cards are added; both branches add the same cards,
        // the second one dropping the previous array first.
        this.container.clear();
        if (this.listItems == null) {
            this.listItems = new BookCard[this.searchResults.length];
            for (int i2 = 0; i2 < this.searchResults.length; i2++) {
                this.listItems[i2] = new BookCard(this.searchResults[i2][0], this.searchResults[i2][1], this.searchResults[i2][3]);
                this.listItems[i2].setCallback(this);
                // Cards are the first items after clear(), so indexes below searchResults.length
                // are cards and later ones belong to the bar and paging row.
                this.container.layoutGroup(new BookCard[]{this.listItems[i2]}, 1);
            }
        } else {
            for (int i2 = 0; i2 < this.listItems.length; i2++) {
                this.listItems[i2] = null;
            }
            this.listItems = null;
            this.listItems = new BookCard[this.searchResults.length];
            for (int i2 = 0; i2 < this.searchResults.length; i2++) {
                this.listItems[i2] = new BookCard(this.searchResults[i2][0], this.searchResults[i2][1], this.searchResults[i2][3]);
                this.listItems[i2].setCallback(this);
                this.container.layoutGroup(new BookCard[]{this.listItems[i2]}, 1);
            }
        }
        this.container.layoutGroup(new ValueBar[]{new ValueBar(2, 11579568, 14277081, WinduMIDlet.instance.screenWidth, 0)}, 1);
        this.container.layoutGroup(new EmptyWidget[]{new EmptyWidget(WinduMIDlet.instance.screenWidth, 5)}, 1);
        // The paging row depends on which buttons exist; with neither, no row is added and the
        // page field does not appear.
        if (this.prevButton != null && this.nextButton != null) {
            this.container.layoutGroup(new ListItem[]{new EmptyWidget(10, 15), this.prevButton, new EmptyWidget(10, 15), this.nextButton, new EmptyWidget(10, 15), this.pageField, this.pageLabel}, 1);
        } else if (this.prevButton != null && this.nextButton == null) {
            this.container.layoutGroup(new ListItem[]{new EmptyWidget(10, 15), this.prevButton, new EmptyWidget(15, 15), this.pageField, this.pageLabel}, 1);
        } else if (this.prevButton == null && this.nextButton != null) {
            this.container.layoutGroup(new ListItem[]{new EmptyWidget(10, 15), this.nextButton, new EmptyWidget(15, 15), this.pageField, this.pageLabel}, 1);
        }
        this.container.layoutGroup(new EmptyWidget[]{new EmptyWidget(WinduMIDlet.instance.screenWidth, 5)}, 1);
        this.container.finishLayout();
        // Scroll resets to the top, and mode 1 with flinging is this view's setting.
        this.container.setScrollOffset(0);
        this.container.mode = 1;
        this.container.flinging = true;
        this.container.setFocused(true);
        System.gc();
    }

    /**
     * Builds the state-3 view: parses the book fields and the related list, chooses the action
     * buttons, lays out cover, info column, buttons, intro and related items, then queues the
     * cover fetch.
     */
    private void showBookDetail(String responseData, int mode) {
        int width;
        this.pageMode = mode;
        // The bundled default cover is loaded only when none is held, and its size later fixes the
        // cover request and the loading indicator.
        this.coverData = this.coverData == null ? WinduMIDlet.instance.layout.loadImage("/bypic/zwfm.png", 0, 0, null) : this.coverData;
        this.coverImage = this.coverData.image;
        this.contentOffset = 0;
        this.itemTotal = 0;
        JsonParser parser = new JsonParser(responseData);
        try {
            JsonObject config = parser.parse().getConfig();
            this.bookTitle = config.getString("title");
            this.bookAuthor = config.getString("author");
            this.bookFormat = config.getString("type");
            // The id may come as number or text; both are tried only so either form parses, and
            // the value is not kept.
            try {
                config.getInt("id");
            } catch (Exception e) {
                config.getString("id");
            }
            // A missing or non-numeric size becomes 0 instead of failing the whole detail.
            try {
                this.bookSize = config.getInt("size");
            } catch (Exception e) {
                this.bookSize = 0;
            }
            this.rating = config.getInt("rating");
            config.getString("date");
            this.coverUrl = config.getString("cov");
            this.intro = config.getString("intro");
            // An empty intro is replaced with placeholder text so the intro label never lays out
            // empty.
            if (this.intro.length() <= 0) {
                this.intro = "暂无";
            }
            // The comment count may be number or text; a text value that is not numeric throws
            // into the outer catch and cancels the rebuild.
            try {
                config.getInt("cmtnum");
            } catch (Exception e) {
                Integer.parseInt(config.getString("cmtnum"));
            }
            this.commentUrl = config.getString("cmt");
            this.freeFlag = config.getString("free");
            this.downloadUrl = config.getString("dlurl");
            this.onlineReadUrl = config.getString("readol");
            this.extSourceUrl = config.getString("extsrc");
            try {
                config.getString("buyurl");
            } catch (Exception ignored) {
            }
            EntryList seeAlso = config.getArray("seealso");
            EntryList seeAlsoList = seeAlso;
            this.relatedCount = seeAlso.count;
            this.itemTotal += this.relatedCount;
            this.relatedNames = new String[this.relatedCount];
            this.relatedTypes = new int[this.relatedCount];
            this.relatedUrls = new String[this.relatedCount];
            this.relatedItems = new MenuItem[this.relatedCount];
            // The type must be a single digit, since handleSelection reads back only the label's
            // last character; name "Foo" with type 2 gives label "Foo2".
            for (int i = 0; i < this.relatedCount; i++) {
                JsonObject entry = seeAlsoList.getEntryValue(i);
                this.relatedNames[i] = entry.getString("n");
                this.relatedTypes[i] = entry.getInt("t");
                this.relatedUrls[i] = entry.getString("u");
                // the type digit is appended to the label and read back on selection
                String typeStr = Integer.toString(this.relatedTypes[i]);
                this.relatedItems[i] = new MenuItem(this.relatedNames[i] + typeStr, this.relatedUrls[i], this.font, 5723991, 12939533);
                this.relatedItems[i].setCallback(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        this.contentOffset += 15;
        // Old buttons are cleared before new ones are made, because the button count can differ
        // between books.
        if (this.actionButtons != null) {
            for (int i = 0; i < this.actionButtons.length; i++) {
                this.actionButtons[i].clearItems();
                this.actionButtons[i] = null;
            }
            this.actionButtons = null;
        }
        // Without an external source the buttons are download, read online and comments; with one
        // they are search content and comments.
        if (this.extSourceUrl == null || this.extSourceUrl.length() <= 0) {
            this.buttonCount = 3;
            this.actionButtons = new CommandButton[this.buttonCount];
            this.actionButtons[0] = new CommandButton("下载本书", 16777215, this.font, 0, 0);
            this.actionButtons[0].setCallback(this);
            this.actionButtons[1] = new CommandButton("在线阅读", 16777215, this.font, 0, 0);
            this.actionButtons[1].setCallback(this);
            this.actionButtons[2] = new CommandButton("查看评论", 16777215, this.font, 0, 0);
            this.actionButtons[2].setCallback(this);
        } else {
            this.buttonCount = 2;
            this.actionButtons = new CommandButton[this.buttonCount];
            this.actionButtons[0] = new CommandButton("搜索内容", 16777215, this.font, 0, 0);
            this.actionButtons[0].setCallback(this);
            this.actionButtons[1] = new CommandButton("查看评论", 16777215, this.font, 0, 0);
            this.actionButtons[1].setCallback(this);
        }
        // The state and soft keys switch to the detail view before layout, so onKey already maps
        // 67 and 83.
        this.state = 3;
        WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
        // Created once with the current cover; later covers arrive through setImage in render.
        if (this.bookInfoView == null) {
            this.bookInfoView = new ImageItem(this.coverImage, null);
        }
        String label = "简介：";
        // The intro heading width is its text width plus 30 pixels.
        width = this.font.stringWidth(label) + 30;
        if (this.introLabels == null) {
            this.introLabels = new TextLabel[2];
            TextLabel textLabel = new TextLabel(label, 30699, this.font, width, 0);
            this.introLabels[0] = textLabel;
            this.introLabels[1] = new TextLabel(this.intro, 6776679, this.font, this.width - 5, 0);
        } else {
            for (int i = 0; i < this.introLabels.length; i++) {
                this.introLabels[i].clearItems();
                this.introLabels[i] = null;
            }
            this.introLabels = null;
            this.introLabels = new TextLabel[2];
            this.introLabels[0] = new TextLabel(label, 30699, this.font, width, 0);
            this.introLabels[1] = new TextLabel(this.intro, 6776679, this.font, this.width - 5, 0);
        }
        // The info column gets what is left after the cover and 30 pixels; with width 240 and a
        // 90-wide cover it gets 120.
        int informationWidth = this.width - this.bookInfoView.getWidth2() - 30;
        if (this.likeLabel == null) {
            this.likeLabel = new TextLabel("读过这本书的人还喜欢：", 30699, this.font, this.width - 5, 0);
        }
        // A nested list holds the info labels so they stack beside the cover in one row of the
        // main container.
        ScrollList subContainer = null;
        subContainer = new ScrollList(this, "subBook");
        subContainer.color = 12697792;
        subContainer.setSize(informationWidth, 0);
        subContainer.lineSpacing = 0;
        subContainer.setCallback(this);
        if (this.infoLabels != null) {
            for (int i = 0; i < this.infoLabels.length; i++) {
                this.infoLabels[i].clearItems();
                this.infoLabels[i] = null;
            }
            this.infoLabels = null;
        }
        // Three buttons give five info lines (title, size, author, rating, format); two buttons
        // give three. The title gets 20 pixels of padding in the second case and 10 in the first.
        if (this.buttonCount == 3) {
            this.infoLabels = new TextLabel[5];
            width = this.font.stringWidth(this.bookTitle);
            this.infoLabels[0] = new TextLabel(this.bookTitle, 30699, this.font, width + 10, 0);
            width = this.font.stringWidth("大小：" + this.bookSize);
            this.infoLabels[1] = new TextLabel("大小：" + this.bookSize, 6776679, this.font, width + 10, 0);
            width = this.font.stringWidth("作者：" + this.bookAuthor);
            this.infoLabels[2] = new TextLabel("作者：" + this.bookAuthor, 6776679, this.font, width + 10, 0);
            width = this.font.stringWidth("人气：" + this.rating);
            this.infoLabels[3] = new TextLabel("人气：" + this.rating, 6776679, this.font, width + 10, 0);
            width = this.font.stringWidth("格式：" + this.bookFormat);
            this.infoLabels[4] = new TextLabel("格式：" + this.bookFormat, 6776679, this.font, width + 10, 0);
        } else {
            this.infoLabels = new TextLabel[3];
            width = this.font.stringWidth(this.bookTitle);
            this.infoLabels[0] = new TextLabel(this.bookTitle, 30699, this.font, width + 20, 0);
            width = this.font.stringWidth("作者：" + this.bookAuthor);
            this.infoLabels[1] = new TextLabel("作者：" + this.bookAuthor, 6776679, this.font, width + 10, 0);
            width = this.font.stringWidth("人气：" + this.rating);
            this.infoLabels[2] = new TextLabel("人气：" + this.rating, 6776679, this.font, width + 10, 0);
        }
        for (int i = 0; i < this.infoLabels.length; i++) {
            subContainer.layoutGroup(new TextLabel[]{this.infoLabels[i]}, 1);
        }
        subContainer.finishLayout();
        this.container.lineSpacing = 0;
        this.container.itemGap = 0;
        this.container.setScrollOffset(0);
        this.container.clear();
        this.container.layoutGroup(new EmptyWidget[]{new EmptyWidget(this.width, 10)}, 1);
        // One row: a 15-pixel spacer as tall as the cover, the cover, and the info column.
        this.container.layoutGroup(new ListItem[]{new EmptyWidget(15, this.bookInfoView.getHeight2()), this.bookInfoView, subContainer}, 1);
        this.container.layoutGroup(new EmptyWidget[]{new EmptyWidget(this.width, 15)}, 1);
        if (this.buttonCount == 2) {
            // Leftover width is split into three gaps for two buttons; width 240 with buttons 80
            // and 70 gives (240 - 150) / 3 = 30 pixels per gap.
            int buttonWidth = (this.width - (this.actionButtons[0].width + this.actionButtons[1].width)) / 3;
            this.container.layoutGroup(new ListItem[]{new EmptyWidget(buttonWidth, this.actionButtons[0].height), this.actionButtons[0], new EmptyWidget(buttonWidth, this.actionButtons[1].height), this.actionButtons[1], new EmptyWidget(buttonWidth, this.actionButtons[0].height)}, 1);
        } else if (this.buttonCount == 3) {
            // Leftover width is divided into four here, but only three gaps are placed, one before
            // each button.
            int buttonWidth = (this.width - (this.actionButtons[0].width + this.actionButtons[1].width + this.actionButtons[2].width)) / 4;
            this.container.layoutGroup(new ListItem[]{new EmptyWidget(buttonWidth, this.actionButtons[0].height), this.actionButtons[0], new EmptyWidget(buttonWidth, this.actionButtons[1].height), this.actionButtons[1], new EmptyWidget(buttonWidth, this.actionButtons[2].height), this.actionButtons[2]}, 1);
        }
        this.container.layoutGroup(new EmptyWidget[]{new EmptyWidget(this.width, 8)}, 1);
        this.container.layoutGroup(new ValueBar[]{new ValueBar(1, 11579568, 14277081, this.width, 0)}, 1);
        this.container.layoutGroup(new EmptyWidget[]{new EmptyWidget(this.width, 5)}, 1);
        this.container.layoutGroup(new TextLabel[]{this.introLabels[0]}, 1);
        this.container.layoutGroup(new TextLabel[]{this.introLabels[1]}, 1);
        this.container.layoutGroup(new ValueBar[]{new ValueBar(1, 11579568, 14277081, this.width, 0)}, 1);
        this.container.layoutGroup(new TextLabel[]{this.likeLabel}, 1);
        if (this.relatedItems.length > 0) {
            for (int i = 0; i < this.relatedItems.length; i++) {
                this.container.layoutGroup(new MenuItem[]{this.relatedItems[i]}, 1);
            }
        }
        this.container.layoutGroup(new EmptyWidget[]{new EmptyWidget(this.width, 5)}, 1);
        this.container.finishLayout();
        this.container.setScrollOffset(0);
        this.container.mode = 0;
        this.container.flinging = true;
        this.container.setFocused(true);
        // The cover is fetched as type 3, which does not set loading; the indicator is sized to
        // the current cover image.
        if (this.coverUrl != null && this.coverUrl.length() > 0) {
            fetchUrl(this.coverUrl, 3, false);
            if (this.coverView == null) {
                this.coverView = new LoadingIndicator(this.coverImage.getWidth(), this.coverImage.getHeight());
            }
        }
        System.gc();
    }

    /**
     * The first call marks the screen initialized and refreshes the soft keys; every call returns
     * true.
     */
    public final boolean setEnabled(boolean enabled) {
        if (!this.initialized) {
            this.initialized = true;
            WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
        }
        return true;
    }

    /**
     * Releases both cover images, drops the buttons and clears the container; the next hide()
     * creates a new container and rebuilds from responseData.
     */
    public final void show() {
        WinduMIDlet.instance.layout.releaseImage(this.coverData);
        this.coverData = null;
        WinduMIDlet.instance.layout.releaseImage(this.newCoverData);
        this.newCoverData = null;
        this.coverImage = null;
        if (this.prevButton != null) {
            this.prevButton = null;
        }
        if (this.nextButton != null) {
            this.nextButton = null;
        }
        if (this.actionButtons != null) {
            for (int i = 0; i < this.actionButtons.length; i++) {
                if (this.actionButtons[i] != null) {
                    this.actionButtons[i] = null;
                }
            }
            this.actionButtons = null;
        }
        if (this.container != null) {
            this.container.clearItems();
            this.container = null;
        }
    }

    public final String[] getOptions() {
        return null;
    }

    public final String getTitle() {
        return "列表或详情";
    }

    public final byte getKind() {
        return screenId;
    }

    public final String formatValue(boolean flag, String str) {
        return null;
    }

    /**
     * While a request is loading, keys are refused; otherwise the container decides.
     */
    public final boolean handleKey(int keyCode) {
        if (this.loading) {
            return false;
        }
        return this.container.isSelected(keyCode);
    }

    public final boolean onFirePressed(int keyCode) {
        // When keyCode equals rightSoftKey, states 3 and 4 open their own menu through command 83.
        // Other states show the command bar menu.
        if (keyCode == WinduMIDlet.instance.leftSoftKey) {
            WinduMIDlet.instance.commandBar.onLeftSoftKey();
            return true;
        }
        if (keyCode == WinduMIDlet.instance.rightSoftKey) {
            if (this.state == 3 || this.state == 4) {
                onCommand(UiResources.commands[83], this.screenId);
            } else {
                WinduMIDlet.instance.commandBar.onRightSoftKey();
            }
            return true;
        }
        // Keys other than the two soft keys go to the container.
        return this.container.hasItem(keyCode);
    }

    /**
     * Left and right game actions (MIDP values 2 and 5) in the search view set mode 1 on a card
     * and mode 0 on the paging row.
     */
    public final boolean onFireReleased(int keyCode) {
        int action = WinduMIDlet.instance.canvas.getGameAction(keyCode);
        if ((action == 5 || action == 2) && this.state == 2) {
            if (this.container.selected < this.searchResults.length) {
                this.container.mode = 1;
            } else {
                this.container.mode = 0;
            }
        }
        // Key codes 51, 48 and 55 are the MIDP number keys 3, 0 and 7, each mapped to a fixed
        // command and consumed.
        if (keyCode == 51) {
            onCommand(UiResources.commands[31], this.screenId);
            return true;
        }
        if (keyCode == 48) {
            onCommand(UiResources.commands[28], this.screenId);
            return true;
        }
        if (keyCode == 55) {
            onCommand(UiResources.commands[27], this.screenId);
            return true;
        }
        return this.container.isEnabled(keyCode);
    }

    /**
     * Drops the container without clearing it and releases the result-list store.
     */
    public final void release() {
        if (this.container != null) {
            this.container = null;
        }
        if (this.listData != null) {
            this.listData.release();
            this.listData = null;
        }
    }

    /**
     * Only the container paints; before hide() creates it nothing is drawn.
     */
    public final void paint(TranslatedGraphics g, int keyCode, boolean flag) {
        if (this.container != null) {
            this.container.paintItem(g, 60, true);
        }
    }

    /**
     * The width is kept for the detail layout; the container is always sized to the full screen
     * width and bottomY, not to the values given.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        if (this.container != null) {
            this.container.setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
        }
    }

    /**
     * Creates and sets up the container on first use, then rebuilds the view for the current state
     * from the stored response.
     */
    public final void hide() {
        if (this.container == null) {
            this.container = new ScrollList(this, "BookList");
            this.container.listener = this;
            this.container.color = 12697792;
            this.container.setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
            this.container.lineSpacing = 0;
            this.container.itemGap = 0;
            this.container.imageLeftPadding = 0;
        }
        if (this.state == 2) {
            showSearchPage(this.responseData, this.keyword, this.pageMode);
        } else if (this.state == 3) {
            showBookDetail(this.responseData, this.pageMode);
        } else if (this.state == 4) {
            showResultList(this.responseData);
        }
    }

    /**
     * Runs only when this screen is the current one. It clears the command bar and, once
     * initialized, assigns soft keys by state and the loading flag.
     */
    public final void onKey(byte id) {
        if (id != WinduMIDlet.instance.canvas.currentScreenType) {
            return;
        }
        WinduMIDlet.instance.commandBar.clearIfCurrent(this);
        if (!this.initialized) {
            return;
        }
        if (this.loading) {
            WinduMIDlet.instance.commandBar.setSoftKeyActions(67, -1, this);
            return;
        }
        // The assignments run in order, so the last one that applies wins: both buttons give
        // command 83, only next gives 81, only previous gives 82, and neither leaves 67 alone.
        if (this.state == 2) {
            WinduMIDlet.instance.commandBar.setSoftKeyActions(67, -1, this);
            if (this.prevButton != null) {
                WinduMIDlet.instance.commandBar.clearIfCurrent(this);
                WinduMIDlet.instance.commandBar.setSoftKeyActions(67, 82, this);
                this.keyHandler = null;
            }
            if (this.nextButton != null) {
                WinduMIDlet.instance.commandBar.clearIfCurrent(this);
                WinduMIDlet.instance.commandBar.setSoftKeyActions(67, 81, this);
                this.keyHandler = null;
            }
            if (this.prevButton != null && this.nextButton != null) {
                WinduMIDlet.instance.commandBar.clearIfCurrent(this);
                WinduMIDlet.instance.commandBar.setSoftKeyActions(67, 83, this);
                return;
            }
        } else if (this.state == 3) {
            WinduMIDlet.instance.commandBar.setSoftKeyActions(67, 83, this);
            return;
        } else if (this.state == 4) {
            WinduMIDlet.instance.commandBar.setSoftKeyActions(67, 83, this);
            return;
        }
    }

    /**
     * Rebuilds the command menu for the current state: 82 and 81 in the search view, 79 and 80 in
     * the detail view, and only 80 in the result list. Any old menu is cleared first.
     */
    private void updateKeyHandler() {
        if (this.state == 2) {
            int[] commands = new int[]{82, 81};
            if (this.keyHandler == null) {
                this.keyHandler = new CommandMenu(commands, 2);
            } else {
                this.keyHandler.clearItems();
                this.keyHandler = new CommandMenu(commands, 2);
            }
        } else if (this.state == 3) {
            int[] commands = new int[]{79, 80};
            if (this.keyHandler == null) {
                this.keyHandler = new CommandMenu(commands, 2);
            } else {
                this.keyHandler.clearItems();
                this.keyHandler = new CommandMenu(commands, 2);
            }
        } else if (this.state == 4) {
            int[] commands = new int[]{80};
            if (this.keyHandler == null) {
                this.keyHandler = new CommandMenu(commands, 2);
            } else {
                this.keyHandler.clearItems();
                this.keyHandler = new CommandMenu(commands, 2);
            }
        }
    }

    /**
     * A loading request is cancelled by command 67 before anything else; command 52 toggles the
     * bottom area and resizes in any state; the rest is dispatched by state.
     */
    public final void onCommand(Command cmd, byte id) {
        if (this.loading && cmd == UiResources.commands[67]) {
            clearRequest(this.currentRequest);
            return;
        }
        if (cmd == UiResources.commands[52]) {
            WinduMIDlet.instance.toggleBottom();
            setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
            return;
        }
        if (this.state == 2) {
            if (cmd == UiResources.commands[67]) {
                // On the first page reached from this screen, back leaves the screen; otherwise it
                // requests the page before currentPage, so back from page 3 asks for page 2.
                if (this.searchPageIndex == 0) {
                    WinduMIDlet.instance.switchScreen(this.screenId);
                    return;
                }
                if (this.searchPageIndex > 0) {
                    this.searchPageIndex--;
                }
                fetchUrl("http://library.example/api/search.j?key=" + this.keyword + "&page=" + (this.currentPage - 1), 1, true);
                return;
            } else if (cmd == UiResources.commands[82]) {
                if (this.searchPageIndex > 0) {
                    this.searchPageIndex--;
                }
                fetchUrl("http://library.example/api/search.j?key=" + this.keyword + "&page=" + (this.currentPage - 1), 1, true);
                // When the command menu exists, the command bar's left-soft-key handler runs after
                // the request is queued.
                if (this.keyHandler != null) {
                    WinduMIDlet.instance.commandBar.onLeftSoftKey();
                    return;
                }
            } else if (cmd == UiResources.commands[81]) {
                this.searchPageIndex++;
                fetchUrl("http://library.example/api/search.j?key=" + this.keyword + "&page=" + (this.currentPage + 1), 1, true);
                if (this.keyHandler != null) {
                    WinduMIDlet.instance.commandBar.onLeftSoftKey();
                    return;
                }
            } else if (cmd == UiResources.commands[83]) {
                updateKeyHandler();
                WinduMIDlet.instance.commandBar.setMenu(this.keyHandler);
                WinduMIDlet.instance.commandBar.startRunning();
                return;
            }
        } else if (this.state == 3) {
            if (cmd == UiResources.commands[67]) {
                // A pageMode of 1 leaves the screen; otherwise the view returns to the search
                // page. It sets pageMode to 1 and state to 2 before refetching the current page,
                // so render takes the state-2 branch.
                if (this.pageMode == 1) {
                    WinduMIDlet.instance.switchScreen(this.screenId);
                    return;
                }
                this.pageMode = 1;
                this.state = 2;
                WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
                fetchUrl("http://library.example/api/search.j?key=" + this.keyword + "&page=" + this.currentPage, 1, true);
                System.gc();
                return;
            } else if (cmd == UiResources.commands[83]) {
                updateKeyHandler();
                WinduMIDlet.instance.commandBar.setMenu(this.keyHandler);
                WinduMIDlet.instance.commandBar.startRunning();
                return;
            } else if (cmd == UiResources.commands[84]) {
                // Free flag 0 fetches download info as type 4, which render turns into a download
                // screen; flag 1 opens the download URL directly. Both need a stored URL longer
                // than one character and settings[3] of length four or more, or a login screen
                // opens with this command.
                if (Integer.parseInt(freeFlag) == 0) {
                    if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                        fetchUrl(this.downloadUrl, 4, true);
                        return;
                    } else {
                        new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, cmd).dismiss();
                        return;
                    }
                } else if (Integer.parseInt(freeFlag) == 1) {
                    if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                        WinduMIDlet.instance.openUrl("下载本书", this.downloadUrl, 0);
                        return;
                    } else {
                        new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, cmd).dismiss();
                        return;
                    }
                }
            } else if (cmd == UiResources.commands[85]) {
                if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                    WinduMIDlet.instance.openUrl("在线阅读", this.onlineReadUrl, 0);
                    return;
                } else {
                    new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, cmd).dismiss();
                    return;
                }
            } else if (cmd == UiResources.commands[80]) {
                WinduMIDlet.instance.commandBar.onLeftSoftKey();
                if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                    WinduMIDlet.instance.openUrl("查看评论", this.commentUrl, 0);
                    return;
                } else {
                    new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, cmd).dismiss();
                    return;
                }
            } else if (cmd == UiResources.commands[79]) {
                WinduMIDlet.instance.commandBar.onLeftSoftKey();
                fetchUrl(this.extSourceUrl, 5, true);
                return;
            }
        } else if (this.state == 4) {
            // Back from the result list switches to state 3 first so render handles the refetched
            // pendingUrl as a detail; with no pendingUrl only the state changes.
            if (cmd == UiResources.commands[67]) {
                this.disclaimerLabel = null;
                this.state = 3;
                WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
                if (this.pendingUrl != null) {
                    fetchUrl(this.pendingUrl, 2, true);
                }
                System.gc();
                return;
            } else if (cmd == UiResources.commands[83]) {
                updateKeyHandler();
                WinduMIDlet.instance.commandBar.setMenu(this.keyHandler);
                WinduMIDlet.instance.commandBar.startRunning();
                return;
            } else if (cmd == UiResources.commands[80]) {
                if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                    WinduMIDlet.instance.openUrl("查看评论", this.commentUrl, 0);
                    return;
                } else {
                    new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, cmd).dismiss();
                    return;
                }
            } else if (cmd == UiResources.dialogCommands[110] && this.listData != null && this.listData.cacheReady && this.resultItems != null) {
                for (int i = 0; i < this.resultItems.length; i++) {
                    this.resultItems[i].setIcon(this.listData.getCover(i));
                }
            }
        }
    }

    /**
     * Paints the list, then the command bar background over it, and always reports the paint as
     * handled.
     */
    public final boolean handlePaint(TranslatedGraphics g) {
        paint(g, 60, true);
        WinduMIDlet.instance.commandBar.paintBackground(g);
        return true;
    }

    /**
     * If another screen is current, it only asks the canvas to show this one. Otherwise it posts
     * the messages, refreshes the soft keys and makes the canvas the display.
     */
    public final void dismiss() {
        if (WinduMIDlet.instance.canvas.currentScreenType != screenId) {
            WinduMIDlet.instance.canvas.showScreen(this);
            return;
        }
        WinduMIDlet.instance.commandBar.showMessageOfType("", screenId);
        WinduMIDlet.instance.commandBar.postMessage(103, "", 2);
        onKey(screenId);
        WinduMIDlet.instance.setScreen(WinduMIDlet.instance.canvas);
    }

    /**
     * Dispatches widget activations by state; buttons, the related items and the result panels act
     * only when they report state or result code 3.
     */
    public final void handleSelection(ListItem item) {
        if (this.state == 2) {
            if (this.prevButton != null && item.equals(this.prevButton)) {
                if (this.prevButton.state == 3) {
                    if (this.searchPageIndex > 0) {
                        this.searchPageIndex--;
                    }
                    fetchUrl("http://library.example/api/search.j?key=" + this.keyword + "&page=" + (this.currentPage - 1), 1, true);
                    return;
                }
            } else if (this.nextButton != null && item.equals(this.nextButton)) {
                if (this.nextButton.state == 3) {
                    this.searchPageIndex++;
                    fetchUrl("http://library.example/api/search.j?key=" + this.keyword + "&page=" + (this.currentPage + 1), 1, true);
                    return;
                }
            } else if (item instanceof BookCard && ((BookCard) item).action == 1) {
                this.pendingUrl = ((BookCard) item).title;
                if (this.pendingUrl != null) {
                    fetchUrl(this.pendingUrl, 2, true);
                    return;
                }
            } else if (item instanceof TextInputField && ((TextInputField) item).editState == 1) {
                String pageText = this.pageField.text;
                int pageNum;
                try {
                    pageNum = Integer.parseInt(pageText);
                } catch (NumberFormatException e) {
                    pageNum = 0;
                }
                // A missing page number, or one below 1 or beyond pageCount, shows a prompt and
                // restores the field to the current page, and no request is sent.
                if (pageNum < 1 || pageNum > this.pageCount) {
                    this.promptDialog = null;
                    String[][] buttons = new String[][]{{"确定", "BNOK"}};
                    this.promptDialog = new MessageDialog(this, "页数", "/bypic/prompt.png", "请输入正确的页数！", buttons, false);
                    this.promptDialog.dismiss();
                    ((TextInputField) item).setText("" + this.currentPage);
                    return;
                }
                // The field text, not the parsed number, goes into the request, and it equals the
                // parsed number once the range check passes.
                fetchUrl("http://library.example/api/search.j?key=" + this.keyword + "&page=" + this.pageField.text, 1, true);
            }
        } else if (this.state == 3) {
            // The first button depends on the free flag: 0 fetches download info, 1 opens the
            // download URL, and 2 fetches the external source. Flags 0 and 1 need the same login
            // check as onCommand.
            if (this.actionButtons[0] != null && item.equals(this.actionButtons[0])) {
                if (this.actionButtons[0].state == 3) {
                    if (Integer.parseInt(this.freeFlag) == 0) {
                        if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                            fetchUrl(this.downloadUrl, 4, true);
                        } else {
                            new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, UiResources.commands[84]).dismiss();
                            return;
                        }
                    } else if (Integer.parseInt(this.freeFlag) == 1) {
                        if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                            WinduMIDlet.instance.openUrl("下载本书", this.downloadUrl, 0);
                        } else {
                            new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, UiResources.commands[84]).dismiss();
                            return;
                        }
                    } else if (Integer.parseInt(this.freeFlag) == 2) {
                        fetchUrl(this.extSourceUrl, 5, true);
                    }
                }
            } else if (this.actionButtons[1] != null && item.equals(this.actionButtons[1])) {
                if (this.actionButtons[1].state == 3) {
                    if (Integer.parseInt(this.freeFlag) <= 1) {
                        if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                            WinduMIDlet.instance.openUrl("在线阅读", this.onlineReadUrl, 0);
                        } else {
                            new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, UiResources.commands[85]).dismiss();
                            return;
                        }
                    } else if (Integer.parseInt(this.freeFlag) == 2) {
                        if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                            WinduMIDlet.instance.openUrl("查看评论", this.commentUrl, 0);
                        } else {
                            new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, UiResources.commands[80]).dismiss();
                            return;
                        }
                    }
                }
            }
            // A third button exists only in the three-button layout, and it opens comments when
            // the free flag is 0 or 1.
            if (this.actionButtons.length > 2 && this.actionButtons[2] != null && item.equals(this.actionButtons[2])) {
                if (this.actionButtons[2].state == 3) {
                    if (Integer.parseInt(this.freeFlag) <= 1) {
                        if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                            WinduMIDlet.instance.openUrl("查看评论", this.commentUrl, 0);
                        } else {
                            new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, UiResources.commands[80]).dismiss();
                            return;
                        }
                    }
                }
            }
            // A related item's label ends in its type digit. "Foo2" splits into name "Foo" and
            // type 2: type 1 requests a search page, 2 a detail, and 3 opens the URL under that
            // name.
            if (item instanceof MenuItem && ((MenuItem) item).state == 3) {
                String url = ((MenuItem) item).description;
                if (url == null || ((MenuItem) item).label == "") {
                    return;
                }
                String name = ((MenuItem) item).label.substring(0, ((MenuItem) item).label.length() - 1);
                String typeStr = ((MenuItem) item).label.substring(((MenuItem) item).label.length() - 1, ((MenuItem) item).label.length());
                int type = Integer.parseInt(typeStr);
                if (type == 1) {
                    fetchUrl(url, 1, true);
                } else if (type == 2) {
                    fetchUrl(url, 2, true);
                } else if (type == 3) {
                    WinduMIDlet.instance.openUrl(name, url, 0);
                }
            }
        } else if (this.state == 4) {
            // takeResultCode 3 means a panel button fired; its text chooses read online or
            // download. Other codes lay out the list again unless the leading spacer is selected.
            if (item instanceof BookMenuPanel) {
                int resultCode = ((BookMenuPanel) item).takeResultCode();
                if (resultCode == 3) {
                    String buttonText = ((BookMenuPanel) item).resultText;
                    if (!buttonText.equals("在线阅读")) {
                        if (buttonText.equals("下载")) {
                            if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                                // the entry holds the download URL followed by the read URL
                                String title = this.listData.fileNames[this.container.selected - 1];
                                String url = title.substring(0, this.listData.fileNames[this.container.selected - 1].indexOf("http://", 7));
                                DownloadTask2 task = new DownloadTask2(WinduMIDlet.instance, 30, this.listData.titles[this.container.selected - 1] + url.substring(url.lastIndexOf('.')), url, WinduMIDlet.instance.canvas.currentScreen().getKind());
                                WinduMIDlet.instance.setScreen(task);
                                return;
                            } else {
                                new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, false).dismiss();
                                return;
                            }
                        }
                    } else {
                        WinduMIDlet.instance.openUrl(this.listData.titles[this.container.selected - 1], this.listData.fileNames[this.container.selected - 1].substring(this.listData.fileNames[this.container.selected - 1].indexOf("http://", 7)), 0);
                    }
                } else if (this.container.selected != 0) {
                    this.container.layout();
                }
            }
        }
    }

    /**
     * Queues a request and starts the queue. A cover (type 3) uses the URL unchanged and leaves
     * loading alone; every other type appends the byid parameter, sets loading and refreshes the
     * soft keys. Any type becomes currentRequest, and the method always returns true.
     */
    private boolean fetchUrl(String url, int type, boolean isForeground) {
        DownloadTask request = null;
        try {
            if (type == 3) {
                request = new DownloadTask(url, this, type, isForeground);
            } else {
                // The parameter is appended with "&", so URLs of these types must already carry a
                // query string.
                String fullUrl = url + "&byid=" + RecordStorage.settings[3];
                request = new DownloadTask(fullUrl, this, type, isForeground);
                this.loading = true;
                WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
            }
            this.currentRequest = request;
            request.setMode(WinduMIDlet.instance.canvas.currentScreen().getKind());
        } catch (Exception e) {
            e.printStackTrace();
        }
        TaskQueue.enqueue(request);
        TaskQueue.startNext();
        return true;
    }

    /**
     * Clears loading and refreshes the soft keys before the null check, so this also works as a
     * plain reset; a non-null request is removed, cancelled and the next queued one started.
     */
    private void clearRequest(DownloadTask request) {
        this.loading = false;
        WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
        if (request != null) {
            TaskQueue.remove(request);
            request.cancel();
            TaskQueue.startNext();
        }
    }

    public final void render(DownloadTask task, int type, int status) {
        // The task is removed before anything else, on success and failure alike. A cover fetch
        // (status 3) never set loading, so it leaves loading to the request that did.
        if (status == 3) {
            TaskQueue.remove(task);
            task.cancel();
            TaskQueue.startNext();
        } else {
            clearRequest(task);
        }
        // A nonzero type is a failure: a warning dialog with the task's error message appears,
        // except in the detail view when a cover fetch (status 3) fails, which is silent.
        if (type != 0) {
            String[][] buttons = new String[][]{{"确定", "BNOK"}};
            if (this.state == 3) {
                if (status != 3) {
                    new MessageDialog(this, "提示", "/bypic/warning.png", "连网失败，请稍后重试。" + task.errorMessage, buttons, false).dismiss();
                }
            } else {
                new MessageDialog(this, "提示", "/bypic/warning.png", "连网失败，请稍后重试。" + task.errorMessage, buttons, false).dismiss();
            }
            return;
        }
        // In the search view, status 1 rebuilds the search page and status 2 opens the detail,
        // both passing pageMode 2; the text from takeMimeType becomes the stored response.
        if (this.state == 2) {
            if (status == 1) {
                this.responseData = task.takeMimeType();
                showSearchPage(this.responseData, this.keyword, 2);
                return;
            }
            if (status == 2) {
                this.responseData = task.takeMimeType();
                showBookDetail(this.responseData, 2);
                return;
            }
        } else if (this.state == 3) {
            // The cover is decoded 5 pixels smaller than the current image in each dimension, so a
            // 90×120 default gives 85×115; the old decoded cover is released first.
            if (status == 3) {
                try {
                    byte[] coverData = task.takeResponseData();
                    WinduMIDlet.instance.layout.releaseImage(this.newCoverData);
                    this.newCoverData = WinduMIDlet.instance.layout.loadImage(this.coverUrl, this.coverImage.getWidth() - 5, this.coverImage.getHeight() - 5, coverData);
                    this.coverImage = null;
                    this.coverImage = this.newCoverData.image;
                    this.bookInfoView.setImage(this.coverImage);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (status == 1) {
                this.responseData = task.takeMimeType();
                showSearchPage(this.responseData, this.keyword, 3);
                return;
            } else if (status == 2) {
                this.responseData = task.takeMimeType();
                showBookDetail(this.responseData, 3);
                return;
            } else if (status == 5) {
                this.responseData = task.takeMimeType();
                showResultList(this.responseData);
                return;
            } else if (status == 4) {
                String downloadJson = task.takeMimeType();
                JsonParser parser = new JsonParser(downloadJson);
                try {
                    JsonObject config = parser.parse().getConfig();
                    String name = config.getString("title");
                    String downUrl = config.getString("dlurl");
                    // The file name is the returned title plus this screen's format, so "Book"
                    // with "txt" gives "Book.txt". A parse failure here shows a prompt and no
                    // download starts.
                    DownloadTask2 task2 = new DownloadTask2(WinduMIDlet.instance, 30, name + "." + this.bookFormat, downUrl, this.screenId);
                    WinduMIDlet.instance.setScreen(task2);
                } catch (Exception ignored) {
                    new MessageDialog(this, "提示", "/bypic/warning.png", "连网失败，请稍后重试。", new String[][]{{"确定", "BNOK"}}, false).dismiss();
                }
            }
        }
    }

    /**
     * Returns no options, and the two methods below return the same id and an empty title.
     */
    public final String[] getOptions2() {
        return null;
    }

    public final byte getKind2() {
        return screenId;
    }

    public final String getTitle2() {
        return "";
    }

    /**
     * Does nothing, whatever the flag.
     */
    public final void setActive(boolean flag) {
    }

    /**
     * Removes this screen from the canvas by its id.
     */
    public final void reset() {
        WinduMIDlet.instance.canvas.removeScreen(screenId);
    }
}
