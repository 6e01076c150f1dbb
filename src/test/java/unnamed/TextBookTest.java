/*
 * Checks TextBook's encoding detection, chapter list and bookmark records on .txt samples, and
 * checks that BookReader's pages cover a long book exactly. startProgram copies the three encoded
 * samples into the emulator's c/ folder. It also writes a UTF-16BE copy with a byte order mark, a
 * 1000-line book, and a book cut so that it starts at its first chapter. open builds a TextBook
 * through handleEvent, using a BookmarkEntry whose label is the file URL and whose start is a
 * bookmark record; the tests pass -1 to open a book without a record.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.BeforeClass;
import org.junit.Test;

/** .txt books (the samples in three encodings, and a longer one) in TextBook and in the reader. */
public class TextBookTest {
    /**
     * Later replaced by its own text from the first chapter on, the same text that first.txt
     * holds.
     */
    static String story;
    static StringBuilder longBook = new StringBuilder();

    @BeforeClass
    public static void startProgram() throws Exception {
        ReaderTest.midlet = Emulator.start();
        story = new String(Files.readAllBytes(Paths.get("samples/story.txt")), "UTF-8");
        for (String sample : new String[] {"story.txt", "story-utf16.txt", "story-gbk.txt"}) {
            ReaderTest.copySample(sample, sample);
        }
        File c = ReaderTest.copySample("story.txt", "be.txt");
        // Overwrites the copy with the story encoded as UTF-16BE with a leading U+FEFF.
        Files.write(c.toPath(), ("\ufeff" + story).getBytes("UTF-16BE"));
        // 44-byte lines, so the first 20480-byte block ends inside the Latin letters of a line.
        for (int i = 0; i < 1000; i++) {
            longBook.append(String.format("第%04d行 abcdefghijklmnopqrstuvwxy 雾气\n", i));
        }
        Files.write(new File(c.getParentFile(), "long.txt").toPath(), longBook.toString().getBytes("UTF-8"));
        story = story.substring(story.indexOf("第一章")); // a book that starts with its first chapter
        Files.write(new File(c.getParentFile(), "first.txt").toPath(), story.getBytes("UTF-8"));
    }

    static TextBook open(String name, int record) throws Exception {
        TextBook book = new TextBook();
        BookmarkEntry entry = new BookmarkEntry();
        entry.label = "file:///c/" + name;
        entry.start = record;
        book.handleEvent(entry);
        return book;
    }

    @Test
    public void theEncodingComesFromTheByteOrderMarkOrTheBytes() throws Exception {
        String[] names = {"story.txt", "story-utf16.txt", "be.txt", "story-gbk.txt"};
        int[] codes = {8, 15, 16, 4};
        for (int i = 0; i < names.length; i++) {
            TextBook book = open(names[i], -1);
            assertEquals(names[i], codes[i], TextBook.encoding);
            // the first 50 bytes from byte 1, past a byte order mark or the first byte of "海"
            String text = new String(book.getItemAt(1, 50).chars);
            assertTrue(names[i] + ": " + text, text.replace("\r", "").startsWith(codes[i] < 15 ? "边\n\n第一章" : "海边\n\n第一章"));
            book.refresh();
        }
    }

    @Test
    public void chaptersAreLinesStartingWith第AndAMarker() throws Exception {
        TextBook book = open("first.txt", -1);
        // first.txt starts with 第一章, so the chapter at offset 0 must be counted along with the
        // other two.
        book.setPosition(0);
        LabelEntry[] chapters = book.getLines();
        assertEquals(3, chapters.length);
        byte[] bytes = story.getBytes("UTF-8");
        for (int i = 0; i < 3; i++) {
            // Each chapter's id is a UTF-8 byte offset: decoding the label's byte length at that
            // offset gives back the label.
            assertEquals(chapters[i].label, new String(bytes, chapters[i].id, chapters[i].label.getBytes("UTF-8").length, "UTF-8"));
        }
        assertEquals("第二章 木箱里的故事", chapters[1].label);
        book.refresh();
    }

    @Test
    public void bookmarksAreWrittenToTheBookmarkStoreAndReadBack() throws Exception {
        TextBook book = open("story-gbk.txt", -1);
        // Stores a bookmark with a label, position 70000 and count -32, and returns the record
        // that open then passes back in.
        int record = book.indexOfText("清晨的雾气|进度：(0~10)%", 70000, -32);
        LabelEntry[] marks = open("story-gbk.txt", record).getColumns();
        assertEquals(1, marks.length);
        assertEquals(70000, marks[0].id); // two chars per int, so values past 16 bits survive
        assertEquals(-32, marks[0].count);
        assertEquals("清晨的雾气|进度：(0~10)%", marks[0].label);
        // findText with the position and count joined, "70000" plus "-32", removes that bookmark,
        // so the next open finds none.
        open("story-gbk.txt", record).findText("70000-32");
        assertNull(open("story-gbk.txt", record).getColumns());
    }

    @Test
    public void pagesCoverTheWholeBookAndEndAfterALineEnd() throws Exception {
        BookReader r = ReaderTest.open("long.txt", false);
        ReaderTest.fire(r);
        StringBuilder pages = new StringBuilder(ReaderTest.page(r, 0));
        byte[] bytes = longBook.toString().getBytes("UTF-8");
        while (true) {
            // pageEnd is the byte offset just past the page shown; every page must end right after
            // a newline, including the page that crosses the 20480-byte block boundary.
            int end = (Integer) Emulator.get(r, "pageEnd");
            assertEquals('\n', bytes[end - 1]);
            if (end == bytes.length) {
                break;
            }
            Emulator.press('9');
            pages.append(ReaderTest.page(r, end));
        }
        assertEquals(longBook.toString().replace('\n', ' '), pages.toString()); // the label shows line ends as spaces
        Emulator.press('9');
        // Key 9 on the last page gives a dialog instead of another page.
        assertTrue(ReaderTest.dialog().contains("已到最后一页。"));
    }
}
