/*
 * Draws a titled, rounded text field inside a list and edits its value through a separate
 * full-screen TextBox. While the item is in editing mode, a digit key or a left, right or fire
 * action shows a TextBox that is built on first use. OK stores the string, rewraps it into
 * lineOffsets and notifies the host, and both OK and Cancel ask the host to dismiss. paintItem
 * draws the wrapped lines from those offsets, adding a blinking cursor while editing. setCallback
 * must run before focusing or any command, and the host must also be a MenuListener.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

public final class TextInputItem implements ListItem, CommandListener {
  
  private ItemListener host;
  
  private int width;
  
  private int height;
  
  /**
   * Holds the constructor's fontColor and is used to colour the title.
   */
  private int x;
  
  /**
   * Holds the constructor's backColor and is used to colour the wrapped text.
   */
  private int y;
  
  private Font defaultFont;
  
  private Font textFont;
  
  private String title;
  
  public String text;
  
  /**
   * Flat list of String pairs, start and end offsets into text, two entries per wrapped line; it
   * is filled by wrapText in commandAction.
   */
  private Vector lineOffsets = new Vector();
  
  private int textColor;
  
  private boolean editing = false;
  
  private TextBox textBox = null;
  
  /**
   * Counts painted frames while editing and wraps at 10, so values 0 to 4 select the bar and 5 to
   * 9 a blank.
   */
  private int blinkCounter = 0;
  
  private String[] cursorFrames = { "|", " " };
  
  private int titleHeight;
  
  private boolean dirty = true;
  
  public TextInputItem(String title, int fontColor, int backColor, int textColor, Font f, int width, int height) {
    this.title = title;
    this.text = null;
    this.x = fontColor;
    this.y = backColor;
    this.textColor = textColor;
    this.defaultFont = f;
    this.textFont = f;
    this.width = width;
    this.height = height;
    // Title row height is one font line plus the configured scrollStep gap; the field box starts
    // below it.
    this.titleHeight = this.defaultFont.getHeight() + (WinduMIDlet.instance.settings.scrollStep);
  }
  
  public final boolean isFocused() {
    return false;
  }
  
  public final int getIndex() {
    return 0;
  }
  
  public final void clearItems() {}
  
  /**
   * Entering edit mode notifies the host and restarts the cursor blink; leaving it only forces a
   * repaint.
   */
  public final boolean setFocused(boolean e) {
    this.editing = e;
    if (this.editing) {
      this.host.handleSelection(this);
      this.blinkCounter = 0;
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
  
  public final boolean isActive() {
    return true;
  }
  
  public final boolean isSelected(int keyCode) {
    return false;
  }
  
  public final boolean hasItem(int keyCode) {
    return false;
  }
  
  public final boolean isEnabled(int keycode) {
    // Keys are consumed only while editing: digits 0 to 9 or the LEFT, RIGHT and FIRE game actions
    // open the editor, and a true return marks the key as handled.
    if (this.editing)
      switch (keycode) {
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
          // The TextBox holds at most 100 characters with no input constraint and is reused after
          // its first creation.
          if (this.textBox == null) {
            this.textBox = new TextBox(this.title, null, 100, 0);
            this.textBox.addCommand(new Command("确定", 4, 1));
            this.textBox.addCommand(new Command("取消", 3, 1));
            this.textBox.setCommandListener(this);
          } 
          WinduMIDlet.instance.setScreen(this.textBox);
          return true;
        default:
          switch (WinduMIDlet.instance.canvas.getGameAction(keycode)) {
            case 2:
            case 5:
            case 8:
              if (this.textBox == null) {
                this.textBox = new TextBox(this.title, null, 100, 0);
                this.textBox.addCommand(new Command("确定", 4, 1));
                this.textBox.addCommand(new Command("取消", 3, 1));
                this.textBox.setCommandListener(this);
              } 
              WinduMIDlet.instance.setScreen(this.textBox);
              return true;
          } 
          break;
      }  
    return false;
  }
  
  public final void paintItem(TranslatedGraphics g, int currentItem, boolean parentDirty) {
    if (parentDirty)
      this.dirty = true; 
    if (this.dirty) {
      int tWidth = 0;
      int tHeight = 0;
      g.setColor(this.x);
      g.setFont(this.defaultFont);
      g.drawString(this.title, 0, 0, 20);
      g.setColor(this.textColor);
      g.fillRoundRect(0, this.titleHeight, this.width, this.height - this.titleHeight, 8, 8);
      // Clips to the box inset by 3 pixels at the sides and 2 at top and bottom, so long lines or
      // scrolled-off rows are cut.
      g.setClipRect(3, this.titleHeight + 2, this.width - 6, this.height - this.titleHeight - 4);
      g.setColor(this.y);
      g.setFont(this.textFont);
      // Row pitch: font height plus the scrollStep gap.
      int math2 = WinduMIDlet.instance.settings.scrollStep + this.textFont.getHeight();
      if (this.editing) {
        if (this.blinkCounter > 9)
          this.blinkCounter = 0; 
        String cursor = this.cursorFrames[this.blinkCounter / 5];
        if (this.text != null) {
          // scroll so that the last lines (with the cursor) stay visible
          int firstLine = this.lineOffsets.size() / 2 - (this.height - this.titleHeight - 4) / math2;
          if (firstLine < 0)
            firstLine = 0; 
          for (int pos = 0; pos < this.lineOffsets.size(); pos += 2) {
            int startpos = Integer.parseInt((String)this.lineOffsets.elementAt(pos));
            int endpos = Integer.parseInt((String)this.lineOffsets.elementAt(pos + 1));
            // The last pair ends after the bar appended before wrapping, so endpos is reduced by
            // one to drop it before the cursor frame is added.
            if (pos + 1 == this.lineOffsets.size() - 1) {
              endpos--;
              g.drawString(this.text.substring(startpos, endpos).concat(cursor), 3, this.titleHeight + 2 + (pos / 2 - firstLine) * math2, 20);
            } else {
              g.drawString(this.text.substring(startpos, endpos), 3, this.titleHeight + 2 + (pos / 2 - firstLine) * math2, 20);
            } 
          } 
        } else {
          g.drawString(cursor, 3, this.titleHeight + 2, 20);
        } 
        this.blinkCounter++;
      } else if (this.text != null) {
        int startpos;
        for (startpos = 0; startpos < this.lineOffsets.size(); startpos += 2) {
          tWidth = Integer.parseInt((String)this.lineOffsets.elementAt(startpos));
          int endpos = Integer.parseInt((String)this.lineOffsets.elementAt(startpos + 1));
          if (startpos + 1 == this.lineOffsets.size() - 1)
            endpos--; 
          g.drawString(this.text.substring(tWidth, endpos), 3, this.titleHeight + 2 + startpos / 2 * math2, 20);
        } 
      } 
      // Resets the clip to a full canvas-sized area at the current translation for whatever paints
      // next.
      g.setClipRect(g.getTranslatedX(), g.getTranslatedY(), WinduMIDlet.instance.canvas.getWidth(), WinduMIDlet.instance.canvas.getHeight());
    } 
  }
  
  public final void setCallback(ItemListener host) {
    this.host = host;
  }
  
  public final String getLabel2() {
    return null;
  }
  
  public final void commandAction(Command cmd, Displayable d) {
    if (cmd.getCommandType() == 4) {
      String s = this.textBox.getString();
      // Compares references, so any new string returned by getString is rewrapped.
      if (this.text != s) {
        this.text = s;
        // The bar is appended before wrapping so the cursor's width is reserved on the last line.
        WinduMIDlet.wrapText(this.lineOffsets, this.text.concat("|"), this.textFont, this.width - 6);
        this.host.handleSelection(this);
      } 
      MenuListener menu = (MenuListener)this.host;
      menu.dismiss();
    } else if (cmd.getCommandType() == 3) {
      // Cancel puts the last accepted text back into the TextBox so the discarded edit is not
      // shown when it reopens.
      this.textBox.setString(this.text);
      MenuListener menu = (MenuListener)this.host;
      menu.dismiss();
    } 
  }
}
