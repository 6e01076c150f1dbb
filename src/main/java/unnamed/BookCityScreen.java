/*
 * Builds a scrolling book-city page from a JSON config read out of the resource archive
 * "newgridset.rul". The page holds a row of recommendation buttons, three image buttons, three
 * channel tab buttons and two headed lists of menu entries. setView fills the per-screen arrays
 * and then adds them to the ScrollList in a fixed order; release drops them again, and show calls
 * release and forgets any saved position. Selections arrive through handleSelection, which either
 * opens the entry's URL or saves the list's selected index and scroll offset so the next setView
 * can restore them. onCommand edits the shared favorites store, but only for commands whose type
 * byte equals this screen's id.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 书城屏幕
 * 
 * 显示书籍分类和推荐内容
 */
public final class BookCityScreen extends BaseScreen implements ItemListener {
      /**
       * Spacer widgets, 5 pixels high (gapSmall) and 15 pixels high (gapLarge), created once in
       * setView with the width held in posX at that moment and reused between rows.
       */
      private EmptyWidget gapSmall;
      private EmptyWidget gapLarge;

      /**
       * Two rows of menu entries: index 0 is the first content section and index 1 is the second,
       * each with one MenuItem per name/url pair.
       */
      private MenuItem[][] bookLists;
      private TextLabel[] headers;
      private String[] titles;
      /**
       * Parallel to titles: urls[k] is the entry that follows titles[k] in the recommend array,
       * and it becomes the action code of recommendButtons[k].
       */
      private String[] urls;
      private String[] firstSectionNames;
      private String[] firstSectionUrls;
      private String[] secondSectionNames;
      private String[] secondSectionUrls;
      /**
       * One name per channel entry; the first three become the action codes of the tab buttons, so
       * fewer than three channels makes the second try block in setView throw and print.
       */
      private String[] channelNames;
      private Image[] icons;
      private ImageItem[] iconButtons;
      private CommandButton[] tabButtons;
      private CommandButton[] recommendButtons;
      
      private Font font;
      /**
       * Last width and height given to setSize; posX is also the width used when the spacer
       * widgets are first created.
       */
      private int posX;
      private int posY;
      /**
       * Gets its low four bits set only once the whole config has been parsed without an
       * exception.
       */
      private int flags;
      /**
       * Index into titles used by onCommand: above 0 searches the history part of the favorites, 0
       * searches the local part, and -1 means nothing is selected.
       */
      private int selectedIndex = -1;
      /**
       * Copy of the list's selected index, written together with savedPosition[0].
       */
      private int savedX;

      /**
       * Id drawn from the canvas when the screen is created; it is returned by getKind and
       * compared with the canvas's current screen type and with command type bytes.
       */
      private byte typeId = WinduMIDlet.instance.canvas.nextId();
      /**
       * Saved list state: [0] is the selected index and [1] is the scroll offset; null means
       * setView starts from the top.
       */
      private int[] savedPosition;

      /**
       * Releases the view and all widgets first, so the next setView rebuilds everything from the
       * config, then discards the saved position.
       */
      public final void show() {
            release();

            if (savedPosition != null) {
                  savedPosition = null;
            }
      }

      public final boolean handlePaint(TranslatedGraphics g) {
            return true;
      }

      public final Navigable getSelection() {
            return null;
      }

      public final String getTitle() {
            return "Favorite";
      }

      public final byte getKind() {
            return this.typeId;
      }

      public final String[] getOptions() {
            return null;
      }

      /**
       * handleKey, onFirePressed and onFireReleased forward to the view, so setView must have run
       * before any key arrives.
       */
      public final boolean handleKey(int keyCode) {
            return this.view.isSelected(keyCode);
      }

      public final void setActive(boolean active) {
      }

      public final boolean onFirePressed(int key) {
            return this.view.hasItem(key);
      }

      public final boolean onFireReleased(int key) {
            return this.view.isEnabled(key);
      }

      /**
       * Nulls each array element and then the array itself, and finally calls System.gc to ask for
       * the images and widgets to be reclaimed. Because the arrays end up null, a later setView
       * allocates and fills them again.
       */
      public final void release() {
            if (this.view != null) {
                  this.view = null;
            }
            this.titles = null;
            if (this.icons != null) {
                  for (int i = 0; i < this.icons.length; i++) {
                        this.icons[i] = null;
                  }
                  this.icons = null;
            }
            if (this.tabButtons != null) {
                  for (int i = 0; i < this.tabButtons.length; i++) {
                        this.tabButtons[i] = null;
                  }
                  this.tabButtons = null;
            }
            if (this.iconButtons != null) {
                  for (int i = 0; i < this.iconButtons.length; i++) {
                        this.iconButtons[i] = null;
                  }
                  this.iconButtons = null;
            }
            if (this.headers != null) {
                  for (int i = 0; i < this.headers.length; i++) {
                        this.headers[i] = null;
                  }
                  this.headers = null;
            }
            if (this.bookLists != null) {
                  for (int j = 0; j < this.bookLists.length; j++) {
                        for (int i = 0; i < this.bookLists[j].length; i++) {
                              this.bookLists[j][i] = null;
                        }
                  }
                  this.bookLists = null;
            }
            if (this.gapSmall != null) {
                  this.gapSmall = null;
            }
            this.firstSectionNames = null;
            this.firstSectionUrls = null;
            this.secondSectionNames = null;
            this.secondSectionUrls = null;
            this.font = null;
            System.gc();
      }

      /**
       * Acts only when the given byte equals the canvas's current screen type. It then rebinds the
       * soft-key bar: it detaches this screen, looks up the entry for typeId and refreshes the
       * labels. dismiss calls this method with typeId.
       */
      public final void onKey(byte keyCode) {
            if (keyCode != WinduMIDlet.instance.canvas.currentScreenType) {
                  return;
            }
            WinduMIDlet.instance.softKeyBar.detach(this);
            WinduMIDlet.instance.softKeyBar.getCurrentEntry(this, typeId);
            WinduMIDlet.instance.softKeyBar.updateLabels(this);
      }

      /**
       * Unregisters the screen stored under typeId from the canvas.
       */
      public final void reset() {
            WinduMIDlet.instance.canvas.removeScreen(this.typeId);
      }

      /**
       * Ignores the argument: it always asks the view to take focus and returns the view's answer.
       */
      public final boolean setEnabled(boolean enabled) {
            return this.view.setFocused(true);
      }

      public final void setView(ScrollList scrollList) {
            // Fixed sizes: three icons, image buttons and tabs, two headers and two lists. They
            // are allocated only when missing, so repeated calls reuse the same arrays. The font
            // comes from the current theme index.
            if (this.icons == null) {
                  this.icons = new Image[3];
            }
            if (this.iconButtons == null) {
                  this.iconButtons = new ImageItem[3];
            }
            if (this.tabButtons == null) {
                  this.tabButtons = new CommandButton[3];
            }
            if (this.headers == null) {
                  this.headers = new TextLabel[2];
            }
            if (this.bookLists == null) {
                  this.bookLists = new MenuItem[2][];
            }
            if (this.font == null) {
                  this.font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
            }

            this.view = scrollList;
            // Clears the list before restyling and refilling it, so calling setView again does not
            // duplicate rows.
            this.view.clear();
            this.view.color = 12697792;
            this.view.itemGap = 8;
            this.view.lineSpacing = 0;
            this.view.imageLeftPadding = 3;
            this.view.listener = this;
            try {
                  String content;
                  ResourceArchive archive;
                  JsonParser parser;
                  JsonObject root;
                  JsonObject bookCity;
                  EntryList recommendArray;
                  EntryList channelArray;
                  EntryList contentArray;
                  // Path through the config: root object, then the "bookcity" object, then its
                  // arrays "recommend", "channel" and "content". Any exception here is printed,
                  // and layout continues with whatever was filled before it.
                  archive = new ResourceArchive("newgridset.rul");
                  content = archive.getString(0);
                  parser = new JsonParser(content);
                  root = parser.parse().getConfig();
                  bookCity = root.getObject("bookcity");
                  recommendArray = bookCity.getArray("recommend");
                  channelArray = bookCity.getArray("channel");
                  contentArray = bookCity.getArray("content");
                  // The recommend array alternates title and url. For example, a count of 7 gives
                  // 3 pairs (entries 0/1, 2/3 and 4/5), and the odd last entry is ignored.
                  this.titles = new String[recommendArray.count / 2];
                  this.urls = new String[recommendArray.count / 2];
                  this.recommendButtons = new CommandButton[recommendArray.count / 2];
                  for (int k = 0; k < this.titles.length; k++) {
                        this.titles[k] = recommendArray.getEntryName(k << 1);
                        this.urls[k] = recommendArray.getEntryName((k << 1) + 1);
                        // The second argument grows by 56 per button (0, 56, 112 and so on), the
                        // same spacing the three tab buttons use.
                        this.recommendButtons[k] = new CommandButton(this.titles[k], 0 + k * 56, 56, 17, 6, this.urls[k]);
                        this.recommendButtons[k].listener = this;
                  }
                  this.channelNames = new String[channelArray.count];
                  for (int k = 0; k < channelArray.count; k++) {
                        this.channelNames[k] = channelArray.getEntryName(k);
                  }
                  // The recommend variable is reused for the first content child. Entry 0 of that
                  // child is the section heading, and the rest are name/url pairs. A count of 5
                  // gives the heading plus (5-1)/2 = 2 menu items.
                  recommendArray = contentArray.getEntryChild(0);
                  // The header label is made 10 pixels wider than its heading text in the theme
                  // font.
                  int k = this.font.stringWidth(recommendArray.getEntryName(0));
                  this.headers[0] = new TextLabel(recommendArray.getEntryName(0), 37581, this.font, k + 10, 0);
                  this.firstSectionNames = new String[(recommendArray.count - 1) / 2];
                  this.firstSectionUrls = new String[(recommendArray.count - 1) / 2];
                  this.bookLists[0] = new MenuItem[(recommendArray.count - 1) / 2];
                  // Copies the entries after the heading into ids, so each pair starts at an even
                  // index (k<<1 and (k<<1)+1).
                  String[] ids = new String[recommendArray.count - 1];
                  for (k = 1; k < recommendArray.count; k++) {
                        ids[k - 1] = recommendArray.getEntryName(k);
                  }
                  for (k = 0; k < this.firstSectionNames.length; k++) {
                        this.firstSectionNames[k] = ids[k << 1];
                        this.firstSectionUrls[k] = ids[(k << 1) + 1];
                        this.bookLists[0][k] = new MenuItem(this.firstSectionNames[k], this.firstSectionUrls[k], this.font, 5723991, 12939533);
                        this.bookLists[0][k].parent = this;
                  }
                  // contentArray is replaced by its own second child, built the same way as the
                  // first section. The full content array is not used after this point.
                  contentArray = contentArray.getEntryChild(1);
                  k = this.font.stringWidth(contentArray.getEntryName(0));
                  this.headers[1] = new TextLabel(contentArray.getEntryName(0), 37581, this.font, k + 10, 0);
                  this.secondSectionNames = new String[(contentArray.count - 1) / 2];
                  this.secondSectionUrls = new String[(contentArray.count - 1) / 2];
                  this.bookLists[1] = new MenuItem[(contentArray.count - 1) / 2];
                  ids = new String[contentArray.count - 1];
                  for (k = 1; k < contentArray.count; k++) {
                        ids[k - 1] = contentArray.getEntryName(k);
                  }
                  for (k = 0; k < this.secondSectionNames.length; k++) {
                        this.secondSectionNames[k] = ids[k << 1];
                        this.secondSectionUrls[k] = ids[(k << 1) + 1];
                        this.bookLists[1][k] = new MenuItem(this.secondSectionNames[k], this.secondSectionUrls[k], this.font, 5723991, 12939533);
                        this.bookLists[1][k].parent = this;
                  }
                  this.flags |= 15;

            } catch (Exception e) {
                  e.printStackTrace();
            }
            try {
                  if (this.icons != null && this.iconButtons != null && this.tabButtons != null) {
                        this.icons[0] = Image.createImage("/bypic/xx.png");
                        this.iconButtons[0] = new ImageItem(this.icons[0], null);
                        this.iconButtons[0].setCallback(this);
                        this.icons[1] = Image.createImage("/bypic/za.png");
                        this.iconButtons[1] = new ImageItem(this.icons[1], null);
                        this.iconButtons[1].setCallback(this);
                        this.icons[2] = Image.createImage("/bypic/xi.png");
                        this.iconButtons[2] = new ImageItem(this.icons[2], null);
                        this.iconButtons[2].setCallback(this);
                        // The tab labels are fixed strings; each tab's action code is the channel
                        // name at the same index.
                        this.tabButtons[0] = new CommandButton("小说", 0, 56, 19, 5, this.channelNames[0]);
                        this.tabButtons[0].listener = this;
                        this.tabButtons[1] = new CommandButton("文摘", 56, 56, 19, 5, this.channelNames[1]);
                        this.tabButtons[1].listener = this;
                        this.tabButtons[2] = new CommandButton("写真", 112, 56, 19, 5, this.channelNames[2]);
                        this.tabButtons[2].listener = this;
                  }
            } catch (Exception e) {
                  e.printStackTrace();
            }
            // Created only once, so a later setSize does not change the spacers' width.
            if (this.gapLarge == null) {
                  this.gapLarge = new EmptyWidget(this.posX, 15);
            }
            if (this.gapSmall == null) {
                  this.gapSmall = new EmptyWidget(this.posX, 5);
            }
            // Layout order is: small gap, recommend row, small gap, image row, small gap, tab row,
            // large gap, first header and list, large gap, second header and list. The second
            // argument is 0 for the three button rows and 1 for the spacers, headers and lists.
            this.view.layoutGroup(new EmptyWidget[]{this.gapSmall}, 1);
            this.view.layoutGroup(this.recommendButtons, 0);
            this.view.layoutGroup(new EmptyWidget[]{this.gapSmall}, 1);
            this.view.layoutGroup(this.iconButtons, 0);
            this.view.layoutGroup(new EmptyWidget[]{this.gapSmall}, 1);
            this.view.layoutGroup(this.tabButtons, 0);
            this.view.layoutGroup(new EmptyWidget[]{this.gapLarge}, 1);
            this.view.layoutGroup(new TextLabel[]{this.headers[0]}, 1);
            this.view.layoutGroup(this.bookLists[0], 1);
            this.view.layoutGroup(new EmptyWidget[]{this.gapLarge}, 1);
            this.view.layoutGroup(new TextLabel[]{this.headers[1]}, 1);
            this.view.layoutGroup(this.bookLists[1], 1);
            this.view.finishLayout();
            // Restores the scroll offset before the selection, using the position saved by
            // handleSelection.
            if (this.savedPosition != null) {
                  this.view.setScrollOffset(this.savedPosition[1]);
                  this.view.setSelected(this.savedPosition[0]);
            }
      }

      public final void handleSelection(ListItem item) {
            CommandButton button;
            MenuItem menuItem;
            if ((item instanceof CommandButton)) {
                  if ((button = (CommandButton) item).state == 3) {
                        String url = button.actionCode;
                        WinduMIDlet.instance.openUrl(url.substring(0, url.indexOf("http:")), url.substring(url.indexOf("http:")), 0);
                  } else if (button.state == 1) {
                        if (this.savedPosition == null) {
                              this.savedPosition = new int[2];
                        }
                        this.savedPosition[0] = (this.savedX = this.view.selected);
                        this.savedPosition[1] = this.view.scrollOffset;
                  }
            } else if ((item instanceof MenuItem)) {
                  if ((menuItem = (MenuItem) item).state == 3) {
                        String url = menuItem.description;
                        WinduMIDlet.instance.openUrl(url.substring(0, url.indexOf("http:")), url.substring(url.indexOf("http:")), 0);
                  } else if (menuItem.state == 1) {
                        if (this.savedPosition == null) {
                              this.savedPosition = new int[2];
                        }
                        this.savedPosition[0] = (this.savedX = this.view.selected);
                        this.savedPosition[1] = this.view.scrollOffset;
                  }
            }
      }

      /**
       * If another screen is current, this screen is shown. If it is already current, the command
       * bar message for typeId is cleared, message 103 is posted, the soft keys are rebound
       * through onKey, and the canvas becomes the displayed screen.
       */
      public final void dismiss() {
            if (WinduMIDlet.instance.canvas.currentScreenType != this.typeId) {
                  WinduMIDlet.instance.canvas.showScreen(this);
            } else {
                  WinduMIDlet.instance.commandBar.showMessageOfType("", this.typeId);
                  WinduMIDlet.instance.commandBar.postMessage(103, "", 2);
                  onKey(typeId);
                  WinduMIDlet.instance.setScreen(WinduMIDlet.instance.canvas);
            }
      }

      /**
       * Stores the size even when no view exists yet; a view that is present is resized at once.
       */
      public final void setSize(int width, int height) {
            this.posX = width;
            this.posY = height;
            if (this.view != null) {
                  this.view.resize(this.posX, this.posY);
            }
      }

      public final String formatValue(boolean key, String value) {
            return null;
      }

      public final void hide() {
      }

      /**
       * Ignores commands whose type byte differs from typeId. Commands 52, 53 and 54 from the
       * shared dialog command table each edit WinduMIDlet.instance.settingsStore. In that store,
       * the first localCount keys and values are the local part and the rest are history.
       */
      public final void onCommand(Command cmd, byte visibility) {
            if (visibility == this.typeId) {
                  if (cmd == UiResources.dialogCommands[52]) {
                        // Removes the first key equal to the selected title. The history scan runs
                        // from the last key down to index localCount + 1, stops at the first match
                        // and saves the history.
                        if (this.selectedIndex > 0) {
                              FavoriteList list = WinduMIDlet.instance.settingsStore;
                              String url = this.titles[this.selectedIndex];
                              for (int i = list.keys.size() - 1; i > list.localCount; i--) {
                                    if (((String) list.keys.elementAt(i)).equals(url)) {
                                          list.keys.removeElementAt(i);
                                          list.values.removeElementAt(i);
                                          list.saveHistory();
                                          break;
                                    }
                              }
                        } else if (this.selectedIndex >= 0) {
                              FavoriteList list = WinduMIDlet.instance.settingsStore;
                              String url = this.titles[this.selectedIndex];
                              // The local scan runs upward through the first localCount keys.
                              // After a removal, localCount is decremented so it still marks where
                              // the local part ends.
                              for (int i = 0; i < list.localCount; i++) {
                                    if (((String) list.keys.elementAt(i)).equals(url)) {
                                          list.keys.removeElementAt(i);
                                          list.values.removeElementAt(i);
                                          list.localCount--;
                                          list.saveLocal();
                                          break;
                                    }
                              }
                        }
                  } else if (cmd == UiResources.dialogCommands[53]) {
                        FavoriteList list = WinduMIDlet.instance.settingsStore;

                        // Removes the local entries from the top down to index 1, so lower indices
                        // stay valid while removing. Index 0 is kept, which is why localCount
                        // becomes 1.
                        for (int i = list.localCount - 1; i > 0; i--) {
                              list.keys.removeElementAt(i);
                              list.values.removeElementAt(i);
                        }
                        list.localCount = 1;
                        list.saveLocal();
                        this.selectedIndex = -1;
                  } else if (cmd == UiResources.dialogCommands[54]) {
                        WinduMIDlet.instance.settingsStore.clearHistory();
                        this.selectedIndex = -1;
                  }
            }
      }

      /**
       * Paints nothing until setView has supplied a view.
       */
      public final void paint(TranslatedGraphics g, int width, boolean isOdd) {
            if (this.view != null) {
                  this.view.paintItem(g, width, isOdd);
            }
      }
}
