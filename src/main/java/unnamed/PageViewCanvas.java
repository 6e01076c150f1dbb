/*
 * Full-screen viewer that shows one picture at a time from a Vector, centred over a background
 * fill and shifted sideways by a horizontal offset. Menu commands become key codes passed to
 * keyReleased, so keys and menu share one path. UP and DOWN step the index, adding or removing
 * dialogCommands 12 and 13 at the first or last picture. FIRE opens a DownloadTask2 screen for the
 * entry at the same index in urls.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageViewCanvas extends Canvas implements CommandListener {
   
   private Vector urls;
   private Vector images;
   private int index;
   private int offsetX = 0;

    private WinduMIDlet midlet;
    private Command saveCommand = new Command("保存",Command.OK,12);
    private byte kind;

    /**
     * Command 0 is always added, the save command only when images is non-null, and command 12
     * only when there are at least two images; command 13 is left off because the index starts at
     * 0.
     */
    public PageViewCanvas(WinduMIDlet m, Vector u, Vector i,byte k) {
        kind=k;
        midlet=m;
        urls = u;
        images = i;
        this.index = 0;
        addCommand(UiResources.dialogCommands[0]);
        if(images!=null) {
            addCommand(saveCommand);
            if(images.size()>1) {
                addCommand(UiResources.dialogCommands[12]);
            }
        }
        setCommandListener(this);
    }

    protected final void paint(Graphics g) {
        g.setColor(midlet.bgColor);
        g.fillRect(0,0,getWidth(),getHeight());
        if(images!=null){
            // index stays within images because the UP and DOWN handlers clamp it. Elements are
            // what ImageItem.getContent gives: an Image, or a GifDecoder shown by its first frame.
            Object content = images.elementAt(this.index);
            Image image = content instanceof GifDecoder ? ((GifDecoder)content).getFrame(0) : (Image)content;
            g.drawImage(image, offsetX+(getWidth()/2), (getHeight()/2), Graphics.VCENTER | Graphics.HCENTER);
        }else{
            g.setColor(0xFFFFFF);
            g.drawString("当前页面没有图片。", getWidth()/2,getHeight()/2, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * Save, 12 and 13 send the key code of FIRE, DOWN and UP, which keyReleased maps back through
     * getGameAction.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == UiResources.dialogCommands[0]) {
            midlet.canvas.dismiss();
        }else if(c == saveCommand) {
            keyReleased(getKeyCode(FIRE));
        }else if(c == UiResources.dialogCommands[12]){
            keyReleased(getKeyCode(DOWN));
        }else if(c == UiResources.dialogCommands[13]){   
            keyReleased(getKeyCode(UP));
        }
    }

    public final synchronized void keyPressed(int key) {}

    public final synchronized void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
            // Example: at index 1, command 12 is added back and the index drops to 0, where
            // command 13 is removed. At index 0 the index briefly becomes -1 and is clamped back
            // to 0.
            case UP:
                if(index>=1){
                    addCommand(UiResources.dialogCommands[12]);
                }
                index--;
                if(index<=0){
                    removeCommand(UiResources.dialogCommands[13]);
                    index = 0;
                }
                break;
            case LEFT:
                // The offset has no limit and is kept when the picture changes.
                offsetX -=10;
                break;
            case RIGHT:
                offsetX+=10;
                break;
            case FIRE:
                if(urls==null){
                    break;
                }
                // Only the text from the first "http" onward, if any, is used as the URL. The file name is
                // whatever follows the last '/'.
                String aa = (String) urls.elementAt(index);
                int www = aa.indexOf("http");
                String url = www < 0 ? aa : aa.substring(www);
                String filename = url.substring(url.lastIndexOf('/') + 1);
                DownloadTask2 uf = new DownloadTask2(midlet,30,filename,url,kind);
                midlet.setScreen(uf);
                break;
            case GAME_A:
                break;
            case GAME_B:
                break;
            case GAME_C:
                break;
            case GAME_D:
                break;
            // Example with three pictures: index 1 becomes 2, the last, so command 12 is removed
            // and command 13 added. With one picture the index is clamped back to 0 and command 13
            // is never added.
            case DOWN:
                if(images!=null){
                    index++;
                    if(index>=images.size()-1){
                        removeCommand(UiResources.dialogCommands[12]);
                        index = images.size()-1;
                    }
                    if(index>=1){
                        addCommand(UiResources.dialogCommands[13]);
                    }
                }
                // DOWN falls through to here, which only breaks.
                default:
                    break;
        }
        repaint();
        // serviceRepaints makes the new frame draw before the handler returns.
        serviceRepaints();
    }
}
