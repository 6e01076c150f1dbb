/*
 * Sends one text message on its own thread while a Form shows progress. run shows the form through
 * controller.display, opens a MessageConnection to address, sends content, and after a one-second
 * pause calls controller.commandAction with dialogCommands[0] and listener, as if that command
 * were chosen. On failure the error text is appended, the connection is closed, and the form stays
 * on screen.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

	private String address;

	private String content;

	private DownloadTask2 listener;

	private final DownloadTask2 controller;

	/**
	 * The thread starts inside the constructor, so run may begin before the caller continues.
	 */
	public SmsSender(DownloadTask2 controller, String address, String content, DownloadTask2 listener) {
		this.controller = controller;
		this.address = address;
		this.content = content;
		this.listener = listener;
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		Form form = new Form(" \u53d1\u9001\u4e2d\uff01");
		MessageConnection msgconn = null;
		try {
			String msg = new StringBuffer().append("\u53d1\u9001\u5230\uff1a").append(address).toString();

			form.addCommand(UiResources.dialogCommands[0]);
			form.setCommandListener(this.listener);
			form.append(msg);

			this.controller.display.setScreen(form);
			Thread.sleep(100L);
			// address is both shown to the user and passed to Connector.open, so it must be a full
			// connection string.
			msgconn = (MessageConnection) Connector.open(address);

			form.append("\n\u521b\u5efa\u77ed\u4fe1->");
			TextMessage textmsg = (TextMessage) msgconn.newMessage("text");
			textmsg.setPayloadText(content);
			form.append(new StringBuffer().append("\n\u5185\u5bb9\uff1a").append(content).append("\n\u53d1\u9001->").toString());
			msgconn.send(textmsg);
			form.append("\n\u53d1\u9001\u6210\u529f\uff01");
			msgconn.close();
			Thread.sleep(1000L);

			this.controller.commandAction(UiResources.dialogCommands[0], this.listener);
			return;
		} catch (Exception ex) {
			form.append(new StringBuffer().append("\u53d1\u9001\u5931\u8d25\n").append(ex.toString()).toString());
			if (msgconn != null) {
				try {
					msgconn.close();
				} catch (Exception closeEx) {
				}
			}
			return;
		}
	}
}
