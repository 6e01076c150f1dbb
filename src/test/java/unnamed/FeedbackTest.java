/*
 * Drives the feedback form with emulated key presses and returns the text of the dialog that
 * answers it. `send` starts and ends at the main menu, so the test can call it twice in a row. The
 * test checks three things: the success text, the tab-separated line kept in `feedback.txt` under
 * the emulator's portal folder, and the refusal of a blank text.
 */
package unnamed;

import static org.junit.Assert.*;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Options -> Other -> Feedback: posted to agent/feedback, the stand-in's answer shown. */
public class FeedbackTest {

    /**
     * Precondition: the main menu is shown. Fields 0 and 1 take the address and the text, and item
     * 2 is pressed to send.
     */
    static String send(WinduMIDlet midlet, String text) throws Exception {
        Emulator.press(midlet.rightSoftKey);                  // Options, Other, Feedback (the middle entry)
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.RIGHT);
        Emulator.pressAction(Canvas.FIRE);
        Emulator.waitFor("the feedback form", () -> AccountTest.host() instanceof FeedbackScreen);
        AccountTest.type(0, "me@mail.cn");
        AccountTest.type(1, text);
        AccountTest.press(2);
        // A one-element array lets the wait condition below store the text it matched, since a
        // lambda cannot assign a local.
        String[] answer = new String[1];
        // The assignment inside the condition records the second item's text on every poll. The
        // value returned is therefore the one that ended the wait.
        Emulator.waitFor("the answer", () -> AccountTest.host() instanceof MessageDialog
                && (answer[0] = ((TextLabel) ((ListItem[]) AccountTest.field(AccountTest.host(), "items"))[1]).text).startsWith("反馈"));
        // FIRE closes the dialog, and `atMainMenu` waits for the menu so the next `send` starts
        // from there.
        Emulator.pressAction(Canvas.FIRE);
        AccountTest.atMainMenu();
        return answer[0];
    }

    @Test
    public void feedbackIsSubmittedOrRefused() throws Exception {
        WinduMIDlet midlet = Emulator.start();
        assertEquals("反馈提交成功。", send(midlet, "good app"));
        // `portal` is a static field, so the `Emulator` class itself is passed; its `dir` is the
        // folder that holds `feedback.txt`.
        File data = (File) AccountTest.field(AccountTest.field(Emulator.class, "portal"), "dir");
        String kept = new String(Files.readAllBytes(new File(data, "feedback.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(kept.contains("me@mail.cn\tgood app"));
        assertEquals("反馈提交失败，请稍后再试。", send(midlet, " "));  // the stand-in refuses a blank text
    }
}
