package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The book search tab, its result pages and a book's detail, against the stand-in's catalogue.
 *  In name order: freeFlag... meets the login gate before readOnline... is logged in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {
    static WinduMIDlet midlet;

    @BeforeClass
    public static void startProgram() {
        midlet = Emulator.start();
    }

    static Object get(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** Back to the main menu with the tab row focused, then RIGHT / LEFT to the given tab. */
    static MainMenuScreen toTab(int tab) throws Exception {
        for (int i = 0; i < 8 && !(midlet.canvas.currentScreen() instanceof MainMenuScreen); i++) {
            // while a list loads, its back key cancels the request instead
            Emulator.waitFor("the list loaded", () -> !(midlet.canvas.currentScreen() instanceof BookListScreen)
                    || !(Boolean) get(midlet.canvas.currentScreen(), "loading"));
            Emulator.press(midlet.leftSoftKey);
        }
        MainMenuScreen menu = (MainMenuScreen) midlet.canvas.currentScreen();
        for (int i = 0; i < 12 && ((ScrollList) get(menu, "mainGrid")).selected != 0; i++) {
            Emulator.pressAction(Canvas.UP);
        }
        while ((Integer) get(menu, "currentPage") != tab) {
            Emulator.pressAction((Integer) get(menu, "currentPage") < tab ? Canvas.RIGHT : Canvas.LEFT);
        }
        return menu;
    }

    /** Types text into the TextBox on screen and takes its OK command. */
    static void type(String text) throws Exception {
        Emulator.waitFor("a text box", () -> Emulator.current() instanceof TextBox);
        TextBox box = (TextBox) Emulator.current();
        box.setString(text);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(box)) {
            if (((Command) c).getCommandType() == Command.OK) {
                ((CommandListener) listener.invoke(box)).commandAction((Command) c, box);
            }
        }
        Emulator.pause(300);
    }

    /** Keyword field: FIRE opens its text box; then RIGHT to the search button and FIRE. */
    static void search(String word) throws Exception {
        toTab(3);
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        type(word);
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.FIRE);
    }

    static String dialogText() throws Exception {
        Emulator.waitFor("a dialog", () -> get(Emulator.current(), "host") instanceof MessageDialog);
        String text = ((TextLabel) ((Object[]) get(get(Emulator.current(), "host"), "items"))[1]).text;
        Emulator.pressAction(Canvas.FIRE);
        return text;
    }

    /** The login form the gate shows: the demo account, then DOWN to its login button. */
    static void logIn() throws Exception {
        Emulator.waitFor("the login gate", () -> get(Emulator.current(), "host") instanceof LoginScreen);
        ListItem[] items = (ListItem[]) get(get(Emulator.current(), "host"), "items");
        ((TextInputField) items[0]).setText("80001");
        ((TextInputField) items[1]).setText("123456");
        for (int i = 0; i < 6; i++) Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        assertTrue(dialogText().startsWith("登录成功"));
    }

    /** No request pending and no screen switch running (the canvas ignores keys while it switches). */
    static boolean ready(Object screen) throws Exception {
        return !(Boolean) get(screen, "loading") && !(Boolean) get(midlet.canvas, "switching");
    }

    static BookListScreen screen(int state, int page) {
        Emulator.waitFor("the list screen", () -> midlet.canvas.currentScreen() instanceof BookListScreen
                && (Integer) get(midlet.canvas.currentScreen(), "state") == state && ready(midlet.canvas.currentScreen())
                && (state != 2 || (Integer) get(midlet.canvas.currentScreen(), "currentPage") == page));
        Emulator.pause(500);
        return (BookListScreen) midlet.canvas.currentScreen();
    }

    /** DOWN until row is selected (a flinging list moves while it paints). */
    static void down(ScrollList rows, int row) {
        while (rows.selected < row) {
            int at = rows.selected;
            Emulator.pressAction(Canvas.DOWN);
            Emulator.waitFor("the next row", () -> rows.selected > at);
        }
    }

    /** Searches "的" (in all four catalogue books, three on page 1), opens result number index (0..2). */
    static BookListScreen detail(int index) throws Exception {
        search("的");
        BookListScreen screen = screen(2, 1);
        down((ScrollList) get(screen, "container"), index);
        Emulator.pressAction(Canvas.FIRE);
        return screen(3, 0);
    }

    /** DOWN to the detail's button row (its first button), RIGHT count times, FIRE. */
    static void button(int right) {
        Emulator.pressAction(Canvas.DOWN);
        for (int i = 0; i < right; i++) Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.FIRE);
    }

    /** The page the browser opened; the login gate first when it comes. */
    static String browserUrl() throws Exception {
        Emulator.waitFor("the browser", () -> midlet.canvas.currentScreen() instanceof BrowserPage
                || get(Emulator.current(), "host") instanceof LoginScreen);
        if (!(midlet.canvas.currentScreen() instanceof BrowserPage)) logIn();
        Emulator.waitFor("the browser", () -> midlet.canvas.currentScreen() instanceof BrowserPage);
        // openUrl loads the portal's entry page, which links the asked page (entryCode), or the page itself
        return midlet.entryCode + get(midlet.canvas.currentScreen(), "homeUrl");
    }

    @Test
    public void searchListsTheCatalogueBooksOfTheKeyword() throws Exception {
        search("的");
        String[][] found = (String[][]) get(screen(2, 1), "searchResults");
        assertEquals(3, found.length);
        assertEquals("山间小站", found[0][0]);
        assertEquals("林木", found[0][1]);
        assertTrue(found[0][3], found[0][3].endsWith("detail.j?id=b01"));
    }

    @Test
    public void noHitAndEmptyKeywordOnlyPrompt() throws Exception {
        search("zz");
        assertEquals("没有搜索到你想要的结果，请重新输入关键字。", dialogText());
        search("");
        assertEquals("请输入关键字！", dialogText());
        assertTrue(midlet.canvas.currentScreen() instanceof MainMenuScreen);
    }

    /** Page 1 of 2 offers only "next", page 2 only "previous"; the page field jumps, past the last page or left empty it only prompts. */
    @Test
    public void pagesTheResults() throws Exception {
        search("的");
        BookListScreen screen = screen(2, 1);
        assertNull(get(screen, "prevButton"));
        assertNotNull(get(screen, "nextButton"));
        Emulator.press(midlet.rightSoftKey);
        screen(2, 2);
        assertEquals(1, ((String[][]) get(screen, "searchResults")).length);
        assertNotNull(get(screen, "prevButton"));
        assertNull(get(screen, "nextButton"));
        Emulator.press(midlet.rightSoftKey);
        screen(2, 1);
        ScrollList rows = (ScrollList) get(screen, "container");
        down(rows, Arrays.asList(rows.entries).indexOf(get(screen, "nextButton")));
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.FIRE);
        type("3");
        assertEquals("请输入正确的页数！", dialogText());
        assertEquals("1", ((TextInputField) get(screen, "pageField")).text);
        Emulator.pressAction(Canvas.FIRE);
        type("");
        assertEquals("请输入正确的页数！", dialogText());
        Emulator.pressAction(Canvas.FIRE);
        type("2");
        screen(2, 2);
    }

    @Test
    public void detailShowsTheBookWithItsFetchedCover() throws Exception {
        BookListScreen screen = detail(1);
        assertEquals("雨夜来客", get(screen, "bookTitle"));
        TextLabel[] info = (TextLabel[]) get(screen, "infoLabels");
        assertEquals("作者：苏青禾", info[2].text);
        assertEquals("人气：3", info[3].text);
        assertEquals("格式：txt", info[4].text);
        assertTrue(((MenuItem[]) get(screen, "relatedItems")).length > 0);
        Emulator.waitFor("the cover", () -> get(screen, "newCoverData") != null);
        assertSame(get(screen, "coverImage"), get(get(screen, "newCoverData"), "image"));
    }

    /** The first button: free=0 passes the login gate, gets the download info and opens the download form;
     *  free=1 opens the download link in the browser; free=2 lists the outside sources. */
    @Test
    public void freeFlagDecidesWhatDownloadDoes() throws Exception {
        detail(0);
        button(0);
        logIn();
        Emulator.waitFor("the download form", () -> Emulator.current() instanceof DownloadTask2);
        assertEquals("山间小站.txt", ((TextField) ((Form) Emulator.current()).get(0)).getString());
        midlet.setScreen(midlet.canvas);

        detail(2);
        button(0);
        assertTrue(browserUrl().contains("indexServlet?cmd=book&bid=b03"));

        search("四季");
        down((ScrollList) get(screen(2, 1), "container"), 0);
        Emulator.pressAction(Canvas.FIRE);
        screen(3, 0);
        button(0);
        BookListScreen screen = screen(4, 0);
        assertEquals("四季笔记", ((BookmarkStore) get(screen, "listData")).titles[0]);
    }

    @Test
    public void readOnlineOpensTheBookPage() throws Exception {
        detail(1);
        button(1);
        assertTrue(browserUrl().contains("indexServlet?cmd=read&bid=b02"));
    }
}
