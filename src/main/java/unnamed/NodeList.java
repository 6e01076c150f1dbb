package unnamed;

public final class NodeList
{

	NodeList[] children;
	private int key;
	byte code;

	public NodeList(final int key, final byte code) {
		this.children = null;
		this.key = key;
		this.code = code;
	}

	/**
	 * A negative key returns null. A key already present returns the existing child. Otherwise the
	 * array grows by one and the new child goes last.
	 */
	public final NodeList addChild(final int key, final byte code) {
		if (key < 0) {
			return null;
		}
		if (this.children == null) {
			this.children = new NodeList[1];
			this.children[0] = new NodeList(key, code);
		}
		else {
			// The new node is built before the duplicate scan and discarded on a match.
			final NodeList[] children = new NodeList[this.children.length + 1];
			children[this.children.length] = new NodeList(key, code);
			for (int i = 0; i < this.children.length; ++i) {
				if (this.children[i].key == key) {
					return this.children[i];
				}
				children[i] = this.children[i];
			}
			this.children = null;
			this.children = children;
		}
		return this.children[this.children.length - 1];
	}

	public final NodeList getChild(final int index) {
		if (this.children != null && this.children.length > index) {
			return this.children[index];
		}
		return null;
	}

	public final String[] getLabels() {
		if (this.children == null || this.children.length < 1) {
			return null;
		}
		final String[] array = new String[this.children.length];
		// Children 1 to n-1 fill slots 0 to n-2, and child 0 is skipped. With three children you
		// get the labels of children 1 and 2, then cancel. Keys must index
		// UiResources.dialogCommands.
		for (int i = this.children.length - 2; i >= 0; --i) {
			array[i] = UiResources.dialogCommands[this.children[i + 1].key].getLabel();
		}
		// the last entry is always the cancel label
		array[this.children.length - 1] = "\u53d6\u6d88";
		return array;
	}

	public final int getKey(final int index) {
		if (this.children != null && this.children.length > index) {
			return this.children[index].key;
		}
		return -1;
	}

	/**
	 * Returns -1 with no children. addChild never leaves an empty array, so 0 never occurs.
	 */
	public final int getChildCount() {
		if (this.children == null) {
			return -1;
		}
		return this.children.length;
	}
}
