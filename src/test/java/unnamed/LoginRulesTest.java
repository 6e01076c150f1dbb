/*
 * Checks three things the account screens depend on. `Credentials` must give the lowercase hex MD5
 * of the UTF-8 text, checked against `MessageDigest` for empty, ASCII, CJK and long input. The
 * Settings record must round-trip through its character encoding. A login for an unknown number
 * must show the server's text and leave no session behind.
 */
package unnamed;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the account jobs rest on: the password digest, the Settings record, the status codes. */
public class LoginRulesTest {

    @BeforeClass
    public static void startProgram() {
        Emulator.start();
    }

    @Test
    public void credentialsGiveTheMd5OfTheUtf8TextInHex() throws Exception {
        StringBuilder longText = new StringBuilder();
        // Thirty pieces of a three-byte CJK character plus digits run past one 64-byte MD5 block.
        for (int i = 0; i < 30; i++) {
            longText.append("书").append(i);
        }
        for (String text : new String[] {"", "123456", "读书人", longText.toString()}) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Masking with 0xff and "%02x" gives two lowercase digits per byte, e.g. -1
                // becomes "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            Credentials credentials = new Credentials(text);
            credentials.compute();
            assertEquals(text, hex.toString(), credentials.getResult());
        }
    }

    @Test
    public void theSettingsRecordStoresEachByteAsTwoNibbleCharacters() {
        // With no stored record, `readSettings` returns "virgin".
        RecordStorage.deleteStore("Settings");
        assertEquals("virgin", RecordStorage.readSettings());
        // The live settings are kept and put back so other tests see their own values.
        String[] saved = RecordStorage.settings.clone();
        RecordStorage.settings = new String[] {"-134217470", "-6h-7", "FC\n1\n", "80001", "A1"};
        assertTrue(RecordStorage.saveSettings());
        RecordStorage.settings = saved;
        // '-' (0x2d) is stored as 0x62 0x7d, 'A' (0x41) as 0x64 0x71, the tab (0x09) as 0x60 0x79
        assertTrue(RecordStorage.readRawSettings().startsWith("b}"));
        assertTrue(RecordStorage.readRawSettings().endsWith("dqcq`y"));
        String stored = RecordStorage.readSettings();
        // Each field is followed by a tab, including the last, and newlines inside a field are
        // kept.
        assertEquals("-134217470\t-6h-7\tFC\n1\n\t80001\tA1\t", stored);
        RecordStorage.parseSettings(stored);
        assertArrayEquals(new String[] {"-134217470", "-6h-7", "FC\n1\n", "80001", "A1"}, RecordStorage.settings);
        RecordStorage.settings = saved;
    }

    @Test
    public void anUnknownAccountShowsTheServersTextAndKeepsNoSession() throws Exception {
        assertEquals("书城号79999不存在，请检查后重新输入，或注册新号码。", AccountTest.login("79999", "123456"));
        AccountTest.waitForLoginForm();
        // After the refusal no URL is kept and `settings[3]` is "0", yet the typed number stays in
        // the "user" record.
        assertNull(RecordStorage.currentUrl);
        assertEquals("0", RecordStorage.settings[3]);
        assertEquals("79999", RecordStorage.readRecord("user", 1));
    }
}
