/*
 * Keeps the saved book list as parallel arrays, one slot per book, plus a cover image for each
 * book. The arrays are loaded from stored JSON at construction and written back by save when the
 * dirty flag is set. Covers start as bundled placeholder images. A background thread then reads
 * the shared cover file, a run of id, length and data records, and swaps in real covers whose id
 * matches an entry. The same thread also appends new covers and compacts the file once it grows
 * past a size limit. Callers share one reference-counted instance through getInstance and release.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Image;

public final class BookCoverCache implements Runnable {
    /**
     * Every array is indexed the same way, so index i in each one describes the same book; all of
     * them must be resized, shifted and nulled together.
     */
    public String[] titles;
    public String[] authors;
    public String[] infos;
    /**
     * Per-book character index used to wrap the info text, filled by computeTextOffsets.
     */
    public int[] wrapOffsets;
    public String[] filePaths;
    public String[] formats;
    /**
     * Id of the book's record in the cover file; applyCover and getCoverData match records by this
     * value.
     */
    public int[] coverIds;
    public int[] types;  // 3: tag cover chosen by format, 2: lin cover, otherwise default cover
    public int count = 0;
    /**
     * Reset to 0 on insert or move to front, and clamped after removal.
     */
    private int selectedIndex = -1;
    /**
     * When set, compactCache copies the records still in use into a second file and renames it
     * over the original.
     */
    private boolean rewriting;
    /**
     * Open mode passed to BookFile by compactCache and getCoverData; run switches it to 3 only
     * while it compacts, then restores 1.
     */
    private int fileMode;
    /**
     * Set only when addOrUpdate creates the list or inserts a new entry, and cleared by run, so
     * each such call lets queueCover write at most one cover.
     */
    private boolean loaded = false;
    public boolean ready = false;
    private boolean dirty = false;
    private static BookCoverCache instance;
    private static int refCount = 0;
    /**
     * Guards loadCovers against re-entry; getCoverImage and releaseCovers clear it so placeholders
     * can be assigned again.
     */
    private boolean coversLoading = false;
    private byte[] pendingCover;
    private ScaledImage[] coverImages;

    /**
     * Mode 3 skips loading and leaves every array null with count 0. Any other mode parses the
     * stored list, and if anything fails while reading, it falls back to that same empty state.
     */
    public BookCoverCache(int mode) {
        if (mode != 3) {
            try {
                JsonParser parser = new JsonParser(Storage.load("lbookList", 1));
                ItemList list = parser.parse().asRaw();
                this.count = list.count;
                // With zero entries the arrays stay null and selectedIndex stays -1; later code
                // detects the empty list by null arrays.
                if (this.count > 0) {
                    this.selectedIndex = 0;
                    this.titles = new String[this.count];
                    this.authors = new String[this.count];
                    this.infos = new String[this.count];
                    this.filePaths = new String[this.count];
                    this.formats = new String[this.count];
                    this.coverIds = new int[this.count];
                    this.coverImages = new ScaledImage[this.count];
                    this.types = new int[this.count];
                    this.wrapOffsets = new int[this.count];

                    // Fields are read by position: items 0 to 4 are strings and items 5 and 6 are
                    // ints, the same order save writes.
                    for (int i = 0; i < this.count; i++) {
                        ItemList entry = list.getSubList(i);
                        this.titles[i] = entry.getItemName(0);
                        this.authors[i] = entry.getItemName(1);
                        this.infos[i] = entry.getItemName(2);
                        this.filePaths[i] = entry.getItemName(3);
                        this.formats[i] = entry.getItemName(4);
                        this.coverIds[i] = entry.getItemValue(5);
                        this.types[i] = entry.getItemValue(6);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.titles = null;
                this.authors = null;
                this.infos = null;
                this.filePaths = null;
                this.formats = null;
                this.coverIds = null;
                this.coverImages = null;
                this.types = null;
                this.wrapOffsets = null;
                this.count = 0;
            }
        }
    }

    /**
     * Gives every entry that lacks an image a placeholder picked by its type. It then starts a
     * thread that reads the cover file, but only if none of the filled entries had type 3. For
     * example, entries of types 2 and 3 both missing images get the link and tag placeholders, and
     * no thread starts.
     */
    public final void loadCovers() {
        if (!this.coversLoading && this.coverImages != null) {
            this.coversLoading = true;
            boolean readCoverFile = true;

            for (int i = 0; i < this.count; i++) {
                if (this.coverImages[i] == null) {
                    if (this.types[i] == 3) {
                        readCoverFile = false;
                        this.formats[i].toLowerCase();
                        String path = null;
                        if (this.formats[i].toLowerCase().equals("brm")) {
                            path = "/bypic/brmTag.png";
                        } else if (this.formats[i].toLowerCase().equals("umd")) {
                            path = "/bypic/umdTag.png";
                        } else {
                            path = "/bypic/txtTag.png";
                        }

                        this.coverImages[i] =
                                WinduMIDlet.instance.resourceCache.loadScaled(path, 0, 0, null);
                    } else if (this.types[i] == 2) {
                        this.coverImages[i] =
                                WinduMIDlet.instance.resourceCache.loadScaled("/bypic/lincover.png", 0, 0, null);
                    } else {
                        this.coverImages[i] =
                                WinduMIDlet.instance.resourceCache.loadScaled("/bypic/defcover.png", 0, 0, null);
                    }
                }
            }

            // The started thread runs run with pendingCover null, so it waits 300 ms and then
            // calls compactCache in read-only mode.
            if (readCoverFile) {
                this.rewriting = false;
                this.fileMode = 1;
                Thread thread;
                (thread = new Thread(this)).start();
            }
        }
    }

    // Reads the cover file (records of 4-byte id, 4-byte length, data) and applies matching covers;
    // when rewriting, only records still in use are copied to a new file.
    private synchronized void compactCache() {
        this.coversLoading = true;
        // Only paths starting with the file URL scheme are used; otherwise nothing is read and
        // ready stays false.
        if (FileBrowser.defaultFolder.startsWith("file:///")) {
            BookFile source = null;
            BookFile target = null;

            try {
                source = new BookFile(FileBrowser.defaultFolder + "bybkpic.dt", this.fileMode);
                if (this.rewriting) {
                    target = new BookFile(FileBrowser.defaultFolder + "bybkpic0.dt", 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the target file could not be opened, the pass falls back to reading only, and no
            // records are copied.
            if (target == null) {
                this.rewriting = false;
            }

            if (source != null) {
                int position = 0;

                byte[] idBytes;
                // Each pass reads a 4-byte id, a 4-byte length, and then length data bytes. A
                // short read at any of the three steps ends the scan, so a truncated last record
                // is dropped.
                while ((idBytes = source.read(position, 4)) != null) {
                    int coverId = StringTable.readInt(idBytes);
                    position += 4;
                    byte[] lengthBytes;
                    if ((lengthBytes = source.read(position, 4)) == null) {
                        break;
                    }

                    int length = StringTable.readInt(lengthBytes);
                    position += 4;
                    byte[] data;
                    if ((data = source.read(position, length)) == null) {
                        break;
                    }

                    // applyCover runs for every record, even while rewriting; only records it
                    // accepts are copied to the new file.
                    if (this.applyCover(coverId, data) && this.rewriting) {
                        target.write(idBytes);
                        target.write(lengthBytes);
                        target.write(data);
                    }

                    position += length;
                }

                // The original is deleted before the target is renamed to its name, so the
                // compacted copy takes its place.
                if (this.rewriting) {
                    try {
                        source.file.delete();
                    } catch (Exception e) {
                    }
                }

                source.close();
            }

            if (this.rewriting) {
                String newName = FileBrowser.defaultFolder + "bybkpic.dt";

                try {
                    target.file.rename(newName);
                } catch (Exception e) {
                }

                target.close();
            }

            // Set even when the file could not be opened, so it marks a finished pass, not a
            // successful one.
            this.ready = true;
        }
    }

    /**
     * Opens the cover file with the current fileMode and scans its records in order. It returns
     * the data of the first record whose id equals coverId, or null if there is no such record,
     * the folder is not a file URL, or the file cannot be opened.
     */
    public final byte[] getCoverData(int coverId) {
        byte[] result = null;
        if (FileBrowser.defaultFolder.startsWith("file:///")) {
            BookFile source = null;

            try {
                source = new BookFile(FileBrowser.defaultFolder + "bybkpic.dt", this.fileMode);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (source != null) {
                int position = 0;

                byte[] idBytes;
                while ((idBytes = source.read(position, 4)) != null) {
                    int recordId = StringTable.readInt(idBytes);
                    position += 4;
                    byte[] lengthBytes;
                    if ((lengthBytes = source.read(position, 4)) == null) {
                        break;
                    }

                    int length = StringTable.readInt(lengthBytes);
                    position += 4;
                    byte[] data;
                    if ((data = source.read(position, length)) == null) {
                        break;
                    }

                    if (recordId == coverId) {
                        System.out.println("get cover pic" + recordId + "datalen" + length);
                        result = data;
                        break;
                    }

                    position += length;
                }

                source.close();
            }
        }

        return result;
    }

    /**
     * Only the first entry whose coverId matches gets the new image. The replaced image, usually a
     * placeholder, is released back to the resource cache. Returning true tells compactCache that
     * the record is still referenced and must be kept.
     */
    private boolean applyCover(int coverId, byte[] data) {
        if (this.coverIds != null) {
            for (int i = 0; i < this.coverIds.length; i++) {
                if (coverId == this.coverIds[i]) {
                    ScaledImage cover = WinduMIDlet.instance.resourceCache.loadScaled(
                            coverId + "Cover.png", -1, 44, data);
                    ScaledImage previous = this.coverImages[i];
                    this.coverImages[i] = cover;
                    if (previous != null) {
                        WinduMIDlet.instance.resourceCache.release(previous);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public final void markDirty() {
        this.dirty = true;
    }

    /**
     * Does nothing unless markDirty, moveToFront or removeAt set the flag. Each entry is stored as
     * a 7-item list: five strings followed by two ints. An empty list is stored as an empty
     * string, and the constructor then parses that as no books.
     */
    public final void save() {
        if (this.dirty) {
            this.dirty = false;
            if (this.count > 0) {
                ItemList list = new ItemList();

                for (int i = 0; i < this.count; i++) {
                    ItemList entry;
                    (entry = new ItemList()).add(new JsonValue(this.titles[i], (byte) 0));
                    entry.add(new JsonValue(this.authors[i], (byte) 0));
                    entry.add(new JsonValue(this.infos[i], (byte) 0));
                    entry.add(new JsonValue(this.filePaths[i], (byte) 0));
                    entry.add(new JsonValue(this.formats[i], (byte) 0));
                    entry.add(new JsonValue(new Integer(this.coverIds[i]), (byte) 1));
                    entry.add(new JsonValue(new Integer(this.types[i]), (byte) 1));
                    list.add(new JsonValue(entry, (byte) 3));
                }

                Storage.save("lbookList", list.describe(), 1);
            } else {
                Storage.save("lbookList", "", 1);
            }
        }
    }

    /**
     * If the slot is empty, clearing coversLoading forces loadCovers to run again, so a
     * placeholder is in place before the image is read. index must be below count.
     */
    public final Image getCoverImage(int index) {
        if (this.coverImages[index] == null) {
            this.coversLoading = false;
            this.loadCovers();
        }

        ScaledImage cover;
        return (cover = this.coverImages[index]).image;
    }

    /**
     * Releases every image and nulls its slot, leaving the arrays allocated; clearing
     * coversLoading lets the next loadCovers refill them.
     */
    private void releaseCovers() {
        this.coversLoading = false;

        for (int i = 0; i < this.count; i++) {
            if (this.coverImages[i] != null) {
                WinduMIDlet.instance.resourceCache.release(this.coverImages[i]);
                this.coverImages[i] = null;
            }
        }
    }

    /**
     * Keeps images for indices from first to last inclusive and releases all others. For example,
     * first 2 and last 4 on six entries frees slots 0, 1 and 5.
     */
    public final void releaseCoversOutside(int first, int last) {
        if (this.coverImages != null) {
            for (int i = 0; i < this.coverImages.length; i++) {
                if ((i < first || i > last) && this.coverImages[i] != null) {
                    WinduMIDlet.instance.resourceCache.release(this.coverImages[i]);
                    this.coverImages[i] = null;
                }
            }
        }
    }

    /**
     * For type 3 the offset is the position of a fixed marker in the info text, or -1 if the
     * marker is absent. For other types, character widths in the configured font are added until
     * the sum passes maxWidth, and the offset is the index of the character that crossed it. For
     * example, with maxWidth 20 and 8-pixel characters the sums are 8, 16 and 24, so the offset is
     * 2. Text that fits gives length minus 1, and empty text gives -1.
     */
    public final void computeTextOffsets(int maxWidth) {
        if (this.wrapOffsets == null) {
            this.wrapOffsets = new int[this.count];
        }

        int width = 0;
        int charIndex = 0;

        for (int i = 0; i < this.wrapOffsets.length; i++) {
            if (this.types[i] == 3) {
                this.wrapOffsets[i] = this.infos[i].indexOf("\u5927\u5c0f:");
            } else {
                while (width <= maxWidth && charIndex < this.infos[i].length()) {
                    width += UiResources.fontTable[WinduMIDlet.instance.config.fontIndex]
                            .charWidth(this.infos[i].charAt(charIndex++));
                }

                this.wrapOffsets[i] = charIndex - 1;
                charIndex = 0;
                width = 0;
            }
        }
    }

    /**
     * Index 0 and out-of-range indices are ignored; index 0 is already at the front.
     */
    public final void promote(int index) {
        if (index < this.count && index > 0) {
            this.moveToFront(index);
        }
    }

    /**
     * Rotates the entry at index to position 0 and shifts entries 0 to index-1 down by one, then
     * saves at once. For example, A, B, C, D with index 2 becomes C, A, B, D. Cover images and
     * wrap offsets move with their entries.
     */
    public final void moveToFront(int index) {
        if (index != 0) {
            String title = this.titles[index];
            String author = this.authors[index];
            String info = this.infos[index];
            String filePath = this.filePaths[index];
            String format = this.formats[index];
            ScaledImage cover = this.coverImages[index];
            int coverId = this.coverIds[index];
            int type = this.types[index];
            int wrapOffset = this.wrapOffsets[index];

            for (int i = index; i > 0; i--) {
                this.titles[i] = this.titles[i - 1];
                this.authors[i] = this.authors[i - 1];
                this.infos[i] = this.infos[i - 1];
                this.filePaths[i] = this.filePaths[i - 1];
                this.formats[i] = this.formats[i - 1];
                this.coverIds[i] = this.coverIds[i - 1];
                this.types[i] = this.types[i - 1];
                this.wrapOffsets[i] = this.wrapOffsets[i - 1];
                this.coverImages[i] = this.coverImages[i - 1];
            }

            this.titles[0] = title;
            this.authors[0] = author;
            this.infos[0] = info;
            this.filePaths[0] = filePath;
            this.formats[0] = format;
            this.coverIds[0] = coverId;
            this.types[0] = type;
            this.coverImages[0] = cover;
            this.wrapOffsets[0] = wrapOffset;
            this.dirty = true;
            this.save();
        }
    }

    /**
     * Inserts a book at the front or refreshes an existing one. An existing entry is found by the
     * stored path ending with the new path, and type 3 items are never matched, so they are always
     * inserted. A matched entry is overwritten in place and keeps its cover image and wrap offset;
     * it is moved to the front and saved only if it was not already first.
     */
    public final synchronized void addOrUpdate(ItemList item) {
        this.loaded = false;

        try {
            // A null path array means the list is empty, so a one-entry list is built from
            // scratch.
            if (this.filePaths == null) {
                this.count = 1;
                this.selectedIndex = 0;
                this.titles = new String[]{item.getItemName(0)};
                this.authors = new String[]{item.getItemName(1)};
                this.infos = new String[]{item.getItemName(2)};
                this.filePaths = new String[]{item.getItemName(3)};
                this.formats = new String[]{item.getItemName(4)};
                this.coverIds = new int[]{item.getItemValue(5)};
                this.types = new int[]{item.getItemValue(6)};
                this.wrapOffsets = new int[]{0};
                this.coverImages = new ScaledImage[1];
                this.loaded = true;
                return;
            }

            int found = -1;
            if (item.getItemValue(6) != 3) {
                String filePath = item.getItemName(3);

                for (int i = 0; i < this.filePaths.length; i++) {
                    if (this.filePaths[i].endsWith(filePath)) {
                        found = i;
                        break;
                    }
                }
            }

            if (found >= 0) {
                this.titles[found] = item.getItemName(0);
                this.authors[found] = item.getItemName(1);
                this.infos[found] = item.getItemName(2);
                this.filePaths[found] = item.getItemName(3);
                this.formats[found] = item.getItemName(4);
                this.coverIds[found] = item.getItemValue(5);
                this.types[found] = item.getItemValue(6);
                if (found > 0) {
                    this.moveToFront(found);
                    this.selectedIndex = 0;
                }
            } else {
                // A new entry is prepended and all older entries shift up by one. Its wrap offset
                // starts at 0 and its cover at null until loadCovers or run fills them. This path
                // does not save; that needs markDirty and save.
                this.count++;
                this.selectedIndex = 0;
                String[] newTitles = new String[this.count];
                String[] newAuthors = new String[this.count];
                String[] newInfos = new String[this.count];
                String[] newFilePaths = new String[this.count];
                String[] newFormats = new String[this.count];
                int[] newCoverIds = new int[this.count];
                int[] newTypes = new int[this.count];
                int[] newWrapOffsets = new int[this.count];
                ScaledImage[] newCoverImages = new ScaledImage[this.count];
                newTitles[0] = item.getItemName(0);
                newAuthors[0] = item.getItemName(1);
                newInfos[0] = item.getItemName(2);
                newFilePaths[0] = item.getItemName(3);
                newFormats[0] = item.getItemName(4);
                newCoverIds[0] = item.getItemValue(5);
                newTypes[0] = item.getItemValue(6);
                System.arraycopy(this.titles, 0, newTitles, 1, this.titles.length);
                System.arraycopy(this.authors, 0, newAuthors, 1, this.authors.length);
                System.arraycopy(this.infos, 0, newInfos, 1, this.infos.length);
                System.arraycopy(this.filePaths, 0, newFilePaths, 1, this.filePaths.length);
                System.arraycopy(this.formats, 0, newFormats, 1, this.formats.length);
                System.arraycopy(this.coverIds, 0, newCoverIds, 1, this.coverIds.length);
                System.arraycopy(this.types, 0, newTypes, 1, this.types.length);
                System.arraycopy(this.wrapOffsets, 0, newWrapOffsets, 1, this.wrapOffsets.length);
                System.arraycopy(this.coverImages, 0, newCoverImages, 1, this.coverImages.length);
                this.titles = newTitles;
                this.authors = newAuthors;
                this.infos = newInfos;
                this.filePaths = newFilePaths;
                this.formats = newFormats;
                this.coverIds = newCoverIds;
                this.types = newTypes;
                this.wrapOffsets = newWrapOffsets;
                this.coverImages = newCoverImages;
                this.loaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first index whose stored path ends with filePath, using the same suffix rule as
     * addOrUpdate, or -1 when none matches or the list is empty.
     */
    public final int indexOfFile(String filePath) {
        int result = -1;
        if (this.filePaths != null) {
            int i = 0;

            while (true) {
                if (i >= this.filePaths.length) {
                    return result;
                }

                if (this.filePaths[i].endsWith(filePath)) {
                    return i;
                }

                i++;
            }
        } else {
            return result;
        }
    }

    /**
     * Removing from a one-entry list clears every array back to the empty state. Otherwise entries
     * before index are copied unchanged and the rest move down one slot. Either way the result is
     * saved at once.
     */
    public final synchronized void removeAt(int index) {
        if (this.count <= 1) {
            this.releaseCovers();
            this.count = 0;
            this.selectedIndex = 0;
            this.titles = null;
            this.authors = null;
            this.infos = null;
            this.filePaths = null;
            this.formats = null;
            this.coverIds = null;
            this.coverImages = null;
            this.types = null;
            this.wrapOffsets = null;
        } else {
            this.count--;
            if (this.selectedIndex >= this.count) {
                this.selectedIndex = this.count - 1;
            }

            String[] newTitles = new String[this.count];
            String[] newAuthors = new String[this.count];
            String[] newInfos = new String[this.count];
            String[] newFilePaths = new String[this.count];
            String[] newFormats = new String[this.count];
            ScaledImage[] newCoverImages = new ScaledImage[this.count];
            int[] newCoverIds = new int[this.count];
            int[] newTypes = new int[this.count];
            int[] newWrapOffsets = new int[this.count];
            if (index != 0) {
                System.arraycopy(this.titles, 0, newTitles, 0, index);
                System.arraycopy(this.authors, 0, newAuthors, 0, index);
                System.arraycopy(this.infos, 0, newInfos, 0, index);
                System.arraycopy(this.filePaths, 0, newFilePaths, 0, index);
                System.arraycopy(this.formats, 0, newFormats, 0, index);
                System.arraycopy(this.coverImages, 0, newCoverImages, 0, index);
                System.arraycopy(this.coverIds, 0, newCoverIds, 0, index);
                System.arraycopy(this.types, 0, newTypes, 0, index);
                System.arraycopy(this.wrapOffsets, 0, newWrapOffsets, 0, index);
            }

            if (this.coverImages[index] != null) {
                WinduMIDlet.instance.resourceCache.release(this.coverImages[index]);
            }

            // count is briefly reused as the tail length. With five entries and index 2, count is
            // 4 after the decrement, so two entries, old 3 and 4, land at new 2 and 3. When the
            // last entry is removed the tail is empty and this block is skipped. The next lines
            // restore count from the new array length.
            if (index < this.count) {
                this.count -= index;
                index++;
                System.arraycopy(this.titles, index, newTitles, index - 1, this.count);
                System.arraycopy(this.authors, index, newAuthors, index - 1, this.count);
                System.arraycopy(this.infos, index, newInfos, index - 1, this.count);
                System.arraycopy(this.filePaths, index, newFilePaths, index - 1, this.count);
                System.arraycopy(this.formats, index, newFormats, index - 1, this.count);
                System.arraycopy(this.coverImages, index, newCoverImages, index - 1, this.count);
                System.arraycopy(this.coverIds, index, newCoverIds, index - 1, this.count);
                System.arraycopy(this.types, index, newTypes, index - 1, this.count);
                System.arraycopy(this.wrapOffsets, index, newWrapOffsets, index - 1, this.count);
            }

            this.titles = newTitles;
            this.authors = newAuthors;
            this.infos = newInfos;
            this.filePaths = newFilePaths;
            this.formats = newFormats;
            this.coverImages = newCoverImages;
            this.coverIds = newCoverIds;
            this.types = newTypes;
            this.wrapOffsets = newWrapOffsets;
            this.count = newTitles.length;
        }

        this.dirty = true;
        this.save();
    }

    /**
     * Ignored unless the last addOrUpdate created the list or inserted a new entry; the thread
     * then writes the data under the id of entry 0, where that call placed the book.
     */
    public final void queueCover(byte[] coverData) {
        if (coverData != null && this.loaded) {
            this.pendingCover = coverData;
            Thread thread;
            (thread = new Thread(this)).start();
        }

    }

    /**
     * Without a pending cover this is the delayed read started by loadCovers. With one, it appends
     * a record to the cover file.
     */
    public final void run() {
        try {
            if (this.pendingCover == null) {
                Thread.sleep(300L);
                this.compactCache();
            } else {
                BookCoverCache cache;
                (cache = this).loaded = false;
                if (FileBrowser.defaultFolder.startsWith("file:///")) {
                    try {
                        BookFile coverFile = new BookFile(FileBrowser.defaultFolder + "bybkpic.dt", 3);
                        long freeSpace = coverFile.file != null ? coverFile.file.availableSize() : 0L;
                        // Skips the write unless free space exceeds the data size plus 102400
                        // bytes.
                        if (freeSpace < cache.pendingCover.length + 102400) {
                            coverFile.close();
                            cache.pendingCover = null;
                            return;
                        }

                        // Past 3145728 bytes the file is first compacted to the records still in
                        // use. It is then reopened with mode 2 before the new record is appended.
                        if (coverFile.size > 3145728L) {
                            coverFile.close();
                            synchronized (cache) {
                                cache.rewriting = true;
                                cache.fileMode = 3;
                                cache.compactCache();
                                cache.rewriting = false;
                                cache.fileMode = 1;
                            }
                            coverFile = new BookFile(FileBrowser.defaultFolder + "bybkpic.dt", 2);
                        }

                        coverFile.write(StringTable.intToBytes(cache.coverIds[0]));
                        coverFile.write(StringTable.intToBytes(cache.pendingCover.length));
                        coverFile.write(cache.pendingCover);
                        coverFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                cache.pendingCover = null;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Creates the shared instance on first use, loading the stored list, and counts each caller;
     * every call should be matched by one release.
     */
    public static BookCoverCache getInstance() {
        if (instance == null) {
            instance = new BookCoverCache(1);
        }

        refCount++;
        return instance;
    }

    /**
     * When the last holder releases, cover images go back to the resource cache and the next
     * getInstance reloads the list.
     */
    public static void release() {
        if (--refCount == 0) {
            instance.releaseCovers();
            instance = null;
        }
    }
}
