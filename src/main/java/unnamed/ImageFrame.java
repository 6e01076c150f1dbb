/*
 * Holds an Image and its delay, both set by the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageFrame{

    public Image image;
    public int delay;
    
    public ImageFrame(Image img,int del){
        image=img;
        delay=del;
    }
}
