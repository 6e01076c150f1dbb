/*
 * Horizontal tab bar with one tab per entry in ids. Each tab is tied to a command in
 * UiResources.commands, whose long label names the tab's label image, and optionally to a child
 * Navigable that next returns for the selected tab. Left and right move the selection with
 * wrap-around while the bar is expanded. Landing on a tab whose child is a CommandMenu hands focus
 * to that child and collapses the bar. reset builds the images and clearItems releases them, and
 * both pass down to the children.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Image;

public final class OptionBar implements Navigable
{
  private int[] ids;
  private Navigable[] children = null;
  private int selectedIndex = 0;
  /**
   * True while the bar itself handles left and right, false once focus has passed to a child
   * CommandMenu. It also picks the selected tab's background frame and label frame.
   */
  private boolean expanded = true;

  private int itemHeight;
  /**
   * Each label image holds three equal frames: plain, selected while expanded, and selected while
   * collapsed. backImage uses the same three-frame layout.
   */
  private Image[] labelImages;
  private Image backImage;
  private Image lineImage;

  public OptionBar(int[] ids, int dummy)
  {
    this.ids = ids;
    this.children = new Navigable[ids.length];
    this.labelImages = new Image[ids.length];

    reset();
    this.itemHeight = this.backImage.getHeight();
  }

  public final void reset()
  {
    for (int i = 0; i < this.ids.length; i++)
    {
      if (this.labelImages[i] == null)
      {
        String s = UiResources.commands[this.ids[i]].getLongLabel();
        // Only long labels over four characters are treated as image paths, and a failed load
        // leaves the slot null.
        if ((s != null) && (s.length() > 4))
          try
          {
            this.labelImages[i] = Image.createImage(s);
          }
          catch (Exception e)
          {
          }
      }
      if (this.children[i] != null)
        this.children[i].reset();
    }
    try
    {
      if (this.backImage == null)
        this.backImage = Image.createImage("/bypic/cmdItem/m_back.png");
      if (this.lineImage == null)
        this.lineImage = Image.createImage("/bypic/cmdItem/m_line.png");
    } catch (Exception e) {
    }
  }

  private void setSelectedIndex(int selectedIndex)
  {
    if (this.selectedIndex != selectedIndex)
      this.selectedIndex = selectedIndex;
  }

  public final int getIndex2()
  {
    return this.selectedIndex;
  }

  public final int getCount() {
    return this.ids.length;
  }

  /**
   * Returns the command id of the selected tab, not a count.
   */
  public final int getSize() {
    return this.ids[this.selectedIndex];
  }

  public final void setChild(int id, Navigable child)
  {
    // Every slot whose id matches gets the child, so duplicate ids share it.
    for (int i = 0; i < this.ids.length; i++)
      if (id == this.ids[i])
        this.children[i] = child;
  }

  public final Navigable next()
  {
    return this.children[this.selectedIndex];
  }

  public final String getLabel2()
  {
    return null;
  }

  public final int getHeight2()
  {
    return this.itemHeight;
  }

  public final int getIndex()
  {
    return 0;
  }

  public final int getWidth2()
  {
    return WinduMIDlet.instance.screenWidth;
  }

  public final boolean hasItem(int keyCode)
  {
    return false;
  }

  public final boolean isActive()
  {
    return false;
  }

  public final boolean isFocused()
  {
    return false;
  }

  public final boolean isSelected(int keyCode)
  {
    return false;
  }

  public final boolean isEnabled(int command)
  {
    // Codes 50, 52, 54 and 56 are the number keys 2, 4, 6 and 8, and they are left to an
    // ImageGridMenu child.
    if ((command == 52) || (command == 54) || (command == 50) || (command == 56))
    {
      if ((next() instanceof ImageGridMenu))
      {
        return false;
      }
    }
    int key = WinduMIDlet.instance.canvas.getGameAction(command);

    int i = this.selectedIndex;
    if (this.expanded)
    {
      switch (key)
      {
      // Game action 2 is LEFT and 5 is RIGHT, and both wrap around: with three tabs, LEFT from 0
      // selects 2.
      case 2:
        i--;
        if (i < 0)
          i = this.ids.length - 1;
        setSelectedIndex(i);
        if ((next() != null) && ((next() instanceof CommandMenu)))
        {
          // The bar collapses and focuses the child, so arrows are ignored here until
          // setFocused(true) is called.
          this.expanded = false;
          next().setFocused(true);
        }
        return true;
      case 5:
        i++;
        if (i > this.ids.length - 1)
          i = 0;
        setSelectedIndex(i);
        if ((next() != null) && ((next() instanceof CommandMenu)))
        {
          this.expanded = false;
          next().setFocused(true);
        }
        return true;
      }
    }
    return false;
  }

  public final void paintItem(TranslatedGraphics g, int y, boolean force)
  {
    int i;
    for (i = 0; i < WinduMIDlet.instance.screenWidth; i += this.backImage.getWidth() / 3)
      ImageUtils.drawRegion(this.backImage, g, i, (this.itemHeight - this.backImage.getHeight()) / 2, 0, 0, this.backImage.getWidth() / 3, this.backImage.getHeight());
    // Tabs are screenWidth / ids.length wide, rounded down, so 240 px and 3 tabs give 80 px tabs.
    i = WinduMIDlet.instance.screenWidth / this.ids.length;
    int j = (this.itemHeight - this.backImage.getHeight()) / 2;
    // Clipped to the selected tab so the tiled highlight frame stays within it.
    g.setClipRect(this.selectedIndex * i, 0, i, this.itemHeight);
    int k;
    for (k = 0; k < i; k += this.backImage.getWidth() / 3)
      if (this.expanded)
        ImageUtils.drawRegion(this.backImage, g, this.selectedIndex * i + k, j, this.backImage.getWidth() / 3, 0, this.backImage.getWidth() / 3, this.backImage.getHeight());
      else
        ImageUtils.drawRegion(this.backImage, g, this.selectedIndex * i + k, j, this.backImage.getWidth() * 2 / 3, 0, this.backImage.getWidth() / 3, this.backImage.getHeight());
    g.resetClip();
    i = WinduMIDlet.instance.screenWidth / this.ids.length;
    j = (this.itemHeight - this.lineImage.getHeight()) / 2;
    // Dividers use four quarters of lineImage. Left of each divider is quarter 1, overdrawn by
    // quarter 3 when the tab before it is selected. Right of it is quarter 0, overdrawn by quarter
    // 2 when the tab after it is selected.
    for (k = 1; k < this.ids.length; k++)
    {
      ImageUtils.drawRegion(this.lineImage, g, k * i - this.lineImage.getWidth() / 4, j, this.lineImage.getWidth() / 4, 0, this.lineImage.getWidth() / 4, this.lineImage.getHeight());
      if (k - 1 == this.selectedIndex)
        ImageUtils.drawRegion(this.lineImage, g, k * i - this.lineImage.getWidth() / 4, j, this.lineImage.getWidth() * 3 / 4, 0, this.lineImage.getWidth() / 4, this.lineImage.getHeight());
      ImageUtils.drawRegion(this.lineImage, g, k * i, j, 0, 0, this.lineImage.getWidth() / 4, this.lineImage.getHeight());
      if (k == this.selectedIndex)
        ImageUtils.drawRegion(this.lineImage, g, k * i, j, this.lineImage.getWidth() * 2 / 4, 0, this.lineImage.getWidth() / 4, this.lineImage.getHeight());
    }
    i = WinduMIDlet.instance.screenWidth / this.ids.length;
    // The offsets come from the first label image, so every label is placed as if it had that
    // size.
    j = (this.itemHeight - this.labelImages[0].getHeight()) / 2 + 1;
    int left = (i - this.labelImages[0].getWidth() / 3) / 2;
    for (k = 0; k < this.ids.length; k++)
    {
      if (k == this.selectedIndex)
      {
        if (this.expanded)
          ImageUtils.drawRegion(this.labelImages[k], g, k * i + left, j, this.labelImages[k].getWidth() / 3, 0, this.labelImages[k].getWidth() / 3, this.labelImages[k].getHeight());
        else
          ImageUtils.drawRegion(this.labelImages[k], g, k * i + left, j, this.labelImages[k].getWidth() * 2 / 3, 0, this.labelImages[k].getWidth() / 3, this.labelImages[k].getHeight());
      }
      else
        ImageUtils.drawRegion(this.labelImages[k], g, k * i + left, j, 0, 0, this.labelImages[k].getWidth() / 3, this.labelImages[k].getHeight());
    }
  }

  public final void clearItems()
  {
    // Releases images here and in the children, so reset must run again before the next paint.
    for (int i = 0; i < this.ids.length; i++)
    {
      this.labelImages[i] = null;
      if (this.children[i] != null)
        this.children[i].clearItems();
    }
    this.backImage = null;
    this.lineImage = null;
  }

  public final void setCallback(ItemListener callback)
  {
    for (int i = 0; i < this.ids.length; i++)
      if (this.children[i] != null)
        this.children[i].setCallback(callback);
  }

  public final boolean setFocused(boolean focused)
  {
    this.expanded = focused;
    return true;
  }
}
