/*
 * Builds a grid description from entry i of the "ngset.rul" resource archive, which is read as a
 * string and parsed as JSON. Slots 0 to 2 of the "grid" array name three images. Slots 3 to 6 hold
 * four parallel child arrays of names, x positions, y positions and sizes, which are copied into
 * field arrays of the same length. The first entry of the "title" array gives titleIndex. Every
 * failure, including parse and image loading errors, is rethrown unchecked through sneakyThrow, so
 * the constructor declares no exceptions.
 */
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
  
  public GridClipSet(MainMenuScreen mainMenu, int i)
  {
    try {
      ResourceArchive st = new ResourceArchive("ngset.rul");
      String jsonString = st.getString(i);
      JsonParser jsonParser = new JsonParser(jsonString);
      TypedValue obj = jsonParser.parse();
      JsonObject rootList = obj.getConfig();
      EntryList gridList = rootList.getArray("grid");
      this.images = new Image[3];
      this.images[0] = Image.createImage(gridList.getEntryName(0));
      this.images[1] = Image.createImage(gridList.getEntryName(1));
      this.images[2] = Image.createImage(gridList.getEntryName(2));
      EntryList namesList = gridList.getEntryChild(3);
      EntryList xs = gridList.getEntryChild(4);
      EntryList ysList = gridList.getEntryChild(5);
      EntryList sizes = gridList.getEntryChild(6);
      // All four child arrays must have the same count, because one index walks them together
      // below. A mismatch throws, and the catch clause passes that exception on unchanged.
      if ((namesList.count != xs.count) || (xs.count != ysList.count) || (ysList.count != sizes.count)) {
        throw new Exception("the gridclip arrays length is not accordant.");
      }
      this.names = new String[namesList.count];
      this.xs = new int[namesList.count];
      this.ys = new int[namesList.count];
      this.sizes = new int[namesList.count];
      for (int j = 0; j < this.names.length; j++) {
        this.names[j] = namesList.getEntryName(j);
        this.xs[j] = xs.getEntryId(j);
        this.ys[j] = ysList.getEntryId(j);
        this.sizes[j] = sizes.getEntryId(j);
      }
      EntryList titleList = rootList.getArray("title");
      rootList.getString("subwin");
      this.titleIndex = titleList.getEntryId(0);
      titleList.getEntryName(1);
      titleList.getEntryName(2);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }
  
  // rethrows any throwable, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Because T is erased, the cast checks nothing and the original throwable leaves as it is. The
    // RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
