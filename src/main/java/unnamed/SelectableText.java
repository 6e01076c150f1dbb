/*
 * Holds a string, the x position of each of its characters measured with the owner's font, and a
 * split of the string around a selection range. select cuts the text into two or three pieces in
 * parts and records in mode which piece is the selection. getVisiblePart then uses mode to return
 * that selected piece, or null when nothing is selected. Until select is called, mode is 4 and
 * parts holds the whole text.
 */
package unnamed;

import java.util.Vector;

public final class SelectableText
{
    private int selStart;
    private int selEnd;
    /**
     * Pieces from the last select. Mode 0 and mode 4 hold one piece, the whole text. Modes 1 and 2
     * hold two, and mode 3 holds three.
     */
    Vector parts;
    public String text;
    /**
     * Measured once in the constructor, with the owner's font at that time.
     */
    int[] charOffsets;
    int mode;
    int length;
    int maxWidth;
    int startX;
    final TextLabel owner;
    
    public SelectableText(final TextLabel owner, final String text, final int startX, final int maxWidth) {
        this.owner = owner;
        this.text = text;
        this.startX = startX;
        this.maxWidth = maxWidth;
        this.mode = 4;
        this.selStart = 0;
        this.selEnd = 0;
        this.length = text.length();
        (this.parts = new Vector()).addElement(this.text);
        // charOffsets[i] is the x position of character i. For example, with startX 3 and character
        // widths 6 and 7 the offsets are 3 and 9.
        this.charOffsets = new int[this.length];
        int x = this.startX;
        for (int i = 0; i < this.length; ++i) {
            this.charOffsets[i] = x;
            x += owner.font.charWidth(this.text.toCharArray()[i]);
        }
    }
    
    public final String getVisiblePart() {
        if (this.parts == null) {
            return null;
        }
        // Returns the selected piece: the first piece for modes 0 and 1, the second for modes 2
        // and 3, and null for an empty selection.
        switch (this.mode) {
            case 3: {
                return (String)this.parts.elementAt(1);
            }
            case 1: {
                return (String)this.parts.elementAt(0);
            }
            case 0: {
                return (String)this.parts.elementAt(0);
            }
            case 4: {
                return null;
            }
            case 2: {
                return (String)this.parts.elementAt(1);
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * The selection end comes first in the argument order. The ends may be given either way round.
     */
    public final void select(final int selEnd, final int selStart) {
        this.selEnd = selEnd;
        this.selStart = selStart;
        // Out-of-range ends are stored but leave parts and mode unchanged.
        if (this.selStart > this.length || this.selEnd > this.length) {
            return;
        }
        if (this.parts != null) {
            this.parts.removeAllElements();
        }
        // A selection from 0 to the end is mode 0, with the whole text as one piece. With length
        // 10, select(0, 4) gives "0..4" as the selected head and "4..10" as the tail.
        if (selEnd == 0 && selEnd != selStart) {
            if (selStart == this.length) {
                this.mode = 0;
                this.parts.addElement(this.text);
            }
            else {
                this.mode = 1;
                final String head = this.text.substring(selEnd, selStart);
                final String tail = this.text.substring(selStart, this.length);
                this.parts.addElement(head);
                this.parts.addElement(tail);
            }
        }
        else if (selEnd == selStart) {
            this.mode = 4;
            final String text = this.text;
            this.parts.addElement(text);
        }
        else if (selEnd > selStart && selStart == 0) {
            this.mode = 1;
            final String head = this.text.substring(0, selEnd);
            final String tail = this.text.substring(selEnd, this.length);
            this.parts.addElement(head);
            this.parts.addElement(tail);
        }
        else if (selEnd < selStart && selStart == this.length) {
            this.mode = 2;
            final String head = this.text.substring(0, selEnd);
            final String tail = this.text.substring(selEnd, this.length);
            this.parts.addElement(head);
            this.parts.addElement(tail);
        }
        else if (selEnd > selStart) {
            this.mode = 3;
            final String head = this.text.substring(0, selStart);
            final String middle = this.text.substring(selStart, selEnd);
            final String tail = this.text.substring(selEnd, this.length);
            this.parts.addElement(head);
            this.parts.addElement(middle);
            this.parts.addElement(tail);
        }
        else if (selEnd < selStart) {
            this.mode = 3;
            final String head = this.text.substring(0, selEnd);
            final String middle = this.text.substring(selEnd, selStart);
            final String tail = this.text.substring(selStart, this.length);
            this.parts.addElement(head);
            this.parts.addElement(middle);
            this.parts.addElement(tail);
        }
    }
}
