/*
 * Checks the startup update reminder and the update check against the portal. Record 1 of
 * checkData holds a day number; startAgain writes one, reruns the startup steps and returns the
 * dialog text. The test shows when the reminder appears and that showing it resets the day to
 * today. It then checks that an equal version reports nothing to upgrade. After the portal's
 * pages.txt is changed to name 1.0.8, the upgrade passes a download link to the platform, which
 * the test catches through an emulator message listener.
 */
package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.Test;

/** The start's update reminder after the checkData interval, Check both ways, Upgrade. */
public class UpdateTest {

    static String startAgain(WinduMIDlet midlet, long storedDay) throws Exception {
        RecordStorage.writeRecord("checkData", storedDay + "", 1);
        midlet.checkStartup();                              // the start's steps, as after a restart
        return AccountTest.dialogText();
    }

    @Test
    public void reminderAfterTheIntervalThenCheckAndUpgrade() throws Exception {
        WinduMIDlet midlet = Emulator.start();
        Vector requests = new Vector();
        // Collects the text of every emulator message; the platform request for the download shows
        // up among them.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> requests.addElement(text));
        // Days since the epoch, the unit compared against the checkData record.
        long today = System.currentTimeMillis() / 86400000L;
        assertEquals(today + 10, Long.parseLong(RecordStorage.readRecord("checkData", 1)));   // first start
        assertFalse(startAgain(midlet, today - 10).startsWith("您已很久没检测新版本了"));  // not yet
        Emulator.press(midlet.rightSoftKey);
        assertTrue(startAgain(midlet, today - 11).startsWith("您已很久没检测新版本了"));
        // Showing the reminder writes today back into checkData.
        assertEquals(today, Long.parseLong(RecordStorage.readRecord("checkData", 1)));
        Emulator.press(midlet.leftSoftKey);                   // 检测
        Emulator.waitFor("the answer", () -> !AccountTest.dialogText().startsWith("您已很久"));
        assertEquals("您当前已是最新版本，无需升级", AccountTest.dialogText());
        Emulator.press(midlet.leftSoftKey);
        // The portal's pages.txt holds the version row the update answer is built from; raising it
        // to build 10008 makes the next check report a newer version.
        File pages = new File((File) AccountTest.field(AccountTest.field(Emulator.class, "portal"), "dir"), "pages.txt");
        String text = new String(Files.readAllBytes(pages.toPath()), StandardCharsets.UTF_8);
        Files.write(pages.toPath(), text.replace("version\t10007\t1.0.7", "version\t10008\t1.0.8").getBytes(StandardCharsets.UTF_8));
        // the reminder's Check again (a third start would wait on the canvas here)
        WinduMIDlet.showDialog(midlet.canvas, "/bypic/prompt.png", "新版检测", "检测？", new String[][] {{"检测", "BNOKCKNV"}, {"取消", "BNCL"}});
        Emulator.waitFor("the reminder", () -> AccountTest.dialogText().equals("检测？"));
        Emulator.press(midlet.leftSoftKey);
        Emulator.waitFor("the upgrade", () -> AccountTest.dialogText().startsWith("当前最新版本:1.0.8"));
        Emulator.press(midlet.leftSoftKey);                   // 升级: the download goes to the phone, the program exits
        Emulator.waitFor("the platform request", () -> requests.toString().contains("download/reader.jad"));
    }
}
