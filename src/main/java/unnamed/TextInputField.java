/*
 * Runs a one-line text field drawn on a canvas, with an optional hint label to its left and a
 * blinking caret while editing. When focused, digit or direction keys open a native TextBox whose
 * OK and Cancel commands write the result back and notify the parent ItemListener; in password
 * mode the digits go instead to a MultiTapInput keypad drawn under the field, which reports each
 * character back through handleSelection. setCallback must provide the parent before the field is
 * focused or a command arrives, and that parent must also be a MenuListener. paintItem reads the
 * text, caret tick and editing flag that the key handlers change.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputField implements ItemListener, ListItem, CommandListener {

    /**
     * Receives handleSelection when editing starts and after OK is chosen.
     */
    public ItemListener parent;
    private int width;
    private int height;
    /**
     * x and y are used by paintItem as colours: x for the hint, y for the text and caret.
     */
    private int x;
    private int y;
    private Font font;
    private Font activeFont;
    private String hint;
    public String text;
    // characters shown instead of the text in password input mode
    private String maskChars;
    private int bgColor;
    private boolean editing;
    private TextBox textBox;
    /**
     * Counts paints from 0 to 9 and picks the caret glyph.
     */
    private int caretTick;
    private String[] caretChars;
    /**
     * Horizontal space reserved for the hint; the input box starts after it.
     */
    private int labelWidth;
    private boolean dirty;
    private TranslatedGraphics buffer;
    private int inputMode;
    private boolean passwordMode;
    private boolean showHint;
    private MultiTapInput keypad;
    public int editState;
    private int maxLength;

    public TextInputField(String hint, int x, int y, int bgColor, Font font, int width, int height) {
        this.maskChars = "********************";
        this.editing = false;
        this.textBox = null;
        this.caretTick = 0;
        this.caretChars = new String[]{"|", " "};
        this.dirty = true;
        this.inputMode = TextField.ANY;
        this.passwordMode = false;
        this.showHint = true;
        this.editState = 0;
        // The requested height here is always 20, and init raises it to the font height plus 2
        // when that is larger.
        this.init(hint, x, y, bgColor, font, width, 20);
        this.inputMode = TextField.ANY;
        this.maxLength = 20;
    }

    public TextInputField(String hint, int x, int y, int bgColor, Font font, int width, int height, int inputMode, int maxLength) {
        this.maskChars = "********************";
        this.editing = false;
        this.textBox = null;
        this.caretTick = 0;
        this.caretChars = new String[]{"|", " "};
        this.dirty = true;
        this.inputMode = TextField.ANY;
        this.passwordMode = false;
        this.showHint = true;
        this.editState = 0;
        this.init(hint, x, y, bgColor, font, width, 20);
        this.inputMode = inputMode;
        this.maxLength = maxLength;
    }

    public TextInputField(String hint, int x, int y, int bgColor, Font font, int width, int height, boolean isPassword) {
        this.maskChars = "********************";
        this.editing = false;
        this.textBox = null;
        this.caretTick = 0;
        this.caretChars = new String[]{"|", " "};
        this.dirty = true;
        this.inputMode = TextField.ANY;
        this.passwordMode = false;
        this.showHint = true;
        this.editState = 0;
        // Password fields are always 160 px wide.
        this.init(hint, x, y, bgColor, font, 160, 20);
        this.passwordMode = isPassword;
        this.maxLength = 20;
        if (this.passwordMode) {
            // The keypad reports each finished key back to this field through handleSelection.
            this.keypad = new MultiTapInput(0, 16777215, 255, 0);
            this.keypad.setCallback(this);
        }

    }

    public TextInputField(int width, int width2, int easyEditMode, Font font, int labelWidth, int height, int x, boolean isPassword) {
        this.maskChars = "********************";
        this.editing = false;
        this.textBox = null;
        this.caretTick = 0;
        this.caretChars = new String[]{"|", " "};
        this.dirty = true;
        this.inputMode = TextField.ANY;
        this.passwordMode = false;
        this.showHint = true;
        this.editState = 0;
        this.inputMode = TextField.NUMERIC;
        this.maxLength = 5;
        // this.hint is still null here, so labelWidth becomes 0; the field is 30 px wide, the x
        // and y colour fields become 0 and width2, easyEditMode is the background colour, and the
        // hint is hidden afterwards.
        this.init(this.hint, 0, width2, easyEditMode, font, 30, 20);
        this.showHint = false;
    }

    private void init(String hint, int x, int y, int bgColor, Font font, int width, int height) {
        this.hint = hint;
        this.text = null;
        this.x = x;
        this.y = y;
        this.bgColor = bgColor;
        this.font = font;
        this.activeFont = font;
        this.width = width;
        int minHeight = font.getHeight() + 2;
        this.height = height > minHeight ? height : minHeight;
        if (hint == null) {
            this.labelWidth = 0;
        } else {
            // Hints of up to three characters reserve three sample-character widths plus 4 px,
            // e.g. 3 × 12 + 4 = 40; four characters reserve four widths (52), and longer hints
            // leave labelWidth at 0.
            if (hint.length() <= 3) {
                this.labelWidth = font.stringWidth("文") * 3 + 4;
                return;
            }

            if (hint.length() <= 4) {
                this.labelWidth = (font.stringWidth("文") << 2) + 4;
            }

        }
    }

    public final void clearItems() {
    }

    public final void setText(String text) {
        this.text = text;
        // Keeps an already created TextBox in step so the next edit starts from the new text.
        if (this.textBox != null) {
            this.textBox.setString(this.text);
        }

    }

    public final boolean setFocused(boolean isFocused) {
        this.editing = isFocused;
        if (this.editing) {
            // parent must already be set, since it is called without a null check; the caret
            // restarts in its visible phase.
            this.parent.handleSelection(this);
            this.caretTick = 0;
        }

        this.dirty = true;
        return true;
    }

    public final int getHeight2() {
        return this.height;
    }

    public final int getWidth2() {
        return this.width;
    }

    public final boolean isSelected(int i) {
        return false;
    }

    public final boolean hasItem(int keyCode) {
        return false;
    }

    public final boolean isEnabled(int keyCode) {
        if (this.editing) {
            int action = WinduMIDlet.instance.canvas.getGameAction(keyCode);

            if (this.passwordMode) {
                // Key codes 48 to 57 are the keypad digits 0 to 9.
                switch (keyCode) {
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        return this.keypad.isEnabled(keyCode);
                    default:
                        // Only key code -8 or the LEFT action deletes; any other key is left
                        // unhandled.
                        if (keyCode != -8 && action != Canvas.LEFT) {
                            return false;
                        }

                        // delete the last character
                        if (this.text != null && this.text.length() > 1) {
                            // A null or one-character text becomes empty.
                            this.text = this.text.substring(0, this.text.length() - 1);
                        } else {
                            this.text = "";
                        }

                        return true;
                }
            }

            switch (keyCode) {
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    // The TextBox is built once and reused, so it keeps its contents between
                    // edits; its constructor throws IllegalArgumentException if the current text
                    // is longer than maxLength.
                    if (this.textBox == null) {
                        this.textBox = new TextBox(this.hint, this.text, this.maxLength, this.inputMode);
                        this.textBox.addCommand(new Command("确定", Command.OK, 1));
                        this.textBox.addCommand(new Command("取消", Command.CANCEL, 1));
                        this.textBox.setCommandListener(this);
                    }

                    // Digits open the TextBox without changing editState.
                    WinduMIDlet.instance.setScreen(this.textBox);
                    return true;
                default:
                    switch (action) {
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                        case Canvas.FIRE:
                            if (this.textBox == null) {
                                this.textBox = new TextBox(this.hint, this.text, this.maxLength, this.inputMode);
                                this.textBox.addCommand(new Command("确定", Command.OK, 1));
                                this.textBox.addCommand(new Command("取消", Command.CANCEL, 1));
                                this.textBox.setCommandListener(this);
                            }

                            // editState becomes 1 whenever the action keys open the TextBox.
                            this.editState = 1;
                            WinduMIDlet.instance.setScreen(this.textBox);
                            return true;
                        default:
                            break;
                    }
                    break;
            }
        }

        return false;
    }

    public final void paintItem(TranslatedGraphics g, int index, boolean selected) {
        // Only selected or dirty fields are drawn; otherwise nothing is painted.
        if (selected) {
            this.dirty = true;
        }

        if (this.dirty) {
            int oy = this.activeFont.getHeight();
            g.setColor(this.x);
            g.setFont(this.font);
            if (this.hint != null && this.showHint) {
                g.drawString(this.hint, 0, (this.height - oy) / 2, 20);
            }

            g.setColor(this.bgColor);
            g.fillRoundRect(this.labelWidth, 0, this.width - this.labelWidth, this.height, 8, 8);
            g.setClipRect(this.labelWidth + 3, 1, this.width - this.labelWidth - 6, this.height);
            g.setColor(this.y);
            g.setFont(this.activeFont);
            if (this.editing) {
                String ch;
                // The caret shows "|" for ticks 0 to 4 and a space for 5 to 9, so it blinks every
                // five paints.
                if (this.caretTick > 9) {
                    this.caretTick = 0;
                }

                ch = this.caretChars[this.caretTick / 5];
                if (this.text != null && this.text.length() > 0) {
                    // 65536 is TextField.PASSWORD; the text is shown as the same number of mask
                    // characters, so a masked text may be at most 20 characters long.
                    if (this.inputMode == 65536) {
                        String masked = this.maskChars.substring(0, this.text.length());
                        // If text and caret fit in the box, the text is left-aligned with the
                        // caret after it; otherwise the text is right-aligned against the caret so
                        // its end stays visible and the clip cuts off the start.
                        if (this.activeFont.stringWidth(masked) < this.width - this.labelWidth - 3 - 3 - this.activeFont.stringWidth("|")) {
                            g.drawString(masked, this.labelWidth + 3, (this.height - oy) / 2, 20);
                            g.drawString(ch, this.labelWidth + 3 + this.activeFont.stringWidth(masked), (this.height - oy) / 2, 20);
                        } else {
                            g.drawString(masked, this.width - 3 - this.activeFont.stringWidth("|"), (this.height - oy) / 2, Graphics.TOP | Graphics.RIGHT);
                            g.drawString(ch, this.width - 3 - this.activeFont.stringWidth("|"), (this.height - oy) / 2, 20);
                        }
                    } else if (this.activeFont.stringWidth(this.text) < this.width - this.labelWidth - 3 - 3 - this.activeFont.stringWidth("|")) {
                        g.drawString(this.text, this.labelWidth + 3, (this.height - oy) / 2, 20);
                        g.drawString(ch, this.labelWidth + 3 + this.activeFont.stringWidth(this.text), (this.height - oy) / 2, 20);
                    } else {
                        g.drawString(this.text, this.width - 3 - this.activeFont.stringWidth("|"), (this.height - oy) / 2, Graphics.TOP | Graphics.RIGHT);
                        g.drawString(ch, this.width - 3 - this.activeFont.stringWidth("|"), (this.height - oy) / 2, 20);
                    }
                } else {
                    g.drawString(ch, this.labelWidth + 3, (this.height - oy) / 2, 20);
                }

                ++this.caretTick;
                if (this.passwordMode) {
                    // The clip is widened downward and 18 px to the right so the keypad can be
                    // drawn below the box at (labelWidth, height).
                    g.setClipRect(this.labelWidth, 1, this.width - this.labelWidth + 18, this.height + this.activeFont.getHeight());
                    if (this.buffer == null) {
                        this.buffer = new TranslatedGraphics(g);
                    } else {
                        this.buffer.copyFrom(g);
                    }

                    this.buffer.translate(this.labelWidth, this.height);
                    this.keypad.paintItem(this.buffer, index, selected);
                }
            } else if (this.text != null && this.text.length() > 0) {
                if (this.inputMode == 65536) {
                    g.drawString(this.maskChars.substring(0, this.text.length()), this.labelWidth + 3, (this.height - oy) / 2, 20);
                } else {
                    g.drawString(this.text, this.labelWidth + 3, (this.height - oy) / 2, 20);
                }
            }

            // Resets the clip to the whole canvas size from the current translation, so later
            // drawing is not limited to this box.
            g.setClipRect(g.getTranslatedX(), g.getTranslatedY(), ((Displayable) WinduMIDlet.instance.canvas).getWidth(), ((Displayable) WinduMIDlet.instance.canvas).getHeight());
        }
    }

    public final void setCallback(ItemListener listener) {
        this.parent = listener;
    }

    /**
     * Type 4 is Command.OK and type 3 is Command.CANCEL, and the parent must also be a
     * MenuListener. OK copies the TextBox contents and reports the change. Cancel puts the old
     * text back into the TextBox, so the next edit discards what was typed.
     */
    public final void commandAction(Command command, Displayable d) {
        if (command.getCommandType() == 4) {
            ((MenuListener) this.parent).dismiss();
            // text is updated before the parent is notified, so the parent reads the confirmed
            // value.
            this.text = this.textBox.getString();
            this.parent.handleSelection(this);
            this.editState = 0;
        } else {
            if (command.getCommandType() == 3) {
                this.textBox.setString(this.text);
                this.editState = 0;
                ((MenuListener) this.parent).dismiss();
            }

        }
    }

    public final void handleSelection(ListItem item) {
        // Only keypad state 3 appends; in mode 0 the whole table entry is added, in other modes
        // only its first character.
        if (this.passwordMode && this.keypad.equals(item) && this.keypad.state == 3) {
            if (this.text == null) {
                this.text = "";
            }

            this.text = this.text + (this.keypad.mode == 0 ? this.keypad.keyTable[this.keypad.mode][this.keypad.pressedDigit] : this.keypad.keyTable[this.keypad.mode][this.keypad.pressedDigit].substring(0, 1));
        }

    }

    public final String getLabel2() {
        return null;
    }

    public final boolean isActive() {
        return true;
    }

    public final boolean isFocused() {
        return false;
    }

    /**
     * Returns editState: 1 after the action keys opened the TextBox, and 0 after OK or Cancel.
     */
    public final int getIndex() {
        return this.editState;
    }
}
