/*
 * Builds a screen that lists channels in three groups read from the bundled "newgridset.rul"
 * archive, and passes drawing and key input to the inherited view list. setView does the building:
 * it loads a title image and makes three ImageItems over it, parses the archive's JSON, and turns
 * each group's name/description pairs into MenuItem rows inside one of three inner ScrollLists. It
 * then stacks spacers, icon-and-panel rows and ValueBar separators in the outer view.
 * handleSelection either opens a URL or records the outer and inner cursor in savedState, which
 * the end of setView reads back. release drops the built objects, so setView must run again before
 * the screen is drawn or given keys.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ChannelSelectScreen extends BaseScreen implements ItemListener
{
  /**
   * Taken from the canvas's id sequence when the screen is created; getKind reports it and dismiss
   * compares it with the canvas's current screen type.
   */
  private byte themeId = WinduMIDlet.instance.canvas.nextId();
  
  private int panelX;
  
  private Font font;
  
  private ValueBar menu;
  private ScrollList[] panels; //频道区内部分割的三个区域
  private ImageItem[] iconButtons; //小图标
  private MenuItem[][] gridItems; //三组频道内容
  private String[][] names;
  private String[][] descriptions;
  private Image titleImage;
  private Image dividerImage;
  
  /**
   * Last size passed to setSize: posY is the height and posX the width, which setView also uses to
   * derive panelX.
   */
  private int posY;
  private int posX;
  

  /**
   * Four slots written by handleSelection: [0] outer selected index, [1] outer scroll offset, [2]
   * inner panel selected index, [3] inner panel scroll offset. Null means there is nothing to
   * restore.
   */
  private int[] savedState;
  /**
   * sceneType is the outer selected index and sceneParam the chosen inner panel's selected index;
   * sceneParam keeps its previous value when the outer index is not 2, 6 or 10.
   */
  private int sceneType;
  private int sceneParam;

  public final void setActive(boolean focused) {}

  public final void hide() {}

  public final void reset() {}

  /**
   * Clears the saved cursor along with everything release frees, so the next setView lays the list
   * out at scroll 0 without restoring a position.
   */
  public final void show() {
    release();
    if (this.savedState != null)
      this.savedState = null;
  }

  public final String[] getOptions()
  {
    return null;
  }

  public final String getTitle()
  {
    return null;
  }

  public final byte getKind()
  {
    return this.themeId;
  }

  public final String formatValue(boolean flag, String text)
  {
    return null;
  }

  /**
   * Only stores the size and resizes an attached view; the panel width is derived from posX later,
   * in setView.
   */
  public final void setSize(int width, int height) {
    this.posX = width;
    this.posY = height;
    if (this.view != null)
      this.view.resize(this.posX, this.posY);
  }

  public final void setView(ScrollList view) {
    try {
      // view must be non-null, since every later step dereferences it.
      this.view = view;
      this.view.clear();
      this.view.color = 12697792;
      this.view.itemGap = 8;
      this.view.lineSpacing = 2;
      this.view.imageLeftPadding = 3;
      this.view.setScrollOffset(0);
      if (this.panels == null)
        this.panels = new ScrollList[3];
      if (this.iconButtons == null)
        this.iconButtons = new ImageItem[3];
      if (this.gridItems == null)
        this.gridItems = new MenuItem[3][];
      this.view.listener = this;
      
      // If either image fails to load, the outer catch prints the error and both the layout and
      // the restore are skipped.
      this.titleImage = Image.createImage("/bypic/Title.png");
      this.dividerImage = Image.createImage("/bypic/fengexian.png");
      this.iconButtons[0] = new ImageItem(this.titleImage, 0, 0, 45, 45, null);
      this.iconButtons[0].setCallback(this);
      this.iconButtons[1] = new ImageItem(this.titleImage, 45, 0, 45, 45, null);
      this.iconButtons[1].setCallback(this);
      this.iconButtons[2] = new ImageItem(this.titleImage, 90, 0, 45, 45, null);
      this.iconButtons[2].setCallback(this);

      //频道区   
      panelX = this.posX - (this.titleImage.getWidth() / 3) - 3 - 13 - 8;
      // panelX, computed just above, is posX less a third of the title image width and 24 pixels;
      // e.g. posX 240 and a 135-pixel-wide title image give 240 - 45 - 3 - 13 - 8 = 171. setSize
      // must run before setView for posX to be set.
      this.panels[0] = new ScrollList(this,"sud1");
      this.panels[0].color = 12697792;
      this.panels[0].setSize(panelX,0);
      this.panels[0].listener = this;

      this.panels[1] = new ScrollList(this,"sud2");
      this.panels[1].color = 12697792;
      this.panels[1].setSize(panelX,0);
      this.panels[1].listener = this;
       
      this.panels[2] = new ScrollList(this,"sud3");
      this.panels[2].color = 12697792;
      this.panels[2].setSize(panelX,0);
      this.panels[2].listener = this;

      // The font follows the current theme setting and is read again on each setView call.
      this.font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
      this.names = new String[3][];
      this.descriptions = new String[3][];
      
      ResourceArchive newsGridSettingsArchive = new ResourceArchive("newgridset.rul");
      String newsList = newsGridSettingsArchive.getString(0); //加载网格设置信息
      JsonParser json = new JsonParser(newsList);
      // A parse or lookup failure here is printed and stops the layout where it failed, but
      // execution still falls through to the savedState restore.
      try
      {
        EntryList channelLists[] = new EntryList[3];
        JsonObject jsonObject = json.parse().getConfig();
        JsonObject snsConfig = jsonObject.getObject("sns");
        channelLists[0] = snsConfig.getArray("channel1");
        channelLists[1] = snsConfig.getArray("channel2");
        channelLists[2] = snsConfig.getArray("channel3");
        // Each channel array alternates name and description, so a count of 6 gives 3 items from
        // entries 0/1, 2/3 and 4/5, and an odd count such as 7 leaves the last entry unused.
        int[] fieldCounts =
        {
          channelLists[0].count, channelLists[1].count,  channelLists[2].count
        };
        
        //初始化名称数组
        for (int j = 0; j < fieldCounts.length; j++)
        {
          this.names[j] = new String[fieldCounts[j] / 2];
          this.descriptions[j] = new String[fieldCounts[j] / 2];
          this.gridItems[j] = new MenuItem[fieldCounts[j] / 2];
        }
        
        for(int m = 0; m < names.length;m++)
        {
          for(int n = 0; n < names[m].length;n++)
          {
            this.names[m][n] = channelLists[m].getEntryName(n << 1);
            this.descriptions[m][n] = channelLists[m].getEntryName((n << 1) + 1);
            this.gridItems[m][n] = new MenuItem(names[m][n],this.descriptions[m][n],this.font,5723991,12939533);
            this.gridItems[m][n].parent = this;
          }
        }
        
        // One ValueBar as wide as the screen is created once and reused as the separator after the
        // first two groups.
        if (this.menu == null)
        {
          this.menu = new ValueBar(2, 11579568, 14277081, WinduMIDlet.instance.screenWidth, 0);
        }
        this.panels[0].layoutGroup(this.gridItems[0], 1);
        this.panels[0].finishLayout();
        
        this.panels[1].layoutGroup(this.gridItems[1], 1);
        this.panels[1].finishLayout();
        
        this.panels[2].layoutGroup(this.gridItems[2], 1);
        this.panels[2].finishLayout();
        
        // Row order matters: handleSelection and the restore below treat view indices 2, 6 and 10
        // as panels 0, 1 and 2, so a change here must be matched in both.
        this.view.layoutGroup(new EmptyWidget[]{new EmptyWidget(WinduMIDlet.instance.screenWidth, 10)}, 1);
        this.view.layoutGroup(new ListItem[]
        {
          this.iconButtons[0], this.panels[0]
        }, 0);
         this.view.layoutGroup(new ValueBar[]{this.menu}, 0);
        
        this.view.layoutGroup(new EmptyWidget[]{new EmptyWidget(WinduMIDlet.instance.screenWidth, 5)}, 1);
        this.view.layoutGroup(new ListItem[]
        {
          this.iconButtons[1], this.panels[1]
        }, 0);
        this.view.layoutGroup(new ValueBar[]{this.menu}, 0);
        
        this.view.layoutGroup(new EmptyWidget[]{new EmptyWidget(WinduMIDlet.instance.screenWidth, 5)}, 1);
        this.view.layoutGroup(new ListItem[]
        {
          this.iconButtons[2], this.panels[2]
        }, 0);
        this.view.finishLayout();
        
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      if (this.savedState == null) {
        return;
      }

      // The scroll offset is applied before the selection; for outer index 2, 6 or 10 the matching
      // inner panel also gets back its saved selection and scroll.
      this.view.setScrollOffset(this.savedState[1]);
      this.view.setSelected(this.savedState[0]);
      if (this.savedState[0] == 2) {
        this.panels[0].setSelected(this.savedState[2]);
        this.panels[0].setScrollOffset(this.savedState[3]);
      } else if (this.savedState[0] == 6) {
        this.panels[1].setSelected(this.savedState[2]);
        this.panels[1].setScrollOffset(this.savedState[3]);
      } else if (this.savedState[0] == 10) {
        this.panels[2].setSelected(this.savedState[2]);
        this.panels[2].setScrollOffset(this.savedState[3]);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final Navigable getSelection()
  {
    return null;
  }

  public final void onKey(byte keyCode) {}

  public final void onCommand(Command command, byte type) {}

  public final boolean handlePaint(TranslatedGraphics g)
  {
    return true;
  }

  public final void dismiss()
  {
    // When the canvas shows some other screen type, this call only puts this screen on it; a call
    // while it is current clears the message for this screen, posts message 103 and makes the
    // canvas the displayed screen.
    if (WinduMIDlet.instance.canvas.currentScreenType != this.themeId)
    {
      WinduMIDlet.instance.canvas.showScreen(this);
      return;
    }
    WinduMIDlet.instance.commandBar.showMessageOfType("", this.themeId);
    WinduMIDlet.instance.commandBar.postMessage(103, "", 2);
    WinduMIDlet.instance.setScreen(WinduMIDlet.instance.canvas);
  }

  /**
   * Nulls each built reference, including the inherited view, then requests garbage collection;
   * menu, font and savedState are kept.
   */
  public final void release()
  {
    if (this.names != null)
    {
      this.names = null;
    }
    
    if (this.descriptions != null)
    {
      this.descriptions = null;
    }
    
    if (this.view != null)
    {
      this.view = null;
    }
    
    if (this.panels != null) {
      this.panels = null;
    }
    
    if (this.iconButtons != null) {
      this.iconButtons = null;
    }
    
    if (this.gridItems != null) {
      this.gridItems = null;
    }
    
    if (this.titleImage != null) {
      this.titleImage = null;
    }
    
    if (this.dividerImage != null) {
      this.dividerImage = null;
    }
    
    System.gc();
  }

  public final void paint(TranslatedGraphics g, int shift, boolean isFocused)
  {
    if (this.view != null)
    {
      this.view.paintItem(g, shift, isFocused);
    }
  }

  /**
   * The flag is not passed on; the view is always told true.
   */
  public final boolean setEnabled(boolean index)
  {
    return this.view.setFocused(true);
  }

  /**
   * These three pass the key code unchanged to the view and return its answer.
   */
  public final boolean onFirePressed(int index)
  {
    return this.view.hasItem(index);
  }

  public final boolean onFireReleased(int index)
  {
    return this.view.isEnabled(index);
  }

  public final boolean handleKey(int index)
  {
    return this.view.isSelected(index);
  }
  
  public final void handleSelection(ListItem item)
  {
    if (item instanceof MenuItem)
    {
      if (((MenuItem)item).state == 3) //3是直接跳转的url
      {
        String url = ((MenuItem)item).description;
        WinduMIDlet.instance.openUrl(url.substring(0, url.indexOf("http:")), url.substring(url.indexOf("http:")), 0);
      }
      else if (((MenuItem)item).state == 1)
      {
        //保存跳转的指针状态
        if (savedState == null)
        {
          savedState = new int[4];
        }
        // Only the outer index picks which inner panel is read; for any other index slot 3 keeps
        // its old value and slot 2 gets the previous sceneParam.
        sceneType = view.selected;
        savedState[0] = sceneType;
        savedState[1] = view.scrollOffset;
        if (sceneType == 2)
        {
          sceneParam = panels[0].selected;
          savedState[3] = panels[0].scrollOffset;
        }
        else if (sceneType == 6)
        {
          sceneParam = panels[1].selected;
          savedState[3] = panels[1].scrollOffset;
        }
        else if (sceneType == 10)
        {
          sceneParam = panels[2].selected;
          savedState[3] = panels[2].scrollOffset;
        }
        savedState[2] = sceneParam;
      }
    }
  }

}
