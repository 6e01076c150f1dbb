/*
 * Builds the search page from the websearch object in the bundled newgridset.rul JSON: a keyword
 * field, a list of hot words and a list of recommended entries under a header. Choosing an item
 * either opens a URL taken from the item's text or, for the keyword field, queues a DownloadTask.
 * The task's reply comes back through render, which opens a BookListScreen or shows a dialog.
 * requesting and pendingRequest track the one outstanding request. While it runs, keys are
 * swallowed and the first dialog command can cancel it. savedPosition keeps the list's selection
 * and scroll offset so that setView can restore them when it rebuilds the list.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

public final class SearchChannelScreen extends BaseScreen implements ItemInfo, ItemListener, CommandListener {
    private byte opt; // screen id assigned by the canvas
    private KeywordInputField searchButton;
    private MenuItem[] hotWordItems;
    private MenuItem[] recommendItems;
    private TextLabel headerLabel;
    private EmptyWidget divider;
    private int scrollX;
    private int scrollY;
    private String[] hotWordKeys;
    private String[] hotWordValues;
    private String[] recommendKeys;
    private String[] recommendValues;
    private Font font;
    private TextBox textBox = null;
    /**
     * Text box contents stored when the text box is confirmed, and written back into it on cancel.
     */
    private String lastInput;
    /**
     * Keyword after RecordStorage.toHex; it is placed in the query and handed to the result
     * screen.
     */
    private String searchKeyword;
  private boolean ready;
    private int savedOffset;
    /**
     * Selected index and scroll offset, captured when an item with state 1 is chosen; setView
     * restores them.
     */
    private int[] savedPosition;
    /**
     * The download in flight. requesting stays true from startSearchRequest until finishRequest
     * runs.
     */
    private DownloadTask pendingRequest;
    private boolean requesting = false;

    public SearchChannelScreen() {
        this.ready = false;
        // The id doubles as this screen's kind. It is compared with the canvas's currentScreenType
        // to tell whether this screen is the one showing.
        this.opt=WinduMIDlet.instance.canvas.nextId();
          }

    public final boolean setEnabled(boolean enabled) {
        // The argument is ignored and the view is always asked to take focus.
        return super.view.setFocused(true);
    }

    public final void show() {
        // Drops every widget and forgets the saved position, so the next setView rebuilds the page
        // without restoring an earlier selection.
        this.release();
        if (savedPosition != null) {
            savedPosition = null;
        }

    }

    public final String[] getOptions() {
        return null;
    }

    public final String getTitle() {
        return "搜书频道";
    }

    public final byte getKind() {
        return opt;
    }

    public final String formatValue(boolean selected, String value) {
        return null;
    }

    public final boolean handleKey(int keyCode) {
        // While a request is outstanding, every key is reported as handled and never reaches the
        // view.
        if (requesting) {
            return true;
        } else {
            return super.view.isSelected(keyCode);
        }
    }

    public final boolean onFirePressed(int keyCode) {
        return super.view.hasItem(keyCode);
    }

    public final boolean onFireReleased(int keyCode) {
        return super.view.isEnabled(keyCode);
    }

    public final void release() {
        if (super.view != null) {
            super.view = null;
        }

        if (this.searchButton != null) {
            this.searchButton = null;
        }

        int i;
        if (this.hotWordItems != null) {
            for (i = 0; i < this.hotWordItems.length; ++i) {
                this.hotWordItems[i] = null;
            }

            this.hotWordItems = null;
        }

        if (this.recommendItems != null) {
            for (i = 0; i < this.recommendItems.length; ++i) {
                this.recommendItems[i] = null;
            }

            this.recommendItems = null;
        }

        this.headerLabel = null;
        if (this.divider != null) {
            this.divider = null;
        }

        this.hotWordKeys = null;
        this.hotWordValues = null;
        this.recommendKeys = null;
        this.recommendValues = null;
        // Asks for a garbage collection once every widget and resource string reference is
        // dropped.
        System.gc();
    }

    public final void paint(TranslatedGraphics graphics, int top, boolean active) {
        if (super.view != null) {
            super.view.paintItem(graphics, top, active);
        }
    }

    public final void setSize(int scrollX, int scrollY) {
        // The scroll values are stored even when no view is attached.
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        if (super.view != null) {
            super.view.resize(this.scrollX, this.scrollY);
        }
    }

    public final void hide() {
    }

    public final void onKey(byte screenType) {
        // Acts only when the canvas is showing this screen's id. It then refreshes the soft key
        // bar for this screen.
        if(screenType!= WinduMIDlet.instance.canvas.currentScreenType){
        return;
        }
        else{
        WinduMIDlet.instance.softKeyBar.detach(this);
        WinduMIDlet.instance.softKeyBar.getCurrentEntry(this, opt);
        WinduMIDlet.instance.softKeyBar.updateLabels(this);
        }
        

    }

    public final void onCommand(Command command, byte screenType) {
        // Only the first dialog command cancels a search, and only while one is pending.
        if (requesting && command == UiResources.dialogCommands[0]) {
            this.finishRequest(this.pendingRequest);
        }

    }

    public final boolean handlePaint(TranslatedGraphics graphics) {
        return true;
    }

    public final void dismiss() {
     // If another screen is on top, this screen is shown. Otherwise it posts empty messages,
     // refreshes the soft keys and puts the canvas back on the display.
     if (WinduMIDlet.instance.canvas.currentScreenType != opt) {
            WinduMIDlet.instance.canvas.showScreen(this);
        } else {
               WinduMIDlet.instance.commandBar.showMessageOfType("", this.opt);
              WinduMIDlet.instance.commandBar.postMessage(103, "", 2);
        this.onKey(this.opt);
        WinduMIDlet.instance.setScreen(WinduMIDlet.instance.canvas);
              
           }
    }

    public final void handleSelection(ListItem item) {
        if (item instanceof CommandButton) {
            if (((CommandButton) item).state == 3) {
                // action code is "<title>http:<url>"
                String action = ((CommandButton) item).actionCode;
                // Splits at the first "http:": for "Abchttp:/x" the title is "Abc" and the URL is
                // "http:/x". Text without "http:" makes indexOf return -1, and substring then
                // throws StringIndexOutOfBoundsException.
                WinduMIDlet.instance.openUrl(action.substring(0, action.indexOf("http:")), action.substring(action.indexOf("http:")), 0);
            } else if (((CommandButton) item).state == 1) {
                if (this.savedPosition == null) {
                    this.savedPosition = new int[2];
                }

                // savedOffset and savedPosition[0] both get the selected index.
                this.savedPosition[0] = (this.savedOffset = super.view.selected);
                this.savedPosition[1] = super.view.scrollOffset;
            }
        } else if (item instanceof MenuItem) {
            // MenuItems follow the same rules but read the text from description instead of
            // actionCode.
            if (((MenuItem) item).state == 3) {
                String description = ((MenuItem) item).description;
                WinduMIDlet.instance.openUrl(description.substring(0, description.indexOf("http:")), description.substring(description.indexOf("http:")), 0);
            } else if (((MenuItem) item).state == 1) {
                if (this.savedPosition == null) {
                    this.savedPosition = new int[2];
                }

                this.savedPosition[0] = (this.savedOffset = super.view.selected);
                this.savedPosition[1] = super.view.scrollOffset;
            }
        }

        // This is not an else branch, so it is checked after the item checks above.
        if (item instanceof KeywordInputField) {
            String keyword;
            if ((keyword = ((KeywordInputField) item).text) != null && keyword.length() > 0) {
                this.searchKeyword = RecordStorage.toHex(keyword);
                // Always asks for page 1.
                this.startSearchRequest("http://books.example/api/search.j?key=" + this.searchKeyword + "&page=" + 1, 1, true);
            } else {
                // A null or empty keyword shows a prompt dialog with one confirm button instead of
                // searching.
                String[][] buttons = new String[][]{{"确定", "BNOK"}};
                (new MessageDialog(this, "提示", "/bypic/prompt.png", "请输入关键字！", buttons, false)).dismiss();
            }
        }

    }

 private boolean startSearchRequest(String respUrl, int mode, boolean showProgress) {
        DownloadTask client = null;

        try {
            // Every request gets RecordStorage.settings[3] appended as the byid parameter. The
            // task is tagged with the kind of the screen currently shown.
            client = new DownloadTask(respUrl + "&byid=" + RecordStorage.settings[3], this, 1, true);
            this.pendingRequest = client;
            this.requesting = true;
            client.setMode(WinduMIDlet.instance.canvas.currentScreen().getKind());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Queues the task and tells TaskQueue to start its next one; the reply arrives through
        // render. The method returns true in every case.
        TaskQueue.enqueue(client);
        TaskQueue.startNext();

        return true;
    }

    private void finishRequest(DownloadTask respUrl) {
        // The flag is cleared even for a null task. A non-null task is taken off the queue and
        // cancelled, and then the queue moves on.
        this.requesting = false;

        if (respUrl != null) {
            TaskQueue.remove(respUrl);
            respUrl.cancel();
            TaskQueue.startNext();
        }

    }

    public final void render(DownloadTask task, int status, int type) {
        // Finishing first clears requesting and frees the queue, whatever the outcome.
        this.finishRequest(task);
        // Any nonzero status counts as a network failure; the dialog appends the task's
        // errorMessage to the fixed text.
        if (status != 0) {
            String[][] buttons = new String[][]{{"确定", "BNOK"}};
            (new MessageDialog(this, "提示", "/bypic/warning.png", "连网失败，请稍后重试。" + task.errorMessage, buttons, false)).dismiss();
        } else {
            int count;
            JsonObject result;
            // For type 1 the top-level count decides between a result list and a "no results"
            // dialog. Type 2 opens a list screen in mode 3 with no keyword.
            if (type == 1) {
                // The text taken with takeMimeType is parsed here and also passed whole to
                // BookListScreen.
                String body = task.takeMimeType();
                count = 0;
                JsonParser parser = new JsonParser(body);

                try {
                    result = parser.parse().getConfig();
                    count = result.getInt("count");
                } catch (Exception e) {
                    // an unreadable response counts as no results
                }

                // A count of 0, a missing count or unparsable JSON all lead to the "no results"
                // dialog.
                if (count != 0) {
                    BookListScreen resultScreen;
                    (resultScreen = new BookListScreen(2, body, this.searchKeyword)).setEnabled(true);
                   WinduMIDlet.instance.canvas.showScreen(resultScreen);
                } else {
                    String[][] buttons = new String[][]{{"确定", "BNOK"}};
                    (new MessageDialog(this, "提示", "/bypic/prompt.png", "没有搜索到你想要的结果，请重新输入关键字。", buttons, false)).dismiss();
                }
            } else if (type == 2) {
                BookListScreen listScreen;
                (listScreen = new BookListScreen(3, task.takeMimeType(), null)).setEnabled(true);
               WinduMIDlet.instance.canvas.showScreen(listScreen);
            }
        }

    }

    public final String[] getOptions2() {
        return null;
    }

    public final byte getKind2() {
        return this.opt;
    }

    public final String getTitle2() {
        return "";
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == 4) {
            // Command type 4 (OK) keeps the text box contents in lastInput. Type 3 (CANCEL) writes
            // lastInput back into the text box. Both dismiss the canvas.
            this.lastInput = this.textBox.getString();
            WinduMIDlet.instance.canvas.dismiss();
       } else if (command.getCommandType() == 3) {
            this.textBox.setString(this.lastInput);
            WinduMIDlet.instance.canvas.dismiss();
        }

    }

    public final void reset() {
        // Removes this screen's id from the canvas.
        WinduMIDlet.instance.canvas.removeScreen(this.opt);
    }

    public final void setActive(boolean active) {
    }

    public final void setView(ScrollList list) {
        // Sets spacing, padding and the listener on the new list before reading the resource.
        super.view = list;
        super.view.clear();
        super.view.color = 12697792;
        super.view.itemGap = 8;
        super.view.lineSpacing = 0;
        super.view.imageLeftPadding = 3;
        this.font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
        super.view.listener = this;
        String json = (new ResourceArchive("newgridset.rul")).getString(0);
        JsonParser parser = new JsonParser(json);

        try {
            JsonObject webSearch = parser.parse().getConfig().getObject("websearch");
            EntryList hotWords = webSearch.getArray("hotwords");
            EntryList recommend = webSearch.getArray("recommend");
            // hot words are stored as title/description pairs
            this.hotWordKeys = new String[hotWords.count / 2];
            this.hotWordValues = new String[hotWords.count / 2];
            this.hotWordItems = new MenuItem[hotWords.count / 2];
            // Entry 2i is the title and entry 2i+1 the description. With 7 entries there are 3
            // items, and the seventh entry is dropped.
            for (int i = 0; i < this.hotWordKeys.length; ++i) {
                this.hotWordKeys[i] = hotWords.getEntryName(i << 1);
                this.hotWordValues[i] = hotWords.getEntryName((i << 1) + 1);
                this.hotWordItems[i] = new MenuItem(this.hotWordKeys[i], this.hotWordValues[i], this.font, 5723991, 12939533);
                this.hotWordItems[i].parent = this;
            }

            // the first recommend entry is the section header, the rest are pairs
            int entryCount = recommend.count - 1;
            // Example: 5 recommend entries give a header plus 4 strings, which make 2 items.
            this.recommendKeys = new String[entryCount / 2];
            this.recommendValues = new String[entryCount / 2];
            this.recommendItems = new MenuItem[entryCount / 2];
            String header = recommend.getEntryName(0);
            int headerWidth = this.font.stringWidth(header);
            // The label is given the header's pixel width plus 10.
            this.headerLabel = new TextLabel(header, 37581, this.font, headerWidth + 10, 0);
            String[] entries = new String[entryCount];

            // Copies entries 1 to count - 1 into a zero-based array, so the pairing works as it
            // does for hot words.
            for (int i = 1; i < recommend.count; ++i) {
                entries[i - 1] = recommend.getEntryName(i);
            }

            for (int i = 0; i < this.recommendKeys.length; ++i) {
                this.recommendKeys[i] = entries[i << 1];
                this.recommendValues[i] = entries[(i << 1) + 1];
                this.recommendItems[i] = new MenuItem(this.recommendKeys[i], this.recommendValues[i], this.font, 5723991, 12939533);
                this.recommendItems[i].parent = this;
            }

            this.searchButton = new KeywordInputField("搜索");
            this.searchButton.host = this;
            this.divider = new EmptyWidget(240, 15);
            // The call order sets the page order: keyword field, divider, hot words, the same
            // divider object again, header, recommended items. finishLayout comes after the last
            // group.
            super.view.layoutGroup(new KeywordInputField[]{this.searchButton}, 0);
            super.view.layoutGroup(new EmptyWidget[]{this.divider}, 1);
            super.view.layoutGroup(this.hotWordItems, 0);
            super.view.layoutGroup(new EmptyWidget[]{this.divider}, 1);
            super.view.layoutGroup(new TextLabel[]{this.headerLabel}, 1);
            super.view.layoutGroup(this.recommendItems, 0);
            super.view.finishLayout();
          } catch (Exception e) {
            // A parse or layout failure is only logged, which leaves whatever was laid out before
            // it.
            e.printStackTrace();
        }

        // The scroll offset is restored before the selection.
        if (this.savedPosition != null) {
            super.view.setScrollOffset(this.savedPosition[1]);
            super.view.setSelected(this.savedPosition[0]);
        }

    }

    public final Navigable getSelection() {
        return null;
    }

}
