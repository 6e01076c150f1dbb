/*
 * A ListItem that draws two child items side by side on one rounded background. In the getters,
 * getHeight2 returns the width field and getWidth2 returns the height field. The constructor sizes
 * the pane from both children and computes each child's offset. focusIndex is -1 when no child has
 * focus, otherwise 0 or 1. setFocused hands focus to the first active child that takes it.
 * isSelected, hasItem and isEnabled pass keys to the focused child, and isEnabled also handles
 * LEFT/RIGHT moves between the children. isEnabled indexes panes[focusIndex], so it needs a child
 * to hold focus first.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;

public final class SplitPane implements ListItem {
    private ListItem[] panes;
    private int[][] paneOffsets;
    private int background;
    private int width,  //纵向尺寸
                        height; //横向尺寸
    private int focusIndex;
    private TranslatedGraphics paintContext = null;
    private boolean active = false;
    private boolean ready;

    public SplitPane(ListItem listItemA, ListItem listItemB) {
        background = 0x1b2c3c;

        panes = new ListItem[2];  
        paneOffsets = new int[panes.length][2];
        panes[0] = listItemA;  
        panes[1] = listItemB;
        
        int tmpWidth  = 0,
                      tmpHeight = 0;
        //计算第二个图标所需的尺寸
        if (listItemB.setFocused(false)) {
            tmpWidth  = listItemB.getHeight2();
            tmpHeight = listItemB.getWidth2();
        } else {
            tmpWidth  = listItemB.getHeight2() + 0x0a;
            tmpHeight = listItemB.getWidth2();
        }
        // A's vertical size gets 3 pixels of padding on each side. The larger of this and B's size
        // becomes the pane's vertical size.
        width  = listItemA.getHeight2() + (0x03 << 1);
        width  = width > tmpWidth ? width : tmpWidth;
        //加上两个图标间的空隙
        height = tmpHeight + listItemA.getWidth2() + 0x04;

        // A starts 4 pixels in and B starts after A's width. Each is centred vertically; for
        // example, a vertical size of 30 and a child of 20 give an offset of 5.
        paneOffsets[0][0] = 0x04;
        paneOffsets[0][1] = (width - panes[0].getHeight2()) / 2;
        paneOffsets[1][0] = 0x04 + panes[0].getWidth2();
        paneOffsets[1][1] = (width - panes[1].getHeight2()) / 2;

        focusIndex = -1;
    }

    public final String getLabel2() { 
        return null; 
    }
    public final int getHeight2() {
        return width;
    }
    public final int getWidth2() { 
        return height; 
    }
    /**
     * ready latches true once any child reports active, and it is never reset to false.
     */
    public final boolean isActive() {
        for (int i = 0; i < panes.length; i++) {
            if (panes[i].isActive()) {
                ready = true;
            }
        }
        return ready;
    }
    public final boolean isFocused() {
        return false;
    }
    public final boolean isSelected(int keyCode) {
        if (focusIndex != -1) {
            return panes[focusIndex].isSelected(keyCode);
        } else {
            return false;
        }
    }
    public final boolean hasItem(int keyCode) {
        if (focusIndex != -1) {
            return panes[focusIndex].hasItem(keyCode);
        } else {
            return false;
        }
    }
    public final boolean isEnabled(int keyCode) {
        // The focused child gets the key first. Only if it refuses does LEFT move focus from 1 to
        // 0, or RIGHT from 0 to 1, and only when the other child accepts focus. Any other refused
        // key returns false.
        if (!panes[focusIndex].isEnabled(keyCode)) {
            int action = WinduMIDlet.instance.canvas.getGameAction(keyCode);
            switch (action) {
                default: {
                    return false;
                }
                case Canvas.LEFT: {
                    if (focusIndex == 1 && panes[0].setFocused(true)) {
                        panes[focusIndex].setFocused(false);
                        focusIndex = 0;
                    } else {
                        return false;
                    }
                    break;
                }
                case Canvas.RIGHT: {
                    if (focusIndex == 0 && panes[1].setFocused(true)) {
                        panes[focusIndex].setFocused(false);
                        focusIndex = 1;
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    /**
     * A single TranslatedGraphics is reused across paints, refreshed from g each time. Each child
     * is painted after a translate to its offset.
     */
    public final void paintItem(TranslatedGraphics g, int flag, boolean focused) {
        if (paintContext == null) {
            paintContext = new TranslatedGraphics(g);
        } else {
            paintContext.copyFrom(g);
        }
        paintContext.setColor(background);
        paintContext.translate(0, 0);
        // The width argument is the horizontal size (the height field) and the height argument is
        // the vertical size (the width field).
        paintContext.fillRoundRect(0, 0, height, width, 0x08, 0x08);
        paintContext.translate(paneOffsets[0][0], paneOffsets[0][1]);
        panes[0].paintItem(paintContext, flag, focused);
        paintContext.translate(paneOffsets[1][0], paneOffsets[1][1]);
        panes[1].paintItem(paintContext, flag, focused);
    }
    public final void clearItems() {
    }
    public final void setCallback(ItemListener callback) {
    }
    /**
     * The first active child whose setFocused succeeds decides focusIndex: i when gaining focus,
     * -1 when losing it. The method returns true even when no child accepted.
     */
    public final boolean setFocused(boolean f) {
        for (int i = 0; i < panes.length; i++) {
            if (panes[i].isActive() && panes[i].setFocused(f)) {
                if (f) {
                    focusIndex = i;
                } else {
                    focusIndex = -1;
                }
                return true;
            }
        }
        return true;
    }
    public final int getIndex() {
        return 0;
    }
}
