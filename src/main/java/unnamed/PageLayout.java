/*
 * Works out how the screen width is split among preview windows and which titles label them, from
 * the reader's screen list and current screenIndex. The constructor fixes row sizes, loads an icon
 * and reads five window ids from the stored settings text, then calls layout. layout reads the
 * screen list afresh on each call and is public, so it can be rerun when the current screen
 * changes.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Image;

/** 
  * 用于多预览屏布局。 
  */ 
public final class PageLayout 
{ 
	public int itemIndex; 
 
	public int itemWidth; 
 
	public int leftIndex; 
 
	public int rightIndex; 
 
	public int leftMarker; 
 
	public int rightMarker; 
 
	public int centerMarker; 
 
	public int labelX; 
 
	public int maxIndex; 
 
	public int leftLabelX; 
 
	public int rightLabelX; 
 
	public int centerLabelX; 
 
	public int win1Id; 
 
	public int win2Id; 
 
	public int win3Id; 
 
	public int win4Id; 
 
	public int win5Id; 
 
	public String leftText; 
 
	public String rightText; 
 
	public String centerText; 
 
	public Image icon; 
 
	private final GameCanvas reader; 
 
	public PageLayout(GameCanvas reader)  
	{ 
		this.reader = reader; 
		leftText = ""; 
		rightText = ""; 
		centerText = ""; 
		itemIndex = 0; 
		// Row size is the configured font height plus 5; labelX sits one pixel past it.
		itemWidth 
				= UiResources.fontHeights[ (GameCanvas.getMidlet(reader)).config.fontIndex] + 5; 
		labelX = itemWidth + 1; 
		maxIndex = GameCanvas.getMidlet(reader).scrollOffset - 1; 
		icon = UiResources.getFlagImage(7); 
		// The settings text is read once, and each winN value is pulled from it by name.
		String settings = WinduMIDlet.instance.readSettingsText(); 
		win1Id = WinduMIDlet.instance.getIntField(settings, 
				"win1"); 
		win2Id = WinduMIDlet.instance.getIntField(settings, 
				"win2"); 
		win3Id = WinduMIDlet.instance.getIntField(settings, 
				"win3"); 
		win4Id = WinduMIDlet.instance.getIntField(settings, 
				"win4"); 
		win5Id = WinduMIDlet.instance.getIntField(settings, 
				"win5"); 
		layout(); 
	} 
	 
	public final void layout() 
	{ 
		// Expects at least one screen and screenIndex within range. Every case sets every
		// position, marker and text field, so nothing from an earlier call is left over.
		int winCount = reader.screens.length; 
		switch (winCount) 
		{ 
			// 如果只有一个窗口 
			case 1: 
				leftIndex = 0; 
				rightIndex = GameCanvas.getMidlet(reader).screenWidth; 
				leftMarker = -1; 
				rightMarker = -1; 
				centerMarker = -1; 
				leftLabelX = this.rightIndex - 20; 
				centerLabelX = rightLabelX = 0; 
				leftText = ""; 
				rightText = ""; 
				// Labels read "[k/n]" plus the title, with k the 1-based screen number, so
				// screenIndex 0 of 3 shows "[1/3]".
				centerText = "[" + (reader.screenIndex + 1) + "/" 
						+ reader.screens.length + "]" 
						+ reader.screens[reader.screenIndex].getTitle(); 
				break; 
 
			// 如果有两个预览窗口 
			case 2: 
				centerText = "[" + (reader.screenIndex + 1) + "/" 
						+ reader.screens.length + "]" 
						+ reader.screens[reader.screenIndex].getTitle(); 
				// (screenWidth << 1) / 4 is half the width; with screenWidth 240 this is 120, so
				// the label starts at 100.
				leftLabelX = 
						( (GameCanvas.getMidlet(reader).screenWidth << 1) / 4) - 20; 
				//如果是首个预览屏，没有上一页 
				if (reader.screenIndex == 0) 
				{ 
					// On the first of two screens, the current one takes [0,120] of a 240-wide
					// display, and centerMarker 121 starts the next screen's area, whose title
					// goes in rightText.
					leftIndex = 0; 
					rightIndex = (GameCanvas.getMidlet(reader).screenWidth << 1) / 
							4; 
					leftMarker = -1; 
					rightMarker = -1; 
					centerMarker = rightIndex + 1; 
					rightLabelX = 0; 
					centerLabelX = leftLabelX; 
					leftText = ""; 
					rightText = "[" + (reader.screenIndex + 2) +"/" +reader.screens.length + "]" + reader.screens[reader.screenIndex + 1].getTitle(); 
				}//如果是最后一个预览屏，没有下一页。 
				else 
				{ 
					// Here screenIndex is 1: the current screen takes [120,240], and markers 0 and
					// 119 bound the previous screen, whose title goes in leftText.
					leftIndex = (GameCanvas.getMidlet(reader).screenWidth << 1) / 4; 
					rightIndex = GameCanvas.getMidlet(reader).screenWidth; 
					leftMarker = 0; 
					rightMarker = leftIndex - 1; 
					centerMarker = -1; 
					rightLabelX = leftLabelX; 
					centerLabelX = 0; 
					leftText = "[" + reader.screenIndex+ "/" + reader.screens.length + "]" + reader.screens[reader.screenIndex-1].getTitle(); 
					rightText = ""; 
				} 
				break; 
 
				// 窗口为3个及以上 
			default: 
				//如果是第一个窗口 
				if (reader.screenIndex == 0) 
				{ 
					// On the first of three or more screens, with width 240, the current screen
					// takes [0,120], and markers 121, 180 and 181 bound the next two screens,
					// whose titles fill leftText and rightText.
					leftIndex = 0; 
					rightIndex = (GameCanvas.getMidlet(reader).screenWidth << 1) / 
							4; 
					leftMarker = rightIndex + 1; 
					rightMarker = GameCanvas.getMidlet(reader).screenWidth * 3 / 
							4; 
					centerMarker = rightMarker + 1; 
					leftText = "[" + (reader.screenIndex + 2) +"/" +reader.screens.length + "]" + reader.screens[reader.screenIndex + 1].getTitle(); 
					rightText = "[" + (reader.screenIndex + 3) +"/" +reader.screens.length + "]" + reader.screens[reader.screenIndex + 2].getTitle(); 
				} 
				//如果是最后一个窗口 
				else if (reader.screenIndex == reader.screens.length - 1) 
				{ 
					// On the last screen, the current one takes [120,240], and the two screens
					// before it fall at 0, 60 and 61, with the earlier one in leftText.
					leftIndex = (GameCanvas.getMidlet(reader).screenWidth << 1) / 
							4; 
					rightIndex = GameCanvas.getMidlet(reader).screenWidth; 
					leftMarker = 0; 
					rightMarker = GameCanvas.getMidlet(reader).screenWidth / 4; 
					centerMarker = rightMarker + 1; 
					leftText = "[" + (reader.screenIndex - 1) +"/" +reader.screens.length + "]" + reader.screens[reader.screenIndex - 2].getTitle(); 
					rightText = "[" + (reader.screenIndex ) +"/" +reader.screens.length + "]" + reader.screens[reader.screenIndex - 1].getTitle(); 
				} 
				else 
				{ 
					// On a middle screen, the current one takes [60,180], the previous one is
					// bounded by 0 and 59, and the next starts at 181.
					leftIndex = GameCanvas.getMidlet(reader).screenWidth / 4; 
					rightIndex = GameCanvas.getMidlet(reader).screenWidth - 
							GameCanvas.getMidlet(reader).screenWidth / 4; 
					leftMarker = 0; 
					rightMarker = leftIndex - 1; 
					centerMarker = rightIndex + 1; 
					leftText = "[" + (reader.screenIndex ) +"/" +reader.screens.length + "]" + reader.screens[reader.screenIndex - 1].getTitle(); 
					rightText = "[" + (reader.screenIndex +2 ) +"/" +reader.screens.length + "]" + reader.screens[reader.screenIndex + 1].getTitle(); 
				} 
				centerText = "[" + (reader.screenIndex + 1) + "/" 
						+ reader.screens.length + "]" 
						+ reader.screens[reader.screenIndex].getTitle(); 
				// With width 240, leftLabelX is 98 and the right and center labels both sit at 38.
				leftLabelX = 
						( (GameCanvas.getMidlet(reader).screenWidth << 1) / 4) - 22; 
				rightLabelX = GameCanvas.getMidlet(reader).screenWidth / 4 - 22; 
				centerLabelX = rightLabelX; 
		} 
	}  
}
