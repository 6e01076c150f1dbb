/*
 * A non-interactive list item that draws one horizontal line in firstValue's colour, plus a second
 * line one pixel lower in secondValue's colour when mode is 2. mode doubles as the item's height
 * and span as its width. Every focus, selection and key query answers false, and setCallback does
 * nothing. Painting happens only while state is 0, which the constructor sets.
 */
package unnamed;

public final class ValueBar  implements ListItem {
    private TranslatedGraphics buffer;
    public int mode;
    private int firstValue;

    private int secondValue;
    private int span;

    private int state;

    /**
     * The last constructor argument is not stored.
     */
    public ValueBar(int mode, int firstValue, int secondValue, int span, int unused) {
        this.mode = mode;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.span = span;
        this.state = 0;
    }

    public final int getIndex() {
        return 0;
    }

    public final boolean isFocused() {
        return false;
    }

    public final int getHeight2() {
        return this.mode;
    }

    public final int getWidth2() {
        return this.span;
    }

    public final boolean isSelected(int key) {
        return false;
    }

    public final boolean setFocused(boolean focused) {
        return false;
    }

    public final boolean isActive() {
        return false;
    }

    public final String getLabel2() {
        return null;
    }

    public final boolean hasItem(int key) {
        return false;
    }

    public final boolean isEnabled(int key) {
        return false;
    }

    public final void paintItem(TranslatedGraphics g, int width, boolean isOdd) {
        // The first paint wraps the given graphics; later paints copy into the same wrapper
        // instead of allocating. clearItems drops the wrapper, so the next paint creates a new
        // one.
        if (this.buffer == null) {
            this.buffer = new TranslatedGraphics(g);
        } else {
            this.buffer.copyFrom(g);
        }
        TranslatedGraphics gfx = this.buffer;
        this.buffer.translate(0, 0);
        switch (this.state) {
            case 0:
                gfx.setColor(this.firstValue);
                // The line runs from x = 1 to x = 1 + span, which covers span + 1 pixels.
                gfx.drawLine(1, 0, 1 + this.span, 0);
                if (this.mode == 2) {
                    gfx.setColor(this.secondValue);
                    gfx.drawLine(1, 1, 1 + this.span, 1);
                }
                break;
            default:
                return;
        }
    }

    public final void clearItems() {
        this.buffer = null;
    }

    public final void setCallback(ItemListener callback) {
    }
}
