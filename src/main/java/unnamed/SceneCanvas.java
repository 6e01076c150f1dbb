/*
 * Manages a full-screen MIDP canvas that keeps a short ring of Host screens, shows one at a time,
 * and offers an overlay mode with a tab bar for moving between them. A thread started by the
 * constructor drives painting and key repeat: it sleeps 60 ms between repaints and, while a key is
 * held, asks the current screen to handle it once four 40 ms ticks have passed. showScreen,
 * removeScreen and replaceScreen edit the screens array and currentIndex, and they wait on the
 * shared switching and painting flags so that the list is not changed during a paint or a slide.
 * The isActive flag chooses between drawing the current screen directly and running the
 * transitionState machine in drawFrame, which plays slide animations and draws the overlay.
 * setTransitionState only starts a new state from the idle state 2.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneCanvas extends Canvas implements MenuListener, Runnable {
    /**
     * True means the current screen draws itself and gets keys; false means drawFrame runs the
     * transitionState machine, and most of its states end by toggling this flag back.
     */
    private boolean isActive = true;
    private WinduMIDlet midlet;
    /**
     * Screen list kept in ring order around currentIndex; null until the first showScreen, and
     * removeScreen leaves a one-entry list alone.
     */
    protected Host[] screens;
    /**
     * Cap on the list length, read from settings.renderQuality, lowered to 3 by pushScreen and
     * restored by popScreen; a value of 1 keeps multi-screen shortcuts off.
     */
    private int maxScreens = 5;
    /**
     * Starts at 1, but showScreen sets it to 0 when it creates the first list.
     */
    protected int currentIndex = 1;
    /**
     * Set while the list is edited or a slide plays; key handling and the hold-repeat loop skip
     * their work, and the list-editing methods poll every 30 ms until it clears.
     */
    private boolean switching = false;
    /**
     * Enables the star and pound shortcuts and the vertical slide for an added screen; false
     * whenever maxScreens is 1.
     */
    private boolean multiScreen;
    /**
     * Makes drawHud call hud.layout() once on its next draw; set by transition state 3.
     */
    private boolean refreshHud;
    /**
     * One wrapper reused across paint calls and pointed at each new Graphics.
     */
    private TranslatedGraphics painter;
    /**
     * Re-entry guard for drawFrame; run also reads it to skip a repaint and shorten its sleep to
     * 40 ms.
     */
    private boolean painting = false;
    /**
     * Offscreen copy of the current screen used during a slide; set back to null when the slide
     * ends.
     */
    private Image transitionImage;
    /**
     * drawFrame state: 2 is idle with the overlay drawn, 0-1 and 7-8 are horizontal and vertical
     * slides, 3 and 5 redraw screen and overlay, 4 and 6 paint the screen and toggle isActive.
     */
    private byte transitionState = 2;
    /**
     * Counts slide frames down to -1; each frame's offset is a fraction of the width or height
     * with this value as numerator.
     */
    private byte transitionStep;
    private boolean menuEnabled = true;
    // 0xf0f0f0f (252645135) marks that no key is being held
    private int pendingKey = 0xf0f0f0f;
    /**
     * Loop passes counted by run while pendingKey holds a key; reset on every press and release.
     */
    private int keyHoldTicks;
    /**
     * Drops a keyPressed that arrives while another press is still being handled.
     */
    private boolean inKeyHandler = false;
    /**
     * Set while keyReleased runs; run does not fire a hold repeat during that time.
     */
    private boolean inKeyRelease = false;
    private long lastKeyTime = System.currentTimeMillis();
    private int lastKeyCode;
    /**
     * Window in milliseconds within which a second press of the same key counts as a double tap.
     */
    private int doubleTapMillis = 400;
    private boolean doubleTap = false;
    /**
     * Layout of the overlay tab bar; created lazily by drawHud and set to null when leaving the
     * overlay so it is rebuilt on the next visit.
     */
    private PagerLayout hud;
    public static final String[] cursorLabels = new String[]{"   ", ">>>", ">> ", ">  "};
    private boolean running = true;
    /**
     * Milliseconds slept after each pass of run, and also passed to every screen paint; 60 after a
     * repaint, 40 while a paint is still in progress.
     */
    private int frameDelay;
    private byte idCounter = (byte)0;
    /**
     * Kind of the screen most recently shown; sizeChanged uses it to find the entry to reactivate.
     */
    public byte currentScreenType;
    /**
     * Outer list put aside by pushScreen while a nested list is shown, with savedIndex as its
     * current index; null when nothing is pushed.
     */
    private Host[] savedScreens = null;
    private int savedIndex;
    /**
     * While set, every key press calls stopMusic on the midlet's helpOverlay before normal
     * handling.
     */
    protected boolean quitPending = false;

    /**
     * Reads maxScreens from settings, so renderQuality 1 disables multi-screen mode, then starts
     * the repaint and key-repeat thread after all fields are set.
     */
    public SceneCanvas(WinduMIDlet midlet) {
        super();
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.maxScreens = this.midlet.settings.renderQuality;
        if (this.maxScreens == 1) {
            this.multiScreen = false;
        } else {
            this.multiScreen = true;
        }

        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Draws the scene through drawFrame and then, when bottomY leaves rows below the scene, the
     * soft-key bar; a soft action of -1 gives an empty label, and any other value indexes
     * UiResources.commands.
     */
    protected final void paint(Graphics graphics) {
        if (this.painter == null) {
            this.painter = new TranslatedGraphics(graphics);
        } else {
            this.painter.setGraphics(graphics);
        }

        this.drawFrame(this.painter);
        if (this.midlet.bottomY < this.midlet.screenHeight) {
            // drawLabelPanel leaves a narrow clip set, so the clip is reset before the soft keys
            // are drawn.
            this.painter.resetClip();
            MessageCanvas bar = this.midlet.commandBar;
            String leftLabel = "";
            String rightLabel = "";
            if (bar.leftSoftAction != -1) {
                leftLabel = UiResources.commands[bar.leftSoftAction].getLabel();
            }

            if (bar.rightSoftAction != -1) {
                rightLabel = UiResources.commands[bar.rightSoftAction].getLabel();
            }

            bar.paintSoftKeys(leftLabel, rightLabel, this.painter);
        }

    }

    private void drawFrame(TranslatedGraphics gfx) {
        // A nested or concurrent call draws nothing and returns at once.
        if (!this.painting) {
            this.painting = true;
            try {
                if (this.isActive) {
                    if (!this.switching && this.screens[this.currentIndex] != null) {
                        this.screens[this.currentIndex].paint(gfx, this.frameDelay, false);
                    }
                } else {
                    // In overlay mode each repaint advances the state machine by at most one step.
                    switch(this.transitionState) {
                    case 0:
                        if (!this.switching) {
                            this.switching = true;
                            // Captures the current screen once into an offscreen image with the
                            // full-repaint flag true, then slides it in from the right over five
                            // frames: with screenWidth 240 the x offsets are 192, 144, 96, 48 and
                            // 0. Anchor 20 is TOP|LEFT.
                            this.transitionImage = Image.createImage(this.getWidth(), this.getHeight());
                            if (this.screens[this.currentIndex] != null) {
                                this.screens[this.currentIndex].paint(new TranslatedGraphics(this.transitionImage.getGraphics()), this.frameDelay, true);
                            }

                            this.transitionStep = (byte)4;
                            gfx.drawImage(this.transitionImage, this.midlet.screenWidth * this.transitionStep / 5, 0, 20);
                            --this.transitionStep;
                            this.transitionState = 1;
                        }
                        break;
                    case 1:
                        // Once the step has passed 0 the slide ends: switching clears and isActive
                        // flips, which after the pound-key path returns keys to the screen.
                        if (this.transitionStep >= 0) {
                            gfx.drawImage(this.transitionImage, this.midlet.screenWidth * this.transitionStep / 5, 0, 20);
                            --this.transitionStep;
                        } else {
                            this.switching = false;
                            this.isActive = !this.isActive;
                            this.transitionImage = null;
                            this.transitionState = 2;
                        }
                        break;
                    case 2:
                        if (!this.switching) {
                            this.drawHud(gfx);
                        }
                        break;
                    case 3:
                        if (!this.switching) {
                            // Like state 5 but first has drawHud recompute the layout;
                            // checkTransition picks this state after the list has changed.
                            this.refreshHud = true;
                            this.screens[this.currentIndex].paint(gfx, this.frameDelay, true);
                            // The screen's paint may have narrowed the clip, so it is widened
                            // before the overlay is drawn.
                            gfx.setClipRect(0, 0, this.getWidth(), this.getHeight());
                            this.drawHud(gfx);
                            this.transitionState = 2;
                        }
                        break;
                    case 4:
                        if (!this.switching) {
                            // Leaves the overlay: the current screen is made current again and
                            // painted in full, and isActive flips back to true.
                            this.activateScreen(this.currentIndex);
                            this.screens[this.currentIndex].paint(gfx, this.frameDelay, true);
                            this.isActive = !this.isActive;
                            this.transitionState = 2;
                        }
                        break;
                    case 5:
                        if (!this.switching) {
                            this.screens[this.currentIndex].paint(gfx, this.frameDelay, true);
                            gfx.setClipRect(0, 0, this.getWidth(), this.getHeight());
                            this.drawHud(gfx);
                            this.transitionState = 2;
                        }
                        break;
                    case 6:
                        if (!this.switching) {
                            // requestTransition sets isActive false before choosing this state, so
                            // the flip here restores it and the net effect is one full repaint
                            // while the screen stays active.
                            this.screens[this.currentIndex].paint(gfx, this.frameDelay, true);
                            this.isActive = !this.isActive;
                            this.transitionState = 2;
                        }
                        break;
                    case 7:
                        if (!this.switching) {
                            // Vertical slide used when showScreen adds a screen: seven frames, and
                            // with bottomY 280 the y offsets are 240, 200, 160, 120, 80, 40 and 0.
                            this.switching = true;
                            this.transitionImage = Image.createImage(this.getWidth(), this.getHeight());
                            if (this.screens[this.currentIndex] != null) {
                                this.screens[this.currentIndex].paint(new TranslatedGraphics(this.transitionImage.getGraphics()), this.frameDelay, true);
                            }

                            this.transitionStep = (byte)6;
                            gfx.drawImage(this.transitionImage, 0, this.midlet.bottomY * this.transitionStep / 7, 20);
                            --this.transitionStep;
                            this.transitionState = 8;
                        }
                        break;
                    case 8:
                        if (this.transitionStep >= 0) {
                            gfx.drawImage(this.transitionImage, 0, this.midlet.bottomY * this.transitionStep / 7, 20);
                            --this.transitionStep;
                        } else {
                            this.switching = false;
                            this.isActive = !this.isActive;
                            this.transitionImage = null;
                            this.transitionState = 2;
                        }
                    }
                }
            } finally {
                // Reset also when a screen's paint throws, or every later showScreen waits forever.
                this.painting = false;
            }
        }
    }

    /**
     * Handles the star and pound shortcuts first, then records the key in pendingKey for hold
     * repeat and passes it to the current screen or, in overlay mode, to handleKeyAction.
     */
    public final void keyPressed(int kc) {
        long now = System.currentTimeMillis();
        // A press of the same key within doubleTapMillis of the last one sets doubleTap; the press
        // right after a double tap always clears it, so three quick presses count only once.
        if (!this.doubleTap) {
            this.doubleTap = now - this.lastKeyTime < (long)this.doubleTapMillis && kc == this.lastKeyCode;
        } else {
            this.doubleTap = false;
        }

        this.lastKeyTime = now;
        this.lastKeyCode = kc;
        if (this.quitPending) {
            WinduMIDlet.instance.helpOverlay.stopMusic();
        }

        if (!this.switching) {
            if (this.menuEnabled && this.multiScreen) {
                // 42 is Canvas.KEY_STAR: from the screen it opens the overlay and installs its
                // soft keys through onKey; in the overlay it drops the layout and leaves through
                // state 4.
                if (kc == 42) {
                    if (this.isActive) {
                        this.setTransitionState((byte)2);
                        this.isActive = !this.isActive;
                        this.onKey((byte)-1);
                    } else {
                        this.hud = null;
                        this.setTransitionState((byte)4);
                    }

                    return;
                }

                // 35 is Canvas.KEY_POUND: from the screen it shows the next entry in the ring,
                // wrapping by the modulo, and starts the horizontal slide; with one screen, or in
                // the overlay, it does nothing.
                if (kc == 35) {
                    if (this.isActive) {
                        this.pendingKey = 252645135;
                        if (this.screens != null && this.screens.length > 1) {
                            this.showScreen(this.screens[(this.currentIndex + 1) % this.screens.length]);
                            this.setTransitionState((byte)0);
                            this.isActive = !this.isActive;
                        }
                    }

                    return;
                }
            }

            if (!this.inKeyHandler) {
                this.inKeyHandler = true;
                this.pendingKey = kc;
                this.keyHoldTicks = 0;
                if (this.isActive) {
                    if (this.screens[this.currentIndex] != null) {
                        this.screens[this.currentIndex].onFirePressed(kc);
                    }
                } else if (this.transitionState != 6) {
                    this.handleKeyAction(kc);
                }

                this.inKeyHandler = false;
            }
        }
    }

    protected final void keyReleased(int kc) {
        if (!this.inKeyRelease && !this.switching) {
            this.inKeyRelease = true;

            // Exceptions are printed and swallowed so inKeyRelease is cleared below; otherwise
            // every later release would be dropped.
            try {
                this.keyHoldTicks = 0;
                this.pendingKey = 252645135;
                if (this.doubleTap) {
                    Host tapped = this.screens[this.currentIndex];
                }

                if (this.isActive && this.screens[this.currentIndex] != null) {
                    this.screens[this.currentIndex].onFireReleased(kc);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.doubleTap) {
                this.doubleTap = false;
            }

            this.inKeyRelease = false;
        }
    }

    /**
     * Draws the overlay: a tab strip of height rowHeight across the top, with the selected tab
     * between firstX and width, and a frame of nested lines from baseY down to lastIndex, using
     * the layout's five colours.
     */
    private void drawHud(TranslatedGraphics gfx) {
        if (this.hud == null) {
            this.hud = new PagerLayout(this);
        } else if (this.refreshHud) {
            this.hud.layout();
            this.refreshHud = false;
        }

        gfx.setColor(this.hud.keyWin1);
        gfx.fillRect(0, 0, this.midlet.screenWidth, this.hud.rowHeight);
        gfx.setColor(this.hud.keyWin3);
        gfx.drawRect(0, 0, this.midlet.screenWidth - 1, this.hud.rowHeight);
        gfx.drawRect(1, 1, this.midlet.screenWidth - 3, this.hud.rowHeight - 2);
        gfx.drawLine(this.hud.thirdX, 0, this.hud.thirdX, this.hud.rowHeight);
        gfx.drawLine(this.hud.fourthX, 0, this.hud.fourthX, this.hud.rowHeight);
        gfx.setColor(this.hud.keyWin2);
        gfx.fillRect(this.hud.firstX, 0, this.hud.width - this.hud.firstX, this.hud.rowHeight + 3);
        gfx.drawLine(this.hud.firstX, 0, this.hud.firstX, this.hud.rowHeight);
        gfx.drawLine(this.hud.firstX, 2, this.hud.width, 2);
        gfx.drawLine(this.hud.width, 2, this.hud.width, this.hud.rowHeight);
        gfx.setColor(this.hud.keyWin4);
        gfx.drawLine(4, this.hud.baseY + 4, 4, this.hud.lastIndex);
        gfx.drawLine(this.midlet.screenWidth - 4, this.hud.baseY + 4, this.midlet.screenWidth - 4, this.hud.lastIndex);
        gfx.drawLine(0, this.hud.lastIndex - 4, this.midlet.screenWidth, this.hud.lastIndex - 4);
        gfx.drawLine(0, this.hud.baseY + 4, this.midlet.screenWidth, this.hud.baseY + 4);
        gfx.drawLine(this.hud.fourthX, 2, this.hud.fourthX, this.hud.rowHeight - 2);
        gfx.setColor(this.hud.keyWin3);
        gfx.drawLine(3, this.hud.baseY + 3, 3, this.hud.lastIndex);
        gfx.drawLine(this.midlet.screenWidth - 3, this.hud.baseY + 3, this.midlet.screenWidth - 3, this.hud.lastIndex);
        gfx.drawLine(0, this.hud.lastIndex - 3, this.midlet.screenWidth, this.hud.lastIndex - 3);
        gfx.drawLine(0, this.hud.baseY + 3, this.midlet.screenWidth, this.hud.baseY + 3);
        gfx.drawLine(this.hud.firstX - 1, 0, this.hud.firstX - 1, this.hud.rowHeight);
        gfx.drawLine(this.hud.width + 1, 2, this.hud.width + 1, this.hud.rowHeight);
        gfx.setColor(this.hud.keyWin2);
        gfx.drawLine(2, this.hud.baseY, 2, this.hud.lastIndex);
        gfx.drawLine(this.midlet.screenWidth - 2, this.hud.baseY, this.midlet.screenWidth - 2, this.hud.lastIndex);
        gfx.drawLine(0, this.hud.lastIndex - 2, this.midlet.screenWidth, this.hud.lastIndex - 2);
        gfx.drawLine(0, this.hud.baseY + 2, this.midlet.screenWidth, this.hud.baseY + 2);
        gfx.setColor(this.hud.keyWin3);
        gfx.drawLine(1, this.hud.baseY, 1, this.hud.lastIndex);
        gfx.drawLine(this.midlet.screenWidth - 1, this.hud.baseY, this.midlet.screenWidth - 1, this.hud.lastIndex);
        gfx.drawLine(0, this.hud.lastIndex - 1, this.midlet.screenWidth, this.hud.lastIndex - 1);
        gfx.drawLine(0, this.hud.baseY + 1, this.hud.firstX, this.hud.baseY + 1);
        gfx.drawLine(this.hud.width, this.hud.baseY + 1, this.midlet.screenWidth, this.hud.baseY + 1);
        gfx.drawLine(this.hud.firstX + 1, 0, this.hud.firstX + 1, this.hud.rowHeight + 2);
        gfx.drawLine(this.hud.firstX, 1, this.hud.width, 1);
        gfx.drawLine(this.hud.width - 1, 2, this.hud.width - 1, this.hud.rowHeight + 2);
        gfx.setColor(this.hud.keyWin4);
        gfx.drawLine(0, this.hud.baseY, 0, this.hud.lastIndex);
        gfx.drawLine(this.midlet.screenWidth, this.hud.baseY, this.midlet.screenWidth, this.hud.lastIndex);
        gfx.drawLine(0, this.hud.lastIndex, this.midlet.screenWidth, this.hud.lastIndex);
        gfx.drawLine(0, this.hud.baseY, this.hud.firstX, this.hud.baseY);
        gfx.drawLine(this.hud.width, this.hud.baseY, this.midlet.screenWidth, this.hud.baseY);
        gfx.drawLine(this.hud.firstX, 0, this.hud.firstX, this.hud.rowHeight);
        gfx.drawLine(this.hud.firstX, 0, this.hud.width, 0);
        gfx.drawLine(this.hud.width, 0, this.hud.width, this.hud.rowHeight);
        // Anchor 6 is VCENTER|LEFT, so icons are centred vertically in the strip.
        gfx.drawImage(this.hud.iconImage, this.hud.firstX + 4, this.hud.rowHeight / 2, 6);
        // Side tabs and their icons are drawn only when leftLabelX or rightLabelX is positive; the
        // same fields serve as the clip widths of those labels.
        if (this.hud.leftLabelX > 0) {
            gfx.drawImage(this.hud.iconImage, this.hud.secondX + 3, this.hud.rowHeight / 2, 6);
        }

        if (this.hud.rightLabelX > 0) {
            gfx.drawImage(this.hud.iconImage, this.hud.fourthX + 2, this.hud.rowHeight / 2, 6);
        }

        gfx.setColor(this.hud.keyWin5);
        gfx.setFont(UiResources.fonts[WinduMIDlet.instance.settings.themeIndex]);
        this.drawLabelPanel(this.hud.centerText, gfx, this.hud.firstX + 21, this.hud.labelY);
        gfx.setColor(5070540);
        if (this.hud.leftLabelX > 0) {
            this.drawLabelPanel(this.hud.leftText, gfx, this.hud.secondX + 20, this.hud.leftLabelX);
        }

        if (this.hud.rightLabelX > 0) {
            this.drawLabelPanel(this.hud.rightText, gfx, this.hud.fourthX + 19, this.hud.rightLabelX);
        }

    }

    /**
     * Clips to a box of the given width from x across the strip, so long labels are cut off; the
     * clip is left set for the caller.
     */
    private void drawLabelPanel(String label, TranslatedGraphics gfx, int x, int width) {
        gfx.setClipRect(x, 0, width, this.hud.rowHeight);
        gfx.drawString(label, x, 3, 20);
    }

    private void handleKeyAction(int key) {
        // Key codes equal to midlet.leftSoftKey or rightSoftKey act as the left and right soft keys in
        // the overlay.
        if (key == this.midlet.leftSoftKey) {
            this.midlet.commandBar.onLeftSoftKey();
        } else if (key == this.midlet.rightSoftKey) {
            this.midlet.commandBar.onRightSoftKey();
        } else {
            // Game action 2 is Canvas.LEFT and cycles back, 5 is Canvas.RIGHT and cycles forward;
            // any other key leaves the overlay through state 4.
            int ga;
            if ((ga = this.getGameAction(key)) == 2) {
                this.cycleScreen(true);
            } else if (ga == 5) {
                this.cycleScreen(false);
            } else {
                this.hud = null;
                this.setTransitionState((byte)4);
            }
        }
    }

    /**
     * Loop of the thread started in the constructor; it runs for as long as running stays true.
     */
    public final void run() {
        while(this.running) {
            try {
                // While a key is held no repaint is requested here; each pass waits 40 ms plus
                // frameDelay, and from the fourth tick on handleKey is called on every pass until
                // it returns true, which clears the held key.
                if (this.pendingKey != 252645135) {
                    ++this.keyHoldTicks;
                    Thread.sleep(40L);
                    if (this.keyHoldTicks >= 4) {
                        int heldKey = this.pendingKey;
                        // Repeats go only to an active, non-null current screen and never during a
                        // release or a list edit.
                        if (!this.inKeyRelease && !this.switching ? this.isActive && this.screens[this.currentIndex] != null && this.screens[this.currentIndex].handleKey(heldKey) : false) {
                            this.keyHoldTicks = 0;
                            this.pendingKey = 252645135;
                            continue;
                        }
                    }
                } else if (this.painting) {
                    this.frameDelay = 40;
                } else {
                    this.frameDelay = 60;
                    this.repaint();
                    this.serviceRepaints();
                }

                Thread.sleep((long)this.frameDelay);
            } catch (Exception e) {
                ;
            }
        }

    }

    public final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Forces one full repaint of the current screen through state 6 when active, or a redraw of
     * screen and overlay through state 5 when not; the state only changes if the machine is idle.
     */
    public final void requestTransition() {
        if (this.isActive) {
            this.isActive = false;
            this.setTransitionState((byte)6);
        } else {
            this.setTransitionState((byte)5);
        }

    }

    /**
     * Shows a screen, reusing the list entry of the same kind when there is one and otherwise
     * inserting it after the current entry. It first polls every 30 ms until no edit or paint is
     * running and keeps switching true while editing; a null screen is ignored.
     */
    public final void showScreen(Host screen) {
        while(this.switching || this.painting) {
            try {
                Thread.sleep(30L);
            } catch (Exception e) {
                ;
            }
        }

        if (screen != null) {
            this.switching = true;
            this.currentScreenType = screen.getKind();
            byte kind = this.currentScreenType;
            boolean found = false;
            int index;
            if (this.screens != null) {
                for(index = 0; index < this.screens.length; ++index) {
                    // Entries are matched by getKind and the first match wins; the previous
                    // current entry is released only when the index really changes.
                    if (this.screens[index].getKind() == kind) {
                        found = true;
                        if (this.currentIndex != index) {
                            this.screens[this.currentIndex].release();
                            this.currentIndex = index;
                        }

                        this.currentScreenType = kind;
                        this.activateScreen(this.currentIndex);
                        break;
                    }
                }
            }

            if (!found) {
                Runtime runtime;
                if (this.screens == null) {
                    this.screens = new Host[1];
                    this.currentIndex = 0;
                    this.screens[this.currentIndex] = screen;
                } else {
                    this.screens[this.currentIndex].release();
                    runtime = Runtime.getRuntime();
                    runtime.freeMemory();
                    runtime.totalMemory();
                    // With room left, the new screen goes right after the current one: [A,B,C]
                    // with currentIndex 1 plus D gives [A,B,D,C] with currentIndex 2.
                    if (this.screens.length < this.maxScreens) {
                        Host[] grown = new Host[this.screens.length + 1];
                        this.currentIndex = this.currentIndex + 1;

                        for(index = 0; index < this.currentIndex; ++index) {
                            grown[index] = this.screens[index];
                        }

                        for(index = this.currentIndex + 1; index < grown.length; ++index) {
                            grown[index] = this.screens[index - 1];
                        }

                        this.screens = grown;
                        this.screens[this.currentIndex] = screen;
                    } else {
                        // the list is full: drop the screen before the current one and rotate
                        index = (this.currentIndex + this.screens.length - 1) % this.screens.length;
                        if (this.screens[index] != null) {
                            this.screens[index].show();
                            this.screens[index] = null;
                        }

                        // Example with five slots, currentIndex 2 and [A,B,C,D,E]: B is dropped,
                        // the loop yields [E,A,C,D,D], then N lands at index 3, giving
                        // [E,A,C,N,D], so the ring from C reads C, N, D, E, A.
                        for(index = this.screens.length - 1; index > 1; --index) {
                            this.screens[(this.currentIndex + index) % this.screens.length] = this.screens[(this.currentIndex + index - 1) % this.screens.length];
                        }

                        this.currentIndex = (this.currentIndex + 1) % this.screens.length;
                        this.screens[this.currentIndex] = screen;
                    }

                    // Only the growing and full paths slide the new screen in; the very first
                    // screen appears without a slide.
                    if (this.multiScreen && this.isActive) {
                        this.setTransitionState((byte)7);
                        this.isActive = !this.isActive;
                    }
                }

                runtime = Runtime.getRuntime();
                runtime.freeMemory();
                runtime.totalMemory();
                // New screens are sized to the full width and the height above the soft-key bar.
                this.screens[this.currentIndex].setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
                // switching is cleared before activation; checkTransition then refreshes an open
                // overlay.
                this.switching = false;
                this.activateScreen(this.currentIndex);
            }

            this.checkTransition();
            this.switching = false;
        }
    }

    /**
     * Starts a nested list of at most three screens holding the given one, keeping the outer list
     * and index in savedScreens and savedIndex, and releases the outer current screen after the
     * new one is shown; later pushes only add to the nested list. Multi-screen shortcuts stay off
     * until popScreen.
     */
    public final void pushScreen(Host screen) {
        this.setMultiScreen(false);
        if (this.savedScreens == null) {
            this.savedScreens = this.screens;
            this.savedIndex = this.currentIndex;
            this.maxScreens = 3;
            this.currentIndex = 0;
            this.screens = null;
            this.showScreen(screen);
            this.savedScreens[this.savedIndex].release();
        } else {
            this.showScreen(screen);
        }
    }

    /**
     * Restores the outer list only when the nested list holds a single screen of this kind; the
     * popped screen's show() is called after the outer current screen is shown again. Otherwise
     * the kind is removed from the current list.
     */
    public final void popScreen(byte kind) {
        if (this.screens.length == 1 && this.screens[0].getKind() == kind) {
            Host popped = this.screens[0];
            this.screens = this.savedScreens;
            this.currentIndex = this.savedIndex;
            this.maxScreens = this.midlet.settings.renderQuality;
            this.showScreen(this.screens[this.currentIndex]);
            this.savedScreens = null;
            this.savedIndex = 0;
            popped.show();
            System.gc();
            this.setMultiScreen(true);
        } else {
            this.removeScreen(kind);
        }
    }

    /**
     * Returns 1 through 100 on successive calls, then 0, then 1 again; 101 still fits in a byte
     * before the reset.
     */
    public final byte nextId() {
        ++this.idCounter;
        if (this.idCounter > 100) {
            this.idCounter = (byte)0;
        }

        return this.idCounter;
    }

    /**
     * Picks the previous or next index with wraparound; with three screens, back from 0 gives 2
     * and forward from 2 gives 0. With one screen the target equals currentIndex and nothing
     * happens.
     */
    private void cycleScreen(boolean goBack) {
        int idx = 0;
        int target;
        if (goBack) {
            if (this.currentIndex > 0) {
                target = this.currentIndex - 1;
            } else {
                target = this.screens.length - 1;
            }
        } else if (this.currentIndex < this.screens.length - 1) {
            target = this.currentIndex + 1;
        } else {
            target = 0;
        }

        if (target != this.currentIndex) {
            this.showScreen(this.screens[target]);
        }
    }

    /**
     * Does nothing on a one-entry list. Otherwise removes the first entry of the given kind after
     * calling its show() and closes the gap; if no entry matches, the list is unchanged.
     */
    public final void removeScreen(byte kind) {
        while(this.switching || this.painting) {
            try {
                Thread.sleep(30L);
            } catch (Exception e) {
                ;
            }
        }

        if (this.screens.length != 1) {
            this.switching = true;
            int removedIdx = -1;

            for(int index = 0; index < this.screens.length; ++index) {
                if (this.screens[index].getKind() == kind) {
                    this.screens[index].show();
                    this.screens[index] = null;
                    removedIdx = index;
                    break;
                }
            }

            if (removedIdx >= 0) {
                Host[] remaining = new Host[this.screens.length - 1];

                for(int index = 0; index < removedIdx; ++index) {
                    remaining[index] = this.screens[index];
                }

                for(int index = removedIdx + 1; index < this.screens.length; ++index) {
                    remaining[index - 1] = this.screens[index];
                }

                this.screens = remaining;
                // currentIndex keeps its number and is only clamped to the new last index: with
                // three entries, currentIndex 2 and index 0 removed, it becomes 1.
                if (this.currentIndex >= this.screens.length) {
                    this.currentIndex = this.screens.length - 1;
                }

                this.currentScreenType = this.screens[this.currentIndex].getKind();
                this.switching = false;
                this.activateScreen(this.currentIndex);
            }

            this.checkTransition();
            this.switching = false;
        }
    }

    /**
     * Puts newScreen into the slot of the first entry of the given kind, after calling that
     * entry's show(), and makes it current; the old current entry is released only when it sits in
     * another slot.
     */
    public final void replaceScreen(byte kind, Host newScreen) {
        while(this.switching || this.painting) {
            try {
                Thread.sleep(30L);
            } catch (Exception e) {
                ;
            }
        }

        this.switching = true;
        this.currentScreenType = newScreen.getKind();
        int replaceIdx = -1;

        for(int index = 0; index < this.screens.length; ++index) {
            if (this.screens[index].getKind() == kind) {
                replaceIdx = index;
                this.screens[index].show();
                this.screens[index] = null;
                break;
            }
        }

        if (replaceIdx >= 0) {
            if (this.currentIndex != replaceIdx) {
                this.screens[this.currentIndex].release();
            }

            this.currentIndex = replaceIdx;
            this.screens[this.currentIndex] = newScreen;
            this.activateScreen(this.currentIndex);
        } else {
            // No entry of this kind: switching must be cleared first, since showScreen would
            // otherwise wait on it forever, and newScreen is then added the normal way.
            this.switching = false;
            this.showScreen(newScreen);
        }

        this.checkTransition();
        this.switching = false;
    }

    /**
     * Returns the first entry whose kind matches, or null when none does.
     */
    public final Host findScreen(int kindId) {
        for(int index = 0; index < this.screens.length; ++index) {
            if (this.screens[index].getKind() == kindId) {
                return this.screens[index];
            }
        }

        return null;
    }

    /**
     * Null before the first screen has been shown.
     */
    public final Host currentScreen() {
        return this.screens == null ? null : this.screens[this.currentIndex];
    }

    /**
     * Clears the held key so the run loop stops repeating it while the canvas is hidden.
     */
    protected final void hideNotify() {
        this.pendingKey = 252645135;
    }

    /**
     * Clears any held key, reasserts full-screen mode and forces a redraw the same way
     * requestTransition does.
     */
    protected final void showNotify() {
        this.pendingKey = 252645135;
        this.setFullScreenMode(true);
        if (this.isActive) {
            this.isActive = false;
            this.setTransitionState((byte)6);
        } else {
            this.setTransitionState((byte)5);
        }

    }

    /**
     * Makes this canvas current on the midlet, then reactivates the current screen or, in overlay
     * mode, redraws screen and overlay through state 5.
     */
    public final void dismiss() {
        this.midlet.setScreen(this);
        if (this.isActive) {
            this.activateScreen(this.currentIndex);
        } else {
            this.setTransitionState((byte)5);
        }

    }

    public final void activate() {
        this.midlet.setScreen(this);
    }

    /**
     * Commands 91 and 69 act as the FIRE key in the overlay, which leaves it unless that key code
     * matches a soft key; 35 cycles forward, 90 removes the current screen's kind, and 32 clears
     * the command bar for the current screen and dismisses fileStore.
     */
    public final void onCommand(Command command, byte param) {
        if (command != UiResources.commands[91] && command != UiResources.commands[69]) {
            if (command == UiResources.commands[35]) {
                this.cycleScreen(false);
            } else if (command == UiResources.commands[90]) {
                this.removeScreen(this.screens[this.currentIndex].getKind());
            } else if (command == UiResources.commands[32]) {
                WinduMIDlet.instance.commandBar.clearIfCurrent(this.screens[this.currentIndex]);
                WinduMIDlet.instance.fileStore.dismiss();
            }
        } else {
            this.handleKeyAction(this.getKeyCode(Canvas.FIRE));
        }

    }

    /**
     * Always returns true; in overlay mode it runs one step of the drawFrame state machine.
     */
    public final boolean handlePaint(TranslatedGraphics gfx) {
        if (this.isActive) {
            if (this.screens[this.currentIndex] != null) {
                this.screens[this.currentIndex].handlePaint(gfx);
            }
        } else {
            this.drawFrame(gfx);
        }

        return true;
    }

    /**
     * Installs the overlay soft keys with a fresh NullCommandListener: 90 and 91 when more than
     * one screen exists, otherwise 69 and 91, since removeScreen would refuse to remove the last
     * screen.
     */
    public final void onKey(byte param) {
        NullCommandListener listener = new NullCommandListener(this);
        this.midlet.commandBar.clearIfCurrent(listener);
        if (this.screens.length > 1) {
            this.midlet.commandBar.setSoftKeyActions(90, 91, listener);
        } else {
            this.midlet.commandBar.setSoftKeyActions(69, 91, listener);
        }

    }

    /**
     * Setting this true blocks key handling and makes the list-editing methods wait until it is
     * cleared again.
     */
    public final void setSwitching(boolean value) {
        this.switching = value;
    }

    /**
     * Ignored when maxScreens is 1, so renderQuality 1 keeps multi-screen mode off even after
     * popScreen.
     */
    private void setMultiScreen(boolean set) {
        if (this.maxScreens > 1) {
            this.multiScreen = set;
        }

    }

    protected final void sizeChanged(int newWidth, int newHeight) {
        // 1 when the screen is at least as tall as it is wide
        int oldOrientation = this.midlet.screenHeight >= this.midlet.screenWidth ? 1 : 0;
        int newOrientation = newHeight >= newWidth ? 1 : 0;
        int maxDim1 = this.midlet.screenHeight >= this.midlet.screenWidth ? this.midlet.screenHeight : this.midlet.screenWidth;
        int maxDim2 = this.midlet.screenWidth >= this.midlet.screenHeight ? this.midlet.screenHeight : this.midlet.screenWidth;
        int maxDim3 = newHeight >= newWidth ? newHeight : newWidth;
        int maxDim4 = newWidth >= newHeight ? newHeight : newWidth;
        // Each side keeps the larger of its old and new lengths, so the stored size never shrinks:
        // with 240x320 stored and a 320x240 report, the long side is 320 and the short side 240.
        maxDim1 = maxDim1 >= maxDim3 ? maxDim1 : maxDim3;
        maxDim2 = maxDim2 >= maxDim4 ? maxDim2 : maxDim4;
        // Stored dimensions change only on the first call, while bottomY is still 0, or when
        // orientation flips; bottomY leaves settings.rowHeight rows for the soft-key bar.
        if (this.midlet.bottomY == 0 || oldOrientation != newOrientation) {
            if (newOrientation != 0) {
                this.midlet.screenHeight = maxDim1;
                this.midlet.screenWidth = maxDim2;
            } else {
                this.midlet.screenHeight = maxDim2;
                this.midlet.screenWidth = maxDim1;
            }

            this.midlet.bottomY = this.midlet.screenHeight - this.midlet.settings.rowHeight;
        }

        // Only an orientation flip pushes the new size to the midlet instance, reactivates the
        // screen of currentScreenType and forces a redraw.
        boolean sizeChanged = oldOrientation != newOrientation;
        if (sizeChanged) {
            WinduMIDlet.instance.screenWidth = this.midlet.screenWidth;
            WinduMIDlet.instance.screenHeight = this.midlet.screenHeight;
            WinduMIDlet.instance.bottomY = this.midlet.bottomY;
            byte kind = this.currentScreenType;
            if (this.screens != null) {
                for(int index = 0; index < this.screens.length; ++index) {
                    if (this.screens[index].getKind() == kind) {
                        if (this.currentIndex != index) {
                            this.screens[this.currentIndex].release();
                            this.currentIndex = index;
                        }

                        this.currentScreenType = kind;
                        this.screens[this.currentIndex].setActive(true);
                        this.screens[this.currentIndex].dismiss();
                        break;
                    }
                }
            }

            this.requestTransition();
        }

    }

    /**
     * After a list change while the overlay is open and idle or waiting on state 5, switches to
     * state 3 so the tabs are laid out again, and reinstalls the soft keys because onKey chooses
     * them by screen count.
     */
    private void checkTransition() {
        if (!this.isActive && (this.transitionState == 2 || this.transitionState == 5)) {
            this.transitionState = 3;
            this.onKey((byte)-1);
        }

    }

    /**
     * A new state is accepted only from idle state 2, so a running slide or pending redraw is
     * never cut short, and requests made in the meantime are dropped.
     */
    private void setTransitionState(byte newState) {
        if (this.transitionState == 2) {
            this.transitionState = newState;
        }

    }

    /**
     * Used by showScreen, removeScreen, replaceScreen and state 4 to make an entry current; calls
     * its hide() and then its dismiss().
     */
    private void activateScreen(int idx) {
        this.screens[idx].hide();
        this.screens[idx].dismiss();
    }

    /**
     * Calls reset() on every entry by iterating over a copy of the list, so the loop is not
     * affected if a reset changes screens, then calls switchScreen(-1); nothing happens when no
     * list exists.
     */
    public final void disposeScreens() {
        if (this.screens != null) {
            Host[] snapshot = new Host[this.screens.length];

            int index;
            for(index = 0; index < snapshot.length; ++index) {
                snapshot[index] = this.screens[index];
            }

            for(index = 0; index < snapshot.length; ++index) {
                snapshot[index].reset();
            }

            WinduMIDlet.instance.switchScreen((byte)-1);
        }

    }

    /**
     * Static accessor for the private midlet field, for use by other classes in the package.
     */
    static WinduMIDlet getMidlet(SceneCanvas canvas) {
        return canvas.midlet;
    }
}
