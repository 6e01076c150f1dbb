/*
 * Lays out up to three nested popup lists for a MenuScreen, keeping an x, a y, a title, a bounds
 * row and a NodeList for each level. pushLevel either opens a new level from a NodeList or, given
 * null, re-lays out the current one. It staggers the level sideways from its parent and picks the
 * middle item as the selection. It then sizes the panel to the rows that fit and positions it
 * vertically. Finally it publishes the level's labels to owner.items and drops owner.backBuffer.
 * Every array is indexed by depth, so all per-level state for the open chain lives here.
 */
package unnamed;

public final class ListLayout {
    final MenuScreen owner;
    public int[] xs,  //列表打开时各级列表左坐标
                             ys;
    public int[][] bounds; //[0]首个显示项的下标号 [1]刚才选择项的下标号 [2]显示行数 [3]列表高度
    public String[] titles; //标题
    public String title,
                            hint;
    public NodeList[] panels;
    public int depth;      //当前浏览到的列表深度(如第六层，就是5)
    int step;
    private int maxDepth; //支持的最大层数
    public ListLayout(MenuScreen owner, byte kind) {
        this.owner = owner;

        title       = null;
        hint        = null;
        // All per-level arrays get this length, so pushLevel may only be given a new list while
        // depth is below maxDepth - 1.
        maxDepth    = 0x03;
        depth       = 0;
        xs          = new int[maxDepth];
        ys          = new int[maxDepth];
        bounds      = new int[maxDepth][4];
        titles      = new String[maxDepth];
        panels  = new NodeList[maxDepth];
        panels[depth] = new NodeList(-1, kind);
        // A reversed owner anchors the root at the right edge, and step takes the opposite sign
        // from the unreversed case.
        if (owner.reversed) {
            xs[depth] = owner.midlet.screenWidth - owner.itemSpacing - 1;
            step      = 0x14 - owner.itemSpacing;
        } else {
            xs[depth] = 1;
            step      = owner.itemSpacing - 0x14;
        }
        ys[depth] = 0;
        titles[depth] = "";
    }
    public final void pushLevel(NodeList listInfo, String title) {
        if (listInfo != null) {
            // The child's y is first set below the parent's top by the rows from the parent's
            // first shown item to its selected item, plus 2. For example, first 0 and selected 3
            // gives 5 * lineHeight.
            ys[depth + 1] = ys[depth] + ((bounds[depth][1] - bounds[depth][0] + 2) * owner.lineHeight);
            ++depth;
            panels[depth] = listInfo;
        }
        if (depth > 0) {
            xs[depth] = xs[depth - 1] + step;
            // If a level hits either screen edge, it is clamped there and step flips sign, so
            // deeper levels stagger back the other way.
            if (xs[depth] <= 0) {
                xs[depth] = 0;
                step = -step;
            } else if (xs[depth] >= owner.midlet.screenWidth - owner.itemSpacing - 1) {
                    xs[depth] = owner.midlet.screenWidth - owner.itemSpacing - 1;
                    step = -step;
            }
        } else if (owner.reversed) {
            xs[depth] = owner.midlet.screenWidth - owner.itemSpacing - 1;
            step = 0x14 - owner.itemSpacing;
        } else {
            xs[depth] = 1;
            step = owner.itemSpacing - 0x14;
        }
        titles[depth] = title + "(";
        owner.items = panels[depth].getLabels();
        // The selection starts at the middle item. For example, 7 labels select index 3 and 8
        // labels also select 3.
        bounds[depth][1] = (owner.items.length - 1) / 2;
        bounds[depth][0] = 0;
        bounds[depth][3] = owner.midlet.bottomY * 9 / 10;
        // The room for rows is 90% of bottomY minus two font heights and 9 pixels. For example,
        // bottomY 300, a font height of 16 and a lineHeight of 20 give 229 / 20 = 11 rows, capped
        // at the item count.
        int tmpHeight = bounds[depth][3] - (UiResources.fontHeights[owner.midlet.settings.themeIndex] << 1) - 9;
        bounds[depth][2] = tmpHeight / owner.lineHeight;
        if (bounds[depth][2] > owner.items.length) {
            bounds[depth][2] = owner.items.length;
        }
        // The height is recomputed from the rows actually shown. With the numbers above it is 32 +
        // 11 * 20 + 11 = 263.
        bounds[depth][3] = UiResources.fontHeights[owner.midlet.settings.themeIndex] * 2 + bounds[depth][2] * owner.lineHeight  + 11;
        // If the middle selection falls below the visible window, the first shown item moves so
        // the selection lands on the last row. For example, selected 9 with 5 rows gives first 5.
        if (bounds[depth][0] + bounds[depth][2] < bounds[depth][1] + 1) {
            bounds[depth][0] = bounds[depth][1] - bounds[depth][2] + 1;
        }
        // The panel is centred on its computed y. The root is then pinned just above bottomY, and
        // deeper levels are clamped inside the screen.
        ys[depth] -= bounds[depth][3] / 2;
        if (depth == 0) {
            ys[depth] = owner.midlet.bottomY - bounds[depth][3] - 2;
        } else if (ys[depth] < 0) {
            ys[depth] = 5;
        } else if (ys[depth] > owner.midlet.bottomY - bounds[depth][3] - 2) {
            ys[depth] = owner.midlet.bottomY - bounds[depth][3] - 2;
        }
        owner.backBuffer = null;
    }
}
