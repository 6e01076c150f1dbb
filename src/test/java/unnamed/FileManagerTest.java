/*
 * Exercises the Local tab's file browser against real folders on the host disk. Files are created
 * under `e` directly and then shown through Refresh. `openLocalTab` runs once and keeps the
 * `FileManager` in `fm`, so every test shares one browser and one folder state. Each test
 * therefore begins with `open`, which climbs to the roots and re-enters a known folder. The
 * helpers read `fm`'s private fields through `Emulator.get`: `DIR` for the rows and `DIRNAME` for
 * the path. They act through key presses, through `choose` for Options commands and through
 * `submit` for LCDUI forms.
 */
package unnamed;

import static unnamed.Emulator.get;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Local tab (FileManager mode 6) on the test JVM's own JSR-75 root, whose roots are c/ and e/. */
public class FileManagerTest {
    /**
     * Started once for the whole class and shared by all tests.
     */
    static WinduMIDlet midlet;
    static FileManager fm;
    static File e;

    @BeforeClass
    public static void openLocalTab() throws Exception {
        midlet = Emulator.start();
        e = new File(System.getProperty("user.home"), ".microemulator/filesystem/e");
        Emulator.pressAction(Canvas.RIGHT);
        // `subPages[1]` stays null until the Local tab has been built.
        Emulator.waitFor("the Local tab", () -> ((Object[]) get(midlet.canvas.currentScreen(), "subPages"))[1] != null);
        fm = (FileManager) ((Object[]) get(midlet.canvas.currentScreen(), "subPages"))[1];
        Emulator.waitFor("the roots", () -> names().contains("c/"));
        // UP and DOWN move the list selection only once focus has left the tab row; `select`
        // checks this before pressing.
        Emulator.pressAction(Canvas.DOWN); // from the tab row into the list
    }

    /**
     * Row names come from `DIR`'s children, with folders ending in '/', e.g. "in/". Inside a
     * folder, row 0 is the back entry.
     */
    static List<String> names() throws Exception {
        List<String> names = new ArrayList<>();
        for (Object node : ((TreeNode) get(fm, "DIR")).children) {
            names.add(((TreeNode) node).name);
        }
        return names;
    }

    static String dir() throws Exception {
        return (String) get(fm, "DIRNAME");
    }

    static String selected() throws Exception {
        // Valid only while the focused view item is the `ScrollList`; the selected row's
        // `description` matches the names `names()` returns.
        ScrollList list = (ScrollList) fm.view.getItem(fm.view.selected);
        return ((MenuItem) list.getItem(list.selected)).description;
    }

    /** Moves the list selection with UP/DOWN onto the named row. */
    static void select(String name) throws Exception {
        // Waits for the row and for list focus, since keys pressed elsewhere would not move the
        // list selection.
        Emulator.waitFor(name, () -> names().contains(name) && fm.view.getItem(fm.view.selected) instanceof ScrollList);
        // Direction comes from the two indices. For example, the target at 5 with the selection at
        // 2 gives DOWN. The cap of 20 presses ends the loop, and the assert reports a miss.
        for (int i = 0; i < 20 && !selected().equals(name); i++) {
            Emulator.pressAction(names().indexOf(name) > names().indexOf(selected()) ? Canvas.DOWN : Canvas.UP);
        }
        assertEquals(name, selected());
    }

    /** Goes up with LEFT to the roots listing, then in with RIGHT along the path. */
    static void open(String... path) throws Exception {
        while (!dir().equals("file:///")) {
            String before = dir();
            Emulator.pressAction(Canvas.LEFT);
            Emulator.waitFor("the parent of " + before, () -> !dir().equals(before));
        }
        for (String name : path) {
            select(name);
            Emulator.pressAction(Canvas.RIGHT);
            // A folder counts as entered once the path ends with its name and row 0 is the back
            // entry again.
            Emulator.waitFor(name, () -> dir().endsWith(name) && names().get(0).startsWith(".."));
        }
    }

    /** Draws a few frames of the program's canvas: the headless emulator paints nothing, and a pushed screen takes keys only after its slide-in is drawn. */
    static void frames() {
        // Sized to the screen; each `paint` call draws one frame.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(midlet.screenWidth, midlet.screenHeight);
        for (int i = 0; i < 10; i++) {
            midlet.canvas.paint(image.getGraphics());
        }
    }

    /** Options, then the menu entry of this command, as the menu hands it on. */
    static void choose(int command) {
        Emulator.press(midlet.rightSoftKey);
        Emulator.waitFor("the options menu", () -> Emulator.current() == midlet.commandBar);
        // Hands the command code straight to the command bar instead of moving through the menu.
        // The pause gives the command time to run.
        midlet.commandBar.handleSelection(new CommandMenu(new int[] {command}, 2));
        Emulator.pause(500);
    }

    /** Presses the soft command with this label on the LCDUI screen shown, after typing text into its first field. */
    static void submit(String text, String label) throws Exception {
        Displayable d = Emulator.current();
        // Null leaves the form's first field as it is.
        if (text != null) {
            ((TextField) ((javax.microedition.lcdui.Form) d).get(0)).setString(text);
        }
        // Both methods are non-public on `Displayable`, so they are made accessible. Calling the
        // listener with the matching `Command` acts like pressing that soft key.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                Emulator.pause(500);
                return;
            }
        }
        // Reached only when no command carries this label.
        fail("no command " + label);
    }

    /** The texts of the program's dialog shown now. */
    static String dialog() throws Exception {
        // The program's dialogs appear as a `MenuCanvas`, with their rows in `host.items`. A label
        // "A" followed by a button with code 1 reads "A[1]".
        Emulator.waitFor("a dialog", () -> Emulator.current() instanceof MenuCanvas);
        StringBuilder text = new StringBuilder();
        for (Object item : (Object[]) get(get(Emulator.current(), "host"), "items")) {
            if (item instanceof TextLabel) {
                text.append(((TextLabel) item).text);
            } else if (item instanceof CommandButton) {
                text.append('[').append(get(item, "actionCode")).append(']');
            }
        }
        return text.toString();
    }

    static void fileIn(File folder, String name) throws Exception {
        // The content is written as UTF-8. The wait ends once Refresh has re-read the folder and
        // the row appears.
        Files.write(new File(folder, name).toPath(), "一二三四五六七八九十 some text".getBytes("UTF-8"));
        choose(0x10); // Refresh
        Emulator.waitFor(name, () -> names().contains(name));
    }

    @Test
    public void browsesRootsFoldersAndBack() throws Exception {
        open("e/");
        assertEquals("file:///e/", dir());
        // Row 0 inside a drive is the back entry.
        assertEquals("..(返回上一级)/", names().get(0));
        new File(e, "in").mkdir();
        choose(0x10); // Refresh
        select("in/");
        // Open from the menu enters the folder just as RIGHT does.
        choose(0xB); // Open
        Emulator.waitFor("e/in/", () -> dir().equals("file:///e/in/"));
        Emulator.pressAction(Canvas.LEFT);
        Emulator.waitFor("e/", () -> dir().equals("file:///e/"));
        assertTrue(names().contains("in/"));
    }

    @Test
    public void makesAFolderRenamesAFileAndShowsItsProperties() throws Exception {
        open("e/");
        choose(0xF); // New folder
        submit("新书2", "确定");
        Emulator.waitFor("the new folder", () -> names().contains("新书2/"));
        assertTrue(new File(e, "新书2").isDirectory());
        // Making a folder leaves the listing in the same folder.
        assertEquals("the listing stays in e/", "file:///e/", dir());

        fileIn(e, "old.txt");
        select("old.txt");
        choose(0xE); // Rename
        // Only the base name is typed; the file check shows the ".txt" ending is kept.
        submit("new", "确定");
        Emulator.waitFor("the renamed file", () -> new File(e, "new.txt").exists());
        assertFalse(new File(e, "old.txt").exists());

        select("new.txt");
        choose(0xD); // Properties
        assertTrue(dialog().contains("文件名：new.txt"));
        Emulator.pressAction(Canvas.FIRE);
    }

    @Test
    public void deletesAFileAfterAsking() throws Exception {
        open("e/");
        fileIn(e, "gone.txt");
        select("gone.txt");
        choose(0xC); // Delete
        // The confirmation dialog comes first, and the file is still on disk until FIRE answers
        // it.
        assertTrue(dialog().startsWith("是否删除文件"));
        assertTrue(new File(e, "gone.txt").exists());
        Emulator.pressAction(Canvas.FIRE); // 确定
        Emulator.waitFor("the file deleted", () -> !new File(e, "gone.txt").exists() && !names().contains("gone.txt"));
    }

    @Test
    public void filtersEbooksAndRefusesToOpenOtherFormats() throws Exception {
        open("e/");
        fileIn(e, "a.umd");
        fileIn(e, "b.pdf");
        select("b.pdf");
        choose(0xB); // Open
        assertTrue(dialog().contains("文件格式错误，无法打开"));
        Emulator.pressAction(Canvas.FIRE);
        choose(0x11); // Filter e-books
        // Filtering sets `nodeKind` to 1 and builds its rows under `txtRoot`, not `DIR`, so those
        // children are read instead.
        Emulator.waitFor("the filtered list", () -> (Byte) get(fm, "nodeKind") == 1);
        List<String> shown = new ArrayList<>();
        for (Object node : ((TreeNode) get(fm, "txtRoot")).children) {
            shown.add(((TreeNode) node).name);
        }
        assertTrue(shown.contains("a.umd"));
        assertFalse(shown.contains("b.pdf"));
        // Refresh brings back the full listing that later tests expect in `DIR`.
        choose(0x10); // Refresh shows everything again
    }

    @Test
    public void nameFormTakesLettersDigitsAndCjkOnly() throws Exception {
        open("e/");
        choose(0xF);
        assertEquals(15, ((TextField) ((javax.microedition.lcdui.Form) Emulator.current()).get(0)).getMaxSize());
        // The '.' is outside letters, digits and CJK, so an error dialog appears and nothing is
        // created.
        submit("a.b", "确定");
        assertTrue(dialog().contains("您使用了非法字符请您修正"));
        Emulator.pressAction(Canvas.FIRE);
        assertFalse(new File(e, "a.b").exists());
    }

    @Test
    public void backToParentAtADriveRootListsTheRoots() throws Exception {
        open("c/");
        select("..(返回上一级)/");
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor("the roots", () -> dir().equals("file:///"));
        assertTrue(names().contains("c/") && names().contains("e/"));
        // LEFT at the roots leaves the path unchanged.
        Emulator.pressAction(Canvas.LEFT); // nothing above the roots
        Emulator.pause(500);
        assertEquals("file:///", dir());
    }

    @Test
    public void deletingAFileAlreadyGoneOnlyDropsItsRow() throws Exception {
        open("e/");
        fileIn(e, "ghost.txt");
        select("ghost.txt");
        // The file is gone from disk but its row stays until Delete is confirmed. Confirming then
        // only drops the row.
        new File(e, "ghost.txt").delete();
        choose(0xC);
        dialog();
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor("the row dropped", () -> !names().contains("ghost.txt"));
        Emulator.pause(500);
        assertFalse(Emulator.current() instanceof MenuCanvas); // no error dialog
    }

    @Test
    public void defaultFolderIsMadeOnTheLargestRootAndRemembered() throws Exception {
        assertTrue(FileManager.defaultFolder, FileManager.defaultFolder.matches("file:///[ce]/byread/"));
        assertEquals(FileManager.defaultFolder, RecordStorage.readRecord("defFolder", 1));
        File folder = new File(e.getParentFile(), FileManager.defaultFolder.substring(8));
        assertTrue(folder.isDirectory());
    }
}
