/*
 * A labelled one-line text field drawn on the shared canvas, with a rounded box, optional asterisk
 * masking and a blinking cursor while focused. When focused, digit keys and left, right or fire
 * open a native TextBox, whose OK or Cancel comes back through commandAction to store the text,
 * notify the parent listener and ask it to refresh. In picker mode, digits go to an embedded
 * MultiTapInput instead; its events return through onComponentAction, which appends the chosen
 * characters, while the clear key or left deletes one. Painting happens only while the dirty flag
 * is set.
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

public final class InputField implements ComponentListener, Widget, CommandListener {

    /**
     * Set by attach. commandAction also casts it to CommandHandler, so it must implement both
     * before the user confirms or cancels the TextBox.
     */
    private ComponentListener parent;
    private int               boxWidth;
    private int               boxHeight;
    private int               labelColor;
    private int               textColor;
    private int               borderColor;
    private Font              labelFont;
    private Font              fieldFont;
    private String            label;
    public String             text;
    /**
     * Masked text is a prefix of these 20 asterisks, matching the TextBox limit of 20; longer text
     * would make substring throw.
     */
    private String            maskChars      = "********************";
    private boolean           focused        = false;
    private TextBox           textBox        = null;
    /**
     * Counts paints while focused, cycling 0 to 9 to choose the cursor frame.
     */
    private int               blinkCounter   = 0;
    private String[]          cursorFrames   = { "|", " " };
    /**
     * x where the box begins; the label is drawn left of it and the text right of it.
     */
    private int               labelWidth;
    /**
     * paint draws only while this is set; it starts true and is set again by focus changes and
     * forced paints.
     */
    private boolean           dirty          = true;
    /**
     * Graphics wrapper reused across paints and translated below the box for the picker.
     */
    private TranslatedGraphics offscreen;
    /**
     * Constraints passed to the TextBox; 65536 (TextField.PASSWORD) also makes paint show
     * asterisks.
     */
    private int               constraints    = 0;
    private boolean           usePicker      = false;
    private MultiTapInput     picker;

    /**
     * The second and third arguments fill init's label-colour and text-colour slots in that order,
     * and the nominal box height is always 20.
     */
    public InputField(String label, int color, int labelColor, int borderColor, Font labelFont, int width, int fontIndex) {
        this.init(label, color, labelColor, borderColor, labelFont, width, 20);
        this.constraints = 0;
    }

    public InputField(String label, int color, int labelColor, int borderColor, Font labelFont, int width, int fontIndex, int constraints) {
        this.init(label, color, labelColor, borderColor, labelFont, width, 20);
        this.constraints = constraints;
    }

    /**
     * Setting the picker's handler to this routes its events to onComponentAction; constraints
     * stay 0 here.
     */
    public InputField(String label, int color, int labelColor, int borderColor, Font labelFont, int width, int fontIndex, boolean usePicker) {
        this.init(label, color, labelColor, borderColor, labelFont, width, 20);
        this.usePicker = usePicker;
        if (this.usePicker) {
            this.picker = new MultiTapInput(0, 0xFFFFFF, 255, 0);
            this.picker.handler = this;
        }
    }

    /**
     * boxHeight is the larger of nominalHeight and font height plus 2; for example, a 22-pixel
     * font with nominal 20 gives 24.
     */
    private void init(String label, int labelColor, int textColor, int borderColor,
                      Font font, int boxWidth, int nominalHeight) {
        this.label = label;
        this.text = null;
        this.labelColor = labelColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.labelFont = font;
        this.fieldFont = font;
        this.boxWidth = boxWidth;
        int minHeight = font.getHeight() + 2;
        this.boxHeight = nominalHeight > minHeight ? nominalHeight : minHeight;
        // Labels of up to three characters reserve the width of a fixed four-character string,
        // four-character labels that of a five-character one, and longer labels keep labelWidth at
        // 0.
        if (label == null) {
            this.labelWidth = 0;
        } else if (label.length() <= 3) {
            this.labelWidth = font.stringWidth("\u6587\u672c\u8f93\u5165");
        } else if (label.length() <= 4) {
            this.labelWidth = font.stringWidth("\u6587\u672c\u8f93\u5165\u6846");
        }
    }

    /**
     * Keeps an existing TextBox in step, so it opens showing the new text.
     */
    public final void setText(String text) {
        this.text = text;
        if (this.textBox != null) {
            this.textBox.setString(this.text);
        }
    }

    /**
     * Sets the focus flag tested by handleKey and paint; gaining focus restarts the blink in its
     * visible phase, and the result is always true.
     */
    public final boolean setScrollable(boolean scrollable) {
        this.focused = scrollable;
        if (this.focused) {
            this.blinkCounter = 0;
        }
        this.dirty = true;
        return true;
    }

    public final int getHeight2() {
        return this.boxHeight;
    }

    public final int getWidth2() {
        return this.boxWidth;
    }

    public final boolean consumesKey(int keyCode) {
        return false;
    }

    /**
     * Acts only while focused and returns whether the key was used; game actions come from the
     * shared screen manager, which must be a Canvas.
     */
    public final boolean handleKey(int keyCode) {
        if (this.focused) {
            int action = ((Canvas) WinduMIDlet.instance.screenManager).getGameAction(keyCode);
            // Every path in this branch returns, so the TextBox code below runs only without a
            // picker.
            if (this.usePicker) {
                switch (keyCode) {
                    default:
                        // -8 is the clear key on many handsets
                        if (keyCode == -8 || action == Canvas.LEFT) {
                            // Removes the last character; text that is null or one character long
                            // becomes empty.
                            if (this.text != null && this.text.length() > 1)
                                this.text = this.text.substring(0, this.text.length() - 1);
                            else
                                this.text = "";
                            return true;
                        } else {
                            return false;
                        }
                    // Digit key codes equal the characters '0' to '9' (Canvas.KEY_NUM0 is 48), so
                    // these labels catch the numeric keys.
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        return this.picker.handleKey(keyCode);
                }
            }
            switch (keyCode) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // The TextBox is created on first use and then reused, keeping its contents;
                    // the current text must fit its 20-character limit or the constructor throws
                    // IllegalArgumentException. Command types 4 and 3 are Command.OK and
                    // Command.CANCEL, which commandAction tests.
                    if (this.textBox == null) {
                        this.textBox = new TextBox(this.label, this.text, 20, this.constraints);
                        this.textBox.addCommand(new Command("\u786e\u5b9a", 4, 1));
                        this.textBox.addCommand(new Command("\u53d6\u6d88", 3, 1));
                        this.textBox.setCommandListener(this);
                    }
                    WinduMIDlet.instance.showDisplayable(this.textBox);
                    return true;
                default:
                    // Left, right and fire open the same TextBox as the digits; any other key
                    // falls through to return false.
                    switch (action) {
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                        case Canvas.FIRE:
                            if (this.textBox == null) {
                                this.textBox = new TextBox(this.label, this.text, 20, this.constraints);
                                this.textBox.addCommand(new Command("\u786e\u5b9a", 4, 1));
                                this.textBox.addCommand(new Command("\u53d6\u6d88", 3, 1));
                                this.textBox.setCommandListener(this);
                            }
                            WinduMIDlet.instance.showDisplayable(this.textBox);
                            return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Draws in box-local coordinates: label at x 0, rounded box from labelWidth to boxWidth, then
     * text clipped to 3 pixels inside each side of the box.
     */
    public final void paint(TranslatedGraphics g, int offsetY, boolean forced) {
        if (forced) {
            this.dirty = true;
        }
        if (this.dirty) {
            int fontHeight = this.fieldFont.getHeight();
            g.setColor(this.labelColor);
            g.setFont(this.labelFont);
            // Text is centred vertically: a 24-high box and a 22-high font give y = 1; the label
            // gets a full-width colon appended.
            g.drawString(this.label.concat("\uff1a"), 0, (this.boxHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(this.borderColor);
            g.fillRoundRect(this.labelWidth, 0, this.boxWidth - this.labelWidth, this.boxHeight, 8, 8);
            g.setClip(this.labelWidth + 3, 1, this.boxWidth - this.labelWidth - 6, this.boxHeight);
            g.setColor(this.textColor);
            g.setFont(this.fieldFont);
            if (this.focused) {
                // blinkCounter / 5 selects the bar for counts 0-4 and the space for 5-9, so the
                // cursor shows for five paints and hides for five.
                if (this.blinkCounter > 9) {
                    this.blinkCounter = 0;
                }
                String cursor = this.cursorFrames[this.blinkCounter / 5];
                if (this.text != null && this.text.length() > 0) {
                    if (this.constraints == 65536) {
                        String masked = this.maskChars.substring(0, this.text.length());
                        // Text that fits with room for a cursor is drawn from the left, cursor
                        // after it; otherwise it is right-anchored just before the cursor so its
                        // end stays visible and the clip cuts its start.
                        if (this.fieldFont.stringWidth(masked) < this.boxWidth - this.labelWidth - 6 - this.fieldFont.stringWidth("|")) {
                            g.drawString(masked, this.labelWidth + 3, (this.boxHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                            g.drawString(cursor, this.labelWidth + 3 + this.fieldFont.stringWidth(masked), (this.boxHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString(masked, this.boxWidth - 3 - this.fieldFont.stringWidth("|"), (this.boxHeight - fontHeight) / 2, Graphics.TOP | Graphics.RIGHT);
                            g.drawString(cursor, this.boxWidth - 3 - this.fieldFont.stringWidth("|"), (this.boxHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (this.fieldFont.stringWidth(this.text) < this.boxWidth - this.labelWidth - 6 - this.fieldFont.stringWidth("|")) {
                        g.drawString(this.text, this.labelWidth + 3, (this.boxHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        g.drawString(cursor, this.labelWidth + 3 + this.fieldFont.stringWidth(this.text), (this.boxHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(this.text, this.boxWidth - 3 - this.fieldFont.stringWidth("|"), (this.boxHeight - fontHeight) / 2, Graphics.TOP | Graphics.RIGHT);
                        g.drawString(cursor, this.boxWidth - 3 - this.fieldFont.stringWidth("|"), (this.boxHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.drawString(cursor, this.labelWidth + 3, (this.boxHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                }
                ++this.blinkCounter;
                if (this.usePicker) {
                    // The clip is widened one font height below the box and 18 pixels right of it
                    // so the picker, drawn translated to (labelWidth, boxHeight), shows under the
                    // field.
                    g.setClip(this.labelWidth, 1, this.boxWidth - this.labelWidth + 18, this.boxHeight + this.fieldFont.getHeight());
                    // The wrapper is made once and refreshed from g on later paints.
                    if (this.offscreen == null) {
                        this.offscreen = new TranslatedGraphics(g);
                    } else {
                        this.offscreen.copyFrom(g);
                    }
                    this.offscreen.translate(this.labelWidth, this.boxHeight);
                    this.picker.paint(this.offscreen, offsetY, forced);
                }
            } else if (this.text != null && this.text.length() > 0) {
                if (this.constraints == 65536) {
                    g.drawString(this.maskChars.substring(0, this.text.length()), this.labelWidth + 3, (this.boxHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(this.text, this.labelWidth + 3, (this.boxHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Resets the clip to screen size from g's current position so later drawing is not
            // confined to the box.
            g.setClip(g.getX(), g.getY(), WinduMIDlet.instance.screenManager.getWidth(), WinduMIDlet.instance.screenManager.getHeight());
        }
    }

    public final void attach(ComponentListener listener) {
        this.parent = listener;
    }

    /**
     * OK (type 4) keeps the edited string and notifies the parent; Cancel (type 3) puts the last
     * accepted text back into the TextBox so the discarded edit is not shown next time. Both then
     * ask the parent to refresh.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        if (cmd.getCommandType() == 4) {
            this.text = this.textBox.getString();
            this.parent.onComponentAction(this);
            ((CommandHandler) this.parent).refresh();
        } else if (cmd.getCommandType() == 3) {
            this.textBox.setString(this.text);
            ((CommandHandler) this.parent).refresh();
        }
    }

    /**
     * Reacts only to a picker event with repaintState 3, treating null text as empty: mode 0
     * appends the whole keyTable entry, other modes only its first character.
     */
    public final void onComponentAction(Widget component) {
        if (this.usePicker && this.picker.equals(component) && this.picker.repaintState == 3) {
            if (this.text == null) {
                this.text = "";
            }
            this.text += this.picker.mode == 0 ? this.picker.keyTable[this.picker.mode][this.picker.keyValue] : this.picker.keyTable[this.picker.mode][this.picker.keyValue].substring(0, 1);
        }
    }
}
