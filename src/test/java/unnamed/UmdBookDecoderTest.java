/*
 * Tests the UMD decoder on its own and through the reader, using samples/story.umd copied into the
 * emulator's c/ folder and copies cut short by cut. The reader test checks the catalogue page,
 * cover loading on key 1 and opening a chapter. The decoder tests read the header fields, the
 * chapter table, decompressed text and the cover, and check that cut files fail with the expected
 * message. decode opens a file the same way the reader does, through a BookmarkEntry, but with no
 * bookmark record.
 */
package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** A .umd book (samples/story.umd, built by samples/make_samples.py) in the reader and in its decoder. */
public class UmdBookDecoderTest {
    static WinduMIDlet midlet;

    @BeforeClass
    public static void startProgram() throws Exception {
        midlet = ReaderTest.midlet = Emulator.start();
        ReaderTest.copySample("story.umd", "story.umd");
        cut("short.umd", 2500); // ends inside the compressed text
    }

    static UmdBookDecoder decode(String name) throws Exception {
        UmdBookDecoder book = new UmdBookDecoder();
        BookmarkEntry entry = new BookmarkEntry();
        entry.label = "file:///c/" + name;
        book.handleEvent(entry);
        return book;
    }

    /** The first bytes of the sample, as a file of the Local tab's c/ folder. */
    static void cut(String name, int length) throws Exception {
        // copySample supplies the target file in c/, and its content is then replaced by the first
        // length bytes of the sample.
        byte[] all = Files.readAllBytes(Paths.get("samples/story.umd"));
        File c = ReaderTest.copySample("story.umd", name);
        Files.write(c.toPath(), Arrays.copyOf(all, length));
    }

    @Test
    public void umdBookOpensToItsCatalogueKey1LoadsItsCoverAndAChapterOpens() throws Exception {
        midlet.settings.autoSave = false; // pictures load on key 1 only
        BookReader r = ReaderTest.open("story.umd", null);
        ScrollList index = r.pageView;
        ImageItem cover = null;
        MenuItem second = null;
        // The last ImageItem in the catalogue is kept as the cover, and the MenuItem for the
        // second chapter is found by its label.
        for (ListItem item : index.entries) {
            cover = item instanceof ImageItem ? (ImageItem) item : cover;
            if (item instanceof MenuItem && ((MenuItem) item).label.equals("第二章 木箱里的故事")) {
                second = (MenuItem) item;
            }
        }
        assertNotNull(second);
        ImageItem image = cover;
        // No image yet: with autoSave off, nothing loads until key 1 is pressed.
        assertNull(image.getContent());
        Emulator.press('1'); // loads the page's images
        Emulator.waitFor("the cover", () -> image.getContent() != null);
        // At most 20 DOWN presses, to move the selection onto the second chapter.
        for (int i = 0; i < 20 && index.getItem(index.selected) != second; i++) {
            Emulator.pressAction(javax.microedition.lcdui.Canvas.DOWN);
        }
        ReaderTest.fire(r);
        // The chapter item's description holds its text offset, and the opened page must start
        // there with the chapter heading.
        assertTrue(ReaderTest.page(r, Integer.parseInt(second.description)).startsWith("第二章 木箱里的故事"));
    }

    @Test
    public void aTruncatedUmdBookShowsTheLoadError() throws Exception {
        ReaderTest.openFile("short.umd");
        assertTrue(ReaderTest.dialog().contains("载入书时出错或书籍内容为空！"));
    }

    @Test
    public void headerChapterTableTextAndCoverAreRead() throws Exception {
        UmdBookDecoder book = decode("story.umd");
        String text = new String(Files.readAllBytes(Paths.get("samples/story.txt")), "UTF-8");
        assertEquals("海边", book.getFooter());
        assertEquals("示例作者", book.getName());
        // The title text ends with a record whose last number is 0x3004 written in decimal, the
        // same id that getPageBytes takes for the cover.
        assertEquals(" \n作者：示例作者\n日期：2024-5-1\n类别：小说\n \tpFF0140" + 0x3004, book.getTitle());
        // The length is counted in chars and equals the length of the decoded sample text.
        assertEquals(text.length(), book.getLength());
        LabelEntry[] chapters = book.getLines();
        assertEquals(3, chapters.length);
        for (LabelEntry chapter : chapters) {
            assertEquals(text.indexOf(chapter.label), chapter.id); // offsets in chars, halved from bytes
        }
        assertEquals("第三章 沿着河走", chapters[2].label);
        // getItemAt takes a char offset and a count: here chars 100 to 1099 of the sample.
        assertEquals(text.substring(100, 1100), new String(book.getItemAt(100, 1000).chars));
        byte[] cover = book.getPageBytes(0x3004);
        // A PNG file starts with one byte followed by "PNG", so bytes 1 to 3 identify the cover.
        assertEquals("PNG", new String(cover, 1, 3, "ISO-8859-1"));
    }

    @Test
    public void truncatedOrForeignFilesAreRefused() throws Exception {
        // Each case gives a file length in bytes and the end of the expected exception text: 3
        // bytes are not recognised, 300 bytes stop at the text block info, and 2953 bytes run out
        // of input.
        String[][] cases = {{"3", "文件不识别。"}, {"300", "获取文本块信息失败。"}, {"2953", "java.io.EOFException"}};
        for (String[] c : cases) {
            cut("cut" + c[0] + ".umd", Integer.parseInt(c[0]));
            try {
                decode("cut" + c[0] + ".umd");
                // fail throws an AssertionError, which is an Error and so passes the Exception
                // handler instead of being taken as the expected failure.
                fail(c[0] + " bytes opened");
            } catch (Exception e) {
                assertTrue(e.toString(), e.toString().endsWith(c[1]));
            }
        }
    }

    @Test
    public void bookmarksAreWrittenToTheBookmarkStoreAndReadBack() throws Exception {
        UmdBookDecoder book = decode("story.umd");
        int record = book.indexOfText("清晨的雾气|进度：(0~10)%", 70000, 0);
        BookmarkEntry again = new BookmarkEntry();
        again.label = "file:///c/story.umd";
        again.start = record;
        UmdBookDecoder reopened = new UmdBookDecoder();
        reopened.handleEvent(again);
        LabelEntry[] marks = reopened.getColumns();
        assertEquals(1, marks.length);
        assertEquals(70000, marks[0].id);
        assertEquals("清晨的雾气|进度：(0~10)%", marks[0].label);
        // The bookmark's position and count joined, "70000" plus "0", find the record again.
        assertEquals(record, reopened.findText("700000"));
        assertEquals("a", RecordStorage.readRecord("bookmark", record)); // the record keeps no bookmark
    }
}
