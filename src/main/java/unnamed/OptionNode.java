/*
 * Tree of menu options in which each node keeps a command index key, a byte value and an array of
 * children that grows by one per add. addChild appends a child, or returns the existing child with
 * the same key. Callers then read children by position through the getters, and getLabels turns
 * them into command labels for display.
 */
package unnamed;

public final class OptionNode {
    /** 菜单命令下标 */
    private int key;

    private byte value;

    /** 子节点 */
    private OptionNode[] children;

    public OptionNode(int key, byte value) {
        this.children = null;
        this.key = key;
        this.value = value;
    }

    public final OptionNode addChild(int key, byte value) {
        // Negative keys are refused with null.
        if(key < 0){
            return null;
        }
        if(this.children == null){
            this.children = new OptionNode[1];
            this.children[0] = new OptionNode(key, value);
        } else {
            // The larger array is built before the duplicate check and dropped when a matching key
            // turns up; e.g. keys [3,5] plus 5 returns the existing node, while plus 7 gives
            // [3,5,7].
            OptionNode[] children = new OptionNode[this.children.length + 1];
            children[this.children.length] = new OptionNode(key, value);
            for(int i = 0; i < this.children.length; ++i) {
                if(this.children[i].key == key) {
                    return this.children[i];
                }

                children[i] = this.children[i];
            }

            this.children = null;
            this.children = children;
        }

        return this.children[this.children.length - 1];
    }

    public final OptionNode getChild(int index){
        if(this.children != null && this.children.length > index) {
            return this.children[index];
        }

        return null;
    }

    public final String[] getLabels() {
        String[] labels;
        if(this.children == null || this.children.length < 1){
            return null;
        }

        labels = new String[this.children.length];

        // Labels shift by one: label i comes from child i+1, so child 0 gets no label and the last
        // slot holds the fixed cancel text; children [a,b,c] give [label of b, label of c,
        // cancel].
        for(int i = this.children.length - 2;i >= 0; i--) {
            labels[i] = UiResources.menuCommands[this.children[i + 1].key].getLabel();
        }

        labels[this.children.length - 1] = "取消";
        return labels;
    }

    public final int getKey(int index) {
        if(this.children != null && this.children.length > index) {
            return this.children[index].key;
        }

        return -1;
    }

    public final byte getValue(int index) {
        if(this.children != null && this.children.length > index) {
            return this.children[index].value;
        }

        return -1;
    }

    public final int getChildCount() {
        // Returns -1, not 0, when no child was ever added.
        return this.children == null ? -1 : this.children.length;
    }
}
