package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import org.junit.Test;

/** Full screen (0), next window (#), the window switcher (*: close / browse), then Exit. */
public class WindowsTest {
    @Test
    public void fullScreenNextWindowTheSwitcherAndExit() throws Exception {
        WinduMIDlet midlet = Emulator.start();
        Emulator.press('0');                                // full screen: no soft-key row
        assertEquals(midlet.screenHeight, midlet.bottomY);
        Emulator.press('0');
        assertEquals(midlet.screenHeight - midlet.settings.rowHeight, midlet.bottomY);
        AccountTest.login("80001", "123456");
        AccountTest.atMainMenu();
        int windows = midlet.canvas.screens.length;
        AccountTest.openBookCityLink();                     // a portal page: a new window
        Emulator.waitFor("a new window", () -> midlet.canvas.screens.length == windows + 1
                && midlet.canvas.currentScreen() instanceof BrowserPage);
        Host page = midlet.canvas.currentScreen();
        Emulator.press('#');                                // next window, round to the page again
        Emulator.waitFor("another window", () -> midlet.canvas.currentScreen() != page);
        for (int i = 0; i < windows; i++) {
            Emulator.press('#');
        }
        Emulator.waitFor("the page", () -> midlet.canvas.currentScreen() == page);
        Emulator.press('*');                                // switcher: close the current window
        Emulator.press(midlet.leftSoftKey);
        Emulator.waitFor("the page closed", () -> midlet.canvas.screens.length == windows);
        Emulator.press(midlet.rightSoftKey);                  // browse
        assertNotSame(page, midlet.canvas.currentScreen());
        AccountTest.atMainMenu();
        assertEquals(2, AccountTest.field(midlet.canvas.currentScreen(), "currentPage"));   // the book city tab
        RecordStorage.deleteStore("fileUrl");
        AccountTest.menu(2, 2);                             // Other -> Exit: logged in, it logs out first
        Emulator.waitFor("the exit", () -> RecordStorage.readRecord("gselect", 1) != null);
        assertTrue(AccountTest.sessions().isEmpty());
        assertTrue(RecordStorage.readRecord("gselect", 1).startsWith("2\n"));   // the tab, kept for the next start
        assertNotNull(RecordStorage.readRecord("fileUrl", 1));                  // the folder paths
    }

}
