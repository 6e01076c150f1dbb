/*
 * Adds to ListItem three int getters, a reset, and next(), which returns another Navigable, so
 * items can form a chain.
 */
package unnamed;

public interface Navigable extends ListItem {
	
	public int getCount();
	
	public void reset();
	
	public int getIndex2();
	
	public int getSize();
	
	public Navigable next();
}
