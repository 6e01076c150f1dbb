/*
 * Shares a local book through BookUploadScreen and checks what the portal stored and what it
 * lists. logIn starts the program, logs in through DownloadTest and writes 本地书.txt into the
 * emulator's e/ folder. share opens the form for that file, fills in the description and fires the
 * item at index 4, and each test then reads the resulting dialog. The tests run in name order: the
 * empty-title check, then a successful upload, then a failure after the file has been deleted.
 */
package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sharing a local book: BookUploadScreen -> DownloadScreen -> FileTransferTask -> uploadbook.j -> My uploads. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {
    static WinduMIDlet midlet;

    @BeforeClass
    public static void logIn() throws Exception {
        midlet = Emulator.start();
        DownloadTest.logIn(midlet);
        File e = new File(System.getProperty("user.home"), ".microemulator/filesystem/e");
        Files.write(new File(e, "本地书.txt").toPath(), "第一章 春天来了。".getBytes("UTF-8"));
    }

    static Object host() throws Exception {
        return AccountTest.field(Emulator.current(), "host");
    }

    /** The form as My library -> Share opens it for the selected book (BookshelfScreen). */
    static BookUploadScreen share(String title, byte[] cover) throws Exception {
        BookUploadScreen s = new BookUploadScreen(midlet.canvas.currentScreen(), "file:///e/本地书.txt", title, "林木", cover);
        s.dismiss();
        // Waits until the emulator's current display hosts the form, before its items are touched.
        Emulator.waitFor("the upload form", () -> host() == s);
        ListItem[] items = (ListItem[]) AccountTest.field(s, "formItems");
        ((TextInputItem) items[2]).text = "一本自己写的书";
        AccountTest.select(4);
        Emulator.pressAction(Canvas.FIRE);
        return s;
    }

    @Test
    public void b_sharedBookIsPostedAndListedUnderMyUploads() throws Exception {
        // The five cover bytes include ')', so the body can only be read correctly if the cover is
        // skipped by its counted size.
        share("春天", new byte[] {1, 2, 3, ')', 5});
        assertEquals("您已成功上传电子书，请耐心等待审核。是否现在进入“我上传的电子书”查看详情？", AccountTest.dialogText());
        // The stand-in took the body apart: text fields, the cover skipped by its count, then the file.
        Object portal = AccountTest.field(Emulator.class, "portal");
        File data = (File) AccountTest.field(portal, "dir");
        String row = new String(Files.readAllBytes(new File(data, "uploads.txt").toPath()), "UTF-8");
        assertTrue(row, row.contains("春天\t林木\t一本自己写的书"));
        // Column 4 of the uploads row is the name of the stored file inside uploads/.
        File stored = new File(data, "uploads/" + row.split("\t")[4]);
        assertEquals("第一章 春天来了。", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
        // 进入 goes to the (empty) shelf under the dialog: the portal's My uploads page lists the book.
        AccountTest.press(1);
        Emulator.waitFor("My uploads", () -> midlet.canvas.currentScreen() instanceof BrowserPage
                && ((BrowserPage) midlet.canvas.currentScreen()).title.startsWith("我上传的电子书")
                && !((BrowserPage) midlet.canvas.currentScreen()).idle);
        String page = ((BrowserPage) midlet.canvas.currentScreen()).getPageText();
        assertTrue(page, page.contains("《春天》林木"));
        midlet.canvas.popScreen(midlet.canvas.currentScreen().getKind());
    }

    @Test
    public void a_emptyTitleTakesTheFormsOwnCheck() throws Exception {
        // With an empty title, the dialog shows the form's own message instead of a portal reply.
        share("", null);
        assertEquals("书名不能为空。", AccountTest.dialogText());
        Emulator.pressAction(Canvas.FIRE);
    }

    @Test
    public void c_failedUploadShowsItsErrorNotSuccess() throws Exception {
        // With the local file gone, the dialog must show the missing-file error instead of the
        // success text.
        new File(System.getProperty("user.home"), ".microemulator/filesystem/e/本地书.txt").delete();
        share("春天", null);
        assertEquals("上传文件不存在。", AccountTest.dialogText());
        Emulator.pressAction(Canvas.FIRE);
    }
}
