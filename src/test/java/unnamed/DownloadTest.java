package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    static WinduMIDlet midlet;
    static File e;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emulator.start();
        e = new File(System.getProperty("user.home"), ".microemulator/filesystem/e");
        logIn(midlet);
    }

    /** Options -> Settings -> Login with the demo account (AccountTest's steps). */
    static void logIn(WinduMIDlet midlet) throws Exception {
        java.lang.reflect.Field f = AccountTest.class.getDeclaredField("midlet");
        f.setAccessible(true);
        f.set(null, midlet);
        AccountTest.login("80001", "123456");
        AccountTest.atMainMenu();
    }

    static BrowserPage page() {
        Host h = midlet.canvas.currentScreen();
        return h instanceof BrowserPage ? (BrowserPage) h : null;
    }

    static String focused() {
        ScrollList v = page().view;
        return v.selected < 0 ? "" : ((MenuItem) v.getItem(v.selected)).label;
    }

    /**
     * The portal page's F record opens the kind-30 form; 下载 queues the task, which fetches the
     * stand-in's file into the chosen folder and reports completion. MicroEmulator's CustomItem never
     * takes focus (the form's 浏览 button), so the folder is the one remembered from an earlier
     * choice, as RecordStorage.loadState gives it.
     */
    @Test
    public void a_downloadFromThePortalsFRecord() throws Exception {
        midlet.fileStore.noneLabel = "file:///e/";
        midlet.openUrl("下载", "http://wap.bookportal.example/indexServlet?cmd=book&bid=b01", 0);
        Emulator.waitFor("the entry page", () -> page() != null && !page().idle);
        Emulator.pause(1000);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor("the book page", () -> page().title.startsWith("《") && !page().idle);
        for (int i = 0; i < 10 && !focused().contains("全本"); i++) {
            Emulator.pressAction(Canvas.DOWN);
        }
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor("the download form", () -> Emulator.current() instanceof DownloadTask2);
        DownloadTask2 form = (DownloadTask2) Emulator.current();
        form.commandAction(UiResources.dialogCommands[109], form);
        assertEquals("山间小站.txt，任务下载完成。", AccountTest.dialogText());
        FileTransferTask t = midlet.fileStore.tasks[0];
        assertEquals(4, t.state);
        assertArrayEquals(Files.readAllBytes(new File("stubs/portal/data/books/b01.txt").toPath()),
                Files.readAllBytes(new File(e, "山间小站.txt").toPath()));
        assertTrue(RecordStorage.readLoadList().contains("'status':4,'fnlen':8,'furl':'file:///e/山间小站.txt'"));
        Emulator.pressAction(Canvas.FIRE);
        NoteScreen.reloadScreen();      // a font change now: the reader the download made has no page view yet
        assertEquals(false, Emulator.get(midlet.canvas, "switching"));
    }

    /** The list is read back at start (WinduMIDlet makes a new DownloadScreen); Delete keeps the file. */
    @Test
    public void b_listSurvivesARestartAndDeleteKeepsTheFile() throws Exception {
        DownloadScreen restarted = new DownloadScreen(midlet);
        restarted.loadTasks();
        assertEquals(1, restarted.tasks.length);
        assertEquals("file:///e/山间小站.txt", restarted.tasks[0].fileName);
        assertEquals(4, restarted.tasks[0].state);
        midlet.fileStore.onCommand(UiResources.commands[74], (byte) 0);
        assertEquals("只是删除任务，并不会删除文件。你确定要删除吗？", AccountTest.dialogText());
        Emulator.pressAction(Canvas.FIRE); // 确定
        Emulator.waitFor("the empty list", () -> midlet.fileStore.tasks == null);
        assertTrue(new File(e, "山间小站.txt").exists());
    }

    static final String FILES = "http://files.bookportal.example/";

    /** The stand-in sends files slowly, so the right soft key (暂停) stops the download part way; the book then reads as written. */
    @Test
    public void c_resumeAsksForTheBytesNotYetOnDisk() throws Exception {
        midlet.fileStore.queueDownload("file:///e/", "雨夜来客.txt", FILES + "books/b02.txt", (byte) 0);
        FileTransferTask t = midlet.fileStore.tasks[0];
        Emulator.waitFor("the first bytes", () -> t.bytesDone > 0);
        Emulator.press(midlet.rightSoftKey); // 暂停
        Emulator.waitFor("the pause", () -> t.state == 3);
        File f = new File(e, "雨夜来客.txt");
        assertTrue(f.length() + " bytes", f.length() > 0 && f.length() < 1619);
        Emulator.press(midlet.rightSoftKey); // 操作
        Emulator.pressAction(Canvas.FIRE); // 继续
        assertEquals("雨夜来客.txt，任务下载完成。", AccountTest.dialogText());
        assertArrayEquals(Files.readAllBytes(new File("stubs/portal/data/books/b02.txt").toPath()), Files.readAllBytes(f.toPath()));
        Emulator.pressAction(Canvas.FIRE); // 下载列表
        Emulator.waitFor("the list", () -> midlet.canvas.currentScreen() == midlet.fileStore);
        Emulator.pressAction(Canvas.FIRE); // the finished task opens in the reader
        assertTrue(AccountTest.dialogText().startsWith("是否在后台提取该书的目录"));
        Emulator.press(midlet.rightSoftKey);
        BookReader r = midlet.mediaPlayer;
        Emulator.waitFor("the book index", () -> midlet.canvas.currentScreen() == r && !(Boolean) Emulator.get(r, "busy"));
        ReaderTest.fire(r);                // 开始阅读
        String text = ReaderTest.page(r, 0);
        assertTrue(text, text.contains("雨夜来客  旧书店开在巷子最深处")); // after the byte-order mark
        Emulator.press(midlet.leftSoftKey);  // out of the reader
    }

    @Test
    public void d_aSixthTaskIsRefusedUnlessAFinishedOneMakesRoom() throws Exception {
        FileTransferTask[] five = new FileTransferTask[5];
        for (int i = 0; i < 5; i++) {
            five[i] = new FileTransferTask(midlet, "file:///e/t" + i + ".txt", "t" + i + ".txt", FILES + "files/tips.txt");
            five[i].state = 3;
        }
        midlet.fileStore.tasks = five.clone();
        midlet.fileStore.queueDownload("file:///e/", "tips.txt", FILES + "files/tips.txt", (byte) 0);
        assertEquals("下载任务列表已满，不能添加新任务，请手动删除一个任务或等待任务完成。", AccountTest.dialogText());
        assertArrayEquals(five, midlet.fileStore.tasks);
        Emulator.pressAction(Canvas.FIRE);
        five[1].state = 4;
        midlet.fileStore.queueDownload("file:///e/", "tips.txt", FILES + "files/tips.txt", (byte) 0);
        assertEquals(Arrays.asList(five[0], five[2], five[3], five[4]), Arrays.asList(midlet.fileStore.tasks).subList(0, 4));
        assertEquals("tips.txt，任务下载完成。", AccountTest.dialogText());
        Emulator.pressAction(Canvas.FIRE);
    }

    /** An empty file comes with Content-Length 0: no length to count the download against. */
    @Test
    public void e_aResponseWithoutALengthFailsWithCode15() throws Exception {
        File data = (File) AccountTest.field(AccountTest.field(Emulator.class, "portal"), "dir");
        Files.write(new File(data, "files/empty.txt").toPath(), new byte[0]);
        midlet.fileStore.tasks = null;
        midlet.fileStore.queueDownload("file:///e/", "empty.txt", FILES + "files/empty.txt", (byte) 0);
        assertEquals("获取数据长度失败。", AccountTest.dialogText());
        assertEquals(15, midlet.fileStore.tasks[0].errorCode);
        assertEquals(3, midlet.fileStore.tasks[0].state);
        Emulator.pressAction(Canvas.FIRE);
    }
}
