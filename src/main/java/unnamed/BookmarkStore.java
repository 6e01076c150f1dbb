/*
 * Keeps a persistent list of books as parallel arrays that share one index, loads it from the
 * "lbookList" record on construction, and writes it back through saveList after markDirty has been
 * called. Cover images come from bundled placeholder pictures and from a cache file, bybkpic.dt,
 * in the default folder, where each record is a cover id, a length and the image bytes. The run
 * method serves two background jobs: with no pendingCover it scans the cache and applies matching
 * covers, otherwise it appends pendingCover under the id of the entry at index 0. Callers share
 * one instance through acquire and release, which count users and free the covers when the last
 * one leaves. addEntry places new books at index 0 and moves a re-added file there.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so cache file work runs on its own Thread; which job runs depends on whether
 * pendingCover is set when the thread starts.
 */
public final class BookmarkStore implements Runnable {

    /**
     * Parallel per-entry arrays: index m in every array describes the same book, so any reorder,
     * insert or removal must touch all of them together, as moveToFront, addEntry and removeAt do.
     */
    public String[] titles, authors, publishers, fileNames, formats;
    /**
     * coverIds links an entry to its records in the cover cache file; pages holds -1 when the
     * stored record had fewer than eight fields.
     */
    public int[] coverIds, pages;
    /**
     * Type 3 selects a format tag picture, 2 a second bundled picture and any other value the
     * default cover; type 3 entries also skip the same-file check in addEntry.
     */
    public int[] types;
    /**
     * Number of entries, kept equal to the array lengths; 0 with every array null when the list is
     * empty.
     */
    public int count = 0;
    private int[] orders;
    /**
     * Decoded cover per entry, null until loadCovers or applyCover fills the slot; replaced or
     * removed covers are released through the layout.
     */
    private SizedImage[] covers;
    /**
     * Reference count and shared object used by acquire and release.
     */
    private static int users = 0;
    private static BookmarkStore instance;
    /**
     * Called from the scan thread once the cover cache has been read.
     */
    private Host listener;
    /**
     * Set while a cover pass is flagged so loadCovers does not start twice; getCover and
     * clearCovers reset it.
     */
    private boolean loading = false;

    /**
     * Index of the highlighted entry, clamped by removeAt and set to 0 when an entry is added or
     * moved to the front.
     */
    private int selected = -1;
    /**
     * True only after addEntry created a new entry at index 0; setPendingCover requires it so the
     * cover is filed under that entry's id, and run clears it.
     */
    private boolean changed = false;
    public boolean cacheReady = false;
    /**
     * Bytes waiting for run to append to the cache; null selects the cache scan job instead.
     */
    private byte[] pendingCover;
    /**
     * When true, writeCoverCache copies matched records into a second file and swaps it in.
     */
    private boolean needsRewrite;
    /**
     * Mode passed to FileStore when the cache is opened for reading; loadCovers sets 1, the
     * rewrite in run sets 3.
     */
    private int cacheMode;
    /**
     * Set by markDirty; saveList writes only while it is set.
     */
    private boolean dirty = false;
    /**
     * A trTp of 3 leaves the store empty without reading storage. Any failure while reading or
     * parsing drops every array and leaves count 0, so a damaged record behaves like an empty
     * list.
     */
    public BookmarkStore(int trTp, Host listener) {
        this.listener = listener;
        if (trTp == 3) return;
        try {
            // Child fields by position: 0 to 4 fill titles, authors, publishers, fileNames and
            // formats, 5 and 6 fill coverIds and types, and an optional 7 fills pages.
            JsonParser tr = new JsonParser(RecordStorage.readRecord("lbookList", (byte) 1));
            EntryList root = tr.parse().getRecord();
            count = root.count;
            if (count > 0) {
                // A non-empty loaded list starts with its first entry selected.
                selected = 0;
                titles = new String[count];
                authors = new String[count];
                publishers = new String[count];
                fileNames = new String[count];
                formats = new String[count];
                pages = new int[count];
                coverIds = new int[count];
                // Cover slots start empty and are filled later by loadCovers.
                covers = new SizedImage[count];
                types = new int[count];
                orders = new int[count];
                for (int m = 0; m < count; m++) {
                    EntryList rec = root.getEntryChild(m);
                    titles[m] = rec.getEntryName(0);
                    authors[m] = rec.getEntryName(1);
                    publishers[m] = rec.getEntryName(2);
                    fileNames[m] = rec.getEntryName(3);
                    formats[m] = rec.getEntryName(4);
                    coverIds[m] = rec.getEntryId(5);
                    types[m] = rec.getEntryId(6);
                    // Records with only seven fields get -1 for pages.
                    if (rec.count < 8) {
                        pages[m] = -1;
                    } else
                        pages[m] = rec.getEntryId(7);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            titles = authors = publishers = fileNames = formats = null;
            coverIds = null;
            covers = null;
            types = pages = orders = null;
            count = 0;
        }
    }

    /**
     * Fills every empty cover slot with a bundled picture chosen by type, synchronously. If no
     * type 3 entry needed a picture in this pass, it then starts a background scan of the cache
     * file that replaces matching placeholders with real covers; otherwise no scan starts. Returns
     * at once when a pass is already flagged or the covers array does not exist.
     */
    public final void loadCovers() {
        if (loading || covers == null) return;
        loading = true;
        boolean needLoad = true;
        for (int m = 0; m < count; m++) {
            if (covers[m] == null) {
                // Type 3 picks a tag picture from the format compared case-insensitively: brm,
                // umd, or the txt picture for anything else.
                if (types[m] == 3) {
                    needLoad = false;
                    formats[m].toLowerCase();
                    byte[] tmpCover = null;
                    String res0 = "/bypic/brmTag.png";
                    if (formats[m].toLowerCase().equals("brm"))
                        res0 = "/bypic/brmTag.png";
                    else if (formats[m].toLowerCase().equals("umd"))
                        res0 = "/bypic/umdTag.png";
                    else res0 = "/bypic/txtTag.png";
                    covers[m] = WinduMIDlet.instance.layout.loadImage(res0, 0, 0, tmpCover);
                }
                else if  (types[m] == 2)
                    covers[m] = WinduMIDlet.instance.layout.loadImage("/bypic/lincover.png", 0, 0, null);
                else {
                    covers[m] = WinduMIDlet.instance.layout.loadImage("/bypic/defcover.png", 0, 0, null);
                }
            }
        }
        // Example: two entries of types 1 and 2 with empty slots get placeholders and needLoad
        // stays true, so the scan thread starts; a single type 3 entry with an empty slot would
        // stop it.
        if (needLoad) {
            needsRewrite = false;
            // This job only reads; no rewrite.
            cacheMode = 1;
            Thread coverCacheLoader = new Thread(this);
            coverCacheLoader.start();
        }
    }

    private void writeCoverCache() {
        loading = true;
        if (FileManager.defaultFolder.startsWith("file:///")) {
            FileStore frs = null;
            FileStore frsW = null;
            try {
                frs = new FileStore(FileManager.defaultFolder + "bybkpic.dt", cacheMode);
                if (needsRewrite)
                    frsW = new FileStore(FileManager.defaultFolder + "bybkpic0.dt", 2);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // If the second file could not be opened the scan goes on as read only, so the old
            // file is kept.
            if (frsW == null)
                needsRewrite = false;
            if (frs != null) {
                long bseCount = 0;
                byte idBytes[];
                byte lenBytes[];
                byte bse[];
                // each record: 4-byte cover id, 4-byte length, then the image data
                while ((idBytes = frs.readBytes((int)bseCount, 4)) != null) {
                    int resId = ResourceArchive.readInt(idBytes);
                    bseCount += 4;
                    lenBytes = frs.readBytes((int)bseCount, 4);
                    // A record cut short at its length or its data ends the scan without error.
                    if (lenBytes == null) break;
                    int lng = ResourceArchive.readInt(lenBytes);
                    bseCount += 4;
                    bse = frs.readBytes((int) bseCount, lng);
                    if (bse == null) break;
                    bseCount += lng;
                    // Only records whose id matches a current entry are copied; if an id appears
                    // in several records, each of them is copied.
                    if (applyCover(resId, bse)) {
                        if (needsRewrite) {
                            frsW.write(idBytes);
                            frsW.write(lenBytes);
                            frsW.write(bse);
                        }
                    }
                }
                // The old file is deleted before it is closed, so the copy can take its name.
                if (needsRewrite) {
                    try { frs.connection.delete(); } catch (Exception e) { }
                }
                frs.close2();
            }
            // The copy is renamed to the cache name and closed; a failed rename is ignored.
            if (needsRewrite) {
                frs = frsW;
                String newFile = FileManager.defaultFolder + "bybkpic.dt";
                frsW = null;
                try { frs.connection.rename(newFile); } catch (Exception e) { }
                frs.close2();
            }
            cacheReady = true;
        }
        // This runs on the scan thread, so the listener is called from that thread.
        if (cacheReady && listener != null)
            listener.onCommand(UiResources.dialogCommands[110], (byte) -1);
    }

    public final byte[] readCachedCover(int coverId) {
        if (FileManager.defaultFolder.startsWith("file:///")) {
            FileStore frs = null;
            try {
                frs = new FileStore(FileManager.defaultFolder + "bybkpic.dt", cacheMode);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (frs != null) {
                long bseCount = 0;
                byte bse[];
                while ((bse = frs.readBytes((int) bseCount, 4)) != null) {
                    int resId = ResourceArchive.readInt(bse);
                    bseCount += 4;
                    bse = frs.readBytes((int) bseCount, 4);
                    if (bse == null) break;
                    int lng = ResourceArchive.readInt(bse);
                    bseCount += 4;
                    bse = frs.readBytes((int) bseCount, lng);
                    if (bse == null) break;
                    bseCount += lng;
                    if (resId == coverId) {
                        frs.close2();
                        return bse;
                    }
                }
                frs.close2();
            }
        }
        return null;
    }

    /**
     * Decodes the bytes into a cover for the first entry whose id equals resId and releases the
     * image it replaces; returns false and changes nothing when no entry matches. Synchronized
     * like addEntry and removeAt, so those two cannot swap the arrays during the search.
     */
    private synchronized boolean applyCover(int resId, byte[] cover) {
        if (coverIds != null) {
            for (int m = 0; m < coverIds.length; m++) {
                if (resId == coverIds[m]) {
                    // The image name is built from the id, so id 17 gives 17Cover.png.
                    SizedImage newCover = WinduMIDlet.instance.layout.loadImage(resId + "Cover.png",
                            -1, 44, cover);
                    SizedImage oldCover = covers[m];
                    covers[m] = newCover;
                    if (oldCover != null)
                        WinduMIDlet.instance.layout.releaseImage(oldCover);
                    return true;
                }
            }
        }
        return false;
    }

    public final void markDirty() {
        dirty = true;
    }

    /**
     * Writes the whole list as one record text, but only when markDirty was called since the last
     * save, and clears the flag first. Each entry becomes a child with five strings and three
     * integers in the order the constructor reads them, so the two must change together. An empty
     * list is written as an empty string.
     */
    public final void saveList() {
        if (!dirty) return;
        dirty = false;
        if (count > 0) {
            EntryList root = new EntryList();
            for (int m = 0; m < count; m++) {
                EntryList rec = new EntryList();
                rec.add(new TypedValue(titles[m], (byte)0));
                rec.add(new TypedValue(authors[m], (byte)0));
                rec.add(new TypedValue(publishers[m], (byte)0));
                rec.add(new TypedValue(fileNames[m], (byte)0));
                rec.add(new TypedValue(formats[m], (byte)0));
                rec.add(new TypedValue(new Integer(coverIds[m]), (byte)1));
                rec.add(new TypedValue(new Integer(types[m]), (byte)1));
                // pages is always written, so records saved here have eight fields.
                rec.add(new TypedValue(new Integer(pages[m]), (byte)1));
                root.add(new TypedValue(rec, (byte)3));
            }
            RecordStorage.writeRecord("lbookList", root.toText(), (byte)1);
        }
        else
            RecordStorage.writeRecord("lbookList", "", (byte)1);
    }

    /**
     * Returns the image for entry mark, first running a cover pass if its slot is empty. Clearing
     * loading forces that pass even when an earlier one is still flagged, and loadCovers gives
     * every empty slot a placeholder before it returns.
     */
    public final Image getCover(int mark) {
        if (covers[mark] == null) {
            loading = false;
            loadCovers();
        }
        return covers[mark].image;
    }

    /**
     * Releases every decoded cover and empties its slot, and clears loading so a later loadCovers
     * runs again.
     */
    private void clearCovers() {
        loading = false;
        for (int m = 0; m < count; m++) {
            if (covers[m] != null) {
                WinduMIDlet.instance.layout.releaseImage(covers[m]);
                covers[m] = null;
            }
        }
    }

    /**
     * Moves entry selected to index 0 and shifts the entries before it down by one, keeping the
     * order of the rest; for example A,B,C,D with selected 2 becomes C,A,B,D. The list is then
     * saved at once. The parameter hides the field of the same name, and that field is not changed
     * here.
     */
    public final void moveToFront(int selected) {
        if (selected == 0) return;
        String tmp = titles[selected];
        String tmp1 = authors[selected];
        String tmp2 = publishers[selected];
        String tmp3 = fileNames[selected];
        String tmp4 = formats[selected];
        SizedImage tmp5 = covers[selected];
        int tmp6 = coverIds[selected];
        int tmp7 = types[selected];
        int tmp8 = orders[selected];
        int tmp9 = pages[selected];
        // Walks backwards so each slot is read before it is overwritten.
        for (int m = selected; m > 0; --m) {
            titles[m] = titles[m - 1];
            authors[m] = authors[m - 1];
            publishers[m] = publishers[m - 1];
            fileNames[m] = fileNames[m - 1];
            formats[m] = formats[m - 1];
            coverIds[m] = coverIds[m - 1];
            types[m] = types[m - 1];
            pages[m] = pages[m - 1];
            orders[m] = orders[m - 1];
            covers[m] = covers[m - 1];
        }
        titles[0] = tmp;
        authors[0] = tmp1;
        publishers[0] = tmp2;
        fileNames[0] = tmp3;
        formats[0] = tmp4;
        coverIds[0] = tmp6;
        types[0] = tmp7;
        pages[0] = tmp9;
        covers[0] = tmp5;
        orders[0] = tmp8;
        markDirty();
        saveList();
    }

    /**
     * Adds a book at index 0. When the new entry is not type 3 and an existing file name ends with
     * its file name, that entry is updated in place and moved to the front instead. changed ends
     * true only when a new entry was created, which lets setPendingCover file its cover under
     * coverIds[0]. Nothing is saved here, and exceptions are printed and swallowed.
     */
    public final synchronized void addEntry(EntryList entry) {
        changed = false;
        try {
        // An empty store builds one-element arrays from the entry.
        if (fileNames == null) {
            count = 1;
            selected = 0;
            titles = new String[] { entry.getEntryName(0) };
            authors = new String[] { entry.getEntryName(1) };
            publishers = new String[] { entry.getEntryName(2) };
            fileNames = new String[] { entry.getEntryName(3) };
            formats = new String[] { entry.getEntryName(4) };
            coverIds = new int[]{entry.getEntryId(5)};
            types = new int[]{entry.getEntryId(6)};
            if (entry.count < 8)
                pages = new int[] { -1 };
            else
                pages = new int[] { entry.getEntryId(7) };
            orders = new int[] {0};
            covers = new SizedImage[1];
            changed = true;
            return;
        }
        int pos = -1;
        // Type 3 entries are never matched against existing ones, so each one adds a new entry.
        if (entry.getEntryId(6) != 3) {
            String fileName = entry.getEntryName(3);
            for (int m = 0; m < fileNames.length; m++) {
                // Suffix match: an existing path that ends with the new file name counts as the
                // same book, and the first such entry wins.
                if (fileNames[m].endsWith(fileName)) {
                    pos = m;
                    break;
                }
            }
        }
        if (pos >= 0) {
            titles[pos] = entry.getEntryName(0);
            authors[pos] = entry.getEntryName(1);
            publishers[pos] = entry.getEntryName(2);
            fileNames[pos] = entry.getEntryName(3);
            formats[pos] = entry.getEntryName(4);
            coverIds[pos] = entry.getEntryId(5);
            types[pos] = entry.getEntryId(6);
            // Without an eighth field the old page value is kept.
            if (entry.count >= 8)
                pages[pos] = entry.getEntryId(7);
            // moveToFront also marks the list dirty and saves it; an update at index 0 is not
            // saved here.
            if (pos > 0) {
                moveToFront(pos);
                selected = 0;
            }
        }
        else {
            // Prepend: the new entry takes slot 0 and each old array is copied one place to the
            // right, so old index m becomes m + 1.
            count += 1;
            selected = 0;
            String[] tmp0 = new String[count];
            String[] tmp1 = new String[count];
            String[] tmp2 = new String[count];
            String[] tmp3 = new String[count];
            String[] tmp4 = new String[count];
            int[] tmp6 = new int[count];
            int[] tmp7 = new int[count];
            int[] tmp8 = new int[count];
            int[] tmp10 = new int[count];
            SizedImage[] tmp5 = new SizedImage[count];

            tmp0[0] = entry.getEntryName(0);
            tmp1[0] = entry.getEntryName(1);
            tmp2[0] = entry.getEntryName(2);
            tmp3[0] = entry.getEntryName(3);
            tmp4[0] = entry.getEntryName(4);
            tmp6[0] = entry.getEntryId(5);
            tmp7[0] = entry.getEntryId(6);
            // Without an eighth field the new entry's page stays 0 from the fresh array, not -1 as
            // in the constructor.
            if (entry.count >= 8)
                tmp10[0] = entry.getEntryId(7);
            System.arraycopy(titles, 0, tmp0, 1, titles.length);
            System.arraycopy(authors, 0, tmp1, 1, authors.length);
            System.arraycopy(publishers, 0, tmp2, 1, publishers.length);
            System.arraycopy(fileNames, 0, tmp3, 1, fileNames.length);
            System.arraycopy(formats, 0, tmp4, 1, formats.length);
            System.arraycopy(coverIds, 0, tmp6, 1, coverIds.length);
            System.arraycopy(types, 0, tmp7, 1, types.length);
            System.arraycopy(orders, 0, tmp8, 1, orders.length);
            // Slot 0 of the new covers array is null until a cover pass or applyCover fills it.
            System.arraycopy(covers, 0, tmp5, 1, covers.length);
            System.arraycopy(pages, 0, tmp10, 1, pages.length);

            titles = tmp0;
            authors = tmp1;
            publishers = tmp2;
            fileNames = tmp3;
            formats = tmp4;
            coverIds = tmp6;
            types = tmp7;
            orders = tmp8;
            covers = tmp5;
            pages = tmp10;
            changed = true;
        }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first index whose stored file name ends with fileName, using the same suffix
     * rule as addEntry, or -1 when there is none or the list is empty.
     */
    public final int indexOfFile(String fileName) {
        if (fileNames == null) return -1;
        for (int m = 0; m < fileNames.length; m++) {
            if (fileNames[m].endsWith(fileName))
                return m;
        }
        return -1;
    }

    /**
     * Removes entry mark by copying the entries before and after it into arrays one shorter,
     * releases its cover and saves at once. Removing the only remaining entry sets every array to
     * null and releases all covers. mark must be a valid index.
     */
    public final synchronized void removeAt(int mark) {
        if (count <= 1) {
            clearCovers();
            count = 0;
            selected = 0;
            titles = null;
            authors = null;
            publishers = null;
            fileNames = null;
            formats = null;
            coverIds = null;
            covers = null;
            types = null;
            pages = null;
            orders = null;
        }
        else {
            count--;
            // Keeps selected inside the shorter list; with 3 entries left, a selected of 3 becomes
            // 2.
            if (selected >= count)
                selected = count - 1;
            String[] tmp0 = new String[count];
            String[] tmp1 = new String[count];
            String[] tmp2 = new String[count];
            String[] tmp3 = new String[count];
            String[] tmp4 = new String[count];
            SizedImage[] tmp5 = new SizedImage[count];
            int[] tmp6 = new int[count];
            int[] tmp7 = new int[count];
            int[] tmp8 = new int[count];
            int[] tmp10 = new int[count];
            if (mark != 0) {
                System.arraycopy(titles, 0, tmp0, 0, mark);
                System.arraycopy(authors, 0, tmp1, 0, mark);
                System.arraycopy(publishers, 0, tmp2, 0, mark);
                System.arraycopy(fileNames, 0, tmp3, 0, mark);
                System.arraycopy(formats, 0, tmp4, 0, mark);
                System.arraycopy(covers, 0, tmp5, 0, mark);
                System.arraycopy(coverIds, 0, tmp6, 0, mark);
                System.arraycopy(types, 0, tmp7, 0, mark);
                System.arraycopy(orders, 0, tmp8, 0, mark);
                System.arraycopy(pages, 0, tmp10, 0, mark);
            }
            // The removed entry's cover is released before the arrays are replaced.
            if (covers[mark] != null)
                WinduMIDlet.instance.layout.releaseImage(covers[mark]);
            // Example: four entries and mark 1 give count 3; slot 0 was copied above, then len 2
            // copies old slots 2 and 3 into 1 and 2. Removing the last index skips this copy.
            if (mark < count) {
                int len = count - mark;
                System.arraycopy(titles, mark + 1, tmp0, mark, len);
                System.arraycopy(authors, mark + 1, tmp1, mark, len);
                System.arraycopy(publishers, mark + 1, tmp2, mark, len);
                System.arraycopy(fileNames, mark + 1, tmp3, mark, len);
                System.arraycopy(formats, mark + 1, tmp4, mark, len);
                System.arraycopy(covers, mark + 1, tmp5, mark, len);
                System.arraycopy(coverIds, mark + 1, tmp6, mark, len);
                System.arraycopy(types, mark + 1, tmp7, mark, len);
                System.arraycopy(orders, mark + 1, tmp8, mark, len);
                System.arraycopy(pages, mark + 1, tmp10, mark, len);
            }
            titles = tmp0;
            authors = tmp1;
            publishers = tmp2;
            fileNames = tmp3;
            formats = tmp4;
            covers = tmp5;
            coverIds = tmp6;
            types = tmp7;
            orders = tmp8;
            pages = tmp10;
            count = titles.length;
        }
        markDirty();
        saveList();
    }

    /**
     * Starts a thread to append cover to the cache, but only when the last addEntry created a new
     * entry, since run files it under coverIds[0]; a null cover or an update of an existing entry
     * is ignored.
     */
    public final void setPendingCover(byte[] cover) {
        if (cover == null) return;
        if (!changed) return;
        pendingCover = cover;
        Thread coverCacheLoader = new Thread(this);
        coverCacheLoader.start();
    }

    /**
     * Thread body for both cache jobs. Without pendingCover it waits 300 ms and then scans the
     * cache. With one it appends a record for coverIds[0], after first checking free space and
     * compacting the file when it has grown past the limit. Exceptions end the job without being
     * reported beyond a printed trace.
     */
    public final void run() {
        try {
        if (pendingCover == null) {
            Thread.sleep(300);
            writeCoverCache();
            return;
        }
        FileStore writer = null;
        // 3145728 bytes is 3 MiB, the size past which the cache file is compacted; 102400 bytes is
        // 100 KiB of free space required beyond the new cover.
        int cacheSize = 3145728, cacheFree = 102400;
        // Clearing changed means another cover needs a new addEntry first.
        changed = false;
        if (FileManager.defaultFolder.startsWith("file:///")) {
            try {
                writer = new FileStore(FileManager.defaultFolder + "bybkpic.dt", 3);
                // Example: a 50000 byte cover needs at least 152400 bytes available; with less, or
                // with no connection, the cover is dropped.
                if ((writer.connection != null ? writer.connection.availableSize() : 0L) < pendingCover.length + cacheFree) {
                    writer.close2();
                    pendingCover = null;
                    return;
                }
                // rebuild the cache file once it grows past the size limit
                if (writer.fileSize > cacheSize) {
                    writer.close2();
                    // The rewrite keeps only records whose id matches a current entry, and the
                    // file is then reopened for the append.
                    needsRewrite = true;
                    cacheMode = 3;
                    writeCoverCache();
                    writer = new FileStore(FileManager.defaultFolder + "bybkpic.dt", 2);
                }
                // Same record layout that writeCoverCache and readCachedCover read: id, length,
                // then the bytes.
                writer.write(ResourceArchive.writeInt(coverIds[0]));
                writer.write(ResourceArchive.writeInt(pendingCover.length));
                writer.write(pendingCover);
                writer.close2();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        pendingCover = null;
        } catch (Exception e) { }
    }

    /**
     * Returns the shared store, creating it on first use with the given listener; later callers
     * share it, but their listener is not stored. Each call must be paired with release.
     */
    public static BookmarkStore acquire(Host listener) {
        if (instance == null) {
            instance = new BookmarkStore(1, listener);
        }
        users++;
        return instance;
    }

    /**
     * Drops one user; the last one releases all covers and forgets the shared object, so the next
     * acquire reloads the list from storage. The listener of this object is cleared on every call.
     */
    public final void release() {
        users--;
        if (users == 0) {
            instance.clearCovers();
            instance = null;
        }
        listener = null;
    }
}
