/*
 * Lays out ListItem children in rows, scrolls them vertically, moves a focus highlight between
 * them by key, and paints the visible ones plus a SlideBar. Items arrive in groups through
 * layoutGroup, which appends them to builder lists with a centre-line y per item and an alignment
 * per group. finishLayout then freezes them into the entries, xPositions and yPositions arrays and
 * picks the selectable range, while layout can rebuild positions from the stored group table. Key
 * handling is split in three: isSelected on press sets a scroll direction, hasItem records the
 * pending key, and isEnabled on release navigates only for that same key. paintItem draws each
 * frame and also advances the scroll animation described by direction, velocity and acceleration.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Scrollable list item container with layout, selection, and scroll bar.
 */
public final class ScrollList implements ListItem {
   /** Whether this list is currently focused (receives key input). */
   private boolean focused = false;
   
   /** Whether the item contents need full repaint. */
   private boolean dirty = true;
   
   /** Width of this list in pixels. */
   public int width;
   
   /** Height of this list in pixels. */
   private int height;
   
   /** Total content height after layout (may exceed visible height). */
   private int contentHeight;
   
   /** Currently selected item index. -1 = no selection. */
   public int selected = -1;
   
   /** First index that is selectable. */
   private int firstSelectable = 0;
   
   /** Last index that is selectable. */
   private int lastSelectable = 0;
   
   /** Current vertical scroll offset in pixels (0 = top). */
   public int scrollOffset;
   
   /** Whether the list is in momentum scroll mode. */
   public boolean flinging = false;
   
   /** Change of the scroll velocity per frame. */
   private int acceleration = 3;
   
   /** Current scroll velocity in pixels per frame. */
   private int velocity = 3;
   /**
    * Scroll state for paintItem's animation: 0 is idle, ±1 a key or drag scroll, ±2 a page request
    * set by clampScroll, ±3 the fling that a ±2 frame turns into; positive values move content up
    * (scrollOffset decreases).
    */
   private int direction;
   
   /** Scroll mode: 0=item-by-item, 1=page, 2=row-by-row. */
   public int mode;
   
   /**
    * True while setDragging(true) is in force; it makes UP/DOWN change velocity instead of moving
    * the selection and keeps paintItem auto-scrolling.
    */
   private boolean dragging;
   /**
    * Direction a drag scroll resumes with in setDragging; cleared to 0 whenever scrolling ends.
    */
   private int lastDirection = 1;
   /**
    * Reusable graphics wrapper, created on the first paint and refreshed from the target each
    * frame with copyFrom.
    */
   private TranslatedGraphics graphics;
   
   /** Key code of the last pressed key; 252645135 means none. */
   private int pendingKey = 252645135;
   /**
    * Present only while content is more than 2 px taller than the list; kept in step by calling
    * start with the positive form of scrollOffset.
    */
   private SlideBar scrollBar;
   /**
    * Told through handleSelection whenever setFocused changes the focus state.
    */
   public ItemListener listener;
   /**
    * Builder list filled by layoutGroup; finishLayout and layout copy it into entries and then set
    * it to null, which marks the layout as frozen.
    */
   public Vector items;
   /**
    * Frozen items in layout order; entries, xPositions and yPositions share indexes, and rows run
    * top to bottom.
    */
   public ListItem[] entries;
   /**
    * One row per item appended by layoutGroup: [0] is the 1-based group number, [1] the alignment;
    * allocated with 400 rows, so at most 400 items can be appended between resets of rowCount.
    */
   private int[][] itemGroups;
   /**
    * Number of groups added since the last freeze and the id given to the newest group, so ids
    * ascend in table order, which getGroup relies on.
    */
   private int groupCount;
   /**
    * Count of items written to itemGroups, i.e. the next free table row, not a count of visual
    * rows.
    */
   private int rowCount;
   /**
    * Left edge of each appended item, in the same order as items.
    */
   private IntList itemX;
   /**
    * Frozen left edges, taken from itemX.
    */
   private int[] xPositions;
   /**
    * Vertical centre line of each appended item; all items of one visual row get the same value,
    * which navigation uses to detect a row change.
    */
   private IntList itemY;
   /**
    * Frozen centre lines; an item spans yPositions[i] plus or minus half its height, shifted by
    * scrollOffset when drawn.
    */
   private int[] yPositions;
   /**
    * Running layout height: each row adds half its height before placing items on that centre
    * line, then the other half plus lineSpacing.
    */
   private int yCursor;
   /**
    * Pixels moved per key scroll: theme font height plus the configured extra; finishLayout
    * recomputes it so a theme change takes effect.
    */
   int scrollStep = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex].getHeight() + WinduMIDlet.instance.settings.scrollStep;
   /**
    * Drag speed kept between drags, between 1 and 5 when set by UP/DOWN, restored when a drag
    * restarts or its velocity stalls.
    */
   private int savedVelocity = 3;
   /**
    * Pixels covered by the current fling, compared with maxTravel in paintItem to end the fling
    * after about one page.
    */
   private int travelled = 0;
   
   /**
    * x of the first item in each left-aligned row.
    */
   int imageLeftPadding = 3;
   /**
    * Space kept between a right-aligned row and the right edge.
    */
   private int imageMargin = 8;
   /**
    * Horizontal space between items in left- and right-aligned rows; it is also part of the fit
    * test for every alignment.
    */
   public int itemGap = 8;
   /**
    * Extra vertical space after each row; when nonzero, contentHeight also gets 8 px below the
    * last row.
    */
   public int lineSpacing = 2;
   /**
    * Background fill colour; -1 means use the midlet's background colour.
    */
   public int color = -1;

   /**
    * Only prepares empty builders and a zero yCursor so layoutGroup can append at once; width must
    * be set through setSize before groups are added, because row fitting reads it.
    */
   public ScrollList(Host parent, String name) {
      super();
      this.yCursor = 0;
      this.items = new Vector();
      this.itemX = new IntList();
      this.itemY = new IntList();
   }

   /**
    * Adds a group of items and computes their positions.
    * align: 0 = centred, 1 = left, 2 = right.
    */
   public final void layoutGroup(ListItem[] group, int align) {
      // A null or empty group adds nothing, not even a group id.
      if(group != null && group.length > 0) {
         int rowWidth = 0;
         int rowHeight = 0;
         int count = group.length;
         int x = 0;
         int rowItems = 0;
         int rowStart = 0;
         // The table is allocated once on first use and reused by later layouts.
         if(this.itemGroups == null) {
            this.itemGroups = new int[400][3];
         }

         ++this.groupCount;
         // A null builder means the previous layout was frozen, so new content starts at the top
         // with the first item selected.
         if(this.items == null) {
            this.items = new Vector();
            this.yCursor = 0;
            this.selected = 0;
         }

         if(this.itemX == null) {
            this.itemX = new IntList();
         }

         if(this.itemY == null) {
            this.itemY = new IntList();
         }

         // Every item is recorded before positioning, so table rows match item order even for
         // items that wrap to later visual rows.
         for(int i = 0; i < count; ++i) {
            this.items.addElement(group[i]);
            this.itemGroups[this.rowCount][0] = this.groupCount;
            this.itemGroups[this.rowCount][1] = align;
            ++this.rowCount;
         }

         // Each alignment follows one pattern: widths are summed until an item would not fit with
         // (n+1) gaps, the fitted items are placed as a row, and the loop revisits the overflowing
         // item to start the next row. rowHeight is not reset between rows, so it holds the
         // tallest height seen so far in the group.
         switch(align) {
         case 0:
            for(int i = 0; i < count; ++i) {
               rowWidth += group[i].getWidth2();
               ++rowItems;
               // A lone item forms its own row and is never wrapped.
               if(count == 1) {
                  rowHeight = group[i].getHeight2();
                  this.yCursor += rowHeight / 2;
                  x = (this.width - rowWidth) / 2;
                  this.itemX.add(x);
                  this.itemY.add(this.yCursor);
               } else {
                  // Fit test: widths so far plus one itemGap per space including both ends; e.g.
                  // width 240, gap 8 and four 60 px items: 180+32 fits, 240+40 does not.
                  if(rowWidth + (rowItems + 1) * this.itemGap > this.width) {
                     // Row is full: place the items before this one and start a new row with it.
                     int usedWidth = rowWidth - group[i].getWidth2();

                     for(int k = rowStart; k < i; ++k) {
                        if(rowHeight < group[k].getHeight2()) {
                           rowHeight = group[k].getHeight2();
                        }
                     }

                     // Move down to this row's centre line before placing its items.
                     this.yCursor += rowHeight / 2;

                     for(int k = rowStart; k < i; ++k) {
                        if(k == rowStart) {
                           // Centred rows share the free width equally over rowItems slots, which
                           // also counts the overflowing item, giving n+1 equal spaces for n
                           // items; in the example above (240-180)/4 = 15 gives x = 15, 90 and
                           // 165.
                           x = (this.width - usedWidth) / rowItems;
                        } else {
                           x += (this.width - usedWidth) / rowItems + group[k - 1].getWidth2();
                        }

                        this.itemX.add(x);
                        this.itemY.add(this.yCursor);
                     }

                     // Move past the row's lower half and the line spacing.
                     this.yCursor += rowHeight / 2 + this.lineSpacing;
                     rowStart = i;
                     rowWidth = 0;
                     rowItems = 0;
                     // Step back so the item that did not fit is measured again as the first item
                     // of the new row.
                     --i;
                     continue;
                  }

                  // Not the last item and still fitting: keep accumulating.
                  if(i != count - 1) {
                     continue;
                  }

                  // The extra slot gives n items n+1 equal spaces; e.g. items of 50 and 70 px in
                  // 240 px get (240-120)/3 = 40, so x = 40 and 130.
                  ++rowItems;

                  for(int k = rowStart; k < count; ++k) {
                     if(rowHeight < group[k].getHeight2()) {
                        rowHeight = group[k].getHeight2();
                     }
                  }

                  this.yCursor += rowHeight / 2;

                  for(int k = rowStart; k < count; ++k) {
                     if(k == rowStart) {
                        x = (this.width - rowWidth) / rowItems;
                     } else {
                        x += (this.width - rowWidth) / rowItems + group[k - 1].getWidth2();
                     }

                     this.itemX.add(x);
                     this.itemY.add(this.yCursor);
                  }
               }

               // Closes the row placed for a single item or for the last item; the overflow path
               // skips this through continue.
               this.yCursor += rowHeight / 2 + this.lineSpacing;
            }
            break;
         case 1:
            for(int i = 0; i < count; ++i) {
               rowWidth += group[i].getWidth2();
               ++rowItems;
               if(count == 1) {
                  rowHeight = group[i].getHeight2();
                  this.yCursor += rowHeight / 2;
                  // Left-aligned rows start at imageLeftPadding and are packed with itemGap
                  // between items.
                  x = this.imageLeftPadding;
                  this.itemX.add(x);
                  this.itemY.add(this.yCursor);
               } else {
                  if(rowWidth + (rowItems + 1) * this.itemGap > this.width) {
                     for(int k = rowStart; k < i; ++k) {
                        if(rowHeight < group[k].getHeight2()) {
                           rowHeight = group[k].getHeight2();
                        }
                     }

                     this.yCursor += rowHeight / 2;

                     for(int k = rowStart; k < i; ++k) {
                        if(k == rowStart) {
                           x = this.imageLeftPadding;
                        } else {
                           x += this.itemGap + group[k - 1].getWidth2();
                        }

                        this.itemX.add(x);
                        this.itemY.add(this.yCursor);
                     }

                     this.yCursor += rowHeight / 2 + this.lineSpacing;
                     rowStart = i;
                     rowWidth = 0;
                     rowItems = 0;
                     --i;
                     continue;
                  }

                  if(i != count - 1) {
                     continue;
                  }

                  ++rowItems;

                  for(int k = rowStart; k < count; ++k) {
                     if(rowHeight < group[k].getHeight2()) {
                        rowHeight = group[k].getHeight2();
                     }
                  }

                  this.yCursor += rowHeight / 2;

                  for(int k = rowStart; k < count; ++k) {
                     if(k == rowStart) {
                        x = this.imageLeftPadding;
                     } else {
                        x += this.itemGap + group[k - 1].getWidth2();
                     }

                     this.itemX.add(x);
                     this.itemY.add(this.yCursor);
                  }
               }

               this.yCursor += rowHeight / 2 + this.lineSpacing;
            }
            break;
         case 2:
            for(int i = 0; i < count; ++i) {
               rowWidth += group[i].getWidth2();
               ++rowItems;
               if(count == 1) {
                  rowHeight = group[i].getHeight2();
                  this.yCursor += rowHeight / 2;
                  // A single right-aligned item ends imageMargin from the right edge.
                  x = this.width - rowWidth - this.imageMargin;
                  this.itemX.add(x);
                  this.itemY.add(this.yCursor);
               } else {
                  if(rowWidth + (rowItems + 1) * this.itemGap > this.width) {
                     int usedWidth = rowWidth - group[i].getWidth2();

                     for(int k = rowStart; k < i; ++k) {
                        if(rowHeight < group[k].getHeight2()) {
                           rowHeight = group[k].getHeight2();
                        }
                     }

                     this.yCursor += rowHeight / 2;

                     for(int k = rowStart; k < i; ++k) {
                        if(k == rowStart) {
                           // rowItems counts the placed items plus the overflowing one, so
                           // rowItems-2 is the number of gaps between placed items and the row
                           // ends exactly imageMargin from the right.
                           x = this.width - usedWidth - this.imageMargin - this.itemGap * (rowItems - 2);
                        } else {
                           x += this.itemGap + group[k - 1].getWidth2();
                        }

                        this.itemX.add(x);
                        this.itemY.add(this.yCursor);
                     }

                     this.yCursor += rowHeight / 2 + this.lineSpacing;
                     rowStart = i;
                     rowWidth = 0;
                     rowItems = 0;
                     --i;
                     continue;
                  }

                  if(i != count - 1) {
                     continue;
                  }

                  ++rowItems;

                  for(int k = rowStart; k < count; ++k) {
                     if(rowHeight < group[k].getHeight2()) {
                        rowHeight = group[k].getHeight2();
                     }
                  }

                  this.yCursor += rowHeight / 2;

                  for(int k = rowStart; k < count; ++k) {
                     if(k == rowStart) {
                        // Same rule for the last row: items of 50 and 70 px in 240 px with margin
                        // and gap 8 give rowItems 3, x = 240-120-8-8 = 104 and then 162, ending at
                        // 232.
                        x = this.width - rowWidth - this.imageMargin - this.itemGap * (rowItems - 2);
                     } else {
                        x += this.itemGap + group[k - 1].getWidth2();
                     }

                     this.itemX.add(x);
                     this.itemY.add(this.yCursor);
                  }
               }

               this.yCursor += rowHeight / 2 + this.lineSpacing;
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Rebuilds positions for the current entries from the stored group table, e.g. after a width
    * change. It runs only when all builders are null, i.e. after a freeze, needs entries to be
    * set, and keeps the current selection and selectable range.
    */
   public final void layout() {
      if(this.items == null && this.itemX == null && this.itemY == null) {
         this.items = new Vector();
         this.itemX = new IntList();
         this.itemY = new IntList();
         this.yCursor = 0;
         int index = 0;
         boolean done = false;

         while(!done) {
            ListItem[] group;
            // Groups are taken in order; index jumps by the group's size because a group's items
            // are consecutive.
            if((group = this.getGroup(index)) == null) {
               done = true;
            } else {
               // The alignment stored for the group's first item applies to the whole group.
               int align = this.itemGroups[index][1];
               this.layoutGroup(group, align);
               index += group.length;
            }
         }

         if(this.items != null && this.items.size() > 0) {
            if(this.lineSpacing != 0) {
               // 8 px of bottom space is added when rows have spacing.
               this.contentHeight = this.yCursor + 8;
            } else {
               this.contentHeight = this.yCursor;
            }

            // A scroll bar is configured only when a fixed height is more than 2 px below
            // contentHeight; a height of 0 or less is replaced by contentHeight.
            if(this.height <= 0 || this.contentHeight - 2 <= this.height) {
               if(this.height <= 0) {
                  this.height = this.contentHeight;
               }
            } else {
               this.updateScrollBar(this.contentHeight);
            }

            int size = this.items.size();
            this.entries = new ListItem[size];
            this.xPositions = new int[size];
            this.yPositions = new int[size];

            for(int i = 0; i < size; ++i) {
               this.entries[i] = (ListItem)this.items.elementAt(i);
            }

            // These replace the arrays allocated above; their lengths come from the builders.
            this.xPositions = this.itemX.toArray();
            this.yPositions = this.itemY.toArray();
            // Counters reset and builders dropped so the next layoutGroup starts a fresh table and
            // fresh content.
            this.groupCount = 0;
            this.rowCount = 0;
            this.items = null;
            this.itemX = null;
            this.itemY = null;
         }

      }
   }

   /**
    * Collects the text of on-screen entries: MenuItem labels one per line and TextLabel text. Mode
    * 1 ignores visibility and takes each TextLabel's full text; otherwise a TextLabel adds
    * getLineText for its on-screen top and the list height. Returns an empty string with no
    * entries.
    */
   public final String getVisibleText(int mode) {
      String text = "";
      if(this.entries != null && this.entries.length > 0) {
         Vector visible = new Vector();

         for(int i = 0; i < this.entries.length; ++i) {
            // Screen top and bottom of the entry, computed as in paintItem.
            int top = this.yPositions[i] - this.entries[i].getHeight2() / 2 + this.scrollOffset;
            int bottom = this.yPositions[i] + this.entries[i].getHeight2() / 2 + this.scrollOffset;
            // An entry counts when it overlaps the viewport: e.g. height 100, top -30, bottom 10
            // passes because bottom > 0 and top < 100.
            if((top >= 0 || bottom > 0) && (top < this.height || bottom <= this.height) || mode == 1) {
               visible.addElement(this.entries[i]);
               if(this.entries[i] instanceof MenuItem) {
                  text = new StringBuffer().append(text).append(((MenuItem)this.entries[i]).label).append("\n").toString();
               } else if(this.entries[i] instanceof TextLabel) {
                  if(mode == 1) {
                     text = new StringBuffer().append(text).append(((TextLabel)this.entries[i]).text).toString();
                  } else {
                     StringBuffer buffer = new StringBuffer().append(text);
                     TextLabel label = (TextLabel)this.entries[i];
                     text = buffer.append(label.getLineText(top, this.height)).toString();
                  }
               }
            } else if(visible.size() > 0) {
               // Entries run top to bottom, so the first off-screen entry after visible ones ends
               // the scan.
               break;
            }
         }
      }

      return text;
   }

   /**
    * Returns the entries sharing the group id of table row start, or null once start is past the
    * last entry; entries and itemGroups must line up by index.
    */
   private ListItem[] getGroup(int start) {
      if(start >= this.entries.length) {
         return null;
      } else {
         int groupId = this.itemGroups[start][0];
         Vector members = new Vector();

         for(int i = 0; i < this.entries.length; ++i) {
            if(groupId == this.itemGroups[i][0]) {
               members.addElement(this.entries[i]);
            } else if(this.itemGroups[i][0] > groupId) {
               break;
            }
         }

         int size = members.size();
         ListItem[] group = null;
         if(size > 0) {
            group = new ListItem[size];

            for(int i = 0; i < size; ++i) {
               group[i] = (ListItem)members.elementAt(i);
            }
         }

         members.removeAllElements();
         return group;
      }
   }

   /**
    * Freezes the items appended by layoutGroup: sets contentHeight, sizes or adds the scroll bar,
    * copies items and positions into arrays, and selects the first active entry. With no items,
    * entries becomes null. Call it after the last layoutGroup and before painting or key handling.
    */
   public final void finishLayout() {
      if(this.items != null && this.items.size() > 0) {
         if(this.lineSpacing != 0) {
            this.contentHeight = this.yCursor + 8;
         } else {
            this.contentHeight = this.yCursor;
         }

         // A fixed height below the content gets a scroll bar (updateScrollBar still needs more
         // than 2 px of overflow); a height of 0 or less adopts contentHeight.
         if(this.height > 0 && this.contentHeight > this.height) {
            this.updateScrollBar(this.contentHeight);
         } else if(this.height <= 0) {
            this.height = this.contentHeight;
         }

         int size = this.items.size();
         boolean found = false;
         this.entries = new ListItem[size];
         this.scrollStep = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex].getHeight() + WinduMIDlet.instance.settings.scrollStep;
         this.xPositions = new int[size];
         this.yPositions = new int[size];
         // Stays 0 when no entry is active; firstSelectable then keeps its earlier value.
         this.selected = 0;

         for(int i = 0; i < size; ++i) {
            this.entries[i] = (ListItem)this.items.elementAt(i);
            if(!found && this.entries[i].isActive()) {
               this.firstSelectable = i;
               this.selected = i;
               found = true;
            }
         }

         this.xPositions = this.itemX.toArray();
         this.yPositions = this.itemY.toArray();
         this.lastSelectable = 0;

         // Last active entry at or after firstSelectable; stays 0 when none is found.
         for(int i = size - 1; i >= this.firstSelectable; --i) {
            if(this.entries[i].isActive()) {
               this.lastSelectable = i;
               break;
            }
         }
      } else {
         this.entries = null;
      }

      // Builders go null so the next layoutGroup starts new content and layout may run.
      this.rowCount = 0;
      this.groupCount = 0;
      this.items = null;
      this.itemX = null;
      this.itemY = null;
   }

   /**
    * Brings the selection into view after scrolling. Nothing happens if the selected entry lies
    * strictly inside the viewport. For dir > 0 the first active entry whose top is below the top
    * edge is chosen; for dir < 0, the entry just before one whose bottom reaches the bottom edge,
    * if that earlier entry is active. dir 0 changes nothing.
    */
   private void moveSelection(int dir) {
      if(this.entries != null && this.entries.length > 0 && this.selected > -1) {
         if(this.yPositions[this.selected] - this.entries[this.selected].getHeight2() / 2 + this.scrollOffset > 0 && this.yPositions[this.selected] + this.entries[this.selected].getHeight2() / 2 + this.scrollOffset < this.height) {
            return;
         }

         int length = this.entries.length;

         for(int i = 0; i < length; ++i) {
            if(dir > 0) {
               if(this.yPositions[i] - this.entries[i].getHeight2() / 2 + this.scrollOffset > 0) {
                  if(this.entries[i].isActive()) {
                     this.entries[this.selected].setFocused(false);
                     this.entries[i].setFocused(true);
                     this.selected = i;
                     break;
                  }
               }
            } else if(dir < 0 && this.yPositions[i] + this.entries[i].getHeight2() / 2 + this.scrollOffset >= this.height && i - 1 >= 0 && this.entries[i - 1].isActive()) {
               this.entries[this.selected].setFocused(false);
               this.entries[i - 1].setFocused(true);
               this.selected = i - 1;
               break;
            }
         }
      }

   }

   /**
    * Returns null for an index outside the entries; entries must not be null.
    */
   public final ListItem getItem(int index) {
      ListItem item = null;
      if(index >= 0 && index <= this.entries.length - 1) {
         item = this.entries[index];
      }

      return item;
   }

   /**
    * Indexes of ImageItem entries in order; an empty array when there are none.
    */
   public final int[] getImageIndices() {
      IntList indices = new IntList();
      if(this.entries != null) {
         for(int i = 0; i < this.entries.length; ++i) {
            if(this.entries[i] instanceof ImageItem) {
               indices.add(i);
            }
         }
      }

      return indices.toArray();
   }

   /**
    * Keeps the bar only while total exceeds height by more than 2 px, reusing an existing bar
    * through configure.
    */
   private void updateScrollBar(int total) {
      if(total - 2 > this.height) {
         if(this.scrollBar == null) {
            this.scrollBar = new SlideBar(total, this.height, -14728435);
         } else {
            this.scrollBar.configure(total, this.height);
         }
      } else {
         this.scrollBar = null;
      }

   }

   /**
    * Ignored when the index equals the current one, lies outside firstSelectable..lastSelectable
    * or names an inactive entry; otherwise focus moves from the old entry to the new one.
    */
   public final void setSelected(int index) {
      if(this.entries != null && index != this.selected && index >= this.firstSelectable && index <= this.lastSelectable && this.entries[index].isActive()) {
         if(this.entries[this.selected] != null) {
            this.entries[this.selected].setFocused(false);
         }

         this.entries[index].setFocused(true);
         this.selected = index;
      }

   }

   /**
    * scrollOffset is 0 at the top and negative when scrolled down; the bar takes the positive
    * distance.
    */
   public final void setScrollOffset(int offset) {
      this.scrollOffset = offset;
      if(this.scrollBar != null) {
         this.scrollBar.start(-offset);
      }

   }

   public final String getLabel2() {
      return null;
   }

   public final int getHeight2() {
      return this.height;
   }

   /**
    * Reports the list's own focus flag as 1 or 0.
    */
   public final int getIndex() {
      return this.focused?1:0;
   }

   public final int getWidth2() {
      return this.width;
   }

   /**
    * False with no entries, or when the first entry is selected but inactive and all content fits;
    * otherwise true, so a list with overflowing content can take focus without any active entry.
    */
   public final boolean isActive() {
      if(this.entries != null && this.entries.length > 0) {
         if(this.selected == 0 && !this.entries[this.selected].isActive() && this.contentHeight <= this.height) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * True when any entry reports focus, independent of the list's own focused flag.
    */
   public final boolean isFocused() {
      if(this.entries != null) {
         for(int i = 0; i < this.entries.length; ++i) {
            if(this.entries[i].isFocused()) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Key-press handler: false unless focused, otherwise always true. The selected entry gets the
    * game action first. UP (Canvas.UP = 1) and DOWN (6) set direction to -1 or 1 so paintItem
    * scrolls until release; RIGHT (5) and LEFT (2) start a page scroll in mode 1 and otherwise
    * call isEnabled at once.
    */
   public final boolean isSelected(int keyCode) {
      if(!this.focused) {
         return false;
      } else {
         // Any key forces a full repaint on the next paint.
         this.dirty = true;
         int key = keyCode;
         int gameAction = WinduMIDlet.instance.canvas.getGameAction(keyCode);
         if(this.selected > -1 && this.entries[this.selected].isSelected(gameAction)) {
            return true;
         }

         if(gameAction == 1) {
            this.direction = -1;
            // A held scroll starts at the current velocity and gains 3 px per frame.
            this.acceleration = 3;
         } else if(gameAction == 6) {
            this.direction = 1;
            this.acceleration = 3;
         } else if(gameAction == 5) {
            if(this.mode == 1) {
               this.clampScroll(true);
            } else {
               // Navigates immediately; this acts only if hasItem already stored this same key in
               // pendingKey.
               this.isEnabled(key);
            }
         } else if(gameAction == 2) {
            if(this.mode == 1) {
               this.clampScroll(false);
            } else {
               this.isEnabled(key);
            }
         }

         return true;
      }
   }

   /**
    * Stores keyCode as pendingKey so the matching isEnabled call acts on it, then lets the
    * selected entry handle it; selected must be a valid index when entries exist.
    */
   public final boolean hasItem(int keyCode) {
      if(!this.focused) {
         return false;
      } else {
         this.pendingKey = keyCode;
         this.dirty = true;
         if(this.entries == null) {
            return false;
         } else {
            return this.entries[this.selected].hasItem(keyCode);
         }
      }
   }

   /**
    * Key-release handler. It first ends a held UP/DOWN scroll: while dragging acceleration drops
    * to 0, while flinging to -10, otherwise the scroll stops and moveSelection pulls the selection
    * into view. Navigation then runs only for the key stored by hasItem, and clears it so each
    * press acts once. Returns true when focus or scroll moved.
    */
   public final boolean isEnabled(int keyCode) {
      if(this.direction != 0) {
         if(this.dragging) {
            this.acceleration = 0;
         } else {
            int dir = this.direction;
            if(this.flinging) {
               this.acceleration = -10;
            } else {
               this.direction = 0;
               this.acceleration = 3;
               this.velocity = 3;
               this.moveSelection(dir);
            }
         }
      }

      if(!this.focused) {
         return false;
      } else if(this.pendingKey != keyCode) {
         return false;
      } else {
         this.pendingKey = 252645135;
         this.dirty = true;
         if(this.entries == null) {
            return false;
         } else if(!this.entries[this.selected].isEnabled(keyCode)) {
            // Game actions follow Canvas: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN. previous lets each branch
            // restore the old selection when a move cannot complete.
            int gameAction = WinduMIDlet.instance.canvas.getGameAction(keyCode);
            int previous = this.selected;
            switch(gameAction) {
            case 1:
               // While dragging and not at the top, UP slows the auto-scroll by 1, not below 1,
               // and remembers that speed.
               if(this.dragging && this.scrollOffset < 0) {
                  --this.velocity;
                  if(this.velocity < 1) {
                     this.velocity = 1;
                  }

                  if(this.velocity >= 1 && this.velocity <= 5) {
                     this.savedVelocity = this.velocity;
                  }

                  return true;
               }

               this.entries[this.selected].setFocused(false);
               // Walks back to the previous visual row, skipping inactive entries and entries
               // still on previous's row.
               do {
                  --this.selected;
                  // Past the first selectable entry: keep the selection and, if scrolled, scroll
                  // up one step instead, stopping at 0; false means nothing moved.
                  if(this.selected < this.firstSelectable) {
                     this.selected = previous;
                     this.entries[this.selected].setFocused(true);
                     if(this.scrollOffset < 0) {
                        if(this.scrollOffset + this.scrollStep > 0) {
                           this.scrollOffset = 0;
                        } else {
                           this.scrollOffset += this.scrollStep;
                        }

                        if(this.scrollBar != null) {
                           this.scrollBar.start(-this.scrollOffset);
                        }

                        return true;
                     }

                     return false;
                  }

                  if(this.yPositions[previous] != this.yPositions[this.selected]) {
                     // In the new row, pick the item horizontally closest to the previous one.
                     int distance = WinduMIDlet.instance.screenWidth;

                     // The first pass finds the smallest horizontal distance, the second picks the
                     // first entry with it, scanning back from the row's last index; e.g. previous
                     // at x 100 and row items at 20, 90, 160 give 80, 10, 60, so x 90 wins.
                     for(int index = this.selected; index >= this.firstSelectable && this.yPositions[index] == this.yPositions[this.selected]; --index) {
                        if(distance > Math.abs(this.xPositions[index] - this.xPositions[previous])) {
                           distance = Math.abs(this.xPositions[index] - this.xPositions[previous]);
                        }
                     }

                     for(int index = this.selected; index >= this.firstSelectable && this.yPositions[index] == this.yPositions[this.selected]; --index) {
                        if(distance == Math.abs(this.xPositions[index] - this.xPositions[previous])) {
                           this.selected = index;
                           break;
                        }
                     }
                  }
               } while(!this.entries[this.selected].isActive() || this.yPositions[previous] == this.yPositions[this.selected]);

               this.entries[this.selected].setFocused(true);
               // If the new entry's top is above the viewport, scroll up one scrollStep (stopping
               // at 0); if its top is still hidden, the move is undone so the selection waits
               // until scrolling reveals the entry.
               if(this.yPositions[this.selected] - this.entries[this.selected].getHeight2() / 2 + this.scrollOffset < 0) {
                  if(this.scrollOffset + this.scrollStep > 0) {
                     this.scrollOffset = 0;
                  } else {
                     this.scrollOffset += this.scrollStep;
                  }

                  if(this.scrollBar != null) {
                     this.scrollBar.start(-this.scrollOffset);
                  }

                  if(this.yPositions[this.selected] - this.entries[this.selected].getHeight2() / 2 + this.scrollOffset < 0) {
                     this.entries[this.selected].setFocused(false);
                     this.selected = previous;
                     this.entries[this.selected].setFocused(true);
                  }

                  return true;
               }

               // The bar is synced even when no scroll was needed.
               if(this.scrollBar != null) {
                  this.scrollBar.start(-this.scrollOffset);
               }

               return true;
            case 2:
               // Mode 0 moves to the previous active entry regardless of rows.
               if(this.mode == 0) {
                  this.entries[this.selected].setFocused(false);
                  do {
                     --this.selected;
                     if(this.selected < this.firstSelectable) {
                        this.selected = previous;
                        this.entries[this.selected].setFocused(true);
                        return false;
                     }
                  } while(!this.entries[this.selected].isActive());

                  this.entries[this.selected].setFocused(true);
                  if(this.yPositions[this.selected] - this.entries[this.selected].getHeight2() / 2 + this.scrollOffset < 0) {
                     // This clamp tests the first entry's top: when one more step would bring it
                     // below the top edge, the offset goes straight to 0.
                     if(this.yPositions[0] - this.entries[0].getHeight2() / 2 + this.scrollOffset + this.scrollStep > 0) {
                        this.scrollOffset = 0;
                     } else {
                        this.scrollOffset += this.scrollStep;
                     }

                     if(this.scrollBar != null) {
                        this.scrollBar.start(-this.scrollOffset);
                     }

                     if(this.yPositions[this.selected] - this.entries[this.selected].getHeight2() / 2 + this.scrollOffset < 0) {
                        this.entries[this.selected].setFocused(false);
                        this.selected = previous;
                        this.entries[this.selected].setFocused(true);
                     }

                     return true;
                  }

                  return true;
               }

               // Mode 1 pages up through the animation and returns whether a page scroll started.
               if(this.mode == 1) {
                  return this.clampScroll(false);
               }

               // Mode 2 moves row by row as UP does, without the drag speed control.
               if(this.mode == 2) {
                  this.entries[this.selected].setFocused(false);
                  do {
                     --this.selected;
                     if(this.selected < this.firstSelectable) {
                        this.selected = previous;
                        this.entries[this.selected].setFocused(true);
                        if(this.scrollOffset < 0) {
                           if(this.scrollOffset + this.scrollStep > 0) {
                              this.scrollOffset = 0;
                           } else {
                              this.scrollOffset += this.scrollStep;
                           }

                           if(this.scrollBar != null) {
                              this.scrollBar.start(-this.scrollOffset);
                           }

                           return true;
                        }

                        return false;
                     }

                     if(this.yPositions[previous] != this.yPositions[this.selected]) {
                        int distance = WinduMIDlet.instance.screenWidth;

                        for(int index = this.selected; index >= this.firstSelectable && this.yPositions[index] == this.yPositions[this.selected]; --index) {
                           if(distance > Math.abs(this.xPositions[index] - this.xPositions[previous])) {
                              distance = Math.abs(this.xPositions[index] - this.xPositions[previous]);
                           }
                        }

                        for(int index = this.selected; index >= this.firstSelectable && this.yPositions[index] == this.yPositions[this.selected]; --index) {
                           if(distance == Math.abs(this.xPositions[index] - this.xPositions[previous])) {
                              this.selected = index;
                              break;
                           }
                        }
                     }
                  } while(!this.entries[this.selected].isActive() || this.yPositions[previous] == this.yPositions[this.selected]);

                  this.entries[this.selected].setFocused(true);
                  if(this.yPositions[this.selected] - this.entries[this.selected].getHeight2() / 2 + this.scrollOffset < 0) {
                     if(this.scrollOffset + this.scrollStep > 0) {
                        this.scrollOffset = 0;
                     } else {
                        this.scrollOffset += this.scrollStep;
                     }

                     if(this.scrollBar != null) {
                        this.scrollBar.start(-this.scrollOffset);
                     }

                     if(this.yPositions[this.selected] - this.entries[this.selected].getHeight2() / 2 + this.scrollOffset < 0) {
                        this.entries[this.selected].setFocused(false);
                        this.selected = previous;
                        this.entries[this.selected].setFocused(true);
                     }

                     return true;
                  }

                  if(this.scrollBar != null) {
                     this.scrollBar.start(-this.scrollOffset);
                  }

                  return true;
               }
            case 5:
               // Mode 0 moves to the next active entry; if that entry's bottom falls below the
               // viewport, scroll down one step, clamped so the content's bottom meets the list's
               // bottom.
               if(this.mode == 0) {
                  this.entries[this.selected].setFocused(false);
                  do {
                     ++this.selected;
                     if(this.selected > this.lastSelectable) {
                        this.selected = previous;
                        this.entries[this.selected].setFocused(true);
                        return false;
                     }
                  } while(!this.entries[this.selected].isActive());

                  this.entries[this.selected].setFocused(true);
                  if(this.yPositions[this.selected] + this.entries[this.selected].getHeight2() / 2 + this.scrollOffset > this.height) {
                     // The lower bound is height - contentHeight; e.g. height 200, contentHeight
                     // 500, step 20 at offset -290: 500-290-20 = 190 < 200, so the offset becomes
                     // -300.
                     if(this.contentHeight + this.scrollOffset - this.scrollStep < this.height) {
                        this.scrollOffset = this.height - this.contentHeight;
                     } else {
                        this.scrollOffset -= this.scrollStep;
                     }

                     if(this.scrollBar != null) {
                        this.scrollBar.start(-this.scrollOffset);
                     }

                     if(this.yPositions[this.selected] + this.entries[this.selected].getHeight2() / 2 + this.scrollOffset > this.height) {
                        this.entries[this.selected].setFocused(false);
                        this.selected = previous;
                        this.entries[this.selected].setFocused(true);
                     }

                     return true;
                  }

                  return true;
               }

               if(this.mode == 1) {
                  return this.clampScroll(true);
               }

               // Mode 2 mirrors the UP row logic downwards, scanning forward through the new row
               // for the closest x.
               if(this.mode == 2) {
                  this.entries[this.selected].setFocused(false);
                  do {
                     ++this.selected;
                     if(this.selected > this.lastSelectable) {
                        this.selected = previous;
                        this.entries[this.selected].setFocused(true);
                        if(this.contentHeight + this.scrollOffset > this.height) {
                           if(this.contentHeight + this.scrollOffset - this.scrollStep < this.height) {
                              this.scrollOffset = this.height - this.contentHeight;
                           } else {
                              this.scrollOffset -= this.scrollStep;
                           }

                           if(this.scrollBar != null) {
                              this.scrollBar.start(-this.scrollOffset);
                           }

                           return true;
                        }

                        return false;
                     }

                     if(this.yPositions[previous] != this.yPositions[this.selected]) {
                        int distance = WinduMIDlet.instance.screenWidth;

                        for(int index = this.selected; index <= this.lastSelectable && this.yPositions[index] == this.yPositions[this.selected]; ++index) {
                           if(distance > Math.abs(this.xPositions[index] - this.xPositions[previous])) {
                              distance = Math.abs(this.xPositions[index] - this.xPositions[previous]);
                           }
                        }

                        for(int index = this.selected; index <= this.lastSelectable && this.yPositions[index] == this.yPositions[this.selected]; ++index) {
                           if(distance == Math.abs(this.xPositions[index] - this.xPositions[previous])) {
                              this.selected = index;
                              break;
                           }
                        }
                     }
                  } while(!this.entries[this.selected].isActive() || this.yPositions[previous] == this.yPositions[this.selected]);

                  this.entries[this.selected].setFocused(true);
                  if(this.yPositions[this.selected] + this.entries[this.selected].getHeight2() / 2 + this.scrollOffset > this.height) {
                     if(this.contentHeight + this.scrollOffset - this.scrollStep < this.height) {
                        this.scrollOffset = this.height - this.contentHeight;
                     } else {
                        this.scrollOffset -= this.scrollStep;
                     }

                     if(this.scrollBar != null) {
                        this.scrollBar.start(-this.scrollOffset);
                     }

                     if(this.yPositions[this.selected] + this.entries[this.selected].getHeight2() / 2 + this.scrollOffset > this.height) {
                        this.entries[this.selected].setFocused(false);
                        this.selected = previous;
                        this.entries[this.selected].setFocused(true);
                     }

                     return true;
                  }

                  if(this.scrollBar != null) {
                     this.scrollBar.start(-this.scrollOffset);
                  }

                  return true;
               }
               // A mode other than 0, 1 or 2 leaves RIGHT unhandled.
               break;
            case 6:
               // While dragging and not yet at the bottom, DOWN speeds the auto-scroll up by 1, at
               // most 5.
               if(this.dragging && this.scrollOffset > this.height - this.contentHeight) {
                  ++this.velocity;
                  if(this.velocity > 5) {
                     this.velocity = 5;
                  }

                  if(this.velocity >= 1 && this.velocity <= 5) {
                     this.savedVelocity = this.velocity;
                  }

                  return true;
               }

               // Moves to the next visual row the same way as RIGHT in mode 2.
               this.entries[this.selected].setFocused(false);
               do {
                  ++this.selected;
                  if(this.selected > this.lastSelectable) {
                     this.selected = previous;
                     this.entries[this.selected].setFocused(true);
                     if(this.contentHeight + this.scrollOffset > this.height) {
                        if(this.contentHeight + this.scrollOffset - this.scrollStep < this.height) {
                           this.scrollOffset = this.height - this.contentHeight;
                        } else {
                           this.scrollOffset -= this.scrollStep;
                        }

                        if(this.scrollBar != null) {
                           this.scrollBar.start(-this.scrollOffset);
                        }

                        return true;
                     }

                     return false;
                  }

                  if(this.yPositions[previous] != this.yPositions[this.selected]) {
                     int distance = WinduMIDlet.instance.screenWidth;

                     for(int index = this.selected; index <= this.lastSelectable && this.yPositions[index] == this.yPositions[this.selected]; ++index) {
                        if(distance > Math.abs(this.xPositions[index] - this.xPositions[previous])) {
                           distance = Math.abs(this.xPositions[index] - this.xPositions[previous]);
                        }
                     }

                     for(int index = this.selected; index <= this.lastSelectable && this.yPositions[index] == this.yPositions[this.selected]; ++index) {
                        if(distance == Math.abs(this.xPositions[index] - this.xPositions[previous])) {
                           this.selected = index;
                           break;
                        }
                     }
                  }
               } while(!this.entries[this.selected].isActive() || this.yPositions[previous] == this.yPositions[this.selected]);

               this.entries[this.selected].setFocused(true);
               if(this.yPositions[this.selected] + this.entries[this.selected].getHeight2() / 2 + this.scrollOffset > this.height) {
                  if(this.contentHeight + this.scrollOffset - this.scrollStep < this.height) {
                     this.scrollOffset = this.height - this.contentHeight;
                  } else {
                     this.scrollOffset -= this.scrollStep;
                  }

                  if(this.scrollBar != null) {
                     this.scrollBar.start(-this.scrollOffset);
                  }

                  if(this.yPositions[this.selected] + this.entries[this.selected].getHeight2() / 2 + this.scrollOffset > this.height) {
                     this.entries[this.selected].setFocused(false);
                     this.selected = previous;
                     this.entries[this.selected].setFocused(true);
                  }

                  return true;
               }

               if(this.scrollBar != null) {
                  this.scrollBar.start(-this.scrollOffset);
               }

               return true;
            default:
               break;
            }

            // Unhandled game actions report false so the caller may use the key.
            return false;
         } else {
            // The selected entry consumed the key.
            return true;
         }
      }
   }

   /**
    * Paints the background, entries and scroll bar, then advances one frame of the scroll
    * animation. full repaints everything; otherwise only focused entries redraw. The dirty flag,
    * set by key handling and focus changes, upgrades the next call to a full paint.
    */
   public final void paintItem(TranslatedGraphics target, int frame, boolean full) {
      if(this.dirty) {
         full = true;
         this.dirty = false;
      }

      if(full) {
         if(this.color == -1) {
            target.setColor(WinduMIDlet.instance.bgColor);
            // While the midlet's dirty flag is set, the fill uses settings.bookmarkId instead.
            if(WinduMIDlet.instance.dirty) {
               target.setColor(WinduMIDlet.instance.settings.bookmarkId);
            }
         } else {
            target.setColor(this.color);
         }

         target.fillRect(0, 0, this.width, this.height);
      }

      if(this.entries != null && this.entries.length > 0) {
         if(this.graphics == null) {
            this.graphics = new TranslatedGraphics(target);
         } else {
            this.graphics.copyFrom(target);
         }

         this.graphics.translate(0, 0);
         this.graphics.setClipRect(0, 0, this.width, this.height);
         // Remembered so the selected entry is skipped in the loop and drawn afterwards.
         int current = this.selected;

         // Paint the selected item last so it is drawn on top.
         for(int i = 0; i < this.entries.length; ++i) {
            this.graphics.setClipRect(0, 0, this.width, this.height);
            if(this.entries[i] != null && i != current) {
               int top = this.yPositions[i] - this.entries[i].getHeight2() / 2 + this.scrollOffset;
               int bottom = this.yPositions[i] + this.entries[i].getHeight2() / 2 + this.scrollOffset;
               // Only entries overlapping the viewport are translated to their top-left corner and
               // painted.
               if((top >= 0 || bottom > 0) && (top < this.height || bottom <= this.height)) {
                  this.graphics.translate(this.xPositions[i], this.yPositions[i] - this.entries[i].getHeight2() / 2 + this.scrollOffset);
                  if(full || this.entries[i].isFocused()) {
                     this.entries[i].paintItem(this.graphics, frame, full);
                  }

                  this.graphics.translate(0, 0);
               }
            }
         }

         if(current >= 0 && this.entries[current] != null) {
            int top = this.yPositions[current] - this.entries[current].getHeight2() / 2 + this.scrollOffset;
            int bottom = this.yPositions[current] + this.entries[current].getHeight2() / 2 + this.scrollOffset;
            if((top >= 0 || bottom > 0) && (top < this.height || bottom <= this.height)) {
               this.graphics.translate(this.xPositions[current], this.yPositions[current] - this.entries[current].getHeight2() / 2 + this.scrollOffset);
               if(full || this.entries[current].isFocused()) {
                  this.entries[current].paintItem(this.graphics, frame, full);
               }
            }
         }

         this.graphics.resetClip();
      }

      // The animation runs after painting, so a new offset shows on the next frame; dir is a local
      // copy the branches may zero without touching direction.
      int dir = this.direction;
      int topLimit = 0;
      animate: {
         // Positive directions scroll content up, bounded below by height - contentHeight.
         if(dir > 0) {
            int bottomLimit = this.height - this.contentHeight;
            if(dir > 1) {
               // A page target is one list height further, clamped at the bottom; without a fling
               // the offset jumps there at once, less one scrollStep so a line of the old page
               // stays visible. E.g. height 200, content 500, step 20, offset -50: max(-250, -300)
               // = -250, new offset -230.
               bottomLimit = Math.max(this.scrollOffset - this.height, bottomLimit);
               if(!this.flinging) {
                  this.scrollOffset = bottomLimit + this.scrollStep;
               }
            }

            // An immediate page jump ends the animation here; otherwise move by velocity without
            // passing the limit.
            if(!this.flinging && dir > 1) {
               dir = 0;
               this.velocity = 0;
            } else {
               this.scrollOffset = Math.max(this.scrollOffset - this.velocity, bottomLimit);
            }
         } else {
            // dir 0 means idle, so the whole animation is skipped.
            if(dir >= 0) {
               break animate;
            }

            if(dir < -1) {
               // The upward page target mirrors the downward one, clamped at 0.
               topLimit = Math.min(0, this.scrollOffset + this.height);
               if(!this.flinging) {
                  this.scrollOffset = topLimit - this.scrollStep;
               }
            }

            if(!this.flinging && dir < -1) {
               dir = 0;
               this.velocity = 0;
            } else {
               this.scrollOffset = Math.min(topLimit, this.scrollOffset + this.velocity);
            }
         }

         // Still strictly inside the scroll range: update the speed for the next frame; at either
         // edge, or after a page jump, the scroll ends below.
         if(this.scrollOffset < 0 && this.scrollOffset > this.height - this.contentHeight && dir != 0) {
            if(dir != -1 && dir != 1) {
               if(dir == -2 || dir == 2) {
                  // A ±2 frame starts a fling at 140 px per frame that slows by 20 each frame and
                  // becomes ±3.
                  this.velocity = 140;
                  this.travelled += this.velocity;
                  this.acceleration = -20;
                  if(dir > 0) {
                     this.direction = 3;
                  } else {
                     this.direction = -3;
                  }
               } else if(dir == -3 || dir == 3) {
                  // Fling distance is capped at maxTravel. E.g. height 200, scrollStep 20 with
                  // setting 6: maxTravel 174; frames move 140, then velocity 120 is cut by 260-174
                  // to 34, then 0, for 174 px in all.
                  int maxTravel = this.height - this.scrollStep - WinduMIDlet.instance.settings.scrollStep;
                  if(this.travelled > maxTravel) {
                     this.velocity = 0;
                  }

                  this.velocity = Math.max(0, this.velocity + this.acceleration);
                  this.travelled += this.velocity;
                  if(this.travelled > maxTravel && this.velocity != 0) {
                     this.velocity -= this.travelled - maxTravel;
                  }
               }
            } else {
               // Key or drag scroll: speed changes by acceleration each frame and does not go
               // negative.
               this.velocity = Math.max(0, this.velocity + this.acceleration);
            }
         } else {
            // Reaching an edge ends a drag: a speed above 5 falls back to the saved drag speed and
            // fileBrowser.setActive(false) is called.
            if(this.dragging) {
               this.dragging = false;
               if(this.velocity > 5) {
                  this.velocity = this.savedVelocity;
               }

               this.savedVelocity = this.velocity;
               WinduMIDlet.instance.fileBrowser.setActive(false);
            }

            // Back to idle defaults, then the selection is pulled into view in the direction
            // scrolled.
            this.lastDirection = 0;
            this.direction = 0;
            this.acceleration = 3;
            this.velocity = 3;
            this.travelled = 0;
            this.moveSelection(dir);
         }

         // A stalled scroll restarts at constant saved speed in direction 1 while dragging;
         // otherwise it stops as at an edge.
         if(this.velocity == 0) {
            if(this.dragging) {
               this.velocity = this.savedVelocity;
               this.acceleration = 0;
               this.lastDirection = 1;
               this.direction = this.lastDirection;
            } else {
               this.lastDirection = 0;
               this.direction = 0;
               this.acceleration = 3;
               this.velocity = 3;
               this.travelled = 0;
               this.moveSelection(dir);
            }
         }

         // The bar follows the offset after every animated frame.
         if(this.scrollBar != null) {
            this.scrollBar.start(-this.scrollOffset);
         }
      }

      // The bar is drawn only while the list is focused, 2 px in from the right edge.
      if(this.focused) {
         if(this.graphics == null) {
            this.graphics = new TranslatedGraphics(target);
         } else {
            this.graphics.copyFrom(target);
         }

         if(this.scrollBar != null && this.scrollBar.isVisible()) {
            this.graphics.translate(this.width - this.scrollBar.getWidth2() - 2, 0);
            // Marks the list dirty so the next paint is a full one.
            this.dirty = true;
            this.scrollBar.paintItem(this.graphics, frame, full);
         }
      }

   }

   /**
    * Requests a page scroll for paintItem: down sets direction 2 unless already at the bottom, up
    * sets -2 unless already at the top. Returns true when a page scroll was requested.
    */
   private boolean clampScroll(boolean down) {
      if(down) {
         if(this.scrollOffset > this.height - this.contentHeight) {
            this.direction = 2;
         } else {
            down = false;
         }
      } else if(this.scrollOffset < 0) {
         this.direction = -2;
         down = true;
      }

      if(this.scrollBar != null) {
         this.scrollBar.start(-this.scrollOffset);
      }

      return down;
   }

   /**
    * Forwards clearItems to every entry; the list keeps its entries.
    */
   public final void clearItems() {
      if(this.entries != null) {
         for(int i = 0; i < this.entries.length; ++i) {
            this.entries[i].clearItems();
         }
      }

   }

   public final void setCallback(ItemListener listener) {
      this.listener = listener;
   }

   /**
    * Focus is passed on to the selected entry; the listener hears only real changes, a full
    * repaint is forced, and the call always returns true.
    */
   public final boolean setFocused(boolean focused) {
      this.dirty = true;
      boolean changed = this.focused != focused;
      this.focused = focused;
      if(this.selected > -1) {
         this.entries[this.selected].setFocused(focused);
      }

      if(changed && this.listener != null) {
         this.listener.handleSelection(this);
      }

      return true;
   }

   /**
    * Sets the dimensions without touching the scroll bar; row layout reads width when positioning
    * items.
    */
   public final void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   /**
    * Drops frozen entries and the scroll bar; builders are replaced only if they exist, so after a
    * freeze the next layoutGroup creates them. The group table and counters are left as they are.
    */
   public final void clear() {
      if(this.items != null) {
         this.items = new Vector();
      }

      if(this.itemX != null) {
         this.itemX = new IntList();
      }

      if(this.itemY != null) {
         this.itemY = new IntList();
      }

      this.entries = null;
      this.xPositions = null;
      this.yPositions = null;
      if(this.scrollBar != null) {
         this.scrollBar.clearItems();
         this.scrollBar = null;
      }

   }

   /**
    * Only a real size change reconfigures the scroll bar, using the existing contentHeight; item
    * positions are not recomputed.
    */
   public final void resize(int width, int height) {
      if(this.width != width || this.height != height) {
         this.width = width;
         this.height = height;
         this.updateScrollBar(this.contentHeight);
      }

   }

   /**
    * Releasing a drag pulls the selection into view and resets the scroll state; starting one
    * while idle begins a steady scroll at savedVelocity with no acceleration, downward unless
    * lastDirection is below -1, which UP and DOWN in isEnabled then slow or speed up.
    */
   public final void setDragging(boolean dragging) {
      if(this.dragging && !dragging) {
         this.moveSelection(this.direction);
         this.lastDirection = 0;
         this.direction = 0;
         this.acceleration = 3;
         this.velocity = 3;
      }

      this.dragging = dragging;
      if(dragging && this.direction == 0) {
         this.velocity = this.savedVelocity;
         this.savedVelocity = this.velocity;
         this.acceleration = 0;
         if(this.direction == 0) {
            if(this.lastDirection < -1) {
               this.lastDirection = -1;
            } else {
               this.lastDirection = 1;
            }

            this.direction = this.lastDirection;
         }
      }

   }

   /**
    * Edge 16 shows the top; 32 aligns the last entry's bottom with the list's bottom and needs at
    * least one entry; any other value only resyncs the scroll bar.
    */
   public final void scrollToEdge(int edge) {
      switch(edge) {
      case 16:
         this.scrollOffset = 0;
         break;
      case 32:
         int last = this.entries.length - 1;
         this.scrollOffset = this.height - (this.yPositions[last] + this.entries[last].getHeight2() / 2);
         break;
      default:
         break;
      }

      this.setScrollOffset(this.scrollOffset);
   }
}
