/*
 * Runs the account jobs (login, logout, register, captcha, auto-login, connection retry and exit)
 * through key presses on one emulated phone started once for the class. The tests run in name
 * order and rely on each other's end state: b expects the session left by a, and g expects the
 * login made in f. The helpers reach private members by reflection, wait until the screen or the
 * Emulator's portal state changes, and move the focus with select before they press. login() and
 * answer() give back the dialog text, so each test can compare it with the server's wording.
 */
package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The account jobs as a user runs them, in order: each test starts at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    private static WinduMIDlet midlet;

    @BeforeClass
    public static void startProgram() {
        midlet = Emulator.start();
    }

    /** A private member of an object, or a static one of a class. */
    static Object field(Object o, String name) throws Exception {
        // A Class argument reads a static field: the lookup uses that class and get is passed null
        // instead of an instance.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /** The listener of the form or dialog on screen (LoginScreen, CaptchaScreen, MessageDialog). */
    static Object host() throws Exception {
        return field(Emulator.current(), "host");
    }

    static MenuCanvas form() {
        return (MenuCanvas) Emulator.current();
    }

    static String dialogText() throws Exception {
        // The dialog counts as shown only when its second item is a TextLabel, so the text is
        // never read from a half-built dialog.
        Emulator.waitFor("a dialog", () -> host() instanceof MessageDialog
                && ((ListItem[]) field(host(), "items"))[1] instanceof TextLabel);
        return ((TextLabel) ((ListItem[]) field(host(), "items"))[1]).text;
    }

    /** Reads the dialog, closes it with its button (below a long text that takes the focus first). */
    static String answer() throws Exception {
        String text = dialogText();
        press(1);
        return text;
    }

    static void select(int index) {
        // At most nine steps: the form tries UP or DOWN first and, if the selection stays put
        // because the items share a row, LEFT or RIGHT instead.
        for (int i = 0; i < 9 && form().selected != index; i++) {
            int before = form().selected;
            Emulator.pressAction(before < index ? Canvas.DOWN : Canvas.UP);
            if (form().selected == before) {
                Emulator.pressAction(before < index ? Canvas.RIGHT : Canvas.LEFT);
            }
        }
    }

    /** Digit keys into a keypad field (account, captcha code). */
    static void keys(String digits) {
        for (char c : digits.toCharArray()) {
            Emulator.press(c);
        }
    }

    /** FIRE on a text field opens the phone's text box; the text is typed there and confirmed. */
    static void type(int index, String text) throws Exception {
        select(index);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor("the text box", () -> Emulator.current() instanceof TextBox);
        TextBox box = (TextBox) Emulator.current();
        box.setString(text);
        // The text box's command listener is fetched through Displayable's declared
        // getCommandListener, and an OK command is passed to it as if the user had confirmed.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(box)).commandAction(new Command("确定", Command.OK, 1), box);
        // Confirming returns to the form; without this wait the next select would act on the text
        // box.
        Emulator.waitFor("the form", () -> Emulator.current() instanceof MenuCanvas);
    }

    static void press(int index) {
        select(index);
        // Fails at once when select could not reach the index, instead of firing on the wrong
        // item.
        assertEquals(index, form().selected);
        Emulator.pressAction(Canvas.FIRE);
    }

    /** Options (right soft key), the submenu at slot `slot`, its entry `entry` (from the middle one). */
    static void menu(int slot, int entry) {
        Emulator.press(WinduMIDlet.instance.rightSoftKey);
        Emulator.waitFor("the options menu", () -> Emulator.current() instanceof MessageCanvas);
        for (int i = 0; i < slot; i++) {
            Emulator.pressAction(Canvas.RIGHT);
        }
        // Starts from the submenu's middle entry: an entry below 1 moves one step up and any other
        // entry one step down.
        Emulator.pressAction(entry < 1 ? Canvas.UP : Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
    }

    static void waitForLoginForm() {
        Emulator.waitFor("the login form", () -> host() instanceof LoginScreen && "登录".equals(form().title));
    }

    /** Options -> Settings -> Login, account and password, the login button; returns the server's text. */
    static String login(String account, String password) throws Exception {
        // The login form is opened from the options menu only when no form is on screen yet, so a
        // repeated login reuses the form already shown.
        if (!(Emulator.current() instanceof MenuCanvas)) {
            menu(0, 0);
            waitForLoginForm();
        }
        select(0);
        for (int i = 0; i < 6; i++) {
            Emulator.pressAction(Canvas.LEFT);
        }
        keys(account);
        type(1, password);
        press(6);
        return answer();
    }

    /** The stand-in's open sessions (sid -> account). */
    @SuppressWarnings("unchecked")
    static Map<String, Integer> sessions() throws Exception {
        return (Map<String, Integer>) field(field(Emulator.class, "portal"), "sessions");
    }

    static boolean loggedIn() {
        // After logout settings[3] holds "0" (test b checks this), so a length of at least four
        // marks a logged-in account, together with a session URL.
        return RecordStorage.currentUrl != null && RecordStorage.settings[3].length() >= 4;
    }

    /** An online job: a link of the book city tab (the third) of the main menu. */
    static void openBookCityLink() throws Exception {
        // Up to five RIGHT presses until the main menu's currentPage is 2; DOWN and FIRE then open
        // a link there.
        for (int i = 0; i < 5 && (Integer) field(WinduMIDlet.instance.canvas.currentScreen(), "currentPage") != 2; i++) {
            Emulator.pressAction(Canvas.RIGHT);
        }
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
    }

    static void atMainMenu() {
        Emulator.waitFor("the main menu", () -> Emulator.current() == WinduMIDlet.instance.canvas
                && WinduMIDlet.instance.canvas.currentScreen() instanceof MainMenuScreen);
    }

    @Test
    public void a_loginShowsTheServersTextAndStoresTheSession() throws Exception {
        // A wrong password must not leave the password record behind.
        assertEquals("密码错误，请重新输入。", login("80001", "wrong1"));
        waitForLoginForm();
        assertNull(RecordStorage.readRecord("user", 2));
        assertEquals("登录成功！欢迎你，书友小明。", login("80001", "123456"));
        atMainMenu();
        assertEquals("80001", RecordStorage.settings[3]);
        // The session id is kept as a JSESSIONID parameter with 16 hex digits.
        assertTrue(RecordStorage.currentUrl.matches("JSESSIONID=[0-9a-f]{16}"));
        // user records: account, password, its digest, save account, message notice, auto-login
        assertEquals("80001", RecordStorage.readRecord("user", 1));
        assertEquals("123456", RecordStorage.readRecord("user", 2));
        // Record 3 holds the password digest that Credentials computes.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", RecordStorage.readRecord("user", 3));
        assertEquals("1", RecordStorage.readRecord("user", 4));
        assertEquals("0", RecordStorage.readRecord("user", 6));
    }

    @Test
    public void b_logoutDropsTheSessionAndTheNextOnlineJobAsksForLogin() throws Exception {
        // Relies on the session that test a stored.
        assertTrue(loggedIn());
        menu(0, 0);
        waitForLoginForm();
        assertTrue(sessions().isEmpty());
        assertNull(RecordStorage.currentUrl);
        assertEquals("0", RecordStorage.settings[3]);
        // Item 7 of the login form leads back to the main menu.
        press(7);
        atMainMenu();
        // While logged out, an online job opens the login form.
        openBookCityLink();
        waitForLoginForm();
        press(7);
        atMainMenu();
    }

    @Test
    public void c_registerChecksTheFormThenTheNewAccountLogsIn() throws Exception {
        menu(0, 0);
        waitForLoginForm();
        // Item 5 of the login form opens registration; on the register form item 5 submits and
        // item 4 is pressed to accept the agreement.
        press(5);
        Emulator.waitFor("the register form", () -> "注册".equals(form().title));
        // The checks come in this order: empty nickname, more than ten characters (reader12345 has
        // 11), a password under six characters, different passwords, and the agreement not
        // accepted.
        press(5);
        assertEquals("昵称不能为空。", answer());
        type(0, "reader12345");
        press(5);
        assertEquals("昵称长度不能超过10位。", answer());
        type(0, "reader3");
        type(1, "abc");
        type(2, "abc");
        press(5);
        assertEquals("密码长度不能低于6位。", answer());
        type(1, "abcdef");
        type(2, "abcdeg");
        press(5);
        assertEquals("两个密码不相同。", answer());
        type(2, "abcdef");
        press(5);
        assertEquals("没有同意注册协议，不能进行注册。", answer());
        press(4);
        press(5);
        String text = answer();
        assertTrue(text, text.startsWith("注册成功！你的书城号是"));
        // The new account number is taken from the digits of the success text.
        String id = text.replaceAll("\\D", "");
        waitForLoginForm();
        assertEquals("登录成功！欢迎你，reader3。", login(id, "abcdef"));
        atMainMenu();
        menu(0, 0);
        waitForLoginForm();
        press(7);
        atMainMenu();
    }

    static void waitForCaptchaImage() throws Exception {
        Emulator.waitFor("the captcha image", () -> host() instanceof CaptchaScreen
                && ((ListItem[]) field(host(), "items"))[0] instanceof ImageItem);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void d_afterFailedLoginsACaptchaCanBeLeftAndLetsOnlyTheRightCodeThrough() throws Exception {
        assertEquals("密码错误，请重新输入。", login("80002", "x1"));
        assertEquals("密码错误，请重新输入。", login("80002", "x2"));
        // The third attempt uses the right password but is refused after two failures, and the
        // captcha form follows.
        assertEquals("密码已连续输错2次，请输入验证码后再登录。", login("80002", "reader2010"));
        waitForCaptchaImage();
        // Item 5 leaves the captcha form for the main menu without logging in.
        press(5);
        atMainMenu();
        assertEquals("密码已连续输错2次，请输入验证码后再登录。", login("80002", "reader2010"));
        waitForCaptchaImage();
        Object first = host();
        keys("1111");
        // A wrong code brings a new CaptchaScreen, so the wait compares the host object with the
        // one seen before.
        press(4);
        Emulator.waitFor("a new captcha", () -> host() != first);
        waitForCaptchaImage();
        Map<String, String> expected = (Map<String, String>) field(field(Emulator.class, "portal"), "captchas");
        keys(expected.get("80002"));
        press(4);
        assertEquals("登录成功！欢迎你，读书人。", answer());
        atMainMenu();
        assertTrue(loggedIn());
    }

    @Test
    public void e_autoLoginSkipsTheFormAtTheNextLoginGate() throws Exception {
        menu(0, 0);
        waitForLoginForm();
        // Item 4 of the login form is pressed before logging in; after the logout, the next online
        // job logs in without showing the form.
        press(4);
        login("80001", "123456");
        atMainMenu();
        menu(0, 0);
        waitForLoginForm();
        press(7);
        atMainMenu();
        assertFalse(loggedIn());
        openBookCityLink();
        assertEquals("登录成功！欢迎你，书友小明。", answer());
        assertTrue(loggedIn());
        // The book city page must have loaded (not idle) before the next test starts.
        Emulator.waitFor("the page", () -> midlet.canvas.currentScreen() instanceof BrowserPage
                && !((BrowserPage) midlet.canvas.currentScreen()).idle);
    }

    @Test
    public void f_aFailedConnectionTogglesTheConnectionModeAndRetriesOnce() throws Exception {
        // the page slid in (SceneCanvas transition); the headless display does not paint it to its end
        Image frame = Image.createImage(midlet.screenWidth, midlet.screenHeight);
        for (int i = 0; i < 8; i++) {
            midlet.canvas.paint(frame.getGraphics());
        }
        Emulator.press(midlet.leftSoftKey);
        atMainMenu();
        menu(0, 0);
        waitForLoginForm();
        // showHints holds the connection mode; the failed attempt must flip it in memory and in
        // bit 4 of the first tab-separated settings field.
        boolean direct = midlet.settings.showHints;
        // the stand-in out of reach: this JVM's proxy port points nowhere
        String port = System.getProperty("http.proxyPort");
        // Proxy port 1 makes the connection fail; the finally block puts the old port back for the
        // later tests.
        System.setProperty("http.proxyPort", "1");
        try {
            press(6);
            String text = dialogText();
            assertTrue(text, text.startsWith("连网失败，请稍后重试。"));
            assertEquals(!direct, midlet.settings.showHints);
            assertEquals(!direct, (Integer.parseInt(RecordStorage.readSettings().split("\t")[0]) & 4) != 0);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // Closes the failure dialog.
        answer();
        waitForLoginForm();
        // the other connection mode (gateway address with X-Online-Host) reaches the stand-in too
        press(6);
        assertEquals("登录成功！欢迎你，书友小明。", answer());
        atMainMenu();
    }

    @Test
    public void g_exitWhenLoggedInLogsOutFirst() throws Exception {
        assertTrue(loggedIn());
        assertFalse(sessions().isEmpty());
        menu(2, 2);
        Emulator.waitFor("the logout", () -> sessions().isEmpty() && RecordStorage.currentUrl == null);
    }
}
