/*
 * Shows a downloaded captcha image with refresh, input, hint, confirm and cancel items in a menu
 * group, and hands the typed code to a parent listener. The constructor builds and lays out the
 * items, then starts the first download through TaskQueue. render is the download callback: it
 * swaps slot 0 for the decoded image or shows a warning. handleSelection acts on refresh, confirm
 * and cancel once an item reports state 3.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A custom screen for displaying a captcha image and gathering the
 * entered code from the user.
 */
public final class CaptchaScreen implements ItemInfo,
 ItemListener, MenuListener {

	// The menu group for the captcha screen.
	private MenuCanvas group;
	private MenuListener parent;
	/**
	 * Other methods rely on this slot order: 0 indicator or captcha image, 1 refresh, 2 input, 3
	 * hint, 4 confirm, 5 cancel. handleSelection casts by these indexes and render replaces slot
	 * 0.
	 */
	private ListItem[] items = new ListItem[6];
	private int focusIndex = 0;

	private Image captchaImage;
	private String captchaUrl;

	private DownloadTask loader;
	/**
	 * Initializes a new instance of the <code>CaptchaScreen</code>
	 * class.
	 * @param parent The listener that receives the entered code.
	 * @param url The address of the captcha image.
	 */
	public CaptchaScreen(MenuListener parent, String url) {
		this.parent = parent;
		this.captchaUrl = url;
		Font font = UiResources.fonts[
		 WinduMIDlet.instance.settings.themeIndex];

		items[0] = new LoadingIndicator(60, 22);

		items[1] = new MenuItem(
		 "刷新", "BNOK", font, 10053120, 16763904);
		items[2] = new TextInputField(
		 "验证码", 13882323,
		 0xFFFFFF, 1780796,
		 font, 160, 20, true);
		focusIndex = 2;
		items[3] = new TextLabel(
		 "请输入图中所示的字母或数字，不区分大小写",
		 font, 160);
		items[4] = new CommandButton("确定", 0xFFFFFF, font, 52, 0, "BNOK");
		items[5] = new CommandButton("取消", 0xFFFFFF, font, 52, 0, "BNCL");

		// Every filled slot reports to this screen, so item state changes arrive in
		// handleSelection.
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				items[i].setCallback(this);
			}
		}
		group = new MenuCanvas(this, "验证码");
		group.layoutItems(
		 new ListItem[]{items[0], items[1]},
		 0);
		group.layoutItems(new ListItem[]{
		 items[2]}, 0);
		group.layoutItems(new ListItem[]{
		 items[3]}, 0);
		group.layoutItems(
		 new ListItem[]{items[4], items[5]},
		 0);

		group.open(focusIndex, false);
		loadCaptcha(captchaUrl, 1, false);
	}


	public final byte getKind2() {
		return 0;
	}

	public final String getTitle2() {
		return "";
	}

	public final void onCommand(Command c, byte s) { }

	public final void onKey(byte s) { }

	public final boolean handlePaint(TranslatedGraphics t) {
		if(parent != null) return parent.handlePaint(t);
		return false;
	}

	public final void dismiss() {
		group.start();
	}


	public final void handleSelection(ListItem item) {
		if (item.equals(items[1])) {
			MenuItem refreshItem = ((MenuItem) items[1]);
			// Only state 3 triggers an action; other state changes of the same item reach this
			// method and are ignored.
			if (refreshItem.state == 3) {
				loadCaptcha(captchaUrl, 1, false);
				// Slot 0 is reset to a new loading indicator and written into the group, replacing
				// any shown image until render installs the next one.
				items[0]= new LoadingIndicator(60, 22);
				group.setItem(0, items[0]);
			}
		} else if (item.equals(items[4])) {
			CommandButton okButton = ((CommandButton) items[4]);
			if (okButton.state == 3) {
				String code = ((TextInputField) items[2]).text;
				// A null or empty code never reaches the parent; a prompt dialog is built and
				// dismiss is called on it, then the method returns.
				if (code == null || code.length() <= 0) {
					String[][] buttons = {
					 {"确定","BNOK"}};
					MessageDialog dialog = new MessageDialog(this,
					 "提示", "/bypic/prompt.png", "请输入验证码。", buttons, false);
					dialog.dismiss();
					return;
				}
				Command command = new Command(code, Command.OK, 0);
				parent.onCommand(command, (byte) -1);
			}
		} else if (item.equals(items[5])) {
			CommandButton cancelButton = ((CommandButton) items[5]);
			if (cancelButton.state == 3) {
				// Cancelling clears RecordStorage settings 3 and 4 and the cookie, then shows the current
				// screen again.
				RecordStorage.settings[3] = "0";
				RecordStorage.settings[4] = "0";		
				RecordStorage.currentUrl = null;
				WinduMIDlet.instance.commandBar.navigator.onKey(
				 WinduMIDlet.instance.canvas.currentScreen().getKind());
				group.stop(
				 WinduMIDlet.instance.canvas.currentScreen());
			}
		} 
	}

	private boolean loadCaptcha(String url, int kind, boolean zip) {
		try {
			// This screen is the task's callback, so the result comes back through render; the
			// mode comes from the current screen's kind.
			loader = new DownloadTask(url, this, 1, false);
			loader.setMode(
			 WinduMIDlet.instance.canvas.currentScreen().getKind());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		TaskQueue.enqueue(loader);
		TaskQueue.startNext();
		return true;
	}



	public final void render(
	 DownloadTask loader, int resultCode, int stage) {
		// The finished task is removed from the queue, cancelled and forgotten, and the queue
		// starts its next task before the result is examined.
		if (this.loader != null) {
			TaskQueue.remove(this.loader);
			this.loader.cancel();
			this.loader = null;
			TaskQueue.startNext();
		}
		String[][] buttons = {
		 {"确定", "BNOK"}};
		MessageDialog dialog;
		// Any non-zero resultCode counts as failure: a warning suggests refresh or cancel and slot
		// 0 is left as it is.
		if (resultCode != 0) {
			dialog = new MessageDialog(this,
			 "提示", "/bypic/warning.png", "" +
			 "验证码图片下载失败，请点击" +
			 "刷新或取消操作。", buttons, false);
			dialog.dismiss();
			return;
		}
		if (stage == 1) {
			try {
				byte[] data = loader.takeResponseData();
				captchaImage = Image.createImage(data, 0, data.length);
				items[0] = new ImageItem(captchaImage, null);
				group.setItem(0, items[0]);
			} catch (Exception ex) {
				dialog = new MessageDialog(
				 this, "提示",
				 "/bypic/warning.png",
				 "验证码图片显示失败，请点击" +
				 "刷新或取消操作。",
				 buttons, false);
				dialog.dismiss();
			}
		}
	}


	public final String[] getOptions2() {
		// The Cookie option pair is offered only when currentUrl holds more than 11 characters;
		// otherwise null is returned.
		if(RecordStorage.currentUrl!=null
		&&RecordStorage.currentUrl.length()>11) {
			return new String[] {
			 "Cookie",
			 RecordStorage.currentUrl };
		} else {
			return null;
		}
	}
	
}
