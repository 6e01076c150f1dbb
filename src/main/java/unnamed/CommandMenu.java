/*
 * Shows a list of command ids as a bordered box with one row per command, labelled from
 * UiResources.commands and drawn in the theme font. The box size comes from the longest label, the
 * row count and the heights of the two arrow images, so labels, images and font must all be
 * present before layoutSize or paintItem runs. While focused, isEnabled moves selectedIndex on up
 * and down and passes fire to the owner set by setCallback, which can read the chosen command id
 * from getSize. clearItems drops labels and images, and reset loads them again.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class CommandMenu implements Navigable
{
  private ItemListener owner;
  /**
   * Command ids indexing UiResources.commands; labels[i] is the label of items[i].
   */
  private int[] items;
  private Navigable[] children = null;
  private int selectedIndex = 0;
  private int itemWidth;
  private int itemHeight;
  private String[] labels;
  private Font itemFont = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
  private Image downArrow;
  private Image upArrow;
  private boolean focused;

  public CommandMenu(int[] commandIds, int style)
  {
    this.items = commandIds;
    this.children = new Navigable[this.items.length];
    this.labels = new String[this.items.length];
    // Starts on the middle row: 5 items give index 2, 4 items give index 1.
    this.selectedIndex = (this.items.length - 1) / 2;
    
    reset();
    layoutSize();
  }

  /**
   * Fills in only missing labels and arrow images, so it also restores what clearItems removed; a
   * failed image load is ignored. Size is recomputed only when the theme font has changed.
   */
  public final void reset()
  {
    for (int i = 0; i < this.items.length; i++)
    {
      if (this.labels[i] == null)
      {
        String cmdLabel = UiResources.commands[this.items[i]].getLabel();
        this.labels[i] = cmdLabel;
      }
    }
    try
    {
      if (this.upArrow == null) {
        this.upArrow = Image.createImage("/bypic/cmdItem/l_up.png");
      }
      if (this.downArrow == null)
        this.downArrow = Image.createImage("/bypic/cmdItem/l_down.png");
    }
    catch (Exception e) {
    }
    if (this.itemFont != UiResources.fonts[WinduMIDlet.instance.settings.themeIndex])
    {
      this.itemFont = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
      layoutSize();
    }
  }

  private void layoutSize()
  {
    int length = 0;
    for (int i = 0; i < this.labels.length; i++)
    {
      if (length < this.labels[i].length())
        length = this.labels[i].length();
    }
    // Width is one full-width glyph times the longest label length plus 10, e.g. 12 * 4 + 10 = 58.
    // Height adds both arrows, one font height per row and (n + 1) << 1, that is 2(n + 1): 3 rows,
    // a 14-pixel font and 8-pixel arrows give 16 + 42 + 8 = 66.
    this.itemWidth = (this.itemFont.stringWidth("我") * length + 10);
    this.itemHeight = (this.upArrow.getHeight() + this.downArrow.getHeight() + this.items.length * this.itemFont.getHeight() + (this.items.length + 1 << 1));
  }

  public final String getLabel2() {
    return null;
  }

  public final int getWidth2() {
    return this.itemWidth;
  }

  public final int getHeight2() {
    return this.itemHeight;
  }

  public final boolean hasItem(int keyCode) {
    return false;
  }

  public final boolean isFocused() {
    return false;
  }

  public final boolean isSelected(int keyCode) {
    return false;
  }

  public final boolean isActive() {
    return false;
  }

  public final boolean setFocused(boolean focused) {
    this.focused = focused;
    return true;
  }

  public final int getCount() {
    return this.items.length;
  }

  /**
   * Game actions 1, 6 and 8 are Canvas UP, DOWN and FIRE. A move returns true; a move past either
   * end clamps the index and returns false, as does any key while unfocused.
   */
  public final boolean isEnabled(int keyCode)
  {
    int action = WinduMIDlet.instance.canvas.getGameAction(keyCode);
    if (this.focused)
    {
      switch (action)
      {
      case 1:
        this.selectedIndex -= 1;
        if (this.selectedIndex < 0)
        {
          this.selectedIndex = 0;
          return false;
        }
        return true;
      case 6:
        this.selectedIndex += 1;
        if (this.selectedIndex > this.items.length - 1)
        {
          this.selectedIndex = (this.items.length - 1);
          return false;
        }
        return true;
      case 8:
        // owner must have been set through setCallback first.
        this.owner.handleSelection(this);
        return true;
      }
    }return false;
  }

  /**
   * Returns the selected command id, not a size.
   */
  public final int getSize()
  {
    return this.items[this.selectedIndex];
  }

  public final int getIndex()
  {
    return 0;
  }

  /**
   * Rows are font height + 2 pixels apart, starting below the up arrow. Row i gets one line on its
   * top edge and another on its last pixel row; the highlight and text start 1 pixel lower and
   * labels are centred horizontally. Anchor 20 is Graphics.TOP | LEFT.
   */
  public final void paintItem(TranslatedGraphics g, int baseY, boolean paintDividers)
  {
    g.setColor(4091541);
    g.fillRect(0, this.upArrow.getHeight(), this.itemWidth, this.itemHeight - this.upArrow.getHeight() - this.downArrow.getHeight());

    ImageUtils.drawTiled(this.upArrow, g, 12, this.itemWidth, this.upArrow.getHeight(), 0, 0, 0);

    ImageUtils.drawTiled(this.downArrow, g, 12, this.itemWidth, this.downArrow.getHeight(), 0, 0, this.itemHeight - this.downArrow.getHeight());

    for (int i = 0; i < this.items.length; i++) {
      g.setColor(4486557);
      g.drawLine(0, this.upArrow.getHeight() + (2 + this.itemFont.getHeight()) * i, this.itemWidth - 1, this.upArrow.getHeight() + (2 + this.itemFont.getHeight()) * i);

      g.setColor(3761805);
      g.drawLine(0, this.upArrow.getHeight() + (2 + this.itemFont.getHeight()) * (i + 1) - 1, this.itemWidth - 1, this.upArrow.getHeight() + (2 + this.itemFont.getHeight()) * (i + 1) - 1);
    }

    if (this.focused)
    {
      g.setColor(11322325);
      g.fillRect(0, this.upArrow.getHeight() + 1 + (this.itemFont.getHeight() + 2) * this.selectedIndex, this.itemWidth, this.itemFont.getHeight());
    }

    g.setColor(10009299);
    g.setFont(this.itemFont);
    for (int i = 0; i < this.items.length; i++) {
      if ((this.focused) && (this.selectedIndex == i))
      {
        g.setColor(2972289);
        g.drawString(this.labels[i], (this.itemWidth - this.itemFont.stringWidth(this.labels[i])) / 2, this.upArrow.getHeight() + 1 + (this.itemFont.getHeight() + 2) * this.selectedIndex, 20);
 
        g.setColor(10009299);
      }
      else
      {
        g.drawString(this.labels[i], (this.itemWidth - this.itemFont.stringWidth(this.labels[i])) / 2, this.upArrow.getHeight() + 1 + (this.itemFont.getHeight() + 2) * i, 20);
      }
    }
  }

  public final Navigable next()
  {
    return this.children[this.selectedIndex];
  }

  public final int getIndex2()
  {
    return this.selectedIndex;
  }

  public final void setCallback(ItemListener callback)
  {
    this.owner = callback;
  }
  
  

  /**
   * reset must run before layoutSize or paintItem uses labels or arrows again.
   */
  public final void clearItems()
  {
    for (int i = 0; i < this.items.length; i++)
    {
      this.labels[i] = null;
    }
    this.upArrow = null;
    this.downArrow = null;
  }
}
