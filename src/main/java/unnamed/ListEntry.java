/*
 * Holds one menu row and caches its drawn width, which is the text width in the current theme font
 * plus the icon width. The constructor fixes the indent once and then delegates to setContent,
 * which can be called again later to reuse the entry.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ListEntry {
    private final MenuScreen owner;
    int      index;
    String   text;
    int      textWidth;
    int      maxWidth;
    Image    icon;
    int      rank;
    int      indent;
   
    public ListEntry(MenuScreen owner, int index, String text, int maxWidth,
            Image icon, int rank) {
        super();
        this.owner = owner;       
        // The indent is the screen width minus the padded width from settings, and setContent
        // never changes it.
        indent = this.owner.midlet.screenWidth - this.owner.midlet.settings.paddedWidth;
        setContent(index, text, maxWidth, icon, rank);
    }
   
    public final void setContent(int index, String text, int maxWidth,
            Image icon, int rank) {
        this.index = index;
        this.maxWidth = maxWidth;
        this.text = text;
        this.icon = icon;
        this.rank = rank;
       
        // Compute text dimension.
        if (this.text != null && this.text.length() > 0) {
            textWidth = UiResources.fonts[
                    this.owner.midlet.settings.themeIndex].stringWidth(this.text);
        } else {
            textWidth = 0;
        }

        // Add the icon width.
        if (this.icon != null) {
            // With 40 px of text and a 16 px icon, textWidth becomes 56.
            textWidth += this.icon.getWidth();            
        }
    }
}
