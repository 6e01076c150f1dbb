/*
 * Keeps the stack of open menu pages that MenuCanvas draws, one slot per nesting level, with each
 * page's screen position, title, scroll window and box height held in parallel arrays indexed by
 * top. The constructor places the root page against one screen edge, chosen by the host's
 * keysNormal flag. push either opens a child page one level up or, given null, recomputes the
 * layout of the current page. Each push also replaces the host's labels with the top page's labels
 * and clears the host's previewImage.
 */
package unnamed;

/**
 * MenuStack: Data Structure used by MenuCanvas
 */
public final class MenuStack {
    
    public int[] pageX;
    public int[] pageY;
    public int[][] layoutBounds;
    public String[] titles;
    public String label;
    public String hint;
    public OptionNode[] pages;
    public int top;
    /**
     * Horizontal offset of each new level from its parent; its sign flips whenever a page is
     * clamped at a screen edge, so deeper pages zigzag across the screen.
     */
    int scrollStep;
    private int capacity;
    final MenuCanvas host;
    
    public MenuStack(MenuCanvas menuCanvas, final byte mType) {
        this.host = menuCanvas;
        label = null;
        hint = null;
        capacity = 3;
        top = 0;
        pageX = new int[capacity];
        pageY = new int[capacity];
        layoutBounds = new int[capacity][4];
        titles = new String[capacity];
        pages = new OptionNode[capacity];
        pages[top] = new OptionNode(-1, mType);
        // With keysNormal the root sits at the right edge and scrollStep is negative, so children
        // step left; otherwise it sits at x=1 and children step right.
        if (menuCanvas.keysNormal) {
            pageX[top] = menuCanvas.midlet.screenWidth - menuCanvas.boxWidth - 1;
            scrollStep = 20 - menuCanvas.boxWidth;
        } else {
            pageX[top] = 1;
            scrollStep = menuCanvas.boxWidth - 20;
        }
        pageY[top] = 0;
        titles[top] = "";
    }
    
    public final void push(OptionNode optionNode, final String menuItem) {
        // register the option node if it is not empty
        if (optionNode != null) {
            // decide the top position of new page
            this.pageY[top + 1] = this.pageY[top]
                    + (this.layoutBounds[top][1] - this.layoutBounds[top][0] + 2)
                    * this.host.itemHeight;
            // The child's anchor Y was set just below the parent's rows (last index minus first
            // visible index, plus two rows); the half-height subtraction further down centres the
            // child box on that anchor.
            ++top;
            pages[top] = optionNode;
        }
        
        // With a null node the level is unchanged and only its position and layout are recomputed.
        if (top > 0) {
            pageX[top] = pageX[top - 1] + this.scrollStep;
            // swap the direction when the x position of a menu box goes 越界 out of screen boundary
            if (pageX[top] <= 0) {
                pageX[top] = 0;
                scrollStep = -scrollStep;
            } else if (pageX[top] >= host.midlet.screenWidth
                    - host.boxWidth - 1) {
                pageX[top] = host.midlet.screenWidth
                        - host.boxWidth - 1;
                scrollStep = -scrollStep;
            } // else
        } else if (host.keysNormal) { // 没有top就是最前面的主菜单
            pageX[top] = host.midlet.screenWidth
                    - host.boxWidth - 1;
            scrollStep = 20 - host.boxWidth;
        } else {
            pageX[top] = 1;
            scrollStep = host.boxWidth - 20;
        } // if
        titles[top] = menuItem + "(";
        
        host.labels = pages[top].getLabels();
        // layoutBounds per level holds [0] first visible index, [1] last index, [2] rows that fit
        // and [3] box height; 5 labels give a last index of 2.
        layoutBounds[top][1] = (host.labels.length - 1) / 2;
        layoutBounds[top][0] = 0;
        layoutBounds[top][3] = host.midlet.scrollOffset * 9 / 10;
        // 计算出还能容纳多少条菜单项
        layoutBounds[top][2] = (layoutBounds[top][3]
                - (UiResources.fontHeights[host.midlet.config.fontSize] << 1) - 9)
                / host.itemHeight;
        // Example: scrollOffset 200, font height 12 and itemHeight 16 give 180 available and
        // (180-24-9)/16 = 9 rows, so 5 labels cap the count at 5 and the box height becomes
        // 16*5+24+11 = 115.
        if (layoutBounds[top][2] > host.labels.length) {// 有不过总项数，就以总项数为准
            layoutBounds[top][2] = host.labels.length;
        }
        // 以剩余所得菜单项条数来计算菜单窗口的实际高度
        layoutBounds[top][3] = host.itemHeight * layoutBounds[top][2]
                + (UiResources.fontHeights[host.midlet.config.fontSize]
                << 1) + 11;
		
		// 最低对齐方式
        if (layoutBounds[top][0] + layoutBounds[top][2] < (layoutBounds[top][1] + 1)) {
            // Shifts the window so the last index is the bottom visible row: a last index of 14
            // with 9 rows gives a first visible index of 6.
            layoutBounds[top][0] = layoutBounds[top][1] - layoutBounds[top][2] + 1;
        }
        
        // 由当前窗口的高度来确定窗口顶部的Y坐标
        pageY[top] = pageY[top] - layoutBounds[top][3] / 2;
        // The root page is bottom-aligned above scrollOffset; deeper pages are clamped to 5 at the
        // top or to that same bottom line.
        if (top == 0) {
            pageY[top] = (host.midlet.scrollOffset
                    - layoutBounds[top][3] - 2);
        } else if (pageY[top] < 0) {
            pageY[top] = 5;
        } else if (pageY[top] > (host.midlet.scrollOffset
                - layoutBounds[top][3] - 2)) {
            pageY[top] = (host.midlet.
                    scrollOffset - layoutBounds[top][3] - 2);
        }
        host.previewImage = null;
    }
}
