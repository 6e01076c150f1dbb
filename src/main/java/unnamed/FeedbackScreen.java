/*
 * Shows a feedback form with an email field, a text area, and submit and cancel buttons, and
 * listens to all four items. handleSelection acts only when a button reaches state 3: cancel stops
 * the form with parent, and submit checks the inputs, encodes them into body and queues a
 * DownloadTask that is given this object. getOptions2 and getTitle2 then supply a form-urlencoded
 * Content-Type pair and that body. render takes the task back and shows a success or failure
 * message.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class FeedbackScreen implements ItemInfo, ItemListener, MenuListener {

    /**
     * Null until submit; it briefly holds the raw content text, then the encoded body returned by
     * getTitle2.
     */
    private String body;
    
    private MenuCanvas form;
    private MenuListener parent;
    private ListItem[] items;
    
    public FeedbackScreen(final MenuListener parent) {
        // handleSelection casts slots 0 and 1 to the input types and slots 2 and 3 to
        // CommandButton, so the slot order is fixed.
        this.items = new ListItem[4];
        this.parent = parent;

        final Font formFont = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
        this.form = new MenuCanvas(this,
                "\u7528\u6237\u53cd\u9988");

        this.items[0] = new TextInputField
                ("\u90ae\u4ef6\u5730\u5740", 13882323, 16777215, 1780796,
                        formFont, 160, 20);
        this.items[1] = new TextInputItem
        		("\u53cd\u9988\u5185\u5bb9", 13882323, 16777215, 1780796,
        				formFont, 160, 80);
        this.items[2] = new CommandButton("\u63d0\u4ea4", 16777215, formFont,
        		52, 0, "BNOK");
        this.items[3] = new CommandButton("\u53d6\u6d88", 16777215, formFont, 52, 0,
                "BNCL");
        // Callbacks must be set before the form opens, since a CommandButton state change calls
        // its listener unchecked.
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].setCallback(this);
        }
        this.form.layoutItems(new ListItem[] {
                this.items[0]
        }, 0);
        this.form.layoutItems(new ListItem[] {
                this.items[1]
        }, 0);
        this.form.layoutItems(new ListItem[] {
                this.items[2], this.items[3]
        }, 0);
        this.form.open(0, false);
    }
    
	/**
	 * Runs on every item state change, including focus changes and state 2, so each branch waits
	 * for state 3.
	 */
	public final void handleSelection(ListItem e) {
        if (e.equals(this.items[2])) {
            final int state = ((CommandButton)this.items[2]).state;
            if (3 == state) {
                final String[][] array = new String[1][];
                array[0] = new String[] { "确定", "BNOK" };
                final String[][] array2 = { { "返回", "BNOK" } };
                final String text = ((TextInputField)this.items[0]).text;
                // For example, "a@" (2 characters) is refused and "a@b" passes; nothing is sent on
                // refusal.
                if (null == text || text.length() < 3) {
                    final MessageDialog confirmDialog = new MessageDialog(this, "提示",
                    		"/bypic/prompt.png", "请输入您的联系邮箱地址。", array, false);
                    confirmDialog.dismiss();
                    return;
                }
                
                this.body = ((TextInputItem)this.items[1]).text;
                // Any non-empty content passes, even whitespace only.
                if (null == this.body || this.body.length() <= 0) {
                    final MessageDialog confirmDialog2 = new MessageDialog(this, "提示",
                    		"/bypic/prompt.png", "请输入反馈内容。", array, false);
                    confirmDialog2.dismiss();
                    return;
                }
                
                // Assumes lastSearch has at least 6 characters and baseQuery at least 9. Shorter
                // values throw StringIndexOutOfBoundsException before anything is queued. ptid is
                // exactly indices 6 to 8.
                this.body = "cmt=" + RecordStorage.urlEncode(this.body, "UTF-8") + "&byid="
                        + RecordStorage.urlEncode(RecordStorage.settings[3], "UTF-8") + "&mid="
                        + RecordStorage.urlEncode(System.getProperty("microedition.platform"), "UTF-8")
                        + "&imei="
                        + RecordStorage.urlEncode(WinduMIDlet.instance.settings.lastSearch.substring(6), "UTF-8")
                        + "&ptid="
                        + RecordStorage.urlEncode(DownloadTask.baseQuery.substring(6, 9), "UTF-8")
                        + "&bbid=" + RecordStorage.urlEncode("10007", "UTF-8") + "&email="
                        + RecordStorage.urlEncode(text, "UTF-8");
                
                final MessageDialog confirmDialog3 = new MessageDialog(this, "发送中", array2);
                confirmDialog3.dismiss();

                final DownloadTask loader = new DownloadTask(
                		"http://feedback.service.example/agent/feedback?c=a&byid=" + RecordStorage.settings[3],
                		this, 7, true);
                TaskQueue.enqueue(loader);
                TaskQueue.startNext();
            }
        }
        else if (e.equals(this.items[3])) {
            final int state5 = ((CommandButton)this.items[3]).state;
            if (3 == state5) {
                this.form.stop(this.parent);
            }
        }
    }
    
	public final void onKey(byte b) {
	}

	/**
	 * A PROMPT command restarts the form; any other command stops it with parent.
	 */
	public final void onCommand(Command c, byte b) {
        if (c.getLabel().equals("PROMPT")) {
            this.form.start();
        }
        else {
            this.form.stop(this.parent);
        }
	}
	
	/**
	 * Painting is left to parent; with no parent it returns false.
	 */
	public final boolean handlePaint(TranslatedGraphics g) {
		if (this.parent != null) {
			return this.parent.handlePaint(g);
		}
		return false;
	}

	public final void dismiss() {
		this.form.start();
	}
	
	/**
	 * The task is removed and cancelled before the next queued task starts. A reply whose
	 * takeMimeType text contains "1:" counts as success; anything else shows the failure text.
	 */
	public final void render(DownloadTask loader, final int n,
			final int n2) {
        if (null != loader) {
            TaskQueue.remove(loader);
            loader.cancel();
            TaskQueue.startNext();
        }
        final String takeMimeType = loader.takeMimeType();
        String s;
        if (takeMimeType.indexOf("1:") >= 0) {
            s = "反馈提交成功。";
        }
        else {
            s = "反馈提交失败，请稍后再试。";
        }
        final MessageDialog confirmDialog = new MessageDialog(this, "提示",
        		"/bypic/prompt.png", s, new String[][] {
                    { "\u786e\u5b9a", "BNCL" }
                }, false);
        confirmDialog.dismiss();
	}
    
    public final String[] getOptions2() {
        return new String[] { "Content-Type",
                "application/x-www-form-urlencoded" };
    }
	
	public final byte getKind2() {
		return 0;
	}
	
	public final String getTitle2() {
		return this.body;
	}
}
