/*
 * Draws a full-width bar of five option icons and moves a wrapping selection among them when game
 * actions 5 and 2 arrive. The constructor loads eight images and derives every layout measure from
 * their sizes, cutting the icon and label images into five equal-width frames, one per option.
 * isEnabled changes selectedIndex and notifies the ItemListener set through setCallback. paintItem
 * draws the bar for the current selectedIndex and highlight state, and getLabel2 maps the
 * selection to one of optionKeys. clearItems drops the images, after which the bar cannot be
 * painted.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SelectionBar
  implements ListItem
{
  private Image leftBoxImage;
  private Image lowBoxImage;
  private Image rightBoxImage;
  private Image subBoxImage;
  private Image word2Image;
  private Image word1Image;
  private Image titleImage;
  private Image title1Image;
  private int width;
  public int height;
  private int offset;
  private boolean dirty = false;

  private int tileCount;
  private int rightBoxX;
  private int selectedGap;
  private int itemSpacing;
  private int leftBoxWidth;
  private int textY;
  private int iconWidth;
  private int word2Width;
  public int selectedIndex;
  private boolean highlighted;
  public ItemListener listener;
  private TranslatedGraphics canvasBuffer;
  /**
   * One key per option, indexed by selectedIndex, so its length must match the five frames per
   * image and the 0..4 wrap in isEnabled.
   */
  private String[] optionKeys = { "OSWSK", "OSWBD", "OSWSS", "OSWWW", "OSWSC" };

  private int widthBonus;

  public SelectionBar()
  {
    // All images load in one try block: an IOException prints its trace and leaves that image and
    // every later one null.
    try
    {
      if (this.leftBoxImage == null)
        this.leftBoxImage = Image.createImage("/bypic/leftbox.png");
      if (this.lowBoxImage == null)
        this.lowBoxImage = Image.createImage("/bypic/lowbox.png");
      if (this.rightBoxImage == null)
        this.rightBoxImage = Image.createImage("/bypic/rightbox.png");
      if (this.subBoxImage == null)
        this.subBoxImage = Image.createImage("/bypic/subbox.png");
      if (this.word2Image == null)
        this.word2Image = Image.createImage("/bypic/word2.png");
      if (this.word1Image == null)
        this.word1Image = Image.createImage("/bypic/word1.png");
      if (this.titleImage == null)
        this.titleImage = Image.createImage("/bypic/biaoti.png");
      if (this.title1Image == null)
        this.title1Image = Image.createImage("/bypic/biaoti1.png");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    int i = WinduMIDlet.instance.screenWidth;
    int j = this.lowBoxImage.getHeight() + 5;

    this.width = i;
    this.height = j;
    this.offset = 0;
    // tileCount is how many background tiles of the low box image fit across the screen width.
    this.tileCount = (this.width / this.lowBoxImage.getWidth());
    // rightBoxX is the width left between the two end caps, e.g. 220 for a 240-pixel screen with
    // 10-pixel caps.
    this.rightBoxX = (this.width - this.rightBoxImage.getWidth() - this.leftBoxImage.getWidth());
    this.selectedGap = (this.word2Image.getWidth() / 5);
    // The room left after one label frame and the whole icon strip is shared among five gaps, plus
    // 2: with rightBoxX 220, a 150-pixel icon strip and a 200-pixel label strip, selectedGap is
    // 40, iconWidth 30 and itemSpacing (220 - 190) / 5 + 2 = 8.
    this.itemSpacing = ((this.rightBoxX - (this.selectedGap + this.titleImage.getWidth())) / 5 + 2);
    this.leftBoxWidth = this.leftBoxImage.getWidth();
    this.textY = 9;
    this.iconWidth = (this.titleImage.getWidth() / 5);
    this.word2Width = (this.word2Image.getWidth() / 5);
    // E.g. a 320-pixel screen gives (320 - 240) / 10 = 8 extra pixels added to every icon and
    // label x; a screen 240 wide or narrower gives 0.
    int k;
    // wider screens spread the icons a little further apart
    if ((k = WinduMIDlet.instance.screenWidth) > 240)
      this.widthBonus = ((k - 240) / 10);
    else
      this.widthBonus = 0;
  }

  public final String getLabel2()
  {
    // selectedIndex is public; a value outside 0..4 set anywhere other than isEnabled makes this
    // throw ArrayIndexOutOfBoundsException.
    return this.optionKeys[this.selectedIndex];
  }

  public final boolean hasItem(int index)
  {
    return false;
  }

  /**
   * Returns true only when the key moved the selection: action 5 steps forward, wrapping 4 to 0,
   * and action 2 steps back, wrapping 0 to 4. Each move notifies the listener, which must already
   * be set through setCallback; any other action returns false.
   */
  public final boolean isEnabled(int keyCode) {
    boolean bool = false;

    switch (WinduMIDlet.instance.canvas.getGameAction(keyCode)) {
    case 5:
      this.selectedIndex += 1;
      if (this.selectedIndex > 4) {
        this.selectedIndex = 0;
      }
      this.listener.handleSelection(this);
      bool = true;
      break;
    case 2:
      this.selectedIndex -= 1;
      if (this.selectedIndex < 0) {
        this.selectedIndex = 4;
      }
      this.listener.handleSelection(this);
      bool = true;
    // Action 2 falls through into these empty cases, which change nothing.
    case 1:
    case 3:
    case 4:
    }
    return bool;
  }

  public final int getHeight2()
  {
    return this.height;
  }

  public final int getIndex()
  {
    return 0;
  }

  public final int getWidth2()
  {
    return this.width;
  }

  public final boolean isActive() {
    return true;
  }

  public final boolean isFocused() {
    return false;
  }

  public final boolean isSelected(int index) {
    return false;
  }

  /**
   * Only stored; paintItem reads it to choose the highlighted image pair for the selected option.
   */
  public final boolean setFocused(boolean focused) {
    this.highlighted = focused;
    return true;
  }

  public final void setCallback(ItemListener listener) {
    this.listener = listener;
  }

  public final void paintItem(TranslatedGraphics g, int y, boolean selected)
  {
    // One TranslatedGraphics is created on the first paint and refreshed from g on each later
    // paint; the y and selected arguments are not read.
    if (this.canvasBuffer == null)
      this.canvasBuffer = new TranslatedGraphics(g);
    else {
      this.canvasBuffer.copyFrom(g);
    }
    TranslatedGraphics buffer = this.canvasBuffer;

    int m = 0;

    for (int j = 0; j < this.tileCount; j++) {
      buffer.drawImage(this.lowBoxImage, 0 + j * 10, 0, 20);
    }
    buffer.drawImage(this.leftBoxImage, 0, 0, 20);

    buffer.drawImage(this.rightBoxImage, this.width - this.rightBoxImage.getWidth(), 0, 20);

    // icons after the selected one are shifted right by the width of its label
    int j = 0;

    // Each pass draws option k: a separator before every option but the first, then icon frame k;
    // the selected option also gets its label frame just right of its icon.
    for (int k = 0; k < 5; k++) {
      if ((k != 0) && (k != 5))
      {
        buffer.drawImage(this.subBoxImage, this.leftBoxWidth + k * (this.iconWidth + this.itemSpacing) + j - 4, 0, 20);
      }
      // E.g. with leftBoxWidth 10, iconWidth 30, itemSpacing 8, selectedGap 40, widthBonus 0 and
      // selectedIndex 2, icons land at 10, 48 and 86, the label at 116 when highlighted (114
      // otherwise), and icons 3 and 4 at 164 and 202.
      if (this.selectedIndex == k)
      {
        if (this.highlighted)
        {
          // word1Image is cut with word2Width too, so both label strips must share one frame
          // width.
          ImageUtils.drawRegion(this.title1Image, buffer, this.leftBoxWidth + k * (this.iconWidth + this.itemSpacing) + j + this.widthBonus, this.textY, 0 + k * this.title1Image.getWidth() / 5, 0, this.title1Image.getWidth() / 5, this.title1Image.getHeight());

          ImageUtils.drawRegion(this.word1Image, buffer, this.leftBoxWidth + this.iconWidth + k * (this.iconWidth + this.itemSpacing) + m + this.widthBonus, this.textY + 8, 0 + k * this.word2Width, 0, this.word2Width, this.word1Image.getHeight());

          m = 2;
        }
        else
        {
          ImageUtils.drawRegion(this.titleImage, buffer, this.leftBoxWidth + k * (this.iconWidth + this.itemSpacing) + j + this.widthBonus, this.textY, 0 + k * this.titleImage.getWidth() / 5, 0, this.titleImage.getWidth() / 5, this.titleImage.getHeight());

          ImageUtils.drawRegion(this.word2Image, buffer, this.leftBoxWidth + this.iconWidth + k * (this.iconWidth + this.itemSpacing) - 2 + m + this.widthBonus, this.textY + 8, 0 + k * this.word2Width, 0, this.word2Width, this.word2Image.getHeight());

          m = 0;
        }
        j = this.selectedGap;
      } else {
        ImageUtils.drawRegion(this.titleImage, buffer, this.leftBoxWidth + k * (this.iconWidth + this.itemSpacing) + j + this.widthBonus, this.textY, 0 + k * this.titleImage.getWidth() / 5, 0, this.titleImage.getWidth() / 5, this.titleImage.getHeight());
      }

    }

    buffer.setColor(1389138);

    // The rule sits under the tiles across the full width, inside the 5 extra pixels that height
    // adds.
    buffer.drawLine(0, this.lowBoxImage.getHeight(), this.width, this.lowBoxImage.getHeight());
  }

  /**
   * paintItem dereferences these images, so it must not run after this; only constructing a new
   * bar loads them again.
   */
  public final void clearItems() {
    if (this.leftBoxImage != null)
      this.leftBoxImage = null;
    if (this.lowBoxImage != null)
      this.lowBoxImage = null;
    if (this.rightBoxImage != null)
      this.rightBoxImage = null;
    if (this.subBoxImage != null)
      this.subBoxImage = null;
    if (this.word2Image != null)
      this.word2Image = null;
    if (this.word1Image != null)
      this.word1Image = null;
    if (this.titleImage != null)
      this.titleImage = null;
    if (this.title1Image != null)
      this.title1Image = null;
  }
}
