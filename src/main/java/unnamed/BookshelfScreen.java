/*
 * Shows the stored books as a scrolling list of panels and routes menu commands and panel
 * selections to reading, deleting, sharing, downloading or buying the selected book. setView binds
 * a ScrollList and calls reloadBooks, which acquires the BookmarkStore, builds one BookMenuPanel
 * per stored row and lays the panels out between spacer rows; release drops the view, the store
 * and the panels again. onCommand and handleSelection both map the list selection back to a store
 * row and branch on that row's type (1, 2 or 3). Deleting takes two passes through onCommand, with
 * deletePending carrying the state between them. The active flag decides whether getSelection and
 * onKey offer the extra menu.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * Lists the books from BookmarkStore as one BookMenuPanel each. The first view row is a spacer, so
 * book i sits at view index i + 1 and handlers read selected - 1.
 */
public final class BookshelfScreen extends BaseScreen implements ItemListener {
    /**
     * Source of the parallel title, author, file name, format, cover and type arrays; row i of the
     * store backs items[i]. It is null after release.
     */
    private BookmarkStore bookData;
    private int offsetY;
    private int offsetX;
    /**
     * Taken from the canvas at construction and returned by getKind; onKey and dismiss compare it
     * with the canvas's current screen type.
     */
    private byte screenId;
    /**
     * Set when a deletion leaves the store empty, so the next reloadBooks runs the empty-shelf key
     * step once.
     */
    private boolean needRefresh;
    /**
     * True after a panel reports a result code other than 3; while true, onKey adds the extra menu
     * nodes and getSelection returns the command menu.
     */
    private boolean active;
    /**
     * One panel per store row, built in reloadBooks; null when the store is empty or released.
     */
    private BookMenuPanel[] items;
    private int[] pendingIds;
    /**
     * Type of the book being acted on (1, 2 or 3 in the branches below), read from the store on a
     * command or from the panel's kind on a selection.
     */
    private int actionType;
    /**
     * Set after a deletion so that reloadBooks gives focus back to the selected row once the rows
     * are rebuilt.
     */
    private boolean needsReload;
    /**
     * Set once a delete confirmation has been shown; the next commands[9] then removes the row
     * instead of prompting again.
     */
    private boolean deletePending;
    private CommandMenu menu;
    /**
     * Command ids handed to the CommandMenu built in getSelection.
     */
    private int[] menuCommandIds = {29, 8, 9, 10};
    /**
     * Last active value passed on to the navigator, so handleSelection notifies it only when the
     * value changes.
     */
    private boolean wasActive = false;

    public BookshelfScreen() {
        this.screenId = WinduMIDlet.instance.canvas.nextId();
    }

    /**
     * Rebuilds the rows from the store in a fixed order: a 5-pixel top spacer, one panel per book,
     * then a 30-pixel bottom spacer. With three books the view holds five rows, and book 2 is row
     * 3. The scroll step is the first panel's height plus 20. With no books only the top spacer is
     * laid out and items stays null.
     */
    private void reloadBooks() {
        FileManager.initDefaultFolder();
        this.bookData = BookmarkStore.acquire(this);
        this.bookData.loadCovers();
        if (this.bookData != null) {
            // The old panels are cleared before new ones are built, so no two sets of panels are
            // held at once.
            if (this.items != null) {
                for (int i = 0; i < this.items.length; ++i) {
                    this.items[i].clearItems();
                    this.items[i] = null;
                }
                this.items = null;
            }
            // This spacer is view row 0, which is why every handler subtracts one from
            // view.selected.
            super.view.layoutGroup(new EmptyWidget[]{new EmptyWidget(WinduMIDlet.instance.screenWidth, 5)}, 1);
            if (this.bookData.count > 0) {
                this.items = new BookMenuPanel[this.bookData.count];
                for (int i = 0; i < this.bookData.count; ++i) {
                    this.items[i] = new BookMenuPanel(this.bookData.titles[i], this.bookData.authors[i], this.bookData.publishers[i], this.bookData.fileNames[i], this.bookData.formats[i], this.bookData.coverIds[i], this.bookData.types[i], this.bookData.getCover(i));
                    this.items[i].owner = this;
                    super.view.layoutGroup(new BookMenuPanel[]{this.items[i]}, 1);
                }
                super.view.scrollStep = this.items[0].getHeight2() + 20;
                super.view.layoutGroup(new EmptyWidget[]{new EmptyWidget(WinduMIDlet.instance.screenWidth, 30)}, 1);
            }
            super.view.finishLayout();
            // The shelf became empty: simulate a fire key press on the current panel
            if (this.items == null && this.needRefresh) {
                if (this.pendingIds != null) {
                    this.pendingIds = null;
                }
                // The key code sent is the one mapped to GAME_A, delivered as a press and then a
                // release to whichever screen is current; needRefresh is cleared afterwards so the
                // step runs once for each emptying.
                WinduMIDlet.instance.canvas.findScreen(WinduMIDlet.instance.currentScreenId).onFirePressed(WinduMIDlet.instance.canvas.getKeyCode(Canvas.GAME_A));
                WinduMIDlet.instance.canvas.findScreen(WinduMIDlet.instance.currentScreenId).onFireReleased(WinduMIDlet.instance.canvas.getKeyCode(Canvas.GAME_A));
                this.needRefresh = false;
            }
            // The rows were rebuilt after a deletion, so the selected row is focused again
            // explicitly.
            if (this.needsReload) {
                super.view.getItem(super.view.selected).setFocused(true);
                this.needsReload = false;
            }
        }
    }

    /**
     * Releases the view, store and panels; nothing is shown until setView binds a new view.
     * Exceptions are printed and swallowed.
     */
    public final void show() {
        try {
            release();
            if (this.pendingIds != null) {
                this.pendingIds = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final String[] getOptions() {
        return null;
    }

    public final String getTitle() {
        return "我的书库";
    }

    public final byte getKind() {
        return this.screenId;
    }

    public final String formatValue(boolean flag, String str) {
        return null;
    }

    public final boolean handleKey(int keyCode) {
        return false;
    }

    /**
     * Forwards the key code to the view's isEnabled and returns false when no view is bound.
     */
    public final boolean onFireReleased(int keyCode) {
        if (this.items != null && this.items.length <= 0) {
            return false;
        }
        if (super.view == null) {
            return false;
        }
        return super.view.isEnabled(keyCode);
    }

    /**
     * Forwards the key code to the view's hasItem and returns false when no view is bound.
     */
    public final boolean onFirePressed(int keyCode) {
        if (this.items != null && this.items.length <= 0) {
            return false;
        }
        if (super.view == null) {
            return false;
        }
        return super.view.hasItem(keyCode);
    }

    /**
     * Drops the view reference first, then releases the store and clears each panel before a
     * garbage collection is requested.
     */
    public final void release() {
        if (super.view != null) {
            super.view = null;
        }
        if (this.bookData != null) {
            this.bookData.release();
            this.bookData = null;
        }
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i].clearItems();
                this.items[i] = null;
            }
            this.items = null;
        }
        System.gc();
    }

    public final void paint(TranslatedGraphics g, int xOffset, boolean flag) {
        if (super.view != null) {
            super.view.paintItem(g, xOffset, flag);
        }
    }

    /**
     * Stores the offsets and resizes the bound view; when no view is bound, only the stored values
     * change.
     */
    public final void setSize(int x, int y) {
        this.offsetY = y;
        this.offsetX = x;
        if (super.view != null) {
            super.view.resize(this.offsetX, this.offsetY);
        }
    }

    public final void hide() {
    }

    /**
     * Rebuilds the soft-key menu, but only when b equals the canvas's current screen type: it
     * detaches, fetches the entry, adds node 56 and group 104 with children 104 to 107 only while
     * active, then refreshes the labels.
     */
    public final void onKey(byte b) {
        if (b != WinduMIDlet.instance.canvas.currentScreenType) {
            return;
        }
        WinduMIDlet.instance.softKeyBar.detach(this);
        NodeList menuNodes = WinduMIDlet.instance.softKeyBar.getCurrentEntry(this, this.screenId);
        if (this.active) {
            menuNodes.addChild(56, this.screenId);
            NodeList node = menuNodes.addChild(104, this.screenId);
            node.addChild(104, this.screenId);
            node.addChild(105, this.screenId);
            node.addChild(106, this.screenId);
            node.addChild(107, this.screenId);
        }
        WinduMIDlet.instance.softKeyBar.updateLabels(this);
    }

    /**
     * Maps a command to an action on row view.selected - 1 according to its type. commands[29] and
     * any command labelled "PROMPT" open the uploaded-books page; dialogCommands[2] replays a fire
     * release; commands[8] opens the book, commands[9] deletes, commands[10] shares,
     * dialogCommands[108] buys and dialogCommands[110] refreshes the covers.
     */
    public final void onCommand(Command command, byte b) {
        // actionType keeps its previous value when the store is not loaded or is empty.
        if (this.bookData != null && this.bookData.count > 0) {
            this.actionType = this.bookData.types[super.view.selected - 1];
        }
        if (command != UiResources.commands[29] && !"PROMPT".equals(command.getLabel())) {
            if (command == UiResources.dialogCommands[2]) {
                onFireReleased(WinduMIDlet.instance.canvas.getKeyCode(Canvas.FIRE));
            } else if (command == UiResources.commands[8]) {
                // Type 1 opens the stored file in the shared BookReader, which is created on first
                // use; type 2 opens the row's formats entry as an address.
                switch (this.actionType) {
                    case 1:
                        WinduMIDlet.instance.commandBar.clearIfCurrent(this);
                        try {
                            if (WinduMIDlet.instance.mediaPlayer == null) {
                                WinduMIDlet.instance.mediaPlayer = new BookReader(WinduMIDlet.instance, WinduMIDlet.instance.canvas.currentScreen());
                            }
                            WinduMIDlet.instance.mediaPlayer.openBook(this.bookData.fileNames[super.view.selected - 1]);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                    case 2:
                        WinduMIDlet.instance.openUrl("开始阅读", this.bookData.formats[super.view.selected - 1], 0);
                        break;
                }
            } else if (command == UiResources.commands[9]) {
                switch (this.actionType) {
                    case 1:
                    case 2:
                        // First pass: shows a confirmation dialog bound to commands[9] and
                        // returns, so the same command arriving again removes the row.
                        if (!this.deletePending) {
                            this.deletePending = true;
                            String[][] items = {new String[]{"确定", "BNOK书签删除"}, new String[]{"取消", "BNCL"}};
                            MessageDialog dialog = new MessageDialog(this, "提示", "/bypic/prompt.png", "是否删除最近的阅读记录", items, false, UiResources.commands[9]);
                            dialog.dismiss();
                            return;
                        }
                        try {
                            // Example: with view row 2 selected, store row 1 is removed; if that
                            // was the last row, needRefresh makes reloadBooks run the empty-shelf
                            // step.
                            this.bookData.removeAt(super.view.selected - 1);
                            if (this.bookData.count == 0) {
                                this.needRefresh = true;
                            }
                            this.needsReload = true;
                            reloadBooks();
                            this.deletePending = false;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                }
            } else if (command == UiResources.commands[10]) {
                switch (this.actionType) {
                    case 1:
                        // Sharing needs currentUrl longer than one character and settings[3] of at
                        // least four characters; otherwise a LoginScreen tied to commands[10] is
                        // shown instead. Only type 1 rows are handled here.
                        if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                            int bookIndex = super.view.selected - 1;
                            BookUploadScreen uploadScreen = new BookUploadScreen(WinduMIDlet.instance.canvas.currentScreen(), this.bookData.fileNames[bookIndex], this.bookData.titles[bookIndex], this.bookData.authors[bookIndex], this.bookData.readCachedCover(this.bookData.coverIds[bookIndex]));
                            uploadScreen.dismiss();
                        } else {
                            LoginScreen loginScreen = new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, UiResources.commands[10]);
                            loginScreen.dismiss();
                        }
                        break;
                }
            } else if (command == UiResources.dialogCommands[108]) {
                // Buying acts only for type 2; the title is hex-encoded with RecordStorage.toHex
                // into the query.
                switch (this.actionType) {
                    case 1:
                        break;
                    case 2:
                        WinduMIDlet.instance.openUrl("购买纸质书", new StringBuffer().append("http://trade.bookshop.example/retailBookServlet?key=").append(RecordStorage.toHex(this.bookData.titles[super.view.selected - 1])).toString(), 0, UiResources.dialogCommands[108]);
                        break;
                }
            } else if (command != UiResources.dialogCommands[109] && command != UiResources.dialogCommands[105] && command == UiResources.dialogCommands[110] && this.bookData != null && this.bookData.cacheReady && this.items != null) {
                for (int i = 0; i < this.items.length; ++i) {
                    this.items[i].setIcon(this.bookData.getCover(i));
                }
            }
        } else {
            WinduMIDlet.instance.openUrl("我上传的电子书", "http://book.bookshop.example/j2meTwoServlet?cmd=myuploadbooks&channel=ownerbook", 0, UiResources.dialogCommands[56]);
        }
    }

    /**
     * Painting is delegated to the canvas's current screen, and the call always reports that it
     * was handled.
     */
    public final boolean handlePaint(TranslatedGraphics g) {
        WinduMIDlet.instance.canvas.currentScreen().handlePaint(g);
        return true;
    }

    /**
     * When another screen is current, asks the canvas to show this one; when this screen is
     * already current, clears the command bar message, posts message 103, rebuilds the soft keys
     * and puts the canvas on display.
     */
    public final void dismiss() {
        if (WinduMIDlet.instance.canvas.currentScreenType != this.screenId) {
            WinduMIDlet.instance.canvas.showScreen(this);
        } else {
            WinduMIDlet.instance.commandBar.showMessageOfType("", this.screenId);
            WinduMIDlet.instance.commandBar.postMessage(103, "", 2);
            onKey(this.screenId);
            WinduMIDlet.instance.setScreen(WinduMIDlet.instance.canvas);
        }
    }

    /**
     * Called by the view as its listener. A panel in state 1 with result code 3 carries an action
     * label in resultText, which is applied to row view.selected - 1 according to the panel's
     * kind. Any other code marks the screen active, and any other state marks it inactive. The
     * call ends by notifying the main-menu navigator if active changed.
     */
    public final void handleSelection(ListItem item) {
        if (item instanceof BookMenuPanel) {
            if (((BookMenuPanel) item).state == 1) {
                int resultCode = ((BookMenuPanel) item).takeResultCode();
                if (resultCode != 3) {
                    super.view.layout();
                    this.active = true;
                } else {
                    if (this.pendingIds == null) {
                        this.pendingIds = new int[2];
                    }
                    String pendingAction = ((BookMenuPanel) item).resultText;
                    // A null label ends the call early, which also skips the navigator update.
                    if (pendingAction == null) {
                        return;
                    }
                    this.actionType = ((BookMenuPanel) item).kind;
                    switch (this.actionType) {
                        case 1:
                            // Type 1 labels: read opens the file, the properties label does
                            // nothing, and share and buy follow the same rules as in onCommand.
                            if (pendingAction.equals("阅读")) {
                                WinduMIDlet.instance.commandBar.clearIfCurrent(this);
                                try {
                                    if (WinduMIDlet.instance.mediaPlayer == null) {
                                        WinduMIDlet.instance.mediaPlayer = new BookReader(WinduMIDlet.instance, WinduMIDlet.instance.canvas.currentScreen());
                                    }
                                    WinduMIDlet.instance.mediaPlayer.openBook(this.bookData.fileNames[super.view.selected - 1]);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            } else if (!pendingAction.equals("属性")) {
                                if (pendingAction.equals("分享")) {
                                    if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                                        int bookIndex = super.view.selected - 1;
                                        BookUploadScreen uploadScreen = new BookUploadScreen(WinduMIDlet.instance.canvas.currentScreen(), this.bookData.fileNames[bookIndex], this.bookData.titles[bookIndex], this.bookData.authors[bookIndex], this.bookData.readCachedCover(this.bookData.coverIds[bookIndex]));
                                        uploadScreen.dismiss();
                                    } else {
                                        LoginScreen loginScreen = new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, UiResources.commands[10]);
                                        loginScreen.dismiss();
                                        // This return also skips the navigator update at the end.
                                        return;
                                    }
                                } else if (pendingAction.equals("删除")) {
                                    // Setting the flag before the dialog means the dialog's
                                    // commands[9] goes straight to removal in onCommand.
                                    this.deletePending = true;
                                    String[][] items = {new String[]{"确定", "BNOK书签删除"}, new String[]{"取消", "BNCL"}};
                                    MessageDialog dialog = new MessageDialog(this, "书签", "/bypic/prompt.png", "是否删除最近的阅读记录", items, false, UiResources.commands[9]);
                                    dialog.dismiss();
                                } else if (pendingAction.equals("购买纸质书")) {
                                    WinduMIDlet.instance.openUrl("购买纸质书", new StringBuffer().append("http://trade.bookshop.example/retailBookServlet?key=").append(RecordStorage.toHex(this.bookData.titles[super.view.selected - 1])).toString(), 0);
                                }
                            }
                            break;
                        case 2:
                            if (pendingAction.equals("阅读")) {
                                WinduMIDlet.instance.openUrl("开始阅读", this.bookData.formats[super.view.selected - 1], 0);
                            } else if (pendingAction.equals("删除")) {
                                this.deletePending = true;
                                String[][] items = {new String[]{"确定", "BNOK书签删除"}, new String[]{"取消", "BNCL"}};
                                MessageDialog dialog = new MessageDialog(this, "书签", "/bypic/prompt.png", "是否删除最近的阅读记录", items, false, UiResources.commands[9]);
                                dialog.dismiss();
                            } else if (pendingAction.equals("购买纸质书")) {
                                WinduMIDlet.instance.openUrl("购买纸质书", new StringBuffer().append("http://trade.bookshop.example/retailBookServlet?key=").append(RecordStorage.toHex(this.bookData.titles[super.view.selected - 1])).toString(), 0);
                            }
                            break;
                        case 3:
                            // The stored entry holds the download address followed by the online reading address
                            if (pendingAction.equals("在线阅读")) {
                                WinduMIDlet.instance.openUrl(this.bookData.titles[super.view.selected - 1], this.bookData.fileNames[super.view.selected - 1].substring(this.bookData.fileNames[super.view.selected - 1].indexOf("http://", 7)), 0);
                            } else if (pendingAction.equals("下载")) {
                                if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                                    String downloadUrl = this.bookData.fileNames[super.view.selected - 1].substring(0, this.bookData.fileNames[super.view.selected - 1].indexOf("http://", 7));
                                    DownloadTask2 task = new DownloadTask2(WinduMIDlet.instance, 30, new StringBuffer().append(this.bookData.titles[super.view.selected - 1]).append(downloadUrl.substring(downloadUrl.lastIndexOf(46))).toString(), downloadUrl, WinduMIDlet.instance.canvas.currentScreen().getKind());
                                    WinduMIDlet.instance.setScreen(task);
                                } else {
                                    LoginScreen loginScreen = new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, false);
                                    loginScreen.dismiss();
                                }
                            }
                            break;
                    }
                }
            } else {
                super.view.layout();
                this.active = false;
            }
        }
        // The navigator is told only on a change, and only when the current screen is a
        // MainMenuScreen with a navigator set.
        if (this.wasActive != this.active) {
            this.wasActive = this.active;
            Host panel = WinduMIDlet.instance.canvas.currentScreen();
            if (panel != null && panel instanceof MainMenuScreen && WinduMIDlet.instance.commandBar.navigator != null) {
                WinduMIDlet.instance.commandBar.navigator.onKey(panel.getKind());
            }
        }
    }

    /**
     * Lays out the view again and focuses it; a view must already be bound.
     */
    public final boolean setEnabled(boolean flag) {
        super.view.layout();
        return super.view.setFocused(true);
    }

    public final void reset() {
    }

    public final void setActive(boolean flag) {
    }

    /**
     * Binds the view, clears it, zeroes its spacing, padding and scroll offset, and registers this
     * screen as its listener before building the rows. The flags are reset after the reload, so a
     * needRefresh or needsReload left from earlier still takes effect in this reload, and the
     * screen starts inactive.
     */
    public final void setView(ScrollList view) {
        super.view = view;
        super.view.clear();
        super.view.itemGap = 0;
        super.view.lineSpacing = 0;
        super.view.setScrollOffset(0);
        super.view.imageLeftPadding = 0;
        super.view.listener = this;
        try {
            reloadBooks();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        this.active = false;
        this.needRefresh = false;
        this.needsReload = false;
        this.deletePending = false;
    }

    /**
     * The command menu is built on the first request made while active and reused after that; the
     * method returns null while inactive.
     */
    public final Navigable getSelection() {
        if (this.active) {
            if (this.menu == null) {
                this.menu = new CommandMenu(this.menuCommandIds, 2);
            }
            return this.menu;
        }
        return null;
    }
}
