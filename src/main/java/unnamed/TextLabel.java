/*
 * Shows wrapped text that may hold inline face icons, written as '#' plus three digits, either as
 * a scrollable box (mode 0) or as a list of selectable rows with a caret and a range selection
 * (mode 1). Every constructor and setText run wrapText, which measures the text into row-end
 * offsets and icon entries in lineOffsets and, in mode 1, rebuilds the SelectableText rows.
 * paintItem and getLineText then walk those offsets. isEnabled turns key presses into changes of
 * scrollOffset in mode 0, or into caret moves followed by updateSelection in mode 1. Mode 1 reads
 * the vertical scroll of its owner, which must be a BookReader, so each row's screen y is
 * recomputed on every use.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Height and width are fixed when the label is built or in setText, and are reported through
 * getHeight2 and getWidth2.
 */
public final class TextLabel
  implements ListItem
{
  /**
   * In mode 0, true means UP and DOWN scroll the text and the text is drawn in highlightColor. In
   * mode 1, it means the caret is shown and can move.
   */
  private boolean enabled = false;
  public int width;
  public int totalHeight;
  /**
   * Sum of the row heights from wrapText, where a row holding an icon counts at least 22 px;
   * subtracting totalHeight from it gives maxScroll.
   */
  private int textHeight;
  private int lineCount = 0;
  public int bgColor;
  private int borderColor;
  private int highlightColor;
  public Font font;
  public String text;
  private Vector lines = new Vector();
  private int lineHeight;
  /**
   * Set by setFocused only for labels that scroll or are in mode 1; isEnabled ignores every key
   * while this is false.
   */
  private boolean active = false;
  private int visibleLines = 0;
  private int maxScroll;
  /**
   * Pixels by which the mode-0 text is shifted up, kept between 0 and maxScroll by the UP and DOWN
   * handlers.
   */
  private int scrollOffset = 0;
  /**
   * Shared by all labels and loaded on the first wrapText call; if loading fails it stays null and
   * is retried by the next wrap.
   */
  private static Image faceImage;
  private int mode;
  private Vector items;
  /**
   * Caret x coordinate within its row, not a char index; findCharIndex and drawBar treat it as x,
   * and 3 is the value setSelecting resets it to.
   */
  private int charIndex = 3;
  /**
   * Screen y of the caret row, which is its maxWidth plus the owner's scroll. It is refreshed
   * before most uses because the page may have scrolled.
   */
  private int cursorPos = 0;
  private boolean selecting = false;
  /**
   * Set when a caret move reaches the first or last row or the screen edge; paintItem then
   * reapplies the selection once and clears the flag.
   */
  private boolean atEdge = false;
  /**
   * Width of one CJK ideograph; wrapText uses it for every char in U+4E00..U+9FAF instead of
   * measuring each one.
   */
  private int cjkWidth;
  private int cursorItem;
  private int cursorChar;
  /**
   * Char index of the selection anchor within row selectStartItem; updateSelection reads it as the
   * column where the range starts.
   */
  private int selectEndChar;
  private int selectStartItem;
  /**
   * Anchor caret x, used only to draw the anchor bar in paintItem.
   */
  private int selectStartChar;
  private int selectStartPos;
  /**
   * Fill colour for the alternate-row bands drawn by drawRowMarkers, computed at the end of each
   * wrapText.
   */
  private int iconColor;
  /**
   * Reused across paints for the caret bars, so a new TranslatedGraphics is built only the first
   * time.
   */
  private TranslatedGraphics graphicsBuffer;
  private Host owner;
  private boolean pressed;
  private int[] lineOffsets;
  /**
   * Only ever set to true, in isActive, so once a label has reported that it scrolls it keeps
   * reporting so.
   */
  private boolean hasMore;
  
  /**
   * Mode-0 label that shows two rows, or three when the text wraps to more than two, and gets a
   * scroll frame when it wraps further.
   */
  public TextLabel(String text, Font font, int width)
  {
    new StringBuffer();
    this.selectStartChar = 0;
    this.selectStartPos = 0;
    this.iconColor = 0;
    this.pressed = false;
    this.text = text;
    this.mode = 0;
    this.bgColor = 0x999999;
    this.borderColor = 0x1A2D3C;
    this.highlightColor = 0xE1E4EB;
    this.font = font;
    // Row pitch is the font height plus a configured step; all scroll and row arithmetic works in
    // this unit.
    this.lineHeight = (font.getHeight() + WinduMIDlet.instance.settings.scrollStep);
    this.width = width;
    if (text != null)
    {
      // Text is wrapped with 5 px left for each side. wrapText runs last and resets lineCount, so
      // its row count is the one the checks below use.
      WinduMIDlet.wrapText(this.lines, text, font, width - 10);
      this.lineCount = (this.lines.size() / 2);
      this.textHeight = wrapText(text, width - 10);
    }
    this.visibleLines = 3;
    // Example: 1 or 2 rows give visibleLines 2, and 5 rows give 3.
    if (this.lineCount <= 2) {
      this.visibleLines = 2;
    }
    this.totalHeight = (this.visibleLines * this.lineHeight);
    if (this.lineCount > this.visibleLines)
    {
      if ((text != null) && (font.stringWidth(text) > width - 10))
      {
        WinduMIDlet.wrapText(this.lines, text, font, width - 10);
        this.lineCount = (this.lines.size() / 2);
      }
      // Example: 5 rows of 20 px give textHeight 100 and totalHeight 60, so maxScroll is 40 and
      // the frame grows to 64 to fit its 2 px top and bottom border.
      this.maxScroll = (this.textHeight - this.totalHeight);
      this.totalHeight += 4;
    }
  }
  
  /**
   * Mode-0 label with a caller-given text colour. maxLines caps the visible rows, and 0 or less
   * shows every row.
   */
  public TextLabel(String text, int bgColor, Font font, int width, int maxLines)
  {
    new StringBuffer();
    this.selectStartChar = 0;
    this.selectStartPos = 0;
    this.iconColor = 0;
    this.pressed = false;
    this.text = text;
    this.mode = 0;
    this.bgColor = bgColor;
    this.borderColor = 0x1A2D3C;
    this.highlightColor = 0xE1E4EB;
    this.font = font;
    this.lineHeight = (font.getHeight() + WinduMIDlet.instance.settings.scrollStep);
    this.width = width;
    if (text != null) {
      this.textHeight = wrapText(text, width - 6);
    }
    // A text that fits on one row shrinks the label to the text width plus 6, so short labels take
    // only the width they need.
    if ((this.lineCount <= 1) && (text != null)) {
      this.width = (font.stringWidth(text) + 6);
    }
    // Empty or null text still reserves one row of height.
    if (this.lineCount == 0) {
      this.lineCount = 1;
    }
    if (maxLines <= 0) {
      this.visibleLines = this.lineCount;
    } else {
      this.visibleLines = maxLines;
    }
    this.totalHeight = (this.visibleLines * this.lineHeight);
    // A single row is always one lineHeight tall, even when maxLines asks for more.
    if (this.lineCount == 1) {
      this.totalHeight = (this.lineCount * this.lineHeight);
    } else {
      this.totalHeight = (this.visibleLines * this.lineHeight);
    }
    // Scrolling is set up only when at least two rows are visible, so a one-row cap never gets a
    // scroll frame.
    if ((this.lineCount > this.visibleLines) && (this.visibleLines > 1))
    {
      this.maxScroll = (this.textHeight - this.totalHeight);
      this.totalHeight += 4;
    }
  }
  
  /**
   * Label whose mode and owner are given by the caller; mode 1 needs this constructor, because
   * getScrollOffset casts owner to BookReader.
   */
  public TextLabel(String text, int bgColor, Font font, int width, int maxLines, int mode, Host owner)
  {
    new StringBuffer();
    this.selectStartChar = 0;
    this.selectStartPos = 0;
    this.iconColor = 0;
    this.pressed = false;
    this.mode = mode;
    this.owner = owner;
    this.text = text;
    this.bgColor = bgColor;
    this.borderColor = 0x1A2D3C;
    this.highlightColor = 0xE1E4EB;
    this.font = font;
    this.lineHeight = (font.getHeight() + WinduMIDlet.instance.settings.scrollStep);
    this.width = width;
    if (text != null) {
      this.textHeight = wrapText(text, width - 12);
    }
    if ((this.lineCount <= 1) && (text != null)) {
      this.width = (font.stringWidth(text) + 6);
    }
    // visibleLines equals lineCount here, so the label is as tall as its whole text and the scroll
    // branch below is not taken.
    this.visibleLines = this.lineCount;
    this.totalHeight = (this.visibleLines * this.lineHeight);
    if ((this.lineCount > this.visibleLines) && (this.visibleLines > 1))
    {
      this.maxScroll = (this.textHeight - this.totalHeight);
      this.totalHeight += 4;
    }
  }
  
  /**
   * Measures source char by char against maxWidth and records where each row ends, plus entries
   * for face icons, into lineOffsets. It sets lineCount, stores the text with newlines and control
   * chars turned into spaces, rebuilds the mode-1 rows and iconColor, and returns the total text
   * height.
   */
  private int wrapText(String source, int maxWidth)
  {
    this.lineCount = 0;
    if (faceImage == null) {
      try
      {
        faceImage = Image.createImage("/bypic/face.png");
      }
      catch (Exception ex) {}
    }
    int height = 0;
    int lineWidth = 0;
    int defaultRowHeight;
    // rowHeight grows to 22 for a row that holds an icon and is reset to the default after each
    // row ends.
    int rowHeight = defaultRowHeight = this.font.getHeight() + WinduMIDlet.instance.settings.scrollStep;
    this.cjkWidth = this.font.charWidth('\u4e00');
    Vector breaks = new Vector();
    // Row ends are first collected as decimal strings and parsed into lineOffsets after the loop.
    breaks.removeAllElements();
    // Line start offsets; -100 is followed by offset, x and index of a face icon,
    // -200 marks a line wrapped right before such an icon.
    breaks.addElement("0");
    char[] chars = source.toCharArray();
    int pos = 0;
    for (int i = 0; i < chars.length; i++)
    {
      // pos counts the chars consumed so far, so a break stored as pos is the offset where the
      // next row starts.
      pos++;
      // A newline ends the row and becomes a space, so the stored text keeps its length and every
      // offset stays valid.
      if ((chars[i] == '\n') && (lineWidth <= maxWidth))
      {
        chars[i] = ' ';
        height += rowHeight;
        this.lineCount += 1;
        breaks.addElement("" + pos);
        lineWidth = 0;
      }
      else
      {
        if ((chars[i] >= '\u4e00') && (chars[i] <= '\u9faf'))
        {
          lineWidth += this.cjkWidth;
        }
        else if (chars[i] == '#')
        {
          int face;
          try
          {
            // If fewer than three chars follow the '#' or they are not a number, parsing throws
            // and the '#' is measured as an ordinary char.
            face = Integer.parseInt(new String(chars, i + 1, 3));
          }
          catch (Exception ex)
          {
            face = -1;
          }
          // A face code takes a 22 px slot in the row; an out-of-range code such as #200 is also
          // treated as plain text.
          if ((face >= 0) && (face < 121))
          {
            lineWidth += 22;
            // Example with maxWidth 100: a row already 90 px wide plus a 22 px icon gives 112, so
            // the row is closed, -200 is stored, and the icon opens the next row at width 22.
            if (lineWidth > maxWidth)
            {
              height += rowHeight;
              this.lineCount += 1;
              rowHeight = defaultRowHeight;
              lineWidth = 22;
              breaks.addElement("-200");
            }
            if (rowHeight < 22) {
              rowHeight = 22;
            }
            breaks.addElement("-100");
            // pos - 1 is the offset of the '#' and lineWidth is the x where the icon ends;
            // paintItem draws the icon 22 px to the left of that x.
            breaks.addElement("" + (pos - 1));
            breaks.addElement("" + lineWidth);
            breaks.addElement("" + face);
            // Skips the three digits, so the whole four-char code is consumed as one icon.
            pos += 3;
            i += 3;
          }
          else
          {
            lineWidth += this.font.charWidth(chars[i]);
          }
        }
        else
        {
          if (chars[i] < '\u001f') {
            chars[i] = ' ';
          }
          lineWidth += this.font.charWidth(chars[i]);
        }
        // The char that overflows starts the next row, so pos and i are stepped back and that char
        // is measured again. Example: maxWidth 30 and "abcd" at 10 px each: 'd' reaches 40, break
        // 3 is stored, and then 'd' opens row two.
        if (lineWidth > maxWidth)
        {
          pos--;
          this.lineCount += 1;
          breaks.addElement("" + pos);
          height += rowHeight;
          rowHeight = defaultRowHeight;
          lineWidth = 0;
          i--;
        }
      }
    }
    // A last partial row is counted; for empty text no row is added and lineOffsets stays a single
    // 0.
    if (lineWidth > 0)
    {
      height += rowHeight;
      this.lineCount += 1;
      breaks.addElement("" + pos);
    }
    // lineOffsets is replaced only if every entry parses; otherwise the previous offsets remain.
    int[] offsets = new int[breaks.size()];
    try
    {
      for (int i = 0; i < breaks.size(); i++) {
        offsets[i] = Integer.parseInt((String)breaks.elementAt(i));
      }
      this.lineOffsets = offsets;
    }
    catch (Exception ex) {}
    this.text = new String(chars);
    if (this.mode == 1)
    {
      if (this.items == null) {
        this.items = new Vector();
      } else {
        this.items.removeAllElements();
      }
      // Mode 1 turns each pair of neighbouring row ends, skipping icon entries, into one
      // selectable row at x 3 and y row * lineHeight, relative to this label.
      int start = offsets[0];
      int row = 0;
      for (int i = 1; i < this.lineOffsets.length; i++)
      {
        int end = offsets[i];
        // An icon entry does not end a row; i jumps over its offset, x and face index.
        if (end == -100)
        {
          i += 3;
          continue;
        }
        if (end == -200) {
          // -200 is always followed by its -100 entry, so i + 2 is the '#' offset where this row
          // ends.
          end = offsets[(i + 2)];
        }
        String line = this.text.substring(start, end);
        this.items.addElement(new SelectableText(this, line, 3, 0 + row * this.lineHeight));
        row++;
        start = end;
      }
    }
    // The blend target is chosen by whether the configured value is above 8355711, and the result
    // becomes iconColor.
    YuvFader blender = new YuvFader();
    int background = WinduMIDlet.instance.settings.bookmarkId;
    int target = 525059;
    if (background > 8355711) {
      target = 16711422;
    }
    this.iconColor = blender.blendPixel(background, target, 10, 2);
    return height;
  }
  
  public final void clearItems() {}
  
  /**
   * Focus goes to active and enabled together only when the text scrolls. In mode 1 only active is
   * set, and setSelecting turns the caret on later. The given value is returned unchanged.
   */
  public final boolean setFocused(boolean value)
  {
    if (this.lineCount > this.visibleLines)
    {
      this.active = value;
      this.enabled = value;
    }
    else if (this.mode == 1)
    {
      this.active = value;
    }
    return value;
  }
  
  /**
   * Turning selection mode on places the caret on the first row whose screen y is 0 or more, at
   * the char that starts at x charIndex. Turning it off resets every caret and selection field and
   * clears the highlight on every row.
   */
  public final void setSelecting(boolean selecting)
  {
    if (this.active)
    {
      this.enabled = selecting;
      if (this.enabled)
      {
        for (int i = 0; i < this.items.size(); i++) {
          if (((SelectableText)this.items.elementAt(i)).maxWidth + getScrollOffset() >= 0)
          {
            this.cursorPos = (((SelectableText)this.items.elementAt(i)).maxWidth + getScrollOffset());
            break;
          }
        }
        this.cursorItem = findItemIndex(this.cursorPos);
        this.cursorChar = findCharIndex(this.cursorItem, this.charIndex);
      }
      else
      {
        this.charIndex = 3;
        this.cursorPos = 0;
        this.selectStartChar = 0;
        this.selectStartPos = 0;
        this.cursorChar = 0;
        this.selectStartItem = 0;
        this.cursorItem = 0;
        this.selectEndChar = 0;
        this.selecting = false;
        for (int i = 0; i < this.items.size(); i++) {
          ((SelectableText)this.items.elementAt(i)).select(0, 0);
        }
        WinduMIDlet.instance.canvas.requestTransition();
      }
    }
  }
  
  public final void setText(String s)
  {
    boolean flag = false;
    // The new text counts as unchanged when it has the same length and matches at every position
    // that is not a space in the stored text. Because stored text has newlines turned into spaces,
    // "a\nb" matches a stored "a b" and is not wrapped again.
    if ((s != null) && (this.text != null))
    {
      char[] text1 = s.toCharArray();
      char[] text2 = this.text.toCharArray();
      int length = text1.length;
      if (length == text2.length)
      {
        flag = true;
        for (int i = 0; i < length; i++) {
          if ((text2[i] != ' ') && (text2[i] != text1[i])) {
            flag = false;
            break;
          }
        }
      }
    }
    if (!flag)
    {
      this.text = s;
      if (s == null) {
        this.text = "";
      }
      this.lineCount = 1;
      // The new text is always wrapped, so the row offsets used by paintItem match it.
      this.textHeight = wrapText(this.text, this.width - 6);
      this.visibleLines = 3;
      if (this.lineCount <= 2) {
        this.visibleLines = 2;
      }
      this.totalHeight = (this.visibleLines * this.lineHeight);
      if (this.lineCount > this.visibleLines)
      {
        // When the text scrolls and is wider than width minus 10, it is wrapped again with the
        // narrower margin and textHeight is updated.
        if ((s != null) && (this.font.stringWidth(s) > this.width - 10)) {
          this.textHeight = wrapText(s, this.width - 10);
        }
        this.maxScroll = (this.textHeight - this.totalHeight);
        this.totalHeight += 4;
      }
    }
  }
  
  public final int getHeight2()
  {
    return this.totalHeight;
  }
  
  public final int getWidth2()
  {
    return this.width;
  }
  
  /**
   * The index is ignored; true only while the caret is on in mode 1.
   */
  public final boolean isSelected(int index)
  {
    if ((!this.enabled) || (this.mode != 1)) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns the owner's pageView scroll, or 0 if there is no pageView. Any owner that is not a
   * BookReader makes this throw.
   */
  private int getScrollOffset()
  {
    int scrollOffset = 0;
    if (((BookReader)this.owner).pageView != null)
    {
      ScrollList scroll = ((BookReader)this.owner).pageView;
      scrollOffset = scroll.scrollOffset;
    }
    return scrollOffset;
  }
  
  /**
   * Always reports no item and clears pressed.
   */
  public final boolean hasItem(int index)
  {
    this.pressed = false;
    return false;
  }
  
  /**
   * Handles one key by its game action; 8, 6, 1, 2 and 5 are FIRE, DOWN, UP, LEFT and RIGHT in
   * MIDP's Canvas numbering. Returns true when the key changed what should be drawn, and false
   * when the label is inactive, the action is not handled, or a move is blocked.
   */
  public final boolean isEnabled(int keyCode)
  {
    boolean flag = false;
    int action = WinduMIDlet.instance.canvas.getGameAction(keyCode);
    if (this.active) {
      if (action == 8)
      {
        if (this.mode == 1)
        {
          if ((this.enabled) && (!this.selecting))
          {
            // FIRE in mode 1 anchors a selection at the caret: its x, its row's screen y, that
            // row's index and the char index at that x.
            this.selectStartChar = this.charIndex;
            this.selectStartPos = this.cursorPos;
            this.selectStartItem = findItemIndex(this.cursorPos);
            this.cursorItem = findItemIndex(this.cursorPos);
            this.selectEndChar = findCharIndex(this.selectStartItem, this.charIndex);
            this.selecting = true;
          }
        }
        else
        {
          // In mode 0, FIRE toggles scrolling and highlighting on and off.
          this.enabled = (!this.enabled);
          flag = true;
        }
      }
      else if (action == 6)
      {
        if (this.mode == 1)
        {
          if (!this.enabled) {
            return false;
          }
          // The caret moves down one row only when it is not in the last lineHeight of the screen
          // and another row lies below it.
          if (((this.cursorPos <= WinduMIDlet.instance.bottomY - this.lineHeight) && (this.cursorPos + this.lineHeight <= ((SelectableText)this.items.elementAt(this.items.size() - 1)).maxWidth + getScrollOffset())) || (this.cursorItem >= this.items.size()))
          {
            this.cursorItem += 1;
            this.cursorPos = (((SelectableText)this.items.elementAt(this.cursorItem)).maxWidth + getScrollOffset());
            // getCharAt keeps the column where possible and clamps it to the last char of a
            // shorter row.
            this.charIndex = getCharAt(this.cursorItem);
            if (this.selecting) {
              updateSelection();
            }
            return true;
          }
          // When the last row is below the visible area, the move is refused and atEdge is set.
          if (((SelectableText)this.items.elementAt(this.items.size() - 1)).maxWidth + getScrollOffset() > WinduMIDlet.instance.bottomY - this.lineHeight)
          {
            this.atEdge = true;
            return false;
          }
          this.cursorPos = (((SelectableText)this.items.elementAt(this.cursorItem)).maxWidth + getScrollOffset());
          return true;
        }
        if (this.mode == 0)
        {
          if (!this.enabled) {
            return false;
          }
          this.scrollOffset += this.lineHeight;
          // Clamped to maxScroll; false only if the text was already at the bottom. Example with
          // maxScroll 40 and lineHeight 20: 40 goes to 60, which is clamped back to 40 and returns
          // false. From 30 the press clamps to 40 and returns true.
          if (this.scrollOffset > this.maxScroll)
          {
            if (this.scrollOffset - this.lineHeight >= this.maxScroll)
            {
              this.scrollOffset = this.maxScroll;
              return false;
            }
            this.scrollOffset = this.maxScroll;
          }
          return true;
        }
      }
      else if (action == 1)
      {
        if (this.mode == 1)
        {
          if (!this.enabled) {
            return false;
          }
          // cursorPos > 0 keeps the caret from moving above the top of the screen.
          if ((this.cursorPos > 0) && (this.cursorItem > 0))
          {
            this.cursorItem -= 1;
            this.cursorPos = (((SelectableText)this.items.elementAt(this.cursorItem)).maxWidth + getScrollOffset());
            this.charIndex = getCharAt(this.cursorItem);
            if (this.selecting) {
              updateSelection();
            }
            return true;
          }
          this.atEdge = true;
          // At the top, the key is reported unhandled only if the first row is scrolled above the
          // screen.
          if (((SelectableText)this.items.elementAt(0)).maxWidth + getScrollOffset() < 0) {
            return false;
          }
          return true;
        }
        if (this.mode == 0)
        {
          if (!this.enabled) {
            return false;
          }
          this.scrollOffset -= this.lineHeight;
          // Clamped to 0; false only if the text was already at the top.
          if (this.scrollOffset < 0)
          {
            if (this.scrollOffset + this.lineHeight <= 0)
            {
              this.scrollOffset = 0;
              return false;
            }
            this.scrollOffset = 0;
          }
          return true;
        }
      }
      else if (action == 2)
      {
        if (this.mode == 1)
        {
          if (!this.enabled) {
            return false;
          }
          this.cursorPos = (((SelectableText)this.items.elementAt(this.cursorItem)).maxWidth + getScrollOffset());
          // LEFT at column 0 wraps to the last char of the previous row, unless the caret is on
          // the first row or at the top of the screen.
          if (this.cursorChar <= 0)
          {
            if ((this.cursorPos <= 0) || (this.cursorItem <= 0))
            {
              this.atEdge = true;
              if (((SelectableText)this.items.elementAt(0)).maxWidth + getScrollOffset() < 0) {
                return false;
              }
              return true;
            }
            this.cursorItem -= 1;
            this.cursorPos = (((SelectableText)this.items.elementAt(this.cursorItem)).maxWidth + getScrollOffset());
            this.cursorChar = (((SelectableText)this.items.elementAt(this.cursorItem)).charOffsets.length - 1);
            // charOffsets entries are x positions; the caret's charIndex takes the one for its new
            // column.
            this.charIndex = ((SelectableText)this.items.elementAt(this.cursorItem)).charOffsets[this.cursorChar];
          }
          else
          {
            this.cursorChar -= 1;
            this.charIndex = ((SelectableText)this.items.elementAt(this.cursorItem)).charOffsets[this.cursorChar];
          }
          if (this.selecting) {
            updateSelection();
          }
          return true;
        }
      }
      else if (action == 5) {
        if (this.mode == 1)
        {
          if (!this.enabled) {
            return false;
          }
          this.cursorPos = (((SelectableText)this.items.elementAt(this.cursorItem)).maxWidth + getScrollOffset());
          int length = ((SelectableText)this.items.elementAt(this.cursorItem)).charOffsets.length;
          // RIGHT past the last char wraps to column 0 of the next row, unless the caret is on the
          // last row or at the bottom of the screen.
          this.cursorChar += 1;
          if (this.cursorChar >= length)
          {
            if ((this.cursorPos >= WinduMIDlet.instance.bottomY - this.lineHeight) || (this.cursorItem >= this.items.size() - 1))
            {
              this.atEdge = true;
              if (((SelectableText)this.items.elementAt(this.items.size() - 1)).maxWidth + getScrollOffset() > WinduMIDlet.instance.bottomY - this.lineHeight)
              {
                ((BookReader)this.owner).pageView.mode = 2;
                this.cursorChar = (((SelectableText)this.items.elementAt(this.cursorItem)).charOffsets.length - 1);
                this.charIndex = ((SelectableText)this.items.elementAt(this.cursorItem)).charOffsets[this.cursorChar];
                return false;
              }
              this.cursorChar = (((SelectableText)this.items.elementAt(this.cursorItem)).charOffsets.length - 1);
              return true;
            }
            this.cursorChar = 0;
            this.cursorItem += 1;
            this.cursorPos = (((SelectableText)this.items.elementAt(this.cursorItem)).maxWidth + getScrollOffset());
          }
          this.charIndex = ((SelectableText)this.items.elementAt(this.cursorItem)).charOffsets[this.cursorChar];
          if (this.selecting) {
            updateSelection();
          }
          return true;
        }
      }
    }
    return flag;
  }
  
  /**
   * Mode 1 draws optional row bands and dividers, the caret bars, and every row within view. Mode
   * 0 draws the text row by row from lineOffsets, with icons, a scroll frame and a scrollbar when
   * it scrolls.
   */
  public final void paintItem(TranslatedGraphics gfx, int index, boolean selected)
  {
    int h = this.font.getHeight() + WinduMIDlet.instance.settings.scrollStep;
    // Centres text and 22 px icons on the same row. Example: with h 16, dy is 3, so text next to
    // an icon drops 3 px. With h 30, liney is 3, so the icon drops 3 px.
    int dy = (22 - h) / 2;
    int dy2 = (h - 22) / 2;
    int liney = 0;
    int lineh = 0;
    if (dy > 0)
    {
      lineh = dy;
      liney = 0;
    }
    else
    {
      liney = dy2 - 1;
      lineh = 0;
    }
    int ln = 0;
    switch (this.mode)
    {
    case 1: 
      if ((WinduMIDlet.instance.settings.startPage == 1) && (WinduMIDlet.instance.dirty)) {
        drawRowMarkers(gfx, this);
      }
      if ((WinduMIDlet.instance.settings.sortMode == 1) && (WinduMIDlet.instance.dirty)) {
        drawRowDividers(gfx, this);
      }
      gfx.setFont(this.font);
      gfx.setColor(this.bgColor);
      if (this.enabled)
      {
        if (this.graphicsBuffer == null) {
          this.graphicsBuffer = new TranslatedGraphics(gfx);
        } else {
          this.graphicsBuffer.copyFrom(gfx);
        }
        if (this.selecting)
        {
          if (this.atEdge)
          {
            if (this.selecting) {
              updateSelection();
            }
            this.atEdge = false;
          }
          // Row positions are recomputed because the owner's scroll may have changed since the
          // last key.
          this.selectStartPos = (((SelectableText)this.items.elementAt(this.selectStartItem)).maxWidth + getScrollOffset());
          this.cursorPos = (((SelectableText)this.items.elementAt(this.cursorItem)).maxWidth + getScrollOffset());
          // The anchor and cursor get separate bars; without a selection only the cursor bar is
          // drawn.
          drawBar(this.graphicsBuffer, this.selectStartChar, this.selectStartPos, 65280);
          drawBar(this.graphicsBuffer, this.charIndex + 1, this.cursorPos, 16055104);
        }
        else
        {
          drawBar(this.graphicsBuffer, this.charIndex + 1, this.cursorPos, 65280);
        }
      }
      for (int i = 0; i < this.items.size(); i++)
      {
        SelectableText wwMarkerViewItem = (SelectableText)this.items.elementAt(i);
        // Only rows between one row above the screen top and bottomY are drawn.
        if ((wwMarkerViewItem.maxWidth + getScrollOffset() + this.lineHeight >= 0) && (wwMarkerViewItem.maxWidth + getScrollOffset() <= WinduMIDlet.instance.bottomY)) {
          paintLine(gfx, wwMarkerViewItem);
        }
      }
      break;
    case 0: 
      if ((this.lineOffsets != null) && (this.lineOffsets.length > 0))
      {
        String s = this.text;
        String temp = null;
        gfx.setColor(this.bgColor);
        gfx.setFont(this.font);
        // A single offset means wrapText found no rows, which happens for empty text.
        if (this.lineOffsets.length == 1)
        {
          if (0 + h > 0) {
            gfx.drawString(s, 3, 0, 20);
          }
        }
        else
        {
          // ln is the y of the current row, ln2 the offset where its next text run starts, and
          // ln2ox the x of that run, which moves right past icons.
          int ln2 = 0;
          int ln2ox = 6;
          if (this.lineCount > this.visibleLines)
          {
            ln = 2 - this.scrollOffset;
            gfx.setColor(this.borderColor);
            gfx.fillRoundRect(0, 0, this.width, this.totalHeight, 8, 8);
            gfx.setClipRect(3, 2, this.width - 3, this.visibleLines * this.lineHeight);
            if (this.active)
            {
              gfx.setColor(this.bgColor);
              // Scrollbar thumb at x width-6. Example: 3 visible rows of 20 px, scrollOffset 20,
              // textHeight 100 and 5 rows put it at y 14 with height 36.
              gfx.fillRect(this.width - 6, 2 + this.visibleLines * this.lineHeight * this.scrollOffset / this.textHeight, 3, this.visibleLines * this.lineHeight * this.visibleLines / this.lineCount);
              
              gfx.setColor(this.highlightColor);
            }
            else
            {
              gfx.setColor(this.bgColor);
            }
          }
          else if ((this.lineCount == 1) && (this.lineCount < this.visibleLines))
          {
            // A lone row in a taller label is shifted down half a row.
            ln = this.lineHeight / 2;
          }
          int xh = h;
          // Drawing stops once ln minus the clip height passes bottomY.
          for (int i = 1; (i < this.lineOffsets.length) && (ln - gfx.getClipHeight() <= WinduMIDlet.instance.bottomY); i++) {
            if (ln + h >= 0)
            {
              if (this.lineOffsets[i] < 0)
              {
                if (this.lineOffsets[i] == -200)
                {
                  // For -200, the text before the '#' finishes the row and i steps onto the -100
                  // entry, so the icon code below reads its x and face index at i + 2 and i + 3.
                  temp = this.text.substring(ln2, this.lineOffsets[(i + 2)]);
                  if (h == 22) {
                    gfx.drawString(temp, ln2ox, ln + lineh, 20);
                  } else {
                    gfx.drawString(temp, ln2ox, ln, 20);
                  }
                  ln += h;
                  i++;
                }
                else if (this.lineOffsets[(i - 1)] != -200)
                {
                  if (h < 22) {
                    h = 22;
                  }
                  // Text before the icon on the same row is drawn first, shifted by lineh to
                  // centre it against the icon.
                  temp = this.text.substring(ln2, this.lineOffsets[(i + 1)]);
                  
                  gfx.drawString(temp, ln2ox, ln + lineh, 20);
                }
                if (h < 22) {
                  h = 22;
                }
                ln2ox = 6 + this.lineOffsets[(i + 2)] - 22;
                
                // The icon's left edge is its stored end x minus 22, and face * 22 is passed as
                // the source x in the face strip.
                ImageUtils.drawRegion(faceImage, gfx, ln2ox, ln + liney, this.lineOffsets[(i + 3)] * 22, 0, 22, 22);
                
                // +4 skips the four-char "#NNN" code so it is never drawn as text.
                ln2 = this.lineOffsets[(i + 1)] + 4;
                ln2ox += 22;
                i += 3;
                // If a row end follows the icon, the rest of the row is drawn and the pen returns
                // to x 6 for the next row. Otherwise another icon follows on the same row.
                if ((i + 1 < this.lineOffsets.length) && (this.lineOffsets[(i + 1)] > 0))
                {
                  i++;
                  temp = this.text.substring(ln2, this.lineOffsets[i]);
                  
                  gfx.drawString(temp, ln2ox, ln + lineh, 20);
                  
                  ln += h;
                  ln2ox = 6;
                  h = xh;
                  ln2 = this.lineOffsets[i];
                }
              }
              else
              {
                temp = this.text.substring(ln2, this.lineOffsets[i]);
                if (this.enabled) {
                  gfx.setColor(this.highlightColor);
                } else {
                  gfx.setColor(this.bgColor);
                }
                gfx.drawString(temp, ln2ox, ln, 20);
                ln += h;
                ln2ox = 6;
                h = xh;
                ln2 = this.lineOffsets[i];
              }
            }
            else
            {
              // Rows above the view are skipped without drawing, but ln and ln2 still advance so
              // the first visible row starts at the right offset and y.
              if (this.lineOffsets[i] == -100)
              {
                if (h < 22) {
                  h = 22;
                }
                ln2 = this.lineOffsets[(i + 1)] + 4;
                i += 3;
              }
              else
              {
                ln += h;
                h = xh;
                if (this.lineOffsets[i] > 0) {
                  ln2 = this.lineOffsets[i];
                }
              }
            }
          }
          if (this.lineCount > this.visibleLines) {
            gfx.resetClip();
          }
        }
      }
      break;
    }
  }
  
  /**
   * Draws a row's parts left to right, each part starting after the widths of the earlier ones.
   * Colours alternate between settings.alpha and the owner's bgColor, depending on the row's mode.
   */
  private void paintLine(TranslatedGraphics gfx, SelectableText line)
  {
    int x = line.startX;
    int y = line.maxWidth;
    gfx.setFont(line.owner.font);
    switch (line.mode)
    {
    case 0: 
      gfx.setColor(WinduMIDlet.instance.settings.alpha);
      gfx.drawString((String)line.parts.elementAt(0), x, y, 20);
      break;
    case 1: 
    {
      gfx.setColor(WinduMIDlet.instance.settings.alpha);
      gfx.drawString((String)line.parts.elementAt(0), x, y, 20);
      int w = line.owner.font.stringWidth((String)line.parts.elementAt(0));
      gfx.setColor(line.owner.bgColor);
      gfx.drawString((String)line.parts.elementAt(1), x + w, y, 20);
      break;
    }
    case 2: 
    {
      gfx.setColor(line.owner.bgColor);
      gfx.drawString((String)line.parts.elementAt(0), x, y, 20);
      int w = line.owner.font.stringWidth((String)line.parts.elementAt(0));
      gfx.setColor(WinduMIDlet.instance.settings.alpha);
      gfx.drawString((String)line.parts.elementAt(1), x + w, y, 20);
      break;
    }
    case 3: 
    {
      gfx.setColor(line.owner.bgColor);
      gfx.drawString((String)line.parts.elementAt(0), x, y, 20);
      int w = line.owner.font.stringWidth((String)line.parts.elementAt(0));
      gfx.setColor(WinduMIDlet.instance.settings.alpha);
      gfx.drawString((String)line.parts.elementAt(1), x + w, y, 20);
      int w2 = line.owner.font.stringWidth((String)line.parts.elementAt(1)) + w;
      gfx.setColor(line.owner.bgColor);
      gfx.drawString((String)line.parts.elementAt(2), x + w2, y, 20);
      break;
    }
    case 4: 
      gfx.setColor(line.owner.bgColor);
      gfx.drawString((String)line.parts.elementAt(0), x, y, 20);
      break;
    }
  }
  
  private void drawRowDividers(TranslatedGraphics gfx, TextLabel item)
  {
    gfx.setColor(WinduMIDlet.dataStore.blendFromBackground(WinduMIDlet.instance.settings.lastPage));
    if (item.items != null)
    {
      gfx.setStrokeStyle(1);
      for (int i = 0; i < item.items.size(); i++)
      {
        SelectableText wwMarkerViewItem = (SelectableText)item.items.elementAt(i);
        if ((wwMarkerViewItem.maxWidth + item.getScrollOffset() + item.lineHeight >= 0) && (wwMarkerViewItem.maxWidth + item.getScrollOffset() <= WinduMIDlet.instance.bottomY)) {
          gfx.drawLine(0, i * item.lineHeight - 2, WinduMIDlet.instance.screenWidth, i * item.lineHeight - 2);
        }
      }
      gfx.setStrokeStyle(0);
    }
  }
  
  /**
   * Fills a lineHeight-tall band with iconColor behind every even-indexed on-screen row.
   */
  private void drawRowMarkers(TranslatedGraphics gfx, TextLabel item)
  {
    if (item.items != null) {
      for (int i = 0; i < item.items.size(); i++)
      {
        SelectableText wwMarkerViewItem = (SelectableText)item.items.elementAt(i);
        if ((wwMarkerViewItem.maxWidth + item.getScrollOffset() + item.lineHeight >= 0) && (wwMarkerViewItem.maxWidth + item.getScrollOffset() <= WinduMIDlet.instance.bottomY) && (i % 2 == 0))
        {
          gfx.setColor(item.iconColor);
          gfx.fillRect(-3, i * item.lineHeight - 2, WinduMIDlet.instance.screenWidth, item.lineHeight);
        }
      }
    }
  }
  
  /**
   * Caret bar 2 px wide, starting 2 px below the row top and 2 px shorter than the font height.
   */
  private void drawBar(TranslatedGraphics gfx, int x, int y, int color)
  {
    int borderlinew2 = this.font.getHeight() - 2;
    gfx.setColor(color);
    gfx.fillRect(x, y + 2, 2, borderlinew2);
  }
  
  public final void setCallback(ItemListener listener) {}
  
  public final String getLabel2()
  {
    return null;
  }
  
  public final boolean isActive()
  {
    if ((this.lineCount > this.visibleLines) || (this.mode == 1)) {
      this.hasMore = true;
    }
    return this.hasMore;
  }
  
  public final boolean isFocused()
  {
    return false;
  }
  
  public final int getIndex()
  {
    return 0;
  }
  
  /**
   * Returns the text of the rows that lie between 0 and maxy when the first row is at yOff, plus a
   * newline. Rows above 0 move the start offset forward, and visible rows move the end. Example
   * with h 20 and yOff -30: the first row ends above 0, so the result starts at the second row. If
   * the end is before the start, the text from the start to its end is returned.
   */
  public final String getLineText(int yOff, int maxy)
  {
    String res = null;
    if ((this.lineOffsets != null) && (this.lineOffsets.length > 0)) {
      if (this.lineOffsets.length == 1)
      {
        res = this.text + "\n";
      }
      else
      {
        int starty = yOff;
        int h = this.font.getHeight() + WinduMIDlet.instance.settings.scrollStep;
        int ln = 0;
        int ln2 = 0;
        for (int i = 1; (i < this.lineOffsets.length) && (starty <= maxy); i++) {
          if (starty + h >= 0)
          {
            if (this.lineOffsets[i] == -100)
            {
              ln = this.lineOffsets[(i + 1)] + 4;
              i += 3;
            }
            else
            {
              starty += h;
              if (this.lineOffsets[i] > 0) {
                ln = this.lineOffsets[i];
              }
            }
          }
          else if (this.lineOffsets[i] == -100)
          {
            ln2 = this.lineOffsets[(i + 1)] + 4;
            i += 3;
          }
          else
          {
            starty += h;
            ln2 = this.lineOffsets[i];
          }
        }
        if (ln2 >= 0) {
          try
          {
            res = this.text.substring(ln2, ln) + "\n";
          }
          catch (Exception ex)
          {
            res = this.text.substring(ln2, this.text.length()) + "\n";
          }
        }
      }
    }
    return res;
  }
  
  /**
   * Returns the first on-screen row whose trimmed text is longer than 10 chars. If there is none,
   * it returns the trimmed text of the last row at or below the screen top, or null when no row
   * is.
   */
  public final String getFirstLongText()
  {
    String res = null;
    for (int i = 0; i < this.items.size(); i++)
    {
      int offs = 0;
      if ((offs = ((SelectableText)this.items.elementAt(i)).maxWidth + getScrollOffset()) >= 0)
      {
        res = ((SelectableText)this.items.elementAt(i)).text.trim();
        if ((res != null) && (res.length() > 10)) {
          return res;
        }
      }
    }
    return res;
  }
  
  /**
   * Clamps cursorChar to the row's last char as a side effect and returns that char's x.
   */
  private int getCharAt(int index)
  {
    int length = ((SelectableText)this.items.elementAt(index)).charOffsets.length;
    if (this.cursorChar >= length)
    {
      this.cursorChar = (length - 1);
      return ((SelectableText)this.items.elementAt(index)).charOffsets[this.cursorChar];
    }
    return ((SelectableText)this.items.elementAt(index)).charOffsets[this.cursorChar];
  }
  
  /**
   * Needs an exact match of the row's screen y; returns -1 when no row is at pos.
   */
  private int findItemIndex(int pos)
  {
    for (int i = 0; i < this.items.size(); i++) {
      if (pos == ((SelectableText)this.items.elementAt(i)).maxWidth + getScrollOffset()) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Adds char widths from the row's startX until the running x equals charIndex exactly. Example:
   * startX 3 and 10 px chars give x values 3, 13, 23, so 13 returns 1. Any other x returns -1.
   */
  private int findCharIndex(int itemIndex, int charIndex)
  {
    int x = ((SelectableText)this.items.elementAt(itemIndex)).startX;
    for (int i = 0; i < ((SelectableText)this.items.elementAt(itemIndex)).length; i++)
    {
      int xw = this.font.charWidth(((SelectableText)this.items.elementAt(itemIndex)).text.toCharArray()[i]);
      if (charIndex == x) {
        return i;
      }
      x += xw;
    }
    return -1;
  }
  
  private void updateSelection()
  {
    int startSelectCharItemIndex = this.selectStartItem;
    int endSelectCharItemIndex = this.cursorItem;
    int startSelectCharIndex = this.selectEndChar;
    int endSelectCharIndex = this.cursorChar;
    // A -1 from findCharIndex leaves every row's highlight as it was.
    if ((startSelectCharIndex < 0) || (endSelectCharIndex < 0)) {
      return;
    }
    // The range runs from the anchor row and column to the cursor row and column. Rows strictly
    // between them are selected whole, the two end rows in part, and every other row is cleared.
    // The order depends on whether the anchor row is above or below the cursor row.
    if (startSelectCharItemIndex == endSelectCharItemIndex)
    {
      for (int i = 0; i < this.items.size(); i++) {
        if (i == startSelectCharItemIndex) {
          ((SelectableText)this.items.elementAt(i)).select(startSelectCharIndex, endSelectCharIndex);
        } else {
          ((SelectableText)this.items.elementAt(i)).select(0, 0);
        }
      }
    }
    else if (startSelectCharItemIndex > endSelectCharItemIndex)
    {
      for (int i = 0; i < this.items.size(); i++) {
        if (i == startSelectCharItemIndex) {
          ((SelectableText)this.items.elementAt(i)).select(0, startSelectCharIndex);
        } else if ((i > endSelectCharItemIndex) && (i < startSelectCharItemIndex)) {
          ((SelectableText)this.items.elementAt(i)).select(0, ((SelectableText)this.items.elementAt(i)).length);
        } else if (i == endSelectCharItemIndex) {
          ((SelectableText)this.items.elementAt(i)).select(endSelectCharIndex, ((SelectableText)this.items.elementAt(i)).length);
        } else {
          ((SelectableText)this.items.elementAt(i)).select(0, 0);
        }
      }
    }
    else if (startSelectCharItemIndex < endSelectCharItemIndex)
    {
      for (int i = 0; i < this.items.size(); i++) {
        if (i == startSelectCharItemIndex) {
          ((SelectableText)this.items.elementAt(i)).select(startSelectCharIndex, ((SelectableText)this.items.elementAt(i)).length);
        } else if ((i > startSelectCharItemIndex) && (i < endSelectCharItemIndex)) {
          ((SelectableText)this.items.elementAt(i)).select(0, ((SelectableText)this.items.elementAt(i)).length);
        } else if (i == endSelectCharItemIndex) {
          ((SelectableText)this.items.elementAt(i)).select(0, endSelectCharIndex);
        } else {
          ((SelectableText)this.items.elementAt(i)).select(0, 0);
        }
      }
    }
  }
  
  /**
   * Joins the selected part of every row in order; returns null when nothing is selected.
   */
  public final String getSelectedText()
  {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < this.items.size(); i++) {
      if (((SelectableText)this.items.elementAt(i)).getVisiblePart() != null) {
        buf.append(((SelectableText)this.items.elementAt(i)).getVisiblePart());
      }
    }
    String convertedData = null;
    if (buf.length() > 0) {
      convertedData = new String(buf);
    }
    return convertedData;
  }
}
