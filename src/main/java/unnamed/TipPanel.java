/*
 * Holds the images, colours and size limits for drawing tips, all set up in the constructor.
 * Colours start as constants and are replaced by palette-mapped values in loadStyle. loadStyle
 * also reads border and font settings and sets shared colours on the MIDlet and in UiResources.
 * release drops the count taken by the constructor and clears the shared page cursor once it
 * reaches zero.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class TipPanel {
    int refCount;

    protected Image tipImage;

    protected Image faceImage;

    protected Image arrowImage;

    protected Image arrowSmall;

    protected int borderWidth;

    protected int borderSpacing;

    protected int fontSize;

    protected int dimColor;

    protected int darkColor;

    protected int midColor;

    protected int accentColor;

    protected int iconSize;

    protected int iconGap;

    protected int maxWidth;

    protected int maxHeight;

    protected int spacingX;

    protected int spacingY;

    protected int padding;

    protected boolean visible;

    public TipPanel() {
        refCount = 0;
        dimColor = 8355711;
        darkColor = 564433;
        midColor = 6412026;
        accentColor = 1553893;
        iconSize = 6;
        iconGap = 2;
        visible = false;
        ++refCount;
        // A failed load skips the rest of this block and leaves the images not yet loaded null.
        try {
            tipImage = Image.createImage("/bypic/tippic.png");
            arrowImage = Image.createImage("/bypic/arrow.png");
            arrowSmall = Image.createImage("/bypic/arr.png");
        } catch (Exception anyException) {
        }

        if (faceImage == null) {
            try {
                faceImage = Image.createImage("/bypic/face.png");
            } catch (Exception exception) {
            }
        }
        loadStyle();
        // Screens with pointer events get a larger icon and a wider gap.
        if (((Canvas) WinduMIDlet.instance.screenManager).hasPointerEvents()) {
            iconSize = 10;
            iconGap = 13;
        } else {
            iconSize = 6;
            iconGap = 2;
        }
        maxWidth = PageParser.viewWidth - iconSize - 2;
        // E.g. screenWidth 240 with iconSize 6 gives 240-6-6-3 = 225.
        maxHeight = WinduMIDlet.instance.screenWidth - 6 - iconSize - 3;
    }

    public final void loadStyle() {
        String format = WinduMIDlet.instance.readSettingsText();
        borderWidth = WinduMIDlet.instance.getIntField(format, "bsb");
        borderSpacing = WinduMIDlet.instance.getIntField(format, "bsbs");
        fontSize = WinduMIDlet.instance.getIntField(format, "bfs");
        WinduMIDlet.instance.bgColor = WinduMIDlet.instance.getIntField(format, "bbg");
        UiResources.whiteColor = WinduMIDlet.colorPalette.mapColor(0xFFFFFF);
        dimColor = WinduMIDlet.colorPalette.mapColor(8355711);
        darkColor = WinduMIDlet.colorPalette.mapColor(564433);
        midColor = WinduMIDlet.colorPalette.mapColor(6412026);
        accentColor = WinduMIDlet.colorPalette.mapColor(1553893);
    }

    public final void release() {
        // The constructor leaves the count at 1, so the first release drops it to 0 and clears
        // pageCursor.
        --refCount;
        if (refCount <= 0) {
            WinduMIDlet.instance.pageCursor = null;
            return;
        }
    }
}
