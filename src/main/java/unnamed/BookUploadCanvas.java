/*
 * Shows a centered panel for uploading a book, with name, author, introduction, an
 * upload-agreement checkbox and upload/cancel buttons. Key events move focus among the six widgets
 * or go to the focused one, and the soft keys, the '*' key or the buttons lead to either submit or
 * hide. A background thread started by refresh repaints the canvas every 100 ms until hide clears
 * running. submit checks each field in order, builds a length-prefixed description string and
 * passes it with the cover bytes to the MIDlet's file store; parent is redrawn beneath the panel
 * and refreshed on close.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BookUploadCanvas extends Canvas implements ComponentListener, CommandHandler, Runnable {
	/**
	 * Receives refresh when the panel closes, and paints the screen behind the panel when not
	 * null.
	 */
	private CommandHandler parent;
	/**
	 * Reused across paints so paintItems does not allocate a wrapper each frame.
	 */
	private TranslatedGraphics painter;
	private String title;
	private Font titleFont;
	private Font itemFont;
	
	private int width;
	private int height;
	
	private ScaledImage background;
	
	private int focusIndex = 0;
	private int scrollOffset = 0;
	private int itemCount = 0;
	/**
	 * Index order is fixed and the casts below depend on it: 0 name, 1 author, 2 introduction, 3
	 * agreement checkbox, 4 upload button, 5 cancel button.
	 */
	private Widget[] items = new Widget[6];
	/**
	 * Holds each widget's x and y relative to the panel's top-left corner.
	 */
	private int[][] itemBounds = new int[6][2];
	
	private String bookId;
	private String bookName = null;
	private String authorName = null;
	private String introText = null;
	private byte[] coverImage = null;
	
	// 252645135 marks that no key press is pending
	private int lastKey = 252645135;
	private int offsetX;
	private int offsetY;
	private boolean running = false;
	private Thread thread = null;
	/**
	 * When true, the next paint first redraws the background behind the panel.
	 */
	private boolean needsRepaint = true;
	
	public BookUploadCanvas(CommandHandler parent, String title, String name, String author, String id, byte[] cover, int flags) {
		WinduMIDlet.instance.screenManager.prepare();
		this.titleFont = UiResources.fontTable[WinduMIDlet.instance.config.fontSize + 1];
		this.itemFont = UiResources.fontTable[WinduMIDlet.instance.config.fontSize];
		this.parent = parent;
		this.title = title;
		this.bookName = name;
		this.authorName = author;
		this.bookId = id;
		this.coverImage = cover;
		
		this.items[0] = new InputField("书名", 10066329, 0xFFFFFF, 0x38445D, this.itemFont, 160, 20);
		if(this.bookName != null && this.bookName.length() > 0) {
			InputField nameItem;
			(nameItem = (InputField)this.items[0]).setText(this.bookName);
			this.focusIndex = 1;
		}
		
		this.items[1] = new InputField("作者", 10066329, 0xFFFFFF, 0x38445D, this.itemFont, 160, 20);
		if(this.authorName != null && this.authorName.length() > 0) {
			InputField authorItem;
			(authorItem = (InputField)this.items[1]).setText(this.authorName);
			this.focusIndex = 2;
		}
		
		this.items[2] = new TextInputItem("简介", 10066329, 0xFFFFFF, 0x38445D, this.itemFont, 160, 80);
		this.items[3] = new ToggleItem("上传协议(*键查看)", 10066329, 10066329, this.itemFont, 20);
		ToggleItem agreementItem;
		(agreementItem = (ToggleItem)this.items[3]).marked = true;
		this.items[4] = new OptionItem("上传", 0xFFFFFF, this.itemFont, 52);
		this.items[5] = new OptionItem("取消", 0xFFFFFF, this.itemFont, 52);
		
		// Every widget reports its actions back to this canvas through onComponentAction.
		for(int index = 0; index < this.items.length; index++)
			this.items[index].attach(this);
		
		this.items[this.focusIndex].setScrollable(true);
		this.scrollOffset = 0;
		// Only five of the six items count for downward navigation, so moving down stops at the
		// upload button and the cancel button is reached with right.
		this.itemCount = 5;
		
		this.width = 200;
		// On screens wider than 240 the panel takes five sixths of the width, for example 320
		// gives 1600 / 6 = 266.
		if(WinduMIDlet.instance.screenWidth > 240) {
			this.width = WinduMIDlet.instance.screenWidth * 5 / 6;
		}
		
		// Panel height is the top margin, title, gaps and each row's height added together, and
		// the bottom button row is placed from this value.
		this.height = 8 + this.titleFont.getHeight() + 6 + 12 + this.items[0].getHeight2() + 6 + this.items[1].getHeight2() + 6 + this.items[2].getHeight2() + 6 + this.items[3].getHeight2() + 12 + this.items[3].getHeight2() + 12;
		this.background = WinduMIDlet.instance.resourceCache.loadImage("/bypic/jfgx.png", 0, 0, null);
		int y = this.calculateFirstItemY();
		
		// book name item bounds
		this.itemBounds[0][0] = (this.width - this.items[0].getWidth2()) / 2;
		this.itemBounds[0][1] = y + 12;
		
		// author name item bounds
		this.itemBounds[1][0] = (this.width - this.items[1].getWidth2()) / 2;
		this.itemBounds[1][1] = this.itemBounds[0][1] + this.items[0].getHeight2() + 6;
		
		// book description item bounds
		this.itemBounds[2][0] = (this.width - this.items[2].getWidth2()) / 2;
		this.itemBounds[2][1] = this.itemBounds[1][1] + this.items[1].getHeight2() + 6;
		
		// upload agreement item bounds
		this.itemBounds[3][0] = (this.width - this.items[3].getWidth2()) / 2;
		this.itemBounds[3][1] = this.itemBounds[2][1] + this.items[2].getHeight2() + 6;
		
		// upload button item bounds
		this.itemBounds[4][0] = (this.width - 2 * this.items[4].getWidth2()) / 3;
		this.itemBounds[4][1] = this.height - this.items[4].getHeight2() - 12;
		
		// cancel button item bounds
		this.itemBounds[5][0] = (2 * this.width - this.items[5].getWidth2()) / 3;
		this.itemBounds[5][1] = this.itemBounds[4][1];
	}

	public final void keyPressed(int keyCode) {
		// Remembers the pressed key so keyReleased acts only on the matching release.
		this.lastKey = keyCode;
		this.items[this.focusIndex].consumesKey(keyCode);
	}
	
	public final void keyReleased(int keyCode) {
		if(this.lastKey != keyCode) {
			return;
		}
		
		this.lastKey = 252645135;
		// Key code 42 is the '*' key and opens the agreement text in a dialog.
		if(keyCode == 42) {
			OptionDialog termsDialog;
			(termsDialog = new OptionDialog(this, "上传协议", "1、云书推出的个人书库备份服务，它提供个人电子书的备份保存、访问等功能。这是仅供个人访问的网络书库，不管在任何地方，只要你带着手机，就可以访问个人书库里的电子书。\n2、个人书库上传单个文件最大限制为10M。\n3、书友上传电子书到个人书库，可以从“个人空间”--“我上传的电子书”中浏览访问。\n4、尊重网络道德，严禁上传危害国家安全、破坏民族团结、破坏国家宗教政策、破坏社会稳定、侮辱、诽谤、教唆、虚假、淫秽等内容的作品。\n5、对于不符合《互联网管理条例》的个人上传电子书云书会对文件进行删除，并将相关信息备份交由公安部门。\n6、本网站不承担因上传作品而引发的任何侵权责任。本网站不为上传人支付任何报酬，也不从中收取任何费用。\n7、本站保留最终解释权。", "确定", null, 200, 200)).refresh();
		} else if((keyCode == WinduMIDlet.instance.frameWidth && WinduMIDlet.instance.commandBar.swapSoftKeys) || (keyCode == WinduMIDlet.instance.frameHeight && !WinduMIDlet.instance.commandBar.swapSoftKeys)) {
			this.submit();
		} else if((keyCode == WinduMIDlet.instance.frameWidth && !WinduMIDlet.instance.commandBar.swapSoftKeys) || (keyCode == WinduMIDlet.instance.frameHeight && WinduMIDlet.instance.commandBar.swapSoftKeys)) {
			this.hide();
		} else if(!this.items[this.focusIndex].handleKey(keyCode)) {
			switch(((Canvas)WinduMIDlet.instance.screenManager).getGameAction(keyCode)) {
			// Up: from cancel (5) the extra decrement skips the upload button and lands on the
			// checkbox (3), then focus keeps moving up past any widget that refuses focus,
			// stopping at index 0.
			case 1:
				this.items[this.focusIndex].setScrollable(false);
				if(this.focusIndex == 5) {
					--this.focusIndex;
				}
				
				--this.focusIndex;
				if(this.focusIndex < 0) {
					this.focusIndex = 0;
				}
				
				while(!this.items[this.focusIndex].setScrollable(true) && this.focusIndex > 0) {
					--this.focusIndex;
				}
				break;
			// Left only moves from cancel to upload.
			case 2:
				if(this.focusIndex == 5) {
					this.items[this.focusIndex].setScrollable(false);
					--this.focusIndex;
					this.items[this.focusIndex].setScrollable(true);
				}
				break;
			// Right only moves from upload to cancel.
			case 5:
				if(this.focusIndex == 4) {
					this.items[this.focusIndex].setScrollable(false);
					++this.focusIndex;
					this.items[this.focusIndex].setScrollable(true);
				}
				break;
			// Down clamps focus to itemCount - 1 and then steps forward past widgets that refuse
			// focus.
			case 6:
				this.items[this.focusIndex].setScrollable(false);
				++this.focusIndex;
				if(this.focusIndex > this.itemCount - 1) {
					this.focusIndex = this.itemCount - 1;
				}
				
				while(!this.items[this.focusIndex].setScrollable(true) && this.focusIndex < this.itemCount) {
					++this.focusIndex;
				}
				break;
			}
		}
	}
	
	/**
	 * Each widget is painted after translating the wrapper by its stored bounds, with the given
	 * alpha and icon flag passed through.
	 */
	private void paintItems(TranslatedGraphics g, int alpha, boolean paintIcons) {
		if(this.painter == null) {
			this.painter = new TranslatedGraphics(g);
		} else {
			this.painter.copyFrom(g);
		}
		
		this.painter.translate(this.itemBounds[0][0], this.itemBounds[0][1]);
		this.items[0].paint(this.painter, alpha, paintIcons);
		this.painter.translate(this.itemBounds[1][0], this.itemBounds[1][1]);
		this.items[1].paint(this.painter, alpha, paintIcons);
		this.painter.translate(this.itemBounds[2][0], this.itemBounds[2][1]);
		this.items[2].paint(this.painter, alpha, paintIcons);
		this.painter.translate(this.itemBounds[3][0], this.itemBounds[3][1]);
		this.items[3].paint(this.painter, alpha, paintIcons);
		this.painter.translate(this.itemBounds[4][0], this.itemBounds[4][1]);
		this.items[4].paint(this.painter, alpha, paintIcons);
		this.painter.translate(this.itemBounds[5][0], this.itemBounds[5][1]);
		this.items[5].paint(this.painter, alpha, paintIcons);
	}
	
	public final void setState(byte flag) {
	}
	
	public final void setCallback(OptionNode p) {
	}
	
	public final void addCommand2(Command command, byte b) {
		// An OK-type command (type 4) brings this canvas back on screen.
		if(command.getCommandType() == 4){
			this.refresh();
		}
	}
	
	/**
	 * Marks the background for repaint, then draws the command bar and the frame behind the panel.
	 */
	public final void draw(TranslatedGraphics g) {
		this.needsRepaint = true;
		WinduMIDlet.instance.commandBar.draw(g);
		this.paintFrame(new TranslatedGraphics(g));
	}
	
	/**
	 * With a parent, the parent draws itself as the backdrop; otherwise the whole canvas is filled
	 * with a dark color.
	 */
	private void paintFrame(TranslatedGraphics g) {
		this.needsRepaint = false;
		if(this.parent != null) {
			this.parent.draw(g);
			return;
		}
		
		g.setColor(0x272727);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
	}
	
	private int calculateFirstItemY() {
		return 8 + this.titleFont.getHeight() + 6;
	}
	
	/**
	 * Each failing check shows one prompt dialog and returns, so only the first missing field is
	 * reported and nothing is uploaded.
	 */
	private void submit() {
		this.hide();
		InputField nameItem = (InputField)this.items[0];
		this.bookName = nameItem.text;
		if(this.bookName == null || this.bookName.length() <= 0) {
			OptionDialog nameDialog;
			(nameDialog = new OptionDialog(this, "提示", "书名不能为空。", "确定", null, 200, 200)).refresh();
			return;
		}
		
		InputField authorItem = (InputField)this.items[1];
		this.authorName = authorItem.text;
		if(this.authorName == null || this.authorName.length() <= 0) {
			OptionDialog authorDialog;
			(authorDialog = new OptionDialog(this, "提示", "作者不能为空。", "确定", null, 200, 200)).refresh();
			return;
		}
		
		TextInputItem introItem = (TextInputItem)this.items[2];
		this.introText = introItem.text;
		if(this.introText == null || this.introText.length() <= 0) {
			OptionDialog introDialog;
			(introDialog = new OptionDialog(this, "提示", "简介不能为空。", "确定", null, 200, 200)).refresh();
			return;
		}
		
		ToggleItem agreementItem = (ToggleItem)this.items[3];
		if(!agreementItem.marked) {
			OptionDialog agreementDialog;
			(agreementDialog = new OptionDialog(this, "提示", "没有同意上传协议，不能上传书籍。", "确定", null, 200, 200)).refresh();
			return;
		}
		
		// Each field is written as a tag, its character length in parentheses and the text, for
		// example a name "abc" becomes BN(3)abc.
		String uploadInfo = "BN(" + this.bookName.length() + ")" + this.bookName + "AN(" + this.authorName.length() + ")" + this.authorName + "BC(" + this.introText.length() + ")" + this.introText;
		if(this.coverImage != null && this.coverImage.length > 0) {
			// When a cover exists, the tag gives the type string "jpg" with its length 3, followed
			// by the cover's byte count in parentheses.
			uploadInfo = uploadInfo + "AT1(" + 3 + ")" + "jpg" + "(" + this.coverImage.length + ")";
		}
		
		WinduMIDlet.instance.fileStore.upload(this.bookId, uploadInfo, "http://books.example/uploadbook.j?byid=", this.coverImage);
		// Drops this canvas's reference to the cover bytes, so a later submit sends no cover part.
		this.coverImage = null;
	}
	
	public final void onComponentAction(Widget item) {
		if(item.equals(this.items[4])) {
			OptionItem uploadButton = (OptionItem)this.items[4];
			// Buttons act only when their state equals 3; other states are ignored.
			if(uploadButton.state == 3) {
				this.submit();
			}
		} else if(item.equals(this.items[5])) {
			OptionItem cancelButton = (OptionItem)this.items[5];
			if(cancelButton.state == 3) {
				this.hide();
			}
		}
	}
	
	protected final void paint(Graphics g) {
		TranslatedGraphics wrappedGraphics = new TranslatedGraphics(g);
		if(this.needsRepaint) {
			this.paintFrame(wrappedGraphics);
		}
		
		// Centers the panel on the canvas: the first value is the horizontal shift and the second
		// the vertical one, for example a 240-wide screen and a 200-wide panel give 20.
		this.offsetY = (this.getWidth() - this.width) / 2;
		this.offsetX = (this.getHeight() - this.height) / 2;
		wrappedGraphics.translate(this.offsetY, this.offsetX);
		wrappedGraphics.setColor(267836);
		wrappedGraphics.fillRoundRect(0, 0, this.width, this.height, 20, 20);
		wrappedGraphics.setColor(10066329);
		wrappedGraphics.drawRoundRect(0, 0, this.width, this.height, 20, 20);
		wrappedGraphics.drawRoundRect(1, 1, this.width - 2, this.height - 2, 16, 16);
		
		// title
		if(this.title != null) {
			wrappedGraphics.setColor(16763904);
			wrappedGraphics.setFont(this.titleFont);
			wrappedGraphics.drawString(this.title, this.width / 2, 8, 17);
			// The image is drawn centered just below the title, at the same y that
			// calculateFirstItemY returns.
			wrappedGraphics.drawImage(this.background.image, this.width / 2, 8 + this.titleFont.getHeight() + 6, 17);
		}
		
		this.paintItems(wrappedGraphics, 100, true);
		wrappedGraphics.translate(0, 0);
	}
	
	public final void run() {
		// Loops until hide clears running, so the thread ends on its own after the panel closes.
		while(this.running) {
			try {
				Thread.sleep(100L);
			} catch(Exception ex){}
			
			this.repaint();
			this.serviceRepaints();
		}
	}
	
	public final void refresh() {
		this.needsRepaint = true;
		this.running = true;
		this.setFullScreenMode(true);
		WinduMIDlet.instance.showDisplayable(this);
		// A new thread starts only when none is alive, so repeated refresh calls do not stack
		// repaint loops.
		if(this.thread == null || !this.thread.isAlive()) {
			this.thread = new Thread(this);
			this.thread.start();
		}
	}
	
	protected final void showNotify() {
		// Becoming visible again forces the background behind the panel to be redrawn.
		this.needsRepaint = true;
	}
	
	private void hide() {
		this.running = false;
		// Stops the repaint loop and hands the display back to the parent when there is one.
		if(this.parent != null) {
			this.parent.refresh();
		}
	}
}
