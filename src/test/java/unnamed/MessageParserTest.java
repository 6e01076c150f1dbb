/*
 * Builds page scripts with small helpers and parses each one into a fresh `BrowserPage` and
 * `ScrollList`. The tests then check the rows, their actions (`getLabel2`), the page's fields and
 * the settings the records change. `rec` wraps a kind letter and body in tabs. `len` prefixes a
 * text with its length in hex digits, and `link` joins an address and a label with ':'. `parse`
 * returns false for malformed scripts, which the last test relies on.
 */
package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/** MessageParser's page markup: TAB, kind letter, body, TAB; lengths are hex digits counting characters. */
public class MessageParserTest {
    private static WinduMIDlet midlet;
    private BrowserPage page;
    private ScrollList list;

    @BeforeClass
    public static void startProgram() {
        midlet = Emulator.start();
    }

    static String hex(int v, int width) {
        String h = Integer.toHexString(v);
        // Left-pads with zeros to the width, e.g. hex(26, 3) gives "01a". A value wider than the
        // width makes `substring` throw.
        return "00000000".substring(0, width - h.length()) + h;
    }

    static String len(String s, int width) {
        // Counts characters, not bytes: len("书城", 4) gives "0002书城".
        return hex(s.length(), width) + s;
    }

    static String rec(char kind, String body) {
        return "\t" + kind + body + "\t";
    }

    static String link(char kind, String url, String label) {
        // The address takes a 3-digit length and the label a 2-digit one. For example, a
        // 21-character address is written "015", then ':', then the label.
        return rec(kind, len(url, 3) + ":" + len(label, 2));
    }

    private boolean parse(String script) {
        // A new page and list for each parse, so item indices start at 0.
        page = new BrowserPage(midlet, "test");
        list = new ScrollList(page, null);
        list.setSize(midlet.screenWidth, midlet.bottomY);
        // The same page is passed twice, both as the page being filled and as a further argument
        // `parse` takes.
        return new MessageParser().parse(page, script, list, page);
    }

    private ListItem item(int i) {
        return list.entries[i];
    }

    private String label(int i) {
        return ((MenuItem) item(i)).label;
    }

    private String action(int i) {
        return item(i).getLabel2();
    }

    @Test
    public void titleTextStylesLinksAndIcons() throws Exception {
        String script = rec('h', len("书城", 4)) + rec('t', len("标题", 2)) + rec('x', len("第一段文字", 4))
                + rec('L', "81" + "00" + "FFCC99") + link('a', "http://p.example/next", "下一页") + rec('I', "01" + "0003")
                + link('A', "http://out.example/", "外部") + rec('b', "");
        assertTrue(parse(script));
        assertEquals("书城", page.title);
        assertEquals("标题", page.tag);
        assertEquals("标题", ((TextLabel) item(0)).text);
        assertEquals("第一段文字", ((TextLabel) item(1)).text);
        // The style's colour "FFCC99" is read byte-reversed, giving 0x99CCFF.
        assertEquals(0x99CCFF, ((TextLabel) item(1)).bgColor);          // BGR on the wire
        assertSame(UiResources.fonts[1 + midlet.settings.themeIndex], ((TextLabel) item(1)).font);
        assertEquals("下一页", label(2));
        // "BCS" plus the kind letter plus the index just after the record's opening tab.
        assertEquals("BCSa" + (script.indexOf("\ta") + 1), action(2));  // where its record starts
        Field flags = MenuItem.class.getDeclaredField("flags");
        flags.setAccessible(true);
        assertArrayEquals(new int[] {2}, (int[]) flags.get(item(2)));   // icon 3 of tippic.png
        assertEquals("[w]外部", label(3));
        assertTrue(action(3).startsWith("BCSA"));
        assertEquals("返回", label(4));
        assertEquals("BCSb", action(4));
    }

    /** Lengths count in hex: 0x10 characters of text, 0x1a of address. */
    @Test
    public void lengthsAreHexCharacterCounts() {
        String url = "http://p.example/abcdefghi";
        assertEquals(0x1a, url.length());
        // "0010" is 16 characters: ten CJK and six letters. "01a" is the 26-character address.
        assertTrue(parse(rec('x', "0010" + "一二三四五六七八九十abcdef") + rec('a', "01a" + url + ":02" + "去吧")));
        assertEquals("一二三四五六七八九十abcdef", ((TextLabel) item(0)).text);
        assertEquals("去吧", label(1));
    }

    @Test
    public void formDownloadImageAndSmsRecords() {
        String script = rec('f', len("kw", 2) + len("http://p.example/find?cmd=f", 3) + "20") + rec('r', len("输入关键字", 2))
                + rec('B', len("http://p.example/dl", 3)) + rec('n', len("全本", 2))
                + rec('p', hex(60, 3) + hex(80, 3) + len("image/png", 2) + len("http://p.example/c.png", 3) + len("封面", 2))
                + rec('x', len("10086", 4)) + rec('S', "") + rec('D', "00" + len("发短信", 2))
                + rec('P', len("http://p.example/post", 3) + len("发言", 2) + "01" + "content " + "00c8" + len("内容：", 2))
                + rec('e', "发表") + rec('Q', "100000");
        assertTrue(parse(script));
        assertEquals("输入关键字", label(0));
        assertEquals("BCSfhttp://p.example/find?cmd=f&kw=20", action(0));   // BrowserPage cuts the 2 digits off
        assertEquals("下载:全本", label(1));
        assertEquals("BCSBhttp://p.example/dl", action(1));
        assertEquals("http://p.example/c.png", ((ImageItem) item(2)).getName());
        assertEquals("BCSD10086", action(4));
        assertEquals("发言", label(5));
        assertEquals("BCSQ" + (script.indexOf("\tP") + 1), action(5));   // Q turns the P form into an upload
        // The P form's field part is kept whole in `menuItems[2]`; the 'e' text and the 'Q' body
        // sit at 1 and 0.
        assertEquals("content 00c803内容：", page.menuItems[2]);
        assertEquals("发表", page.menuItems[1]);
        assertEquals("Q100000", page.menuItems[0]);
    }

    @Test
    public void controlRecords() throws Exception {
        // The R record overwrites `settings[4]`, so the old value is kept and saved back at the
        // end.
        String pass = RecordStorage.settings[4];
        String next = "http://p.example/page2";
        String poll = "http://wap.bookportal.example/indexServlet?cmd=home";
        assertTrue(parse(link('a', next, "下一页") + rec('O', "03") + link('A', "http://out.example/x", "外部") + rec('O', "02")
                + rec('N', "1" + "2" + "000005" + len(poll, 3)) + rec('R', "ALTED" + "000000000" + len("abc123", 2))));
        assertEquals(next, page.autoLoadUrl);                              // O 03: preloaded
        assertEquals("BCSA\tO02http://out.example/x", action(1));           // O 02: opened outside, then exit
        NetworkTask poller = midlet.keyHandler;
        assertEquals(2, poller.type);                                      // N: once, after 5 s
        assertEquals(5000, poller.retries);
        assertEquals(poll, poller.text);
        // Resets the poller the N record configured.
        poller.reset();
        assertEquals("abc123", RecordStorage.settings[4]);                 // R ALTED: the new password
        RecordStorage.settings[4] = pass;
        RecordStorage.saveSettings();
    }

    @Test
    public void malformedRecords() {
        assertFalse(parse(rec('a', "005" + "http:" + "04" + "next")));      // no ':' after the address
        assertFalse(parse(rec('x', "0009" + "short") + rec('x', "0002" + "ok")));   // length runs past the record
        // The 'L' record with non-hex digits does not fail the parse; the text after it still
        // becomes item 1.
        assertTrue(parse(rec('x', "0002" + "前面") + rec('L', "zz00FFFFFF") + rec('x', "0002" + "后面")));
        assertEquals("后面", ((TextLabel) item(1)).text);                  // a bad style is skipped
    }
}
