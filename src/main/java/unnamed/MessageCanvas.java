/*
 * Draws a full-screen bottom bar with two soft-key labels and a rotating queue of short status
 * messages. While running, it also lays out a main menu just above the bar and an optional second
 * menu taken from its next(). Key presses and releases go first to the second menu and then to the
 * main menu, and focusState tracks which of the two has focus. startRunning starts a thread that
 * repaints every 100 ms; each paint draws the bar and steps the message queue, whose front entry
 * stays up for a number of paints before advanceQueue rotates it to the back. Other threads post
 * or remove messages by id through showMessage and postMessage, which change the queue only under
 * queueLock.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the menu's item listener through handleSelection and as the Runnable for the repaint
 * thread.
 */
public final class MessageCanvas extends Canvas implements ItemListener, Runnable {
   /**
    * Host that receives commands and is dismissed when the menu closes. keyReleased and the
    * soft-key methods call it without a null check, so setSoftKeyActions must run first.
    */
   public Host navigator;
   /**
    * Main menu laid out just above the bar; its next() is an optional second menu drawn above or
    * over it.
    */
   private Navigable currentMenu;
   public WinduMIDlet midlet;
   /**
    * Wraps the Graphics of the current paint call; hideNotify drops it so the next paint wraps a
    * fresh one.
    */
   private TranslatedGraphics paintContext;
   /**
    * Pre-drawn bar background, screenWidth wide and rowHeight tall, copied at bottomY on each
    * paint.
    */
   private Image backBuffer;
   /**
    * Label colour, read from the theme whenever the bar image is rebuilt.
    */
   protected int textColor;
   /**
    * When false, paintSoftKeys swaps the two labels so each lands on the opposite side.
    */
   public boolean leftToRight = true;
   private int leftX;
   /**
    * Gates menu drawing in paint and ends the repaint loop in run when cleared.
    */
   private boolean running;
   /**
    * The loop in run exits once this no longer names its own thread, so a new startRunning retires
    * an older loop.
    */
   private volatile Thread runner;
   /**
    * -1 before startRunning, 0 while the main menu has focus, 1 while the menu from next() has
    * focus.
    */
   private int focusState = -1;
   /**
    * Indexes into UiResources.commands; -1 means the key has no action.
    */
   int leftSoftAction = -1;
   int rightSoftAction = -1;
   /**
    * Top-left corner of the second menu, set in paint.
    */
   private int selectX;
   private int selectY;
   /**
    * Set by key and visibility events; paint draws the menus only when it is set, and clears it
    * first.
    */
   private boolean needsRepaint;
   /**
    * Becomes 1 on a press; keyReleased acts only while it is set, so a release with no press seen
    * by this canvas is ignored.
    */
   private int keyDown = 0;
   /**
    * Message queue; entry 0 is the one drawn in the bar and advanceQueue rotates the rest forward.
    */
   private LabelItem[] messages;
   // guards messages: the paint thread and the other threads that post messages both change it
   private final Object queueLock = new Object();
   /**
    * Paints left before the front message rotates, loaded from its padding in advanceQueue.
    */
   private int displayTicks;
   /**
    * x of position-0 and position-1 messages, set in advanceQueue.
    */
   private int textX;

   /**
    * The queue starts with one entry, id 100, which refreshMessage fills with the clock.
    * displayTicks starts at 0, so the first bar paint rotates the queue at once, and advanceQueue
    * then sets textX.
    */
   public MessageCanvas(WinduMIDlet midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      // Also sets settings.rowHeight as a side effect.
      this.createBackBuffer();
      this.messages = new LabelItem[1];
      Object unusedObject = null;
      Image image = UiResources.getFlagImage(3);
      this.messages[0] = new LabelItem(this, 100, "", 1, image, 20);
      // Centres on the width of the sample string, so position-0 text starts at a fixed x whatever
      // its length. Below charWidth*2+7 it moves to charWidth*2+8; charWidth 12 gives 32.
      this.leftX = this.midlet.screenWidth / 2 - UiResources.fonts[this.midlet.settings.themeIndex].stringWidth("下载100%>>>") / 2;
      if(this.leftX < (this.midlet.settings.charWidth << 1) + 7) {
         this.leftX = (this.midlet.settings.charWidth << 1) + 8;
      }

      this.refreshMessage();
   }

   /**
    * Binds the soft-key commands to a host; clearIfCurrent later clears them only when that same
    * host asks.
    */
   public final void setSoftKeyActions(int leftSoftAction, int rightSoftAction, Host navigator) {
      this.leftSoftAction = leftSoftAction;
      this.rightSoftAction = rightSoftAction;
      this.navigator = navigator;
   }

   /**
    * Registers this canvas as the menu's callback, so a chosen item comes back through
    * handleSelection; the menu must not be null.
    */
   public final void setMenu(Navigable menu) {
      this.currentMenu = menu;
      this.currentMenu.setCallback(this);
   }

   /**
    * Only checks whether the second menu, or failing that the main menu, has something for the key
    * and asks for a redraw; the key is handled on release.
    */
   protected final void keyPressed(int keyCode) {
      this.keyDown = 1;
      if(this.currentMenu != null) {
         if(this.currentMenu.next() != null) {
            if(this.currentMenu.next().hasItem(keyCode)) {
               this.needsRepaint = true;
            } else if(this.currentMenu.hasItem(keyCode)) {
               this.needsRepaint = true;
            }
         } else if(this.currentMenu.hasItem(keyCode)) {
            this.needsRepaint = true;
         }
      }

   }

   /**
    * Left soft key closes the menu. Any other key goes first to the second menu, then to the main
    * menu, through isEnabled; focus moves between the two only when neither returns true.
    */
   protected final void keyReleased(int keyCode) {
      if(this.keyDown != 0) {
         this.keyDown = 0;
         if(keyCode == this.midlet.leftSoftKey) {
            this.running = false;
            this.navigator.dismiss();
         } else {
            if(keyCode == this.midlet.rightSoftKey) {
               // The right soft key becomes the FIRE key code, so it selects like the centre key.
               keyCode = this.getKeyCode(Canvas.FIRE);
            }

            this.needsRepaint = true;
            // isEnabled is called for its effect as well as its result; when the second menu
            // returns true the release ends here.
            if(this.currentMenu != null && (this.currentMenu.next() == null || this.currentMenu.next() != null && !this.currentMenu.next().isEnabled(keyCode))) {
               if(!this.currentMenu.isEnabled(keyCode)) {
                  // Digits '1' to '9' (codes 49 to 57) move focus from the main menu to an
                  // ImageGridMenu and replay the key there, so the grid handles the digit after
                  // all.
                  if(this.focusState == 0) {
                     switch(keyCode) {
                     case 49:
                     case 50:
                     case 51:
                     case 52:
                     case 53:
                     case 54:
                     case 55:
                     case 56:
                     case 57:
                        if(this.currentMenu.next() != null && this.currentMenu.next() instanceof ImageGridMenu) {
                           this.currentMenu.setFocused(false);
                           this.focusState = 1;
                           this.currentMenu.next().setFocused(true);
                           this.currentMenu.next().isEnabled(keyCode);
                           break;
                        }
                     }
                  }

                  int gameAction;
                  // UP (1) moves focus to the second menu. LEFT (2) and RIGHT (5) hand a command
                  // menu's focus back to the main menu and replay the direction there. DOWN (6)
                  // returns focus to the main menu; other actions do nothing.
                  switch(gameAction = this.getGameAction(keyCode)) {
                  case 1:
                     if(this.focusState == 0 && this.currentMenu.next() != null) {
                        this.currentMenu.setFocused(false);
                        this.currentMenu.next().setFocused(true);
                        this.focusState = 1;
                     }
                     break;
                  case 2:
                  case 5:
                     if(this.focusState == 1) {
                        if(this.currentMenu.next() instanceof CommandMenu) {
                           this.currentMenu.next().setFocused(false);
                           this.currentMenu.setFocused(true);
                           this.focusState = 0;
                           // The main menu may now offer a different next(); if it is again a
                           // CommandMenu, focusState goes back to 1.
                           this.currentMenu.isEnabled(this.getKeyCode(gameAction));
                           if(this.currentMenu.next() instanceof CommandMenu) {
                              this.focusState = 1;
                           }
                        }
                     }
                     break;
                  case 6:
                     if(this.focusState == 1) {
                        this.currentMenu.next().setFocused(false);
                        this.currentMenu.setFocused(true);
                        this.focusState = 0;
                     }
                  case 3:
                  case 4:
                  default:
                     break;
                  }
                  return;
               }

               // Reached when the main menu returned true; if its next() is now a CommandMenu,
               // focusState follows it.
               if(this.currentMenu != null && this.currentMenu.next() != null && this.currentMenu.next() instanceof CommandMenu) {
                  this.focusState = 1;
               }
            }

         }
      }
   }

   /**
    * Menus are drawn only when needsRepaint is set, but the bar on every call, so messages animate
    * on each 100 ms tick while menus redraw only after input or visibility changes.
    */
   protected final void paint(Graphics graphics) {
      if(this.paintContext == null) {
         this.paintContext = new TranslatedGraphics(graphics);
      } else {
         this.paintContext.setGraphics(graphics);
      }

      if(this.needsRepaint) {
         this.needsRepaint = false;

         // Rebuilds the bar image when it no longer reaches the screen bottom, for example after a
         // larger font raises rowHeight.
         if(this.midlet.bottomY + this.backBuffer.getHeight() < this.midlet.screenHeight) {
            this.createBackBuffer();
         }

         // Returns before the bar is drawn, so a redraw request while stopped leaves that frame
         // without the bar.
         if(!this.running) {
            return;
         }

         if(this.currentMenu != null) {
            // The host draws its own content first; a false result asks for another menu redraw on
            // the next paint.
            if(this.navigator != null && !this.navigator.handlePaint(this.paintContext)) {
               this.needsRepaint = true;
            }

            // Places the main menu so its bottom edge meets the bar at bottomY.
            this.paintContext.translate(0, this.midlet.bottomY - this.currentMenu.getHeight2());
            this.currentMenu.paintItem(this.paintContext, 100, true);
            if(this.currentMenu.next() != null) {
               if(this.currentMenu.next() instanceof CommandMenu) {
                  // A command menu sits above the main menu over the selected slot. Example: width
                  // 240, 4 slots, index 3 gives 180; a menu 80 wide would end at 260, so it is
                  // pulled back to 160.
                  this.selectX = this.currentMenu.getIndex2() * this.midlet.screenWidth / this.currentMenu.getCount();
                  if(this.selectX + this.currentMenu.next().getWidth2() > this.midlet.screenWidth) {
                     this.selectX = this.midlet.screenWidth - this.currentMenu.next().getWidth2();
                  }

                  this.selectY = this.midlet.bottomY - this.currentMenu.getHeight2() - this.currentMenu.next().getHeight2();
                  this.paintContext.translate(this.selectX, this.selectY);
               } else {
                  // Any other second menu is centred in the area above the main menu.
                  this.selectX = (this.midlet.screenWidth - this.currentMenu.next().getWidth2()) / 2;
                  this.selectY = (this.midlet.bottomY - this.currentMenu.getHeight2() - this.currentMenu.next().getHeight2()) / 2;
                  this.paintContext.translate(this.selectX, this.selectY);
               }

               this.currentMenu.next().paintItem(this.paintContext, 100, true);
            }

            this.paintContext.translate(0, 0);
         }
      }

      this.paintSoftKeys("取消", "选择", this.paintContext);
   }

   public final void run() {
      // serviceRepaints waits for the paint to finish, so each pass completes its paint before the
      // next 100 ms sleep; interrupts are ignored.
      while(this.running && this.runner == Thread.currentThread()) {
         try {
            Thread.sleep(100L);
         } catch (Exception e) {
            ;
         }

         synchronized(this) {
            this.repaint();
            this.serviceRepaints();
         }
      }

   }

   /**
    * Stops the repaint loop and drops the wrapped Graphics, which MIDP allows only during the
    * paint call that passed it.
    */
   protected final void hideNotify() {
      this.running = false;
      this.paintContext = null;
      if(this.currentMenu != null) {
         this.currentMenu.clearItems();
      }

      System.gc();
   }

   /**
    * Forces a full menu redraw and reapplies full-screen mode when the canvas is shown again.
    */
   protected final void showNotify() {
      this.needsRepaint = true;
      this.setFullScreenMode(true);
      if(this.currentMenu != null) {
         this.currentMenu.reset();
      }

   }

   /**
    * The selected item is also a Navigable; its getSize() picks the command sent to the host.
    */
   public final void handleSelection(ListItem item) {
      Navigable menu = (Navigable)item;
      this.navigator.onCommand(UiResources.commands[menu.getSize()], this.navigator.getKind());
   }

   /**
    * While the menu runs, the left soft key only closes it; once closed it runs leftSoftAction if
    * one is set.
    */
   public final void onLeftSoftKey() {
      if(this.running) {
         this.running = false;
         this.navigator.dismiss();
      } else if(this.leftSoftAction != -1) {
         this.navigator.onCommand(UiResources.commands[this.leftSoftAction], this.navigator.getKind());
      }

   }

   /**
    * Closes the menu while it runs; unlike the left soft key it runs no action when it is closed.
    */
   public final void close() {
      if(this.running) {
         this.running = false;
         this.navigator.dismiss();
      }
   }

   public final void onRightSoftKey() {
      if(this.rightSoftAction != -1) {
         // With a menu present, action 65 opens the menu on this canvas instead of sending a
         // command.
         if(this.currentMenu != null && this.rightSoftAction == 65) {
            this.startRunning();
         } else {
            this.navigator.onCommand(UiResources.commands[this.rightSoftAction], this.navigator.getKind());
         }
      }

   }

   /**
    * The result is inverted: true means the panel is not the current host and nothing was cleared;
    * false means its actions and menu were dropped.
    */
   public final boolean clearIfCurrent(Host panel) {
      if(this.navigator != panel) {
         return true;
      } else {
         this.leftSoftAction = -1;
         this.rightSoftAction = -1;
         this.currentMenu = null;
         return false;
      }
   }

   /**
    * Gives focus to a command menu from next() if there is one, otherwise to the main menu, then
    * starts a fresh repaint thread and shows this canvas. Assigning runner before start makes any
    * older loop stop at its next check.
    */
   public final void startRunning() {
      this.needsRepaint = true;
      this.running = true;
      if(this.currentMenu != null) {
         if(this.currentMenu.next() != null) {
            if(this.currentMenu.next() instanceof CommandMenu) {
               this.currentMenu.setFocused(false);
               this.currentMenu.next().setFocused(true);
               this.focusState = 1;
            } else {
               this.currentMenu.next().setFocused(false);
               this.currentMenu.setFocused(true);
               this.focusState = 0;
            }
         } else {
            this.currentMenu.setFocused(true);
            this.focusState = 0;
         }
      }

      Thread thread;
      this.runner = thread = new Thread(this);
      thread.start();
      this.midlet.setScreen(this);
   }

   public final void paintSoftKeys(String leftLabel, String rightLabel, TranslatedGraphics graphics) {
      if(this.leftToRight) {
         this.paintBar(leftLabel, rightLabel, graphics);
      } else {
         this.paintBar(rightLabel, leftLabel, graphics);
      }

   }

   /**
    * Draws only when the stored image covers the full width and reaches the screen bottom;
    * otherwise it rebuilds the image and skips the bar for this paint. Anchors 20, 24, 17, 33 and
    * 36 are the MIDP TOP|LEFT, TOP|RIGHT, TOP|HCENTER, BOTTOM|HCENTER and BOTTOM|LEFT
    * combinations.
    */
   private void paintBar(String leftLabel, String rightLabel, TranslatedGraphics graphics) {
      // No room below bottomY means no bar.
      if(this.midlet.bottomY >= this.midlet.screenHeight) {
         return;
      }

      if(this.backBuffer != null && this.backBuffer.getWidth() >= this.midlet.screenWidth && this.midlet.bottomY + this.backBuffer.getHeight() >= this.midlet.screenHeight) {
         graphics.drawImage(this.backBuffer, 0, this.midlet.bottomY, 20);
         graphics.setFont(UiResources.fonts[this.midlet.settings.themeIndex]);
         int textY = this.midlet.bottomY + 3;
         if(leftLabel != null) {
            graphics.setColor(this.textColor);
            graphics.drawString(leftLabel, 3, textY, 20);
         }

         if(rightLabel != null) {
            graphics.setColor(this.textColor);
            graphics.drawString(rightLabel, this.midlet.screenWidth - 3, textY, 24);
         }

         // label widths are measured but not used
         if(leftLabel.length() > 0) {
            UiResources.fonts[this.midlet.settings.themeIndex].stringWidth(leftLabel);
         }

         if(rightLabel.length() > 0) {
            UiResources.fonts[this.midlet.settings.themeIndex].stringWidth(rightLabel);
         }

         // Held while reading the front message, so a posting thread cannot swap or shrink the
         // queue mid-draw.
         synchronized(this.queueLock) {
         if(this.messages[0].text != null) {
            graphics.setColor(10409681);
            // Position 0: the icon ends at textX through its right anchor and the text starts
            // there, followed by one of four cursor strings that cycles with displayTicks.
            if(this.messages[0].position == 0) {
               if(this.messages[0].image != null) {
                  graphics.drawImage(this.messages[0].image, this.textX, this.midlet.bottomY + 3, 24);
               }

               graphics.drawString(this.messages[0].text + SceneCanvas.cursorLabels[this.displayTicks % 4], this.textX, this.midlet.bottomY + 3, 20);
            } else if(this.messages[0].position == 1) {
               if(this.messages[0].image != null) {
                  graphics.drawImage(this.messages[0].image, this.textX, this.midlet.bottomY + 3, 24);
               }

               graphics.drawString(this.messages[0].text, this.textX, this.midlet.bottomY + 3, 20);
            } else {
               if(this.messages[0].position == 2) {
                  // scrolling text clipped between the side margins
                  graphics.setColor(16772702);
                  // The clip keeps the scrolling text within paddedWidth of each side.
                  graphics.setClipRect(this.midlet.settings.paddedWidth, this.midlet.bottomY + 3, this.midlet.screenWidth - (this.midlet.settings.paddedWidth << 1), UiResources.fontHeights[this.midlet.settings.themeIndex]);
                  if(this.messages[0].image != null) {
                     graphics.drawImage(this.messages[0].image, this.messages[0].availableWidth, this.midlet.bottomY + 3, 24);
                  }

                  graphics.drawString(this.messages[0].text, this.messages[0].availableWidth, this.midlet.bottomY + 3, 20);
                  // Restores a full-screen clip for later drawing.
                  graphics.setClipRect(0, 0, this.midlet.screenWidth, this.getHeight());
                  this.messages[0].availableWidth -= 3;
                  // The marquee moves 3 px left per paint. Once its right end passes charWidth*2
                  // it restarts at the right margin and the next message comes up. This branch
                  // returns early, so displayTicks does not count down while text scrolls.
                  if(this.messages[0].availableWidth + this.messages[0].textWidth < this.midlet.settings.charWidth << 1) {
                     this.messages[0].availableWidth = this.midlet.screenWidth - this.midlet.settings.paddedWidth;
                     this.advanceQueue(true);
                  }

                  return;
               }

               if(this.messages[0].position == 3) {
                  // outlined text: draw the outline around the centre, then the text on top
                  graphics.setColor(221);

                  // The nine offsets include the centre, so the outline colour fills a one-pixel
                  // ring before the final draw on top.
                  for(int dx = -1; dx < 2; ++dx) {
                     for(int dy = -1; dy < 2; ++dy) {
                        graphics.drawString(this.messages[0].text, this.midlet.screenWidth / 2 + dx, this.midlet.bottomY + 2 + dy, 17);
                     }
                  }

                  graphics.setColor(16777215);
                  graphics.drawString(this.messages[0].text, this.midlet.screenWidth / 2, this.midlet.bottomY + 2, 17);
               }
            }

            // With the 100 ms loop, a front message whose padding is 20 stays up about 2 seconds
            // before rotating.
            --this.displayTicks;
            if(this.displayTicks <= 0) {
               this.advanceQueue(true);
            }
         }
         }

         return;
      }

      // Reached when the stored image is missing, too narrow or too short.
      this.createBackBuffer();
   }

   /**
    * Copies the bar background alone, with no labels or messages; does nothing before the image
    * exists.
    */
   public final void paintBackground(TranslatedGraphics graphics) {
      if(this.backBuffer == null) {
         return;
      } else {
         graphics.drawImage(this.backBuffer, 0, this.midlet.bottomY, 20);
      }
   }

   /**
    * Fills the bar, draws one image centred on its bottom edge, tiles a second image across the
    * upper half and draws a line along the top. A failed image load leaves the plain fill, and
    * textColor is still read from the theme.
    */
   private void createBackBuffer() {
      // rowHeight is the font height plus 4 and is stored in the shared settings. A 16-px font
      // gives a 20-px bar with text at bottomY+3.
      this.midlet.settings.rowHeight = UiResources.fontHeights[this.midlet.settings.themeIndex] + 4;
      this.backBuffer = Image.createImage(this.midlet.screenWidth, this.midlet.settings.rowHeight);
      Theme.getInstance();
      Theme.getInstance();
      Theme.getInstance();
      Graphics graphics;
      (graphics = this.backBuffer.getGraphics()).setColor(1522783);
      graphics.fillRect(0, 0, this.midlet.screenWidth, this.midlet.settings.rowHeight);

      try {
         Image highlight = Image.createImage("/bypic/cmdhlight.png");
         graphics.drawImage(Image.createImage("/bypic/cmdblight.png"), this.midlet.screenWidth / 2, this.midlet.settings.rowHeight, 33);
         int tileY = this.midlet.settings.rowHeight / 2;
         int tileWidth = highlight.getWidth();

         // Tiles run left to right, so the last one may extend past the right edge.
         for(int x = 0; x < this.midlet.screenWidth; x += tileWidth) {
            graphics.drawImage(highlight, x, tileY, 36);
         }

         graphics.setColor(3632533);
         graphics.drawLine(0, 0, this.midlet.screenWidth, 0);
      } catch (Exception e) {
         ;
      }

      this.textColor = Theme.getInstance().cbsColor;
   }

   /**
    * Stores both soft-key codes in settings slot 1 as one string joined by 'h', so -6 and -7
    * become "-6h-7", then saves.
    */
   public final void saveKeySettings() {
      RecordStorage.settings[1] = this.midlet.leftSoftKey + "h" + this.midlet.rightSoftKey;
      RecordStorage.saveSettings();
   }

   /**
    * Uses the screen type current now, so the check in addOrUpdateMessage passes unless the screen
    * changes before it takes the lock.
    */
   public final void showMessage(String text) {
      this.showMessageOfType(text, this.midlet.canvas.currentScreenType);
   }

   /**
    * Posts under id 0 at position 0 with a ticks value of 50, against postMessage's 20. A caller
    * can pass a type recorded earlier, so the message is dropped if that screen is no longer
    * current.
    */
   public final void showMessageOfType(String text, byte screenType) {
      this.addOrUpdateMessage(0, text, 0, 50, screenType);
   }

   public final void postMessage(int id, String text, int position) {
      byte screenType = this.midlet.canvas.currentScreenType;
      this.addOrUpdateMessage(id, text, position, 20, screenType);
   }

   /**
    * Adds, updates or removes by id under queueLock, then re-lays out the front entry. Text longer
    * than one character adds or updates; null, empty or one-character text removes the entry with
    * this id.
    */
   private void addOrUpdateMessage(int id, String text, int position, int ticks, byte screenType) {
      synchronized(this.queueLock) {
      // Messages meant for another screen type are dropped.
      if(screenType != this.midlet.canvas.currentScreenType) {
         return;
      } else {
         LabelItem[] resized;
         if(text != null && text.length() > 1) {
            for(int i = 0; i < this.messages.length; ++i) {
               if(this.messages[i].index == id) {
                  // A matching entry behind the front is replaced by a new item at the front, and
                  // the old front takes its slot, so [100, 5] with id 5 posted becomes [new 5,
                  // 100]. Id 103 is instead updated where it stands, with no re-layout.
                  if(i > 0) {
                     if(this.messages[i].index == 103) {
                        this.messages[i].setContent(id, text, position, (Image)null, ticks);
                        return;
                     }

                     this.messages[i] = this.messages[0];
                     this.messages[0] = new LabelItem(this, id, text, position, (Image)null, ticks);
                  } else {
                     this.messages[0].setContent(id, text, position, (Image)null, ticks);
                  }

                  this.advanceQueue(false);
                  return;
               }
            }

            // An unknown id is prepended, so it is shown next: [100] becomes [new, 100].
            resized = new LabelItem[this.messages.length + 1];
            resized[0] = new LabelItem(this, id, text, position, (Image)null, ticks);
            System.arraycopy(this.messages, 0, resized, 1, this.messages.length);
            this.messages = resized;
         } else {
            // an empty text removes the message with this id
            for(int i = 0; i < this.messages.length; ++i) {
               if(this.messages[i].index == id) {
                  // Shifts later entries down one slot, then drops the last slot, which now holds
                  // a duplicate.
                  for(int j = i + 1; j < this.messages.length; ++j) {
                     this.messages[j - 1] = this.messages[j];
                  }

                  resized = new LabelItem[this.messages.length - 1];
                  System.arraycopy(this.messages, 0, resized, 0, resized.length);
                  this.messages = resized;
               }
            }
         }

         this.advanceQueue(false);
      }
      }
   }

   /**
    * With rotate the front entry moves to the back, [a,b,c] becoming [b,c,a]; without it only the
    * current front is re-laid out. Either way the new front is refreshed and its textX and
    * displayTicks are set.
    */
   private void advanceQueue(boolean rotate) {
      synchronized(this.queueLock) {
      if(rotate) {
         LabelItem first = this.messages[0];
         if(this.messages.length > 1) {
            for(int i = 0; i < this.messages.length - 1; ++i) {
               this.messages[i] = this.messages[i + 1];
            }

            this.messages[this.messages.length - 1] = first;
         }

         // An id-104 entry loses 8 from its padding on each rotation and is cut from the end once
         // negative: padding 20 goes to 12, then 4, then -4, so it shows for 20, 12 and 4 paints
         // and is then removed.
         if(first.index == 104) {
            first.padding -= 8;
            if(first.padding < 0) {
               LabelItem[] resized = new LabelItem[this.messages.length - 1];
               System.arraycopy(this.messages, 0, resized, 0, resized.length);
               this.messages = resized;
            }
         }
      }

      this.refreshMessage();
      // Position 0 starts at leftX less the icon width; position 1 centres textWidth and shifts
      // right by the icon. For the clock, width 240 and textWidth 60 with a 16-px icon give
      // 120-30+16=106, so the icon spans 90 to 106 and the text starts at 106. Positions 2 and 3
      // leave textX alone.
      if(this.messages[0].position == 0) {
         this.textX = this.leftX;
         if(this.messages[0].image != null) {
            this.textX -= this.messages[0].image.getWidth();
         }
      } else if(this.messages[0].position == 1) {
         this.textX = this.midlet.screenWidth / 2 - this.messages[0].textWidth / 2;
         if(this.messages[0].image != null) {
            this.textX += this.messages[0].image.getWidth();
         }
      }

      this.displayTicks = this.messages[0].padding;
      }
   }

   /**
    * Refreshes the front entry by id: 100 gets the current time, and 103 and 104 get a default
    * icon when they have none.
    */
   private void refreshMessage() {
      switch(this.messages[0].index) {
      case 100:
         if(this.messages[0].index != 100) {
            return;
         }

         // Fields 11 and 12 are HOUR_OF_DAY and MINUTE; 9:05 becomes " 09:05", with a leading
         // space.
         Calendar calendar = Calendar.getInstance();
         int hour = calendar.get(11);
         if(hour < 10) {
            this.messages[0].text = " 0" + hour;
         } else {
            this.messages[0].text = " " + hour;
         }

         int minute = calendar.get(12);
         if(minute < 10) {
            this.messages[0].text = this.messages[0].text + ":0" + minute;
         } else {
            this.messages[0].text = this.messages[0].text + ":" + minute;
         }

         // Adding the icon width lets the centring in advanceQueue cover icon and text together.
         this.messages[0].textWidth = UiResources.fonts[this.midlet.settings.themeIndex].stringWidth(this.messages[0].text);
         if(this.messages[0].image != null) {
            this.messages[0].textWidth += this.messages[0].image.getWidth();
         }
         // falls through: the clock also gets an icon when it has none
      case 103:
         if(this.messages[0].image == null) {
            this.messages[0].image = UiResources.getFlagImage(6);
            return;
         }
         break;
      case 104:
         if(this.messages[0].image == null) {
            this.messages[0].image = UiResources.getFlagImage(8);
         }
         break;
      default:
         break;
      }
   }
}
