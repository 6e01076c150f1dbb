/*
 * Drives the running program through its clipboard page by key presses: each test seeds the status
 * text the page works on, calls link to reach a labelled entry, and checks the text box, card file
 * or SMS form that follows. link and pick share the midlet and fm statics imported from
 * FileManagerTest, and pick expects link to have opened a file manager. The e folder is the
 * emulator's card root, so tests write and read its files directly.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.get;
import static unnamed.FileManagerTest.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

/** The clipboard page (Options, Manage, Clipboard: NoteScreen mode 2), its card import and save, and SMS. */
public class ClipboardTest {
    static File e;

    @BeforeClass
    public static void start() {
        midlet = Emulator.start();
        // Must follow Emulator.start, which points user.home at a fresh temporary folder on its
        // first run; read earlier, e would name the real home.
        e = new File(System.getProperty("user.home"), ".microemulator/filesystem/e");
    }

    /** Opens the clipboard page and moves with DOWN onto the link with this label. */
    static void link(String label) throws Exception {
        // Opening the menu again would be skipped when the page is already showing, so tests can
        // run in any order.
        if (!(midlet.canvas.currentScreen() instanceof NoteScreen)) {
            choose(30); // Manage, Clipboard
        }
        Emulator.waitFor("the clipboard page", () -> midlet.canvas.currentScreen() instanceof NoteScreen);
        frames();
        ScrollList page = ((BrowserPage) get(midlet.canvas.currentScreen(), "menu")).view;
        int target = 0;
        // Finds the index of the first MenuItem whose label matches, skipping items of other
        // kinds.
        while (!(page.getItem(target) instanceof MenuItem && label.equals(((MenuItem) page.getItem(target)).label))) {
            target++;
        }
        // Moves toward the target one key at a time, pausing so the selection updates, capped at
        // 30 presses; the assert below confirms arrival either way.
        for (int i = 0; i < 30 && page.selected != target; i++) {
            Emulator.pressAction(page.selected < target ? Canvas.DOWN : Canvas.UP);
            Emulator.pause(300);
        }
        assertEquals(label, ((MenuItem) page.getItem(page.selected)).label);
        Emulator.pressAction(Canvas.FIRE);
    }

    /** In a FileManager pushed by the clipboard page: from the roots into e/, then FIRE on a row. */
    static void pick(String row) throws Exception {
        Emulator.waitFor("the file manager", () -> midlet.canvas.currentScreen() instanceof FileManager);
        fm = (FileManager) midlet.canvas.currentScreen();
        frames();
        // The file manager starts at the roots list and fills it asynchronously, so e/ is awaited
        // before selecting it.
        Emulator.waitFor("the roots", () -> names().contains("e/"));
        select("e/");
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.waitFor("e/", () -> dir().equals("file:///e/"));
        assertEquals("Back stays on the left soft key", 67, midlet.commandBar.leftSoftAction);
        select(row);
        Emulator.pressAction(Canvas.FIRE);
    }

    @Test
    public void editsTheTextInABoxOfCopyBoardSize() throws Exception {
        midlet.setStatusText("old");
        link("编辑剪贴板");
        Emulator.waitFor("the text box", () -> Emulator.current() instanceof TextBox);
        TextBox box = (TextBox) Emulator.current();
        assertEquals("old", box.getString());
        // The box's limit comes from the midlet's copyBoardSize.
        assertEquals(midlet.copyBoardSize, box.getMaxSize());
        box.setString("新的文字");
        submit(null, "选择");
        assertEquals("新的文字", midlet.getStatusText());
    }

    @Test
    public void importsATxtFileFromTheCard() throws Exception {
        Files.write(new File(e, "clip.txt").toPath(), "从存储卡导入的文本 imported text".getBytes("UTF-8"));
        midlet.setStatusText("");
        link("导入");
        pick("clip.txt");
        assertTrue(dialog().contains("文本导入成功!"));
        assertEquals("从存储卡导入的文本 imported text", midlet.getStatusText());
        Emulator.pressAction(Canvas.FIRE);
    }

    @Test
    public void savesTheTextToTheCardAsByTxt() throws Exception {
        new File(e, "by.txt").delete();
        midlet.setStatusText("保存的剪贴板 saved");
        link("保存");
        pick("保存到这里");
        Emulator.waitFor("the name box", () -> Emulator.current() instanceof TextBox);
        assertEquals("by.txt", ((TextBox) Emulator.current()).getString());
        submit(null, "创建");
        assertTrue(dialog().contains("文本保存成功!"));
        // The saved file starts with a UTF-8 byte-order mark, U+FEFF, before the text.
        assertEquals("\uFEFF保存的剪贴板 saved", new String(Files.readAllBytes(new File(e, "by.txt").toPath()), "UTF-8"));
        Emulator.pressAction(Canvas.FIRE);
    }

    @Test
    public void sendsTheFirst200CharactersAsSms() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each chunk is 14 characters, so 18 appends give 252, more than the 200 the SMS form
        // keeps.
        while (text.length() < 250) {
            text.append("短信内容0123456789");
        }
        midlet.setStatusText(text.toString());
        link("发送短信");
        Emulator.waitFor("the SMS form", () -> Emulator.current() instanceof Form);
        Form form = (Form) Emulator.current();
        assertEquals(text.substring(0, 200), ((TextField) form.get(1)).getString());

        // Submitting with an empty number must raise the warning alert and send nothing.
        submit("", "发送"); // an empty number stays on the form with a warning
        assertTrue(Emulator.current() instanceof Alert);
        assertEquals("请输入接收短信的手机号码。", ((Alert) Emulator.current()).getString());
        // SmsDevice is the implementation registered with the emulator; its static sent list is
        // read reflectively.
        List<?> sent = (List<?>) Class.forName("SmsDevice").getField("sent").get(null);
        assertTrue(sent.isEmpty());

        Emulator.waitFor("the form again", () -> Emulator.current() == form);
        submit("13800138000", "发送");
        Emulator.waitFor("the message sent", () -> sent.size() == 1);
        assertEquals("sms://13800138000\t" + text.substring(0, 200), sent.get(0));
        Emulator.waitFor("the sender's report", () -> formText().contains("发送成功"));
        Emulator.waitFor("back on the page", () -> Emulator.current() == midlet.canvas);
    }

    /**
     * Joins the text of the current form's StringItems only, skipping fields and other items, to
     * look for the sender's report.
     */
    static String formText() {
        Form form = (Form) Emulator.current();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.StringItem) {
                text.append(((javax.microedition.lcdui.StringItem) form.get(i)).getText());
            }
        }
        return text.toString();
    }
}
