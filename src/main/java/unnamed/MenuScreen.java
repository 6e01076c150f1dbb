/*
 * Shows a full-screen nested option menu and a bottom status bar with soft-key labels and a
 * rotating message queue. Menu levels live in a ListLayout whose per-depth bounds row holds the
 * window top, the selected index and the visible row count. keyPressed moves the selection or
 * walks levels, and keyReleased acts on FIRE by opening a submenu or passing the chosen command to
 * the MenuListener. Only the registered listener may fetch the current level, set labels or
 * detach. paintMessage draws the bar and advances the queue, with updateCurrentMessage rotating
 * the head and updateMessageContent refreshing it.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Canvas implements Runnable {

    WinduMIDlet midlet;
    /**
     * Soft-key orientation: true sends LEFT to handleSoftKey(false) and RIGHT to the back path,
     * and makes setKeyCodes store its first argument as the left code.
     */
    public boolean reversed;
    /**
     * Must be set before menu keys arrive, since keyReleased and handleSoftKey call it directly;
     * getCurrentEntry, updateLabels and detach serve only this listener.
     */
    public MenuListener listener;
    /**
     * Off-screen image that drawItemList draws into; while it is null drawItemList does nothing.
     * showNotify, hideNotify, detach and going back a level all set it to null.
     */
    Image backBuffer;
    private TranslatedGraphics renderer;
    private boolean active;
    private Image titleBar;
    private int titleHeight;
    private int titleColor;
    /**
     * Per-depth menu state; bounds[depth] holds the window top [0], the selected index [1] and the
     * visible row count [2]. Null until getCurrentEntry creates it; detach drops it.
     */
    ListLayout state;
    /**
     * Also read by handleSoftKey through state.owner to pick the slide step when a level closes.
     */
    int itemSpacing;
    /**
     * Vertical pitch between rows in drawItemList.
     */
    int lineHeight;
    private Image itemBackground;
    private Image markIcon;
    /**
     * Which soft-key slot paintMessage shades: 0 left, 1 right, any other value none.
     */
    private int markSide;
    private Image topArrow;
    private Image bottomArrow;
    /**
     * Left x of mode 0 messages, fixed in the constructor.
     */
    private int headerX;
    /**
     * Current x of a mode 0 or 1 head message, set by updateCurrentMessage.
     */
    private int messageX;
    /**
     * Paints left before the head message rotates, loaded from its rank; mode 2 messages skip the
     * countdown and rotate only when scrolled off.
     */
    private int messageTimer;
    /**
     * Set by a handled keyPressed and cleared by keyReleased, so a release only acts after a press
     * it follows.
     */
    private boolean keyPending;
    /**
     * Status bar queue; only messages[0] is drawn, and its maxWidth field selects drawing mode 0
     * to 3 in paintMessage.
     */
    private ListEntry[] messages;
    /**
     * Labels of the current level; items[l] pairs with panel child l+1, because child 0 supplies
     * the title.
     */
    String[] items;

    public MenuScreen(WinduMIDlet app) {
        // Default orientation: LEFT opens submenus, RIGHT goes back.
        reversed = true;
        itemBackground = null;
        markSide = -1;
        midlet = app;
        setFullScreenMode(true);
        // Builds the status bar image before the message setup below.
        initBuffers();
        // Horizontal step per menu level. For example, charWidth 12 gives 84.
        itemSpacing = WinduMIDlet.instance.settings.charWidth * 7;
        // Row pitch is font height plus 4 pixels, e.g. 16 gives 20.
        lineHeight = UiResources.fontHeights[midlet.settings.themeIndex] + 4;
        // The queue starts with one entry; updateMessageContent at the end fills in its clock text
        // when its index is 100.
        messages = new ListEntry[1];
        Image image = null;
        image = UiResources.getFlagImage(3);
        messages[0] = new ListEntry(this, 100, "", 1, image, 20);
        // Centres the sample string's width on screen. The clamp keeps it at least charWidth*2+8
        // from the left edge; with charWidth 12, anything under 31 becomes 32.
        headerX = midlet.screenWidth / 2 - UiResources.fonts[midlet.settings.themeIndex].stringWidth("\u4E0B\u8F7D100%>>>") / 2;
        if (headerX < (midlet.settings.charWidth << 1) + 7) {
            headerX = (midlet.settings.charWidth << 1) + 8;
        }
        updateMessageContent();
    }

    /**
     * Creates the TranslatedGraphics wrapper once and retargets it at each new Graphics; after
     * hideNotify drops it, the next paint builds a new one.
     */
    protected final void paint(Graphics graphics) {
        if (renderer == null) {
            renderer = new TranslatedGraphics(graphics);
        } else {
            renderer.setGraphics(graphics);
        }
    }

    /**
     * Drops the back buffer, item images and renderer while the canvas is hidden.
     */
    protected final void hideNotify() {
        backBuffer = null;
        itemBackground = null;
        markIcon = null;
        topArrow = null;
        bottomArrow = null;
        renderer = null;
    }

    /**
     * Restores full-screen mode on each show and discards the back buffer, so drawItemList stays
     * idle until it is set again.
     */
    protected final void showNotify() {
        setFullScreenMode(true);
        backBuffer = null;
    }

    /**
     * Renders the visible window of the current level: arrows mark more items above or below, the
     * selected row gets a filled, outlined box sized like itemBackground, other rows draw
     * itemBackground itself, and rows that open a submenu get markIcon.
     */
    private void drawItemList() {
        if (backBuffer == null) {
            return;
        }
        int i = backBuffer.getWidth();
        int j = backBuffer.getHeight();
        Graphics graphics;
        (graphics = backBuffer.getGraphics()).setColor(14015957);
        graphics.fillRect(0, 0, i, j);
        // Up arrow whenever the window top is above index 0.
        if (state.bounds[state.depth][0] > 0) {
            graphics.drawImage(topArrow, i / 2, 2, 17);
        }
        // Down arrow when top plus count stops short of the list, e.g. top 2, count 5 and 9 items
        // gives 7 < 9.
        if (state.bounds[state.depth][0] + state.bounds[state.depth][2] < items.length) {
            graphics.drawImage(bottomArrow, i / 2, j - 2 - bottomArrow.getHeight(), 17);
        }
        int y = UiResources.fontHeights[midlet.settings.themeIndex] / 2 + 1;
        graphics.setColor(UiResources.WHITE);
        graphics.setFont(UiResources.fonts[midlet.settings.themeIndex]);
        int k = 0;
        int l;
        // Stops after count rows or at the list end, whichever comes first; e.g. top 6, count 5
        // and 9 items draws rows 6 to 8.
        for (; k < state.bounds[state.depth][2] && (l = state.bounds[state.depth][0] + k) < items.length; k++) {
            if (l == state.bounds[state.depth][1]) {
                graphics.setColor(12294434);
                graphics.fillRect(i / 2 - itemBackground.getWidth() / 2, y, itemBackground.getWidth() - 1, itemBackground.getHeight() - 1);
                graphics.setColor(16770722);
                graphics.drawRect(i / 2 - itemBackground.getWidth() / 2, y, itemBackground.getWidth() - 1, itemBackground.getHeight() - 1);
                graphics.setColor(UiResources.WHITE);
                graphics.drawString(items[l], 16, y + 3, 20);
                // Child l+1 holds item l, so this tests whether item l has a submenu; the length
                // check leaves the last item unmarked.
                if (l + 1 < items.length && state.panels[state.depth].getChild(l + 1).getChildCount() > 0) {
                    // Anchor 10 is RIGHT|VCENTER, so the icon's right edge sits at x 16, centred
                    // on the row.
                    graphics.drawImage(markIcon, 16, y + itemBackground.getHeight() / 2, 10);
                }
            } else {
                graphics.drawImage(itemBackground, i / 2, y, 17);
                graphics.drawString(items[l], 16, y + 3, 20);
                if (l + 1 < items.length && state.panels[state.depth].getChild(l + 1).getChildCount() > 0) {
                    graphics.drawImage(markIcon, 16, y + itemBackground.getHeight() / 2, 10);
                }
            }
            y += lineHeight;
        }

    }

    /**
     * Moves the selection or walks levels by game action, then marks a press as pending and
     * repaints synchronously.
     */
    public final void keyPressed(int i) {
        int j;
        try {
            j = getGameAction(i);
        } catch (Exception exception) {
            return;
        }
        switch (j) {
            case Canvas.DOWN:
                // Stops at the last item. When the selection passes the window's bottom row the
                // top follows it; e.g. top 0, count 5, selection 4 to 5 gives 5 < 6, so top
                // becomes 5 - 5 + 1 = 1.
                if (state.bounds[state.depth][1] < items.length - 1) {
                    int row[] = state.bounds[state.depth];
                    row[1]++;
                    if (state.bounds[state.depth][0] + state.bounds[state.depth][2] < state.bounds[state.depth][1] + 1) {
                        state.bounds[state.depth][0] = state.bounds[state.depth][1] - state.bounds[state.depth][2] + 1;
                    }
                }
                drawItemList();
                break;

            case Canvas.UP:
                if (state.bounds[state.depth][1] > 0) {
                    int row[] = state.bounds[state.depth];
                    row[1]--;
                    // Moving above the window pins its top to the selection; e.g. top 3, selection
                    // 3 to 2 sets top 2.
                    if (state.bounds[state.depth][0] > state.bounds[state.depth][1]) {
                        state.bounds[state.depth][0] = state.bounds[state.depth][1];
                    }
                }
                drawItemList();
                break;

            // the "back" side depends on whether the soft keys are swapped
            case Canvas.LEFT:
                if (!reversed) {
                    handleSoftKey(true);
                } else {
                    handleSoftKey(false);
                }
                break;

            case Canvas.RIGHT:
                if (reversed) {
                    handleSoftKey(true);
                } else {
                    handleSoftKey(false);
                }
                break;
            default:
                break;
        }

        // Set after every handled key, so keyReleased acts on the matching release.
        keyPending = true;
        repaint();
        // serviceRepaints blocks until the queued repaint has been processed.
        serviceRepaints();
    }

    /**
     * Acts once per handled press; after the soft-key mapping below, only FIRE does anything.
     */
    public final void keyReleased(int i) {
        if (!keyPending) {
            return;
        }
        keyPending = false;
        // The stored soft-key codes are mapped to FIRE. The left soft key also moves the selection
        // to the last item first, so it always takes the dismiss path below.
        if (i == midlet.leftSoftKey) {
            state.bounds[state.depth][1] = items.length - 1;
            i = getKeyCode(Canvas.FIRE);
        } else if (i == midlet.rightSoftKey) {
            i = getKeyCode(Canvas.FIRE);
        }
        int j;
        try {
            j = getGameAction(i);
        } catch (Exception exception) {
            return;
        }
        // 8 is Canvas.FIRE. The last item dismisses; otherwise item sel opens child sel+1 as a new
        // level when that child has children, or else the child's key picks a command from
        // UiResources.dialogCommands.
        if (j == 8) {
            if (state.bounds[state.depth][1] == items.length - 1) {
                listener.dismiss();
                return;
            }
            int nextIndex = state.bounds[state.depth][1] + 1;
            if (state.panels[state.depth].getChild(nextIndex).getChildCount() > 0) {
                state.pushLevel(state.panels[state.depth].getChild(nextIndex), items[state.bounds[state.depth][1]]);
                return;
            }
            i = state.panels[state.depth].getKey(nextIndex);
            NodeList entry = state.panels[state.depth];
            int k = nextIndex;
            byte code;
            // A code of -1 is sent when the panel has no child array entry at that index.
            if (entry.children != null && entry.children.length > k) {
                code = entry.children[k].code;
            } else {
                code = -1;
            }
            // The listener is dismissed before it receives the command.
            listener.dismiss();
            listener.onCommand(UiResources.dialogCommands[i], code);
        }
    }

    /**
     * left true goes back a level, or dismisses the menu at depth 0; false opens the selected
     * item's submenu if it has one.
     */
    private void handleSoftKey(boolean left) {
        if (left) {
            if (state.depth == 0) {
                listener.dismiss();
                return;
            }
            if (state.depth > 0) {
                state.panels[state.depth] = null;
                // Slide step from where the closing level sat: at x 0 it is 20 - itemSpacing, at
                // the right edge itemSpacing - 20; e.g. itemSpacing 84 gives -64 or 64. Any other
                // x leaves step unchanged.
                if (state.xs[state.depth] == 0) {
                    state.step = 20 - state.owner.itemSpacing;
                } else if (state.xs[state.depth] == state.owner.midlet.screenWidth - state.owner.itemSpacing - 1) {
                    state.step = state.owner.itemSpacing - 20;
                }
                // Zeroes and nulls every slot of the closed depth before stepping back to its
                // parent.
                state.xs[state.depth] = 0;
                state.ys[state.depth] = 0;
                state.titles[state.depth] = null;
                state.bounds[state.depth][0] = 0;
                state.bounds[state.depth][1] = 0;
                state.bounds[state.depth][2] = 0;
                state.bounds[state.depth][3] = 0;
                state.depth--;
            }
            // Drops the back buffer, so drawItemList does nothing until it is replaced.
            state.owner.backBuffer = null;
        } else {
            int i = state.bounds[state.depth][1] + 1;
            // i < items.length keeps the last item from opening a level, matching keyReleased
            // where that item dismisses.
            if (i < items.length && state.panels[state.depth].getChild(i).getChildCount() > 0) {
                state.pushLevel(state.panels[state.depth].getChild(i), items[state.bounds[state.depth][1]]);
            }
        }
    }

    public final void run() {
    }

    /**
     * Returns the panel at the current depth, creating the ListLayout with type on first use; a
     * caller other than listener gets null and nothing is created.
     */
    public final NodeList getCurrentEntry(MenuListener menuListener, byte type) {
        if (listener != menuListener) {
            return null;
        }
        if (state == null) {
            state = new ListLayout(this, type);
        }
        return state.panels[state.depth];
    }

    /**
     * Reads panel 0, not the current depth. title is the label of the command keyed by its first
     * child; hint is null with one child, the second child's label with exactly two, and a fixed
     * label with three or more. A missing or empty panel 0 clears both; a foreign listener or null
     * state changes nothing.
     */
    public final void updateLabels(MenuListener menuListener) {
        if (listener != menuListener) {
            return;
        }
        if (state == null) {
            return;
        }
        if (state.panels[0] == null || state.panels[0].getChildCount() < 1) {
            state.title = null;
            state.hint = null;
            return;
        }
        state.title = UiResources.dialogCommands[state.panels[0].getKey(0)].getLabel();
        if (state.panels[0].getChildCount() < 2) {
            state.hint = null;
        } else if (state.panels[0].getChildCount() == 2) {
            state.hint = UiResources.dialogCommands[state.panels[0].getKey(1)].getLabel();
        } else {
            state.hint = "\u9009\u9879";
        }
    }

    /**
     * Returns true and does nothing for a foreign listener; for the current one it drops items,
     * layout and images and returns false, leaving listener itself set.
     */
    public final boolean detach(MenuListener menuListener) {
        if (listener != menuListener) {
            return true;
        }
        items = null;
        state = null;
        backBuffer = null;
        itemBackground = null;
        markIcon = null;
        topArrow = null;
        bottomArrow = null;
        active = false;
        return false;
    }

    /**
     * Draws the bar at midlet.bottomY with s left-aligned and s1 right-aligned, then the head
     * message in the mode its maxWidth selects, and counts its timer down.
     */
    public final void paintMessage(String s, String s1, TranslatedGraphics graphics) {
        // Nothing is drawn when the bar's top is at or below the screen bottom.
        if (midlet.bottomY >= midlet.screenHeight) {
            return;
        }
        // A missing or too narrow bar image is rebuilt and this frame is skipped.
        if (titleBar == null || titleBar.getWidth() < midlet.screenWidth) {
            initBuffers();
            return;
        }
        graphics.drawImage(titleBar, 0, midlet.bottomY, 20);
        switch (markSide) {
            case 0:
                graphics.setColor(11776947);
                graphics.fillRect(2, midlet.bottomY + 2, midlet.settings.paddedWidth - 1, UiResources.fontHeights[midlet.settings.themeIndex]);
                break;

            case 1:
                graphics.setColor(11776947);
                graphics.fillRect(midlet.screenWidth - midlet.settings.paddedWidth - 1, midlet.bottomY + 2, midlet.settings.paddedWidth - 1, UiResources.fontHeights[midlet.settings.themeIndex]);
                break;
        }
        graphics.setFont(UiResources.fonts[midlet.settings.themeIndex]);
        if (s != null) {
            graphics.setColor(titleColor);
            graphics.drawString(s, 3, midlet.bottomY + 3, 20);
        }
        if (s1 != null) {
            graphics.setColor(titleColor);
            graphics.drawString(s1, midlet.screenWidth - 3, midlet.bottomY + 3, 24);
        }
        // Mode 0 appends a suffix from SceneCanvas.cursorLabels chosen by messageTimer % 4, so it
        // changes every paint; mode 1 draws the plain text. In both, anchor 24 (TOP|RIGHT) puts
        // the icon just left of the text at messageX.
        if (messages[0].text != null) {
            graphics.setColor(10409681);
            if (messages[0].maxWidth == 0) {
                if (messages[0].icon != null) {
                    graphics.drawImage(messages[0].icon, messageX, midlet.bottomY + 3, 24);
                }
                graphics.drawString((new StringBuffer()).append(messages[0].text).append(SceneCanvas.cursorLabels[messageTimer % 4]).toString(), messageX, midlet.bottomY + 3, 20);
            } else if (messages[0].maxWidth == 1) {
                if (messages[0].icon != null) {
                    graphics.drawImage(messages[0].icon, messageX, midlet.bottomY + 3, 24);
                }
                graphics.drawString(messages[0].text, messageX, midlet.bottomY + 3, 20);
            } else if (messages[0].maxWidth == 2) {
                // scrolling text, clipped to the area between the side margins
                graphics.setColor(16772702);
                graphics.setClipRect(midlet.settings.paddedWidth, midlet.bottomY + 3, midlet.screenWidth - (midlet.settings.paddedWidth << 1), UiResources.fontHeights[midlet.settings.themeIndex]);
                if (messages[0].icon != null) {
                    graphics.drawImage(messages[0].icon, messages[0].indent, midlet.bottomY + 3, 24);
                }
                graphics.drawString(messages[0].text, messages[0].indent, midlet.bottomY + 3, 20);
                graphics.setClipRect(0, 0, midlet.screenWidth, getHeight());
                // Moves 3 pixels left per paint. Once the text and icon are fully past
                // charWidth*2, it restarts at the right margin and the queue rotates.
                messages[0].indent = messages[0].indent - 3;
                // E.g. screenWidth 240, paddedWidth 30, textWidth 100, charWidth 12: starting from
                // 210 it takes 96 paints (210 - 288 + 100 = 22 < 24) before the text restarts.
                if (messages[0].indent + messages[0].textWidth < midlet.settings.charWidth << 1) {
                    messages[0].indent = midlet.screenWidth - midlet.settings.paddedWidth;
                    updateCurrentMessage(true);
                }
                // Mode 2 returns before the countdown, so only scrolling off rotates it.
                return;
            } else if (messages[0].maxWidth == 3) {
                // Mode 3 draws the text at all nine offsets from -1 to 1 in one colour, then once
                // more at the centre in another, giving an outlined look.
                graphics.setColor(221);
                for (int i = -1; i < 2; i++) {
                    for (int j = -1; j < 2; j++) {
                        graphics.drawString(messages[0].text, midlet.screenWidth / 2 + i, midlet.bottomY + 2 + j, 17);
                    }

                }

                graphics.setColor(16777215);
                graphics.drawString(messages[0].text, midlet.screenWidth / 2, midlet.bottomY + 2, 17);
            }
            // Modes 0, 1 and 3 rotate after rank paints; e.g. rank 50 keeps the message for 50
            // paints.
            messageTimer--;
            if (messageTimer <= 0) {
                updateCurrentMessage(true);
            }
        }
    }

    /**
     * Builds the bar image: a solid fill, an image bottom-centred (anchor 33), a strip tiled
     * across with its bottom at mid-height (anchor 36), and a line along the top row. A failed
     * image load leaves the remaining steps undrawn, but titleColor is still read after the try.
     */
    private void initBuffers() {
        titleBar = Image.createImage(midlet.screenWidth, midlet.settings.rowHeight);
        Theme.getInstance();
        titleHeight = Theme.getInstance().cmtColor;
        Theme.getInstance();
        Graphics graphics;
        (graphics = titleBar.getGraphics()).setColor(1522783);
        graphics.fillRect(0, 0, midlet.screenWidth, midlet.settings.rowHeight);
        try {
            Image image = Image.createImage("/bypic/cmdhlight.png");
            graphics.drawImage(Image.createImage("/bypic/cmdblight.png"), midlet.screenWidth / 2, midlet.settings.rowHeight, 33);
            int i = midlet.settings.rowHeight / 2;
            int k = image.getWidth();
            // Steps by the tile width until the screen width is covered; the last tile may
            // overhang.
            for (int l = 0; l < midlet.screenWidth; l += k) {
                graphics.drawImage(image, l, i, 36);
            }

            graphics.setColor(3632533);
            graphics.drawLine(0, 0, midlet.screenWidth, 0);
        } catch (Exception exception) {
        }
        titleColor = Theme.getInstance().cbsColor;
    }

    /**
     * Stores i and j as the soft-key codes, ordered by reversed, and saves them to settings[1] as
     * left, "h", right; e.g. left -6 and right -7 are saved as -6h-7.
     */
    protected final void onResize(int i, int j) {
        setKeyCodes(i, j);
        RecordStorage.settings[1] = (new StringBuffer()).append(midlet.leftSoftKey).append("h").append(midlet.rightSoftKey).toString();
        RecordStorage.saveSettings();
    }

    /**
     * Saves the current codes unchanged, in the same format as onResize.
     */
    public final void refreshStatus() {
        RecordStorage.settings[1] = (new StringBuffer()).append(midlet.leftSoftKey).append("h").append(midlet.rightSoftKey).toString();
        RecordStorage.saveSettings();
    }

    public final void setKeyCodes(int i, int j) {
        if (reversed) {
            midlet.leftSoftKey = i;
            midlet.rightSoftKey = j;
        } else {
            midlet.leftSoftKey = j;
            midlet.rightSoftKey = i;
        }
    }

    /**
     * Acts only when screenType matches the canvas's current screen type. Text of at most one
     * character removes a queued index-0 entry. Longer text goes to the head at once: an index-0
     * head is updated in place, an index-0 entry further back is overwritten by the old head while
     * a new entry takes slot 0, and with none the queue grows by one with the new entry first.
     */
    public final void addMessage(String s, byte screenType) {
        String s1 = s;
        byte type = screenType;
        if (type != midlet.canvas.currentScreenType) {
            return;
        }
        if (s1 == null || s1.length() <= 1) {
            for (int i = 0; i < messages.length; i++) {
                if (messages[i].index == 0) {
                    // Shifts later entries left over slot i, then the last slot is dropped,
                    // shrinking the queue by one.
                    for (int i1 = i + 1; i1 < messages.length; i1++) {
                        messages[i1 - 1] = messages[i1];
                    }

                    ListEntry shrunk[] = new ListEntry[messages.length - 1];
                    System.arraycopy(messages, 0, shrunk, 0, shrunk.length);
                    messages = shrunk;
                }
            }

        } else {
            for (int j = 0; j < messages.length; j++) {
                if (messages[j].index == 0) {
                    if (j > 0) {
                        if (messages[j].index == 103) {
                            messages[j].setContent(0, s1, 0, null, 50);
                            return;
                        } else {
                            messages[j] = messages[0];
                            messages[0] = new ListEntry(this, 0, s1, 0, null, 50);
                        }
                    } else {
                        messages[0].setContent(0, s1, 0, null, 50);
                    }
                    updateCurrentMessage(false);
                    return;
                }
            }

            ListEntry grown[] = new ListEntry[messages.length + 1];
            grown[0] = new ListEntry(this, 0, s1, 0, null, 50);
            System.arraycopy(messages, 0, grown, 1, messages.length);
            messages = grown;
        }
        // Recomputes position and timer for the current head without rotating.
        updateCurrentMessage(false);
        return;
    }

    /**
     * flag true first rotates the head to the tail. Then it refreshes the new head's content,
     * places it for mode 0 or 1, and reloads the timer from its rank.
     */
    private void updateCurrentMessage(boolean flag) {
        if (flag) {
            // rotate the current message to the end of the queue
            ListEntry entry = messages[0];
            if (messages.length > 1) {
                for (int i = 0; i < messages.length - 1; i++) {
                    messages[i] = messages[i + 1];
                }

                messages[messages.length - 1] = entry;
            }
            // Index-104 entries lose 8 rank per rotation and are cut from the tail once rank goes
            // negative; e.g. rank 20 goes 12, 4, then -4, so the entry is removed on its third
            // rotation.
            if (entry.index == 104) {
                entry.rank -= 8;
                if (entry.rank < 0) {
                    ListEntry shrunk[] = new ListEntry[messages.length - 1];
                    System.arraycopy(messages, 0, shrunk, 0, shrunk.length);
                    messages = shrunk;
                }
            }
        }
        updateMessageContent();
        if (messages[0].maxWidth == 0) {
            // Mode 0 starts at headerX, moved left by the icon width.
            messageX = headerX;
            if (messages[0].icon != null) {
                messageX -= messages[0].icon.getWidth();
            }
        } else if (messages[0].maxWidth == 1) {
            // Mode 1 centres by textWidth, e.g. screen 240 and width 60 give 90, then adds the
            // icon width.
            messageX = midlet.screenWidth / 2 - messages[0].textWidth / 2;
            if (messages[0].icon != null) {
                messageX += messages[0].icon.getWidth();
            }
        }
        messageTimer = messages[0].rank;
    }

    /**
     * Fills in the head entry by index: 104 and 103 get default flag icons when none is set, and
     * 100 gets the current time and its width including any icon. Other indexes are left
     * unchanged.
     */
    private void updateMessageContent() {
        switch (messages[0].index) {
            case 104:
                if (messages[0].icon == null) {
                    messages[0].icon = UiResources.getFlagImage(8);
                }
                break;

            case 103:
                if (messages[0].icon == null) {
                    messages[0].icon = UiResources.getFlagImage(6);
                }
                break;

            case 100:
                if (messages[0].index != 100) {
                    return;
                }
                // clock text as " HH:MM"
                Calendar calendar;
                int i;
                // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE; 9:05 gives " 09", then "
                // 09:05". The time only updates when this runs, as the entry reaches the head.
                if ((i = (calendar = Calendar.getInstance()).get(11)) < 10) {
                    messages[0].text = (new StringBuffer()).append(" 0").append(i).toString();
                } else {
                    messages[0].text = (new StringBuffer()).append(" ").append(i).toString();
                }
                if ((i = calendar.get(12)) < 10) {
                    ListEntry entry = messages[0];
                    entry.text = (new StringBuffer()).append(entry.text).append(":0").append(i).toString();
                } else {
                    ListEntry entry = messages[0];
                    entry.text = (new StringBuffer()).append(entry.text).append(":").append(i).toString();
                }
                messages[0].textWidth = UiResources.fonts[midlet.settings.themeIndex].stringWidth(messages[0].text);
                if (messages[0].icon != null) {
                    messages[0].textWidth += messages[0].icon.getWidth();
                    return;
                }
                break;
        }
        return;
    }
}
