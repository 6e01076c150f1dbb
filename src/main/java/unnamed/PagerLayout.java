/*
 * Computes positions and labels for a header strip that shows the current screen of a SceneCanvas
 * and its neighbours. The constructor fixes row metrics from the theme font height and the
 * midlet's bottomY, loads an icon and the win1 to win5 config values, then calls layout. layout
 * reads screens and currentIndex afresh on each call, so the fields match them only as of its last
 * call. Labels take the form [n/total]title, with n counted from 1.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Image;

public final class PagerLayout {

    // Dimensions and offsets
    public int offsetX;
    public int rowHeight;
    public int firstX;
    public int width;
    public int secondX;
	public int thirdX;
	public int fourthX;
	public int baseY;
	public int lastIndex;
	public int labelY;
	public int leftLabelX;
	public int rightLabelX;
	// Values of the win1 to win5 settings.
	public int keyWin1;
	public int keyWin2;
	public int keyWin3;
	public int keyWin4;
	public int keyWin5;
	// The label for the left side of the page.
	public String leftText;
	// The label for the right side of the page.
	public String rightText;
	// The label for the center (or only) side of the page.
	public String centerText;
	public Image iconImage;
	private final SceneCanvas reader;

    /**
     * Initializes a new instance of the <code>PagerLayout()</code> class.
     */
    public PagerLayout(SceneCanvas reader) {
        this.reader = reader;
        leftText = "";
        rightText = "";
        centerText = "";
        offsetX = 0;
        // Row height is the theme font height plus 5; baseY sits one pixel below the row.
        rowHeight = UiResources.fontHeights[
            SceneCanvas.getMidlet(reader).settings.themeIndex] + 5;
        baseY = rowHeight + 1;
		// lastIndex is one above the midlet's bottomY.
		lastIndex =
		SceneCanvas.getMidlet(reader).bottomY - 1;
        iconImage = UiResources.getFlagImage(7);
        // The configuration is read once here; later changes do not reach these fields.
        String config = WinduMIDlet.instance.readConfig();
        keyWin1 = WinduMIDlet.instance.getIntParam(config, "win1");
        keyWin2 = WinduMIDlet.instance.getIntParam(config, "win2");
        keyWin3 = WinduMIDlet.instance.getIntParam(config, "win3");
        keyWin4 = WinduMIDlet.instance.getIntParam(config, "win4");
        keyWin5 = WinduMIDlet.instance.getIntParam(config, "win5");
        layout();
    }


    /**
     * Updates the <code>PagerLayout</code> based on the number of screens
     * and the current screen of the canvas.
     */
    public final void layout() {
        // The layout depends on the screen count: one screen fills the width with only centerText,
        // two split it at half width, and three or more show the current screen with two
        // neighbours.
        switch (reader.screens.length) {
            case 1:
            firstX = 0;
            width = SceneCanvas.getMidlet(reader).screenWidth;
            // Coordinates with no counterpart in this case are set to -1.
            secondX = -1;
            thirdX = -1;
            fourthX = -1;
            labelY = width - 20;
            leftLabelX = 0;
            rightLabelX = 0;
            leftText = "";
            rightText = "";
            // With one screen the label reads, for example, [1/1] followed by the title; labelY is
            // 20 less than the full width.
            centerText = new StringBuffer()
             .append("[").append(reader.currentIndex +1).append("/")
             .append(reader.screens.length).append("]")
             .append(reader.screens[
              reader.currentIndex].getTitle()).toString();
            break;
            case 2:
            centerText = new StringBuffer()
             .append("[").append(reader.currentIndex +1).append("/")
             .append(reader.screens.length).append("]")
             .append(reader.screens[
              reader.currentIndex].getTitle()).toString();
            // (screenWidth << 1) / 4 is half the screen width rounded down: for 240 it gives 120,
            // so labelY is 100.
            labelY = (SceneCanvas
             .getMidlet(reader).screenWidth << 1) / 4 - 20;
            // On the first of two screens, firstX is 0, width is half the screen and rightText
            // names screen 2; for screenWidth 240, fourthX is 121.
            if (reader.currentIndex == 0) {
                firstX = 0;
                width = (SceneCanvas
                 .getMidlet(reader).screenWidth << 1) / 4;
				secondX = -1;
                thirdX = -1;
                fourthX = width + 1;
                leftLabelX = 0;
                rightLabelX = labelY;
                leftText = "";
                rightText = new StringBuffer()
                 .append("[").append(reader.currentIndex + 2).append("/")
                 .append(reader.screens.length).append("]")
                 .append(reader.screens[
                  reader.currentIndex + 1].getTitle()).toString();
            } else {
                firstX = (SceneCanvas.getMidlet(reader).screenWidth << 1) / 4;
                width = SceneCanvas.getMidlet(reader).screenWidth;
                secondX = 0;
                thirdX = firstX -1;
                fourthX = -1;
                leftLabelX = labelY;
				rightLabelX = 0;
                // Here currentIndex is 1, so the label reads [1/2] with the first screen's title.
                leftText = new StringBuffer()
                 .append("[").append(reader.currentIndex)
                 .append("/").append(reader.screens.length).append("]")
                 .append(reader.screens[
                  reader.currentIndex -1].getTitle()).toString();
                rightText = "";
            }
            break;
            default:
            // There are more than 2 screens.
            if (reader.currentIndex == 0) {
                // We are on the first screen.
                firstX = 0;
                // On the first screen both side labels name later screens; for screenWidth 240:
                // width 120, secondX 121, thirdX 180, fourthX 181, leftText screen 2, rightText
                // screen 3.
                width = (SceneCanvas.getMidlet(reader).screenWidth << 1) / 4;
                secondX = width+1;
                thirdX = SceneCanvas.getMidlet(reader).screenWidth*3/4;
                fourthX = thirdX+1;
                leftText = new StringBuffer()
                 .append("[").append(reader.currentIndex + 1 + 1)
				 .append("/").append(reader.screens.length).append("]")
                 .append(reader.screens[
				  reader.currentIndex + 1].getTitle()).toString();
                rightText = new StringBuffer()
                 .append("[").append(reader.currentIndex + 1 + 2)
				 .append("/").append(reader.screens.length).append("]")
                 .append(reader.screens[
				  reader.currentIndex + 1 + 1].getTitle()).toString();
            } else if (reader.currentIndex == reader.screens.length - 1) {
                // We are on the last screen.
                firstX = (SceneCanvas.getMidlet(reader).screenWidth << 1) / 4;
				width = SceneCanvas.getMidlet(reader).screenWidth;
                secondX = 0;
                thirdX = SceneCanvas.getMidlet(reader).screenWidth / 4;
                fourthX = thirdX+1;
                // Example with 5 screens and currentIndex 4: leftText reads [3/5] with the title
                // of screens[2], and rightText reads [4/5] with the title of screens[3].
                leftText = new StringBuffer()
                 .append("[").append(reader.currentIndex - 1).append("/")
                 .append(reader.screens.length).append("]")
                 .append(reader.screens[
				  reader.currentIndex - 2].getTitle()).toString();
                rightText = new StringBuffer()
                 .append("[").append(reader.currentIndex).append("/")
                 .append(reader.screens.length).append("]")
                 .append(reader.screens[
				  reader.currentIndex - 1].getTitle()).toString();
            } else {
                // We are on a screen between the first and last.
                firstX = SceneCanvas.getMidlet(reader).screenWidth / 4;
                // Between the ends, firstX is a quarter of the width and width is three quarters:
                // for 240, firstX 60, width 180, thirdX 59, fourthX 181.
                width = SceneCanvas.getMidlet(reader).screenWidth -
                 (SceneCanvas.getMidlet(reader).screenWidth / 4);
                secondX = 0;
                thirdX = firstX -1;
                fourthX = width +1;
                leftText = new StringBuffer()
                 .append("[").append(reader.currentIndex - 1 +1).append("/")
                 .append(reader.screens.length).append("]")
                 .append(reader.screens[
				  reader.currentIndex - 1].getTitle()).toString();
                rightText = new StringBuffer()
                 .append("[").append(reader.currentIndex + 1 + 1).append("/")
                 .append(reader.screens.length).append("]")
                 .append(reader.screens[
				  reader.currentIndex + 1].getTitle()).toString();
            }
            centerText = new StringBuffer()
             .append("[").append(reader.currentIndex + 1)
			 .append("/").append(reader.screens.length).append("]")
             .append(reader.screens[
			  reader.currentIndex].getTitle()).toString();
            // In this case all labels share these positions: for screenWidth 240, labelY is 98 and
            // both leftLabelX and rightLabelX are 38.
            labelY = (SceneCanvas.getMidlet(reader).screenWidth << 1) / 4 - 22;
            leftLabelX = SceneCanvas.getMidlet(reader).screenWidth / 4 - 22;
            rightLabelX = leftLabelX;
            break;
        }
    }

}
