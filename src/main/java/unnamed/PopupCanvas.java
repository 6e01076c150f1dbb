/*
 * Shows a full-screen popup box with a wrapped, scrollable message, an optional animated image, an
 * optional title and two soft-key labels, drawn once into an offscreen buffer and then drawn near
 * the bottom of the screen. A caller constructs it, calls show (slide-in) or showMessage (no
 * slide-in), then build, which renders the buffer and starts a thread that displays the canvas and
 * repaints every 150 ms until dismiss clears running. The state field drives paint: 1 animates, 3
 * draws backdrop and box once, 2 redraws only the box. Soft keys run the matching handler and then
 * act on an action string.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class PopupCanvas extends Canvas implements Runnable {

    private String leftText = "";
    public String leftAction = "";
    private String rightText = "";
    public String rightAction = "";
    private CommandHandler leftCommand;
    private CommandHandler rightCommand;
    private Displayable returnScreen;
    private String title = "";
    /**
     * Paint phase: 1 slide-in, 3 backdrop plus box, 2 box only; setState refuses changes while it
     * is 1.
     */
    private int state;
    private int vibrateMs;
    private Player soundPlayer;
    /**
     * Auto-close counter in run ticks of about 150 ms; only positive values count down, so the
     * initial -1000 leaves the popup open until a key dismisses it.
     */
    private int closeCountdown = -1000;
    private AnimatedImage content;
    private int visibleRows = 3;
    private String message = "";
    private int width;
    private int height;
    private int textWidth;
    private int innerWidth;
    private int listHeight; // 弹窗内实际内容区的高度
    private int lineHeight; // 弹窗内标题和文本内容每行的高度(上下左右都有一定的边距/间隔)
    private Image buffer;    
    private byte actionCode;
    private int actionMode;
    /**
     * Wrapped lines as pairs of String indices into message, start then end, so line i is elements
     * 2i and 2i+1 and items.size()/2 is the line count.
     */
    private Vector items = new Vector();
    private Image scrollImage;
    /**
     * Index of the first wrapped line shown, kept between 0 and line count minus visibleRows.
     */
    private int scrollOffset = 0;
    private int textColor = 0x113355;
    private int backgroundColor; // 背景色
    private int animStep = 0;
    private byte[] animTable = {
        0, 0, 0, 8, 15, 20, 23, 24
    }; // 用在动画时用到的数值表，前2个用来计算最大高度，其余表示动画的步骤，这里把步数固定在6步
    private boolean running = false;         
    private int lastKey;
    
    public PopupCanvas(String message,
            String leftText, CommandHandler leftCommand,
            String rightText, CommandHandler rightCommand) {
        setFullScreenMode(true);
        // alert width is a fraction of the screen width
        if (WinduMIDlet.instance.screenWidth < 240) {
            this.width = 9 * WinduMIDlet.instance.screenWidth / 10;
        } else {
            this.width = (WinduMIDlet.instance.screenWidth << 3) / 10;
        }
        this.innerWidth = width - 10; // 去除滚动条之后的宽度
        // 16 px of the inner width is text padding; a 180 px box gives innerWidth 170 and
        // textWidth 154.
        this.textWidth = innerWidth - 16;
        this.lineHeight = UiResources.fontHeights[WinduMIDlet.instance.config.fontSize] + 2; // 此处+2是作为文字内容上下的边距，若不需要边距，可直接去掉
        this.listHeight = lineHeight * visibleRows + 10;
        this.message = message;
        
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
        
        // Only the labels trade places; leftCommand and rightCommand stay bound to their keys.
        if (WinduMIDlet.instance.commandBar.swapKeys) {
            this.leftText = rightText;
            this.rightText = leftText;
        } else {
            this.leftText = leftText;
            this.rightText = rightText;
        }
    }
    
    /**
     * Slide-in entry point; keyCode is not read. An image narrows the text column by its width
     * plus 26 and, if taller than the list, grows the list to image height plus 10 and derives
     * visibleRows from the new height.
     */
    public final void show(int keyCode, int vibrateMs, Player soundPlayer, AnimatedImage animatedImage, String leftAction, String rightAction) {
        this.vibrateMs = vibrateMs;
        this.soundPlayer = soundPlayer;
        this.content = animatedImage;
        this.leftAction = leftAction;
        this.rightAction = rightAction;
        if (this.content != null) {
            this.textWidth = this.innerWidth - this.content.getWidth() - 26;
            if (this.listHeight < this.content.getHeight()) {
                this.listHeight = this.content.getHeight() + 10;
                this.visibleRows = (this.listHeight - 10) / this.lineHeight;
            }
        }
        layout(1);
    }
    
    /**
     * Stores the title and the actionCode and actionMode read by keyPressed, then enters state 3
     * so the box appears without sliding.
     */
    public final void showMessage(int keyCode, String message, byte actionCode, int actionMode) {
        this.title = message;
        this.actionCode = actionCode;
        this.actionMode = actionMode;
        layout(3);
    }
    
    /**
     * Height adds the bottom bar, plus a title bar when title is non-empty: lineHeight 14 and
     * listHeight 52 give 52+6+32 = 90 with a title and 52+8+16 = 76 without. build sizes the
     * buffer from this height, so listHeight must be final first.
     */
    private void layout(int s) {
        if (this.title.length() > 0) {
            this.height = this.listHeight + 6 + ((this.lineHeight + 2) << 1);
        } else {
            this.height = this.listHeight + 8 + this.lineHeight + 2;
        }
        setState(s);
    }
    
    /**
     * Builds the offscreen buffer.
     */
    public final void build() {
        // A build while the thread runs only brings the existing popup back to the front.
        if (running) {
            showOnScreen();
            return;
        }
        if (this.message.length() > 0) {
            WinduMIDlet.wrapText(this.items, this.message, UiResources.fontTable[WinduMIDlet.instance.config.fontSize], this.textWidth);
            // Thumb height is proportional to visible rows over total lines, plus the remainder:
            // listHeight 52, 3 rows and 6 lines give 156/6 = 26 px. Without overflow the thumb
            // keeps the full list height set below.
            if (this.visibleRows < this.items.size() / 2) {
                final int h = this.listHeight * this.visibleRows / (this.items.size() / 2) + (this.listHeight * this.visibleRows % (this.items.size() / 2));
                this.scrollImage = Image.createImage(5, h);
            }
        }
        // Frame and text colours come from the stored settings record, looked up by key.
        final String styleRecord = WinduMIDlet.instance.readSettingsText();
        final int borderColor = WinduMIDlet.instance.getIntField(styleRecord, "win2");
        final int binnerBorder = WinduMIDlet.instance.getIntField(styleRecord, "win3");
        final int borderColor2 = WinduMIDlet.instance.getIntField(styleRecord, "win4");
        final int labelColor = WinduMIDlet.instance.getIntField(styleRecord, "win5");
        this.textColor = WinduMIDlet.instance.getIntField(styleRecord, "win6");
        this.backgroundColor = WinduMIDlet.instance.getIntField(styleRecord, "win7");
        final int highlightColor = WinduMIDlet.instance.getIntField(styleRecord, "win8");
        if (scrollImage == null) {
            scrollImage = Image.createImage(5, this.listHeight);
        }
        // Created on the first build and reused afterwards.
        if (buffer == null) {
            buffer = Image.createImage(width, height);
        }
        // Top of the list box: 4 without a title, just below the title bar with one.
        int offY = 4;
        final Graphics g = buffer.getGraphics();
        if (title.length() > 0) {
            offY = 2 + this.lineHeight + 2;
        }
        g.setColor(backgroundColor);
        g.fillRect(0, offY + 1, width, this.listHeight);
        g.setColor(borderColor2);
        g.drawRect(0, 0, width - 1, height - 1);
        // draw outer border of the list
        g.drawRect(4, offY, this.innerWidth + 1, this.listHeight + 1);
        // Vertical divider between the text area and the scrollbar track.
        g.drawLine(this.width - 11, offY - 1, this.width - 11, height - this.lineHeight - 6);
        g.setColor(binnerBorder);
        g.drawRect(1, 1, width - 3, height - 3);
        // draw inner border of the list
        g.drawRect(3, offY - 1, this.innerWidth + 3, this.listHeight + 3);
        g.setColor(borderColor);
        g.drawRect(2, 2, width - 5, height - 5);
        if (offY > 4) {
            // 绘制标题栏
            g.fillRect(3, 3, width - 6, this.lineHeight);
        }
        // 绘制底部右键等操作栏
        g.fillRect(3, height - this.lineHeight - 3, width - 6, this.lineHeight);
        g.setColor(labelColor);
        g.setFont(UiResources.fontTable[WinduMIDlet.instance.config.fontSize]);
        if (title.length() > 0) {
            g.drawString(title, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (leftText.length() > 0) {
            g.drawString(leftText, 6, height - 3, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightText.length() > 0) {
            g.drawString(rightText, width - 6, height - 3, Graphics.RIGHT | Graphics.BOTTOM);
        }
        g.setColor(highlightColor);
        g.drawLine(2, 2, width - 3, 2);
        // 绘制底部横线
        g.drawLine(2, height - this.lineHeight - 3, width - 3, height - this.lineHeight - 3);
        // 绘制滚动指示区的边框
        final Graphics disGraphics = scrollImage.getGraphics();
        disGraphics.setColor(binnerBorder);
        disGraphics.drawRect(0, 0, scrollImage.getWidth() - 1, scrollImage.getHeight() - 1);
        disGraphics.setColor(borderColor);
        disGraphics.drawRect(1, 1, scrollImage.getWidth() - 3, scrollImage.getHeight() - 3);
        disGraphics.setColor(highlightColor);
        disGraphics.drawLine(2, 2, 2, scrollImage.getHeight() - 3);
        // Text and image are drawn after the frame so they cover its interior.
        this.drawItems();
        if (content != null) {
            this.drawContent();
        }
        // start the dismiss timer
        if (!this.running) {
            this.running = true;
            final Thread paintThread = new Thread(this);
            paintThread.start();
        }
    }
    
    /**
     * Redraws only the list interior and the scrollbar into the buffer, so scrolling can call it
     * without rebuilding the frame.
     */
    private void drawItems() {
        final Graphics g = buffer.getGraphics();
        // The text column ends before the 10 px scrollbar area and a 6 px gap, leaving room at the
        // left for the image.
        int offX = width - textWidth - 5 - 5 - 6;
        // Top of the list area, measured up from the bottom bar.
        int offY = height - listHeight - 2 - 2 - lineHeight;
        g.setColor(backgroundColor);
        // draw background to hide everything falling outside of item box
        g.fillRect(offX, offY - 1, textWidth - 1, this.listHeight);
        g.setColor(0xc5c5c5);
        g.fillRect(width - 10, offY - 1, 5, this.listHeight);
        if (scrollImage != null) {
            int scrollY = 0;
            final int maxLines = items.size() / 2 - visibleRows;
            if (maxLines > 0) {
                // The thumb moves in whole-pixel steps of (listHeight - thumb) / (lines -
                // visibleRows): with the figures above, 26/3 = 8 px per line, reaching 24 at the
                // last offset.
                scrollY = offY - 1 + scrollOffset * ((listHeight - scrollImage.getHeight()) / ((items.size() / 2) - visibleRows));
            } else {
                scrollY = offY - 1;
            }
            g.drawImage(scrollImage, width - 5, scrollY, Graphics.RIGHT | Graphics.TOP);
        }
        offY += 5;
        /* draw items */
        g.setColor(textColor);
        g.setFont(UiResources.fontTable[WinduMIDlet.instance.config.fontSize]);
        int startPos = 0;     
        int endPos = 0;     
        for (int i = 0; i < items.size() / 2; i++) {
            // Indices are parsed for every line, but only lines from scrollOffset to
            // scrollOffset+visibleRows-1 are drawn.
            startPos = Integer.parseInt((String) items.elementAt(i * 2));
            endPos = Integer.parseInt((String) items.elementAt(i * 2 + 1));
            if (i >= scrollOffset && i < scrollOffset + visibleRows) {
                g.drawString(message.substring(startPos, endPos),
                    offX, offY, Graphics.LEFT | Graphics.TOP);
                offY += lineHeight;
            }
        } // for i
    } // func

    private void drawContent() {
        // draw the animated image on the left of the list
        final TranslatedGraphics g = new TranslatedGraphics(buffer.getGraphics());
        // Places the image 10 px from the left edge, vertically at the middle of the list area.
        this.content.drawFrame(g, 10, this.height - this.listHeight / 2 - 2 - 2 - this.lineHeight, 100, 6);
    }
    
    /**
     * Paints the offscreen buffer.
     * @param graphics
     */
    protected final void paint(Graphics graphics) {
        // x centres the box; y is its bottom edge, half a line above the screen bottom, since the
        // buffer is drawn with a BOTTOM anchor.
        int x = (WinduMIDlet.instance.screenWidth - width) / 2;
        int y = (WinduMIDlet.instance.screenHeight);
        y -= lineHeight / 2;
        // A paint before any build renders the buffer and returns; the thread's repaints then show
        // it.
        if (buffer == null) {
            build();
            return;
        }
        // Animated images are redrawn into the buffer on each tick so their frames advance.
        if (content != null && content.isAnimated()) {
            drawContent();
        }
        switch (state) {
            case 1: {
                // When the table is used up, state is assigned directly because setState ignores
                // every call while state is 1; the setState call after it then resets animStep.
                if (animStep >= animTable.length) {
                    state = 3;
                    setState(3);
                } else {
                    // Pushes the box down by height - animTable[step]*q - r: with height 90 (q 3,
                    // r 18), steps 2 to 7 give 72, 48, 27, 12, 3 and 0, so the box slides up over
                    // six ticks.
                    y = y + height - animTable[animStep] * animTable[0] - animTable[1];
                    ++animStep;
                }
                // No break: case 1 falls into case 2 to draw the buffer at the shifted y.
                this.drawFrame(graphics);
            }
            case 2: {
                graphics.drawImage(buffer, x, y, Graphics.LEFT | Graphics.BOTTOM);
                break;
            }
            // Case 3 repaints the backdrop once, then moves to 2, which only draws the buffer over
            // the previous frame.
            case 3: {
                this.drawFrame(graphics);
                graphics.drawImage(buffer, x, y, Graphics.LEFT | Graphics.BOTTOM);
                setState(2);
                break;
            }
        } // switch
    } // func
    
    /**
     * returnScreen is set by showOnScreen before the canvas is shown; when it is screenManager
     * that screen is drawn behind the popup, otherwise the backdrop is a plain fill.
     */
    private void drawFrame(final Graphics graphics) {
        if (returnScreen.equals(WinduMIDlet.instance.screenManager)) {
            WinduMIDlet.instance.screenManager.draw(
                    new TranslatedGraphics(graphics));
        } else {
            graphics.setColor(WinduMIDlet.instance.bgColor);
            graphics.fillRect(0, 0, getWidth(), getHeight());
        }
    }
    
    /**
     * While state is 1 every call is ignored, so showNotify or scrolling cannot cut the slide-in
     * short. Entering 1 splits height so that animTable[0]*24 + animTable[1] equals it; 90 gives 3
     * and 18.
     */
    private void setState(final int s) {
        if (state == 1) {
            return;
        }
        state = s;
        if (state == 1) {
            animStep = 2;
            animTable[1] = (byte) (height % 24);
            animTable[0] = (byte) (height / 24);
        } else {
            animStep = 2;
        }
    }
    
    private void showOnScreen() {
        // Read before this canvas is shown, so it names the screen underneath; null falls back to
        // this, which selects the plain backdrop.
        returnScreen = WinduMIDlet.instance.getCurrentDisplayable();
        if (returnScreen == null) {
            returnScreen = this;
        }
        WinduMIDlet.instance.showDisplayable(this);
    }
    
    /**
     * Dismiss thread.
     */
    public final void run() {
        // Shows the popup, fires vibration and sound once while ignoring any exception, then loops
        // every 150 ms until dismiss clears running.
        showOnScreen();
        if (vibrateMs > 0) {
            try {
                WinduMIDlet.instance.getDisplay().vibrate(vibrateMs);
            } catch (Exception nse) {
                /* ignore */
            }
        }
        if (soundPlayer != null) {
            try {
                soundPlayer.start();
            } catch (Exception e) {
                /* ignore */
            }
        }
        // Each pass is one countdown tick and one repaint; the loop exits after the pass in which
        // running turned false.
        while (running) {
            if (closeCountdown > 0) {
                --closeCountdown;
                if (closeCountdown == 0) {
                    dismiss();
                }
            }
            try {
                Thread.sleep(150);
            } catch (Exception ie) {
                /* ignore */
            }
            repaint();
            serviceRepaints();
        }
    }
    
    /**
     * Stops the repaint loop, clears the MIDlet's alertBox when it refers to this popup, and
     * releases the player and the image.
     */
    private void dismiss() {
        running = false;
        if (WinduMIDlet.instance.alertBox != null && this.equals(WinduMIDlet.instance.alertBox)) {
            WinduMIDlet.instance.alertBox = null;
        }
        if (soundPlayer != null) {
            try {
                soundPlayer.close();
            } catch (Exception e) {
                /* ignore */
            }
            soundPlayer = null;
        }
        content = null;
    }
    
    protected final void showNotify() {
        setFullScreenMode(true);
        // Each time the canvas becomes visible it asks for a full redraw; during the slide-in
        // setState ignores this.
        setState(3);
    }
    
    public final synchronized void keyPressed(int keyCode) {
        // Keys are ignored until the slide-in and the first full frame are done.
        if (state == 1 || state == 3) {
            return;
        }
        lastKey = keyCode;
        // frameHeight and frameWidth hold the key codes used here for the left and right soft
        // keys; the left key is the default.
        if (keyCode == WinduMIDlet.instance.frameHeight
                || keyCode == WinduMIDlet.instance.frameWidth) { // 正常情况的右键
            CommandHandler handler = leftCommand; // 默认的左键
            int actType = 0;
            String actionUrl = leftAction;
            String text = leftText;
            if (keyCode == WinduMIDlet.instance.frameWidth) { // "返回"键
                handler = rightCommand;
                // actType 1 removes screen actionCode: the left key uses actionMode as is, the
                // right key only when actionMode is 2. So mode 1 removes on the left key only, and
                // mode 2 on the right key only.
                actType = (this.actionMode == 2) ? 1 : 0;
                actionUrl = rightAction;
                text = rightText;
            } else {
                actType = actionMode;
            }
            
            if (handler != null) {
                // Handler refresh and screen removal run before dismiss, and the action string is
                // handled after it.
                handler.refresh();
                if (actType == 1) { // 移除当前屏幕
                    WinduMIDlet.instance.screenManager.removeScreen(actionCode);
                }
                dismiss();
                if (actionUrl != null) {
                    // http URLs open a page; OWN0 clears wapEnabled when the string ends in WAP,
                    // otherwise ownEnabled, and saves settings; OWUP passes the remainder to
                    // platformRequest and then exits, with any exception skipping the exit;
                    // LBKC_OK starts preferences task 2; LBKC_SHOW adds a command. Other strings
                    // do nothing.
                    if (actionUrl.startsWith("http")) {
                        WinduMIDlet.instance.openPage("", actionUrl, 0);
                    } else if (actionUrl.startsWith("OWN0")) {
                        if (actionUrl.endsWith("WAP")) {
                            WinduMIDlet.instance.config.wapEnabled = false;
                        } else {
                            WinduMIDlet.instance.config.ownEnabled = false;
                        }
                        WinduMIDlet.instance.saveSettings(WinduMIDlet.instance.config);
                    } else if (actionUrl.startsWith("OWUP")) {
                        try {
                            WinduMIDlet.instance.platformRequest(actionUrl.substring(4));
                            WinduMIDlet.instance.exit();
                        } catch (Exception e) {
                            /* ignore */
                        }
                    } else if (actionUrl.equals("LBKC_OK")) {
                        final BookReader br = WinduMIDlet.instance.preferences;
                        br.task = 2;
                        br.startThread();
                    } else if (actionUrl.equals("LBKC_SHOW")) {
                        WinduMIDlet.instance.preferences.addCommand2(UiResources.menuCommands[10], (byte) -1);
                    }
                }
            } else if (text.length() > 0) { // 右键是退出
                // Without a handler, a key with a non-empty label exits the MIDlet; an empty label
                // does nothing.
                WinduMIDlet.instance.exit();
            }
        }
    }
    
    public final synchronized void keyReleased(int keyCode) {
        if (state == 1 || state == 3) {
            return;
        }
        // Only a release of the key last recorded by keyPressed is handled.
        if (keyCode != lastKey) {
            return;
        }
        // Up and Down move the window one line, redraw only the list into the buffer, and set
        // state 2 so the backdrop is left in place.
        lastKey = getGameAction(lastKey);
        switch (lastKey) {
            case UP: {
                if (scrollOffset > 0) {
                    --scrollOffset;
                    drawItems();
                    setState(2);
                }
                break;
            }
            case DOWN: {
                // Down stops once the last line reaches the bottom of the window, at offset lines
                // minus visibleRows.
                if (items.size() / 2 > visibleRows
                        && scrollOffset < items.size() / 2 - visibleRows) {
                    ++scrollOffset;
                    drawItems();
                    setState(2);
                }
                break;
            }
            case FIRE: {
                // FIRE acts as the left soft key; keyPressed locks the same monitor, which Java
                // lets this thread re-enter. It returns before the repaint below.
                keyPressed(WinduMIDlet.instance.frameHeight);
                return;
            }
            
        } // switch
        repaint();
        serviceRepaints();
    } // func
} // class
