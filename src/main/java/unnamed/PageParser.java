/*
 * Turns a tab-delimited page description held in pageData into a laid-out PageData for a FormView.
 * parsePage reads the string record by record, each record being a tab, a one-letter code and
 * fields whose lengths are given in hex. It fills three parallel vectors (data, label and row
 * type) plus side lists of colour/font overrides and background-image offsets that refer back to
 * row indices. Some records act at once instead of adding rows: they open a URL or download dialog
 * and end parsing, schedule media, append tip text or update a cache. buildPage then gives each
 * row its type, y position, colour and font, using wrapTextLines and wrapCenteredLines for the
 * line breaks and heights of text rows. pageData must be set before parsePage is called, and it is
 * set to null once the whole string has been read.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class PageParser
{

    // 分页解析类
    private static boolean pageLoaded;
    /**
     * Raw page text read by parsePage; it is set to null after its last character has been read,
     * so a second call without new data reports an empty page.
     */
    public static String pageData;

    public static boolean ready;
    /**
     * Width in pixels from which wrapCenteredLines derives its line length; it has to hold the
     * current view width before a page with centered text is parsed.
     */
    static int viewWidth;

    public PageParser() {

    }

    /**
     * Returns true only when every record was read, the three row vectors matched in size,
     * buildPage succeeded and the result was passed to fv.setPageData. Every other exit either
     * shows a message through fv.showMessage or hands control to a dialog or external URL, and
     * returns false. Any exception thrown while reading, such as a bad hex field, is caught and
     * shown as a message.
     */
    public static boolean parsePage(final FormView fv, boolean isNext) {

        pageLoaded = false;
        try {
            // The command bar is switched to this view before the empty-data check, so even an
            // empty page leaves the bar showing fv.
            WinduMIDlet.instance.commandBar.showPage(fv);
            if (pageData == null || pageData.length() == 0) {
                fv.showMessage(16, " (Page is null！)");
                return false;
            }
            // line holds the label saved by the last 'S' record, or an empty string after 'E'; 'D'
            // turns it into a row's data and 'J' passes it to MessageScreen.saveMessage. names is
            // created by 'P' and filled at slots 0 and 1 by 'Q' and 'e'.
            String line = null, str;
            String[] names = null;
            int pos;
            // colors and lists hold int arrays whose first element is a row index into type, so an
            // 'L' or 'I' record can only refer to a row added before it.
            Vector<int[]> colors = new Vector<int[]>();
            Vector<int[]> lists = new Vector<int[]>();
            // idata, labels and type grow together, one element each per row; buildPage reads them
            // by the same index, and parsePage rejects the page if their sizes differ.
            Vector<String> idata = new Vector<String>();
            Vector<String> labels = new Vector<String>();
            Vector<Integer> type = new Vector<Integer>();

            fv.title = "";
            fv.searchText = "";
            fv.homeUrl = "";
            str = "";
            // Row index of the last 'P' list, so a later 'Q' can change that row's type; -1 means
            // no list has been read.
            int listTypeIndex = -1;
            // Characters outside records are gathered into str until a tab starts the next record,
            // and 'F' stores that text as its row data. After each record pos must rest on a tab,
            // which the loop increment then steps past.
            for (pos = 0; pos < pageData.length(); pos++) {
                if (pageData.charAt(pos) != '\t') {
                    str = str + pageData.charAt(pos);
                    continue;
                }
                // pos now points at the record code; the fields after it use fixed-width hex
                // digits that give the length of the text that follows.
                pos++;

                switch (pageData.charAt(pos)) {
                    case 'A': // anchor
                    {
                        // Link with a 3-digit hex data length, a ':' and a 2-digit hex label
                        // length: for 'A005hello:02hi' the data is 'hello', the label '[w]hi', and
                        // pos ends on the character after 'hi'.
                        int len = Integer.parseInt(pageData.substring(pos + 1, pos + 4), 16);
                        idata.addElement(pageData.substring(pos + 4, pos + 4 + len));
                        int sep = pos + (len + 4);
                        if (pageData.charAt(sep) != ':') {
                            fv.showMessage(16, " (A格式错误(:))");
                            return false;
                        }

                        len = Integer.parseInt(pageData.substring(sep + 1, sep + 3), 16);
                        str = "[w]" + pageData.substring(sep + 3, sep + 3 + len);

                        labels.addElement(str);
                        type.addElement(new Integer(8));
                        pos = sep + (len + 3);
                        break;
                    }

                    case 'B':
                    {
                        // Download row: the data is prefixed with 'B', and the label prefix is
                        // extended with a name when the first tab found after pos + 1 is followed
                        // by an 'n' record with a 2-digit hex length; pos then moves past that
                        // name, otherwise it stays on the character after the data.
                        int len = Integer.parseInt(pageData.substring(pos + 1, pos + 4), 16);
                        idata.addElement("B" + pageData.substring(pos + 4, pos + 4 + len));
                        pos += len + 4;
                        str = "下载:";
                        int scan = pos + 1;
                        while (scan < pageData.length() - 1) {
                            if (pageData.charAt(scan) != '\t') {
                                scan++;
                                continue;
                            }
                            scan++;
                            if (pageData.charAt(scan) == 'n') {
                                int nameLen = Integer.parseInt(pageData.substring(scan + 1, scan + 3), 16);
                                str = str + pageData.substring(scan + 3, scan + 3 + nameLen);
                                pos = scan + 3 + nameLen;
                            }
                            break;
                        }
                        labels.addElement(str);
                        type.addElement(new Integer(9));
                        break;
                    }

                    case 'D':
                    {
                        // Adds a row only when the previous row is plain text (type 1) and 'S' or
                        // 'E' has set line; the row's data is line and its label follows a 2-digit
                        // hex length three characters after the code. Otherwise pos stays on the
                        // 'D' and the tab check after the switch rejects the page.
                        int last = type.size() - 1;
                        if (last >= 0 && line != null && type.elementAt(last).intValue() == 1) {
                            pos += 3;
                            pageData.substring(pos - 2, pos);

                            idata.addElement(line);

                            int urllen = Integer.parseInt(pageData.substring(pos, pos + 2), 16);
                            str = pageData.substring(pos + 2, pos + 2 + urllen);

                            labels.addElement(str);
                            type.addElement(new Integer(31));
                            pos = pos + 2 + urllen;
                        }
                        break;
                    }

                    case 'E': // format in itype
                    {
                        // Row of type 31 whose data is 'E' followed by two fields copied together
                        // with their 2-digit hex length prefixes; a third length-prefixed field is
                        // the label. line is reset to an empty string here.
                        String aline = "E"; // link
                        pos++;
                        int len = Integer.parseInt(pageData.substring(pos, pos + 2), 16); // itype
                        aline += pageData.substring(pos, pos + 2 + len);
                        int argsPos = pos + 2 + len;
                        len = Integer.parseInt(pageData.substring(argsPos, argsPos + 2), 16); // args
                        aline += pageData.substring(argsPos, argsPos + 2 + len);
                        int textPos = argsPos + 2 + len;

                        idata.addElement(aline);
                        line = "";
                        len = Integer.parseInt(pageData.substring(textPos, textPos + 2), 16); // text
                        str = pageData.substring(textPos + 2, textPos + 2 + len);
                        int tailPos = textPos + 2 + len;
                        labels.addElement(str); // label
                        type.addElement(new Integer(31));
                        // Skips a trailing field whose 3-digit hex length sits at tailPos, plus
                        // two more characters, so pos has to land on the next tab.
                        pos = tailPos + 3 + Integer.parseInt(pageData.substring(tailPos, tailPos + 3), 16) + 2;
                        break;
                    }

                    case 'R':
                        // Only 'R' followed by 'ALTED' is handled here: a 2-digit hex length sits
                        // 15 characters after the code, the text after it replaces
                        // ByteUtil.strings[4], and refreshTable is called. Any other 'R' runs the
                        // 'F' branch below.
                        if (pageData.substring(pos + 1, pos + 6).equals("ALTED")) {
                            int len = Integer.parseInt(pageData.substring(pos + 15, pos + 17), 16);
                            pos += 17;
                            ByteUtil.strings[4] = pageData.substring(pos, pos + len);
                            pos += len;
                            ByteUtil.refreshTable();
                            break;
                        }
                        // otherwise handled like 'F'

                    case 'F':    // 直接下载或打开网址
                    {
                        // Ends parsing at once: the URL, with a 3-digit hex length, is either
                        // offered in a Dialog or opened externally, fv.loading is cleared, the
                        // command handler is reset for fv.appId, and false is returned without
                        // building a page.
                        int len = Integer.parseInt(pageData.substring(pos + 1, pos + 4), 16);
                        String url = pageData.substring(pos + 4, pos + 4 + len);
                        idata.addElement(str);
                        int afterUrl = pos + (len + 4);
                        String name = "下载";
                        // The name search works as in 'B': the first tab after afterUrl + 1 must
                        // be followed by 'n' and a 2-digit hex length, otherwise the default name
                        // is kept.
                        int scan = afterUrl + 1;
                        while (scan < pageData.length() - 1) {
                            if (pageData.charAt(scan) != '\t') {
                                scan++;
                                continue;
                            }
                            scan++;
                            if (pageData.charAt(scan) == 'n') {
                                int nameLen = Integer.parseInt(pageData.substring(scan + 1, scan + 3), 16);
                                name = pageData.substring(scan + 3, scan + 3 + nameLen);
                            }
                            break;
                        }
                        // The Dialog path is taken only when the file API is available and the URL
                        // contains none of '?', '.jad' or '.jar'; for example 'x/a.jar' or
                        // 'x/a?b=1' goes to openExternalUrl instead.
                        if (WinduMIDlet.instance.fileApiAvailable
                                && url.indexOf("?") < 0 && url.indexOf(".jad") < 0 && url.indexOf(".jar") < 0) {

                            labels.addElement(name);
                            Dialog dialog = new Dialog(WinduMIDlet.instance, 30, name, url, fv.appId);
                            WinduMIDlet.instance.showDisplayable(dialog);
                            fv.loading = false;
                            WinduMIDlet.instance.commandBar.commandHandler.setState(fv.appId);
                            return false;
                        }
                        WinduMIDlet.instance.openExternalUrl(url);
                        fv.loading = false;
                        WinduMIDlet.instance.commandBar.commandHandler.setState(fv.appId);
                        return false;
                    }

                    case 'I': // img
                    {
                        // Background images for the previous row: a 2-digit hex count followed by
                        // that many 4-digit hex values. backModel is two slots larger than the
                        // count; slot 0 counts rejected values and slot 1 holds the row index.
                        int[] backModel = new int[Integer.parseInt(pageData.substring(pos + 1, pos + 3), 16) + 2];
                        backModel[1] = type.size() - 1;
                        // With no previous row the values are skipped: 3 characters for the code
                        // and count, then 4 per value.
                        if (backModel[1] < 0) {
                            pos = pos + 3 + ((backModel.length - 2) << 2);
                            break;
                        }

                        backModel[0] = 0;
                        switch (type.elementAt(backModel[1]).intValue()) {
                            case 1:
                            case 3:
                            case 8:
                            {
                                pos += 3;

                                // Values 1 to 55 become pixel offsets (v - 1) * 13, packed
                                // leftwards over rejected ones; for values 0002, 0000, 0037 the
                                // row gets offsets 13 and 702 and one rejection.
                                for (int i = 2; i < backModel.length; i++) {
                                    backModel[i] = Integer.parseInt(pageData.substring(pos, pos + 4), 16);

                                    if (backModel[i] <= 55 && backModel[i] > 0) // IMG背景图
                                    {
                                        backModel[i - backModel[0]] = (backModel[i] - 1) * 13;
                                    } else {
                                        backModel[0] += 1;
                                    }
                                    pos += 4;
                                }
                                // Copies the row index and the accepted offsets, dropping the
                                // unused tail; the example above yields [row, 13, 702]. The list
                                // is kept only when it holds at least one offset.
                                int[] shortBackModel = new int[backModel.length - backModel[0] - 1];
                                for (int i = 0; i < shortBackModel.length; i++) {
                                    shortBackModel[i] = backModel[i + 1];
                                }
                                if (shortBackModel.length > 1) {
                                    lists.addElement(shortBackModel);
                                }
                                break;
                            }
                            // Rows of other types ignore their images, and pos skips the values as
                            // above.
                            default:
                                pos = pos + 3 + ((backModel.length - 2) << 2);
                                break;
                        }
                        break;
                    }

                    case 'J':    // scroll text msg
                    {
                        // Tip text: one hex digit selects the action and a 3-digit hex length
                        // gives the text. Mode 1 saves line, 2 appends the text to the tip panel,
                        // 3 does both; without a tip panel nothing happens, but pos still moves
                        // past the text.
                        int len = Integer.parseInt(pageData.substring(pos + 2, pos + 5), 16);
                        if (WinduMIDlet.instance.tipPanel != null) {
                            switch (Integer.parseInt(pageData.substring(pos + 1, pos + 2), 16)) {
                                case 1:
                                    MessageScreen.saveMessage(line, WinduMIDlet.instance);
                                    break;
                                case 2:
                                    WinduMIDlet.instance.tipPanel.appendText(pageData.substring(pos + 5, pos + 5 + len));
                                    break;
                                case 3:
                                    MessageScreen.saveMessage(line, WinduMIDlet.instance);
                                    WinduMIDlet.instance.tipPanel.appendText(pageData.substring(pos + 5, pos + 5 + len));
                                    break;
                                default:
                                    break;
                            }
                        }
                        pos = pos + 5 + len;
                        break;
                    }

                    case 'L': // color and font
                    {
                        // Colour and font for the previous row, applied only to types 1, 3 and 8:
                        // a 2-digit font code and an 8-digit colour follow the code, and the
                        // stored triple is [row, font index, colour]. Other types, or no previous
                        // row, skip the 10 field characters.
                        int[] colorModel = new int[3];
                        colorModel[0] = type.size() - 1;
                        if (colorModel[0] < 0) {
                            pos += 11;
                            break;
                        }
                        switch (type.elementAt(colorModel[0]).intValue()) {
                            case 1:
                            case 3:
                            case 8:
                                try {
                                    colorModel[1] = Integer.parseInt(pageData.substring(pos + 1, pos + 3), 16);

                                    // Font code 0x81 selects the configured default font plus one,
                                    // anything above it plus two, and anything below it the
                                    // default font itself; for example 'A0' gives default + 2.
                                    if (colorModel[1] == 129) {
                                        colorModel[1] = 1 + WinduMIDlet.instance.config.defaultFont;
                                    } else if (colorModel[1] > 129) {
                                        colorModel[1] = 2 + WinduMIDlet.instance.config.defaultFont;
                                    } else {
                                        colorModel[1] = 0 + WinduMIDlet.instance.config.defaultFont;
                                    }

                                    // The top byte is dropped and the outer two of the low three
                                    // bytes are swapped, so 00FF8000 becomes 0x0080FF. An 8-digit
                                    // value above 7FFFFFFF does not fit an int, so parseInt throws
                                    // and the catch below skips the record.
                                    colorModel[2] = Integer.parseInt(pageData.substring(pos + 3, pos + 11), 16);

                                    // swap red and blue
                                    colorModel[2] = (colorModel[2] >> 16) & 0xff
                                            | (colorModel[2] & 0xff) << 16 | colorModel[2] & 0xff00;
                                    colors.addElement(colorModel);
                                    pos += 11;
                                    break;
                                } catch (Exception ex) {
                                    // On a bad field the rest of the record up to the next tab is
                                    // skipped, so a malformed colour does not end the parse.
                                    while (pos < pageData.length() && pageData.charAt(pos) != '\t') {
                                        pos++; // skip the line
                                    }
                                    break;
                                }
                            default:
                                pos += 11;
                                break;
                        }
                        break;
                    }

                    case 'N':
                    {
                        // An 8-character field and a URL with a 3-digit hex length are handed to
                        // MediaTask.schedule; no row is added.
                        int urlLen = Integer.parseInt(pageData.substring(pos + 9, pos + 9 + 3), 16);

                        MediaTask.schedule(pageData.substring(pos + 1, pos + 9), pageData.substring(pos + 9 + 3, pos + 9 + 3 + urlLen));

                        pos = pos + 9 + 3 + urlLen;
                        break;
                    }

                    case 'O':
                        // Acts on the previous row, which has to exist, and only for types 3 and
                        // 8; a 2-digit hex code follows. Code 1 opens the last row's data
                        // externally and exits the MIDlet, 2 prefixes that data with '\tO02', and
                        // 3 makes it the view's home URL.
                        switch (type.lastElement().intValue()) {
                            case 3:
                            case 8:
                                switch (Integer.parseInt(pageData.substring(pos + 1, pos + 3), 16)) {
                                    case 1:
                                        WinduMIDlet.instance.openExternalUrl((String) idata.lastElement());
                                        WinduMIDlet.instance.exit();
                                        break;
                                    case 2:
                                        str = (String) idata.lastElement();
                                        idata.setElementAt("\tO02" + str, idata.size() - 1);
                                        break;
                                    case 3:
                                        fv.homeUrl = (String) idata.lastElement();
                                        if (fv.homeUrl == null) {
                                            fv.homeUrl = "";
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                pos += 3;
                                break;
                            default:
                                pos += 3;
                                break;
                        }
                        break;

                    case 'P':    // list selections
                    {
                        // List row (type 7): data with a 3-digit hex length, a label with a
                        // 2-digit hex length, then a 2-digit hex entry count. names gets two extra
                        // leading slots that 'Q' and 'e' fill later.
                        int len = Integer.parseInt(pageData.substring(pos + 1, pos + 4), 16);
                        idata.addElement(pageData.substring(pos + 4, pos + 4 + len));
                        int labelPos = pos + (len + 4);

                        len = Integer.parseInt(pageData.substring(labelPos, labelPos + 2), 16);
                        str = pageData.substring(labelPos + 2, labelPos + 2 + len);
                        labels.addElement(str);
                        pos = labelPos + (len + 2);
                        int listLen = Integer.parseInt(pageData.substring(pos, pos + 2), 16) + 2;
                        pos += 2;
                        names = new String[listLen];
                        for (int i = 2; i < listLen; i++) {
                            // Each entry has 12 fixed characters, a 2-digit hex length at offsets
                            // 12 and 13 and then that many characters; the whole entry, header
                            // included, is stored, so a length field of '03' takes 17 characters.
                            len = Integer.parseInt(pageData.substring(pos + 12, pos + 14), 16);
                            names[i] = pageData.substring(pos, pos + 14 + len);
                            pos += len + 14;
                        }
                        // listTypeIndex records the row just added so that a later 'Q' can change
                        // its type.
                        listTypeIndex = type.size();
                        type.addElement(new Integer(7));
                        break;
                    }

                    case 'Q':    // quit select
                        // Takes everything from the 'Q' itself up to the next tab as names[0] and
                        // leaves pos on that tab; this needs an earlier 'P' to have created names.
                        str = null;
                        for (int i = pos + 1; i < pageData.length(); i++) {
                            if (pageData.charAt(i) == '\t') {
                                str = pageData.substring(pos, i);
                                names[0] = str;
                                pos = i;
                                break;
                            }
                        }
                        // With the file API available the list row becomes a download row (type
                        // 9); a list at row 0 keeps type 7.
                        if (WinduMIDlet.instance.fileApiAvailable && listTypeIndex > 0) {
                            type.setElementAt(new Integer(9), listTypeIndex);
                        }
                        break;

                    case 'S': // store line;
                        // Remembers the label of the last row for later 'D' and 'J' records, so a
                        // row must already exist; the one character after the code is skipped.
                        line = (String) labels.elementAt(type.size() - 1);
                        pos++;
                        break;

                    case 'T':
                    {
                        // Three fields with 2-digit hex lengths: a code, a title and a text. The
                        // ItemList below holds title, an empty string, text, the shortened code,
                        // the current URL and the integers 0 and 2, in that order.
                        int len = Integer.parseInt(pageData.substring(pos + 1, pos + 3), 16);
                        String code = pageData.substring(pos + 3, pos + 3 + len);

                        // keep only the last 15 characters
                        if (code.length() > 15) {
                            code = code.substring(code.length() - 15);
                        }
                        int titlePos = pos + (len + 3);
                        int titleLen = Integer.parseInt(pageData.substring(titlePos, titlePos + 2), 16);
                        String title = pageData.substring(titlePos + 2, titlePos + 2 + titleLen);
                        int textPos = titlePos + (titleLen + 2);
                        int textLen = Integer.parseInt(pageData.substring(textPos, textPos + 2), 16);
                        str = pageData.substring(textPos + 2, textPos + 2 + textLen);
                        pos = textPos + (textLen + 2);

                        ItemList ma = new ItemList();
                        ma.add(new JsonValue(title, (byte) 0));
                        ma.add(new JsonValue("", (byte) 0));
                        ma.add(new JsonValue(str, (byte) 0));
                        ma.add(new JsonValue(code, (byte) 0));
                        ma.add(new JsonValue(fv.currentUrl, (byte) 0));
                        ma.add(new JsonValue(new Integer(0), (byte) 1));
                        ma.add(new JsonValue(new Integer(2), (byte) 1));

                        // The cache is marked dirty before the entry is added or updated; no row
                        // is added for this record.
                        BookCoverCache.getInstance().markDirty();
                        BookCoverCache.getInstance().addOrUpdate(ma);
                        break;
                    }

                    case 'a': // anchor
                    {
                        // Same layout as 'A', but the label is stored as given and the row is type
                        // 3.
                        int len = Integer.parseInt(pageData.substring(pos + 1, pos + 4), 16);
                        idata.addElement(pageData.substring(pos + 4, pos + 4 + len));
                        int sep = pos + (len + 4);
                        if (pageData.charAt(sep) != ':') {
                            fv.showMessage(16, " (a格式错误！)");
                            return false;
                        }
                        len = Integer.parseInt(pageData.substring(sep + 1, sep + 3), 16);
                        str = pageData.substring(sep + 3, sep + 3 + len);

                        labels.addElement(str);
                        type.addElement(new Integer(3));
                        pos = sep + (len + 3);
                        break;
                    }

                    case 'b': // back
                        // Back row pointing at fv.previousUrl; the one character after the code is
                        // skipped.
                        pos++;
                        idata.addElement(fv.previousUrl);
                        labels.addElement("返回");
                        type.addElement(new Integer(3));
                        break;

                    case 'e':    // 当前页面文件名
                    {
                        // Reads up to the next tab or the end of the data; the text goes to
                        // names[1] only if a 'P' record has already created names.
                        int datalen = 1;
                        while (pos + datalen < pageData.length()) {
                            if (pageData.charAt(pos + datalen) != '\t') {
                                datalen++;
                            } else {
                                break;
                            }
                        }
                        if (names != null) {
                            names[1] = pageData.substring(pos + 1, pos + datalen);
                        }
                        pos += datalen;
                        break;
                    }

                    case 'f': // post def
                    {
                        // Input row (type 6): a field name with a 2-digit hex length and a URL
                        // with a 3-digit hex length give data of the form url&field=, so 'q' and
                        // 's?a=1' give 's?a=1&q='.
                        int len = Integer.parseInt(pageData.substring(pos + 1, pos + 3), 16);
                        String field = pageData.substring(pos + 3, pos + 3 + len);
                        int urlPos = pos + (len + 3);

                        int urlLen = Integer.parseInt(pageData.substring(urlPos, urlPos + 3), 16);
                        String url = pageData.substring(urlPos + 3, urlPos + 3 + urlLen);
                        idata.addElement(url + "&" + field + "=");
                        type.addElement(new Integer(6));

                        pos = urlPos + (urlLen + 3);

                        // Two more characters after the URL are skipped before looking for an
                        // optional 'r' record with the prompt text; without one the default prompt
                        // is used and pos stays where it is.
                        pos += 2;

                        String prompt = "输入：";

                        int scan = pos + 1;
                        while (scan < pageData.length() - 1) {
                            if (pageData.charAt(scan) != '\t') {
                                scan++;
                                continue;
                            }
                            scan++;
                            if (pageData.charAt(scan) == 'r') {
                                int promptLen = Integer.parseInt(pageData.substring(scan + 1, scan + 3), 16);
                                prompt = pageData.substring(scan + 3, scan + 3 + promptLen);
                                pos = scan + 3 + promptLen;
                            }
                            break;
                        }
                        labels.addElement(prompt);
                        break;
                    }

                    case 'h': // title
                    {
                        // Page title with a 4-digit hex length; it sets fv.title and adds no row.
                        int len = Integer.parseInt(pageData.substring(pos + 1, pos + 5), 16);
                        fv.title = pageData.substring(pos + 5, pos + 5 + len);
                        pos += len + 5;
                        break;
                    }

                    case 'l': // label
                        // Spacer row of type 1 with a five-space label; the code and the eight
                        // characters after it are skipped.
                        pos++;
                        idata.addElement("");
                        labels.addElement("     ");
                        type.addElement(new Integer(1));

                        pos += 8;
                        break;

                    case 'p': // media
                    {
                        // Media row (type 2): pos jumps 9 past the code, and the 2-digit hex
                        // length just before it gives a field that is followed by a URL with a
                        // 3-digit hex length. If either length is zero, pos skips to the next tab
                        // and no row is added.
                        pos += 9;
                        int len;
                        if ((len = Integer.parseInt(pageData.substring(pos - 2, pos), 16)) <= 0) {
                            while (pageData.charAt(pos) != '\t') {
                                pos++;
                            }
                            break;
                        }

                        int urlLen;
                        if ((urlLen = Integer.parseInt(pageData.substring(pos + len, pos + len + 3), 16)) <= 0) {
                            while (pageData.charAt(pos) != '\t') {
                                pos++;
                            }
                            break;
                        }

                        // The row data starts at the character after 'p' and runs to the end of
                        // the URL, so buildPage can read the row height from its hex digits at
                        // offsets 3 to 5.
                        idata.addElement(pageData.substring(pos - 8, pos + len + 3 + urlLen));
                        labels.addElement("");
                        type.addElement(new Integer(2));
                        // Moves past the URL and two more characters that hold a hex file-name
                        // length, then past the name; a zero length skips to the next tab instead,
                        // after the row has been added.
                        pos += len + 3 + urlLen + 2;

                        int filenameLen;
                        if ((filenameLen = Integer.parseInt(pageData.substring(pos - 2, pos), 16)) <= 0) {
                            while (pageData.charAt(pos) != '\t') {
                                pos++;
                            }
                            break;
                        }

                        pos += filenameLen;
                        break;
                    }

                    case 'r':
                        pos++;
                        break;

                    case 't':
                    {
                        // Centered text row (type 5) with a 2-digit hex length and no data.
                        int len = Integer.parseInt(pageData.substring(pos + 1, pos + 3), 16);

                        idata.addElement("");
                        labels.addElement(pageData.substring(pos + 3, pos + 3 + len));
                        type.addElement(new Integer(5));

                        pos += len + 3;
                        break;
                    }

                    case 'x':
                    {
                        // Plain text row (type 1) with a 4-digit hex length; the character right
                        // after the text must be a tab or the page is rejected.
                        int len = Integer.parseInt(pageData.substring(pos + 1, pos + 5), 16);
                        if (pageData.charAt(pos + 5 + len) != '\t') {
                            fv.showMessage(16, " (x格式错误！)");
                            return false;
                        }

                        idata.addElement("");
                        labels.addElement(pageData.substring(pos + 5, pos + 5 + len));
                        type.addElement(new Integer(1));
                        pos += len + 5;
                        break;
                    }

                    default:
                        // Unknown codes are skipped up to the next tab or the end of the data.
                        while (pos < pageData.length() && pageData.charAt(pos) != '\t') {
                            pos++;    // skip the line
                        }
                        break;
                }

                // Every record must end on a tab, so the data has to end with one; a record that
                // ends exactly at the end of the string makes charAt throw, and the outer catch
                // shows that exception.
                if (pageData.charAt(pos) != '\t') {
                    fv.showMessage(16, pageData.substring(pos - 10) + "(页面数据格式错误！)" + pos);
                    return false;
                }
            }


            // The input is released before the page is built, so a failure below still leaves
            // pageData null.
            pageData = null;

            // A record that added to only some of the three vectors would shift every later row,
            // so mismatched sizes stop the parse.
            if (idata.size() != labels.size() || labels.size() != type.size()) {
                fv.showMessage(16, "( Vector size 不等！)");
                return false;
            }

            PageData pageParseResult;

            try {

                // Layout errors from buildPage, such as a bad height field in a media row, are
                // reported apart from read errors.
                pageParseResult = buildPage(idata, labels, type, colors, lists);
                pageParseResult.names = names;
                pageParseResult.url = fv.currentUrl;
            } catch (Exception e) {

                fv.showMessage(16, "( pagePosSet Error:" + e.toString());
                return false;
            }

            // Only a fully built page reaches the view, and only then does the method return true.
            fv.setPageData(pageParseResult);
            pageLoaded = true;
        } catch (Exception e) {
            fv.showMessage(16, e.toString());
        }

        return pageLoaded;
    }

    /**
     * Builds the display model from the parallel row vectors: each row gets its type, y position,
     * colour and font in cells, its label and data in labels and texts, and wrap or width data in
     * extras. Rows are stacked from y = 10, each adding the height its type needs, and one extra
     * row at the end holds the total height.
     */
    private static PageData buildPage(Vector idata, Vector labels, Vector type, Vector colors, Vector lists) {
        int idxid, i, j;
        PageData pps = new PageData();
        // len counts the rows plus the final slot; for 4 rows it is 5, and labels then has 10
        // elements.
        int len = type.size() + 1; // one extra row for the final slot
        pps.cells = new int[len][4]; // cols0-4, 控制TYPE，Y坐标， COLOR， FONT
        // labels is twice as long as the row count: the first half holds display strings by row,
        // the second half at len + row holds that row's background-image list from an 'I' record,
        // or null.
        pps.labels = new Object[len << 1]; // 第2部分：DRAW显示用的
        pps.texts = new String[len];   //第1部分，HEAP里的，可删除
        pps.extras = new Object[len]; // 行号数组

        // Every real row starts with the white colour and the configured default font before the
        // 'L' overrides are applied.
        for (i = 0; i < len - 1; i++) { // reset default color - not inversed
            pps.cells[i][2] = UiResources.whiteColor;
            pps.cells[i][3] = WinduMIDlet.instance.config.defaultFont;
            pps.labels[len + i] = null;
        }

        int size;
        for (i = 0; i < colors.size(); i++) // C color type checking done in colors
        {
            int[] m = (int[]) colors.elementAt(i);
            // m is [row, font index, colour]; the colour is passed through the palette's mapColor
            // before it is stored.
            pps.cells[m[0]][2] = WinduMIDlet.colorPalette.mapColor(m[2]);
            pps.cells[m[0]][3] = m[1];
        }

        for (i = 0; i < lists.size(); i++) {
            // 收集页内所有图片列表
            int[] m = (int[]) lists.elementAt(i);
            pps.labels[len + m[0]] = m;
        }
        // Each case below stores the current offset as the row's y and then adds the row's height.
        int offsetY = 10;

        for (idxid = 0; idxid < len - 1; idxid++) {
            Integer l = (Integer) type.elementAt(idxid);
            pps.cells[idxid][0] = l.intValue();
            pps.extras[idxid] = null;

            switch (pps.cells[idxid][0]) { //TYPE_
                case 1: // wrapped text
                    pps.labels[idxid] = (String) labels.elementAt(idxid);
                    pps.texts[idxid] = null;

                    pps.cells[idxid][1] = offsetY; // set attributes

                    // Wrapped text: the returned height covers all of its lines, and extras gets
                    // the line-break data.
                    offsetY += wrapTextLines(pps.labels, pps.cells[idxid][3], pps.extras, idxid);
                    break;
                case 2:
                    pps.labels[idxid] = null;
                    pps.texts[idxid] = (String) idata.elementAt(idxid);

                    // Media rows take their height from the 3-digit hex field at offsets 3 to 5 of
                    // their data, plus the line spacing; '064' adds 100 pixels.
                    size = Integer.parseInt(pps.texts[idxid].substring(3, 6), 16); // get length
                    pps.cells[idxid][1] = offsetY; // set attributes
                    offsetY += size + WinduMIDlet.instance.config.lineSpacing;
                    break;

                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                case 31:
                    pps.labels[idxid] = (String) labels.elementAt(idxid);
                    pps.texts[idxid] = (String) idata.elementAt(idxid);

                    pps.cells[idxid][1] = offsetY; // set attributes

                    // Single-line rows cache their pixel width in extras as a one-element array:
                    // the label's character widths in the row's font plus 13 pixels per background
                    // image. The image list holds the row index at slot 0, so [row, 13, 702] adds
                    // 26.
                    Font f = UiResources.fontTable[pps.cells[idxid][3]];

                    // 缓存ints， len 
                    int[] ints = new int[1];
                    ints[0] = 0;
                    Object[] cs = pps.labels;
                    if (cs[cs.length / 2 + idxid] != null) {
                        ints[0] += ((int[]) cs[cs.length / 2 + idxid]).length * 13 - 13;
                    }
                    String str1 = (String) cs[idxid];

                    for (j = 0; j < str1.length(); j++) {
                        char ch = str1.charAt(j);
                        ints[0] += f.charWidth(ch);
                    }
                    pps.extras[idxid] = ints;
                    // Each single-line row is one font height plus the line spacing tall.
                    offsetY += UiResources.fontHeights[pps.cells[idxid][3]] + WinduMIDlet.instance.config.lineSpacing;
                    break;

                case 5: // centered text
                    pps.labels[idxid] = (String) labels.elementAt(idxid);
                    pps.texts[idxid] = null;

                    pps.cells[idxid][1] = offsetY; // set attributes

                    // Centered text is wrapped to the view-based width that wrapCenteredLines
                    // computes.
                    offsetY += wrapCenteredLines(pps.labels, pps.cells[idxid][3], pps.extras, idxid);
                    break;

                default:
                    break;
            }
        }

        // fill final slot
        pps.extras[len - 1] = null;
        // The final row's y is the sum of all row heights plus the top offset of 10, i.e. the
        // bottom of the page content.
        pps.labels[len - 1] = " ";
        pps.texts[len - 1] = " ";
        pps.cells[len - 1][1] = offsetY;
        pps.cells[len - 1][0] = 1;
        pps.cells[len - 1][2] = UiResources.whiteColor;
        pps.cells[len - 1][3] = 0;

        return pps;
    }

    /**
     * Breaks the text of row line into lines no wider than pageCursor.lineWidth and returns the
     * total height in pixels. shorts[line] gets an int array that starts with 0 and lists
     * character offsets where lines break, with -100 followed by offset, right edge and number for
     * each inline icon, and -200 where an icon forced a break. Newlines and characters below
     * U+001F become spaces in the label written back.
     */
    private static int wrapTextLines(Object[] cs, int font, Object[] shorts, int line) {
        int lines = 0;
        int i, width = 0, wide;

        int defaultHeight;
        // Line height is the font height plus the configured spacing; a line holding an icon grows
        // to at least 22 pixels and drops back after each break.
        int lineHeight = defaultHeight = UiResources.fontHeights[font] + WinduMIDlet.instance.config.lineSpacing;
        int wordsLen = WinduMIDlet.instance.pageCursor.lineWidth;

        Font f = UiResources.fontTable[font];
        // Every character from U+4E00 to U+9FAF is given the width of U+4E00 instead of being
        // measured one by one.
        wide = f.charWidth('\u4e00');
        Vector v = new Vector();
        v.removeAllElements();
        // The first line starts at offset 0.
        v.addElement("0");
        char[] str = ((String) cs[line]).toCharArray();
        // The label slot is emptied while its characters are processed and refilled with the
        // edited text at the end.
        cs[line] = null;
        // leading background images take 13 pixels each
        if (cs[cs.length / 2 + line] != null) {
            // Each background image after the row index takes 13 pixels at the start of the text
            // and wraps if the images alone exceed the width; on a 100-pixel line the eighth image
            // reaches 104, so it starts a second line at 13.
            for (int ll = 1; ll < ((int[]) cs[cs.length / 2 + line]).length; ll++) {
                width += 13;
                if (width > wordsLen) {
                    width = 13;
                    lines += lineHeight;
                }
            }

            // Images that fill the line exactly push the text onto the next line.
            if (width == wordsLen) {
                width = 0; // if width is full
                lines += lineHeight;
            }
        }

        int count = 0;
        for (i = 0; i < str.length; i++) {
            count++;
            // A newline ends the line; count is then the offset just past it, so the next line
            // starts after the newline.
            if (str[i] == '\n' && width <= wordsLen) {
                str[i] = ' ';
                lines += lineHeight;
                v.addElement(count + "");
                width = 0;
            } else {
                if (str[i] >= '\u4e00' && str[i] <= '\u9faf') {
                    width += wide;  //中文
                } else if (str[i] == '#') {
                    int gotowidth;
                    try {
                        // '#' followed by three decimal digits from 000 to 120 is an inline icon
                        // 22 pixels wide; any other '#', including one with fewer than three
                        // characters after it, is measured as a normal character.
                        gotowidth = Integer.parseInt(new String(str, i + 1, 3));
                    } catch (Exception ee) {
                        gotowidth = -1;
                    }
                    if (gotowidth >= 0 && gotowidth < 121) {
                        width += 22;
                        // An icon that does not fit starts a new line at width 22, and -200 marks
                        // that break without an offset.
                        if (width > wordsLen) {
                            lines += lineHeight;
                            lineHeight = defaultHeight;
                            width = 22;
                            v.addElement("-200");
                        }

                        if (lineHeight < 22) {
                            lineHeight = 22;
                        }
                        // Records -100, the '#' offset, the icon's right edge and its number, then
                        // skips the three digits in both i and count; a '#' at offset 5 after 40
                        // pixels gives -100, 5, 62, n.
                        v.addElement("-100");
                        v.addElement((count - 1) + "");
                        v.addElement(width + "");

                        v.addElement(gotowidth + "");

                        count += 3;
                        i += 3;
                    } else {
                        width += f.charWidth(str[i]);
                    }
                } else {
                    // Control characters below U+001F are measured and drawn as spaces.
                    if (str[i] < '\u001f') {
                        str[i] = ' ';
                    }

                    width += f.charWidth(str[i]);
                }

                // On overflow the current character is pushed back: count is decremented so the
                // break falls before it, and i-- measures it again on the new line. With 12-pixel
                // characters and a 100-pixel line the ninth character reaches 108, so the break is
                // recorded at 8.
                if (width > wordsLen) {
                    count--;
                    v.addElement(count + "");
                    lines += lineHeight;
                    lineHeight = defaultHeight;
                    width = 0;
                    i--;
                }
            }
        }

        // The last partial line adds its height and its end offset.
        if (width > 0) {
            lines += lineHeight;
            v.addElement(count + "");
        }
        int n;
        int[] ii = new int[v.size()];
        // Every entry was built from an int, so each parse succeeds and shorts[line] is set.
        try {
            for (n = 0; n < v.size(); n++) {
                ii[n] = Integer.parseInt((String) v.elementAt(n));
            }
            shorts[line] = ii;
        } catch (Exception e) {
        }

        // The edited characters, with newlines and control characters turned into spaces, are
        // written back as the row's label.
        cs[line] = new String(str);
        return lines;
    }

    /**
     * Breaks the text of row line into lines for centered drawing and returns the total height.
     * Each line end is recorded as its character offset followed by -300 and the left indent
     * (limit - line width) / 2 that centers it; icons are recorded as in wrapTextLines. Unlike
     * wrapTextLines it leaves the label unchanged and does not account for background images.
     */
    private static int wrapCenteredLines(Object[] cs, int font, Object[] shorts, int line) {
        int lines = 0;
        int center;
        int i, d, width = 0, wide;

        int defaultHeight;
        int lineHeight = defaultHeight = UiResources.fontHeights[font] + WinduMIDlet.instance.config.lineSpacing;
        // The width limit is viewWidth minus 9 pixels and the page cursor's margin; viewWidth 176
        // and margin 4 give 163.
        int wordsLen = viewWidth - 6 - WinduMIDlet.instance.pageCursor.margin - 3;
        Font f = UiResources.fontTable[font];
        wide = f.charWidth('\u4e00');
        Vector v = new Vector();
        v.removeAllElements();
        v.addElement("0");
        int count = 0;
        String str = (String) cs[line];

        for (i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            count++;
            // A newline ends the line; it stays in the string and its width is not counted.
            if (ch == '\n' && width <= wordsLen) {
                lines += lineHeight;
                v.addElement(count + "");
                v.addElement("-300");
                v.addElement(((wordsLen - width) / 2) + "");
                width = 0;
            } else {
                if ((ch >= 0x4e00) && (ch <= 0x9faf)) {
                    width += wide;
                } else if (ch == '#') {
                    try {
                        // Icon syntax matches wrapTextLines: '#' and three digits from 000 to 120,
                        // 22 pixels wide, and anything else is measured as a normal character.
                        d = Integer.parseInt(str.substring(i + 1, i + 3 + 1));
                    } catch (Exception e) {
                        d = -1;
                    }
                    if (d >= 0 && d < 121) {
                        width += 22;

                        // When the icon overflows, the finished line ends before the '#', and its
                        // indent uses width - 22 because the icon moves to the new line.
                        if (width > wordsLen) {
                            lines += lineHeight;
                            lineHeight = defaultHeight;
                            v.addElement((count - 1) + "");
                            v.addElement("-300");
                            v.addElement(((wordsLen + 22 - width) / 2) + "");
                            width = 22;
                        }
                        if (lineHeight < 22) {
                            lineHeight = 22;
                        }
                        v.addElement("-100");
                        v.addElement((count - 1) + "");
                        v.addElement(width + "");
                        v.addElement(d + "");
                        count = count + 3;
                        i += 3;
                    } else {
                        width += f.charWidth(ch);
                    }
                } else {
                    width += f.charWidth(ch);
                }

                // overflow
                if (width > wordsLen) {
                    count--;

                    v.addElement(count + "");
                    v.addElement("-300");
                    // The character that overflowed moves to the next line, so its width is taken
                    // off before centering: with a 100-pixel limit and width 108 after a 12-pixel
                    // character, the line is 96 wide and the indent is 2.
                    int w = (wordsLen + f.charWidth(ch) - width) / 2;
                    v.addElement(w + "");
                    lines += lineHeight;
                    lineHeight = defaultHeight;
                    width = 0;
                    i--;
                }
            }
        }

        // The last partial line is closed with its offset and centering indent.
        if (width > 0) {
            lines += lineHeight;
            v.addElement(count + "");

            v.addElement("-300");
            v.addElement(((wordsLen - width) / 2) + "");
        }

        int[] ints = new int[v.size()];
        try {
            // Filled from the end backwards; every entry came from an int, so the assignment to
            // shorts[line] is reached.
            for (center = v.size() - 1; center >= 0; center--) {
                ints[center] = Integer.parseInt((String) v.elementAt(center));
            }
            shorts[line] = ints;

        } catch (Exception ex) {
        }

        return lines;
    }
}
