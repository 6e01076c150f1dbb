package unnamed;

import static unnamed.Emulator.get;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The reader on a .txt book from the Local tab, its grids, excerpts and My library, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderTest {
    static WinduMIDlet midlet;
    static StringBuilder tags = new StringBuilder();

    @BeforeClass
    public static void startProgram() throws Exception {
        midlet = Emulator.start(); // the phone's home, then the books on its card
        copySample("story.txt", "story.txt");
        copySample("story.txt", "chapters.txt");
        for (int c = 1; c <= 3; c++) { // three chapters of 30 tagged lines, 3.3 KB: all in one 4096-byte block
            tags.append("第" + "一二三".charAt(c - 1) + "章 河边\n");
            for (int l = 1; l <= 30; l++) {
                tags.append(String.format("【%d-%02d】 雾气里的小路\n", c, l));
            }
        }
        Files.write(copySample("story.txt", "tags.txt").toPath(), tags.toString().getBytes("UTF-8"));
    }

    static File copySample(String sample, String name) throws Exception {
        File c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        c.mkdirs();
        Path to = new File(c, name).toPath();
        Files.copy(Paths.get("samples", sample), to, StandardCopyOption.REPLACE_EXISTING);
        return to.toFile();
    }

    static BookReader reader() {
        return midlet.mediaPlayer;
    }

    /** The text of the dialog shown now; FIRE closes it on its first button. */
    static String dialog() throws Exception {
        String text = dialogText();
        Emulator.pressAction(Canvas.FIRE);
        return text;
    }

    static String dialogText() throws Exception {
        Emulator.waitFor("a dialog", () -> get(Emulator.current(), "host") instanceof MessageDialog);
        StringBuilder text = new StringBuilder();
        for (Object item : (Object[]) get(get(Emulator.current(), "host"), "items")) {
            if (item instanceof TextLabel) {
                text.append(((TextLabel) item).text);
            }
        }
        return text.toString();
    }

    /** Back to the main menu (the left soft key leaves the reader), then to the tab. */
    static MainMenuScreen toTab(int tab) throws Exception {
        for (int i = 0; i < 8 && !(midlet.canvas.currentScreen() instanceof MainMenuScreen); i++) {
            Emulator.press(midlet.leftSoftKey);
        }
        MainMenuScreen menu = (MainMenuScreen) midlet.canvas.currentScreen();
        for (int i = 0; i < 12 && ((ScrollList) get(menu, "mainGrid")).selected != 0; i++) {
            Emulator.pressAction(Canvas.UP); // back to the tab row
        }
        for (int i = 0; i < 5 && (Integer) get(menu, "currentPage") != tab; i++) {
            Emulator.pressAction((Integer) get(menu, "currentPage") < tab ? Canvas.RIGHT : Canvas.LEFT);
        }
        return menu;
    }

    /** Local tab, into c/, onto the file and FIRE; then answers the catalogue question of a .txt (是 extracts it; null: the book is open already). */
    static BookReader open(String name, Boolean extract) throws Exception {
        openFile(name);
        Emulator.waitFor("the reader", () -> reader() != null && reader().bookDecoder != null);
        if (extract != null) {
            assertTrue(dialogText().startsWith("是否在后台提取该书的目录"));
            Emulator.press(extract ? midlet.leftSoftKey : midlet.rightSoftKey);
        }
        Emulator.waitFor("the book index", () -> midlet.canvas.currentScreen() == reader() && !(Boolean) get(reader(), "busy"));
        return reader();
    }

    static void openFile(String name) throws Exception {
        MainMenuScreen menu = toTab(1);
        Emulator.waitFor("the Local tab", () -> ((Object[]) get(menu, "subPages"))[1] != null);
        FileManager fm = (FileManager) ((Object[]) get(menu, "subPages"))[1];
        Emulator.waitFor("the list", () -> fm.view != null && get(fm, "DIRNAME") != null);
        boolean inC = "file:///c/".equals(get(fm, "DIRNAME"));
        for (String step : inC ? new String[] {name} : new String[] {"c/", name}) {
            Emulator.waitFor(step, () -> fm.view != null && names(fm).contains(step));
            if (!(fm.view.getItem(fm.view.selected) instanceof ScrollList)) {
                Emulator.pressAction(Canvas.DOWN); // from the tab row into the list
            }
            for (int i = 0; i < 20 && !selected(fm).equals(step); i++) {
                Emulator.pressAction(names(fm).indexOf(step) > names(fm).indexOf(selected(fm)) ? Canvas.DOWN : Canvas.UP);
            }
            String dir = (String) get(fm, "DIRNAME");
            Object decoder = reader() == null ? null : reader().bookDecoder; // a book that loads gets a new one before its reader shows
            for (int i = 0; i < 3 && dir == get(fm, "DIRNAME") && !(midlet.canvas.currentScreen() instanceof BookReader)
                    && (reader() == null || reader().bookDecoder == decoder); i++) {
                Emulator.pressAction(Canvas.FIRE); // the first FIRE may only focus the row
            }
        }
    }

    static java.util.List<String> names(FileManager fm) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Object node : ((TreeNode) get(fm, "DIR")).children) {
            names.add(((TreeNode) node).name);
        }
        return names;
    }

    static String selected(FileManager fm) throws Exception {
        ScrollList list = (ScrollList) fm.view.getItem(fm.view.selected);
        return ((MenuItem) list.getItem(list.selected)).description;
    }

    /** FIRE on the index link in focus (the first FIRE may only focus it) until a page loads. */
    static void fire(BookReader r) throws Exception {
        for (int i = 0; i < 3 && (Integer) get(r, "currentMode") != 1; i++) {
            Emulator.pressAction(Canvas.FIRE);
        }
    }

    /** Waits until the reader shows a page starting at this offset (-1: any page). */
    static String page(BookReader r, int start) throws Exception {
        Emulator.waitFor("page " + start, () -> !(Boolean) get(r, "busy") && (Integer) get(r, "currentMode") == 1
                && (start < 0 || r.pageStart == start));
        return ((TextLabel) r.pageView.getItem(0)).text;
    }

    /** Options (closed first if still open), then the grid slot (0 operation, 1 settings, 2 colours), then a digit key. */
    static void grid(int slot, char key) throws Exception {
        if (Emulator.current() == midlet.commandBar) {
            Emulator.press(midlet.leftSoftKey);
        }
        Emulator.waitFor("the reader", () -> Emulator.current() == midlet.canvas);
        Emulator.press(midlet.rightSoftKey);
        Emulator.waitFor("the options menu", () -> Emulator.current() == midlet.commandBar);
        OptionBar bar = (OptionBar) get(reader(), "commandMenu");
        for (int i = 0; i < 3 && bar.getIndex2() != slot; i++) {
            Emulator.pressAction(Canvas.RIGHT);
        }
        Emulator.press(key);
    }

    /** The progress message in the soft-key bar. */
    static String progress() throws Exception {
        for (Object m : (Object[]) get(midlet.commandBar, "messages")) {
            if (((LabelItem) m).index == 1) {
                return ((LabelItem) m).text;
            }
        }
        return null;
    }

    @Test
    public void a_txtBookOpensToItsIndexThenPagesTurnAndExitKeepsThePlace() throws Exception {
        BookReader r = open("story.txt", false);
        assertEquals(0, get(r, "currentMode"));
        MenuItem start = (MenuItem) r.pageView.getItem(r.pageView.selected);
        assertEquals("开始阅读", start.label);
        fire(r);
        assertTrue(page(r, 0).startsWith("海边  第一章 山下的小镇")); // the label shows line ends as spaces
        int end = (Integer) get(r, "pageEnd");
        assertEquals('\n', Files.readAllBytes(Paths.get("samples/story.txt"))[end - 1]); // a page ends after a line end
        assertEquals("进度" + end * 100 / 5429 + "." + end * 100 % 5429 * 10 / 5429 + "%", progress());
        Emulator.press('9');
        page(r, end);
        Emulator.press('7');
        page(r, 0);
        int bottom = midlet.bottomY;
        Emulator.press('0');
        assertTrue(midlet.bottomY > bottom);
        Emulator.press('0');
        assertEquals(bottom, midlet.bottomY);
        end = (Integer) get(r, "pageEnd"); // a page read backwards is not cut at a line end
        Emulator.press('9');
        page(r, end);
        Emulator.press(midlet.leftSoftKey);
        Emulator.waitFor("the main menu", () -> midlet.canvas.currentScreen() instanceof MainMenuScreen);
        assertTrue(RecordStorage.readRecord("lbookList", 1).contains(end + "Y0"));
        page(open("story.txt", null), end); // opening it again continues there
    }

    /** The MenuCanvas page shown now (a dialog, a list page or a form) and its host; its soft keys press its two buttons. */
    static Object host() throws Exception {
        Emulator.waitFor("a page over the reader", () -> Emulator.current() instanceof MenuCanvas);
        return get(Emulator.current(), "host");
    }

    @Test
    public void b_operationGridBookmarksCatalogueSearchJumpAndAutoScroll() throws Exception {
        BookReader r = reader();
        int at = r.pageStart;
        int scroll = r.pageView.scrollOffset;
        grid(0, '1');
        assertTrue(dialog().contains("书签添加成功！"));
        grid(0, '1');
        assertTrue(dialog().contains("书签已存在不能重复添加！"));
        grid(0, '2');
        BookmarkEditPage marks = (BookmarkEditPage) host();
        ListItem[] rows = (ListItem[]) get(marks, "items");
        assertEquals(1, rows.length);
        assertEquals(at + "Y" + scroll, ((MenuItem) rows[0]).description);
        Emulator.pressAction(Canvas.RIGHT); // onto its delete button
        Emulator.pressAction(Canvas.FIRE);
        assertTrue(dialog().contains("是否删除书签？"));
        Emulator.waitFor("the emptied list", () -> host() != marks || ((ListItem[]) get(marks, "items"))[0] instanceof TextLabel);
        assertNull(r.bookDecoder.getColumns());
        Emulator.press(midlet.rightSoftKey); // 返回页面
        page(r, at);

        grid(0, '5'); // full-text search
        ((TextInputField) get(host(), "inputField")).setText("20");
        Emulator.press(midlet.leftSoftKey); // 开始搜索
        Emulator.waitFor("the results", () -> host() instanceof BookmarkEditPage);
        rows = (ListItem[]) get(host(), "items");
        assertEquals(2, rows.length); // the way back, then one hit
        assertEquals("20年过去了，阿明长成了一个高个子的青年", ((MenuItem) rows[1]).label);
        String hit = ((MenuItem) rows[1]).description;
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.press(midlet.leftSoftKey); // 确定
        page(r, Integer.parseInt(hit.substring(0, hit.indexOf('Y'))));
        assertEquals(Integer.parseInt(hit.substring(hit.indexOf('Y') + 1)), r.pageView.scrollOffset);
        grid(0, '6'); // jump to 100 of 1000
        ((TextInputField) get(host(), "inputField")).setText("100");
        Emulator.press(midlet.leftSoftKey);
        page(r, -1);
        Emulator.waitFor("the jump", () -> r.pageStart >= 542 && r.pageStart <= 545);
        int end = (Integer) get(r, "pageEnd");
        grid(0, '9');
        page(r, end);
        grid(0, '7');
        Emulator.waitFor("the page before", () -> r.pageStart < end);
        grid(0, '8'); // auto-scroll on and off
        assertTrue((Boolean) get(r.pageView, "dragging"));
        grid(0, '8');
        assertFalse((Boolean) get(r.pageView, "dragging"));

        BookReader c = open("chapters.txt", true); // chapters extracted on opening, then shown
        assertTrue(dialog().startsWith("目录提取完成，是否查看？"));
        rows = (ListItem[]) get(host(), "items");
        assertEquals(4, rows.length);
        assertEquals("第三章 沿着河走", ((MenuItem) rows[3]).label);
        int third = Integer.parseInt(((MenuItem) rows[3]).description);
        for (int i = 0; i < 3; i++) {
            Emulator.pressAction(Canvas.DOWN);
        }
        Emulator.pressAction(Canvas.FIRE);
        Emulator.press(midlet.leftSoftKey);
        assertTrue(page(c, third).startsWith("第三章 沿着河走"));
        grid(0, '3'); // the catalogue again, from the grid
        assertEquals(4, ((ListItem[]) get(host(), "items")).length);
        Emulator.press(midlet.rightSoftKey);
    }

    @Test
    public void c_settingsGridColoursAndReminderAreKeptInTheSettingsStore() throws Exception {
        BookReader r = reader();
        Settings s = midlet.settings;
        int theme = s.themeIndex, inter = s.startPage, under = s.sortMode, bottom = midlet.bottomY;
        assertEquals(2, s.scrollStep);
        assertEquals("colRed.set", s.colorSetFile);
        for (char key : "1234567".toCharArray()) {
            grid(1, key);
            page(r, -1);
        }
        assertEquals(6, s.scrollStep); // line spacing 2, 6, 12
        assertEquals((theme + 1) % 3 + 3, s.themeIndex); // font size, then bold: the other group of three
        assertEquals(1 - inter, s.startPage); // alternating line colour
        assertEquals(1 - under, s.sortMode); // underline
        assertNotEquals(bottom, midlet.bottomY); // full screen
        assertEquals("colpur.set", s.colorSetFile); // colour theme red, purple
        grid(1, '9');
        assertTrue(dialog().contains("开启夜间模式"));
        assertEquals("colNight.set", s.colorSetFile);
        int font = s.lastPage;
        grid(2, '1');
        Emulator.pressAction(Canvas.UP); // onto the colour picker's labels (字体 first)
        Emulator.pressAction(Canvas.UP); // into the palette
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor("the font colour", () -> s.lastPage != font);
        RecordStorage.parseSettings(RecordStorage.readSettings()); // what the next start reads
        assertTrue(RecordStorage.settings[2].startsWith("FC\n" + s.themeIndex + "\n6\n" + s.startPage + "\n" + s.sortMode
                + "\ncolNight.set\n" + s.lastPage + "\n"));

        grid(1, '8'); // the half-hour reminder
        assertTrue(dialog().contains("开启半小时阅读提醒功能！"));
        IdleTimer timer = (IdleTimer) get(r, "readingTimer");
        assertEquals(1800, timer.timeoutSeconds);
        timer.startTime -= 1801000; // half an hour later
        assertTrue(dialog().contains("墨舟提醒您看书注意休息！"));
        grid(1, '8');
        assertTrue(dialog().contains("关闭半小时阅读提醒功能！"));
        assertFalse(timer.running);
    }

    /** Select text: FIRE fixes the start, DOWN twice extends it; then the right soft key offers 操作. */
    static String selectText(BookReader r) throws Exception {
        grid(0, '4');
        Emulator.waitFor("selection mode", () -> Emulator.current() == midlet.canvas && (Boolean) get(r, "selectingRange"));
        Emulator.pressAction(Canvas.FIRE);
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.DOWN);
        String chosen = ((TextLabel) r.pageView.getItem(0)).getSelectedText();
        Emulator.press(midlet.rightSoftKey); // 操作: 导入剪贴板, 发布书摘
        Emulator.waitFor("the excerpt menu", () -> Emulator.current() == midlet.commandBar);
        return chosen;
    }

    @Test
    public void d_selectedTextGoesToTheClipboardAndIsPublishedAsAnExcerpt() throws Exception {
        BookReader r = reader();
        String chosen = selectText(r);
        assertTrue(chosen, chosen.length() > 20);
        Emulator.pressAction(Canvas.FIRE); // 导入剪贴板
        assertTrue(dialogText().contains("导入成功"));
        Emulator.press(midlet.rightSoftKey); // 返回
        assertEquals(chosen, midlet.getStatusText());

        page(r, -1);
        chosen = selectText(r);
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE); // 发布书摘
        Emulator.waitFor("the excerpt form", () -> midlet.canvas.currentScreen() instanceof NoteScreen);
        NoteScreen form = (NoteScreen) midlet.canvas.currentScreen();
        assertEquals(5, get(form, "mode"));
        ScrollList view = ((BrowserPage) get(form, "menu")).view;
        int edit = 0;
        while (!(view.entries[edit] instanceof CommandButton)) { // 编辑, the form's one button
            edit++;
        }
        for (int i = 0; i < 20 && view.selected != edit; i++) {
            Emulator.pressAction(Canvas.DOWN);
        }
        Emulator.pressAction(Canvas.FIRE); // 编辑: the tag manager
        Emulator.waitFor("the tag manager", () -> (Integer) get(form, "mode") == 6);
        Emulator.press(midlet.rightSoftKey); // 添加
        ((TextInputField) get(host(), "inputField")).setText("悬疑");
        Emulator.press(midlet.leftSoftKey); // 确定
        Emulator.waitFor("the tag manager again", () -> midlet.canvas.currentScreen() == form);
        assertEquals("悬疑", ((String[]) get(form, "tagSlots"))[0]);
        Emulator.press(midlet.leftSoftKey); // 返回 to the form
        Emulator.waitFor("the form", () -> (Integer) get(form, "mode") == 5);
        Emulator.press(midlet.rightSoftKey); // 发布, past the login gate
        Emulator.waitFor("the login gate", () -> host() instanceof LoginScreen);
        ListItem[] fields = (ListItem[]) get(host(), "items");
        ((TextInputField) fields[0]).setText("80001");
        ((TextInputField) fields[1]).setText("123456");
        Emulator.press(midlet.leftSoftKey); // 登录
        assertTrue(dialog().startsWith("登录成功"));
        Emulator.waitFor("the stand-in's answer", () -> host() instanceof SearchScreen);
        assertEquals("您的书摘发布成功.", ((TextLabel) get(host(), "prompt")).text);
        Emulator.press(midlet.rightSoftKey);
    }

    @Test
    public void e_myLibraryListsTheBooksReadAndReadsOnOrDeletesOne() throws Exception {
        BookReader r = reader();
        int at = r.pageStart;
        BookshelfScreen shelf = (BookshelfScreen) ((Object[]) get(toTab(0), "subPages"))[0]; // leaving the reader keeps the place
        Emulator.waitFor("the shelf", () -> get(shelf, "bookData") != null && shelf.view != null);
        BookmarkStore books = (BookmarkStore) get(shelf, "bookData");
        assertEquals(2, books.count);
        assertEquals("file:///c/chapters.txt", books.fileNames[0]); // the book read last comes first
        assertEquals("file:///c/story.txt", books.fileNames[1]);
        for (int i = 0; i < 4 && shelf.view.selected != 1; i++) {
            Emulator.pressAction(Canvas.DOWN);
        }
        for (int i = 0; i < 3 && !(midlet.canvas.currentScreen() instanceof BookReader); i++) {
            Emulator.pressAction(Canvas.FIRE); // opens the panel, then its first button 阅读
        }
        page(reader(), -1);
        assertEquals(at, reader().pageStart);

        toTab(0);
        Emulator.waitFor("the shelf", () -> get(shelf, "bookData") != null && shelf.view != null && shelf.view.getItem(1) instanceof BookMenuPanel);
        for (int i = 0; i < 4 && shelf.view.selected != 2; i++) {
            Emulator.pressAction(Canvas.DOWN);
        }
        BookMenuPanel second = (BookMenuPanel) shelf.view.getItem(2);
        for (int i = 0; i < 3 && second.state != 1; i++) {
            Emulator.pressAction(Canvas.FIRE);
        }
        Emulator.pressAction(Canvas.RIGHT); // 删除
        Emulator.pressAction(Canvas.FIRE);
        assertTrue(dialog().contains("是否删除最近的阅读记录"));
        Emulator.waitFor("one book left", () -> ((BookmarkStore) get(shelf, "bookData")).count == 1);
        assertFalse(RecordStorage.readRecord("lbookList", 1).contains("story.txt"));
    }

    /** A hit that follows a chapter start in its 4096-byte block opens on the page that shows it. */
    @Test
    public void f_aSearchHitAfterAChapterStartOpensWhereItIsSeen() throws Exception {
        BookReader r = open("tags.txt", true);
        assertTrue(dialog().startsWith("目录提取完成，是否查看？"));
        Emulator.press(midlet.rightSoftKey); // the catalogue closes
        fire(r);
        page(r, 0);
        grid(0, '5');
        ((TextInputField) get(host(), "inputField")).setText("2-08");
        Emulator.press(midlet.leftSoftKey);
        Emulator.waitFor("the results", () -> host() instanceof BookmarkEditPage);
        String hit = ((MenuItem) ((ListItem[]) get(host(), "items"))[1]).description;
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.press(midlet.leftSoftKey); // 确定
        page(r, tags.substring(0, tags.indexOf("第二章")).getBytes("UTF-8").length); // the page the chapter starts
        assertEquals(hit, r.pageStart + "Y" + r.pageView.scrollOffset);
        StringBuilder shown = new StringBuilder(); // the rows within the screen's height
        for (Object row : (java.util.Vector<?>) get(r.pageView.getItem(0), "items")) {
            int y = (Integer) get(row, "maxWidth") + r.pageView.scrollOffset;
            shown.append(y >= 0 && y < midlet.bottomY ? ((SelectableText) row).text : "");
        }
        assertTrue(shown.toString(), shown.toString().contains("【2-08】"));
    }

    /** 继续搜索 lists the hits after the last one shown, in a book whose characters take several bytes. */
    @Test
    public void g_aFurtherSearchStartsAtTheSixthHit() throws Exception {
        BookReader r = open("tags.txt", null);
        page(r, -1);
        grid(0, '5');
        ((TextInputField) get(host(), "inputField")).setText("1-");
        Emulator.press(midlet.leftSoftKey);
        Emulator.waitFor("the results", () -> host() instanceof BookmarkEditPage);
        Object results = host();
        assertTrue(firstHit(results).startsWith("1-01】"));
        Emulator.press(midlet.leftSoftKey); // 继续搜索
        Emulator.waitFor("the next results", () -> !firstHit(results).startsWith("1-01】"));
        assertTrue(firstHit(results), firstHit(results).startsWith("1-06】"));
    }

    static String firstHit(Object results) throws Exception {
        return ((MenuItem) ((ListItem[]) get(results, "items"))[1]).label;
    }
}
