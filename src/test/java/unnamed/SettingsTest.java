package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** System settings (key 7), help, the usage guide, full screen, the window switcher and the rules under them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    private static WinduMIDlet midlet;

    @BeforeClass
    public static void startProgram() {
        midlet = Emulator.start();
    }

    static String page() throws Exception {
        // Reads the private field through AccountTest.field and casts it, so the text is the
        // script of whichever screen is on top at the moment of the call.
        return (String) AccountTest.field(midlet.canvas.currentScreen(), "currentScript");
    }

    static void waitPage(String text) {
        Emulator.waitFor("a page with " + text, () -> page().contains(text));
    }

    @Test
    public void a_settingsAskBeforeBackThenSaveOrDropTheChange() throws Exception {
        Emulator.press('7');
        waitPage("KPS");                                    // the footer
        // Starting state: account number 0 and theme index 1, before any change.
        assertTrue(page().contains("您的书海号是: 0"));
        assertEquals(1, midlet.settings.themeIndex);
        Emulator.pressAction(Canvas.FIRE);                  // FON0: small font
        Emulator.waitFor("the small font", () -> midlet.settings.themeIndex == 0);
        Emulator.press(midlet.leftSoftKey);                   // Back with a change: asked first
        waitPage("NSAV");
        Emulator.pressAction(Canvas.FIRE);                  // SAVE
        waitPage("新的设置已经保存");
        // The stored settings text holds the line FC followed by 0, the small font just chosen;
        // the check for an index above 0 also requires it not to be the very first line.
        assertTrue(RecordStorage.readSettings().indexOf("FC\n0\n") > 0);
        Emulator.pressAction(Canvas.FIRE);                  // back
        AccountTest.atMainMenu();
        Emulator.press('7');
        waitPage("FON1");
        Emulator.pressAction(Canvas.FIRE);                  // FON1: medium
        Emulator.press(midlet.leftSoftKey);
        waitPage("NSAV");
        // Moving down from SAVE to NSAV drops the medium choice, so the theme stays 0 both in
        // memory and in the store.
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);                  // NSAV: the saved small font again
        AccountTest.atMainMenu();
        assertEquals(0, midlet.settings.themeIndex);
        assertTrue(RecordStorage.readSettings().indexOf("FC\n0\n") > 0);
    }

    @Test
    public void b_helpFirstPageLinksToTheOthers() throws Exception {
        AccountTest.menu(2, 0);                             // Other -> Help
        waitPage("COP2");
        Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);                  // 2.主选单
        waitPage("主选单上方是五个栏目");
        Emulator.pressAction(Canvas.FIRE);                  // back to the contents
        waitPage("COP2");
        Emulator.press(midlet.leftSoftKey);
        AccountTest.atMainMenu();
    }

    @Test
    public void c_usageGuideDontShowAgainKeepsItAwayAtTheNextStart() throws Exception {
        midlet.checkStartup();                              // the start's steps again, as after a restart
        Emulator.waitFor("the usage guide", () -> Emulator.current() instanceof MenuCanvas);
        Emulator.press(midlet.leftSoftKey);                   // 不再提示
        // 不再提示 turns off playSound and clears bit 0x40 of the flag word in settings[0].
        assertFalse(midlet.settings.playSound);
        assertEquals(0, Integer.parseInt(RecordStorage.settings[0]) & 0x40);
        midlet.checkStartup();
        // With the guide turned off, a second startup leaves the main canvas in front even after a
        // one-second wait.
        Emulator.pause(1000);
        assertSame(midlet.canvas, Emulator.current());
    }

    @Test
    public void e_keySetupStoresTheSoftKeyCodes() throws Exception {
        midlet.setScreen(new KeySetupCanvas(midlet, midlet.canvas, 3));
        for (int key : new int[] {'1', '5', '3', '5'}) {    // left, continue, right, return
            Emulator.press(key);
        }
        assertSame(midlet.canvas, Emulator.current());
        // The soft keys are stored as left code, 'h', right code: the key '1' is 49 and the key
        // '3' is 51, which gives "49h51".
        assertEquals("49h51", RecordStorage.settings[1]);
        assertTrue(RecordStorage.readSettings().indexOf("49h51") >= 0);
    }

    /** applySettings writes the blob and the flag word; loadSettings reads them back from the store. */
    @Test
    public void settingsBlobAndFlagWordRoundTrip() throws Exception {
        // loadSettings is private, so it is called by reflection, with the text of byset.txt as
        // its argument.
        Method load = WinduMIDlet.class.getDeclaredMethod("loadSettings", String.class);
        load.setAccessible(true);
        String byset = midlet.readResourceText("byset.txt");
        // Built from the live settings, then changed field by field, so that each field read back
        // can be traced to a known value.
        Settings saved = new Settings(midlet.settings);
        saved.scrollStep = 8;
        saved.colorSetFile = "colNight.set";
        saved.renderQuality = 1;
        saved.debugMode = saved.autoSave = true;
        saved.showFps = saved.playSound = saved.playMusic = saved.fullScreen = saved.smoothScroll = saved.showHints = saved.invertKeys = false;
        midlet.saveSettings(saved);
        assertEquals("-134217470", RecordStorage.settings[0]);   // 0x102 | 0xF8000000
        // A blank Settings object, so every value checked afterwards must come from loadSettings.
        midlet.settings = new Settings();
        load.invoke(midlet, byset);
        Settings read = midlet.settings;
        assertEquals(8, read.scrollStep);
        assertEquals("colNight.set", read.colorSetFile);
        assertEquals(1, read.renderQuality);
        assertTrue(read.debugMode && read.autoSave);
        assertFalse(read.showFps || read.smoothScroll || read.invertKeys);
        // a flag word without the marker leaves the booleans as they were
        RecordStorage.settings[0] = "258";
        // Persists the word 258, which has no marker, so that loadSettings reads it from the
        // store.
        RecordStorage.saveSettings();
        midlet.settings = new Settings();
        // The saved blob has debugMode true; it stays false here, which shows the flag word was
        // ignored.
        midlet.settings.debugMode = false;
        load.invoke(midlet, byset);
        assertFalse(midlet.settings.debugMode);
        // Writes the full settings back and replaces the hand-written 258.
        midlet.saveSettings(saved);
    }
}
