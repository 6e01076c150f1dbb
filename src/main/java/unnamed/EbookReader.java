/*
 * Opens a packed e-book file, reads its records into a table of content blocks plus a few known
 * sections, and serves the text to a reader view. accept must run first. It scans the whole file
 * once: header records set the title, metadata, display mode and the file positions of the
 * sections, and block records give each stored block's position and length. layoutText then turns
 * the text-block index into either 16384-character virtual windows, which loadWindow inflates on
 * demand and findAt copies from, or one laid-out paragraph string kept in windows[0]. Chapters
 * come from two sections paired by position. Bookmarks are kept through Storage as one
 * tab-delimited string.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * 手机电子书。
 */
public final class EbookReader implements Document {
    private BookFile reader; // 电子书数据访问器
    private ItemRef source; // 数据源
    private String title; // 名称
    /**
     * Each entry's timestamp field holds the file position of its block record, so the payload
     * always starts 9 bytes later and runs length - 9 bytes.
     */
    private CacheEntry[] entries; // 内容字块目录
    /**
     * Six rows of {section kind code 0x81..0x86, file offset}; the offsets start at 0 and are
     * filled from header tags 129..134.
     */
    private int[][] sections; // 功能字块目录
    /**
     * Slot 0 is the window being read and slot 1 the one before it; loadWindow swaps or shifts
     * them so two neighbouring blocks stay inflated.
     */
    private TextRun[] windows; // 缓冲内容
    private int pages; // 渲染后总长
    private IdLabel[] chapters; // 章节对象
    private String[] chapterTitles; // 章节标题
    private int[] chapterOffsets; // 章节偏移
    private IdLabel[] bookmarks; // 书签对象
    private byte[] textBlock; // 文本块(仅供初始化用)
    private int[][] lineIndex; // 段落偏移索引
    private byte mode; // 0原始字块 1显示段落 2显示段落及章节标题
    private String info; // 电子书信息
    private String author; // 作者

    /**
     * 初始化。
     */
    public EbookReader() {
        // Both windows start as empty runs so that findAt and loadWindow can read windows[0] and
        // windows[1] before any block is loaded.
        info = " ";
        author = " ";
        mode = 0;
        windows = new TextRun[2];
        windows[0] = new TextRun();
        windows[1] = new TextRun();
    }

    /**
     * 初始化数据。
     */
    public final boolean accept(ItemRef ref) {
        // Row order matters: layoutText and the chapter loaders read rows 0, 2 and 3 by index, and
        // findSectionKind reports the code in column 0.
        sections = new int[0x06][0x02];
        sections[0][0] = 0x81;
        sections[1][0] = 0x82;
        sections[2][0] = 0x83;
        sections[3][0] = 0x84;
        sections[4][0] = 0x85;
        sections[5][0] = 0x86;
        source = ref;
        reader = new BookFile(source.label, 1);
        // The default title is the part of the path after the last '/', or the whole path if there
        // is none; a title header record replaces it.
        title = source.label.substring(source.label.lastIndexOf("/"
                .charAt(0)) + 1);

        DataInputStream ins = null;
        try {
            if ((ins = reader.openStream()) == null) {
                throw new Exception("初始化读取数据失败。");
            }
            // The file must begin with a fixed four-byte signature; any other value stops loading.
            int id = readInt(ins);
            if (id != 0xDE9A9B89) {
                throw new Exception("文件不识别。");
            }
            Vector tmp = new Vector();
            byte[] buf, buf2;
            // count tracks the file position of the next record, starting after the 4-byte
            // signature, so block records can later be re-read straight from the file.
            int tag, size, count = 4;
            while (true) {
                int kind = ins.read();
                if (kind == 0x23) { // 书籍信息
                    // Header record layout: kind byte, 2-byte tag with its low byte first, one
                    // ignored byte, then a size byte that counts the whole record including these
                    // 5 header bytes.
                    tag = (short) (((buf = readBytes(ins, 2))[1] & 0xFF) << 8 | buf[0] & 0xFF);
                    ins.readByte();
                    count += (size = ins.readUnsignedByte()); // 字块大小
                    if (size < 5) {
                        throw new Exception("文件不识别。");
                    }
                    // For example size 9 leaves a 4-byte value; size below 5 would give a negative
                    // length and is rejected above.
                    buf = readBytes(ins, size - 5); // 字块大小-5即数值大小
                    switch (tag) {
                    case 2: // 标题。
                        title = StringTable.bytesToString(buf);
                        break;
                    case 3: // 作者。
                        author = StringTable.bytesToString(buf);
                        info += ("\n作者："+author);
                        break;
                    case 4: // 日期。
                        info += ("\n日期："+StringTable.bytesToString(buf));
                        break;
                    case 5: // 附加到日期之后。
                        info += ("-"+StringTable.bytesToString(buf));
                        break;
                    case 6: // 附加到日期之后。
                        info += ("-"+StringTable.bytesToString(buf));
                        break;
                    case 7: // 类别。
                        info+=("\n类别："+StringTable.bytesToString(buf));
                        break;
                    case 11: // 显示长度。
                        // The stored length is halved to get the display length; the chapter
                        // offsets are halved the same way in raw mode.
                        pages = StringTable.readInt(buf) / 2;
                        break;
                    case 14: // 段落模式。
                        if(buf[0]!=0) mode = 1;
                        break;
                    case 15: // 带章节标题的段落模式。
                        if(buf[0]!=0) mode = 2;
                        break;
                    case 129: // 文本块。
                        sections[0][1] = StringTable.readInt(buf);
                        break;
                    case 130:
                        buf2 = new byte[4];
                        // This tag's value has one leading byte before its 4-byte number, so the
                        // number is copied out from index 1.
                        System.arraycopy(buf, 1, buf2, 0, buf2.length);
                        sections[1][1] = StringTable.readInt(buf2);
                        break;
                    case 131: // 章节偏移。
                        sections[2][1] = StringTable.readInt(buf);
                        break;
                    case 132: // 章节标题。
                        sections[3][1] = StringTable.readInt(buf);
                        break;
                    case 133:
                        sections[4][1] = StringTable.readInt(buf);
                        break;
                    case 134:
                        sections[5][1] = StringTable.readInt(buf);
                    default:
                        break;
                    }
                } else if (kind == 0x24) { // 读取内容字块。
                    CacheEntry item = new CacheEntry();
                    item.start = readInt(ins);
                    item.length = readInt(ins);
                    // count still points at this record's kind byte here, since it is advanced
                    // only after the payload is read.
                    item.timestamp = count;
                    // A block record header is kind byte plus two 4-byte ints, 9 bytes, so a
                    // length below 9 cannot be valid.
                    if (item.length < 9) {
                        throw new Exception("文件不识别。");
                    }

                    // A block is parsed now only if its start matches a section offset already set
                    // by an earlier header record; otherwise it is skipped and the sections are
                    // loaded later by position.
                    int sectionType = findSectionKind(item.start);
                    if (sectionType > 0) {
                        buf = readBytes(ins, item.length - 9);
                        // readBytes returns fewer bytes at end of stream, so a short result means
                        // the file is truncated.
                        if (buf.length != item.length - 9) {
                            throw new Exception("文件不识别。");
                        }
                        switch (sectionType) {
                        case 131: // 章节偏移。
                            parseChapterOffsets(buf);
                            break;
                        case 132: // 章节标题。
                            parseChapterTitles(buf);
                            break;
                        case 129: // 文本内容。
                            textBlock = buf;
                            break;
                        default:
                            break;
                        }
                    } else {
                        if (readBytes(ins, item.length - 9).length != item.length - 9) {
                            throw new Exception("文件不识别。");
                        }
                    }
                    // The whole record, header included, is added, keeping count equal to the next
                    // record's position.
                    count += item.length;
                    tmp.addElement(item);
                } else if (kind == -1) { // 已读完。
                    break;
                } else { // 其它记录，跳过。
                    // Any other record is taken as 22 bytes long: the kind byte plus 0x15 skipped
                    // bytes, counting only what skip actually passed.
                    count += 1 + (int) ins.skip(0x15);
                }
            }
            try {
                ins.close();
            } catch (Exception e) {
            }
            // Entries keep file order, and loadWindow and findEntryIndex both rely on that order
            // when scanning.
            entries = new CacheEntry[tmp.size()];
            for (int i = tmp.size() - 1; i >= 0; i--) {
                entries[i] = (CacheEntry) tmp.elementAt(i);
            }
            // Layout must follow the scan because it needs the full entries table and every
            // section offset.
            layoutText(); // 排版
            info += "\n ";
            if (sections[0x01][0x01] != 0) {
                info += ("\tpFF0140" + sections[0x01][0x01]);
            }
            // Success returns false; every failure leaves through the exception below instead.
            return false;
        } catch (Throwable e) {
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e2) {
                }
            }
            // Any error, checked or not, is rethrown unchanged after the stream is closed.
            throw sneakyThrow(e);
        }
    }

    /**
     * 取得显示长度。
     */
    public final int size() {
        return pages;
    }

    /**
     * 产生标题列表。
     */
    public final IdLabel[] getChapters() {
        // The list is built once and cached; save clears the cache.
        if (chapters != null) {
            return chapters;
        }
        chapters = new IdLabel[1];
        chapters[0] = new IdLabel(0, "第一章");
        // Both the chapter-offset and chapter-title sections must be present; otherwise one
        // default chapter at offset 0 is returned.
        if ((sections[0x02][0x01] != 0) && (sections[0x03][0x01] != 0)) {
            if (chapterOffsets == null) {
                loadChapterOffsets();
            }
            if (chapterTitles == null) {
                loadChapterTitles();
            }
            if ((chapterOffsets != null) && (chapterTitles != null)) {
                // Offsets and titles pair up by position, and extra items in the longer list are
                // dropped. By now the offsets have been rewritten by layoutText into display
                // positions.
                int limit = chapterTitles.length;
                if (limit > chapterOffsets.length) {
                    limit = chapterOffsets.length;
                }
                if (limit > 0) {
                    chapters = new IdLabel[limit];
                    for (int i = limit - 1; i >= 0; i--) {
                        chapters[i] = new IdLabel(chapterOffsets[i],
                                chapterTitles[i]);
                    }
                }
            }
        }
        return chapters;
    }

    /**
     * 产生书签列表。
     */
    public final IdLabel[] getBookmarks() {
        if (bookmarks == null) {
            String tmp;
            // The stored string starts with a marker character and holds each bookmark as tab,
            // high 16 bits of the offset as a char, low 16 bits as a char, the name, then a
            // closing tab.
            if ((tmp = Storage.load("bookmark", source.id)) != null) {
                int offset;
                char[] chars = tmp.toCharArray();
                bookmarks = null;
                for (int i = 0; i < chars.length; i++) {
                    if (chars[i] == '\t') {
                        // Example: chars 0x0001 and 0x1170 give 65536 + 4464 = 70000.
                        offset = ((chars[i + 1] & 0xFFFF) << 0x10)
                                + chars[i + 0x02];
                        int begin = i + 0x03;
                        // 查找名称结尾的'\t'
                        for (i += 0x03; chars[i] != '\t'; i++) {
                        }
                        if (bookmarks == null) {
                            bookmarks = new IdLabel[1];
                            bookmarks[0] = new IdLabel(offset, new String(
                                    chars, begin, i - begin));
                        } else {
                            // Each parsed bookmark is put at the front, so the array is the
                            // reverse of the stored order.
                            IdLabel[] tmp2;
                            (tmp2 = new IdLabel[bookmarks.length + 1])[0] = new IdLabel(
                                    offset, new String(chars, begin, i
                                            - begin));
                            System.arraycopy(bookmarks, 0, tmp2, 1,
                                    bookmarks.length);
                            bookmarks = null;
                            bookmarks = tmp2;
                        }
                    }
                }
            }
        }
        return bookmarks;
    }

    /**
     * 读取内容字块窗口。
     */
    private boolean loadWindow(int handle) {
        int begin = -1;
        // If the previous window already covers the handle, the two slots are swapped and nothing
        // is read or inflated.
        if ((windows[1].index >= 0) && (handle >= windows[1].start)
                && (handle < windows[1].end)) {
            TextRun tmp = windows[0];
            windows[0] = windows[1];
            windows[1] = tmp;
            return true;
        }
        // Finds the entry whose virtual range [handle, handle + 0x4000) contains the position;
        // entries with a negative handle were not placed by layoutText and are skipped.
        for (int i = entries.length - 1; i >= 0; i--) {
            if ((entries[i].handle >= 0) && (handle >= entries[i].handle)
                    && (handle < entries[i].handle + 0x4000)) {
                begin = i;
                break;
            }
        }
        if (begin >= 0) {
            byte[] buf;
            // A null read gives false and leaves both windows unchanged.
            if ((buf = reader.read(entries[begin].timestamp + 9L, entries[begin].length - 9)) == null) {
                return false;
            }
            // 保留上一个窗口
            windows[1] = windows[0];
            windows[0] = null;

            windows[0] = new TextRun();
            windows[0].index = begin;
            windows[0].start = entries[begin].handle;
            try {
                ZlibInflater zi=new ZlibInflater();
                zi.setInput(buf, 0, buf.length);
                // The inflated block is decoded from a fixed 0x8000-byte buffer.
                byte[] buf2 = new byte[0x8000];
                zi.inflate(buf2, 0, buf2.length);
                zi.end();
                windows[0].chars = StringTable.bytesToChars(buf2);
            } catch (Exception e) {
                // On a decompression error the old current window is put back before the exception
                // goes on, so slot 0 never stays half built.
                windows[0] = windows[1];
                throw sneakyThrow(e);
            }
            System.gc();
            // end is exclusive and follows the decoded char count, so the last block can be
            // shorter than 0x4000.
            windows[0].end = windows[0].start + windows[0].chars.length;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 返回step与max之差。
     */
    public final int search(char[] targ, int max, int step) {
        // Returns step - max and does not use targ.
        return step - max;
    }

    /**
     * 插入描述和定位对象到书签表。
     */
    public final void insert(String name, int offset) {
        // getBookmarks loads any stored list first, so the new bookmark is added to the front of
        // the saved ones instead of replacing them.
        if ((getBookmarks() == null) || (bookmarks.length == 0)) {
            bookmarks = new IdLabel[1];
            bookmarks[0] = new IdLabel(offset, name);
        } else {
            IdLabel[] tmp2;
            (tmp2 = new IdLabel[bookmarks.length + 1])[0] = new IdLabel(offset,
                    name);
            System.arraycopy(bookmarks, 0, tmp2, 1, bookmarks.length);
            bookmarks = null;
            bookmarks = tmp2;
        }
        saveBookmarks();
    }

    /**
     * 将描述和定位为offset的书签对象删除。
     */
    public final void remove(int offset) {
        if ((getBookmarks() == null) || (bookmarks.length <= 0)) {
            return;
        }
        int idx = -1;
        for (int i = 0; i < bookmarks.length; i++) {
            // Only the first bookmark at that offset is removed; if none matches, the list is
            // saved unchanged.
            if (bookmarks[i].code == offset) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            if (bookmarks.length == 1) {
                bookmarks = null;
            } else {
                IdLabel[] tmp2 = new IdLabel[bookmarks.length - 1];
                System.arraycopy(bookmarks, 0, tmp2, 0, idx);
                // Example: removing index 1 of 4 copies item 0, then items 2 and 3 into slots 1
                // and 2.
                System.arraycopy(bookmarks, idx + 1, tmp2, idx, tmp2.length
                        - idx);
                bookmarks = null;
                bookmarks = tmp2;
            }
        }
        saveBookmarks();
    }

    /**
     * 保存书签。
     */
    private void saveBookmarks() {
        // The leading character is always written, so an empty list is saved as just that one
        // character.
        String tmp = "a";
        if ((bookmarks != null) && (bookmarks.length > 0)) {
            for (int i = 0; i < bookmarks.length; i++) {
                tmp += '\t';
                // The offset is split into two 16-bit chars, which getBookmarks joins again.
                tmp += (char) (bookmarks[i].code >> 0x10);
                tmp += (char) bookmarks[i].code;
                tmp += bookmarks[i].name;
                tmp += '\t';
            }
        }
        Storage.save("bookmark", tmp, source.id);
    }

    /**
     * 取得原始字块。
     */
    public final byte[] getPage(int start) {
        // Returns the stored payload of the block whose start equals start, without inflating it,
        // or null if no block starts there.
        byte[] buf;
        int idx = -1;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].start == start) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            buf = reader.read(entries[idx].timestamp + 9L, entries[idx].length - 9);
            return buf;
        } else {
            return null;
        }
    }

    /**
     * 取得段落索引表。
     */
    public final int[][] getLayout() {
        // Holds {text-block value, position of the paragraph text} per paragraph; it is set only
        // in the two paragraph modes and is null in raw mode.
        return lineIndex;
    }

    /**
     * 空操作。
     */
    public final void seek(int v) {
    }

    public final void load() {
        // Replaces both windows with fresh empty runs, dropping any cached text.
        windows[0] = null;
        windows[1] = null;
        windows[0] = new TextRun();
        windows[1] = new TextRun();
    }

    /**
     * 释放所有对象。
     */
    public final void save() {
        // Closes the file and drops every table, so the reader cannot be used again without a new
        // accept.
        if (reader != null) {
            reader.close();
            reader = null;
        }
        entries = null;
        windows = null;
        chapters = null;
        chapterTitles = null;
        chapterOffsets = null;
        bookmarks = null;
        sections = null;
        lineIndex = null;
    }

    /**
     * 功能字块类别。
     */
    private int findSectionKind(int offset) {
        // Returns the kind code of the first section whose file offset equals offset, or -1 if
        // none does.
        int kind = -1;
        for (int i = 0; i < sections.length; i++) {
            if (sections[i][0x01] == offset) {
                kind = sections[i][0];
                break;
            }
        }
        return kind;
    }

    /**
     * 定位到内容表。
     */
    private int findEntryIndex(int offset) {
        // Linear scan by block start; returns -1 when no block starts at that offset.
        int index = -1;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].start == offset) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 读取指定位数目的数据。
     */
    private static byte[] readBytes(DataInputStream ins, int size) {
        // The buffer starts at most 4096 bytes and grows as it fills. For size 10000 it goes 4096,
        // then 8192, then 10000. A negative size gives an empty array.
        byte[] buf = new byte[size < 0 ? 0 : (size < 0x1000 ? size : 0x1000)];
        int offset = 0;
        int len = -1;
        while (size > 0) {
            if (offset == buf.length) {
                byte[] grown = new byte[offset + (size < offset ? size : offset)];
                System.arraycopy(buf, 0, grown, 0, offset);
                buf = grown;
            }
            len = -1;
            try {
                len = ins.read(buf, offset, buf.length - offset);
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
            // At end of stream the loop stops early, and the array is cut to the bytes actually
            // read so callers can compare its length.
            if (len == -1) {
                break;
            }
            offset += len;
            size -= len;
        }
        if (offset < buf.length) {
            byte[] part = new byte[offset];
            System.arraycopy(buf, 0, part, 0, offset);
            buf = part;
        }
        return buf;
    }

    /**
     * 将数据转换为整数。
     */
    private int readInt(DataInputStream ins) {
        byte[] buf;
        // Always asks for 4 bytes; StringTable.readInt decides how those bytes become the int.
        int value = StringTable.readInt(buf = readBytes(ins, 4));
        return value;
    }

    /**
     * 排版(仅在accept中使用)。
     */
    private void layoutText() {
        int[] index; // 文本偏移索引

        StringBuffer sb;
        int offset = 0;

        // The text block was kept during the scan only if its header record came first; otherwise
        // it is read again by its recorded offset.
        if (textBlock == null) {
            int idx = findEntryIndex(sections[0x00][0x01]);
            if (idx >= 0) {
                textBlock = reader.read(entries[idx].timestamp + 9L,
                        entries[idx].length - 9);
            } else {
                textBlock = null;
            }
            if (textBlock == null) {
                throw sneakyThrow(new Exception("获取文本块信息失败。"));
            }
        }
        // The text block decodes to an int list: block starts in raw mode, one value per paragraph
        // in the paragraph modes.
        index = StringTable.toIntArray(textBlock);

        switch (mode) {
        case 0: // 原始模式
            for (int i = 0; i < index.length; i++) {
                for (int j = 0; j < entries.length; j++) {
                    // Blocks named in the list get consecutive virtual positions 0, 16384, 32768
                    // and so on, in list order; unlisted blocks keep their old handle.
                    if (index[i] == entries[j].start) {
                        entries[j].handle = offset;
                        offset += 0x4000;
                        break;
                    }
                }
            }
            if (chapterOffsets == null) {
                loadChapterOffsets();
            }
            if (chapterOffsets != null) {
                for (int k = chapterOffsets.length - 1; k >= 0; k--) {
                    // 章节偏移折半
                    chapterOffsets[k] = chapterOffsets[k] / 2;
                }
            }
            break;
        case 1: // 段落模式
            windows[0] = null;
            windows[0] = new TextRun();
            windows[0].index = sections[0][1];
            windows[0].start = 0;
            // 拆段
            lineIndex = new int[index.length][2];
            String prefix = "";
            if (chapterOffsets == null) {
                loadChapterOffsets();
            }
            for (int i = 0, k = 0; k < index.length; k++) {
                // In this mode chapter offsets are paragraph numbers in ascending order; each
                // matching one is replaced by the character position where that paragraph starts.
                if ((chapterOffsets != null) && (i < chapterOffsets.length)
                        && (k == chapterOffsets[i])) {
                    chapterOffsets[i] = prefix.length();
                    i++;
                }

                sb = new StringBuffer(prefix);
                // Each paragraph is four spaces then the marker "\t", "p". For paragraphs 0 and 1
                // the text positions are 4 and 10, and the built string grows by 6 each time.
                sb.append("    ");
                lineIndex[k][0] = index[k];
                lineIndex[k][1] = sb.length();
                sb.append("\tp");
                prefix = sb.toString();
            }
            // window.chars已排版
            windows[0].end = prefix.length();
            windows[0].chars = prefix.toCharArray();
            // The whole laid-out text lives in window 0, so the display length becomes its char
            // count.
            pages = windows[0].chars.length;
            break;
        case 2: // 段落模式，插入章节标题
            windows[0] = null;
            windows[0] = new TextRun();
            windows[0].index = sections[0][1];
            windows[0].start = 0;
            // 拆段
            lineIndex = new int[index.length][2];
            prefix = "";
            if (chapterTitles == null) {
                loadChapterTitles();
            }
            if (chapterOffsets == null) {
                loadChapterOffsets();
            }
            for (int i = 0, k = 0; k < index.length; k++) {
                if ((chapterTitles != null) && (chapterOffsets != null) && (i < chapterTitles.length)
                        && (i < chapterOffsets.length) && (k == chapterOffsets[i])) {
                    // The chapter offset points at the title, which is placed just before that
                    // paragraph's indent.
                    chapterOffsets[i] = prefix.length();
                    prefix += chapterTitles[i];
                    i++;
                }

                sb = new StringBuffer(prefix);
                sb.append("    ");
                lineIndex[k][0] = index[k];
                lineIndex[k][1] = sb.length();
                sb.append("\tp");
                prefix = sb.toString();
            }
            // window.chars已排版
            windows[0].end = prefix.length();
            windows[0].chars = prefix.toCharArray();
            pages = windows[0].chars.length;
            break;
        }
        // The raw text block is dropped once laid out.
        textBlock = null;
    }

    /**
     * 到相邻段落标记"\tp"的距离。
     */
    public final int indexOf(int off, boolean dir) {
        int id = -1;
        switch (mode) {
        // Raw mode has no paragraph markers, so -1 is returned.
        case 0: // 原始模式返回-1
            return id;
        case 1:
        case 2:
            if ((windows[0] == null) | (windows[0].chars == null)) {
                return id;
            }
            if (dir) {
                // Forward: the distance from off to the char just after the next marker, e.g. off
                // 0 in "    \tp..." gives 6.
                for (int i = off; i < windows[0].chars.length; i++) {
                    if ((windows[0].chars[i] == '\t')
                            && (windows[0].chars[(i + 1)] == 'p')) {
                        return i + 2 - off;
                    }
                }
            } else {
                // Backward starts at off - 3, so a marker ending right at off is passed over. It
                // returns the distance back to the char after the marker before that, e.g. off 12
                // finds the marker at 4 and gives 6.
                for (int i = off - 3; i >= 0; i--) {
                    if ((windows[0].chars[i] == '\t')
                            && (windows[0].chars[(i + 1)] == 'p')) {
                        return off - i - 2;
                    }
                }
            }
            break;
        default:
            break;
        }
        return id;
    }

    private void loadChapterOffsets() {
        // Reads the chapter-offset section again from the file; if no block starts at its offset,
        // chapterOffsets stays as it was.
        int idx = findEntryIndex(sections[0x02][0x01]);
        if (idx >= 0) {
            parseChapterOffsets(reader.read(entries[idx].timestamp + 9L,
                    entries[idx].length - 9));
        }
    }

    private void loadChapterTitles() {
        int idx = findEntryIndex(sections[0x03][0x01]);
        if (idx >= 0) {
            parseChapterTitles(reader.read(entries[idx].timestamp + 9L,
                    entries[idx].length - 9));
        }
    }

    private void parseChapterOffsets(byte[] buf) {
        // Each call replaces the whole array, undoing any earlier halving or remapping.
        chapterOffsets = StringTable.toIntArray(buf);
    }

    private void parseChapterTitles(byte[] data) {
        String[] titles = null;
        int count = 0;

        // Null data or fewer than 2 bytes leaves chapterTitles null.
        if ((data != null) && (data.length >= 0x02)) {
            Vector tmp = new Vector();
            int size;
            for (int i = 0; i < data.length; i++) {
                // Each title is a length byte giving its byte count, then that many bytes, two per
                // char with the low byte first.
                size = data[i] & 0xFF;
                char[] chars;
                chars = new char[size / 0x02];
                for (int j = i + 1, k = 0; k < chars.length; k++) {
                    chars[k] = (char) (((data[j + 1] & 0xFF) << 8)
                            + ((data[j]) & 0xFF));
                    j += 2;
                }
                tmp.addElement(new String(chars));
                // Skips the title bytes; the loop's i++ then passes the length byte. Example: size
                // 4 gives 2 chars and the next length byte at i + 5.
                i += size;
            }
            titles = new String[tmp.size()];
            for (int i = tmp.size() - 1; i >= 0; i--) {
                titles[i] = (String) tmp.elementAt(i);
            }
        }
        chapterTitles = titles;
    }

    public final String getTitle() {
        return info;
    }

    public final String getAuthor() {
        return title;
    }

    public final String getPath() {
        return author;
    }

    public final TextSpan findAt(int offset, int max) {
        TextSpan r = new TextSpan();
        r.buffer = new char[max];
        // count records the requested start position, and buffer always has max slots even if
        // fewer chars are copied.
        r.count = offset;
        int remain = max; // 未复制数目
        int bufoff = 0; // bufoff为缓存偏移
        if (offset < pages) {
            if (offset < windows[0].start) {
            	System.out.println("1111");
                if ((offset + max) > windows[0].start) {
                	System.out.println("11115555");
                    // Example: window start 16384, offset 16380, max 10 gives bufoff 6. Window
                    // chars 0..6 go to buffer slots 4..10, then the earlier window supplies its
                    // chars 16380..16384 for slots 0..4.
                    bufoff = offset + max - windows[0].start;
                    int temroff = max - bufoff;
                    System.arraycopy(windows[0].chars, 0, r.buffer, temroff,
                            bufoff);
                    int t = temroff;
                    System.out.println("111155556666");
                    loadWindow(offset);
                    System.arraycopy(windows[0].chars, offset - windows[0].start,
                            r.buffer, 0, t);
                    return r;
                } else { // 读取前一个节点
                	System.out.println("111144");
                	loadWindow(offset);
                }
            } else if (offset >= windows[0].end) { // 读取下一个节点
            	System.out.println("222222");
            	loadWindow(offset);
            }
            if ((windows[0].index >= 0) && (offset >= windows[0].start)) {
            	System.out.println("3333333");
                // A span that ends before the window end is copied in one piece; otherwise the
                // rest is taken from the next window, loaded at the current end.
                if ((offset + max) < windows[0].end) {
                    System.arraycopy(windows[0].chars, offset - windows[0].start,
                            r.buffer, 0, remain);
                } else { // 先复制当前字块范围内的数据
                    int tempLen = windows[0].end - offset;
                    System.arraycopy(windows[0].chars, offset - windows[0].start,
                            r.buffer, 0, tempLen); // 临时拷贝
                    bufoff = tempLen;
                    remain = remain - tempLen;
                    if (loadWindow(windows[0].end)) {
                        System.arraycopy(windows[0].chars, 0, r.buffer, bufoff,
                                remain);
                    }
                }
            }
        }
        return r;
    }

    /**
     * 不声明地抛出受检异常。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so a checked exception leaves without being
        // declared. The RuntimeException return type only lets callers write throw sneakyThrow(e);
        // the method never returns.
        throw (T) thrown;
    }
}
