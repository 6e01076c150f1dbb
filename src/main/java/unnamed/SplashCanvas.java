/*
 * Shows a full-screen logo with a loading bar. A background thread wakes every 100 ms and advances
 * the shown progress by progressStep while it trails the midlet's loadProgress. Once progress
 * reaches 121, the thread calls checkStartup on every later tick until running is set false.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable
{
	private WinduMIDlet midlet;

	private Image logo = null;
	private Image loadingBar;
	
	private int logoX;
	private int logoY;
	private int progress = 0;
	
	private int width;
	private int height;
	
	public int progressStep = 3;
	public boolean running = true;
	
	public SplashCanvas(WinduMIDlet _midlet)
	{
		midlet = _midlet;
		width = getWidth();
		height = getHeight();
		
		setFullScreenMode(true);
		
		// 尝试加载图像
		try
		{
			logo = Image.createImage("/bypic/logo.png");
			loadingBar = Image.createImage("/bypic/loadingBar.png");
		} 
		catch (Exception e)
		{
		}
		
		// Anchor 36 is BOTTOM|LEFT. These values put the logo's bottom-left corner so that the
		// image is centred on screen.
		logoY = height / 2 + logo.getHeight() / 2;
		logoX = width / 2 - logo.getWidth() / 2;
		new Thread(this).start();
	}
	
	protected final void paint(Graphics g)
	{
		// 绘制背景
		g.setColor(0x977242);
		g.fillRect(0, 0, getWidth(), getHeight());
		// 绘制logo
		g.setColor(0x1B49AB);
		g.setColor(0x42A421);
		g.drawImage(logo, logoX, logoY, 36);
		// 绘制进度条
		for(int i = 0; i < progress; i += 5)
		{
			g.drawImage(loadingBar, logoX + 55 + i, logoY - 107, 36);
		}
	}

	protected final void keyPressed(int keyCode)
	{
	}

	public final void run()
	{
		synchronized (this)
		{
			while (running)
			{
				try
				{
					Thread.sleep(100L);
				} catch (Exception e)
				{
				}
				if (progress < midlet.loadProgress)
				{
					progress += progressStep;
				}
				else
				{
					if (progress >= 121) 
					{
						midlet.checkStartup();
					}
				}
				repaint();
				serviceRepaints();
			}
		}
	}
}
