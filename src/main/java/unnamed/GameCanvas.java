/*
 * Keeps a ring of open Screen objects on one full-screen canvas and either paints the current
 * screen directly (main mode) or draws a menu strip and slide transitions over it. The constructor
 * starts a thread running this object's run loop. While no key is held, that loop asks for a
 * repaint about every 60 ms; while a key stays down, it calls the screen's onKey after four 40 ms
 * ticks. pushScreen, removeScreen and replaceScreen wait until nothing is painting and then hold
 * busy while they edit the screens array. Transitions are requested through setTransition,
 * advanced one frame per paint in drawScreen, and end by returning transitionState to 2.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements CommandHandler, Runnable {
   /**
    * True while the current screen is painted directly; false while the menu strip or a transition
    * frame is drawn instead; slide and close transitions flip it back when they finish.
    */
   private boolean mainMode = true;
   private WinduMIDlet midlet;
   /**
    * Ring of open screens with screenIndex on the current one; it grows by one entry per new
    * screen type up to maxScreens, after which entries rotate.
    */
   protected Screen[] screens;
   /**
    * Replaced in the constructor by config.navigationMode, set to 3 while a temporary ring from
    * pushTemporary is active, and restored by popTemporary.
    */
   private int maxScreens = 5;
   protected int screenIndex = 0;
   /**
    * Set while the screens array is being edited or a slide snapshot is being played; key handling
    * and screen painting skip their work while it is set.
    */
   private boolean busy = false;
   /**
    * False when only one screen is allowed; '*' and '#' then reach the screen like any other key
    * instead of opening the menu or cycling screens.
    */
   private boolean canSwitch;
   /**
    * Makes drawMenu call PageLayout.layout on its next call, so the menu reflects a changed ring.
    */
   private boolean menuDirty;
   private TranslatedGraphics painter;
   private boolean painting = false;
   /**
    * Off-screen copy of the current screen, slid across the display frame by frame; set to null
    * when the slide ends.
    */
   private Image snapshot;
   // 2 is the idle state; other values select a pending transition step
   private byte transitionState = 2;
   /**
    * Counts down the remaining slide frames; the slide finishes on the first frame where it is
    * below zero.
    */
   private byte transitionStep;
   private boolean inputEnabled = true;
   // 252645135 marks that no key is currently held
   private int lastKey = 252645135;
   /**
    * Number of 40 ms ticks since the held key went down; the run loop starts key repeat at the
    * fourth tick.
    */
   private int idleTicks;
   /**
    * Guards against a second key press being handled while the first is still running.
    */
   private boolean handlingKey = false;
   /**
    * Set while keyReleased runs, so the run loop does not fire a repeat for a key that is being
    * released.
    */
   private boolean releasing = false;
   private PageLayout menu;
   public static final String[] cursorFrames = new String[]{"   ", ">>>", ">> ", ">  "};
   private boolean running = true;
   /**
    * Sleep between run-loop passes, also passed to Screen.paint; 60 after an idle repaint, 40
    * while a paint is in progress.
    */
   private int frameDelay;
   private byte idCounter = 1;
   public byte currentScreenType;
   /**
    * The main ring, held aside while pushTemporary's ring is in use; null otherwise.
    */
   private Screen[] savedScreens = null;
   private int savedIndex;
   /**
    * While set, every key press first updates the MIDlet's tip panel.
    */
   protected boolean pendingExit = false;

   public GameCanvas(WinduMIDlet midlet) {
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.maxScreens = this.midlet.config.navigationMode;
      // A navigation mode of 1 means a single screen, so switching and the menu stay off.
      if (this.maxScreens == 1) {
         this.canSwitch = false;
      } else {
         this.canSwitch = true;
      }

      Thread thread;
      (thread = new Thread(this)).start();
   }

   protected final void paint(Graphics graphics) {
      // One TranslatedGraphics wrapper is created once and re-attached to each new Graphics,
      // instead of being allocated on every paint.
      if (this.painter == null) {
         this.painter = new TranslatedGraphics(graphics);
      } else {
         this.painter.attach(graphics);
      }

      this.drawScreen(this.painter);
      // The soft key labels are drawn only when scrollOffset lies above the screen height, so the
      // command bar area falls inside the display; the clip is reset first because drawLabel
      // leaves it narrowed.
      if (this.midlet.scrollOffset < this.midlet.screenHeight) {
         this.painter.resetClip();
         this.midlet.commandBar.drawSoftKeyLabels(this.painter);
      }

   }

   private void drawScreen(TranslatedGraphics g) {
      // painting keeps overlapping calls from the system paint, the run loop's repaint and draw
      // from running the state machine twice.
      if (!this.painting) {
         this.painting = true;
         if (this.mainMode) {
            if (!this.busy && this.screens[this.screenIndex] != null) {
               this.screens[this.screenIndex].paint(g, this.frameDelay, false);
            }
         } else {
            // Transition states: 0/1 slide a snapshot horizontally, 7/8 slide it vertically, 2
            // draws the menu, 3 and 5 repaint the screen and then the menu (3 also relayouts it),
            // and 4 and 6 repaint the screen and return to main mode.
            switch(this.transitionState) {
            case 0:
               if (!this.busy) {
                  this.busy = true;
                  this.snapshot = Image.createImage(this.getWidth(), this.getHeight());
                  if (this.screens[this.screenIndex] != null) {
                     this.screens[this.screenIndex].paint(new TranslatedGraphics(this.snapshot.getGraphics()), this.frameDelay, true);
                  }

                  // Trace for screenWidth 240: this frame draws at x=192 and states 1 frames draw
                  // at 144, 96, 48 and 0; the next frame sees step -1 and ends the slide. Anchor
                  // 20 is TOP|LEFT.
                  this.transitionStep = 4;
                  g.drawImage(this.snapshot, this.midlet.screenWidth * this.transitionStep / 5, 0, 20);
                  --this.transitionStep;
                  this.transitionState = 1;
               }
               break;
            case 1:
               if (this.transitionStep >= 0) {
                  g.drawImage(this.snapshot, this.midlet.screenWidth * this.transitionStep / 5, 0, 20);
                  --this.transitionStep;
               } else {
                  this.busy = false;
                  // Flipping mainMode here undoes the flip made when the slide was started, so the
                  // canvas returns to the mode it was in before.
                  this.mainMode = !this.mainMode;
                  this.snapshot = null;
                  this.transitionState = 2;
               }
               break;
            // Idle menu state: it falls through into default, which only breaks.
            case 2:
               if (!this.busy) {
                  this.drawMenu(g);
               }
            default:
               break;
            case 3:
               if (!this.busy) {
                  // Marks the layout dirty so the menu is reflowed for the new screen ring before
                  // it is drawn over the freshly painted screen.
                  this.menuDirty = true;
                  this.screens[this.screenIndex].paint(g, this.frameDelay, true);
                  g.setClip(0, 0, this.getWidth(), this.getHeight());
                  this.drawMenu(g);
                  this.transitionState = 2;
               }
               break;
            case 4:
               if (!this.busy) {
                  // Closing the menu: the current screen is reactivated and fully repainted before
                  // the canvas goes back to main mode.
                  this.activateScreen(this.screenIndex);
                  this.screens[this.screenIndex].paint(g, this.frameDelay, true);
                  this.mainMode = !this.mainMode;
                  this.transitionState = 2;
               }
               break;
            case 5:
               if (!this.busy) {
                  this.screens[this.screenIndex].paint(g, this.frameDelay, true);
                  g.setClip(0, 0, this.getWidth(), this.getHeight());
                  this.drawMenu(g);
                  this.transitionState = 2;
               }
               break;
            case 6:
               if (!this.busy) {
                  this.screens[this.screenIndex].paint(g, this.frameDelay, true);
                  this.mainMode = !this.mainMode;
                  this.transitionState = 2;
               }
               break;
            case 7:
               if (!this.busy) {
                  this.busy = true;
                  this.snapshot = Image.createImage(this.getWidth(), this.getHeight());
                  if (this.screens[this.screenIndex] != null) {
                     this.screens[this.screenIndex].paint(new TranslatedGraphics(this.snapshot.getGraphics()), this.frameDelay, true);
                  }

                  // Vertical slide: with step 6 the offsets are scrollOffset*6/7 down to 0, so
                  // seven frames are drawn before the ending frame.
                  this.transitionStep = 6;
                  g.drawImage(this.snapshot, 0, this.midlet.scrollOffset * this.transitionStep / 7, 20);
                  --this.transitionStep;
                  this.transitionState = 8;
               }
               break;
            case 8:
               if (this.transitionStep >= 0) {
                  g.drawImage(this.snapshot, 0, this.midlet.scrollOffset * this.transitionStep / 7, 20);
                  --this.transitionStep;
               } else {
                  this.busy = false;
                  this.mainMode = !this.mainMode;
                  this.snapshot = null;
                  this.transitionState = 2;
               }
            }
         }

         this.painting = false;
      }
   }

   public final void enableInput() {
      this.inputEnabled = true;
   }

   public final void disableInput() {
      this.inputEnabled = false;
   }

   public final void keyPressed(int keyCode) {
      if (this.pendingExit) {
         GameCanvas canvas = this;
         if (canvas.pendingExit) {
            WinduMIDlet.instance.tipPanel.update();
         }
      }

      if (this.busy) {
         return;
      }

      // With input disabled or switching off, every key, '*' and '#' included, goes to the screen
      // or the menu.
      if (!this.inputEnabled || !this.canSwitch) {
         if (this.handlingKey) {
            return;
         }

         this.handlingKey = true;
         // Recording the key lets the run loop repeat it while it is held; idleTicks restarts the
         // repeat delay.
         this.lastKey = keyCode;
         this.idleTicks = 0;
         if (this.mainMode) {
            if (this.screens[this.screenIndex] != null) {
               this.screens[this.screenIndex].onKeyDown(keyCode);
            }
         } else {
            this.handleKey(keyCode);
         }

         this.handlingKey = false;
      } else if (keyCode == '*') {
         if (this.mainMode) {
            this.setTransition((byte)2);
            this.mainMode = !this.mainMode;
            MenuCanvas commandBar = this.midlet.commandBar;
            GameCanvas canvas = this;
            MenuCanvas bar = commandBar;
            bar.listener = canvas;
            this.setState((byte)-1);
         } else {
            this.menu = null;
            this.setTransition((byte)4);
         }
      } else if (keyCode == '#') {
         if (this.mainMode) {
            this.lastKey = 252645135;
            GameCanvas canvas = this;
            if (this.screens != null && canvas.screens.length > 1) {
               canvas.pushScreen(canvas.screens[(canvas.screenIndex + 1) % canvas.screens.length]);
               canvas.setTransition((byte)0);
               canvas.mainMode = !canvas.mainMode;
            }
         }
      } else {
         if (this.handlingKey) {
            return;
         }

         this.handlingKey = true;
         this.lastKey = keyCode;
         this.idleTicks = 0;
         if (this.mainMode) {
            if (this.screens[this.screenIndex] != null) {
               this.screens[this.screenIndex].onKeyDown(keyCode);
            }
         } else {
            this.handleKey(keyCode);
         }

         this.handlingKey = false;
      }

   }

   protected final void keyReleased(int keyCode) {
      if (!this.releasing && !this.busy) {
         this.releasing = true;

         // Exceptions from onKeyUp are swallowed, so releasing is always cleared again.
         try {
            this.idleTicks = 0;
            this.lastKey = 252645135;
            if (this.mainMode && this.screens[this.screenIndex] != null) {
               this.screens[this.screenIndex].onKeyUp(keyCode);
            }
         } catch (Exception e) {
         }

         this.releasing = false;
      }
   }

   /**
    * The PageLayout is created on first use and otherwise reflowed only when menuDirty is set. All
    * colours and coordinates come from its fields, and the side icons and labels are drawn only
    * when their widths are positive.
    */
   private void drawMenu(TranslatedGraphics g) {
      if (this.menu == null) {
         this.menu = new PageLayout(this);
      } else if (this.menuDirty) {
         this.menu.layout();
         this.menuDirty = false;
      }

      g.setColor(this.menu.win1Id);
      g.fillRect(0, 0, this.midlet.screenWidth, this.menu.itemWidth);
      g.setColor(this.menu.win3Id);
      g.drawRect(0, 0, this.midlet.screenWidth - 1, this.menu.itemWidth);
      g.drawRect(1, 1, this.midlet.screenWidth - 3, this.menu.itemWidth - 2);
      g.drawLine(this.menu.rightMarker, 0, this.menu.rightMarker, this.menu.itemWidth);
      g.drawLine(this.menu.centerMarker, 0, this.menu.centerMarker, this.menu.itemWidth);
      g.setColor(this.menu.win2Id);
      g.fillRect(this.menu.leftIndex, 0, this.menu.rightIndex - this.menu.leftIndex, this.menu.itemWidth + 3);
      g.drawLine(this.menu.leftIndex, 0, this.menu.leftIndex, this.menu.itemWidth);
      g.drawLine(this.menu.leftIndex, 2, this.menu.rightIndex, 2);
      g.drawLine(this.menu.rightIndex, 2, this.menu.rightIndex, this.menu.itemWidth);
      g.setColor(this.menu.win4Id);
      g.drawLine(4, this.menu.labelX + 4, 4, this.menu.maxIndex);
      g.drawLine(this.midlet.screenWidth - 4, this.menu.labelX + 4, this.midlet.screenWidth - 4, this.menu.maxIndex);
      g.drawLine(0, this.menu.maxIndex - 4, this.midlet.screenWidth, this.menu.maxIndex - 4);
      g.drawLine(0, this.menu.labelX + 4, this.midlet.screenWidth, this.menu.labelX + 4);
      g.drawLine(this.menu.centerMarker, 2, this.menu.centerMarker, this.menu.itemWidth - 2);
      g.setColor(this.menu.win3Id);
      g.drawLine(3, this.menu.labelX + 3, 3, this.menu.maxIndex);
      g.drawLine(this.midlet.screenWidth - 3, this.menu.labelX + 3, this.midlet.screenWidth - 3, this.menu.maxIndex);
      g.drawLine(0, this.menu.maxIndex - 3, this.midlet.screenWidth, this.menu.maxIndex - 3);
      g.drawLine(0, this.menu.labelX + 3, this.midlet.screenWidth, this.menu.labelX + 3);
      g.drawLine(this.menu.leftIndex - 1, 0, this.menu.leftIndex - 1, this.menu.itemWidth);
      g.drawLine(this.menu.rightIndex + 1, 2, this.menu.rightIndex + 1, this.menu.itemWidth);
      g.setColor(this.menu.win2Id);
      g.drawLine(2, this.menu.labelX, 2, this.menu.maxIndex);
      g.drawLine(this.midlet.screenWidth - 2, this.menu.labelX, this.midlet.screenWidth - 2, this.menu.maxIndex);
      g.drawLine(0, this.menu.maxIndex - 2, this.midlet.screenWidth, this.menu.maxIndex - 2);
      g.drawLine(0, this.menu.labelX + 2, this.midlet.screenWidth, this.menu.labelX + 2);
      g.setColor(this.menu.win3Id);
      g.drawLine(1, this.menu.labelX, 1, this.menu.maxIndex);
      g.drawLine(this.midlet.screenWidth - 1, this.menu.labelX, this.midlet.screenWidth - 1, this.menu.maxIndex);
      g.drawLine(0, this.menu.maxIndex - 1, this.midlet.screenWidth, this.menu.maxIndex - 1);
      g.drawLine(0, this.menu.labelX + 1, this.menu.leftIndex, this.menu.labelX + 1);
      g.drawLine(this.menu.rightIndex, this.menu.labelX + 1, this.midlet.screenWidth, this.menu.labelX + 1);
      g.drawLine(this.menu.leftIndex + 1, 0, this.menu.leftIndex + 1, this.menu.itemWidth + 2);
      g.drawLine(this.menu.leftIndex, 1, this.menu.rightIndex, 1);
      g.drawLine(this.menu.rightIndex - 1, 2, this.menu.rightIndex - 1, this.menu.itemWidth + 2);
      g.setColor(this.menu.win4Id);
      g.drawLine(0, this.menu.labelX, 0, this.menu.maxIndex);
      g.drawLine(this.midlet.screenWidth, this.menu.labelX, this.midlet.screenWidth, this.menu.maxIndex);
      g.drawLine(0, this.menu.maxIndex, this.midlet.screenWidth, this.menu.maxIndex);
      g.drawLine(0, this.menu.labelX, this.menu.leftIndex, this.menu.labelX);
      g.drawLine(this.menu.rightIndex, this.menu.labelX, this.midlet.screenWidth, this.menu.labelX);
      g.drawLine(this.menu.leftIndex, 0, this.menu.leftIndex, this.menu.itemWidth);
      g.drawLine(this.menu.leftIndex, 0, this.menu.rightIndex, 0);
      g.drawLine(this.menu.rightIndex, 0, this.menu.rightIndex, this.menu.itemWidth);
      g.drawImage(this.menu.icon, this.menu.leftIndex + 4, this.menu.itemWidth / 2, 6);
      if (this.menu.leftLabelX > 0) {
         g.drawImage(this.menu.icon, this.menu.leftMarker + 3, this.menu.itemWidth / 2, 6);
      }

      if (this.menu.centerLabelX > 0) {
         g.drawImage(this.menu.icon, this.menu.centerMarker + 2, this.menu.itemWidth / 2, 6);
      }

      g.setColor(this.menu.win5Id);
      g.setFont(UiResources.fontTable[WinduMIDlet.instance.config.fontIndex]);
      // The centre label uses the layout's win5Id colour and the two side labels share one fixed
      // colour; each label is clipped to its own width.
      this.drawLabel(this.menu.centerText, g, this.menu.leftIndex + 21, this.menu.currentLabelWidth);
      g.setColor(5070540);
      if (this.menu.leftLabelX > 0) {
         this.drawLabel(this.menu.leftText, g, this.menu.leftMarker + 20, this.menu.leftLabelX);
      }

      if (this.menu.centerLabelX > 0) {
         this.drawLabel(this.menu.rightText, g, this.menu.centerMarker + 19, this.menu.centerLabelX);
      }

   }

   private void drawLabel(String text, TranslatedGraphics g, int x, int width) {
      // The clip is left narrowed after drawing, so callers reset it before drawing anything else.
      g.setClip(x, 0, width, this.menu.itemWidth);
      g.drawString(text, x, 3, 20);
   }

   private void handleKey(int keyCode) {
      // The key codes held in the MIDlet's frameWidth and frameHeight fields trigger the command
      // bar's two actions; game action 2 (LEFT) and 5 (RIGHT) move between screens, and any other
      // key closes the menu.
      if (keyCode == this.midlet.frameWidth) {
         this.midlet.commandBar.activateFirst();
      } else if (keyCode == this.midlet.frameHeight) {
         this.midlet.commandBar.activateSecond();
      } else {
         int gameAction;
         if ((gameAction = ((Canvas)this).getGameAction(keyCode)) == 2) {
            this.moveSelection(true);
         } else if (gameAction == 5) {
            this.moveSelection(false);
         } else {
            this.menu = null;
            this.setTransition((byte)4);
         }
      }
   }

   public final void run() {
      while(this.running) {
         try {
            // While a key is held, each pass sleeps 40 ms; for the first three ticks it also
            // sleeps frameDelay. From the fourth tick the screen's onKey is called, and if it
            // returns true the next pass starts at once without the frameDelay sleep.
            if (this.lastKey != 252645135) {
               ++this.idleTicks;
               Thread.sleep(40L);
               if (this.idleTicks < 4) {
                  Thread.sleep((long)this.frameDelay);
                  continue;
               }

               int key = this.lastKey;
               GameCanvas canvas = this;
               boolean repeated = false;
               if (!this.releasing && !canvas.busy) {
                  if (canvas.mainMode && canvas.screens[canvas.screenIndex] != null) {
                     repeated = canvas.screens[canvas.screenIndex].onKey(key);
                  } else {
                     repeated = false;
                  }
               }

               if (repeated) {
                  continue;
               }
            } else if (this.painting) {
               this.frameDelay = 40;
            } else {
               this.frameDelay = 60;
               ((Canvas)this).repaint();
               ((Canvas)this).serviceRepaints();
            }

            Thread.sleep((long)this.frameDelay);
         } catch (Exception e) {
         }
      }

   }

   public final void repaintNow() {
      ((Canvas)this).repaint();
      ((Canvas)this).serviceRepaints();
   }

   public final void swapScreens() {
      // In main mode, mainMode is cleared so that state 6 repaints the screen and flips back to
      // main mode; with the menu open, state 5 repaints the screen and redraws the menu over it.
      if (this.mainMode) {
         this.mainMode = false;
         this.setTransition((byte)6);
      } else {
         this.setTransition((byte)5);
      }

   }

   public final void pushScreen(Screen screen) {
      // Polls every 30 ms until no edit or paint is running.
      while(this.busy || this.painting) {
         try {
            Thread.sleep(30L);
         } catch (Exception e) {
         }
      }

      if (screen == null) {
         return;
      }

      this.busy = true;
      this.currentScreenType = screen.getType();
      byte type = this.currentScreenType;
      GameCanvas canvas = this;
      boolean found;
      // If a screen of the same type is already in the ring, that entry becomes current and is
      // reactivated; the passed object is not stored.
      if (this.screens != null) {
         found = false;

         for(int i = 0; i < canvas.screens.length; ++i) {
            if (canvas.screens[i].getType() == type) {
               found = true;
               if (canvas.screenIndex != i) {
                  canvas.screens[canvas.screenIndex].dismiss();
                  canvas.screenIndex = i;
               }

               canvas.currentScreenType = type;
               canvas.activateScreen(canvas.screenIndex);
               break;
            }
         }
      } else {
         found = false;
      }

      if (!found) {
         if (this.screens == null) {
            this.screens = new Screen[1];
            this.screenIndex = 0;
            this.screens[this.screenIndex] = screen;
         } else {
            this.screens[this.screenIndex].dismiss();
            int slot;
            // Growth inserts right after the current entry: [A,B,C] with index 1 becomes [A,B,N,C]
            // with index 2.
            if (this.screens.length < this.maxScreens) {
               Screen[] grown = new Screen[this.screens.length + 1];
               ++this.screenIndex;

               for(int i = 0; i < this.screenIndex; ++i) {
                  grown[i] = this.screens[i];
               }

               for(slot = this.screenIndex + 1; slot < grown.length; ++slot) {
                  grown[slot] = this.screens[slot - 1];
               }

               this.screens = grown;
               this.screens[this.screenIndex] = screen;
            } else {
               // Full ring: the entry before the current one is reset and freed, and the rest
               // rotate back into its slot. For [a,b,c,d,e] with index 2, b is dropped and the
               // result is [e,a,c,N,d] with index 3, so the ring order from c is c,N,d,e,a.
               slot = (this.screenIndex + this.screens.length - 1) % this.screens.length;
               if (this.screens[slot] != null) {
                  this.screens[slot].reset();
                  this.screens[slot] = null;
               }

               for(slot = this.screens.length - 1; slot > 1; --slot) {
                  this.screens[(slot + this.screenIndex) % this.screens.length] = this.screens[(slot + this.screenIndex - 1) % this.screens.length];
               }

               this.screenIndex = (this.screenIndex + 1) % this.screens.length;
               this.screens[this.screenIndex] = screen;
            }

            // Adding a new screen in main mode starts a vertical slide; the slide's end flips
            // mainMode back.
            if (this.canSwitch && canvas.mainMode) {
               canvas.setTransition((byte)7);
               canvas.mainMode = !canvas.mainMode;
            }
         }

         this.screens[this.screenIndex].setPosition(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.scrollOffset);
         this.activateScreen(this.screenIndex);
      }

      // If the menu is open, the menu is reflowed and its options are rebuilt for the changed
      // ring.
      this.checkTransition();
      this.busy = false;
   }

   private void moveSelection(boolean previous) {
      int target = 0;
      // Moves one step through the ring with wrap-around, backward when previous is set; with a
      // single screen the target equals the current index and nothing happens.
      if (previous) {
         if (this.screenIndex > 0) {
            target = this.screenIndex - 1;
         } else {
            target = this.screens.length - 1;
         }
      } else if (this.screenIndex < this.screens.length - 1) {
         target = this.screenIndex + 1;
      } else {
         target = 0;
      }

      if (target != this.screenIndex) {
         this.pushScreen(this.screens[target]);
      }

   }

   public final void pushTemporary(Screen screen) {
      this.setCanSwitch(false);
      // The first call stashes the main ring and starts a fresh ring of at most 3 with switching
      // off; the previously current main screen is dismissed after the new one is in place. Later
      // calls add to the temporary ring.
      if (this.savedScreens == null) {
         this.savedScreens = this.screens;
         this.savedIndex = this.screenIndex;
         this.maxScreens = 3;
         this.screenIndex = 0;
         this.screens = null;
         this.pushScreen(screen);
         this.savedScreens[this.savedIndex].dismiss();
      } else {
         this.pushScreen(screen);
      }

   }

   public final void popTemporary(byte type) {
      // The main ring is restored only when the temporary ring holds just the one screen of this
      // type; otherwise that type is simply removed from the current ring. maxScreens is restored
      // before setCanSwitch, because setCanSwitch ignores the call while maxScreens is 1.
      if (this.screens.length == 1 && this.screens[0].getType() == type) {
         Screen temporary = this.screens[0];
         this.screens = this.savedScreens;
         this.screenIndex = this.savedIndex;
         this.maxScreens = this.midlet.config.navigationMode;
         // Pushing the saved current screen hits the found-by-type path, so it is only
         // reactivated.
         this.pushScreen(this.screens[this.screenIndex]);
         this.savedScreens = null;
         this.savedIndex = 0;
         temporary.reset();
         System.gc();
         this.setCanSwitch(true);
      } else {
         this.removeScreen(type);
      }

   }

   public final byte nextId() {
      // Starting from 1, ids run 2 up to 100, then 0, 1, 2 and so on.
      ++this.idCounter;
      if (this.idCounter > 100) {
         this.idCounter = 0;
      }

      return this.idCounter;
   }

   public final void removeScreen(byte type) {
      while(this.busy || this.painting) {
         try {
            Thread.sleep(30L);
         } catch (Exception e) {
         }
      }

      // A ring of one screen is never emptied.
      if (this.screens.length != 1) {
         this.busy = true;
         int removed = -1;

         int i;
         for(i = 0; i < this.screens.length; ++i) {
            if (this.screens[i].getType() == type) {
               this.screens[i].reset();
               this.screens[i] = null;
               removed = i;
               break;
            }
         }

         if (removed >= 0) {
            Screen[] remaining = new Screen[this.screens.length - 1];

            for(i = 0; i < removed; ++i) {
               remaining[i] = this.screens[i];
            }

            for(i = removed + 1; i < this.screens.length; ++i) {
               remaining[i - 1] = this.screens[i];
            }

            // screenIndex keeps its number and is clamped only past the end. For [A,B,C] with
            // index 1, removing A leaves [B,C] with index 1, so C becomes current.
            this.screens = remaining;
            if (this.screenIndex >= this.screens.length) {
               this.screenIndex = this.screens.length - 1;
            }

            this.currentScreenType = this.screens[this.screenIndex].getType();
            this.activateScreen(this.screenIndex);
         }

         this.checkTransition();
         this.busy = false;
      }
   }

   public final void replaceScreen(byte i, Screen screen) {
   while(busy || painting) {
		try{ Thread.sleep(30); }
		catch(Exception ex) {
		}
   }
   busy = true;
   currentScreenType = screen.getType();

   int index = -1;
   for(int i1 = 0; i1 < screens.length; i1++) {
		if(screens[i1].getType() == i) {
			index = i1;
			screens[index].reset();
			screens[index] = null;
			break;
		}
	}
	if(index >= 0) {
		if(screenIndex != index)
			screens[screenIndex].dismiss();
		screenIndex = index;
		screens[screenIndex] = screen;
		activateScreen(screenIndex);
   } else {
		// busy is cleared first because pushScreen waits until busy is false and would otherwise
		// wait forever.
		busy = false;
		pushScreen(screen);
	}
	checkTransition();
	busy = false;
}

   public final Screen findScreen(int type) {
      for(int i = 0; i < this.screens.length; ++i) {
         if (this.screens[i].getType() == type) {
            return this.screens[i];
         }
      }

      return null;
   }

   public final Screen currentScreen() {
      return this.screens[this.screenIndex];
   }

   protected final void hideNotify() {
      // Clearing the held key stops key repeat while the canvas is hidden.
      this.lastKey = 252645135;
   }

   /**
    * Does the same as swapScreens after dropping any held key and re-asserting full-screen mode.
    */
   protected final void showNotify() {
      this.lastKey = 252645135;
      ((Canvas)this).setFullScreenMode(true);
      if (this.mainMode) {
         this.mainMode = false;
         this.setTransition((byte)6);
      } else {
         this.setTransition((byte)5);
      }

   }

   public final void refresh() {
      this.midlet.showDisplayable(this);
      if (this.mainMode) {
         this.activateScreen(this.screenIndex);
      } else {
         this.setTransition((byte)5);
      }

   }

   public final void addCommand2(Command command, byte source) {
      if (command == UiResources.menuCommands[25]) {
         // The FIRE key code goes through handleKey, which closes the menu unless that code
         // matches one of the command-bar keys; command 24 moves forward one screen and command 26
         // removes the current one.
         this.handleKey(((Canvas)this).getKeyCode(Canvas.FIRE));
      } else if (command == UiResources.menuCommands[24]) {
         this.moveSelection(false);
      } else if (command == UiResources.menuCommands[26]) {
         this.removeScreen(this.screens[this.screenIndex].getType());
      }

   }

   public final void draw(TranslatedGraphics g) {
      if (this.mainMode) {
         if (this.screens[this.screenIndex] != null) {
            this.screens[this.screenIndex].draw(g);
         }
      } else {
         this.drawScreen(g);
      }

   }

   public final void setState(byte state) {
      this.midlet.commandBar.detachListener(this);
      OptionNode options;
      // No options are added when the command bar returns none. Commands 24 and 26 are offered
      // only with more than one screen, which matches removeScreen's refusal to empty the ring.
      if ((options = WinduMIDlet.instance.commandBar.createOptions(this, (byte)-1)) == null) {
         return;
      }

      options.addChild(25, (byte)-1);
      if (this.screens.length > 1) {
         options.addChild(24, (byte)-1);
         options.addChild(26, (byte)-1);
      }

      WinduMIDlet.instance.commandBar.updateLabels(this);
   }

   public final void setBusy(boolean busy) {
      this.busy = busy;
   }

   private void setCanSwitch(boolean canSwitch) {
      // With maxScreens of 1 or less the call is ignored, so a single-screen configuration never
      // enables switching.
      if (this.maxScreens > 1) {
         this.canSwitch = canSwitch;
      }

   }

   protected final void sizeChanged(int width, int height) {
      if (width > this.midlet.screenWidth) {
         this.midlet.screenWidth = width;
      }

      if (height > this.midlet.screenHeight) {
         this.midlet.screenHeight = height;
         this.midlet.scrollOffset = height - this.midlet.config.reservedHeight;
      }

   }

   private void checkTransition() {
      if (!this.mainMode) {
         // When the menu is idle or has state 5 pending, state 3 is chosen instead so the next
         // paint reflows the menu; the canvas also re-registers as listener and its options are
         // rebuilt.
         if (this.transitionState == 2 || this.transitionState == 5) {
            this.transitionState = 3;
            MenuCanvas commandBar = this.midlet.commandBar;
            GameCanvas canvas = this;
            MenuCanvas bar = commandBar;
            bar.listener = canvas;
            this.setState((byte)-1);
         }
      }
   }

   private void setTransition(byte state) {
      // Requests are dropped unless the state is idle, so a transition in progress cannot be
      // replaced.
      if (this.transitionState == 2) {
         this.transitionState = state;
      }

   }

   private void activateScreen(int index) {
      this.screens[index].update();
      this.screens[index].refresh();
   }

   public final void destroyScreens() {
      if (this.screens != null) {
         // Releases each screen from a copy, so the loop does not depend on the screens array
         // staying unchanged, then asks the MIDlet to switch to screen -1.
         Screen[] copy = new Screen[this.screens.length];

         int i;
         for(i = 0; i < copy.length; ++i) {
            copy[i] = this.screens[i];
         }

         for(i = 0; i < copy.length; ++i) {
            copy[i].release();
         }

         WinduMIDlet.instance.switchScreen((byte)-1);
      }

   }

   public final void setCallback(OptionNode options) {
   }

   static WinduMIDlet getMidlet(GameCanvas canvas) {
      return canvas.midlet;
   }
}
