package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** The items of the book city, community and search tabs (newgridset.rul) open their portal pages. */
public class ChannelTest {
    @BeforeClass
    public static void startProgram() {
        SearchTest.startProgram();
    }

    /** Tab, then DOWN count times into its page and FIRE (the login gate first, when it comes). */
    private static String open(int tab, int down) throws Exception {
        SearchTest.toTab(tab);
        for (int i = 0; i < down; i++) Emulator.pressAction(Canvas.DOWN);
        Emulator.pressAction(Canvas.FIRE);
        return SearchTest.browserUrl();
    }

    static BrowserPage page() {
        return (BrowserPage) SearchTest.midlet.canvas.currentScreen();
    }

    @Test
    public void bookCityRecommendationOpensItsPage() throws Exception {
        assertTrue(open(2, 1).contains("http://topic.ebookhub.example/3262.bcs?channel=tuijian"));
    }

    @Test
    public void communityItemOpensItsPage() throws Exception {
        assertTrue(open(4, 1).contains("http://news.bookportal.example/newsMainServlet?cmd=news&channel=news"));
    }

    /** The hot word 都市 opens the stand-in's channel 1, asked for as cid first (entry page), then as the link itself. */
    @Test
    public void searchHotWordOpensItsPage() throws Exception {
        for (int i = 0; i < 2; i++) {
            assertTrue(open(3, 2).contains("indexServlet?cmd=home&channel=1"));
            Emulator.waitFor("the channel page", () -> page().title.equals("都市小说") && !page().idle);
        }
    }
}
