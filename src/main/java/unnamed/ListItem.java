/*
 * Declares what a list-style widget provides: per-index queries for selection, enabled state and
 * presence, painting one item by index into a TranslatedGraphics, size and label getters, focus
 * state, an ItemListener callback and clearing.
 */
package unnamed;

public interface ListItem {

    public abstract int getIndex();

    public abstract boolean hasItem(int i);

    public abstract void paintItem(TranslatedGraphics graphics, int i, boolean flag);

    public abstract int getWidth2();

    public abstract int getHeight2();

    public abstract void setCallback(ItemListener listener);

    public abstract void clearItems();

    public abstract boolean setFocused(boolean flag);

    public abstract boolean isFocused();

    public abstract boolean isActive();

    public abstract boolean isSelected(int i);

    public abstract String getLabel2();

    public abstract boolean isEnabled(int i);
}
