/*
 * Shows wrapped text inside a box of fixed width whose height is a whole number of lines, at least
 * two. Wrapping fills the lines vector with start and end string indices, so lineCount is half its
 * size and maxScroll is how many lines exceed the visible ones. paint draws short text plainly and
 * long text on a rounded background, clipped and shifted up by scrollOffset lines. Scrolling needs
 * setScrollable(true) first; handleKey then uses FIRE to toggle scroll mode and DOWN or UP to move
 * within zero to maxScroll.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class ScrollText
  implements Widget
{
  public int width;
  private int lineCount = 0;
  public int height;
  private int textColor;
  private int focusColor;
  private int selectedColor;
  private Font font;
  private String text;
  /**
   * Even slots hold a line's start index and odd slots its end index, as decimal strings that
   * paint parses back.
   */
  private Vector lines = new Vector();
  private int lineHeight;
  private boolean textChanged = false;
  /**
   * Set by text changes, key handling and forced paints; paint draws nothing while it is false.
   */
  private boolean needsRepaint = true;
  private boolean scrollable = false;
  private boolean scrollModeFlag = false;
  private int visibleLines = 0;
  private int scrollOffset = 0;
  private int maxScroll = 0;
  
  public final boolean setScrollable(boolean paramBoolean)
  {
    // Only text with more lines than fit can be made scrollable, and doing so also turns scroll
    // mode on so arrow keys act at once.
    if (this.lineCount > this.visibleLines) {
      this.scrollable = paramBoolean;
      this.scrollModeFlag = true;
      this.needsRepaint = true;
      return true;
    }
    return false;
  }
  
  public final void setText(String paramString)
  {
    // Unchanged text does nothing; null is stored as an empty string so later width and substring
    // calls have a string to work on.
    if ((this.text == null) || (!this.text.equals(paramString))) {
      this.text = paramString;
      if (paramString == null) {
        this.text = "";
      }
      this.lineCount = 1;
      if ((this.text != null) && (this.font.stringWidth(text) > this.width)) {
        WinduMIDlet.wrapText(this.lines, this.text, this.font, this.width);
        
        this.lineCount = (this.lines.size() / 2);
      }
      // Example: 7 wrapped lines with 3 visible give maxScroll 4, so offsets run from 0 to 4.
      this.maxScroll = 0;
      if (this.lineCount > this.visibleLines) {
        this.maxScroll = (this.lineCount - this.visibleLines);
      }
      this.textChanged = true;
    }
  }
  
  public final int getHeight2() {
    return this.height;
  }
  
  public final int getWidth2() {
    return this.width;
  }
  
  public final boolean consumesKey(int paramInt) {
    return false;
  }
  
  public final boolean handleKey(int paramInt) {
    // Keys are read as MIDP game actions: 8 is FIRE, 6 is DOWN and 1 is UP.
    int i = ((Canvas)WinduMIDlet.instance.screenManager).getGameAction(paramInt);
    
    if (this.scrollable) {
      this.needsRepaint = true;
      
      if (i == 8) {
        this.scrollModeFlag = (!this.scrollModeFlag);
        return true;
      }
      
      // The offset moves only while scroll mode is on. At either end it is clamped and false is
      // returned, reporting the key as unused.
      if ((i == 6) && (this.scrollModeFlag)) {
        this.scrollOffset += 1;
        if (this.scrollOffset > this.maxScroll) {
          this.scrollOffset = this.maxScroll;
          return false;
        }
        return true;
      }
      
      if ((i == 1) && (this.scrollModeFlag)) {
        this.scrollOffset -= 1;
        if (this.scrollOffset < 0) {
          this.scrollOffset = 0;
          return false;
        }
        return true;
      }
    }
    

    return false;
  }
  
  public ScrollText(String paramString, int paramInt1, int paramInt2, int paramInt3, Font paramFont, int paramInt4, int paramInt5) {
    this.text = paramString;
    this.textColor = paramInt1;
    this.focusColor = paramInt2;
    this.selectedColor = paramInt3;
    this.font = paramFont;
    // Each line takes the font height plus the configured spacing.
    this.lineHeight = (paramFont.getHeight() + WinduMIDlet.instance.config.lineSpacing);
    
    this.width = paramInt4;
    
    this.lineCount = 1;
    if ((paramString != null) && (paramFont.stringWidth(paramString) > paramInt4)) {
      WinduMIDlet.wrapText(this.lines, paramString, paramFont, paramInt4);
      
      this.lineCount = (this.lines.size() / 2);
    }
    

    // Example: 50 pixels of space with 14-pixel lines gives 3 visible lines and a height of 42.
    // With 20 pixels it gives 1, raised to 2, so the height becomes 28 and can exceed the space
    // given.
    this.visibleLines = (paramInt5 / this.lineHeight);
    if (this.visibleLines < 2) {
      this.visibleLines = 2;
    }
    
    this.height = (this.visibleLines * this.lineHeight);
    if (this.lineCount > this.visibleLines) {
      this.maxScroll = (this.lineCount - this.visibleLines);
    }
  }
  
  public final void paint(TranslatedGraphics paramTranslatedGraphics, int paramInt, boolean paramBoolean)
  {
    if ((paramBoolean) || (this.textChanged)) {
      this.needsRepaint = true;
    }
    if (this.needsRepaint) {
      int i = 0;
      int j = 0;
      
      paramTranslatedGraphics.setFont(this.font);
      
      if (this.lineCount <= this.visibleLines) {
        paramTranslatedGraphics.setColor(this.textColor);
        
        if (this.font.stringWidth(this.text) > this.width)
        {
          for (int i1 = 0; i1 < this.lines.size(); i1 += 2)
          {
            int n = Integer.parseInt((String)this.lines.elementAt(i1));
            int i2 = Integer.parseInt((String)this.lines.elementAt(i1 + 1));
            // The last pair's end is replaced by the text length so the final line runs to the end
            // of the text.
            if (i1 + 1 == this.lines.size() - 1) {
              i2 = this.text.length();
            }
            // Anchor 20 is TOP | LEFT, so y is the top of each line.
            paramTranslatedGraphics.drawString(
              this.text.substring(n, i2), i + 0, j + 
              i1 / 2 * this.lineHeight, 20);
          }
          
        }
        else
        {
          // A single line is centred: with width 100, a 60-pixel string starts at x 20.
          paramTranslatedGraphics.drawString(this.text, 
            i + (this.width - this.font.stringWidth(this.text)) / 2, 
            j, 20);
        }
      }
      else
      {
        paramTranslatedGraphics.setColor(this.focusColor);
        // The background reaches 3 pixels left of and 2 above the text and ends at width + 7,
        // covering the scroll bar column as well.
        paramTranslatedGraphics.fillRoundRect(-3, -2, this.width + 10, 
          this.visibleLines * this.lineHeight + 4, 8, 8);
        
        // The clip hides lines scrolled out of the box while leaving room for the 3-pixel bar
        // drawn at width + 1.
        paramTranslatedGraphics.setClip(0, 0, this.width + 4, 
          this.visibleLines * this.lineHeight);
        
        int k = i;
        int i1 = j;
        
        if (this.scrollable) {
          paramTranslatedGraphics.setColor(this.selectedColor);
          for (int m = 0; m < this.lines.size(); m += 2) {
            int n = Integer.parseInt((String)this.lines.elementAt(m));
            int i2 = Integer.parseInt((String)this.lines.elementAt(m + 1));
            if (m + 1 == this.lines.size() - 1) {
              i2 = this.text.length();
            }
            // Line m / 2 is drawn scrollOffset lines higher, so with offset 2 the third wrapped
            // line sits at the top.
            paramTranslatedGraphics.drawString(this.text.substring(
              n, i2), k, i1 + (m / 2 - this.scrollOffset) * 
              this.lineHeight, 20);
          }
          
          if (this.scrollModeFlag)
          {
            // scroll bar
            paramTranslatedGraphics.setColor(this.textColor);
            // Bar position and length scale with the text: height 42, 7 lines, offset 2 and 3
            // visible give y 12 and length 18.
            paramTranslatedGraphics.fillRect(this.width + 1, 
              this.height * this.scrollOffset / this.lineCount, 
              3, this.height * this.visibleLines / this.lineCount);
          }
          
        }
        else
        {

          paramTranslatedGraphics.setColor(this.textColor);
          for (int n = 0; n < this.lines.size(); n += 2) {
            int m = Integer.parseInt((String)this.lines.elementAt(n));
            int i2 = Integer.parseInt((String)this.lines.elementAt(n + 1));
            if (n + 1 == this.lines.size() - 1) {
              i2 = this.text.length();
            }
            paramTranslatedGraphics.drawString(this.text.substring(
              m, i2), k, 
              i1 + (n / 2 - this.scrollOffset) * 
              this.lineHeight, 20);
          }
        }
      }
      

      // Resets the clip to a full screen size starting at the graphics' getX and getY position,
      // undoing the box clip for whatever is drawn next.
      paramTranslatedGraphics.setClip(paramTranslatedGraphics.getX(), 
        paramTranslatedGraphics.getY(), 
        ((Displayable)WinduMIDlet.instance.screenManager).getWidth(), 
        ((Displayable)WinduMIDlet.instance.screenManager).getHeight());
    }
  }
  
  public final void attach(ComponentListener paramComponentListener) {}
}
