/*
 * Starts the program once and checks the main menu's tab index, read from the private
 * `currentPage` field. The menu must open on tab 0, and RIGHT then LEFT must move the index up by
 * one and back again. The second test ends on the tab it started from, so the order in which the
 * two tests run does not matter.
 */
package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
    private static WinduMIDlet midlet;

    @BeforeClass
    public static void startProgram() {
        midlet = Emulator.start();
    }

    /**
     * `currentPage` is private, so it is read through reflection on each call.
     */
    private static int currentTab(MainMenuScreen menu) throws Exception {
        Field page = MainMenuScreen.class.getDeclaredField("currentPage");
        page.setAccessible(true);
        return page.getInt(menu);
    }

    @Test
    public void startsToTheMainMenuWithMyLibraryTab() throws Exception {
        MainMenuScreen menu = (MainMenuScreen) midlet.canvas.currentScreen();
        assertEquals(0, currentTab(menu));
    }

    @Test
    public void rightAndLeftSwitchTabs() throws Exception {
        MainMenuScreen menu = (MainMenuScreen) midlet.canvas.currentScreen();
        int before = currentTab(menu);
        Emulator.pressAction(Canvas.RIGHT);
        // Polls until the key has taken effect, comparing against the index read before the press.
        Emulator.waitFor("the next tab", () -> currentTab(menu) == before + 1);
        Emulator.pressAction(Canvas.LEFT);
        Emulator.waitFor("the tab before", () -> currentTab(menu) == before);
    }
}
