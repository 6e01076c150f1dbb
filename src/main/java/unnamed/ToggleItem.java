/*
 * Draws a labelled check-mark item and turns FIRE key presses into state changes reported to one
 * attached listener. A three-frame horizontal image supplies the unfocused box, the focused box
 * and the mark overlay. setScrollable sets focus; while focused, consumesKey moves the state to 2
 * and handleKey moves it to 3, and entering 3 flips marked. Every real state change calls
 * listener.onComponentAction, so attach must run before focus changes or keys arrive.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToggleItem implements Widget
{
	private ComponentListener listener;
    private int width;
    private int height;
    private int normalColor;
    private int selectedColor;
    private Font font;
    private String label;
    private boolean selected = false;
    private int state;
    public boolean marked = false;
    private ScaledImage markImage;
    
    private boolean dirty = true;

    public ToggleItem(String s, int i, int j, Font font1, int k)
    {
        state = 0;
        label = s;
        normalColor = i;
        selectedColor = j;
        font = font1;
        state = 0;
        markImage = WinduMIDlet.instance.resourceCache.loadImage("/bypic/item/biaoji.png", 0, 0, null);
        // The mark image holds three equal frames side by side, so one frame is a third of its
        // width; 5 pixels separate the frame from the label.
        width = font1.stringWidth(s) + markImage.image.getWidth()/3 + 5;
        int kk = font1.getHeight() + 2;
        // The height is at least 20 pixels: a 16-pixel font gives 18, which is raised to 20, while
        // a 22-pixel font gives 24.
        height = 20 <= kk ? kk : 20;
    }

    public final boolean setScrollable(boolean flag)
    {
    	if(flag)
        	setState(1);
    	else
    		setState(0);  
    	// setState has already notified the listener by this point, so the listener still sees the
    	// previous selected value.
    	dirty = true;
    	selected = flag;
        return true;
    }

    // State 3 toggles the mark.
    private void setState(int newState)
    {
        // Setting the same state again does nothing, so handleKey flips the mark only when another
        // state came first, such as 2 from consumesKey.
        if (state != newState) {
        	if(newState == 3){
        		marked = !marked;
        		dirty = true;
        	}
            state = newState;
            listener.onComponentAction(this);
        }
    }
    
    public final int getHeight2()
    {
    	return height;
    }

    public final int getWidth2()
    {
        return width;
    }

    public final boolean consumesKey(int i)
    {
        int j = ((Canvas)WinduMIDlet.instance.screenManager).getGameAction(i);
        if(selected && j == Canvas.FIRE){
        	setState(2);
        	return true;
        }
        return false;
    }

    public final boolean handleKey(int i)
    {
        int j = ((Canvas)WinduMIDlet.instance.screenManager).getGameAction(i);
        if(selected && j == Canvas.FIRE){
        	setState(3);
        	return true;
        }
        return false;
    }

    public final void paint(TranslatedGraphics translatedgraphics, int i, boolean flag)
    {   	
    	if (flag)
			dirty = true;

		if (dirty) {
	    	Image img = markImage.image;
	    	int imgWidth = img.getWidth()/3;
	    	int imgHeight = img.getHeight();
	    	translatedgraphics.setFont(font);
	        if(!selected){        	
	        	translatedgraphics.setColor(normalColor);
	        	// Draws frame 0 when unfocused and frame 1 when focused, centred vertically: a
	        	// height of 20 with a 14-pixel image gives y = 3.
	        	ImageUtil.drawRegion(img, translatedgraphics, 0,(height-imgHeight)/2, 0, 0, imgWidth, imgHeight);
	        }else{
	        	translatedgraphics.setColor(selectedColor);
	        	ImageUtil.drawRegion(img, translatedgraphics, 0,(height-imgHeight)/2, imgWidth, 0, imgWidth, imgHeight);       	
	        }

	        if(marked)
	        	ImageUtil.drawRegion(img, translatedgraphics, 0,(height-imgHeight)/2, imgWidth<<1, 0, imgWidth, imgHeight);
	        	        
	        translatedgraphics.drawString(label, imgWidth+5, (height-font.getHeight())/2, Graphics.TOP|Graphics.LEFT);

		}
    }
    
    public final void attach(ComponentListener componentlistener)
    {
    	this.listener = componentlistener;
    }
}
