/*
 * A ListItem that takes up a fixed width and height but draws nothing, never takes focus, reports
 * every key as unhandled and ignores callbacks, so it can act as a spacer in a list.
 */
package unnamed;

public final class EmptyWidget implements ListItem
{
    private int width;
    private int height;
    
    public EmptyWidget(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
    
    public final String getLabel2() {
        // The label is null, so any code reading labels from list items must allow for null.
        return null;
    }
    
    public final int getHeight2() {
        return this.height;
    }
    
    public final int getIndex() {
        return 0;
    }
    
    public final int getWidth2() {
        return this.width;
    }
    
    public final boolean isActive() {
        return false;
    }
    
    public final boolean isFocused() {
        return false;
    }
    
    public final boolean isSelected(final int flags) {
        return false;
    }
    
    public final boolean hasItem(final int menuIndex) {
        return false;
    }
    
    public final boolean isEnabled(final int menuIndex) {
        // False here reports the key as not handled, the same meaning KeywordInputField gives its
        // own return value.
        return false;
    }
    
    public final void paintItem(final TranslatedGraphics translatedGraphics, final int width, final boolean selected) {
    }
    
    public final void clearItems() {
    }
    
    public final void setCallback(final ItemListener itemListener) {
    }
    
    public final boolean setFocused(final boolean focus) {
        return false;
    }
}
