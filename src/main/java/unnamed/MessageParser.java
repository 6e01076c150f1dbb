/*
 * Turns a tab-delimited record script into widgets in a ScrollList and performs the side effects
 * some records ask for. Each record begins with a tab and a one-letter type code, followed by
 * fields whose lengths are written as fixed-width hex digits. parse moves a single cursor through
 * the script, and each case steps it past its own record. Widgets go through a one-slot staging
 * field: appendItem lays out the item staged earlier, applies any pending style and colors to it,
 * and then stages the new item. Style and counter fields keep their values from one record to the
 * next and from one parse call to the next.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Holds staging state between calls, so each parse continues from the lastKind, lastIndex and
 * style values left by the previous call.
 */
public final class MessageParser {
    public static boolean enabled;
    /**
     * The widget staged for layout. It is laid out only when the next item is appended or when
     * parse reaches the end of the script.
     */
    private ListItem current;
    /**
     * Set by an 'L' record. Index 0 is an index into UiResources.fonts and index 1 is a color;
     * both are applied to the staged item at the next append and then cleared.
     */
    private int[] pendingStyle;
    /**
     * Set by an 'I' record. Each entry is in 0..54 or is -1; the array is applied to the staged
     * MenuItem at the next append, and 'A' items also receive it when constructed.
     */
    private int[] colors;
    /**
     * Holds the text of the TextLabel that was staged when an 'S' record arrived. An 'E' record
     * resets it to empty, and 'D' and 'J' records read it.
     */
    private String linkTarget;
    /**
     * Incremented on each layout and on each 'B' record, and reset to 0 when parse finishes.
     */
    private int itemCount = 0;
    /**
     * -2 means no 'P' record has been seen and 'Q' records do nothing. The value -1, set by 'P',
     * means 'Q' tags the staged item, and a value of 0 or more would select a laid-out item by
     * index.
     */
    private int lastIndex;
    /**
     * Passed to layoutGroup. It is 0 for the first item laid out after construction or after a 't'
     * record, and 1 after any other layout.
     */
    private int lastKind;

    public MessageParser() {
        // Starting at -2 keeps 'Q' records inert until a 'P' record has been parsed.
        this.lastIndex = -2;
        this.lastKind = 0;
    }

    /**
     * Returns false when a record starts a download or opens a link, or when an 'x', 'a' or 'A'
     * record lacks its expected separator; otherwise returns true. A bad hex length or an
     * out-of-range substring throws, except inside the 'L' and 'N' cases.
     */
    public final boolean parse(BrowserPage page, String script, ScrollList scrollList, ItemListener callback) {
        int pos = 0;
        int length = 0;

        String buffer = null;
        StringBuffer buffer2 = new StringBuffer();
        String[] menuItems = null;

        // Default font for new items. Fonts are indexed by theme, and an 'L' record chooses among
        // theme+0, theme+1 and theme+2.
        Font font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
        // Wrap width: screen width minus the slide bar tile and 2 more pixels. For example, a
        // 240-pixel screen with an 8-pixel tile gives 230.
        int maxLineWidth = WinduMIDlet.instance.screenWidth - SlideBar.tileWidth - 2;

        // A single zero-length array shared by every MenuItem built here.
        int[] empty = new int[0];
        Image tippic = null;
        try {
            // Loaded once per parse for all menu items. If loading fails, tippic stays null and
            // the items are built without an icon.
            tippic = Image.createImage("/bypic/tippic.png");
        } catch (final IOException e) {
            e.printStackTrace();
        }

        // Holds the address from the most recent 'a' record; action 3 of an 'O' record copies it
        // to the page.
        String pendingAutoLoadUrl = null;
        // Most cases leave pos on the character just after their payload, and the ++pos here steps
        // over it. The 'x' case requires that character to be a tab.
        for (; pos < script.length(); ++pos) {
            // Code 9 is a tab and starts a record; the character after it is the record's type
            // code.
            if (script.charAt(pos) == 9) {
                ++pos;
                switch (script.charAt(pos)) {
                    // 'Q' record. Text from the code letter up to the next tab goes into menuItems
                    // slot 0 when a 'P' record has created the array, and pos is left on that tab.
                    case 81: {
                        buffer = null;
                        for (int m = pos + 1; m < script.length(); ++m) {
                            if (script.charAt(m) == 9) {
                                buffer = script.substring(pos, m);
                                if (menuItems != null) {
                                    menuItems[0] = buffer;
                                }
                                pos = m;
                                break;
                            }
                        }
                        // No tagging happens without file connection support or before any 'P'
                        // record has set lastIndex.
                        if (!WinduMIDlet.instance.fileConnAvailable || this.lastIndex <= -2) {
                            continue;
                        }
                        if (this.lastIndex >= 0) {
                            final int n2 = this.lastIndex;
                            ListItem item = null;
                            final ScrollList sl = scrollList;
                            // An index outside the list leaves item null, and prependTag ignores
                            // null.
                            if (n2 >= 0 && n2 <= sl.items.size() - 1) {
                                item = (ListItem) sl.items.elementAt(n2);
                            }
                            prependTag(item, "BCSQ");
                            continue;
                        }
                        if (this.lastIndex == -1 && this.current instanceof MenuItem) {
                            prependTag(this.current, "BCSQ");
                        }
                        continue;
                    }
                    // 'O' record. Two hex digits choose the action, which runs only when the
                    // staged item is a MenuItem.
                    case 79: {
                        if (this.current != null && this.current instanceof MenuItem) {
                            String str = null;
                            final int entryIdx = Integer.parseInt(script.substring(pos + 1, pos + 3), 16);
                            final String menuItemData = this.current.getLabel2();
                            // The description holds a four-character tag followed by the script
                            // offset of the record that built the item. For example, "BCSa40"
                            // gives offset 40.
                            final int m2 = Integer.parseInt(menuItemData.substring(4));
                            // Reads again the 3-hex-digit length and the text stored at that
                            // offset. For example, "00A" at offsets 41..43 selects the 10
                            // characters starting at 44, which matches the layout of 'a' and 'A'
                            // records.
                            final int pageIdx = Integer.parseInt(script.substring(m2 + 1, m2 + 4), 16);
                            str = script.substring(m2 + 4, m2 + 4 + pageIdx);
                            switch (entryIdx) {
                                case 1: {
                                    WinduMIDlet.instance.openLink(str);
                                    // Action 1 opens the text as a link and then exits the
                                    // application.
                                    WinduMIDlet.instance.exitApp();
                                    break;
                                }
                                case 2: {
                                    ((MenuItem) this.current).description = this.current.getLabel2().substring(0, 4) + "\tO02" + str;
                                    break;
                                }
                                case 3: {
                                    // Action 3 copies the latest 'a' address to the page; this is
                                    // null if no 'a' record has appeared yet.
                                    page.autoLoadUrl = pendingAutoLoadUrl;
                                    break;
                                }
                            }
                            // Steps over the two action digits, but only when an action was
                            // actually processed.
                            pos += 3;
                        }
                        continue;
                    }
                    // 'T' record: three fields, each with a 2-hex-digit length, read in this
                    // order: key, first value, third value.
                    case 84: {
                        int n4 = Integer.parseInt(script.substring(pos + 1, pos + 3), 16);
                        String key = script.substring(pos + 3, pos + 3 + n4);
                        if (key.length() > 15) {
                            // Keeps only the last 15 characters. A 20-character key loses its
                            // first 5.
                            key = key.substring(key.length() - 15);
                        }
                        pos = pos + 3 + n4;
                        n4 = Integer.parseInt(script.substring(pos, pos + 2), 16);
                        String s4 = script.substring(pos + 2, pos + 2 + n4);
                        pos = pos + 2 + n4;
                        n4 = Integer.parseInt(script.substring(pos, pos + 2), 16);
                        buffer = script.substring(pos + 2, pos + 2 + n4);
                        pos = pos + 2 + n4;
                        // Builds an eight-slot entry: five strings marked with type 0, then the
                        // integers 0, 2 and -1 marked with type 1. The slot order is fixed.
                        final EntryList entry = new EntryList();
                        entry.add(new TypedValue(s4, (byte) 0));
                        entry.add(new TypedValue("", (byte) 0));
                        entry.add(new TypedValue(buffer, (byte) 0));
                        entry.add(new TypedValue(key, (byte) 0));
                        entry.add(new TypedValue(page.currentPage, (byte) 0));
                        entry.add(new TypedValue(new Integer(0), (byte) 1));
                        entry.add(new TypedValue(new Integer(2), (byte) 1));
                        entry.add(new TypedValue(new Integer(-1), (byte) 1));
                        // The store is marked dirty before the entry is added.
                        BookmarkStore.acquire(null).markDirty();
                        BookmarkStore.acquire(null).addEntry(entry);
                        continue;
                    }
                    case 69: {
                        // 'E' record. Its description is "BCSE" plus the offset of the code
                        // letter.
                        buffer2.delete(0, buffer2.length());
                        buffer2.append("BCSE").append(pos);
                        this.linkTarget = "";
                        int textLen = Integer.parseInt(script.substring(pos + 1, pos + 3), 16);
                        buffer = script.substring(pos + 3, pos + 3 + textLen);
                        pos = pos + 3 + textLen;
                        // A block with a 3-hex-digit length that is skipped without being read.
                        // pos then moves two more characters past it.
                        final int statsLen2 = Integer.parseInt(script.substring(pos, pos + 3), 16);
                        final int n5 = pos + (3 + statsLen2);
                        final MenuItem item = new MenuItem(tippic, null, buffer, buffer2.toString(), font, empty, maxLineWidth);
                        item.hasArrows = true;
                        item.loadArrows();
                        pos = n5 + 2;
                        this.appendItem(scrollList, item, callback);
                        continue;
                    }
                    // 'I' record: a 2-hex-digit count followed by that many 4-hex-digit values. A
                    // count of 0 leaves pos unchanged.
                    case 73: {
                        final int colorCount = Integer.parseInt(script.substring(pos + 1, pos + 3), 16);
                        if (colorCount > 0) {
                            this.colors = new int[colorCount];
                            pos += 3;
                            for (int ci = 0; ci < colorCount; ++ci) {
                                int screenW = Integer.parseInt(script.substring(pos, pos + 4), 16);
                                // Values 1..55 are stored minus one, and anything else becomes -1.
                                // For example, "0001" gives 0 and "0040" (64) gives -1.
                                if (screenW > 55 || screenW <= 0) {
                                    screenW = -1;
                                } else {
                                    --screenW;
                                }
                                this.colors[ci] = screenW;
                                pos += 4;
                            }
                        }
                        continue;
                    }
                    case 74: {
                        // 'J' record: one hex action digit, a 3-hex-digit message length, then the
                        // message. pos skips the record even when there is no help overlay.
                        final int messageLen = Integer.parseInt(script.substring(pos + 2, pos + 5), 16);
                        if (WinduMIDlet.instance.helpOverlay != null) {
                            switch (Integer.parseInt(script.substring(pos + 1, pos + 2), 16)) {
                                // Action 1 saves linkTarget, action 2 queues the message, and
                                // action 3 does both.
                                case 1:
                                    NoteScreen.saveMessage(this.linkTarget, WinduMIDlet.instance);
                                    break;
                                case 2:
                                    WinduMIDlet.instance.helpOverlay.enqueue(script.substring(pos + 5, pos + 5 + messageLen));
                                    break;
                                case 3:
                                    NoteScreen.saveMessage(this.linkTarget, WinduMIDlet.instance);
                                    WinduMIDlet.instance.helpOverlay.enqueue(script.substring(pos + 5, pos + 5 + messageLen));
                                    break;
                                default:
                                    break;
                            }
                        }
                        pos = pos + 5 + messageLen;
                        continue;
                    }
                    case 76: {
                        try {
                            // 'L' record. A fresh array is assigned before parsing, so a failure
                            // leaves it holding whatever was filled in so far.
                            this.pendingStyle = new int[2];
                            this.pendingStyle[0] = Integer.parseInt(script.substring(pos + 1, pos + 3), 16);
                            // Only 0x81 selects theme+1. Values above it select theme+2, and
                            // values below it select the theme font itself.
                            if (this.pendingStyle[0] == 129) {
                                this.pendingStyle[0] = 1 + WinduMIDlet.instance.settings.themeIndex;
                            } else if (this.pendingStyle[0] > 129) {
                                this.pendingStyle[0] = 2 + WinduMIDlet.instance.settings.themeIndex;
                            } else {
                                this.pendingStyle[0] = 0 + WinduMIDlet.instance.settings.themeIndex;
                            }
                            // Six hex digits starting two characters after the font byte. The two
                            // characters in between are not read.
                            this.pendingStyle[1] = Integer.parseInt(script.substring(pos + 5, pos + 11), 16);
                            // swap the red and blue bytes
                            this.pendingStyle[1] = (this.pendingStyle[1] >> 16 & 0xFF | (this.pendingStyle[1] & 0xFF) << 16 | (this.pendingStyle[1] & 0xFF00));
                            pos += 11;
                            continue;
                        } catch (final Exception ex) {
                            // On a malformed style, skips ahead to the next tab.
                            while (pos < script.length() && script.charAt(pos) != 9) {
                                ++pos;
                            }
                            continue;
                        }
                    }
                    // 'P' record: a skipped field with a 3-hex-digit length, a label with a
                    // 2-hex-digit length, then a 2-hex-digit entry count.
                    case 80: {
                        int n10 = Integer.parseInt(script.substring(pos + 1, pos + 4), 16);
                        script.substring(pos + 4, pos + 4 + n10);
                        buffer2.delete(0, buffer2.length());
                        buffer2.append("BCSP").append(pos);
                        pos = pos + 4 + n10;
                        n10 = Integer.parseInt(script.substring(pos, pos + 2), 16);
                        buffer = script.substring(pos + 2, pos + 2 + n10);
                        final MenuItem item2 = new MenuItem(tippic, null, buffer, buffer2.toString(), font, empty, maxLineWidth);
                        item2.hasArrows = true;
                        item2.loadArrows();
                        pos = pos + 2 + n10;
                        n10 = Integer.parseInt(script.substring(pos, pos + 2), 16);
                        // Slots 0 and 1 are reserved for 'Q' and 'e' text. A count of 2 gives an
                        // array of 4.
                        menuItems = new String[2 + n10];
                        pos += 2;
                        for (int menuCount = 2; menuCount < menuItems.length; ++menuCount) {
                            // Each entry has 12 leading characters, then a 2-hex-digit length,
                            // then the payload. The whole entry, header included, is stored.
                            n10 = Integer.parseInt(script.substring(pos + 12, pos + 14), 16);
                            menuItems[menuCount] = script.substring(pos, pos + 14 + n10);
                            pos += 14 + n10;
                        }
                        this.appendItem(scrollList, item2, callback);
                        // Makes a later 'Q' record tag this staged 'P' item.
                        this.lastIndex = -1;
                        continue;
                    }
                    case 66: {
                        // 'B' record. Its description is "BCSB" followed by the name, which has a
                        // 3-hex-digit length.
                        int imgLen = Integer.parseInt(script.substring(pos + 1, pos + 4), 16);
                        String imgName = script.substring(pos + 4, pos + 4 + imgLen);
                        buffer2.delete(0, buffer2.length());
                        buffer2.append("BCSB" + imgName);
                        pos += imgLen + 4;
                        buffer = "下载:";
                        // only the record right after the next tab may carry the label
                        for (int i = pos + 1; i < script.length() - 1; ++i) {
                            if (script.charAt(i) == 9) {
                                if (script.charAt(++i) == 'n') {
                                    final int n12 = Integer.parseInt(script.substring(i + 1, i + 3), 16);
                                    buffer = buffer + script.substring(i + 3, i + 3 + n12);
                                    // A following 'n' record is consumed here; pos moves past it
                                    // so the main loop never sees it.
                                    pos = i + 3 + n12;
                                }
                                break;
                            }
                        }
                        final MenuItem item3 = new MenuItem(tippic, null, buffer, buffer2.toString(), font, empty, maxLineWidth);
                        item3.hasArrows = true;
                        item3.loadArrows();
                        // Counted here as well as when the item is laid out.
                        ++this.itemCount;
                        this.appendItem(scrollList, item3, callback);
                        continue;
                    }
                    case 70: {
                        // leaves the switch to start a download
                        break;
                    }
                    // 'f' record: two fields with 2-hex-digit and 3-hex-digit lengths, then two
                    // fixed characters.
                    case 102: {
                        final int jumpLen = Integer.parseInt(script.substring(pos + 1, pos + 3), 16);
                        String imgName = script.substring(pos + 3, pos + 3 + jumpLen);
                        pos = pos + 3 + jumpLen;
                        final int n16 = Integer.parseInt(script.substring(pos, pos + 3), 16);
                        final String fName = script.substring(pos + 3, pos + 3 + n16);
                        pos = pos + 3 + n16;
                        String fValue = script.substring(pos, pos + 2);
                        pos += 2;
                        buffer2.delete(0, buffer2.length());
                        // For example, fields "q" and "form1" with value "01" give
                        // "BCSfform1&q=01".
                        buffer2.append("BCSf" + fName + "&" + imgName + "=" + fValue);
                        String value = "输入：";
                        for (int k = pos + 1; k < script.length() - 1; ++k) {
                            if (script.charAt(k) == 9) {
                                // A following 'r' record replaces the default label and is
                                // consumed. The stand-alone 'r' case below only skips one
                                // character.
                                if (script.charAt(++k) == 'r') {
                                    final int n19 = Integer.parseInt(script.substring(k + 1, k + 3), 16);
                                    value = script.substring(k + 3, k + 3 + n19);
                                    pos = k + 3 + n19;
                                }
                                break;
                            }
                        }
                        final MenuItem item4 = new MenuItem(tippic, null, value, buffer2.toString(), font, empty, maxLineWidth);
                        item4.hasArrows = true;
                        item4.loadArrows();
                        this.appendItem(scrollList, item4, callback);
                        continue;
                    }
                    case 108: {
                        ++pos;
                        // 'l' record: stages an empty spacer one font-height tall and skips 9
                        // characters without reading them.
                        this.appendItem(scrollList, new EmptyWidget(0, UiResources.fontHeights[0]), callback);
                        pos += 8;
                        continue;
                    }
                    case 120: {
                        // 'x' record: a 4-hex-digit length, then plain text shown in white.
                        final int jumpLen = Integer.parseInt(script.substring(pos + 1, pos + 5), 16);
                        // The text must be followed directly by a tab; otherwise parsing stops.
                        if (script.charAt(pos + 5 + jumpLen) != '\t') {
                            return false;
                        }
                        buffer = script.substring(pos + 5, pos + 5 + jumpLen);
                        final TextLabel item5 = new TextLabel(buffer, UiResources.WHITE, font, maxLineWidth, 0);
                        pos += jumpLen + 5;
                        this.appendItem(scrollList, item5, callback);
                        continue;
                    }
                    case 116: {
                        final int textLen = Integer.parseInt(script.substring(pos + 1, pos + 3), 16);
                        // The label color is produced by blending a fixed color against the
                        // background, and the text also becomes the page tag.
                        final TextLabel item6 = new TextLabel(script.substring(pos + 3, pos + 3 + textLen), WinduMIDlet.dataStore.blendFromBackground(16761899), font, maxLineWidth, 0);
                        page.tag = script.substring(pos + 3, pos + 3 + textLen);
                        pos += textLen + 3;
                        this.appendItem(scrollList, item6, callback);
                        // appendItem has just set lastKind to 1 while laying out the previous
                        // item. Resetting it here makes this label's own layout use 0.
                        this.lastKind = 0;
                        continue;
                    }
                    case 82: {
                        // An "ALTED" record saves a settings string. The nine characters after
                        // "ALTED" are not read, the length is the two hex digits at pos+15, and
                        // the text starts at pos+17.
                        if (script.substring(pos + 1, pos + 6).equals("ALTED")) {
                            final int descLen = Integer.parseInt(script.substring(pos + 2 + 13, pos + 2 + 15), 16);
                            pos += 17;
                            RecordStorage.settings[4] = script.substring(pos, pos + descLen);
                            pos += descLen;
                            RecordStorage.saveSettings();
                            continue;
                        }
                        // any other record leaves the switch to start a download
                        break;
                    }
                    case 104: {
                        // 'h' record: sets the page title, which has a 4-hex-digit length.
                        int idxLen = Integer.parseInt(script.substring(pos + 1, pos + 5), 16);
                        page.title = script.substring(pos + 5, pos + 5 + idxLen);
                        pos += idxLen + 5;
                        continue;
                    }
                    case 83: {
                        // 'S' record: keeps the staged label's text for later 'D' and 'J' records.
                        if (this.current != null && this.current instanceof TextLabel) {
                            this.linkTarget = ((TextLabel) this.current).text;
                        }
                        ++pos;
                        continue;
                    }
                    case 98: {
                        ++pos;
                        buffer2.delete(0, buffer2.length());
                        // 'b' record: the description carries no offset, so every 'b' item has the
                        // same description.
                        buffer2.append("BCSb");
                        final MenuItem item7 = new MenuItem(tippic, null, "返回", buffer2.toString(), font, empty, maxLineWidth);
                        item7.hasArrows = true;
                        item7.loadArrows();
                        this.appendItem(scrollList, item7, callback);
                        continue;
                    }
                    // 'a' record: the description records the offset, because 'O' reads the
                    // address from there later.
                    case 97: {
                        buffer2.delete(0, buffer2.length());
                        buffer2.append("BCSa").append(pos);
                        final int textLen = Integer.parseInt(script.substring(pos + 1, pos + 4), 16);
                        final String urlText = script.substring(pos + 4, pos + 4 + textLen);
                        pos = pos + 4 + textLen;
                        pendingAutoLoadUrl = urlText;
                        // The address must be followed by ':'; otherwise parsing stops.
                        if (script.charAt(pos) != ':') {
                            return false;
                        }
                        final int statsLen2 = Integer.parseInt(script.substring(pos + 1, pos + 3), 16);
                        buffer = script.substring(pos + 3, pos + 3 + statsLen2);
                        pos = pos + 3 + statsLen2;
                        final MenuItem item8 = new MenuItem(tippic, null, buffer, buffer2.toString(), font, empty, maxLineWidth);
                        item8.hasArrows = true;
                        item8.loadArrows();
                        this.appendItem(scrollList, item8, callback);
                        continue;
                    }
                    // 'A' record: the text after the code is skipped here, because 'O' actions
                    // read it later through the offset in the description.
                    case 65: {
                        buffer2.delete(0, buffer2.length());
                        buffer2.append("BCSA").append(pos);
                        int textLen = Integer.parseInt(script.substring(pos + 1, pos + 4), 16);
                        pos = pos + 4 + textLen;
                        if (script.charAt(pos) != ':') {
                            return false;
                        }
                        textLen = Integer.parseInt(script.substring(pos + 1, pos + 3), 16);
                        buffer = "[w]" + script.substring(pos + 3, pos + 3 + textLen);
                        pos = pos + 3 + textLen;
                        final MenuItem item9 = new MenuItem(tippic, colors, buffer, buffer2.toString(), font, empty, maxLineWidth);
                        item9.hasArrows = true;
                        item9.loadArrows();
                        this.appendItem(scrollList, item9, callback);
                        continue;
                    }
                    case 101: {
                        int end;
                        // 'e' record: text up to the next tab fills menuItems slot 1. pos ends on
                        // that tab.
                        for (end = 1; pos + end < script.length() && script.charAt(pos + end) != 9; end++) {
                        }
                        if (menuItems != null) {
                            menuItems[1] = script.substring(pos + 1, pos + end);
                        }
                        pos += end;
                        continue;
                    }
                    case 112: {
                        // 'p' record: a 3-hex-digit width and height, two strings with 2-hex-digit
                        // and 3-hex-digit lengths, then a skipped block with a 2-hex-digit length.
                        final int imageWidth = Integer.parseInt(script.substring(pos + 1, pos + 4), 16);
                        pos += 3;
                        final int imageHeight = Integer.parseInt(script.substring(pos + 1, pos + 4), 16);
                        pos += 3;
                        int alphaLen = Integer.parseInt(script.substring(pos + 1, pos + 3), 16);
                        final String alphaStr = script.substring(pos + 3, pos + 3 + alphaLen);
                        // Each pos update stops one character short, so the next length is read
                        // starting at pos+1.
                        pos = pos + 2 + alphaLen;
                        alphaLen = Integer.parseInt(script.substring(pos + 1, pos + 4), 16);
                        final String alphaStr4 = script.substring(pos + 4, pos + 4 + alphaLen);
                        pos = pos + 3 + alphaLen;
                        pos = pos + 3 + Integer.parseInt(script.substring(pos + 1, pos + 3), 16);
                        final ImageItem item11 = new ImageItem(true, alphaStr, alphaStr4, imageWidth, imageHeight, null);
                        this.appendItem(scrollList, item11, callback);
                        continue;
                    }
                    default: {
                        // Unknown codes are skipped up to the next tab.
                        while (pos < script.length() && script.charAt(pos) != 9) {
                            ++pos;
                        }
                        continue;
                    }
                    case 68: {
                        // Acts only when a link text is held and a TextLabel is staged; otherwise
                        // pos is not advanced past the record.
                        if (this.linkTarget != null && this.current != null && this.current instanceof TextLabel) {
                            // Steps over the code letter and two following characters before
                            // reading the 2-hex-digit subtitle length.
                            pos += 3;
                            buffer2.delete(0, buffer2.length());
                            buffer2.append("BCSD").append(this.linkTarget);
                            final int subtitleLen = Integer.parseInt(script.substring(pos, pos + 2), 16);
                            buffer = script.substring(pos + 2, pos + 2 + subtitleLen);
                            final MenuItem item12 = new MenuItem(tippic, null, buffer, buffer2.toString(), font, empty, maxLineWidth);
                            item12.hasArrows = true;
                            item12.loadArrows();
                            pos = pos + 2 + subtitleLen;
                            this.appendItem(scrollList, item12, callback);
                        }
                        continue;
                    }
                    case 78: {
                        // 'N' record: an 8-character header, a 3-hex-digit payload length, then
                        // the payload.
                        final int commandLen = Integer.parseInt(script.substring(pos + 9, pos + 12), 16);
                        final String header = script.substring(pos + 1, pos + 9);
                        final String payload = script.substring(pos + 12, pos + 12 + commandLen);
                        pos = pos + 12 + commandLen;
                        String authHeader = header;
                        // The labeled block lets command 1 skip the rest of the handling while a
                        // task is pending.
                        commandBlock:
                        if (authHeader != null) {
                            int command = 0;
                            int mode = 0;
                            int timeout = 0;
                            String headerValue = "";
                            try {
                                command = Integer.parseInt(authHeader.substring(0, 1), 16);
                                mode = Integer.parseInt(authHeader.substring(1, 2), 16);
                                // Header digits: command, mode, then six digits of seconds. For
                                // example, "21000005" gives command 2, mode 1 and 5000 ms. If
                                // parsing fails partway, the fields already parsed keep their
                                // values and the payload stays empty.
                                timeout = Integer.parseInt(authHeader.substring(2, 8), 16) * 1000;
                                headerValue = payload;
                            } catch (final Exception e4) {
                                e4.printStackTrace();
                            }
                            // Command 0 does nothing, and command 3 only resets the handler.
                            if (command != 0) {
                                if (command == 3) {
                                    if (WinduMIDlet.instance.keyHandler != null) {
                                        WinduMIDlet.instance.keyHandler.reset();
                                    }
                                } else {
                                    if (command == 2) {
                                        if (WinduMIDlet.instance.keyHandler != null) {
                                            WinduMIDlet.instance.keyHandler.reset();
                                        }
                                    } else if (command == 1) {
                                        // a running task is left alone
                                        if (WinduMIDlet.instance.keyHandler != null && WinduMIDlet.instance.keyHandler.pending) {
                                            break commandBlock;
                                        }
                                        if (WinduMIDlet.instance.keyHandler != null) {
                                            WinduMIDlet.instance.keyHandler.reset();
                                        }
                                    }
                                    // For commands 1, 2 and any other nonzero code except 3, a
                                    // zero timeout resets the handler. Otherwise a task is
                                    // created, but only when the handler field is null.
                                    if (timeout == 0) {
                                        if (WinduMIDlet.instance.keyHandler != null) {
                                            WinduMIDlet.instance.keyHandler.reset();
                                        }
                                    } else if (WinduMIDlet.instance.keyHandler == null) {
                                        WinduMIDlet.instance.keyHandler = new NetworkTask(mode, timeout, headerValue);
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    case 114: {
                        // 'r' record: its single character is skipped.
                        ++pos;
                        continue;
                    }
                }
                // Reached by 'F' and non-"ALTED" 'R' records: a 3-hex-digit URL length, then the
                // URL.
                int urlLen = Integer.parseInt(script.substring(pos + 1, pos + 4), 16);
                String url = script.substring(pos + 4, pos + 4 + urlLen);
                int urlEnd = pos + (urlLen + 4);
                String label = "下载";
                for (int k = urlEnd + 1; k < script.length() - 1; ++k) {
                    if (script.charAt(k) == 9) {
                        // A following 'n' record supplies the label; otherwise a fixed default
                        // label is used.
                        if (script.charAt(++k) == 'n') {
                            label = script.substring(k + 3, k + 3 + Integer.parseInt(script.substring(k + 1, k + 3), 16));
                        }
                        break;
                    }
                }
                // With file connection support, a plain URL (no '?', '.jad' or '.jar') opens a
                // download screen. Any other URL is handed to openLink.
                if (WinduMIDlet.instance.fileConnAvailable && url.indexOf("?") < 0 && url.indexOf(".jad") < 0 && url.indexOf(".jar") < 0) {
                    DownloadTask2 dialog = new DownloadTask2(WinduMIDlet.instance, 30, label, url, page.screenToken);
                    WinduMIDlet.instance.setScreen(dialog);
                    page.idle = false;
                    try {
                        // Failures in the navigator are caught on this path but not on the
                        // openLink path.
                        WinduMIDlet.instance.commandBar.navigator.onKey(page.screenToken);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    WinduMIDlet.instance.openLink(url);
                    page.idle = false;
                    WinduMIDlet.instance.commandBar.navigator.onKey(page.screenToken);
                }
                // Parsing stops here, so the staged item and any later records are not laid out.
                return false;
            } else {
                // Characters outside records are accumulated in buffer, which later records
                // overwrite.
                buffer = buffer + script.charAt(pos);
            }
        }
        // After an empty script, or when nothing was staged, no layout is finished and no menu is
        // published.
        if (this.current != null) {
            // item is the staged object itself, so this lays it out and then stages it again.
            // Replacing it on the next line stops it from being laid out twice.
            this.appendItem(scrollList, this.current, callback);
            this.current = new EmptyWidget(0, font.getHeight() * 3);
            // The spacer, three font-heights tall, is laid out by this call and staged again, and
            // is then dropped.
            this.appendItem(scrollList, this.current, callback);
            this.current = null;
            scrollList.finishLayout();
            this.itemCount = 0;
            scrollList.setFocused(true);
            // Menu entries reach the page only when a 'P' record created the array.
            if (menuItems != null && menuItems.length > 0) {
                page.menuItems = menuItems;
            }
        }
        return true;
    }

    /**
     * Because styles are applied when the next item arrives, an 'L' or 'I' record affects the item
     * staged before it.
     */
    private void appendItem(final ScrollList scrollList, final ListItem item, final ItemListener callback) {
        if (this.current != null) {
            if (this.current instanceof MenuItem || this.current instanceof TextLabel) {
                if (this.current instanceof MenuItem) {
                    // A MenuItem takes the style color as colors[0] and the font, while a
                    // TextLabel takes the color as its background.
                    if (this.pendingStyle != null) {
                        ((MenuItem) this.current).colors[0] = this.pendingStyle[1];
                        ((MenuItem) this.current).font = UiResources.fonts[this.pendingStyle[0]];
                    }
                    if (this.colors != null && this.colors.length > 0) {
                        ((MenuItem) this.current).setFlags(this.colors);
                    }
                } else if (this.pendingStyle != null) {
                    ((TextLabel) this.current).bgColor = this.pendingStyle[1];
                    ((TextLabel) this.current).font = UiResources.fonts[this.pendingStyle[0]];
                }
            }
            // The callback is attached just before layout, and all per-item style state is cleared
            // afterwards.
            this.current.setCallback(callback);
            scrollList.layoutGroup(new ListItem[]{this.current}, this.lastKind);
            this.itemCount++;
            this.lastKind = 1;
            this.pendingStyle = null;
            this.colors = null;
            this.current = null;
        }
        // A null item only flushes the staged item.
        if (item != null) {
            this.current = item;
        }
    }

    /**
     * Replaces the first four characters of a MenuItem description with the tag. For example,
     * "BCSa40" with "BCSQ" becomes "BCSQ40". Null and non-MenuItem items are ignored.
     */
    private static void prependTag(final ListItem listItem, final String tag) {
        if (listItem != null && listItem instanceof MenuItem) {
            final String existingAction = ((MenuItem) listItem).description.substring(4);
            final String newAction = tag + existingAction;
            ((MenuItem) listItem).description = newAction;
        }
    }
}
