/*
 * A node in a tree of names: each node keeps its parent, a lazily created Vector of children and a
 * two-element childCounts array. The constructor cuts a path down to its last segment. Children
 * are matched by exact name: addChild always appends, while setChild replaces a child of the same
 * name.
 */
package unnamed;

import java.util.Vector;

public final class TreeNode {
    protected TreeNode parent;
    protected Vector children;
    protected String name;

    protected int[] childCounts;

    private final FileManager owner;

    public TreeNode(FileManager owner, String name) {
        this.owner = owner;

        this.children = null;
        this.parent = null;
        String trimmed = name;
        int idx;
        // The search for '/' starts at length-2, so a trailing slash is kept: "a/b/" becomes "b/"
        // and "a/b" becomes "b". With no earlier slash, idx is 0 and the name stays whole.
        if ((idx = trimmed.lastIndexOf("/".toCharArray()[0], trimmed.length() - 2) + 1) > 0) {
            trimmed = trimmed.substring(idx);
        }
        this.name = trimmed;
    }

    public final void addChildNamed(String name) {
        addChild(new TreeNode(this.owner, name));
    }

    public final void addChild(TreeNode child) {
        child.parent = this;
        if (this.children == null) {
            this.children = new Vector();
            this.childCounts = new int[]{0, 0};
        }
        this.children.addElement(child);
    }

    /**
     * Replaces a same-named child in place, or appends if there is none. Unlike addChild, it does
     * not set the child's parent.
     */
    public final void setChild(TreeNode child) {
        if (child == null) {
            return;
        }
        if (this.children == null) {
            this.children = new Vector();
            this.childCounts = new int[]{0, 0};
        } else {
            int idx = indexOfChild(child.name);
            if (idx >= 0) {
                this.children.setElementAt(child, idx);
                return;
            }
        }
        this.children.addElement(child);
    }

    /**
     * Requires children to be non-null; findChild checks that before calling it.
     */
    public final int indexOfChild(String name) {
        for (int i = 0; i < this.children.size(); i++) {
            if (((TreeNode) this.children.elementAt(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes only the first child with the given name.
     */
    public final void removeChild(String name) {
        if (this.children == null || this.children.size() == 0) {
            return;
        }
        for (int i = 0; i < this.children.size(); i++) {
            if (name.equals(((TreeNode) this.children.elementAt(i)).name)) {
                this.children.removeElementAt(i);
                return;
            }
        }
    }

    public final TreeNode findChild(String name) {
        if (this.children == null) {
            return null;
        }
        int idx = indexOfChild(name);
        if (idx >= 0) {
            return (TreeNode) this.children.elementAt(idx);
        }
        return null;
    }
}
