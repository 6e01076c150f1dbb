package unnamed;

import javax.microedition.lcdui.Image;

public final class GridClipSet
{
  public Image[] images;
  public int titleIndex;
  public String[] names;
  public int[] xs;
  public int[] ys;
  public int[] sizes;
  
  /**
   * Loads entry i of "ngset.rul" as JSON. The three images come from the first three grid items,
   * then four parallel arrays hold names, x, y and sizes. Any failure, checked or not, reaches the
   * caller unchecked.
   */
  public GridClipSet(MainMenu mainMenu, int i)
  {
    try {
      StringTable st = new StringTable("ngset.rul");
      String jsonString = st.getString(i);
      JsonParser jsonParser = new JsonParser(jsonString);
      JsonValue obj = jsonParser.parse();
      ItemMap rootList = obj.values();
      ItemList gridList = rootList.getItem("grid");
      this.images = new Image[3];
      this.images[0] = Image.createImage(gridList.getItemName(0));
      this.images[1] = Image.createImage(gridList.getItemName(1));
      this.images[2] = Image.createImage(gridList.getItemName(2));
      ItemList namesList = gridList.getSubList(3);
      ItemList xs = gridList.getSubList(4);
      ItemList ysList = gridList.getSubList(5);
      ItemList sizes = gridList.getSubList(6);
      // The four lists are indexed together, so they must all be the same length.
      if ((namesList.count != xs.count) || (xs.count != ysList.count) || (ysList.count != sizes.count)) {
        throw new Exception("the gridclip arrays length is not accordant.");
      }
      this.names = new String[namesList.count];
      this.xs = new int[namesList.count];
      this.ys = new int[namesList.count];
      this.sizes = new int[namesList.count];
      for (int j = 0; j < this.names.length; j++) {
        this.names[j] = namesList.getItemName(j);
        this.xs[j] = xs.getItemValue(j);
        this.ys[j] = ysList.getItemValue(j);
        this.sizes[j] = sizes.getItemValue(j);
      }
      ItemList titleList = rootList.getItem("title");
      rootList.getString("subwin");
      // titleIndex is the first value of the "title" list.
      this.titleIndex = titleList.getItemValue(0);
      titleList.getItemName(1);
      titleList.getItemName(2);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  
  // rethrows any throwable, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
