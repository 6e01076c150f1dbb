/*
 * Shows a .txt or .umd book as a scrolling page list and keeps the reading spot for each file in
 * BookmarkStore. Slow steps are queued by startWorker as pendingTask codes: opening the book,
 * reading a page, loading images and adding a bookmark. A new thread runs each one through run()
 * while holding the commandBar monitor. A page read takes a chunk at anchorOffset, trims it to
 * whole lines or snaps it to a chapter start, and stores pageStart and pageEnd. commandAction
 * handles paging, lists, search, selection and settings; after a setting change it reloads the
 * page and scrolls back to the same text, measured with measureTextHeight.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Reading screen for .txt and .umd books. Pages are read in chunks by worker threads, and the
 * position per file is kept in a BookmarkStore.
 */
public final class BookReader extends IdleTimer implements ItemListener, Host, Runnable, CommandListener
{
  private WinduMIDlet midlet;
  /**
   * Book offset of the first character on the shown page. It is -1 until a page is loaded and
   * again while a book is opening, and it is saved into the bookmark record as the reading
   * position.
   */
  public int pageStart;
  /**
   * Book offset just past the shown page, and the next-page command loads from here. While it is
   * still 0 or less, run posts the options-menu hint, so the hint appears with the first page.
   */
  private int pageEnd;
  /**
   * Length requested per page read. openBook sets 4096 for .txt and 2048 for .umd, and backward
   * paging and chapter snapping use it as their window size.
   */
  public int chunkSize = 2048;
  /**
   * Book length from the decoder. It clips reads at the end of the book and is the divisor of
   * every progress percentage.
   */
  private int totalLength;
  /**
   * Catalog entries, where id is a book offset, label a title and count the third column handed to
   * the list page. They are used for chapter snapping, the index page links and the catalog list.
   */
  private LabelEntry[] catalogEntries;
  /**
   * Shown as the bookmark list by command 40. Command 39 searches it for duplicates by comparing
   * id with pageStart and count with the list's scroll offset.
   */
  private LabelEntry[] chapterList;
  /**
   * Path of the open book. openBook compares it to skip reopening the same book, and it is the key
   * into BookmarkStore.
   */
  private String bookPath = "";
  public PageView bookDecoder;
  /**
   * Direction of the pending page read, true when paging backward. startWorker captures it per
   * request.
   */
  private boolean reverseScroll;
  /**
   * Set when an unconsumed up or left key turned the page backward. refreshView then scrolls to
   * edge 32 once instead of 16 and clears it.
   */
  private boolean fastScroll = false;
  private BookmarkStore bookmarkStore;
  /**
   * True from loadPageAt, or from the start of run, until run finishes. While it is set,
   * handlePaint skips painting, onKey sets no soft keys and keys 7 and 9 are ignored.
   */
  private boolean busy;
  private int pageCounter = 0;
  private boolean notifiedFlag = false;
  public ScrollList pageView;
  /**
   * Fixed 240 by 20 blank item placed between groups on the index page and around images.
   */
  private EmptyWidget statusBar = new EmptyWidget(240, 20);
  /**
   * Makes the next paint a full one; dismiss sets it and paint clears it.
   */
  private boolean selectionMode = false;
  /**
   * Temporary parallel arrays handed to BookmarkEditPage and nulled right after.
   */
  private String[] catalogTitles;
  private int[] catalogOffsets;
  private int[] catalogLengths;
  /**
   * Half-hour reminder timer; it exists only while the reminder is switched on.
   */
  private IdleTimer readingTimer;
  private long lastActivityTime = 0;
  private boolean reminderEnabled = false;
  private OptionBar commandMenu;
  /**
   * Item ids for the option bar built by task 3. leftKeyIds is used when the decoder reports zero
   * pages and rightKeyIds otherwise. The same test picks between the two id sets of each grid menu
   * below.
   */
  private int[] leftKeyIds = {0, 1, 2};
  private int[] rightKeyIds = {0, 1, 93};
  private ImageGridMenu leftMenu;
  private int[] leftMenuIds = {39, 40, 41, 42, 43, 44, 45, 46, 47};
  private int[] leftMenuAltIds = {94, 40, 41, 94, 43, 44, 45, 46, 47};
  private ImageGridMenu rightMenu;
  private int[] rightMenuIds = {48, 49, 50, 51, 52, 53, 54, 55, 56};
  private int[] rightMenuAltIds = {94, 94, 94, 94, 52, 94, 94, 55, 94};
  /**
   * Palette picker whose current index chooses the colour applied by commands 57, 58 and 59.
   */
  private ColorPicker imageMenu;
  private int[] imageMenuIds = {57, 58, 59};
  /**
   * Copy of the command 46 toggle, applied to the list again after each page is drawn.
   */
  private boolean imageFlag;
  /**
   * Task code read by run: 0 reads a page, 2 resets the decoder position, 3 opens the book, 5
   * loads images and 6 adds a bookmark. Any other value runs nothing.
   */
  private int pendingTask = -1;
  /**
   * Book offset the pending page read starts from. A backward read in run may move it to a chapter
   * start.
   */
  public int anchorOffset;
  /**
   * Bookmark text, page start and scroll offset handed to task 6.
   */
  private String noteText;
  private int noteStart;
  private int noteEnd;
  /**
   * Text width for index links: the screen width minus the SlideBar tile width and 2 pixels.
   */
  private int lineWidth = WinduMIDlet.instance.screenWidth - SlideBar.tileWidth - 2;
  private int[] noteHighlights = new int[0];
  /**
   * Cover image key taken from the book intro. loadImages hands that image's bytes to the bookmark
   * store.
   */
  private String currentImageKey = "";
  public SearchScreen searchDialog;
  /**
   * Snapshot of the first long text on the page. It is used to find the same spot again after a
   * reload and is saved into the bookmark record.
   */
  private String pendingNote;
  /**
   * Scroll offset applied by refreshView after the next page draw when needsReposition is set;
   * refreshView clears needsReposition.
   */
  public int pendingNoteOffset;
  public boolean needsReposition = false;
  private CommandMenu readerSettings;
  /**
   * 0 or 2 while the index page is shown, 1 while a book page is shown. onKey uses it to pick soft
   * keys, and paging keys act only in mode 1.
   */
  private int currentMode;
  /**
   * True while text selection is active; onKey then offers commands 78 and 83.
   */
  private boolean selectingRange = false;
  private String excerptText = null;
  /**
   * Copy of the paint graphics that is reused across paints instead of being made anew each time.
   */
  private TranslatedGraphics dirtyRegion;
  /**
   * Id from canvas.nextId. It is compared with the canvas's current screen type to tell whether
   * this reader is on screen.
   */
  private byte screenId;

  /**
   * Starts with no page (pageStart -1) and takes a BookmarkStore for this reader. No book is
   * loaded until openBook.
   */
  public BookReader(WinduMIDlet midlet, MenuListener listener)
  {
    new Command("返回", 2, 0);
    new Command("确定", 4, 0);
    this.midlet = midlet;
    this.screenId = this.midlet.canvas.nextId();
    this.pageStart = -1;
    this.bookmarkStore = BookmarkStore.acquire(this);
  }

  /**
   * Builds the page list on first use; later calls keep the existing list and its items.
   */
  private void ensureView()
  {
    if (this.pageView == null)
    {
      this.pageView = new ScrollList(this, "书籍");
      this.pageView.mode = 1;
      this.pageView.flinging = true;
      this.pageView.setSize(this.midlet.screenWidth, this.midlet.bottomY);
      this.pageView.lineSpacing = 0;
      this.pageView.setFocused(true);
      this.pageView.listener = this;
    }
  }

  /**
   * Runs the task in pendingTask while holding the commandBar monitor, so tasks never overlap.
   * Afterwards busy is cleared, soft keys are set again and the canvas repainted. This also
   * happens after a caught error in tasks 0, 3 and 5.
   */
  public final void run()
  {
    synchronized (this.midlet.commandBar)
    {
      this.midlet.commandBar.clearIfCurrent(this);
      this.midlet.commandBar.showMessage("读取");
      this.busy = true;
      switch (this.pendingTask)
      {
      case 0:
        try
        {
          WinduMIDlet.instance.dirty = true;
          // Keeps the requested anchor so the backward path can tell later whether the read was
          // moved to a chapter start.
          int i = this.anchorOffset;
          // A non-negative getStyle result is used directly as the read length. Otherwise one
          // chunk is read, clipped at the book end.
          int j = this.bookDecoder.getStyle(this.anchorOffset, true);
          int n;
          if (j < 0)
          {
            n = this.chunkSize;
            if (this.anchorOffset + this.chunkSize > this.totalLength)
              n = this.totalLength - this.anchorOffset;
            // Backward: the first catalog entry within half a chunk on either side of the anchor
            // becomes the new start, and the length grows so the read still ends where it would
            // have. With chunk 4096, anchor 10000 and an entry at 9000, the window is 7952 to
            // 12048 and the read becomes offset 9000, length 5096.
            if (this.reverseScroll)
            {
              int lower = this.anchorOffset - this.chunkSize / 2;
              int upper = this.anchorOffset + this.chunkSize / 2;
              for (int i1 = 0; (this.catalogEntries != null) && (i1 < this.catalogEntries.length); i1++)
              {
                if ((lower < this.catalogEntries[i1].id) && (this.catalogEntries[i1].id < upper))
                {
                  n = this.anchorOffset + n - this.catalogEntries[i1].id;
                  this.anchorOffset = this.catalogEntries[i1].id;
                  break;
                }
              }
            }
            else
            {
              // Forward: the read stops before the next chapter start found by cutAtChapter.
              n = cutAtChapter(this.anchorOffset, n);
            }
          }
          else
          {
            n = j;
          }
          TextBuffer2 buffer = this.bookDecoder.getItemAt(this.anchorOffset, n);
          // Posts the hint only while no page has been shown yet; the wording depends on
          // renderQuality.
          if (this.pageEnd <= 0)
          {
            if (this.midlet.settings.renderQuality > 1)
              this.midlet.commandBar.postMessage(104, "  按”选项“弹出菜单后可选择相应的数字键操作，\"#\"键切换窗口。", 2);
            else
              this.midlet.commandBar.postMessage(104, "  按”选项“弹出菜单后可选择相应的数字键操作。", 2);
          }
          char[] chars = buffer.chars;
          int i2 = 0;
          int k = chars.length;
          // Blank out a trailing "\tp" marker
          if ((chars[(k - 1)] == 'p') && (chars[(k - 2)] == '\t'))
          {
            chars[(k - 1)] = ' ';
            chars[(k - 2)] = ' ';
          }
          // A forward page ends just after its last newline, so the next page, which starts at
          // pageEnd, begins on a fresh line. With no newline the loop ends at -1 and the whole
          // chunk is kept.
          if (!this.reverseScroll)
          {
            // Cut the page after the last line break
            int m;
            for (m = k - 1; m >= 0; m--)
            {
              if (chars[m] == '\n')
              {
                m++;
                break;
              }
            }
            if (m > 0)
              k = m;
          }
          else if ((this.anchorOffset > 0) && (i == this.anchorOffset))
          {
            // Skip the partial first line and the line breaks after it
            int m;
            for (m = 0; m < k; m++)
            {
              if (chars[m] == '\n')
              {
                do
                {
                  if (m >= k)
                    break;
                  m++;
                }
                while ((m < k) && ((chars[m] == '\n') || (chars[m] == '\r')));
                break;
              }
            }
            // The skip is used only if at least two characters remain after it. A read at offset
            // 0, or one moved to a chapter start, never skips because of the else-if test above.
            if (m < k - 1)
              i2 = m;
          }
          // pageStart is buffer.count plus the decoder's indexOfChars over the skipped prefix.
          // pageEnd adds indexOfChars over the kept characters, so both are in the decoder's units
          // rather than indices into chars.
          this.pageStart = (buffer.count + this.bookDecoder.indexOfChars(chars, 0, i2));
          this.pageEnd = (this.bookDecoder.indexOfChars(chars, i2, k) + this.pageStart);
          drawPageText(new String(chars, i2, k - i2));
        }
        catch (Exception ex)
        {
          // The error is only printed. The list stays as far as it got, and busy is still cleared
          // after the switch.
          ex.printStackTrace();
        }
        break;
      // Task 2 moves the decoder to position 0 and rereads the catalog.
      case 2:
        loadChapter(0);
        break;
      // Task 3 opens the book. The decoder receives the saved start offset for this file when a
      // record exists. Then length, catalog and bookmark columns are read and the option menus are
      // built.
      case 3:
        try
        {
          this.pageStart = -1;
          BookmarkEntry bookmark = new BookmarkEntry();
          bookmark.label = this.bookPath;
          int i3;
          if ((i3 = this.bookmarkStore.indexOfFile(this.bookPath)) >= 0)
            bookmark.start = this.bookmarkStore.pages[i3];
          this.bookDecoder.handleEvent(bookmark);
          this.totalLength = this.bookDecoder.getLength();
          this.catalogEntries = this.bookDecoder.getLines();
          this.chapterList = this.bookDecoder.getColumns();
          // A non-zero page count selects rightKeyIds and the Alt id sets of both grid menus.
          if (this.bookDecoder.getPageCount() == 0)
            this.commandMenu = new OptionBar(this.leftKeyIds, 1);
          else
            this.commandMenu = new OptionBar(this.rightKeyIds, 1);
          if (this.bookDecoder.getPageCount() == 0)
            this.leftMenu = new ImageGridMenu(this.leftMenuIds, 2);
          else
            this.leftMenu = new ImageGridMenu(this.leftMenuAltIds, 2);
          if (this.bookDecoder.getPageCount() == 0)
            this.rightMenu = new ImageGridMenu(this.rightMenuIds, 2);
          else
            this.rightMenu = new ImageGridMenu(this.rightMenuAltIds, 2);
          this.imageMenu = new ColorPicker(this.imageMenuIds, 2);
          this.commandMenu.setChild(0, this.leftMenu);
          this.commandMenu.setChild(1, this.rightMenu);
          this.commandMenu.setChild(2, this.imageMenu);
          // resumeReading may queue a page read. That worker blocks on the commandBar lock until
          // this run returns.
          resumeReading();
          // After a one-second pause the decoder is set to position 2 and the catalog is read
          // again.
          Thread.sleep(1000L);
          loadChapter(2);
        }
        catch (Exception ex)
        {
          // On failure the book is dropped, the screen switched with this reader's id and a
          // warning dialog shown.
          ex.printStackTrace();
          releaseBook();
          this.midlet.switchScreen(this.screenId);
          WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/warning.png", null, "载入书时出错或书籍内容为空！", new String[][] { { "回主选单", "BNOKBACK_GRID" } });
        }
        break;
      case 5:
        loadImages();
        break;
      // Task 6 looks up the offset the decoder finds for the note text. It writes that offset into
      // this book's saved page slot only when it differs, then rereads the bookmark columns and
      // confirms.
      case 6:
        {
          int i4 = this.bookDecoder.indexOfText(this.noteText, this.noteStart, this.noteEnd);
          int i5;
          if (((i5 = this.bookmarkStore.indexOfFile(this.bookPath)) >= 0) && (this.bookmarkStore.pages[i5] != i4))
          {
            this.bookmarkStore.pages[i5] = i4;
            this.bookmarkStore.markDirty();
          }
          this.chapterList = this.bookDecoder.getColumns();
          this.currentMode = 1;
          this.midlet.setScreen(this.midlet.canvas);
          this.midlet.commandBar.navigator.onKey(this.screenId);
          WinduMIDlet.showDialog(this, "/bypic/prompt.png", "提示", "书签添加成功！", new String[][] { { "确定", "BNOK" } });
          break;
        }
      default:
        break;
      }
      this.busy = false;
      onKey(this.screenId);
      this.midlet.commandBar.showMessage("");
      this.midlet.canvas.repaintNow();
    }
  }

  /**
   * Called when readingTimer expires: shows the rest reminder and restarts the count from now.
   */
  public final void onTimeout()
  {
    WinduMIDlet.showDialog(this, "/bypic/prompt.png", null, "墨舟提醒您看书注意休息！", new String[][] { { "确定", "BNOK" } });
    if (this.midlet.commandBar != null)
      this.midlet.commandBar.hideNotify();
    this.lastActivityTime = System.currentTimeMillis();
    this.readingTimer.startTime = this.lastActivityTime;
  }

  /**
   * All tasks are serialized by the commandBar lock. Java monitors are reentrant, so the
   * synchronized block inside run on the same object does not block this thread again. Threads
   * waiting for the lock are not guaranteed to proceed in call order.
   */
  private void startWorker()
  {
    final int task = this.pendingTask;
    final int anchor = this.anchorOffset;
    final boolean reverse = this.reverseScroll;
    // Each thread carries its own request and sets it under the lock just before running it.
    Thread worker = new Thread(new Runnable()
    {
      public void run()
      {
        synchronized (BookReader.this.midlet.commandBar)
        {
          BookReader.this.pendingTask = task;
          BookReader.this.anchorOffset = anchor;
          BookReader.this.reverseScroll = reverse;
          BookReader.this.run();
        }
      }
    });
    worker.start();
  }

  /**
   * Queues a page read from book offset i, backward when reverse is true. busy is raised now,
   * before the thread starts, so painting and paging keys pause at once.
   */
  public final void loadPageAt(int i, boolean reverse)
  {
    this.pendingTask = 0;
    this.anchorOffset = i;
    this.reverseScroll = reverse;
    this.busy = true;
    startWorker();
  }

  /**
   * Shows progress with one decimal using integer maths. For i = 1234 of 5000, 123400 / 5000 gives
   * 24 and 123400 % 5000 * 10 / 5000 gives 6, which shows "进度24.6%".
   */
  private void showProgress(int i)
  {
    this.midlet.commandBar.postMessage(1, "进度" + i * 100 / this.totalLength + "." + i * 100 % this.totalLength * 10 / this.totalLength + "%", 1);
    this.midlet.commandBar.showMessage("");
  }

  /**
   * Lays out one page. The progress shown is at pageEnd, the end of the page.
   */
  private void drawPageText(String s)
  {
    if (this.pageView == null)
      ensureView();
    this.currentMode = 1;
    showProgress(this.pageEnd);
    int[][] layoutMatrix;
    // With a layout matrix, only rows whose [1] offset lies in pageStart up to pageStart plus the
    // text length add an image with id [0], each between two separators. In that branch the page
    // text itself is not added.
    if ((layoutMatrix = this.bookDecoder.getLayoutMatrix()) != null)
    {
      int i = this.pageStart + s.length();
      for (int j = 0; j < layoutMatrix.length; j++)
      {
        if ((layoutMatrix[j][1] < this.pageStart) || (layoutMatrix[j][1] >= i))
          continue;
        showStatusBar();
        addImageItem(layoutMatrix[j][0]);
        showStatusBar();
      }
    }
    else
    {
      showMessage(s, 1);
    }
    refreshView();
    // Reapplies the command 46 toggle to the list after each draw.
    if ((this.midlet.fileBrowser != null) && (this.imageFlag))
    {
      this.midlet.fileBrowser.dismissed = this.imageFlag;
      this.pageView.setDragging(this.midlet.fileBrowser.dismissed);
    }
  }

  /**
   * Finishes layout and scrolls to an edge. It then applies a pending scroll offset once, so a
   * reload after a setting change lands on the saved line rather than the edge.
   */
  private void refreshView()
  {
    this.pageView.finishLayout();
    if (this.fastScroll)
    {
      this.fastScroll = false;
      this.pageView.scrollToEdge(32);
    }
    else
    {
      this.pageView.scrollToEdge(16);
    }
    if (this.needsReposition)
    {
      this.pageView.setScrollOffset(this.pendingNoteOffset);
      this.needsReposition = false;
    }
    this.pageView.setFocused(true);
    // Images load here only when autoSave is on; key 1 forces a load.
    maybeRefreshImages(false);
  }

  /**
   * Queues task 2 on a worker thread.
   */
  public final void startCatalogLoad()
  {
    this.pendingTask = 2;
    startWorker();
  }

  /**
   * Moves the decoder to position i and rereads its catalog entries.
   */
  private void loadChapter(int i)
  {
    this.bookDecoder.setPosition(i);
    this.catalogEntries = this.bookDecoder.getLines();
  }

  /**
   * Opens a book by path; paths shorter than 3 characters are ignored. Reopening the current book
   * only resumes it. Otherwise the old book is released first, so an unsupported extension leaves
   * no book loaded and bookPath empty.
   */
  public final void openBook(String path)
  {
    if ((path == null) || (path.length() < 3))
      return;
    if ((path.equals(this.bookPath)) && (this.bookDecoder != null))
    {
      resumeReading();
      return;
    }
    this.bookPath = path;
    // The extension match ignores case.
    String str = path.toLowerCase();
    releaseBook();
    if (str.endsWith(".txt"))
    {
      this.chunkSize = 4096;
      this.bookDecoder = new TextBook();
    }
    else if (str.endsWith(".umd"))
    {
      this.chunkSize = 2048;
      this.bookDecoder = new UmdBookDecoder();
    }
    else
    {
      this.bookPath = "";
      return;
    }
    if (this.pageView == null)
      ensureView();
    // The title line is the part after the last '/', or the whole path when it has none, since
    // lastIndexOf gives -1.
    addTextItem(this.bookPath.substring(this.bookPath.lastIndexOf("/".charAt(0)) + 1), 16761899, 0, 0);
    showMessage("正在载入书籍。。。", 0);
    refreshView();
    this.midlet.setScreen(this.midlet.canvas);
    // The slow open runs as task 3 after the loading message is on screen.
    this.pendingTask = 3;
    startWorker();
  }

  /**
   * Runs the decoder's text search, then rereads the bookmark columns.
   */
  public final void applyText(String text)
  {
    this.bookDecoder.findText(text);
    this.chapterList = this.bookDecoder.getColumns();
  }

  /**
   * Adds the blank separator widget as its own group.
   */
  private void showStatusBar()
  {
    this.pageView.layoutGroup(new ListItem[] { this.statusBar }, 0);
  }

  /**
   * Adds body text in the colour stored in settings.lastPage; i is passed to the label as its last
   * argument.
   */
  private void showMessage(String s, int i)
  {
    addTextItem(s, this.midlet.settings.lastPage, 1, i);
  }

  /**
   * Adds a label in colour i, blended against the background by dataStore, using the theme font at
   * full screen width. j is the layoutGroup mode and k goes to the label.
   */
  private void addTextItem(String s, int i, int j, int k)
  {
    TextLabel label = new TextLabel(s, WinduMIDlet.dataStore.blendFromBackground(i), UiResources.fonts[this.midlet.settings.themeIndex], this.midlet.screenWidth, 0, k, this);
    this.pageView.layoutGroup(new ListItem[] { label }, j);
  }

  /**
   * Adds a link whose description s2 is parsed by handleSelection. "JUMPn" opens index page n,
   * "startYscroll" a saved spot and a plain number an offset.
   */
  private void addLinkItem(String s1, String s2)
  {
    MenuItem item;
    (item = new MenuItem(null, null, s1, s2, UiResources.fonts[this.midlet.settings.themeIndex], this.noteHighlights, this.lineWidth)).hasArrows = true;
    this.pageView.layoutGroup(new ListItem[] { item }, 1);
    item.parent = this;
  }

  /**
   * Adds a 150 by 180 JPEG item named by image id i; loadImages later parses that name to fetch
   * the bytes.
   */
  private void addImageItem(int i)
  {
    ImageItem item = new ImageItem(true, "image/jpeg", "" + i, 150, 180, null);
    this.pageView.layoutGroup(new ListItem[] { item }, 0);
    item.setCallback(this);
  }

  /**
   * Moves this book's record to the front, since showBookIndex reads record 0, and looks it up
   * again. A saved "startYscroll" resumes at start, with the offset recomputed by finding the
   * saved text, so "5120Y-340" loads 5120. A negative start, or no record, shows the index page.
   */
  private void resumeReading()
  {
    int i = this.bookmarkStore.indexOfFile(this.bookPath);
    if (i > 0)
      this.bookmarkStore.moveToFront(i);
    int j = this.bookmarkStore.indexOfFile(this.bookPath);
    if ((this.bookmarkStore.formats != null) && (j >= 0))
    {
      String str;
      int k;
      int m;
      if ((k = (str = this.bookmarkStore.formats[j]).indexOf("Y")) > 0)
        m = Integer.parseInt(str.substring(0, k));
      else
        m = Integer.parseInt(str);
      if (m >= 0)
      {
        this.pendingNoteOffset = measureTextFrom(m, 0, this.bookmarkStore.publishers[j]);
        this.needsReposition = true;
        loadPageAt(m, false);
      }
      else
      {
        showBookIndex(0);
        this.currentMode = 0;
      }
    }
    else
    {
      showBookIndex(0);
      this.currentMode = 0;
    }
    this.midlet.canvas.showScreen(this);
    this.midlet.setScreen(this.midlet.canvas);
  }

  /**
   * Saves the current spot into this book's record, then opens the catalog list built from
   * catalogEntries.
   */
  private void showCatalog()
  {
    this.catalogTitles = new String[this.catalogEntries.length];
    this.catalogOffsets = new int[this.catalogEntries.length];
    this.catalogLengths = new int[this.catalogEntries.length];
    for (int i = 0; i < this.catalogEntries.length; i++)
    {
      this.catalogTitles[i] = this.catalogEntries[i].label;
      this.catalogOffsets[i] = this.catalogEntries[i].id;
      this.catalogLengths[i] = this.catalogEntries[i].count;
    }
    int j;
    if ((j = this.bookmarkStore.indexOfFile(this.bookPath)) >= 0)
    {
      if ((this.pageView != null) && ((this.pageView.getItem(0) instanceof TextLabel)))
        this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
      if (this.pendingNote != null)
      {
        this.bookmarkStore.publishers[j] = this.pendingNote;
        this.pendingNote = null;
      }
      else
      {
        this.bookmarkStore.publishers[j] = "";
      }
      // The position format is pageStart, 'Y', scroll offset, e.g. "5120Y-340"; resumeReading,
      // showBookIndex and handleSelection parse it back.
      this.bookmarkStore.formats[j] = ("" + this.pageStart + "Y" + this.pageView.scrollOffset);
      this.bookmarkStore.markDirty();
    }
    BookmarkEditPage page;
    (page = new BookmarkEditPage(WinduMIDlet.instance.canvas.currentScreen(), "目录列表", 2, this.catalogTitles, this.catalogOffsets, this.catalogLengths)).dismiss();
    this.catalogTitles = null;
    this.catalogOffsets = null;
    this.catalogLengths = null;
  }

  /**
   * Builds index page i. It holds a title line, the intro with an optional cover, a start or
   * continue link, up to 50 catalog links with neighbour page links, and a hint. The first time a
   * book reaches this page, a bookmark record is created for it.
   */
  public final void showBookIndex(int i)
  {
    this.currentMode = 2;
    WinduMIDlet.instance.dirty = false;
    this.midlet.commandBar.postMessage(1, "", 1);
    this.midlet.commandBar.showMessage("");
    showStatusBar();
    addTextItem(this.bookDecoder.getFooter(), 16761899, 0, 0);
    showStatusBar();
    String str;
    int j;
    // An optional "\tp" marker in the intro carries the cover image key
    if ((j = (str = this.bookDecoder.getTitle()).indexOf("\tp")) > 0)
    {
      // The cover key is the text from 8 characters past the start of the marker.
      this.currentImageKey = str.substring(j + 8);
      addImageItem(Integer.parseInt(this.currentImageKey));
      str = str.substring(0, j);
    }
    addTextItem(str, 10092492, 1, 0);
    // Record fields in order: footer, name, intro cut to 25 characters, path, "0", a time-based
    // id, 1 and -1.
    if (this.bookmarkStore.indexOfFile(this.bookPath) < 0)
    {
      if (str.length() > 25)
        str = str.substring(0, 25);
      long now = System.currentTimeMillis();
      // Builds an id from the clock. Bits 32 to 46 of the millisecond time move to bits 16 to 30
      // and the low 16 bits stay, so the value fits a non-negative int.
      int recordId = (int)(((now & 0x7fff00000000L) >> 16) | (now & 0xffffL));
      EntryList fields = new EntryList();
      fields.add(new TypedValue(this.bookDecoder.getFooter(), (byte)0));
      fields.add(new TypedValue(this.bookDecoder.getName(), (byte)0));
      fields.add(new TypedValue(str, (byte)0));
      fields.add(new TypedValue(this.bookPath, (byte)0));
      fields.add(new TypedValue("0", (byte)0));
      fields.add(new TypedValue(new Integer(recordId), (byte)1));
      fields.add(new TypedValue(new Integer(1), (byte)1));
      fields.add(new TypedValue(new Integer(-1), (byte)1));
      this.bookmarkStore.addEntry(fields);
      this.bookmarkStore.markDirty();
    }
    showStatusBar();
    // Reads record 0, where resumeReading moved this book's record. A format without 'Y' counts as
    // scroll 0.
    int k = this.bookmarkStore.formats[0].indexOf("Y");
    String positionText;
    int scrollPos;
    if (k > 0)
    {
      positionText = this.bookmarkStore.formats[0].substring(0, k);
      scrollPos = Integer.parseInt(this.bookmarkStore.formats[0].substring(k + 1));
    }
    else
    {
      positionText = this.bookmarkStore.formats[0];
      scrollPos = 0;
    }
    int position;
    // Negative saved positions count as 0. Position 0 with scroll 0 gives the start link; anything
    // else gives the continue link carrying "startYscroll".
    if ((position = Integer.parseInt(positionText)) <= 0)
      position = 0;
    if ((position <= 0) && (scrollPos == 0))
      addLinkItem("开始阅读", "" + position);
    else
      addLinkItem("继续阅读", position + "Y" + scrollPos);
    showStatusBar();
    if (this.catalogEntries == null)
    {
      showMessage("目录：", 0);
      addLinkItem("第一章", "0");
    }
    else
    {
      // The catalog is listed 50 entries per page
      if ((i * 50 > this.catalogEntries.length) || (i < 0))
        i = 0;
      // An out-of-range page falls back to 0. With 120 entries there are 1 + 119 / 50 = 3 pages:
      // page 2 lists entries 100 to 119 with a link to page 1 (JUMP1) and none forward.
      int end;
      if ((end = (i + 1) * 50) > this.catalogEntries.length)
        end = this.catalogEntries.length;
      if (i > 0)
        addLinkItem("目录" + i, "JUMP" + (i - 1));
      if ((i + 1) * 50 < this.catalogEntries.length)
        addLinkItem("目录" + (i + 2), "JUMP" + (i + 1));
      addTextItem("【目录" + (i + 1) + "/" + (1 + (this.catalogEntries.length - 1) / 50) + "】:", 15649962, 1, 0);
      for (int m = i * 50; m < end; m++)
        addLinkItem(this.catalogEntries[m].label, "" + this.catalogEntries[m].id);
    }
    showStatusBar();
    // The hint depends on the static TextBook.encoding.
    if (TextBook.encoding == 4)
      addTextItem("提示：如果阅读时出现乱码或者文件打不开，请在电脑上用记事本打开该文件，选择“文件->另存为->编码( Unicode )”即可正常阅读。", 10092492, 1, 0);
    else
      addTextItem("提示：上下键翻行，左右键翻页。", 10092492, 1, 0);
    showStatusBar();
    refreshView();
    // Sets the soft keys for the index mode (2).
    onKey(this.screenId);
  }

  /**
   * When another screen is current, this only brings the reader up. Otherwise it forces a full
   * repaint, reposts progress and sets the soft keys again.
   */
  public final void dismiss()
  {
    if (WinduMIDlet.instance.canvas.currentScreenType != this.screenId)
    {
      WinduMIDlet.instance.canvas.showScreen(this);
      return;
    }
    this.selectionMode = true;
    this.midlet.setScreen(this.midlet.canvas);
    showProgress(this.pageEnd);
    onKey(this.screenId);
  }

  /**
   * Forwards menu commands to commandAction.
   */
  public final void onCommand(Command command, byte type)
  {
    commandAction(command, null);
  }

  /**
   * Dispatches by identity against UiResources.commands. Most setting changes share one pattern:
   * save the setting, take the first long text, measure with measureTextFrom how far down it sits,
   * set needsReposition and reload pageStart, so the view returns to the same line.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == UiResources.commands[67])
    {
      this.midlet.switchScreen((byte) -1);
    }
    else if (command == UiResources.commands[39])
    {
      // A bookmark is a duplicate when an entry matches both pageStart and the current scroll
      // offset.
      int k = -1;
      if (this.chapterList != null)
        for (int j = 0; j < this.chapterList.length; j++)
        {
          if ((this.chapterList[j].id != this.pageStart) || (this.chapterList[j].count != this.pageView.scrollOffset))
            continue;
          k = j;
          break;
        }
      if (k >= 0)
      {
        WinduMIDlet.showDialog(this, "/bypic/prompt.png", "提示", "书签已存在不能重复添加！", new String[][] { { "确定", "BNOK" } });
      }
      else
      {
        if (this.pageView != null)
        {
          this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
          this.pendingNoteOffset = this.pageView.scrollOffset;
        }
        if ((this.pendingNote != null) && (this.pendingNote.length() >= 1))
        {
          // The stored note is the text plus the page's percent range, e.g. "...|进度：(12~15)%". An
          // empty text queues nothing.
          this.pendingNote = (this.pendingNote + "|" + "进度：(" + this.pageStart * 100 / this.totalLength + "~" + this.pageEnd * 100 / this.totalLength + ")%");
          this.noteText = this.pendingNote;
          this.noteStart = this.pageStart;
          this.noteEnd = this.pendingNoteOffset;
          // noteEnd carries the scroll offset into task 6, which passes it to the decoder.
          this.pendingTask = 6;
          startWorker();
          this.pendingNote = null;
          this.pendingNoteOffset = 0;
        }
      }
      this.midlet.commandBar.hideNotify();
    }
    else if (command == UiResources.commands[40])
    {
      if (this.chapterList == null)
      {
        this.catalogTitles = null;
        this.catalogOffsets = null;
        this.catalogLengths = null;
      }
      else
      {
        this.catalogTitles = new String[this.chapterList.length];
        this.catalogOffsets = new int[this.chapterList.length];
        this.catalogLengths = new int[this.chapterList.length];
        for (int l = 0; l < this.chapterList.length; l++)
        {
          this.catalogTitles[l] = this.chapterList[l].label;
          this.catalogOffsets[l] = this.chapterList[l].id;
          this.catalogLengths[l] = this.chapterList[l].count;
        }
      }
      BookmarkEditPage page;
      (page = new BookmarkEditPage(WinduMIDlet.instance.canvas.currentScreen(), "书签列表", 1, this.catalogTitles, this.catalogOffsets, this.catalogLengths)).dismiss();
      this.catalogTitles = null;
      this.catalogOffsets = null;
      this.catalogLengths = null;
      this.midlet.commandBar.hideNotify();
    }
    else if (command == UiResources.commands[41])
    {
      showCatalog();
      this.midlet.commandBar.hideNotify();
    }
    else if (command == UiResources.commands[42])
    {
      TextLabel label;
      if (this.pageView != null)
      {
        (label = (TextLabel)this.pageView.getItem(0)).setSelecting(true);
        dismiss();
      }
      // Selection mode makes onKey offer commands 78 and 83.
      this.selectingRange = true;
      this.midlet.commandBar.postMessage(104, "上下左右键选择起始或结束位置，OK键开始选择。", 2);
      this.midlet.commandBar.onLeftSoftKey();
    }
    else if (command == UiResources.commands[43])
    {
      this.searchDialog = new SearchScreen(this, "全文搜索", 0);
      this.searchDialog.dismiss();
      this.midlet.commandBar.hideNotify();
    }
    else if (command == UiResources.commands[44])
    {
      this.searchDialog = new SearchScreen(this, "跳转进度", 1);
      this.searchDialog.dismiss();
      this.midlet.commandBar.hideNotify();
    }
    else
    {
      if (command == UiResources.commands[45])
      {
        // Previous page: a positive getStyle result is the step back, otherwise one chunk, clamped
        // at 0. With chunk 4096 and pageStart 3000 the read starts at 0. A pageStart of 0 or less
        // shows the first-page dialog instead.
        if (this.pageStart > 0)
        {
          int i;
          int j;
          if ((j = this.bookDecoder.getStyle(this.pageStart, false)) <= 0)
            i = this.pageStart - this.chunkSize;
          else
            i = this.pageStart - j;
          if (i < 0)
            i = 0;
          loadPageAt(i, true);
        }
        else
        {
          this.fastScroll = false;
          this.pageStart = 0;
          WinduMIDlet.showDialog(this, "/bypic/prompt.png", null, "已到第一页", new String[][] { { "返回", "BNCL" } });
        }
        return;
      }
      if (command == UiResources.commands[46])
      {
        this.midlet.commandBar.onLeftSoftKey();
        // Command 46 flips the shared flag, creating it on first use, and copies it to imageFlag
        // and the list's dragging state.
        if (this.midlet.fileBrowser == null)
          this.midlet.fileBrowser = new OptionFlag(false);
        this.midlet.fileBrowser.dismissed = (!this.midlet.fileBrowser.dismissed);
        this.imageFlag = this.midlet.fileBrowser.dismissed;
        if (this.midlet.fileBrowser.dismissed)
          this.midlet.commandBar.postMessage(104, "  按“上”键减小滚动速度，按“下”键加大滚动速度", 2);
        else
          this.midlet.commandBar.postMessage(104, "", 2);
        this.pageView.setDragging(this.midlet.fileBrowser.dismissed);
        return;
      }
      if (command == UiResources.commands[47])
      {
        // Next page reads from pageEnd until pageEnd reaches totalLength.
        if (this.pageEnd >= this.totalLength)
        {
          this.pageEnd = this.totalLength;
          WinduMIDlet.showDialog(this, "/bypic/prompt.png", null, "已到最后一页。", new String[][] { { "返回", "BNCL" } });
        }
        else
        {
          loadPageAt(this.pageEnd, false);
        }
        return;
      }
      if (command == UiResources.commands[48])
      {
        // Cycles the line gap 2, 6, 12, then back to 2; measureTextHeight adds it to every line
        // height.
        if (this.midlet.settings.scrollStep > 6)
          this.midlet.settings.scrollStep = 2;
        else if (this.midlet.settings.scrollStep < 6)
          this.midlet.settings.scrollStep = 6;
        else
          this.midlet.settings.scrollStep = 12;
        if (this.pageView != null)
          this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        this.midlet.saveSettings(this.midlet.settings);
        return;
      }
      if (command == UiResources.commands[49])
      {
        // Cycles within themes 0 to 2 or within 3 to 5. For example 5 gives (6 % 3) + 3 = 3.
        if (this.midlet.settings.themeIndex >= 3)
          this.midlet.settings.setTheme((this.midlet.settings.themeIndex + 1) % 3 + 3);
        else
          this.midlet.settings.setTheme((this.midlet.settings.themeIndex + 1) % 3);
        if (this.pageView != null)
          this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        this.midlet.saveSettings(this.midlet.settings);
        return;
      }
      if (command == UiResources.commands[50])
      {
        if (this.midlet.settings.startPage == 0)
          this.midlet.settings.startPage = 1;
        else
          this.midlet.settings.startPage = 0;
        this.midlet.saveSettings(this.midlet.settings);
        if (this.pageView != null)
          this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        return;
      }
      if (command == UiResources.commands[51])
      {
        // Switches between the two theme groups and keeps the position within the group, e.g. 1
        // becomes 4.
        if (this.midlet.settings.themeIndex >= 3)
          this.midlet.settings.setTheme(this.midlet.settings.themeIndex - 3);
        else
          this.midlet.settings.setTheme(this.midlet.settings.themeIndex + 3);
        if (this.pageView != null)
          this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        this.midlet.saveSettings(this.midlet.settings);
        return;
      }
      if (command == UiResources.commands[52])
      {
        // Toggles the bottom area and resizes the list to the new bottomY.
        this.midlet.toggleBottom();
        this.pageView.resize(this.midlet.screenWidth, this.midlet.bottomY);
        return;
      }
      if (command == UiResources.commands[53])
      {
        if (this.midlet.settings.sortMode == 0)
          this.midlet.settings.sortMode = 1;
        else
          this.midlet.settings.sortMode = 0;
        this.midlet.saveSettings(this.midlet.settings);
        if (this.pageView != null)
          this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        return;
      }
      if (command == UiResources.commands[54])
      {
        // Cycles Green, Red, pur. Night mode returns to Green, and any other name is kept.
        if (this.midlet.settings.colorSetFile.equals("colGreen.set"))
          this.midlet.settings.colorSetFile = "colRed.set";
        else if (this.midlet.settings.colorSetFile.equals("colRed.set"))
          this.midlet.settings.colorSetFile = "colpur.set";
        else if (this.midlet.settings.colorSetFile.equals("colpur.set"))
          this.midlet.settings.colorSetFile = "colGreen.set";
        else if (this.midlet.settings.colorSetFile.equals("colNight.set"))
          this.midlet.settings.colorSetFile = "colGreen.set";
        NoteScreen.reloadScreen();
        this.midlet.saveSettings(this.midlet.settings);
        if (this.pageView != null)
          this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        return;
      }
      if (command == UiResources.commands[55])
      {
        // The reminder timer runs with an 1800-second timeout and calls onTimeout on this reader.
        // Turning it off clears running and drops the timer.
        if (!this.reminderEnabled)
        {
          WinduMIDlet.showDialog(this, "/bypic/prompt.png", null, "开启半小时阅读提醒功能！", new String[][] { { "确定", "BNOK" } });
          this.reminderEnabled = true;
          this.lastActivityTime = System.currentTimeMillis();
          this.readingTimer = new IdleTimer();
          this.readingTimer.timeoutTarget = this;
          this.readingTimer.startTime = this.lastActivityTime;
          this.readingTimer.running = this.reminderEnabled;
          this.readingTimer.timeoutSeconds = 1800L;
          this.readingTimer.thread.start();
        }
        else
        {
          this.reminderEnabled = false;
          this.readingTimer.running = this.reminderEnabled;
          this.readingTimer = null;
          WinduMIDlet.showDialog(this, "/bypic/prompt.png", null, "关闭半小时阅读提醒功能！", new String[][] { { "确定", "BNOK" } });
        }
        this.midlet.commandBar.hideNotify();
        return;
      }
      if (command == UiResources.commands[56])
      {
        // Night mode toggles between colNight.set and colGreen.set, so leaving it does not restore
        // an earlier colour set.
        if (this.midlet.settings.colorSetFile.equals("colNight.set"))
        {
          this.midlet.settings.colorSetFile = "colGreen.set";
          WinduMIDlet.showDialog(this, "/bypic/prompt.png", null, "关闭夜间模式", new String[][] { { "确定", "BNOK" } });
        }
        else
        {
          this.midlet.settings.colorSetFile = "colNight.set";
          WinduMIDlet.showDialog(this, "/bypic/prompt.png", null, "开启夜间模式", new String[][] { { "确定", "BNOK" } });
        }
        this.midlet.saveSettings(this.midlet.settings);
        NoteScreen.reloadScreen();
        if (this.pageView != null)
          this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        this.midlet.commandBar.hideNotify();
        return;
      }
      // Leaves selection mode and reloads the page at the same line.
      if (command == UiResources.commands[78])
      {
        TextLabel label;
        if (this.pageView != null)
        {
          (label = (TextLabel)this.pageView.getItem(0)).setSelecting(false);
          this.pendingNote = label.getFirstLongText();
        }
        this.selectingRange = false;
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        return;
      }
      if (command == UiResources.commands[57])
      {
        // Commands 57, 58 and 59 store the picked palette colour, blended with the background, as
        // lastPage, bookmarkId and alpha; lastPage is the body text colour in showMessage.
        int k = ColorPicker.PALETTE[this.imageMenu.getIndex()];
        this.midlet.settings.lastPage = WinduMIDlet.dataStore.blendFromBackground(k);
        this.midlet.saveSettings(this.midlet.settings);
        if (this.pageView != null)
          this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        System.gc();
        return;
      }
      if (command == UiResources.commands[58])
      {
        int k = ColorPicker.PALETTE[this.imageMenu.getIndex()];
        this.midlet.settings.bookmarkId = WinduMIDlet.dataStore.blendFromBackground(k);
        this.midlet.saveSettings(this.midlet.settings);
        if (this.pageView != null)
          this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        System.gc();
        return;
      }
      if (command == UiResources.commands[59])
      {
        int k = ColorPicker.PALETTE[this.imageMenu.getIndex()];
        this.midlet.settings.alpha = WinduMIDlet.dataStore.blendFromBackground(k);
        this.midlet.saveSettings(this.midlet.settings);
        if (this.pageView != null)
          this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        System.gc();
        return;
      }
      if (command == UiResources.commands[83])
      {
        // The excerpt is the page label's selected text, cut to 1000 characters, after which a
        // menu offers commands 86 and 87.
        if ((this.pageView != null) && ((this.pageView.getItem(0) instanceof TextLabel)))
          this.excerptText = ((TextLabel)this.pageView.getItem(0)).getSelectedText();
        if (this.excerptText == null)
        {
          WinduMIDlet.showDialog(this, "/bypic/prompt.png", null, "书摘内容为空，请重新选择！", new String[][] { { "确定", "BNOK" } });
          return;
        }
        if (this.excerptText.length() > 1000)
        {
          WinduMIDlet.showDialog(this, "/bypic/prompt.png", null, "书摘内容超过1000字，将截取前1000字作为书摘内容！", new String[][] { { "确定", "BNOK" } });
          this.excerptText = this.excerptText.substring(0, 1000);
        }
        // Any earlier excerpt menu has its items cleared before a new one replaces it.
        if (this.readerSettings == null)
        {
          this.readerSettings = new CommandMenu(new int[] { 86, 87 }, 2);
        }
        else
        {
          this.readerSettings.clearItems();
          this.readerSettings = new CommandMenu(new int[] { 86, 87 }, 2);
        }
        WinduMIDlet.instance.commandBar.setMenu(this.readerSettings);
        WinduMIDlet.instance.commandBar.startRunning();
        return;
      }
      if (command == UiResources.commands[86])
      {
        // Command 86 copies the excerpt to the status text; the dialog's view button is bound to
        // command 30, which opens the main menu.
        this.midlet.setStatusText(this.excerptText);
        WinduMIDlet.showDialog(this, "/bypic/prompt.png", "提示", "导入成功！点击“查看”按钮可跳转到剪贴板。", new String[][] { { "查看", "BNOK" }, { "返回", "BNCL" } }, UiResources.commands[30]);
        TextLabel label;
        if (this.pageView != null)
        {
          (label = (TextLabel)this.pageView.getItem(0)).setSelecting(false);
          this.pendingNote = label.getFirstLongText();
        }
        this.selectingRange = false;
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        return;
      }
      if (command == UiResources.commands[87])
      {
        this.midlet.commandBar.onLeftSoftKey();
        TextLabel label;
        if (this.pageView != null)
        {
          (label = (TextLabel)this.pageView.getItem(0)).setSelecting(false);
          this.pendingNote = label.getFirstLongText();
        }
        this.selectingRange = false;
        this.pendingNoteOffset = measureTextFrom(this.pageStart, 0, this.pendingNote);
        this.needsReposition = true;
        loadPageAt(this.pageStart, false);
        // Command 87 passes the excerpt with the book's footer and name to the midlet after the
        // reload is queued.
        this.midlet.showMessage(this.excerptText, this.bookDecoder.getFooter(), this.bookDecoder.getName());
        return;
      }
      if (command == UiResources.commands[30])
      {
        this.midlet.commandBar.onLeftSoftKey();
        WinduMIDlet.instance.showMainMenu();
      }
    }
  }

  /**
   * Skips painting and returns false while a load is pending.
   */
  public final boolean handlePaint(TranslatedGraphics g)
  {
    if (this.busy)
      return false;
    this.midlet.commandBar.paintBackground(g);
    this.pageView.paintItem(g, 150, true);
    return true;
  }

  /**
   * Ignores calls for other screens. It sets soft keys 67/68 on the index page, 78/83 while
   * selecting and 67/65 while reading, and sets nothing while busy.
   */
  public final void onKey(byte screenType)
  {
    if (screenType != this.midlet.canvas.currentScreenType)
      return;
    this.midlet.commandBar.clearIfCurrent(this);
    if (this.busy)
      return;
    if ((this.currentMode == 0) || (this.currentMode == 2))
      this.midlet.commandBar.setSoftKeyActions(67, 68, this);
    else if (this.selectingRange)
      this.midlet.commandBar.setSoftKeyActions(78, 83, this);
    else
      this.midlet.commandBar.setSoftKeyActions(67, 65, this);
    this.midlet.commandBar.setMenu(this.commandMenu);
  }

  /**
   * Starts one task-5 worker per image item. Each worker runs loadImages over all items, and later
   * ones skip items whose content is already set.
   */
  private void maybeRefreshImages(boolean force)
  {
    if ((this.midlet.settings.autoSave) || (force))
    {
      ListItem[] entries = this.pageView.entries;
      for (int i = 0; i < entries.length; i++)
      {
        if (!(entries[i] instanceof ImageItem))
          continue;
        this.pendingTask = 5;
        startWorker();
      }
    }
  }

  /**
   * Fills each image item that has no content from the decoder's bytes for its id and passes the
   * cover's bytes to the bookmark store, then lays the list out again. An error ends the loop and
   * is printed.
   */
  private void loadImages()
  {
    try
    {
      ListItem[] entries = this.pageView.entries;
      for (int j = 0; j < entries.length; j++)
      {
        if (!(entries[j] instanceof ImageItem))
          continue;
        ImageItem item = (ImageItem)entries[j];
        int i = Integer.parseInt(item.getName());
        if (item.getContent() == null)
        {
          item.setPlaceholder("载入中");
          byte[] bytes = this.bookDecoder.getPageBytes(i);
          item.load(bytes, "image/jpeg");
          item.refreshSize();
          if ((this.currentImageKey.length() > 0) && (i == Integer.parseInt(this.currentImageKey)))
            this.bookmarkStore.setPendingCover(bytes);
        }
      }
      this.pageView.layout();
      return;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Lets the decoder refresh, then drops the book with its catalog and bookmark columns and asks
   * for garbage collection.
   */
  private void releaseBook()
  {
    if (this.bookDecoder != null)
      this.bookDecoder.refresh();
    this.bookDecoder = null;
    this.catalogEntries = null;
    this.chapterList = null;
    System.gc();
  }

  /**
   * The left soft key goes to the command bar. While reading, the right soft key opens the right
   * menu; on the index page it is sent to the list as FIRE, first to hasItem, the press path, then
   * to isEnabled, the release path. Other keys go to hasItem.
   */
  public final boolean onFirePressed(int keyCode)
  {
    if (keyCode == WinduMIDlet.instance.leftSoftKey)
    {
      this.midlet.commandBar.onLeftSoftKey();
      return true;
    }
    if (keyCode == WinduMIDlet.instance.rightSoftKey)
    {
      // In index modes the right soft key is passed to the list as the FIRE game action (8).
      if ((this.currentMode != 0) && (this.currentMode != 2))
      {
        this.midlet.commandBar.onRightSoftKey();
      }
      else
      {
        this.pageView.hasItem(WinduMIDlet.instance.canvas.getKeyCode(Canvas.FIRE));
        this.pageView.isEnabled(WinduMIDlet.instance.canvas.getKeyCode(Canvas.FIRE));
      }
      return true;
    }
    return this.pageView.hasItem(keyCode);
  }

  public final boolean onFireReleased(int keyCode)
  {
    if ((keyCode == WinduMIDlet.instance.leftSoftKey) || (keyCode == WinduMIDlet.instance.rightSoftKey))
      return true;
    // True when the list did not consume the release.
    boolean bool1 = !this.pageView.isEnabled(keyCode);
    // While reading, an unconsumed UP or LEFT becomes key 7 (previous page, with fastScroll set),
    // and an unconsumed RIGHT or DOWN becomes key 9 (next page).
    if (this.currentMode == 1)
      switch (this.midlet.canvas.getGameAction(keyCode))
      {
      case 1:
      case 2:
        if (bool1)
        {
          this.fastScroll = true;
          keyCode = 55;
        }
        break;
      case 5:
      case 6:
        if (bool1)
          keyCode = 57;
        break;
      default:
        break;
      }
    // MIDP number key codes: 48 is '0' for the bottom area, 49 is '1' to force image loads, 55 is
    // '7' for the previous page and 57 is '9' for the next page.
    switch (keyCode)
    {
    case 48:
      commandAction(UiResources.commands[52], null);
      break;
    case 49:
      maybeRefreshImages(true);
      break;
    case 55:
      if ((!this.busy) && (this.currentMode == 1))
        commandAction(UiResources.commands[45], null);
      break;
    case 57:
      if ((!this.busy) && (this.currentMode == 1))
        commandAction(UiResources.commands[47], null);
      break;
    default:
      break;
    }
    this.midlet.canvas.repaintNow();
    return true;
  }

  /**
   * Paints the list through a reused copy of g; a pending selectionMode forces one full paint.
   */
  public final void paint(TranslatedGraphics g, int frame, boolean full)
  {
    if (this.dirtyRegion == null)
      this.dirtyRegion = new TranslatedGraphics(g);
    else
      this.dirtyRegion.copyFrom(g);
    if (this.selectionMode)
    {
      full = this.selectionMode;
      this.selectionMode = false;
    }
    this.dirtyRegion.translate(0, 0);
    this.pageView.paintItem(this.dirtyRegion, frame, full);
  }

  /**
   * Tears down the open book: drops the decoder and bookmark store, clears the command 46 flag and
   * stops the reminder. bookmarkStore is null afterwards.
   */
  public final void show()
  {
    this.midlet.commandBar.postMessage(1, "", 1);
    releaseBook();
    this.bookmarkStore.release();
    this.bookmarkStore = null;
    this.midlet.mediaPlayer = null;
    WinduMIDlet.instance.dirty = false;
    if (this.midlet.fileBrowser != null)
    {
      this.midlet.commandBar.postMessage(104, "", 2);
      this.midlet.fileBrowser.dismissed = false;
      this.pageView.setDragging(this.midlet.fileBrowser.dismissed);
    }
    if (this.readingTimer != null)
    {
      this.reminderEnabled = false;
      this.readingTimer.running = this.reminderEnabled;
      this.readingTimer = null;
    }
  }

  public final void hide()
  {
  }

  /**
   * Saves the reading spot and the bookmark list when leaving, after clearing the command 46 flag
   * and the reminder. The decoder's selection is cleared only when no load is running.
   */
  public final void release()
  {
    WinduMIDlet.instance.dirty = false;
    if (this.midlet.fileBrowser != null)
    {
      this.midlet.commandBar.postMessage(104, "", 2);
      this.midlet.fileBrowser.dismissed = false;
      this.pageView.setDragging(this.midlet.fileBrowser.dismissed);
    }
    if (this.readingTimer != null)
    {
      this.reminderEnabled = false;
      this.readingTimer.running = this.reminderEnabled;
      this.readingTimer = null;
    }
    if (!this.busy)
      this.bookDecoder.clearSelection();
    int i;
    if ((i = this.bookmarkStore.indexOfFile(this.bookPath)) >= 0)
    {
      if ((this.pageView != null) && ((this.pageView.getItem(0) instanceof TextLabel)))
        this.pendingNote = ((TextLabel)this.pageView.getItem(0)).getFirstLongText();
      if (this.pendingNote != null)
      {
        this.bookmarkStore.publishers[i] = this.pendingNote;
        this.pendingNote = null;
      }
      else
      {
        this.bookmarkStore.publishers[i] = "";
      }
      this.bookmarkStore.formats[i] = ("" + this.pageStart + "Y" + this.pageView.scrollOffset);
      this.bookmarkStore.markDirty();
    }
    BookmarkStore.acquire(this).saveList();
    this.midlet.commandBar.postMessage(1, "", 1);
    System.gc();
  }

  public final byte getKind()
  {
    return this.screenId;
  }

  /**
   * Title of bookmark record 0.
   */
  public final String getTitle()
  {
    return this.bookmarkStore.titles[0];
  }

  public final String[] getOptions()
  {
    return null;
  }

  public final String formatValue(boolean selected, String value)
  {
    return "";
  }

  /**
   * Passes the key to the list, repaints and reports the key as not consumed.
   */
  public final boolean handleKey(int i)
  {
    this.pageView.isSelected(i);
    this.midlet.canvas.repaintNow();
    return false;
  }

  public final void setSize(int width, int height)
  {
  }

  public final boolean setEnabled(boolean enabled)
  {
    return true;
  }

  public final void reset()
  {
  }

  /**
   * Handles links from addLinkItem when the item's index is 3. "5120Y-340" loads 5120 and then
   * scrolls to -340, "JUMP2" shows the index page with i = 2, and "0" loads offset 0.
   */
  public final void handleSelection(ListItem item)
  {
    if ((item instanceof MenuItem)) {
      MenuItem menuItem;
      if (item.getIndex() == 3)
      {
        String str;
        int i;
        if ((str = (menuItem = (MenuItem)item).description).indexOf("JUMP") >= 0)
          showBookIndex(Integer.parseInt(str.substring(4)));
        else if ((i = str.indexOf("Y")) >= 0)
        {
          this.pendingNoteOffset = Integer.parseInt(str.substring(i + 1));
          this.needsReposition = true;
          loadPageAt(Integer.parseInt(str.substring(0, i)), false);
        }
        else
        {
          loadPageAt(Integer.parseInt(str), false);
        }
      }
    }
  }

  /**
   * Drops the command 46 flag object and resizes the list to the current screen.
   */
  public final void setActive(boolean active)
  {
    this.midlet.fileBrowser = null;
    this.pageView.resize(this.midlet.screenWidth, this.midlet.bottomY);
  }

  /** The forward read length n from start, cut at a chapter start between start + 100 and start + n. */
  private int cutAtChapter(int start, int n)
  {
    // The lower bound of start + 100 keeps a chapter start right after start from cutting the page
    // short. With start 0 and n 4096, an entry at 2500 gives 2500 and an entry at 50 is passed
    // over. The first match in array order wins.
    int lower = start + 100;
    int upper = start + n;
    for (int i1 = 0; (this.catalogEntries != null) && (i1 < this.catalogEntries.length); i1++)
    {
      if ((lower < this.catalogEntries[i1].id) && (this.catalogEntries[i1].id < upper))
        return this.catalogEntries[i1].id - start;
    }
    return n;
  }

  /**
   * Builds page text the way the forward path of run does: the same length rule and chapter
   * snapping, the "\tp" marker blanked and the cut after the last newline. It is used to measure
   * where saved text sits and to search the book page by page.
   */
  public final String extractPageText(int start)
  {
    int k = this.chunkSize;
    int j;
    if ((j = this.bookDecoder.getStyle(start, true)) < 0)
    {
      j = k;
      if (start + k > this.totalLength)
        j = this.totalLength - start;
      j = cutAtChapter(start, j);
    }
    TextBuffer2 buffer;
    int l = (buffer = this.bookDecoder.getItemAt(start, j)).chars.length;
    if ((buffer.chars[(l - 1)] == 'p') && (buffer.chars[(l - 2)] == '\t'))
    {
      buffer.chars[(l - 1)] = ' ';
      buffer.chars[(l - 2)] = ' ';
    }
    int m;
    for (m = l - 1; m >= 0; m--)
    {
      if (buffer.chars[m] == '\n')
      {
        m++;
        break;
      }
    }
    // With no newline the loop ends at -1 and the whole read is kept.
    if (m > 0)
      l = m;
    return new String(buffer.chars, 0, l);
  }

  /**
   * Walks characters 0 to endIndex inclusive and adds one line height at each newline and each
   * wrap, so the result covers the lines finished by that point. Line height is the font height
   * plus scrollStep. An endIndex of -1 runs no steps and gives 0.
   */
  public static int measureTextHeight(String s, int width, int endIndex)
  {
    int maxWidth = width;
    int endLen = endIndex;
    Font font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
    int baseHeight = font.getHeight() + WinduMIDlet.instance.settings.scrollStep;
    int lineSpacing = baseHeight;
    int totalHeight = 0;
    int currentWidth = 0;
    int fontCharWidth = font.charWidth('一');
    int charWidth = fontCharWidth;
    char[] text = s.toCharArray();
    int i;

    for (i = 0; i <= endLen; i++)
    {
      if ((text[i] == '\n') && (currentWidth <= maxWidth))
      {
        totalHeight += lineSpacing;
        currentWidth = 0;
      }
      else
      {
        // CJK unified ideographs 19968 to 40879 (U+4E00 to U+9FAF) all use the width of '一'.
        if ((text[i] >= 19968) && (text[i] <= 40879))
        {
          currentWidth += charWidth;
        }
        else if (text[i] == '#')
        {
          // "#" followed by a three-digit icon number takes a 22 pixel cell
          int iconId;
          try
          {
            iconId = Integer.parseInt(new String(text, i + 1, 3));
          }
          catch (Exception e)
          {
            iconId = -1;
          }
          // Icon numbers 0 to 120 take the 22-pixel cell and raise the current line's height to at
          // least 22, and i += 3 steps over the digits. Any other '#' is measured as a normal
          // character.
          if ((iconId >= 0) && (iconId < 121))
          {
            currentWidth += 22;
            if (currentWidth > maxWidth)
            {
              totalHeight += lineSpacing;
              lineSpacing = baseHeight;
              currentWidth = 22;
            }
            if (lineSpacing < 22)
              lineSpacing = 22;
            i += 3;
          }
          else
          {
            currentWidth += font.charWidth(text[i]);
          }
        }
        else
        {
          currentWidth += font.charWidth(text[i]);
        }
        // On overflow the line is closed and i steps back, so the character that did not fit is
        // measured again at the start of the next line. At width 100 with 16-pixel characters, six
        // fit (96) and the seventh makes 112 and moves down.
        if (currentWidth > maxWidth)
        {
          totalHeight += lineSpacing;
          lineSpacing = baseHeight;
          currentWidth = 0;
          i--;
        }
      }
    }

    // Negated to match the list's scroll offsets: with a 22-pixel line height, text starting on
    // the third line gives -44.
    return -totalHeight;
  }

  /**
   * Finds searchText in the page text read from start and returns the negative height down to
   * it. When searchText is null the index stays 0, and when it is not found indexOf gives -1, so
   * the result is then usually 0.
   */
  public final int measureTextFrom(int start, int endIndex, String searchText)
  {
    String str = extractPageText(start);
    if (searchText != null)
      endIndex = str.indexOf(searchText);
    // Wraps at the screen width minus 6.
    endIndex = measureTextHeight(str, WinduMIDlet.instance.screenWidth - 6, endIndex);
    return endIndex;
  }
}
