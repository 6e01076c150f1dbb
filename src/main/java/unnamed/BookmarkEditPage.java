/*
 * Builds and drives a page that lists bookmarks (mode 1), page entries (mode 2) or search results
 * (mode 3) in a scroll list, with a confirm and a cancel button below it, all inside a MenuCanvas.
 * The constructor records the media player's current page and scroll offset before building the
 * layout, so cancelling can restore them and mode 3 can offer them as an entry. handleSelection is
 * the callback for every item and button: it closes the page, restores the saved position, loads a
 * chosen page, or asks before a delete. A confirmed delete comes back through onCommand, which
 * hands the stored key to the media player.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class BookmarkEditPage implements ItemListener, MenuListener {
    /**
     * Position captured at construction; cancel and mode 3's first entry both rely on it, so it
     * must not be refreshed later.
     */
    private int                 savedScrollOffset;
    private int                 focusIndex = 0;
    private MenuListener        parentHandler;
    /**
     * pendingDeleteKey is set when a delete button is activated and consumed by onCommand, so that
     * call must come first.
     */
    private String              title, pendingDeleteKey;
    private ListItem[]          items;
    private ScrollList          listPanel;
    private CommandButton              confirmButton, cancelButton;
    private MenuCanvas          pageContainer;
    /**
     * Resolved from the theme index during field initialisation, before the constructor body runs,
     * so buildLayout can use it.
     */
    private Font                font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
    /**
     * One shared colour array passed to every MenuItem.
     */
    private int[]               colors = {0xD3D3D3};
    private CommandButton[]            deleteButtons;
    private int                 mode, savedPageIndex;

    public BookmarkEditPage(MenuListener parentHandler, String title, int mode, String[] labels, int[] pages, int[] offsets) {
        this.title = title;
        this.mode = mode;
        this.parentHandler = parentHandler;
        // Read before buildLayout because mode 3 embeds these values in its first list entry.
        this.savedPageIndex = WinduMIDlet.instance.mediaPlayer.pageStart;
        this.savedScrollOffset = WinduMIDlet.instance.mediaPlayer.pageView.scrollOffset;
        this.buildLayout(labels, pages, offsets);
    }

    public final void buildLayout(String[] labels, int[] pages, int[] offsets) {
        this.pageContainer = new MenuCanvas(this, this.title);
        this.listPanel = new ScrollList(null, "");
        this.listPanel.color = 0x1B2C3C;
        this.listPanel.setSelected(0);
        this.listPanel.itemGap = 0;
        // Wider screens get five sixths of the width minus 30, e.g. 360 gives 270; otherwise a
        // fixed 190. Height works the same way: 480 gives 280, otherwise 120.
        int listWidth = WinduMIDlet.instance.screenWidth > 240 ? WinduMIDlet.instance.screenWidth * 5 / 6 - 30 : 190;
        int listHeight = WinduMIDlet.instance.screenHeight > 320 ? WinduMIDlet.instance.screenHeight * 5 / 6 - 120 : 120;
        this.listPanel.setSize(listWidth, listHeight);
        this.listPanel.listener = this;
        int count;
        // labels, pages and offsets are read with the same index, so they must have equal lengths;
        // null labels shows a single placeholder line.
        if (this.mode == 1) {
            if (labels == null) {
                this.items = new TextLabel[1];
                this.items[0] = new TextLabel("\u60a8\u8fd8\u6ca1\u6709\u6dfb\u52a0\u4e66\u7b7e", 0xD3D3D3, this.font, listWidth - 5, 0);
                this.items[0].setCallback(this);
                this.listPanel.layoutGroup(new ListItem[]{this.items[0]}, 1);
                this.confirmButton = new CommandButton("\u786e\u5b9a", 0xFFFFFF, this.font, 52, 0, "BNOK");
            } else {
                this.items = new MenuItem[count = labels.length];
                this.deleteButtons = new CommandButton[count];
                for (int i = 0; i < labels.length; ++i) {
                    // item key is "<page>Y<offset>"
                    this.items[i] = new MenuItem(null, null, labels[i], pages[i] + "Y" + offsets[i], this.font, this.colors, listWidth - 34);
                    // Page and offset are joined with no separator, e.g. page 12 and offset 30
                    // give "BKMDEL1230". The suffix "1230" becomes pendingDeleteKey when the
                    // button is activated.
                    this.deleteButtons[i] = new CommandButton("\u5220\u9664", 0x000000, 16, 21, 7, "BKMDEL" + pages[i] + offsets[i]);
                    this.items[i].setCallback(this);
                    this.deleteButtons[i].setCallback(this);
                    // Each row is the item, a 4-pixel spacer, the delete button and a 2-pixel
                    // spacer; the next group adds a gap row one fifth of the font height, e.g. 4
                    // pixels for a 20-pixel font.
                    this.listPanel.layoutGroup(new ListItem[]{this.items[i], new EmptyWidget(4, 21), this.deleteButtons[i], new EmptyWidget(2, 21)}, 1);
                    this.listPanel.layoutGroup(new ListItem[]{new EmptyWidget(listWidth, this.font.getHeight() / 5)}, 1);
                }
                this.confirmButton = new CommandButton("\u786e\u5b9a\u8df3\u8f6c", 0xFFFFFF, this.font, 52, 0, "BNOK");
            }
            this.cancelButton = new CommandButton("\u8fd4\u56de\u9875\u9762", 0xFFFFFF, this.font, 52, 0, "BNCL");
            this.confirmButton.setCallback(this);
            this.cancelButton.setCallback(this);
        } else if (this.mode == 2) {
            // labels must be non-null here. The array has one extra slot for a fixed first entry
            // whose "JUMP0" description routes to showBookIndex(0). The other entries carry only
            // the page number, so the description contains no "Y" and selection parses the whole
            // string as a page.
            this.items = new MenuItem[count = labels.length + 1];
            this.items[0] = new MenuItem(null, null, "\u9996\u9875", "JUMP0", this.font, this.colors, listWidth);
            this.items[0].setCallback(this);
            this.listPanel.layoutGroup(new ListItem[]{this.items[0]}, 0);
            for (int i = 0; i < labels.length; ++i) {
                this.items[i + 1] = new MenuItem(null, null, labels[i], String.valueOf(pages[i]), this.font, this.colors, listWidth - 5);
                this.items[i + 1].setCallback(this);
                this.listPanel.layoutGroup(new ListItem[]{this.items[i + 1]}, 0);
            }
            this.confirmButton = new CommandButton("\u786e\u5b9a", 0xFFFFFF, this.font, 52, 0, "BNOK");
            this.cancelButton = new CommandButton("\u8fd4\u56de\u9875\u9762", 0xFFFFFF, this.font, 52, 0, "BNCL");
            this.confirmButton.setCallback(this);
            this.cancelButton.setCallback(this);
        } else if (this.mode == 3) {
            int resultCount;
            if (labels == null) {
                // An empty result counts as 1, so the continue-search label is never chosen for
                // it.
                resultCount = 1;
                this.items = new TextLabel[1];
                this.items[0] = new TextLabel("\u5f53\u524d\u641c\u7d22\u7ed3\u679c\u4e3a\u7a7a", 0xD3D3D3, this.font, listWidth - 5, 0);
                this.items[0].setCallback(this);
                this.listPanel.layoutGroup(new ListItem[]{this.items[0]}, 1);
            } else {
                resultCount = labels.length;
                this.items = new MenuItem[resultCount + 1];
                // Uses the same "page Y offset" form as the results, so selecting it goes back to
                // the saved position through the normal parsing path.
                this.items[0] = new MenuItem(null, null, "\u3010\u8fd4\u56de\u5230\u641c\u7d22\u524d\u7684\u9875\u9762\u3011", this.savedPageIndex + "Y" + this.savedScrollOffset, this.font, this.colors, listWidth - 5);
                this.items[0].setCallback(this);
                this.listPanel.layoutGroup(new ListItem[]{this.items[0]}, 0);
                for (int i = 0; i < labels.length; ++i) {
                    this.items[i + 1] = new MenuItem(null, null, labels[i], pages[i] + "Y" + offsets[i], this.font, this.colors, listWidth - 5);
                    this.items[i + 1].setCallback(this);
                    this.listPanel.layoutGroup(new ListItem[]{this.items[i + 1]}, 0);
                }
            }
            // a full batch of results offers to continue searching
            if (resultCount == 5) {
                this.confirmButton = new CommandButton("\u7ee7\u7eed\u641c\u7d22", 0xFFFFFF, this.font, 52, 0, "BNOK");
            } else {
                this.confirmButton = new CommandButton("\u786e\u5b9a", 0xFFFFFF, this.font, 52, 0, "BNOK");
            }
            this.cancelButton = new CommandButton("\u53d6\u6d88", 0xFFFFFF, this.font, 52, 0, "BNCL");
            this.confirmButton.setCallback(this);
            this.cancelButton.setCallback(this);
        }
        // Finishes the list after every group is added; the canvas then gets the list row, then
        // the button row.
        this.listPanel.finishLayout();
        this.pageContainer.layoutItems(new ListItem[]{this.listPanel}, 0);
        this.pageContainer.layoutItems(new ListItem[]{this.confirmButton, this.cancelButton}, 0);
        this.pageContainer.open(0, false);
    }

    public final void onKey(byte key) {
    }

    public final void onCommand(Command command, byte type) {
        // Matches the delete-button label. The order matters: the stored key is applied, this page
        // is closed, and then command 40 is sent to the media player.
        if (command.getLabel().equals("\u5220\u9664")) {
            WinduMIDlet.instance.mediaPlayer.applyText(this.pendingDeleteKey);
            this.returnToList();
            WinduMIDlet.instance.mediaPlayer.commandAction(UiResources.commands[40], null);
        } else if (command.getLabel().equals("CANCEL")) {
            this.pageContainer.start();
        }
    }

    public final boolean handlePaint(TranslatedGraphics graphics) {
        // Delegates painting to the parent and returns false when there is no parent.
        return this.parentHandler != null && this.parentHandler.handlePaint(graphics);
    }

    public final void dismiss() {
        this.pageContainer.start();
    }

    private void returnToList() {
        this.pageContainer.stop(WinduMIDlet.instance.canvas.currentScreen());
    }

    public final void handleSelection(ListItem item) {
        if (item instanceof CommandButton) {
            CommandButton button;
            // Only buttons in state 3 act; selections in any other state fall through to the gc
            // call.
            if ((button = (CommandButton) item).state == 3) {
                String action;
                if ((action = button.actionCode).equals("BNOK")) {
                    // All confirm buttons share "BNOK", so the label decides: the continue-search
                    // variant forwards the button to the search dialog, and the other two only
                    // close this page.
                    if (button.label.equals("\u7ee7\u7eed\u641c\u7d22")) {
                        WinduMIDlet.instance.mediaPlayer.searchDialog.handleSelection(button);
                    } else if (button.label.equals("\u786e\u5b9a")) {
                        this.returnToList();
                    } else if (button.label.equals("\u786e\u5b9a\u8df3\u8f6c")) {
                        this.returnToList();
                    }
                } else if (action.equals("BNCL")) {
                    // Only the cancel label used in modes 1 and 2 restores the saved position. The
                    // reposition flag and offset are set before loadPageAt. The mode 3 cancel just
                    // closes.
                    if (button.label.equals("\u8fd4\u56de\u9875\u9762")) {
                        WinduMIDlet.instance.mediaPlayer.needsReposition = true;
                        WinduMIDlet.instance.mediaPlayer.pendingNoteOffset = this.savedScrollOffset;
                        WinduMIDlet.instance.mediaPlayer.loadPageAt(this.savedPageIndex, false);
                    }
                    this.returnToList();
                } else if (action.startsWith("BKMDEL") && !action.equals("BKMDEL")) {
                    this.pendingDeleteKey = action.substring("BKMDEL".length());
                    MessageDialog dialog;
                    (dialog = new MessageDialog(this, "\u63d0\u793a", "/bypic/prompt.png",
                            "\u662f\u5426\u5220\u9664\u4e66\u7b7e\uff1f", new String[][]{{"\u786e\u5b9a", "BNOK"}, {"\u53d6\u6d88", "BNCL"}},
                            false, UiResources.dialogCommands[106])).dismiss();
                }
            }
        } else if (item instanceof MenuItem) {
            // Menu items act only when getIndex returns 3.
            if (item.getIndex() == 3) {
                String description = ((MenuItem) item).description;
                String label = ((MenuItem) item).label;
                int separator = description.indexOf("Y");
                int page = 0;
                // The number after the prefix is the index, e.g. "JUMP0" calls showBookIndex(0).
                if (description.indexOf("JUMP") >= 0) {
                    WinduMIDlet.instance.mediaPlayer.showBookIndex(Integer.parseInt(description.substring("JUMP".length())));
                    this.pageContainer.start();
                } else {
                    // For "12Y340" the page is 12. Mode 3 uses 340 as pendingNoteOffset. Mode 1
                    // ignores it: it measures the label text before a "|" found past position 0
                    // (e.g. "abc|def" measures "abc" from page 12), and uses 0 otherwise.
                    if (separator >= 0) {
                        WinduMIDlet.instance.mediaPlayer.needsReposition = true;
                        page = Integer.parseInt(description.substring(0, separator));
                        if (this.mode == 1) {
                            if (label.indexOf("|") > 0) {
                                WinduMIDlet.instance.mediaPlayer.pendingNoteOffset = WinduMIDlet.instance.mediaPlayer.measureTextFrom(page, 0, label.substring(0, label.indexOf("|")));
                            } else {
                                WinduMIDlet.instance.mediaPlayer.pendingNoteOffset = 0;
                            }
                        } else if (this.mode == 3) {
                            WinduMIDlet.instance.mediaPlayer.pendingNoteOffset = Integer.parseInt(description.substring(separator + 1));
                        }
                    } else {
                        // Mode 2 descriptions are a bare page number.
                        page = Integer.parseInt(description);
                    }
                    WinduMIDlet.instance.mediaPlayer.loadPageAt(page, false);
                    this.pageContainer.start();
                }
            }
        }
        // Requests garbage collection after every selection, whichever branch ran.
        System.gc();
    }
}
