/*
 * Runs the main menu as a grid whose row 0 is a tab-like selection bar and whose row 1 is a
 * scrolling area hosting one of five lazily created sub-pages. hide builds the grid objects and
 * attaches the current sub-page's view, while release tears them down and saves the selected tab
 * and row. show persists those two indices to the "gselect" record that the constructor reads
 * back. Key events are split by the grid's selected row: in row 1 the current sub-page sees them
 * first. onKey rebuilds the soft-key option menus, and onCommand dispatches menu commands, passing
 * unknown ones to the sub-page.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public final class MainMenuScreen implements ItemListener, Host, Runnable {
   /**
    * Index 0 holds the selection bar's selected index and index 1 the grid's selected row. They
    * are stored as "tab\nrow" under "gselect".
    */
   int[] savedSelection = new int[]{0, 0};
   private int height;
   private int width;
   private int listTop;
   /**
    * Screen type id taken from the canvas. onKey and dismiss compare it with the canvas's current
    * screen type to tell whether this screen is the one showing.
    */
   public byte menuId = -1;
   /**
    * Cache of sub-pages by slot 0..4, each created on first use in switchSubPage and then kept.
    * Only the current slot is released or resized.
    */
   private BaseScreen[] subPages;
   private int currentPage;
   /**
    * This is the row that switchSubPage selects in the grid. handleSelection sets it to 1 after
    * any non-bar item is picked and to 0 after a tab change.
    */
   private int reloadFlag;
   private int lastKeyCode;
   private SelectionBar listModel;
   private ScrollList suggestGrid;
   ScrollList mainGrid;
   private OptionBar menuBar;
   private CommandMenu softKeyMenu;
   private CommandMenu helpMenu;
   private CommandMenu navMenu;
   /**
    * The primary set adds key 61, which holds the current sub-page's own selection menu. Keys 63,
    * 62 and 64 carry the soft-key, navigation and help menus.
    */
   private int[] primaryMenuKeys = new int[]{61, 63, 62, 64};
   private int[] secondaryMenuKeys = new int[]{63, 62, 64};
   /**
    * The two soft-key layouts differ only in their first command: 25 in layout A, 26 in layout B.
    */
   private int[] softKeyLayoutA = new int[]{25, 27, 28};
   private int[] softKeyLayoutB = new int[]{26, 27, 28};
   private int[] navKeys = new int[]{30, 31, 32, 33, 35};
   private int[] helpKeys = new int[]{36, 37, 38};
   /**
    * False while hide rebuilds the grid, so paint skips the half-built state.
    */
   private boolean ready;

   public MainMenuScreen() {
      this.menuId = WinduMIDlet.instance.canvas.nextId();
      String saved;
      // The record must hold two integers separated by a newline. A record without "\n", or with
      // non-numeric parts, makes substring or parseInt throw here.
      if((saved = RecordStorage.readRecord("gselect", 1)) != null) {
         this.savedSelection[0] = Integer.parseInt(saved.substring(0, saved.indexOf("\n")));
         this.savedSelection[1] = Integer.parseInt(saved.substring(saved.indexOf("\n") + 1));
      }

      this.reloadFlag = 0;
      if(this.navMenu == null) {
         this.navMenu = new CommandMenu(this.navKeys, 2);
      }

      if(this.helpMenu == null) {
         this.helpMenu = new CommandMenu(this.helpKeys, 2);
      }

   }

   private void switchSubPage(String key) {
      // On the first call the size comes from the MIDlet's screen width and bottomY when setSize
      // has not yet given positive values.
      if(this.subPages == null) {
         this.subPages = new BaseScreen[5];
         if(this.width <= 0 || this.height <= 0) {
            this.width = WinduMIDlet.instance.screenWidth;
            this.height = WinduMIDlet.instance.bottomY;
         }

         this.currentPage = 0;
      }

      // Only keys starting with "OS" change pages, and the longer prefix picks the slot; for
      // example "OSWBD..." selects slot 1 and creates a FileManager there once. An "OS" key
      // matching no branch keeps the current slot, and any other key only refocuses the grid.
      if(key.startsWith("OS")) {
         if(key.startsWith("OSWSK")) {
            this.currentPage = 0;
            if(this.subPages[this.currentPage] == null) {
               this.subPages[this.currentPage] = new BookshelfScreen();
            }
         } else if(key.startsWith("OSWBD")) {
            this.currentPage = 1;
            if(this.subPages[this.currentPage] == null) {
               this.subPages[this.currentPage] = new FileManager(this, null, 1, 6);
            }
         } else if(key.startsWith("OSWSS")) {
            this.currentPage = 2;
            if(this.subPages[this.currentPage] == null) {
               this.subPages[this.currentPage] = new BookCityScreen();
            }
         } else if(key.startsWith("OSWWW")) {
            this.currentPage = 3;
            if(this.subPages[this.currentPage] == null) {
               this.subPages[this.currentPage] = new SearchChannelScreen();
            }
         } else if(key.startsWith("OSWSC")) {
            this.currentPage = 4;
            if(this.subPages[this.currentPage] == null) {
               this.subPages[this.currentPage] = new ChannelSelectScreen();
            }
         }

         // The sub-page gets the height left below the selection bar (listTop).
         this.subPages[this.currentPage].setSize(this.width, this.height - this.listTop);
      }

      this.mainGrid.setFocused(true);
      this.mainGrid.setSelected(this.reloadFlag);
   }

   void refreshLayout() {
      // Row 0 is the selection bar and row 1 the suggestion grid hosting the sub-page. This order
      // defines the row indices the key handlers test.
      this.mainGrid.layoutGroup(new SelectionBar[]{this.listModel}, 0);
      this.mainGrid.layoutGroup(new ScrollList[]{this.suggestGrid}, 0);
      this.mainGrid.finishLayout();
      this.mainGrid.setFocused(true);
      // The saved row is restored only when it is non-negative.
      if(this.savedSelection[1] >= 0) {
         this.mainGrid.setSelected(this.savedSelection[1]);
      }

   }

   public final void show() {
      // release saves the indices and drops the grid before the cached sub-pages are shown; the
      // indices are then persisted.
      this.release();

      for(int i = 0; i < this.subPages.length; ++i) {
         if(this.subPages[i] != null) {
            this.subPages[i].show();
         }
      }

      RecordStorage.writeRecord("gselect", this.savedSelection[0] + "\n" + this.savedSelection[1], 1);
   }

   public final String[] getOptions() {
      return null;
   }

   public final String getTitle() {
      return "主选单";
   }

   public final byte getKind() {
      return this.menuId;
   }

   public final String formatValue(boolean flag, String value) {
      return null;
   }

   public final boolean handleKey(int keyCode) {
      return this.mainGrid.isSelected(keyCode);
   }

   public final boolean onFirePressed(int keyCode) {
      // The two soft-key codes go to the command bar (left / right soft key) and never reach the sub page.
      if(keyCode == WinduMIDlet.instance.leftSoftKey) {
         WinduMIDlet.instance.commandBar.onLeftSoftKey();
         return true;
      } else if(keyCode == WinduMIDlet.instance.rightSoftKey) {
         WinduMIDlet.instance.commandBar.onRightSoftKey();
         return true;
      } else {
         ScrollList grid;
         // In row 1 focus is on the sub-page, so it gets the key first. GAME_A is swallowed here
         // so that its release can move focus back in onFireReleased.
         if((grid = this.mainGrid).selected != 0) {
            if(this.subPages[this.currentPage].onFirePressed(keyCode)) {
               return true;
            }

            if(WinduMIDlet.instance.canvas.getKeyCode(Canvas.GAME_A) == keyCode) {
               return true;
            }
         }

         // In row 0, or when the sub-page ignored the key, the grid decides whether the key is
         // consumed.
         return this.mainGrid.hasItem(keyCode);
      }
   }

   public final boolean onFireReleased(int keyCode) {
      // Soft-key releases are always consumed, because onFirePressed already acted on the press.
      if(keyCode != WinduMIDlet.instance.leftSoftKey && keyCode != WinduMIDlet.instance.rightSoftKey) {
         ScrollList grid;
         if((grid = this.mainGrid).selected != 0) {
            if(this.subPages[this.currentPage].onFireReleased(keyCode)) {
               return true;
            }

            // GAME_A released in row 1 moves focus back to the selection bar row.
            if(WinduMIDlet.instance.canvas.getKeyCode(Canvas.GAME_A) == keyCode) {
               this.mainGrid.setSelected(0);
               this.mainGrid.getItem(0).setFocused(true);
               return true;
            }
         } else if(WinduMIDlet.instance.canvas.getKeyCode(Canvas.FIRE) == keyCode) {
            // FIRE released in row 0 moves focus into the sub-page row and passes the same release
            // on to the sub-page.
            this.mainGrid.setSelected(1);
            this.mainGrid.getItem(1).setFocused(true);
            if(this.subPages[this.currentPage].onFireReleased(keyCode)) {
               return true;
            }
         }

         // Number keys act as shortcuts. 51 (KEY_NUM3) runs command 31, which closes the command
         // bar and schedules the help overlay if there is one; 48 (KEY_NUM0) runs 28, the bottom
         // toggle; 55 (KEY_NUM7) runs 27, the info screen.
         if(keyCode == 51) {
            this.onCommand(UiResources.commands[31], this.menuId);
            return true;
         } else if(keyCode == 48) {
            this.onCommand(UiResources.commands[28], this.menuId);
            return true;
         } else if(keyCode == 55) {
            this.onCommand(UiResources.commands[27], this.menuId);
            return true;
         } else {
            return this.mainGrid.isEnabled(keyCode);
         }
      } else {
         return true;
      }
   }

   public final void release() {
      if(this.subPages != null) {
         // Only the current sub-page is released; the other cached pages keep their state.
         this.subPages[this.currentPage].release();
      }

      if(this.listModel != null) {
         SelectionBar bar;
         this.savedSelection[0] = (bar = this.listModel).selectedIndex;
      }

      if(this.mainGrid != null) {
         ScrollList grid;
         this.savedSelection[1] = (grid = this.mainGrid).selected;
      }

      // Nulling the grid objects makes the next hide rebuild them. savedSelection is filled first
      // so that the rebuild can restore the tab and row.
      this.suggestGrid = null;
      this.mainGrid = null;
      this.listModel = null;
   }

   public final void paint(TranslatedGraphics graphics, int offset, boolean selected) {
      if(this.mainGrid != null && this.ready) {
         this.mainGrid.paintItem(graphics, offset, selected);
      }

   }

   public final void setSize(int width, int height) {
      this.height = height;
      this.width = width;
      if(this.suggestGrid != null) {
         SelectionBar bar;
         // The selection bar's height is taken off for the suggestion grid and the sub-page, while
         // the main grid gets the full height.
         this.suggestGrid.setSize(this.width, this.height - (bar = this.listModel).height);
      }

      if(this.subPages != null) {
         SelectionBar bar;
         this.subPages[this.currentPage].setSize(this.width, this.height - (bar = this.listModel).height);
      }

      if(this.mainGrid != null) {
         this.mainGrid.setSize(this.width, this.height);
         this.mainGrid.layout();
         WinduMIDlet.instance.canvas.repaintNow();
      }

   }

   public final void hide() {
      this.ready = false;
      if(this.mainGrid == null) {
         this.mainGrid = new ScrollList(this, "Grid");
         this.mainGrid.color = 12697792;
         this.mainGrid.setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
         this.mainGrid.lineSpacing = 0;
         this.mainGrid.listener = this;
      }

      if(this.listModel == null) {
         this.listModel = new SelectionBar();
         int index = this.savedSelection[0];
         // A saved tab index outside 0..4 is ignored and the bar keeps its default.
         if(index >= 0 && index <= 4) {
            this.listModel.selectedIndex = index;
         }

         this.listModel.listener = this;
         // listTop records the bar's height so that sub-pages are sized below it.
         this.listTop = this.listModel.height;
      }

      if(this.suggestGrid == null) {
         this.suggestGrid = new ScrollList(this, "sugGrid");
         this.suggestGrid.color = 12697792;
         this.suggestGrid.setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY - this.listTop);
      }

      // With no page yet, the bar's current label picks the page, so the restored tab index
      // decides which page is shown first.
      if(this.subPages == null || this.subPages[this.currentPage] == null) {
         this.switchSubPage(this.listModel.getLabel2());
      }

      this.subPages[this.currentPage].hide();
      // The page draws into the suggestion grid, which refreshLayout then places in row 1.
      this.subPages[this.currentPage].setView(this.suggestGrid);
      this.refreshLayout();
      this.ready = true;
      // Soft-key menus are rebuilt now that the page exists, because the primary menu depends on
      // it.
      this.onKey(this.menuId);
   }

   public final void onKey(byte screenType) {
      // Does nothing unless this screen is the canvas's current screen.
      if(screenType == WinduMIDlet.instance.canvas.currentScreenType) {
         WinduMIDlet.instance.commandBar.clearIfCurrent(this);
         WinduMIDlet.instance.commandBar.setSoftKeyActions(66, 65, this);
         // Layout B is chosen only when a stored current url longer than one char exists and
         // settings[3] has at least four chars; onCommand tests the same condition for
         // commands[38].
         if(RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
            if(this.softKeyMenu == null) {
               this.softKeyMenu = new CommandMenu(this.softKeyLayoutB, 2);
            } else {
               // The old menu's items are cleared before a fresh menu replaces it.
               this.softKeyMenu.clearItems();
               this.softKeyMenu = new CommandMenu(this.softKeyLayoutB, 2);
            }
         } else if(this.softKeyMenu == null) {
            this.softKeyMenu = new CommandMenu(this.softKeyLayoutA, 2);
         } else {
            this.softKeyMenu.clearItems();
            this.softKeyMenu = new CommandMenu(this.softKeyLayoutA, 2);
         }

         if(this.subPages != null && this.subPages[this.currentPage] != null) {
            // Only slots 0 and 1 can add their own selection menu under key 61, and only when they
            // return one.
            if(this.currentPage < 2 && this.subPages[this.currentPage].getSelection() != null) {
               if(this.menuBar == null) {
                  this.menuBar = new OptionBar(this.primaryMenuKeys, 1);
               } else {
                  this.menuBar.clearItems();
                  this.menuBar = new OptionBar(this.primaryMenuKeys, 1);
               }

               this.menuBar.setChild(61, this.subPages[this.currentPage].getSelection());
            } else if(this.menuBar == null) {
               this.menuBar = new OptionBar(this.secondaryMenuKeys, 1);
            } else {
               this.menuBar.clearItems();
               this.menuBar = new OptionBar(this.secondaryMenuKeys, 1);
            }

            this.menuBar.setChild(63, this.softKeyMenu);
            this.menuBar.setChild(62, this.navMenu);
            this.menuBar.setChild(64, this.helpMenu);
         }

         // setMenu is called even when no sub-page exists; menuBar is then the last one built, or
         // still null.
         WinduMIDlet.instance.commandBar.setMenu(this.menuBar);
      }
   }

   public final void onCommand(Command command, byte kind) {
      // Commands are compared by identity with the shared UiResources.commands entries, not by
      // label.
      if(command == UiResources.commands[37]) {
         WinduMIDlet.instance.commandBar.onLeftSoftKey();
         (new FeedbackScreen(WinduMIDlet.instance.canvas.currentScreen())).dismiss();
      } else if(command == UiResources.commands[38]) {
         // When the stored-url condition holds, a login screen opens in mode 5 instead of exiting.
         // Otherwise the current tab and row are written before exitApp.
         if(RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
            (new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 5, true)).dismiss();
         } else {
            SelectionBar bar;
            RecordStorage.writeRecord("gselect", (bar = this.listModel).selectedIndex + "\n" + this.savedSelection[1], 1);
            WinduMIDlet.instance.exitApp();
         }
      } else if(command == UiResources.commands[66]) {
         // Replays a RIGHT press and release against the selection bar. When focus is in row 1,
         // focus first moves to row 0 so the key reaches the bar instead of the sub-page.
         this.lastKeyCode = WinduMIDlet.instance.canvas.getKeyCode(Canvas.RIGHT);
         if(this.mainGrid == null) {
            return;
         }

         ScrollList grid;
         if((grid = this.mainGrid).selected == 0) {
            this.onFirePressed(this.lastKeyCode);
            this.onFireReleased(this.lastKeyCode);
         } else {
            this.mainGrid.getItem(0).setFocused(true);
            this.mainGrid.getItem(1).setFocused(false);
            this.mainGrid.setSelected(0);
            this.onFirePressed(this.lastKeyCode);
            this.onFireReleased(this.lastKeyCode);
         }
      } else if(command == UiResources.commands[25]) {
         WinduMIDlet.instance.commandBar.onLeftSoftKey();
         (new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, true)).dismiss();
      } else if(command == UiResources.commands[26]) {
         WinduMIDlet.instance.commandBar.onLeftSoftKey();
         if(this.currentPage == 8) {
            this.subPages[this.currentPage].onCommand(UiResources.dialogCommands[54], this.subPages[this.currentPage].getKind());
         } else {
            WinduMIDlet.instance.settingsStore.clearHistory();
         }

         (new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 3, true)).dismiss();
      } else if(command == UiResources.commands[27]) {
         WinduMIDlet.instance.commandBar.close();
         WinduMIDlet.instance.showInfoScreen();
      } else if(command == UiResources.commands[30]) {
         WinduMIDlet.instance.commandBar.onLeftSoftKey();
         WinduMIDlet.instance.showMainMenu();
      } else if(command == UiResources.commands[31]) {
         WinduMIDlet.instance.commandBar.close();
         if(WinduMIDlet.instance.helpOverlay != null) {
            WinduMIDlet.instance.helpOverlay.schedule();
         }

      } else if(command == UiResources.commands[32]) {
         WinduMIDlet.instance.commandBar.onLeftSoftKey();
         WinduMIDlet.instance.commandBar.clearIfCurrent(this);
         WinduMIDlet.instance.fileStore.updateState();
      } else if(command == UiResources.commands[36]) {
         WinduMIDlet.instance.commandBar.onLeftSoftKey();
         WinduMIDlet.instance.showHelpScreen();
      } else if(command == UiResources.commands[33]) {
         WinduMIDlet.instance.commandBar.onLeftSoftKey();
         this.dismiss();
         // After this screen is shown, a star key press (42, KEY_STAR) is fed to the canvas;
         // commands[35] feeds the pound key (35) the same way.
         WinduMIDlet.instance.canvas.keyPressed(42);
      } else if(command == UiResources.commands[35]) {
         WinduMIDlet.instance.commandBar.onLeftSoftKey();
         WinduMIDlet.instance.canvas.keyPressed(35);
      } else if(command == UiResources.commands[28]) {
         WinduMIDlet.instance.toggleBottom();
         // toggleBottom changes bottomY, so the screen is resized to the new usable height.
         this.setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
      } else {
         // Other commands go to the current sub-page and are ignored when there is none.
         if(this.subPages == null) {
            return;
         }

         this.subPages[this.currentPage].onCommand(command, kind);
      }

   }

   public final void run() {
   }

   public final void reset() {
   }

   public final boolean setEnabled(boolean enabled) {
      return false;
   }

   public final void setActive(boolean active) {
   }

   public final void handleSelection(ListItem item) {
      // Picking a tab resets the saved row, switches the page and rebuilds through hide. The
      // previous page is released only when the slot changed, and System.gc is then requested to
      // reclaim its memory.
      if(item instanceof SelectionBar) {
         String key = item.getLabel2();
         this.savedSelection[1] = 0;
         int previousPage = this.currentPage;
         this.switchSubPage(key);
         this.hide();
         if(this.subPages[this.currentPage] != null) {
            if(previousPage != this.currentPage && this.subPages[previousPage] != null) {
               this.subPages[previousPage].release();
            }

            System.gc();
         }

         this.reloadFlag = 0;
      } else {
         // Any other item marks that the next switchSubPage should select row 1.
         this.reloadFlag = 1;
      }
   }

   public final boolean handlePaint(TranslatedGraphics graphics) {
      // Paints the grid at a fixed offset of 60 and then the command bar background over it, and
      // always reports the paint as handled.
      this.paint(graphics, 60, true);
      WinduMIDlet.instance.commandBar.paintBackground(graphics);
      return true;
   }

   public final void dismiss() {
      // When another screen is current, the canvas switches to this one. Otherwise the command bar
      // message is cleared, the menus are rebuilt and the canvas is set as the display.
      if(WinduMIDlet.instance.canvas.currentScreenType != this.menuId) {
         WinduMIDlet.instance.canvas.showScreen(this);
      } else {
         WinduMIDlet.instance.commandBar.showMessageOfType("", this.menuId);
         WinduMIDlet.instance.commandBar.postMessage(103, "", 2);
         this.onKey(this.menuId);
         WinduMIDlet.instance.setScreen(WinduMIDlet.instance.canvas);
      }
   }
}
