package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The program's one LCDUI input form. kind chooses what it asks for and what it does on submit:
 * 9 a text that BrowserPage.appendInput adds to the page's pending URL; 17 a post whose fields
 * come from the page's getOptions(), sent as the page's pending POST body; 29 the same post plus a
 * file, uploaded by DownloadScreen.startUploadFile; 30 a file name and folder for
 * DownloadScreen.queueDownload; 31 an SMS (number and text) sent by SmsSender; 32 a file name and
 * folder where FileTransferTask (load type 32) saves the current page's text; 33 a notice that a
 * changed setting needs a restart.
 * Post fields (page.getOptions() from index 2, built by MessageParser's 'P' record): 8 characters
 * of field name (space padded), 4 hex digits of maximum length (0 = 500), 2 hex digits of label
 * length, the label. The body is name=value pairs joined by '&', values URL-encoded in UTF-8.
 * Entry 0 is the 'Q' record: 'Q' and an optional hex upload size limit in bytes.
 */
public final class DownloadTask2 extends Form implements CommandListener {

    private static final Command emotionCommand = new Command("表情", Command.SCREEN, 3);
    // does what the 浏览 button does, where the button cannot take focus (MicroEmulator gives none to a CustomItem)
    private static final Command browseCommand = new Command("浏览", Command.SCREEN, 2);

    /**
     * The MIDlet; SmsSender shows its progress form through it.
     */
    public final WinduMIDlet display;
    /**
     * The browser page the form reports to (kinds 9, 17, 29), found by its screen id. The post
     * fields are the form's first items, so the last one is at getOptions().length - 3.
     */
    public BrowserPage itemList;
    private final int kind;
    private final byte screenId;
    private final Displayable back;
    private String url;
    private String text;
    private TextField[] fields;
    private String[] fieldNames;
    private StringItem pathItem;
    private FileTransferTask saveTask;
    private int pathMode;
    private int pathOption;

    public DownloadTask2(WinduMIDlet midlet, int kind, String name, String url, byte screenId) {
        this(midlet, kind, midlet.canvas, screenId, name, url);
    }

    public DownloadTask2(WinduMIDlet midlet, int kind, String text, Displayable back, byte screenId) {
        this(midlet, kind, back, screenId, text, null);
    }

    public DownloadTask2(WinduMIDlet midlet, int kind, Displayable back, byte screenId) {
        this(midlet, kind, back, screenId, null, null);
    }

    private DownloadTask2(WinduMIDlet midlet, int kind, Displayable back, byte screenId, String text, String url) {
        super(titleOf(kind));
        this.display = midlet;
        this.kind = kind;
        this.back = back;
        this.screenId = screenId;
        this.url = url;
        this.text = text;
        if (kind == 9 || kind == 17 || kind == 29) {
            Host host = midlet.canvas.findScreen(screenId);
            if (host instanceof BrowserPage) {
                this.itemList = (BrowserPage) host;
            }
        }
        switch (kind) {
            case 9:
                addFields(new String[]{"input"}, new String[]{"请输入："}, new int[]{500});
                addCommand(UiResources.dialogCommands[17]);
                break;
            case 17:
            case 29:
                addPostFields();
                if (kind == 29) {
                    // FileManager mode 1 writes the chosen file's full path to emptyText.
                    if (midlet.fileStore != null) {
                        midlet.fileStore.emptyText = "";
                    }
                    addPathChooser("上传文件：", "无", Connector.READ, 1);
                }
                addCommand(UiResources.dialogCommands[17]);
                String[] options = this.itemList == null ? null : this.itemList.getOptions();
                if (options != null && options.length > 2) {
                    addCommand(emotionCommand);
                }
                break;
            case 30:
            case 32:
                if (kind == 32) {
                    // The form is opened from the current page's menu: its text is what is saved.
                    Host host = midlet.canvas.currentScreen();
                    this.text = host instanceof BrowserPage ? ((BrowserPage) host).getPageText() : midlet.getStatusText();
                    addFields(new String[]{"name"}, new String[]{"文件名："}, new int[]{100});
                    this.fields[0].setString("文字内容.txt");
                    addCommand(UiResources.dialogCommands[94]);
                } else {
                    addFields(new String[]{"name"}, new String[]{"文件名："}, new int[]{100});
                    this.fields[0].setString(text != null && text.length() > 100 ? text.substring(0, 100) : text);
                    addCommand(UiResources.dialogCommands[109]);
                }
                // FileManager mode 2 writes the chosen folder here and remembers it in noneLabel.
                addPathChooser("保存到：", midlet.fileStore == null ? "无" : midlet.fileStore.noneLabel, Connector.READ_WRITE, 2);
                break;
            case 31: {
                String number = "";
                String content = text == null ? "" : text;
                // "E" + 2 hex digits + number + 2 hex digits + message: both parts are given.
                try {
                    if (content.startsWith("E")) {
                        int length = Integer.parseInt(content.substring(1, 3), 16);
                        number = content.substring(3, 3 + length);
                        int next = 3 + length;
                        int contentLength = Integer.parseInt(content.substring(next, next + 2), 16);
                        content = content.substring(next + 2, next + 2 + contentLength);
                    }
                } catch (Exception e) {
                    number = "";
                }
                addFields(new String[]{"number", "content"}, new String[]{"号码：", "内容："}, new int[]{20, 200});
                this.fields[0].setConstraints(TextField.PHONENUMBER);
                this.fields[0].setString(number.length() > 20 ? number.substring(0, 20) : number);
                this.fields[1].setString(content);
                addCommand(UiResources.dialogCommands[17]);
                break;
            }
            case 33:
                append(new StringItem(null, "设置已更改，需要重新启动程序才能生效。选择“退出”关闭程序。"));
                addCommand(UiResources.dialogCommands[1]);
                break;
            default:
                break;
        }
        addCommand(UiResources.dialogCommands[0]);
        setCommandListener(this);
        // SMS callers do not show the form themselves.
        if (kind == 31) {
            midlet.setScreen(this);
        }
    }

    private static String titleOf(int kind) {
        switch (kind) {
            case 9:
                return "输入";
            case 17:
                return "发表";
            case 29:
                return "上传";
            case 30:
                return "下载";
            case 31:
                return "发送短信";
            case 32:
                return "保存文字内容";
            default:
                return "提示";
        }
    }

    /**
     * The item FileManager writes the chosen file (mode 1) or folder (mode 2) into.
     */
    public final StringItem getText() {
        return this.pathItem;
    }

    private void addFields(String[] names, String[] labels, int[] sizes) {
        this.fieldNames = names;
        this.fields = new TextField[names.length];
        for (int i = 0; i < names.length; i++) {
            this.fields[i] = new TextField(labels[i], "", sizes[i], TextField.ANY);
            append(this.fields[i]);
        }
    }

    private void addPostFields() {
        String[] options = this.itemList == null ? null : this.itemList.getOptions();
        if (options == null || options.length <= 2) {
            addFields(new String[]{"content"}, new String[]{"内容："}, new int[]{500});
            return;
        }
        int count = options.length - 2;
        String[] names = new String[count];
        String[] labels = new String[count];
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            String entry = options[i + 2];
            names[i] = entry.substring(0, 8).trim();
            sizes[i] = Integer.parseInt(entry.substring(8, 12), 16);
            if (sizes[i] <= 0) {
                sizes[i] = 500;
            }
            labels[i] = entry.substring(14);
        }
        addFields(names, labels, sizes);
    }

    private void addPathChooser(String label, String path, int fileMode, int option) {
        this.pathItem = new StringItem(label, path);
        append(this.pathItem);
        if (this.display.fileStore != null) {
            append(new HintButtonItem(this.display, this, fileMode, option, "浏览", (byte) 0));
            this.pathMode = fileMode;
            this.pathOption = option;
            addCommand(browseCommand);
        }
    }

    private String postBody() {
        StringBuffer body = new StringBuffer();
        boolean empty = true;
        for (int i = 0; i < this.fields.length; i++) {
            String value = this.fields[i].getString();
            if (value.length() > 0) {
                empty = false;
            }
            if (i > 0) {
                body.append('&');
            }
            body.append(this.fieldNames[i]).append('=').append(RecordStorage.urlEncode(value, "UTF-8"));
        }
        return empty ? "" : body.toString();
    }

    private void warn(String message) {
        Alert alert = new Alert(getTitle(), message, null, AlertType.WARNING);
        alert.setTimeout(2000);
        this.display.getDisplay().setCurrent(alert, this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == UiResources.dialogCommands[0]) {
            // Back, also the close of SmsSender's progress form. BCSP and BCSQ moved the page's
            // current URL to the post target, so an abandoned post moves it back.
            if ((this.kind == 17 || this.kind == 29) && this.itemList != null) {
                this.itemList.appendInput("");
            }
            this.display.setScreen(this.back);
            return;
        }
        if (command == UiResources.dialogCommands[6]) {
            // Cancel on the save alert of kind 32.
            if (this.saveTask != null) {
                this.saveTask.cancel();
                this.saveTask = null;
            }
            this.display.setScreen(this.back);
            return;
        }
        if (command == browseCommand) {
            this.display.canvas.pushScreen(new FileManager(null, this, this.pathMode, this.pathOption));
            return;
        }
        if (command == emotionCommand) {
            this.display.setScreen(new EmotionPickerCanvas(this.display, this));
            return;
        }
        if (command == UiResources.dialogCommands[1]) {
            this.display.exitApp();
            return;
        }
        switch (this.kind) {
            case 9: {
                String input = this.fields[0].getString();
                if (input.length() == 0) {
                    warn("请输入内容。");
                    return;
                }
                this.display.setScreen(this.back);
                if (this.itemList != null) {
                    this.itemList.appendInput(input);
                }
                return;
            }
            case 17:
            case 29: {
                String body = postBody();
                if (body.length() == 0) {
                    warn("请输入内容。");
                    return;
                }
                if (this.itemList == null) {
                    this.display.setScreen(this.back);
                    return;
                }
                if (this.kind == 17) {
                    // The page sends its pending message as the POST body of the next load.
                    this.itemList.formatValue(true, body);
                    this.display.setScreen(this.back);
                    this.itemList.appendInput("");
                    return;
                }
                String path = this.display.fileStore == null ? "" : this.display.fileStore.emptyText;
                if (path.length() == 0) {
                    warn("请选择上传文件。");
                    return;
                }
                int maxSize = 1024 * 1024;
                String[] options = this.itemList.getOptions();
                try {
                    if (options != null && options[0] != null && options[0].length() > 1) {
                        maxSize = Integer.parseInt(options[0].substring(1).trim(), 16);
                    }
                } catch (Exception e) {
                    maxSize = 1024 * 1024;
                }
                // The upload task reads the body back from the page through formatValue.
                this.itemList.formatValue(true, body);
                this.display.setScreen(this.back);
                this.display.fileStore.startUploadFile(path, this.pathItem.getText(), this.url, maxSize, this.screenId, this.itemList);
                return;
            }
            case 30:
            case 32: {
                String name = this.fields[0].getString().trim();
                String folder = this.pathItem.getText();
                if (name.length() == 0) {
                    warn("请输入文件名。");
                    return;
                }
                if (this.display.fileStore == null || folder == null || "无".equals(folder)) {
                    warn("请选择保存目录。");
                    return;
                }
                if (this.kind == 30) {
                    this.display.setScreen(this.back);
                    this.display.fileStore.queueDownload(folder, name, this.url, this.screenId);
                    return;
                }
                Alert alert = new Alert("保存文本");
                alert.addCommand(UiResources.dialogCommands[6]);
                alert.setCommandListener(this);
                this.saveTask = new FileTransferTask(this.display, folder + name, this.text, null);
                this.saveTask.startWithAlert(alert, 32, this.screenId);
                return;
            }
            case 31: {
                String number = this.fields[0].getString().trim();
                if (number.length() == 0) {
                    warn("请输入接收短信的手机号码。");
                    return;
                }
                new SmsSender(this, "sms://" + number, this.fields[1].getString(), this);
                return;
            }
            default:
                this.display.setScreen(this.back);
        }
    }
}
