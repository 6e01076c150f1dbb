/*
 * Draws a rounded text box with the current keyword, or a placeholder, and translates the graphics
 * to paint the button just to its right. The editing flag chooses where keys go. While editing,
 * FIRE shows a TextBox, and commandAction copies the text back on OK and reactivates the canvas.
 * Otherwise keys go to the button. setFocused swaps the placeholder for an empty string and back.
 * handleSelection tells the host about the row itself when the button with index 3 is selected.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A list row with a keyword text box on the left and a CommandButton on the right. LEFT and RIGHT move
 * focus between them, and FIRE either opens a system TextBox or passes the key to the button.
 */
public final class KeywordInputField implements ItemListener, ListItem, CommandListener {
	private CommandButton selector;
	private int screenWidth;
	private int height;
	private Font font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
	private TranslatedGraphics painter;
	public ItemListener host;
	private int fieldInset;
	private int gap;
	/**
	 * Placeholder text. setFocused replaces it with "" on focus and puts it back when the field
	 * loses focus empty.
	 */
	public String text = "请输入关键字";
	private int scrollOffset;
	private int textAreaWidth;
	/**
	 * Index into cursorFrames. Only frame 0 shows a bar, so the caret is visible on one repaint in
	 * four.
	 */
	private int cursorFrame;
	private boolean editing;
	private boolean focused;
	private int labelWidth;
	private int textBaseY;
	/**
	 * Set once paintItem has drawn the box, and returned by isFocused.
	 */
	private boolean drawn = false;
	private TextBox textBox = null;
	private String[] cursorFrames = {"|", " ", " ", " "};

	public KeywordInputField(String buttonText) {
		editing = false;
		screenWidth = WinduMIDlet.instance.screenWidth;
		fieldInset = 10;
		gap = 6;
		cursorFrame = 0;

		selector = new CommandButton(buttonText, 0, 57, 26, 3);
		selector.setCallback(this);

		labelWidth = selector.width;
		// Row height is the larger of the font and the button. textBaseY then centres the text:
		// height 26 and font 16 give (26 - 16) / 2 + 1 = 6.
		if (font.getHeight() > selector.height) {
			height = font.getHeight();
		} else {
			height = selector.height;
		}
		textBaseY = (height - font.getHeight()) / 2 + 1;

		scrollOffset = 0;
		// The box leaves room for the button, the gap and 20 pixels of margin. For example, a
		// 240-pixel screen and a 57-wide button give 240 - 57 - 6 - 20 = 157.
		textAreaWidth = screenWidth - labelWidth - gap - 20;
	}

	public final String getLabel2() {
		return text;
	}

	public final int getHeight2() {
		// The 10 extra pixels match the y offset of 10 at which paintItem draws the box and the
		// button.
		return height + 10;
	}

	public final int getIndex() {
		return 0;
	}

	public final int getWidth2() {
		return screenWidth;
	}

	public final boolean isActive() {
		return true;
	}

	public final boolean isFocused() {
		return drawn;
	}

	public final boolean isSelected(int flags) {
		return false;
	}

	public final boolean hasItem(int menuIndex) {
		boolean handled = false;
		// Keys reach the button only while the text box is not in editing mode.
		if (!editing) {
			handled = selector.hasItem(menuIndex);
		}
		return handled;
	}

	public final boolean isEnabled(int menuIndex) {
		boolean handled = false;
		// Game actions 2, 5 and 8 are LEFT, RIGHT and FIRE. Any other action returns false, so the
		// caller can handle it.
		switch (WinduMIDlet.instance.canvas.getGameAction(menuIndex)) {
			case 2:
				if (selector != null) {
					selector.setFocused(false);
				}
				editing = true;
				handled = true;
				break;
			case 5:
				if (selector != null) {
					selector.setFocused(true);
				}
				editing = false;
				handled = true;
				break;
			case 8:
				if (editing) {

					// The TextBox is built once, with at most 20 characters and no initial text,
					// and then reused. It keeps whatever was last typed rather than being reloaded
					// from text.
					if (textBox == null) {
						textBox = new TextBox("关键字", null, 20, TextField.ANY);
						textBox.addCommand(new Command("确定", 4, 1));
						textBox.addCommand(new Command("取消", 3, 1));
						textBox.setCommandListener(this);
					}

					WinduMIDlet.instance.setScreen(textBox);
				} else {
					selector.isEnabled(menuIndex);
				}
				handled = true;
				break;
		}
		return handled;
	}

	public final void paintItem(TranslatedGraphics painter, int width, boolean selected) {
		if (this.painter == null) {
			// A persistent copy is kept, so the later translate for the button does not move the
			// caller's graphics.
			this.painter = new TranslatedGraphics(painter);
		} else {
			this.painter.copyFrom(painter);
		}
		this.painter.translate(0, 0);
		this.painter.setColor(65793);
		TranslatedGraphics canvasGraphics = this.painter;
		int inset = this.fieldInset;
		int textAreaW = this.textAreaWidth;
		int boxHeight = this.height;
		int boxWidth = textAreaW;
		int boxX = inset;
		KeywordInputField self =  this;
		{
			TranslatedGraphics gfx = canvasGraphics;
			gfx.setFont(self.font);
			gfx.setColor(8026746);
			if (self.focused) {
				gfx.setColor(8026746);
			} else {
				gfx.setColor(5592405);
			}
			gfx.drawRoundRect(boxX, 10, boxWidth, boxHeight, 8, 8);
			gfx.drawRoundRect(boxX + 1, 11, boxWidth - 2, boxHeight - 2, 8, 8);
			if (self.focused) {
				gfx.setColor(9145227);
			} else {
				gfx.setColor(15527148);
			}
			gfx.fillRoundRect(boxX + 2, 12, boxWidth - 3, boxHeight - 3, 8, 8);
			gfx.setColor(0);
			if (self.text == null) {
				self.text = "";
			}
			if (!self.editing) {
				if (self.font.stringWidth(self.text) > boxWidth) {
					// Overflowing text is cut by estimating from the width of its first character.
					// A 157-pixel box with a 12-pixel first character shows 157/12 - 1 = 12
					// characters.
					gfx.drawString(self.text.substring(0, Math.min(self.text.length(), boxWidth / self.font.stringWidth(self.text.substring(0, 1)) - 1)), boxX + 10, 10 + self.textBaseY, 20);
				} else {
					gfx.drawString(self.text, boxX + 10, 10 + self.textBaseY, 20);
				}
				self.drawn = true;
			} else {
				// blinking caret: cycle through the cursor frames on every repaint
				self.cursorFrame++;
				if (self.cursorFrame > 3) {
					self.cursorFrame = 0;
				}
				if (self.font.stringWidth(self.text) > boxWidth) {
					// When the text overflows, the caret frame is left off.
					gfx.drawString(self.text.substring(0, Math.min(self.text.length(), boxWidth / self.font.stringWidth(self.text.substring(0, 1)) - 1)), boxX + 10, 10 + self.textBaseY, 20);
				} else {
					gfx.drawString(new StringBuffer().append(self.text).append(self.cursorFrames[self.cursorFrame]).toString(), boxX + 10, 10 + self.textBaseY, 20);
				}
				self.drawn = true;
			}
		}
		// Moves past the box and the gap, keeping the same 10-pixel top offset, so the button is
		// drawn to the right of the text box.
		this.painter.translate(this.fieldInset + this.textAreaWidth + this.gap, 10);
		selector.paintItem(this.painter, width, selected);
	}

	public final void clearItems() {
		// After this the row holds no font, button or listener, and paintItem and the key handlers
		// would use those null fields.
		font = null;
		painter = null;
		host = null;
		textBox = null;
		selector = null;
	}

	public final void setCallback(ItemListener listener) {
		host = listener;
	}

	public final boolean setFocused(boolean focus) {
		focused = focus;
		// Gaining focus always starts editing, so FIRE opens the TextBox first. RIGHT is needed to
		// reach the button.
		if (focused) {
			editing = true;
			if ("请输入关键字".equals(text)) {
				text = "";
			}
		} else {

			editing = false;
			if ("".equals(text)) {
				text = "请输入关键字";
			}
			if (selector != null) {
				selector.setFocused(false);
			}

		}
		// Always reports the focus change as accepted.
		return true;
	}

	public final void handleSelection(ListItem item) {
		// Only the button with index 3 counts. The host receives this row, not the button.
		if (!item.equals(selector) || item.getIndex() != 3) {
			return;
		}
		host.handleSelection(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// Type 4 is OK: it copies the typed text, which may be "". Type 3 is CANCEL: it keeps the
		// old text. Both go back to the canvas, and any other command leaves the TextBox on
		// screen.
		if (c.getCommandType() == 4) {
			text = textBox.getString();

			WinduMIDlet.instance.canvas.activate();
		}
		if (c.getCommandType() == 3) {
			WinduMIDlet.instance.canvas.activate();
		}
	}
}
