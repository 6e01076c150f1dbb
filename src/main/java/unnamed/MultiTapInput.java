/*
 * Reports presses of the digit keys 0 to 9 to a listener and paints a small indicator of the
 * current input mode. isEnabled() stores the digit in pressedDigit and calls fireInputEvent(),
 * which raises state to 3 only for the length of the listener call. mode picks the indicator text
 * in paintItem(), and keyTable lists the characters for each mode and digit; keyTable[1][7], for
 * example, is "pqrs". mode, keyTable, pressedDigit and state are package-private, so other classes
 * in the package can read them.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class MultiTapInput implements ListItem {

    private ItemListener listener;
    private int textColor;
    private int backgroundColor;
    int mode;
    /**
     * Rows by mode (0 digits, 1 lower case, 2 upper case), columns by digit; the entries for 0 and
     * 1 are empty in both letter modes.
     */
    String keyTable[][] = {
        {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
        }, {
            "", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"
        }, {
            "", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"
        }
    };
    int pressedDigit;
    private int pendingKey;
    int state;
    private Font font;

    /**
     * Of the arguments only bgColor is kept; the text color starts at 0, mode at 0 and
     * pressedDigit at -1 until the first digit.
     */
    public MultiTapInput(int type, int bgColor, int foreColor, int state) {
        mode = -1;
        pressedDigit = -1;
        pendingKey = 0;
        textColor = 0;
        backgroundColor = bgColor;
        mode = 0;
        font = UiResources.fonts[0];
    }

    public final int getHeight2() {
        return 0;
    }

    public final int getWidth2() {
        return 0;
    }

    public final boolean isSelected(int i) {
        return false;
    }

    public final boolean hasItem(int i) {
        return false;
    }

    /**
     * Matches the raw key codes '0' to '9' rather than game actions; any other key is refused with
     * false.
     */
    public final boolean isEnabled(int key) {
        switch(key) {
        case 57: // '9'
            pressedDigit = 9;
            fireInputEvent();
            break;

        case 56: // '8'
            pressedDigit = 8;
            fireInputEvent();
            break;

        case 55: // '7'
            pressedDigit = 7;
            fireInputEvent();
            break;

        case 54: // '6'
            pressedDigit = 6;
            fireInputEvent();
            break;

        case 53: // '5'
            pressedDigit = 5;
            fireInputEvent();
            break;

        case 52: // '4'
            pressedDigit = 4;
            fireInputEvent();
            break;

        case 51: // '3'
            pressedDigit = 3;
            fireInputEvent();
            break;

        case 50: // '2'
            pressedDigit = 2;
            fireInputEvent();
            break;

        case 49: // '1'
            pressedDigit = 1;
            fireInputEvent();
            break;

        case 48: // '0'
            pressedDigit = 0;
            fireInputEvent();
            break;

        default:
            return false;
        }
        return true;
    }

    /**
     * state is 3 during the callback and back to 0 afterwards, so a listener reading it sees 3
     * only while it handles this press. setCallback() must have been called first.
     */
    private void fireInputEvent() {
        state = 3;
        listener.handleSelection(this);
        state = 0;
    }

    public final void paintItem(TranslatedGraphics graphics, int i, boolean flag) {
        if(mode == 0) {
            graphics.setColor(backgroundColor);
            // The background spans both strings, so the gray suffix drawn after "123" is cleared
            // as well.
            graphics.fillRect(0, 0, font.stringWidth("123(\u5411\u5DE6\u5220\u9664)"), font.getHeight());
            graphics.setColor(textColor);
            graphics.setFont(font);
            graphics.drawString("123", 0, 0, 20);


            graphics.setColor(0xaaaaaa);
            graphics.setFont(font);
            graphics.drawString("(\u5411\u5DE6\u5220\u9664)", font.stringWidth("123"), 0, 20);
        } else
        if(mode == 1) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, font.stringWidth("abc"), font.getHeight());
            graphics.setColor(textColor);
            graphics.drawString("abc", 0, 0, 20);
        } else
        if(mode == 2) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, font.stringWidth("ABC"), font.getHeight());
            graphics.setColor(textColor);
            graphics.drawString("ABC", 0, 0, 20);
        }
    }

    public final void clearItems() {
    }

    public final void setCallback(ItemListener listener) {
        this.listener = listener;
    }

    public final boolean setFocused(boolean flag) {
        return true;
    }

    public final String getLabel2() {
        return null;
    }

    public final boolean isActive() {
        return false;
    }

    public final boolean isFocused() {
        return true;
    }

    public final int getIndex() {
        return 0;
    }
}
