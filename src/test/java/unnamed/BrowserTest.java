/*
 * Drives the portal browser through the phone's keys after one shared login made from the book
 * city tab in logInFromBookCity. Each test opens a portal URL with midlet.openUrl, waits until the
 * page is shown and settled, and then moves the focus, uses the options menu or fills a
 * DownloadTask2 form by calling its commandAction. All waits poll state read by reflection
 * (isActive, switching, leftSoftAction, kind), because key handling and page loads do not run in
 * step with the test. The requests vector picks up the emulator's messages, so a link handed to
 * the phone can be checked.
 */
package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The portal browser (BrowserPage over MessageParser) driven through the phone's keys, logged in as 80001. */
public class BrowserTest {
    private static final String PORTAL = "http://wap.bookportal.example/";
    private static WinduMIDlet midlet;
    /**
     * Collects the text of each MicroEmulator message; the outside-link test looks in it for the
     * platform request.
     */
    private static final Vector requests = new Vector();

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Book city tab, FIRE into the grid and on its first item: the login gate; log in and land on the page. */
    @BeforeClass
    public static void logInFromBookCity() throws Exception {
        midlet = Emulator.start();
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> requests.addElement(text));
        // Two RIGHT presses reach the third tab; the first FIRE enters its grid and the second
        // opens the first item, which leads to the login gate.
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor("the login gate", () -> get(Emulator.current(), "host") instanceof LoginScreen);
        ListItem[] items = (ListItem[]) get(get(Emulator.current(), "host"), "items");
        ((TextInputField) items[0]).text = "80001";
        ((TextInputField) items[1]).text = "123456";
        // Six DOWN presses move from the account field to the login button.
        for (int i = 0; i < 6; i++) {
            Emulator.pressAction(Canvas.DOWN);
        }
        Emulator.pressAction(Canvas.FIRE);
        // The welcome dialog appears once the session URL is stored, and FIRE closes it.
        Emulator.waitFor("the welcome", () -> RecordStorage.currentUrl != null && Emulator.current() instanceof MenuCanvas);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor("the book city page", () -> "编辑推荐".equals(page().title) && !page().idle);
    }

    static BrowserPage page() {
        Host h = midlet.canvas.currentScreen();
        return h instanceof BrowserPage ? (BrowserPage) h : null;
    }

    /** openUrl, as a book city or community item calls it (once the window slide is over); waits for the page. */
    static BrowserPage open(String url, String title) {
        BrowserPage before = page();
        openUrl(url);
        Emulator.waitFor("a new window", () -> page() != before);
        return waitPage(title);
    }

    static void openUrl(String url) {
        // openUrl is only called once the canvas is active and no window slide is running; an
        // earlier call would land during the transition.
        Emulator.waitFor("the window slide", () -> (Boolean) get(midlet.canvas, "isActive") && !(Boolean) get(midlet.canvas, "switching"));
        midlet.openUrl("测试", url, 0);
    }

    static BrowserPage waitPage(String title) {
        // A page counts as ready only when it is not idle, the canvas is on screen, the command
        // bar navigates this page with left soft action 67, and the canvas is active.
        Emulator.waitFor("page " + title, () -> page() != null && page().title.startsWith(title) && !page().idle
                && midlet.getCurrentScreen() == midlet.canvas && midlet.commandBar.navigator == page()
                && (Integer) get(midlet.commandBar, "leftSoftAction") == 67 && (Boolean) get(midlet.canvas, "isActive"));
        return page();
    }

    static String focused() {
        ScrollList v = page().view;
        // An empty string stands for a page where no link has focus.
        return v.selected < 0 ? "" : ((MenuItem) v.getItem(v.selected)).label;
    }

    static MenuItem link(BrowserPage p, String label) {
        for (int i = 0; i < p.view.entries.length; i++) {
            if (p.view.entries[i] instanceof MenuItem && ((MenuItem) p.view.entries[i]).label.contains(label)) {
                return (MenuItem) p.view.entries[i];
            }
        }
        return null;
    }

    /** DOWN until the focused link's label contains label. */
    static void focus(String label) {
        // At most 30 DOWN presses; the assertion message shows the label that ended up focused.
        for (int i = 0; i < 30 && !focused().contains(label); i++) {
            Emulator.pressAction(Canvas.DOWN);
        }
        assertTrue(focused(), focused().contains(label));
    }

    /** Options (right soft key), `right` steps along the bar (操作, 设置, 管理, 其他), to entry `index`, FIRE. */
    static void menu(int right, int index, int size) {
        Emulator.press(midlet.rightSoftKey);
        for (int i = 0; i < right; i++) {
            Emulator.pressAction(Canvas.RIGHT);
        }
        // The submenu opens at its middle entry (size - 1) / 2: for size 7 that is 3, so index 5
        // takes two DOWN presses and index 0 three UP presses.
        for (int at = (size - 1) / 2; at != index; at += at < index ? 1 : -1) {
            Emulator.pressAction(at < index ? Canvas.DOWN : Canvas.UP);
        }
        Emulator.pressAction(Canvas.FIRE);
    }

    static void press(DownloadTask2 form, int dialogCommand) {
        // Calls the form's listener directly with one of the shared dialog commands instead of
        // pressing soft keys.
        form.commandAction(UiResources.dialogCommands[dialogCommand], form);
    }

    static DownloadTask2 form(int kind) throws Exception {
        Emulator.waitFor("form " + kind, () -> Emulator.current() instanceof DownloadTask2
                && (Integer) get(Emulator.current(), "kind") == kind);
        return (DownloadTask2) Emulator.current();
    }

    @Test
    public void pageShowsTextStylesIconsAndLinksFollowsTwoLinksAndGoesBack() throws Exception {
        BrowserPage home = open(PORTAL + "indexServlet?cmd=home&channel=wenzhai", "书城首页");
        TextLabel greeting = (TextLabel) home.view.getItem(1);
        assertTrue(greeting.text.startsWith("书友小明，你好"));
        assertEquals(0x99CCFF, greeting.bgColor);          // L record, sent as BGR
        assertArrayEquals(new int[] {0}, (int[]) get(link(home, "《"), "flags"));   // I record: icon 1
        focus("都市小说");
        Emulator.pressAction(Canvas.FIRE);
        waitPage("都市小说");
        focus("《");
        String book = focused();
        Emulator.pressAction(Canvas.FIRE);
        // The next page's title is expected to start with the focused label up to and including
        // its closing 》.
        BrowserPage p = waitPage(book.substring(0, book.indexOf('》') + 1));
        assertTrue(p.getPageText().contains("作者："));
        Emulator.press(midlet.leftSoftKey);                     // 返回
        waitPage("都市小说");
        Emulator.press(midlet.leftSoftKey);
        waitPage("书城首页");
    }

    @Test
    public void refreshReloadsAndCancelStopsALoad() {
        BrowserPage p = open(PORTAL + "indexServlet?cmd=book&bid=b01", "《");
        String before = p.getPageText();
        menu(0, 5, 7);                                        // 操作 -> 刷新
        // The reloaded page is expected to differ from the one before, so the wait shows that the
        // reload arrived.
        Emulator.waitFor("the reloaded page", () -> !page().getPageText().equals(before));
        String now = page().getPageText();
        focus("在线阅读");
        // Raw key events go through DisplayAccess so that the left soft key arrives while the load
        // started by FIRE is still running.
        DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        int fire = ((Canvas) midlet.canvas).getKeyCode(Canvas.FIRE);
        keys.keyPressed(fire);
        keys.keyReleased(fire);
        keys.keyPressed(midlet.leftSoftKey);                    // 取消 while loading
        keys.keyReleased(midlet.leftSoftKey);
        Emulator.pause(1500);
        // After the cancel, the page text stays what it was before the link was fired, and the
        // page is still usable.
        assertEquals(now, page().getPageText());
        assertFalse(page().idle);
    }

    @Test
    public void copyScreenAndWholePageIntoTheClipboard() {
        BrowserPage p = open(PORTAL + "indexServlet?cmd=read&bid=b02&p=1", "《");
        menu(0, 2, 7);                                        // 复制整页
        Emulator.waitFor("the clipboard", () -> midlet.canvas.currentScreen() instanceof NoteScreen);
        // The clipboard text is read through getStatusText.
        assertEquals(p.getPageText(), midlet.getStatusText());
        Emulator.press(midlet.leftSoftKey);
        waitPage("《");
        menu(0, 1, 7);                                        // 复制全屏
        Emulator.waitFor("the clipboard", () -> midlet.canvas.currentScreen() instanceof NoteScreen);
        // Copying the screen takes only what is visible, so it is compared with the start of the
        // page text by its first four characters.
        assertTrue(midlet.getStatusText().length() > 0 && p.getPageText().startsWith(midlet.getStatusText().substring(0, 4)));
        Emulator.press(midlet.leftSoftKey);
        waitPage("《");
    }

    @Test
    public void historyListsVisitedPagesKeptInBFavoriteAndOpensOne() throws Exception {
        open(PORTAL + "indexServlet?cmd=channel&cid=3", "散文随笔");
        focus("《");
        String book = focused();
        Emulator.pressAction(Canvas.FIRE);
        waitPage("《");
        focus("在线阅读");
        Emulator.pressAction(Canvas.FIRE);
        waitPage("《");
        // After two more pages, record 3 of BFavorite still holds the channel URL.
        assertTrue(RecordStorage.readRecord("BFavorite", 3).contains("cmd=channel&cid=3"));
        menu(0, 6, 7);                                        // 历史记录
        Emulator.waitFor("the history list", () -> Emulator.current() instanceof List);
        List list = (List) Emulator.current();
        // The newest visited page, the book, comes first in the history list.
        assertEquals(book, list.getString(0));
        Emulator.pressAction(Canvas.FIRE);
        waitPage(book.substring(0, book.indexOf('》') + 1));
        assertTrue(page().getPageText().contains("作者："));

        // a link label with a quote goes into the record too, which the next start still reads
        open(PORTAL + "wapTopicPublish.jsp?tid=0", "专题");
        focus("O'Henry");
        String label = focused();
        Emulator.pressAction(Canvas.FIRE);
        waitPage("O'Henry");
        // A new FavoriteList reads the stored record again, so the label with the quote must come
        // back from storage intact.
        assertTrue(new FavoriteList().keys.contains(label));
    }

    @Test
    public void savePageImagesListsThemAndOffersTheDownloadForm() throws Exception {
        open(PORTAL + "indexServlet?cmd=book&bid=b02", "《");
        // The cover image has to finish loading before the page's images can be listed.
        Emulator.waitFor("the cover", () -> ((ImageItem) page().view.getItem(page().view.getImageIndices()[0])).getContent() != null);
        menu(0, 3, 7);                                        // 保存页面图片
        Emulator.waitFor("the image list", () -> Emulator.current() instanceof PageViewCanvas);
        assertEquals(1, ((Vector) get(Emulator.current(), "images")).size());
        Emulator.pressAction(Canvas.FIRE);
        DownloadTask2 f = form(30);
        // The download form's file name is filled from the end of the image URL.
        assertEquals("cover.png?bid=b02", ((TextField) f.get(0)).getString());
        press(f, 0);
        waitPage("《");
    }

    /** The folder is set as FileManager's folder choice (mode 2) sets it: MicroEmulator gives a CustomItem no focus. */
    @Test
    public void saveTextWritesThePageTextToTheCard() throws Exception {
        BrowserPage p = open(PORTAL + "newsMainServlet?cmd=news&channel=news", "书城资讯");
        // The folder is set the way FileManager mode 2 sets it, because the browse button cannot
        // take focus here.
        midlet.fileStore.noneLabel = "file:///c/";
        menu(0, 4, 7);                                        // 保存文字内容
        DownloadTask2 f = form(32);
        ((TextField) f.get(0)).setString("page.txt");
        press(f, 94);
        // MicroEmulator stores the file system root c under the user's home directory.
        File saved = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/page.txt");
        // The success notice appears as a MenuCanvas, and FIRE closes it.
        Emulator.waitFor("文本保存成功", () -> Emulator.current() instanceof MenuCanvas);
        Emulator.pressAction(Canvas.FIRE);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains(p.getPageText().substring(0, 4)));
    }

    /** Scroll mode scrolls the page by itself (it ends at the page's end); 主选单 goes back to the opener. */
    @Test
    public void scrollModeWindowsAndMainMenu() throws Exception {
        // The main menu is brought to the front first, so that 主选单 later has an opener to return
        // to.
        for (Host h : (Host[]) get(midlet.canvas, "screens")) {
            if (h instanceof MainMenuScreen) {
                midlet.canvas.showScreen(h);
            }
        }
        BrowserPage p = open(PORTAL + "indexServlet?cmd=read&bid=b01&p=1", "《");
        int top = p.view.scrollOffset;
        menu(1, 0, 3);                                        // 设置 -> 滚屏切换
        Emulator.waitFor("the page scrolling", () -> page().view.scrollOffset != top);
        focus("下一页");
        menu(2, 4, 6);                                        // 管理 -> 新建窗口: the focused link
        Emulator.waitFor("a new window", () -> page() != p);
        BrowserPage win = waitPage("《");
        // The second window's page title carries "2/".
        assertTrue(win.title.contains("2/"));
        menu(2, 5, 6);                                        // 切换窗口
        Emulator.waitFor("the next window", () -> midlet.canvas.currentScreen() != win);
        midlet.canvas.showScreen(p);
        waitPage("《");
        menu(0, 0, 7);                                        // 主选单
        Emulator.waitFor("the main menu", () -> midlet.canvas.currentScreen() instanceof MainMenuScreen);
        // 主选单 closes the browser window: no screen with the page's kind is left.
        assertNull(midlet.canvas.findScreen(p.getKind()));
    }

    @Test
    public void inputFieldSendsTheTextAndShowsTheAnswer() throws Exception {
        open(PORTAL + "indexServlet?cmd=find", "搜索图书");
        focus("输入关键字");
        Emulator.pressAction(Canvas.FIRE);
        DownloadTask2 f = form(9);
        ((TextField) f.get(0)).setString("古城");
        // dialogCommands[17] is the submit command of the input form (kind 9).
        press(f, 17);
        Emulator.waitFor("the answer", () -> page().getPageText().contains("你输入的是：“古城”，找到1本书"));
    }

    @Test
    public void replyFormPostsAndUploadFormAsksForAFile() throws Exception {
        open(PORTAL + "bbsServlet?cmd=board&boardid=b03", "《");
        focus("我要发言");
        Emulator.pressAction(Canvas.FIRE);
        DownloadTask2 f = form(17);
        // The reply form shows a single field labelled 内容：.
        assertEquals("内容：", ((TextField) f.get(0)).getLabel());
        ((TextField) f.get(0)).setString("好书，值得一读");
        press(f, 17);
        Emulator.waitFor("the post", () -> page().getPageText().contains("发表成功！") && page().getPageText().contains("好书，值得一读"));
        open(PORTAL + "j2meTwoServlet?cmd=upform", "上传");
        focus("填写并上传");
        Emulator.pressAction(Canvas.FIRE);
        f = form(29);
        assertEquals("书名：", ((TextField) f.get(0)).getLabel());
        assertEquals("作者：", ((TextField) f.get(1)).getLabel());
        // No upload file has been chosen yet, so the path item still reads 无.
        assertEquals("无", f.getText().getText());
        press(f, 0);
        waitPage("上传");
    }

    /** N polls rssServlet?cmd=card; its W card pops up over the page; View details opens the mailbox. */
    @Test
    public void pollShowsThePopupCardWhoseDetailsOpenAPage() {
        open(PORTAL + "indexServlet?cmd=card", "推荐卡片");
        // While the page is open a poll handler is set; the wait also ends if the handler goes
        // away instead of showing the dialog.
        assertNotNull(midlet.keyHandler);
        Emulator.waitFor("the poll", () -> midlet.dialog != null || midlet.keyHandler == null);
        Emulator.waitFor("the card", () -> Emulator.current() == midlet.dialog);
        Emulator.pressAction(Canvas.FIRE);
        waitPage("我的信箱");
    }

    /**
     * m 0011 (first page after a start, kind 8): the soft-key setting flips and the restart notice (form 33) opens;
     * with the stand-in this fast the page's own window can come up over the notice, so only the flip is certain.
     */
    @Test
    public void keyFlipRecordSwapsTheSoftKeys() throws Exception {
        boolean before = midlet.settings.invertKeys;
        // With skipStats off, the first page after a start is requested as kind 8, which carries
        // the m record.
        midlet.skipStats = false;
        // The channel is picked from the current setting, so the record always flips it to the
        // other value.
        openUrl(PORTAL + "indexServlet?cmd=home&channel=" + (before ? "keynormal" : "keyflip"));
        Emulator.waitFor("the flip", () -> midlet.settings.invertKeys != before);
        Emulator.pause(1000);
        // Closes the restart notice only if it came up over the page.
        if (Emulator.current() instanceof DownloadTask2) {
            press((DownloadTask2) Emulator.current(), 0);
        }
    }

    /** m 0010 (first page after a start, kind 8) with a newer grid set: the client fetches it, keeps it in RMS gridUrls, asks for a restart. */
    @Test
    public void gridUpdateRecordFetchesTheNewGridSet() throws Exception {
        Field portal = Emulator.class.getDeclaredField("portal");
        portal.setAccessible(true);
        File data = (File) get(portal.get(null), "dir");
        Files.write(new File(data, "gridset.json").toPath(), "{\"sns\":{}}".getBytes(StandardCharsets.UTF_8));
        // A pages.txt line announces the grid set with a version one above the client's volume, so
        // the client treats it as newer.
        Files.write(new File(data, "pages.txt").toPath(), ("gridset\t" + (midlet.settings.volume + 1) + "\t新频道\t-\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        midlet.skipStats = false;
        openUrl(PORTAL + "indexServlet?cmd=home&channel=wenzhai");
        // The restart notice (kind 33) is closed with Back; by then the grid set has been saved in
        // RMS.
        press(form(33), 0);
        assertEquals("{\"sns\":{}}", new String(RecordStorage.loadGridUrls(), StandardCharsets.UTF_8));
    }

    /** An A link goes out through platformRequest; the emulator reports the request. */
    @Test
    public void openOutsideLinkIsHandedToThePhone() {
        open(PORTAL + "indexServlet?cmd=home&channel=wenzhai", "书城首页");
        focus("客服与帮助");
        Emulator.pressAction(Canvas.FIRE);
        // The link's URL shows up in the emulator's messages once platformRequest has been called.
        Emulator.waitFor("the platform request", () -> requests.toString().contains("wapTopicPublish.jsp?tid=142"));
        // In full screen a hint opens after the jump, and the left soft key closes it before the
        // page is checked.
        if (midlet.settings.fullScreen) {                     // the "wap jump" hint: 返回
            Emulator.waitFor("the hint", () -> Emulator.current() instanceof MenuCanvas);
            Emulator.press(midlet.leftSoftKey);
        }
        waitPage("书城首页");
    }
}
