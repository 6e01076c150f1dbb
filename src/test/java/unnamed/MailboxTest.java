package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** A page's M record starts the mailbox poll (SyncTask); key 3 opens the mailbox (NoteScreen mode 0). */
public class MailboxTest {

    static String page(WinduMIDlet midlet) throws Exception {
        return (String) AccountTest.field(midlet.canvas.currentScreen(), "currentScript");
    }

    @Test
    public void pollCountsNewMailAndTheMailboxKeepsReadMessages() throws Exception {
        WinduMIDlet midlet = Emulator.start();
        assertEquals("登录成功！欢迎你，书友小明。", AccountTest.login("80001", "123456"));
        AccountTest.atMainMenu();
        midlet.openUrl("书城", "http://wap.bookportal.example/indexServlet?cmd=home&channel=1", 0);
        Emulator.waitFor("the poll", () -> midlet.helpOverlay != null && midlet.helpOverlay.finished);
        midlet.helpOverlay.savedChunk = 1;                  // the next tick polls (not in a minute)
        Emulator.waitFor("the count", () -> midlet.helpOverlay.count == 2);   // "MB0002": two unread letters
        Emulator.press('3');                                // on the page: the mailbox
        Emulator.waitFor("the mailbox", () -> page(midlet).contains("我的信箱(2)"));
        Emulator.pressAction(Canvas.FIRE);                  // my mailbox: the portal's page
        Emulator.waitFor("the box page", () -> String.valueOf(AccountTest.field(midlet.canvas.currentScreen(), "pageData")).contains("未读2封"));
        Emulator.pressAction(Canvas.FIRE);                  // the newest letter, kept on the phone (S + J record)
        Emulator.waitFor("the letter", () -> String.valueOf(AccountTest.field(midlet.canvas.currentScreen(), "pageData")).contains("来自：读书人"));
        Emulator.press('#');                                // to the main menu
        AccountTest.atMainMenu();
        Object tab = AccountTest.field(midlet.canvas.currentScreen(), "currentPage");
        Emulator.press('3');
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);                  // read messages
        Emulator.waitFor("the read messages", () -> page(midlet).contains("周末的读书会"));
        assertEquals(1, RecordStorage.loadFileEntries("rmRms").length);
        Emulator.pressAction(Canvas.FIRE);                  // clear
        Emulator.waitFor("an empty list", () -> page(midlet).contains("无已读消息"));
        assertNull(RecordStorage.loadFileEntries("rmRms"));
        Emulator.pressAction(Canvas.FIRE);                  // back to the mailbox
        Emulator.waitFor("the mailbox", () -> page(midlet).contains("我的信箱"));
        Emulator.press(midlet.leftSoftKey);                   // 返回: the main menu on the same tab
        AccountTest.atMainMenu();
        assertEquals(tab, AccountTest.field(midlet.canvas.currentScreen(), "currentPage"));
    }
}
