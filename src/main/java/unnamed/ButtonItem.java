/*
 * A form item drawn as a flat button sized to its label. The 5 key or a touch presses it, which
 * only changes its look, and releasing it schedules a TransferTask on the midlet's screen manager
 * carrying the bound UploadForm, index, position and action. Any other key starts a background
 * thread, guarded by the busy flag, that flashes a fixed alternate text over the label three times
 * before restoring it.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

/**
 * 通用的按钮Item
 * 可以实现通用的事件监听
 */
public final class ButtonItem extends CustomItem implements Runnable {

    /**
     * 绑定的form
     */
    private UploadForm listener;

    /**
     * 按钮索引
     */
    private int index;

    private int position;

    /**
     * 按钮文字
     */
    private String text = "";

    /**
     * label is what paint draws; text keeps the original so run can put it back after each flash.
     */
    private String label = "";

    private byte action;

    /**
     * Set before the flash thread starts, so further keys while it runs do not start another one.
     */
    private boolean busy = false;

    private int pressed;

    private WinduMIDlet midlet;

    private int height, width;

    /**
     * Width is charWidth times the label length and height is the configured font height plus 4.
     * Both are fixed here and returned by all four size methods, so the flashed text never resizes
     * the item.
     */
    public ButtonItem(WinduMIDlet midlet, UploadForm listener, int index, int position, String label, byte action) {
        super("");
        this.action = action;
        this.position = position;
        this.text = label;
        this.label = label;
        this.midlet = midlet;
        this.index = index;
        this.listener = listener;
        width = this.midlet.config.charWidth * label.length();
        height = UiResources.fontHeights[this.midlet.config.fontIndex] + 4;
        setPreferredSize(width, UiResources.fontHeights[this.midlet.config.fontIndex] + 4);
    }

    /**
     * Three cycles of one second on the alternate text and half a second on the original, about
     * 4.5 seconds in all; interrupted sleeps are ignored.
     */
    public void run() {
        busy = true;
        for (int i = 0; i < 3; ++i) {
            label = "5\u952E\u6D4F\u89C8";
            repaint();
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
            label = this.text;
            repaint();
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
        }
        busy = false;
    }

    protected int getMinContentHeight() {
        return height;
    }

    protected int getMinContentWidth() {
        return width;
    }

    protected int getPrefContentHeight(int width) {
        return height;
    }

    protected int getPrefContentWidth(int height) {
        return width;
    }

    /**
     * The box is 1 pixel narrower and 2 pixels shorter than the item. The raised look puts grey
     * lines on the bottom and right edges as a shadow, and the pressed look swaps the light and
     * grey colors and moves the right line in by one pixel.
     */
    protected void paint(Graphics graphics, int paramInt2, int paramInt3) {
        int _height = height - 2;
        int _width = width - 1;
        if (pressed == 0) {
            //有阴影
            graphics.setColor(0x5580ff);
            graphics.fillRect(0, 0, _width, _height);
            graphics.setColor(0xffddff);
            graphics.drawRect(0, 0, _width, _height);
            graphics.setColor(0x7f7f7f);
            graphics.drawLine(0, _height - 1, _width, _height - 1);
            graphics.drawLine(_width, 1, _width, _height - 1);
        } else {
            //无阴影
            graphics.setColor(0xeebb2b);
            graphics.fillRect(0, 0, _width, _height);
            graphics.setColor(0x7f7f7f);
            graphics.drawRect(0, 0, _width, _height);
            graphics.setColor(0xffddff);
            graphics.drawLine(0, _height - 1, _width, _height - 1);
            graphics.drawLine(_width - 1, 1, _width - 1, _height - 1);
        }
        graphics.setColor(0x000000);
        graphics.setFont(UiResources.fontTable[midlet.config.fontIndex]);
        // Anchor 17 is HCENTER|TOP, so the text is centered on the box and starts 1 pixel below
        // its top.
        graphics.drawString(label, _width / 2, 1, 17);
    }

    protected void keyPressed(int keyCode) {
        // 53 is the MIDP key code for the 5 key.
        if (keyCode == 53) {
            pressed = 1;
        } else {
            if (!busy) {
                busy = true;
                Thread thread = new Thread(this);
                thread.start();
            }
        }
        repaint();
    }

    protected void keyReleased(int keyCode) {
        if (keyCode == 53) {
            pressed = 0;
            repaint();
            // The action fires on release, as it does in pointerReleased.
            WinduMIDlet.instance.screenManager.schedule(new TransferTask(listener, index, position, action));
            return;
        }
        if (!busy) {
            busy = true;
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    protected void pointerPressed(int paramInt1, int paramInt2) {
        pressed = 1;
        repaint();
    }

    protected void pointerReleased(int paramInt1, int paramInt2) {
        pressed = 0;
        repaint();
        WinduMIDlet.instance.screenManager.schedule(new TransferTask(listener, index, position, action));
    }

}
