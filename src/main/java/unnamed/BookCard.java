/*
 * Builds one fixed-height list card for a book, showing a one-line excerpt of a text above an
 * author line, and reports selection through the ListItem and ItemListener contracts. setFocused
 * switches state between 0 and 1. hasItem and isEnabled act on the fire action only while state is
 * 1, and isEnabled hands the card to the listener given by setCallback. paintItem draws only when
 * the list passes selected as true, choosing its colours by state. clearItems drops the font,
 * labels, buffer and listener, so the card must not be painted or given keys afterwards.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class BookCard implements ItemListener, ListItem {

    private int width;
    private int height;
    private int state;
    private String excerpt;
    public String title;
    private Font font;
    private int spacing;
    private int padding;
    private int lineHeight;
    private TextLabel titleLabel;
    private TextLabel authorLabel;
    private ItemListener listener;
    private TranslatedGraphics buffer;
    public int action;
    private ValueBar background;
    private boolean enabled;

    public BookCard(String source, String author, String bookName) {
        this.enabled = false;
        this.font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
        this.spacing = 5;
        this.padding = 5;
        this.lineHeight = this.font.getHeight();
        this.title = bookName;
        this.state = 0;
        // Card height is two text lines plus the gap and the top and bottom padding; with a 16 px
        // font that is 32 + 5 + 10 = 47.
        final int height = (this.font.getHeight() << 1) + this.spacing + (this.padding << 1);
        final int screenWidth = WinduMIDlet.instance.screenWidth;

        this.width = screenWidth;
        this.height = height;
        this.action = 0;
        int width = 0;
        int count = 0;
        // The excerpt may use the screen width less 5 px on each side and less the width of one
        // sample character.
        final int maxWidth = this.width - 5 - 5 - this.font.stringWidth("\u6211");

        // cut the text where it no longer fits on one line
        for (int i = 0; i < source.length(); ++i) {
            // Example: with 12 px characters and maxWidth 220, the running sum first exceeds 220
            // at index 18 (228), so count is 18 and the excerpt keeps 18 characters.
            if ((width += this.font.charWidth(source.toCharArray()[i])) > maxWidth) {
                count = i;
                break;
            }
        }

        // count stays 0 both when the whole text fits and when the first character alone is wider
        // than maxWidth; both cases keep the full text.
        if (count == 0) {
            this.excerpt = new String(source.toCharArray(), 0, source.length());
        } else {
            this.excerpt = new String(source.toCharArray(), 0, count);
        }

        // Both labels get 20 px less than the card width, matching the 10 px left inset used when
        // painting.
        this.titleLabel = new TextLabel(this.excerpt, 9331770, this.font, this.width - 20, 0);
        this.authorLabel = new TextLabel(new StringBuffer().append("作者：").append(author).toString(), 9331770, this.font, this.width - 20, 0);
        if (this.background == null) {
            this.background = new ValueBar(2, 11579568, 14277081, WinduMIDlet.instance.screenWidth, 0);
        }

    }

    public final String getLabel2() {
        return this.title;
    }

    public final int getHeight2() {
        // Reports two pixels more than the area paintItem fills.
        return this.height + 2;
    }

    public final int getIndex() {
        return this.action;
    }

    public final int getWidth2() {
        return this.width;
    }

    public final boolean isActive() {
        return true;
    }

    public final boolean isFocused() {
        return false;
    }

    public final boolean isSelected(int keyCode) {
        return false;
    }

    public final boolean hasItem(int keyCode) {
        // Game action 8 is Canvas.FIRE. Pressing it while focused sets action to 1, which getIndex
        // reports until isEnabled clears it; this method never claims the key.
        switch (WinduMIDlet.instance.canvas.getGameAction(keyCode)) {
            case 8:
                if (this.state == 1) {
                    this.action = 1;
                }
                break;
            default:
                break;
        }

        return false;
    }

    public final boolean isEnabled(int keyCode) {
        boolean handled = false;
        switch (WinduMIDlet.instance.canvas.getGameAction(keyCode)) {
            case 8:
                if (this.state == 1) {
                    // listener must have been set through setCallback before a focused card gets
                    // this key, since it is called without a null check.
                    this.listener.handleSelection(this);
                    handled = true;
                    this.action = 0;
                }
                break;
            default:
                break;
        }

        return handled;
    }

    public final void paintItem(TranslatedGraphics g, int index, boolean selected) {
        // The wrapper is created on the first paint and reused afterwards, taking the current
        // graphics state through copyFrom.
        if (this.buffer == null) {
            this.buffer = new TranslatedGraphics(g);
        } else {
            this.buffer.copyFrom(g);
        }

        if (selected) {
            this.buffer.translate(0, 0);
            // State 0 draws a plain fill with the bottom bar and one label palette; state 1 draws
            // a different fill and a border, uses other label colours and shifts the labels 2 px
            // further down.
            if (this.state == 0) {
                this.buffer.setColor(12697792);
                this.buffer.fillRect(0, 0, this.width, this.height);
                this.buffer.translate(0, this.height - 2);
                this.background.paintItem(this.buffer, index, selected);
                this.titleLabel.bgColor = 33213;
                this.authorLabel.bgColor = 7368564;
                this.buffer.translate(10, this.padding);
                this.titleLabel.paintItem(this.buffer, index, selected);
                this.buffer.translate(10, this.padding + this.lineHeight + this.spacing - 2);
                this.authorLabel.paintItem(this.buffer, index, selected);
            } else {
                this.buffer.setColor(13029867);
                this.buffer.fillRect(0, 0, this.width, this.height);
                this.buffer.setColor(8423055);
                this.buffer.drawRect(0, 0, this.width - 1, this.height);
                this.titleLabel.bgColor = 15429376;
                this.authorLabel.bgColor = 8557157;
                this.buffer.translate(10, this.padding + 2);
                this.titleLabel.paintItem(this.buffer, index, selected);
                this.buffer.translate(10, this.padding + this.lineHeight + this.spacing - 2 + 2);
                this.authorLabel.paintItem(this.buffer, index, selected);
            }
        }

    }

    public final void clearItems() {
        this.excerpt = null;
        this.font = null;
        if (this.titleLabel != null) {
            this.titleLabel = null;
        }

        if (this.authorLabel != null) {
            this.authorLabel = null;
        }

        this.buffer = null;
        this.listener = null;
    }

    public final void setCallback(ItemListener listener) {
        this.listener = listener;
    }

    public final void handleSelection(ListItem item) {
    }

    /**
     * Any true value focuses and any false value unfocuses; the result is always true.
     */
    public final boolean setFocused(boolean b) {
        if (b) {
            this.state = 1;
        } else {
            this.state = 0;
        }

        return true;
    }
}
