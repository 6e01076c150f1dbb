/*
 * Pairs a name with an int value, both package-visible.
 */
package unnamed;

public final class NamedValue {
	String name;
	int value;
	public NamedValue(TextBook myself,String name, int value) {
		this.name = name;
		this.value = value;
	}
}
