package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Simple label-style list item that can display text and/or an image.
 * Holds the text, image, and position index, and computes text width
 * using the app's configured font.
 */
public final class LabelItem {
    int index;
    /** Text to display. */
    String text;
    /** Width of text (plus image if present) in pixels. */
    int textWidth;
    int position;
    /** Optional image. */
    Image image;
    int padding;
    /** Available width for rendering (screen width minus margin). */
    int availableWidth;
    private final MessageCanvas context;

    /**
     * @param context Canvas context for fonts/screen dimensions.
     * @param index   Index value.
     * @param text    Text to display.
     * @param position Position value.
     * @param image   Optional image.
     * @param padding Padding value.
     */
    public LabelItem(MessageCanvas context, int index, String text, int position, Image image, int padding) {
        this.context = context;
        // Computed only here; setContent does not refresh it, so later changes to screenWidth or
        // margin reach only items built afterwards.
        availableWidth = this.context.midlet.screenWidth - this.context.midlet.settings.paddedWidth;
        setContent(index, text, position, image, padding);
    }

    /**
     * Update the content of this label item and recompute width cache.
     */
    public final void setContent(int index, String text, int position, Image image, int padding) {
        this.index = index;
        this.position = position;
        this.text = text;
        this.image = image;
        this.padding = padding;
        // Null or empty text counts as zero width. themeIndex must be 0..7, the slot range of
        // UiResources.fonts.
        if (this.text != null && this.text.length() > 0) {
            textWidth = UiResources.fonts[this.context.midlet.settings.themeIndex].stringWidth(this.text);
        } else {
            textWidth = 0;
        }
        if (this.image != null) {
            // The image width is added with no gap between image and text, e.g. 40 px of text plus
            // a 16 px image gives 56.
            textWidth += this.image.getWidth();
        }
    }
}
