package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 文件浏览器屏幕。
 *
 * <p>在工作线程中列出目录、创建文件夹、重命名、删除文件和查看属性，
 * 并按浏览模式选择上传文件、保存位置、文本文件或要阅读的书籍。</p>
 */
public final class FileBrowser implements Screen, Runnable, CommandListener {

    /**
     * Id from the screen manager; getType returns it, every menu option added in setCallback
     * carries it, and it is compared with currentScreenType to tell whether this browser is the
     * screen on show.
     */
    private byte screenId;
    /**
     * Directory now listed. Its children are the rows, positions[0] is the first visible row and
     * positions[1] the selected row. It is null after stop() or after a failed root listing, which
     * is why the key and paint paths check it first.
     */
    private FileNode rootNode;
    /**
     * Background thread that runs run(). It is also the monitor for every request, so taskState is
     * changed while holding it and is followed by notify(). stop() sets it to null, which is how
     * update() knows to start a new one.
     */
    private Thread worker;
    /**
     * Row name last chosen by the user; relative to currentPath, or the up label when going back a
     * level.
     */
    private String selectedFile;
    /**
     * Mode-specific prompt appended to the path in the title line.
     */
    private String hintText;
    /**
     * Form whose text field receives the chosen file name (mode 1) or folder path (mode 2), and
     * receives "无" when the user backs out.
     */
    private UploadForm parentScreen;
    /**
     * Connector access mode used only when listing a directory in listDirectory.
     */
    private int accessMode;
    /**
     * 1 picks a file to upload, 2 a save location, 3 a txt file to read, 4 a place to save text, 6
     * a book to open; it decides the menu, what selecting a file does and where back goes.
     */
    private int browseMode;
    private int width;
    private int height;
    /**
     * Pixel width of the selected row's name; -1 tells paintSelection to measure again and restart
     * the marquee at offset 0.
     */
    private int selectedTextWidth;
    /**
     * How far, in pixels, a long selected name has been shifted left by the marquee.
     */
    private int scrollOffset;
    /**
     * Milliseconds gathered since the last full paint pass; paint does nothing until it reaches
     * 150, and key moves set it to 300 so the next paint is not skipped.
     */
    private int idleTicks;
    private boolean needsRedraw;

    /**
     * Scroll indicator; its range is set by updateScrollBar and its start value is the top row
     * times rowHeight.
     */
    private ProgressBar scrollBar;
    /**
     * Text box for the file name in mode 4; it carries createCommand and backCommand.
     */
    private TextBox nameBox;
    /**
     * Form and field shown for rename and new folder; the entered text is checked in commandAction
     * and kept in inputText for the worker.
     */
    private Form inputForm;
    private TextField inputField;
    private String inputText;

    /**
     * okCommand and createCommand are Command.OK type (4), backCommand is Command.BACK type (2);
     * commandAction tells them apart by identity, not by type.
     */
    private Command okCommand;
    private Command backCommand;
    private Command createCommand;

    /**
     * Last OptionDialog opened; the delete confirmation is matched against it through
     * dialogAction.
     */
    private OptionDialog dialog;
    /**
     * Screen id passed to every showAlert so the alert knows where to return.
     */
    private byte returnScreen;
    /**
     * Which list is shown and acted on: 0 the full rootNode, 1 text files, 2 folders, 3 images.
     */
    private byte currentTab;
    /**
     * What the input form is for: 0 rename, 1 new folder, -1 nothing pending.
     */
    private byte pendingAction;
    /**
     * Id of the delete confirmation dialog while it is open, 0 otherwise.
     */
    private byte dialogAction;

    /**
     * Filtered lists rebuilt from rootNode by showTextTab, showFolderTab and showImageTab; each
     * has its own positions, separate from rootNode's.
     */
    private FileNode textTab;
    private FileNode folderTab;
    private FileNode imageTab;

    /**
     * 1 when the selected row is a file and 0 when it is a folder; lastMenuState is the value the
     * menu was last built for, and -1 forces a rebuild on the next cursor move.
     */
    private byte menuState;
    private byte lastMenuState;
    /**
     * Static, so shared by every browser. It is set when the roots cannot be listed or deleteFile
     * gets IllegalArgumentException, it blocks the left-key up move, paint shows a warning while
     * it is set, and reset2 clears it.
     */
    private static boolean directoryError = false;

    /**
     * Graphics wrappers made from the frame's graphics on the first paint and refreshed with
     * copyFrom afterwards; backBuffer draws the error text, contentBuffer the scroll bar.
     */
    private TranslatedGraphics backBuffer;
    private Image fileIcon;
    private Image folderIcon;
    /**
     * listTop is the y of the line under the title and rowHeight is the step between rows; both
     * follow from the font height in setPosition.
     */
    private int listTop;
    private int rowHeight;

    /**
     * Name handed to the worker: the new folder name with a trailing "/" for task 2, or the save
     * file name in mode 4.
     */
    private String pendingName;
    private String currentPath;
    /**
     * Read or save job started from modes 3 and 4; the alert's cancel command stops it.
     */
    private FileTransferTask readTask;
    /**
     * Loop condition of run(); stop() clears it and update() sets it again.
     */
    private boolean running;
    /**
     * Request code for the worker: -1 idle, 0 open pendingPath, 1 list roots, 2 create folder, 3
     * reopen pendingPath and refresh, 4 quit, 5 delete, 6 rename, 7 show properties, 8 relist.
     */
    private int taskState;
    /**
     * Directory or row name the worker opens for tasks 0 and 3.
     */
    private String pendingPath;
    /**
     * True in modes 2 and 4: listings then hold only folders, after a "保存到这里" row.
     */
    private boolean saveMode;
    private TranslatedGraphics contentBuffer;
    /**
     * Label of the up row that listDirectory puts in each listing. It ends in "/", so it gets the
     * folder icon and is copied into the folder tab; it is recognised only by exact equality.
     */
    private static final String TRIGGER_PAGE_UP = "..(返回上一级)/";

    /**
     * 1 表示当前位于某个存储根目录之内，0 表示位于存储根列表。
     * 决定菜单中是否出现新建文件夹等选项。
     */
    private byte deepPath;

    /**
     * Default books folder set by initDefaultFolder, or "" when none could be found or created.
     */
    public static String defaultFolder = "";

    /**
     * When false, the list is drawn without a highlight and the file-menu options are left out;
     * setVisible changes it.
     */
    private boolean listVisible;

    /**
     * Sets up the first request for the worker: the last saved open or save folder when there is
     * one, or else the storage root list.
     */
    public FileBrowser(UploadForm parentScreen, int accessMode, int browseMode, byte returnScreen) {
        this.listVisible = true;
        this.textTab = null;
        this.folderTab = null;
        this.imageTab = null;
        this.nameBox = null;
        this.inputForm = null;
        this.inputField = null;
        this.okCommand = new Command("确定", 4, 1);
        this.createCommand = new Command("创建", 4, 1);
        this.backCommand = new Command("返回", 2, 1);
        this.needsRedraw = true;
        this.readTask = null;
        this.running = true;
        this.currentTab = 0;
        this.selectedTextWidth = -1;
        this.idleTicks = 0;
        this.pendingAction = -1;
        this.dialogAction = 0;
        this.lastMenuState = -1;
        this.menuState = -1;
        this.deepPath = -1;
        this.returnScreen = returnScreen;
        this.screenId = WinduMIDlet.instance.screenManager.nextId();
        this.browseMode = browseMode;
        this.taskState = 1;
        // Modes 1, 3 and 6 start from the last open folder and modes 2 and 4 from the last save
        // folder; any other mode leaves currentPath null, so the worker lists the roots.
        switch (browseMode) {
            case 1: {
                this.saveMode = false;
                this.currentPath = WinduMIDlet.instance.fileStore.openDirectory;
                WinduMIDlet.instance.fileStore.openFile = "";
                this.hintText = "(选择上传文件)";
                break;
            }
            case 2: {
                this.saveMode = true;
                this.currentPath = WinduMIDlet.instance.fileStore.saveDirectory;
                this.hintText = "(选择保存地址)";
                break;
            }
            case 3: {
                this.saveMode = false;
                this.currentPath = WinduMIDlet.instance.fileStore.openDirectory;
                this.hintText = "(选择txt文本文件)";
                break;
            }
            case 4: {
                this.saveMode = true;
                this.currentPath = WinduMIDlet.instance.fileStore.saveDirectory;
                this.hintText = "(选择保存地址)";
                break;
            }
            case 6: {
                this.saveMode = false;
                this.currentPath = WinduMIDlet.instance.fileStore.openDirectory;
                this.hintText = "(选择阅读书籍)";
            }
        }
        if (this.currentPath != null && !this.currentPath.equals("无")) {
            if (!this.currentPath.endsWith("/")) {
                final String currentPath3 = this.currentPath;
                int lastIndex = 0;
                int idx = 0;
                while ((idx = currentPath3.indexOf("/", idx + 1)) > -1) {
                    lastIndex = idx;
                }
                this.currentPath = currentPath3.substring(0, lastIndex) + "/";
            }
            // taskState stays 1 (list roots) unless a usable start folder was found, in which case
            // the worker opens it first.
            this.taskState = 0;
            this.pendingPath = this.currentPath;
        }
        this.fileIcon = UiResources.getFlagImage(2);
        this.folderIcon = UiResources.getFlagImage(1);
        this.parentScreen = parentScreen;
        this.accessMode = accessMode;
        // WinduMIDlet's screenWidth and scrollOffset become this screen's width and height; this
        // also fixes listTop, rowHeight and the scroll bar.
        this.setPosition(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.scrollOffset);
        this.rootNode = new FileNode(this, "手机");
        this.imageTab = new FileNode(this, "手机");
        this.textTab = new FileNode(this, "手机");
        this.folderTab = new FileNode(this, "手机");
        // The worker handles the starting taskState at once, before its first wait().
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    /**
     * Stops the worker and clears the listing.
     */
    public final void reset() {
        this.stop();
    }

    public final String[] getOptions() {
        return null;
    }

    public final String getTitle() {
        return "文件管理器";
    }

    public final byte getType() {
        return this.screenId;
    }

    public final String getText(boolean b, String s) {
        return null;
    }

    /**
     * Every key event is handled as a release, and the key is always reported as unhandled.
     */
    public final boolean onKey(int n) {
        this.onKeyUp(n);
        return false;
    }

    /**
     * The key codes held in WinduMIDlet.instance.frameWidth and frameHeight fire the command bar's
     * first and second actions.
     */
    public final boolean onKeyDown(int n) {
        if (n == WinduMIDlet.instance.frameWidth) {
            WinduMIDlet.instance.commandBar.activateFirst();
            return true;
        }
        if (n == WinduMIDlet.instance.frameHeight) {
            WinduMIDlet.instance.commandBar.activateSecond();
            return true;
        }
        return false;
    }

    /**
     * Works on game actions; returns true when the key was used. Keys are ignored until a listing
     * exists.
     */
    public final boolean onKeyUp(int n) {
        if (this.rootNode == null || this.rootNode.children == null) {
            return false;
        }
        boolean b = false;
        boolean b2 = false;
        // Canvas game actions: 2 is LEFT (go up a level), 5 RIGHT and 8 FIRE (select), 1 UP and 6
        // DOWN (move the cursor).
        switch (((Canvas) WinduMIDlet.instance.screenManager).getGameAction(n)) {
            case 2: {
                // Going up works only when the first row is the up label, which is not so in save
                // mode, where "保存到这里" comes first.
                if (!FileBrowser.directoryError) {
                    final String name = ((FileNode) this.rootNode.children.elementAt(0)).name;
                    if (name.equals(FileBrowser.TRIGGER_PAGE_UP)) {
                        this.selectedFile = name;
                        this.scheduleLoad(this.selectedFile, 0);
                    }
                    b2 = true;
                    this.lastMenuState = -1;
                    break;
                }
                break;
            }
            // Handled exactly like the menu's select command, so it opens folders and picks files
            // the same way.
            case 5:
            case 8: {
                this.commandAction(UiResources.menuCommands[2], null);
                b = true;
                b2 = true;
                this.lastMenuState = -1;
                break;
            }
            // Moving up past the first visible row pulls that row up with the cursor, so the
            // selection stays on screen.
            case 1: {
                switch (this.currentTab) {
                    case 0: {
                        if (this.rootNode.positions[1] <= 0) {
                            break;
                        }
                        --this.rootNode.positions[1];
                        if (this.rootNode.positions[1] < this.rootNode.positions[0]) {
                            this.rootNode.positions[0] = this.rootNode.positions[1];
                        }
                        b = true;
                        b2 = true;
                        break;
                    }
                    case 1: {
                        if (this.textTab.positions[1] <= 0) {
                            break;
                        }
                        --this.textTab.positions[1];
                        if (this.textTab.positions[1] < this.textTab.positions[0]) {
                            this.textTab.positions[0] = this.textTab.positions[1];
                        }
                        b = true;
                        b2 = true;
                        break;
                    }
                    case 2: {
                        if (this.folderTab.positions[1] <= 0) {
                            break;
                        }
                        --this.folderTab.positions[1];
                        if (this.folderTab.positions[1] < this.folderTab.positions[0]) {
                            this.folderTab.positions[0] = this.folderTab.positions[1];
                        }
                        b = true;
                        b2 = true;
                        break;
                    }
                    case 3: {
                        if (this.imageTab.positions[1] <= 0) {
                            break;
                        }
                        --this.imageTab.positions[1];
                        if (this.imageTab.positions[1] < this.imageTab.positions[0]) {
                            this.imageTab.positions[0] = this.imageTab.positions[1];
                        }
                        b = true;
                        b2 = true;
                        break;
                    }
                }
                // The menu is rebuilt only when the selection changes between file and folder,
                // because rename, properties and delete appear only for files.
                if (this.isFileSelected()) {
                    this.menuState = 1;
                }
                else {
                    this.menuState = 0;
                }
                if (this.lastMenuState != this.menuState) {
                    WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
                    this.lastMenuState = this.menuState;
                    break;
                }
                break;
            }
            // Each branch stops at the last row of its own list.
            case 6: {
                switch (this.currentTab) {
                    case 0: {
                        if (this.rootNode.positions[1] >= this.rootNode.children.size() - 1) {
                            break;
                        }
                        ++this.rootNode.positions[1];
                        // Scrolls once the cursor is a full page below the top row. With height
                        // 200 and font height 16, listTop is 26 and rowHeight 19, so a page holds
                        // (200-26-5)/19 = 8 rows and the top moves when selected minus top reaches
                        // 8.
                        if (this.rootNode.positions[1] - this.rootNode.positions[0] >= (this.height - this.listTop - 5) / this.rowHeight) {
                            ++this.rootNode.positions[0];
                        }
                        b = true;
                        b2 = true;
                        break;
                    }
                    case 1: {
                        if (this.textTab.positions[1] >= this.textTab.children.size() - 1) {
                            break;
                        }
                        ++this.textTab.positions[1];
                        if (this.textTab.positions[1] - this.textTab.positions[0] >= (this.height - this.listTop - 5) / this.rowHeight) {
                            ++this.textTab.positions[0];
                        }
                        b = true;
                        b2 = true;
                        break;
                    }
                    case 2: {
                        if (this.folderTab.positions[1] >= this.folderTab.children.size() - 1) {
                            break;
                        }
                        ++this.folderTab.positions[1];
                        if (this.folderTab.positions[1] - this.folderTab.positions[0] >= (this.height - this.listTop - 5) / this.rowHeight) {
                            ++this.folderTab.positions[0];
                        }
                        b = true;
                        b2 = true;
                        break;
                    }
                    case 3: {
                        if (this.imageTab.positions[1] >= this.imageTab.children.size() - 1) {
                            break;
                        }
                        ++this.imageTab.positions[1];
                        if (this.imageTab.positions[1] - this.imageTab.positions[0] >= (this.height - this.listTop - 5) / this.rowHeight) {
                            ++this.imageTab.positions[0];
                        }
                        b = true;
                        b2 = true;
                        break;
                    }
                }
                if (this.isFileSelected()) {
                    this.menuState = 1;
                }
                else {
                    this.menuState = 0;
                }
                if (this.lastMenuState != this.menuState) {
                    WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
                    this.lastMenuState = this.menuState;
                    break;
                }
                break;
            }
        }
        // After a move: remeasure the new name, force a full redraw past the 150 ms throttle,
        // repaint now, and restart the scroll bar from rootNode's top row.
        if (b) {
            this.selectedTextWidth = -1;
            this.needsRedraw = true;
            this.idleTicks = 300;
            WinduMIDlet.instance.screenManager.repaintNow();
            this.scrollBar.start(this.rootNode.positions[0] * this.rowHeight);
        }
        return b2;
    }

    /**
     * Drops the scroll bar; updateScrollBar makes a new one when asked.
     */
    public final void dismiss() {
        if (this.scrollBar != null) {
            this.scrollBar = null;
        }
    }

    /**
     * Called each frame with the elapsed milliseconds; b forces a full redraw. Otherwise work is
     * done at most about every 150 ms, and only the selection row is redrawn unless needsRedraw is
     * set.
     */
    public final void paint(final TranslatedGraphics translatedGraphics, int deltaMs, final boolean b) {
        this.idleTicks += deltaMs;
        if (b) {
            this.needsRedraw = true;
        }
        else {
            // Fewer than 150 ms gathered: nothing is drawn this frame.
            if (this.idleTicks < 150) {
                return;
            }
            // While the scroll bar animates, each pass is a full redraw and the bar is advanced a
            // fixed 100 ms.
            if (this.scrollBar != null && this.scrollBar.animating) {
                this.idleTicks = 0;
                deltaMs = 100;
                this.needsRedraw = true;
            }
            else {
                this.idleTicks = 0;
            }
        }
        if (this.contentBuffer == null) {
            this.contentBuffer = new TranslatedGraphics(translatedGraphics);
        }
        else {
            this.contentBuffer.copyFrom(translatedGraphics);
        }
        // Full redraw: background, a clip inset by 2 pixels, the title, the rows of the current
        // tab, the scroll bar and the divider under the title.
        if (this.needsRedraw) {
            translatedGraphics.setColor(2631721);
            translatedGraphics.fillRect(0, 0, this.width, this.height);
            translatedGraphics.setClip(2, 2, this.width - 4, this.height - 4);
            translatedGraphics.setFont(UiResources.fontTable[WinduMIDlet.instance.config.fontIndex]);
            String title = null;
            if (this.currentPath.length() <= "file:///".length()) {
                title = new StringBuffer().append("手机").append(this.hintText).toString();
            }
            else {
                title = this.currentPath.substring("file:///".length()) + this.hintText;
            }
            //标题
            translatedGraphics.drawTextOutlined(13999945, 7032093, title, 5, 5, 20, 0);
            int n = this.listTop + 5;
            translatedGraphics.setColor(11514767);
            // Half the font height centres the icon on the text row, since the icon is anchored by
            // its vertical centre.
            final int n3 = UiResources.fontHeights[WinduMIDlet.instance.config.fontIndex] / 2;
            if (this.rootNode != null) {
                int index = 0;
                switch (this.currentTab) {
                    case 0: {
                        if (this.rootNode.children == null) {
                            break;
                        }
                        index = this.rootNode.positions[0];
                        while (index < this.rootNode.children.size()) {
                            // The selected row is skipped here and drawn highlighted by
                            // paintSelection; when the list is hidden every row is drawn plainly.
                            if (this.rootNode.positions[1] != index || !this.listVisible) {
                                final String name = ((FileNode) this.rootNode.children.elementAt(index)).name;
                                if (name.endsWith("/")) {
                                    translatedGraphics.drawImage(this.folderIcon, 8, n + n3, 6);
                                }
                                else {
                                    translatedGraphics.drawImage(this.fileIcon, 8, n + n3, 6);
                                }
                                translatedGraphics.drawString(name, 26, n, 20);
                            }
                            n += this.rowHeight;
                            // Drawing stops after the first row whose top passes the bottom, so
                            // one partly visible row can be drawn and cut by the clip.
                            if (n > this.height) {
                                break;
                            }
                            ++index;
                        }
                        this.paintSelection(translatedGraphics);
                        break;
                    }
                    case 1: {
                        if (this.textTab.children == null) {
                            break;
                        }
                        index = this.textTab.positions[0];
                        while (index < this.textTab.children.size()) {
                            if (this.textTab.positions[1] != index || !this.listVisible) {
                                final String name2 = ((FileNode) this.textTab.children.elementAt(index)).name;
                                if (name2.endsWith("/")) {
                                    translatedGraphics.drawImage(this.folderIcon, 8, n + n3, 6);
                                }
                                else {
                                    translatedGraphics.drawImage(this.fileIcon, 8, n + n3, 6);
                                }
                                translatedGraphics.drawString(name2, 26, n, 20);
                            }
                            n += this.rowHeight;
                            if (n > this.height) {
                                break;
                            }
                            ++index;
                        }
                        this.paintSelection(translatedGraphics);
                        break;
                    }
                    case 2: {
                        if (this.folderTab.children == null) {
                            break;
                        }
                        index = this.folderTab.positions[0];
                        while (index < this.folderTab.children.size()) {
                            if (this.folderTab.positions[1] != index || !this.listVisible) {
                                final String name3 = ((FileNode) this.folderTab.children.elementAt(index)).name;
                                if (name3.endsWith("/")) {
                                    translatedGraphics.drawImage(this.folderIcon, 8, n + n3, 6);
                                }
                                else {
                                    translatedGraphics.drawImage(this.fileIcon, 8, n + n3, 6);
                                }
                                translatedGraphics.drawString(name3, 26, n, 20);
                            }
                            n += this.rowHeight;
                            if (n > this.height) {
                                break;
                            }
                            ++index;
                        }
                        this.paintSelection(translatedGraphics);
                        break;
                    }
                    case 3: {
                        if (this.imageTab.children == null) {
                            break;
                        }
                        index = this.imageTab.positions[0];
                        while (index < this.imageTab.children.size()) {
                            if (this.imageTab.positions[1] != index || !this.listVisible) {
                                final String name4 = ((FileNode) this.imageTab.children.elementAt(index)).name;
                                if (name4.endsWith("/")) {
                                    translatedGraphics.drawImage(this.folderIcon, 8, n + n3, 6);
                                }
                                else {
                                    translatedGraphics.drawImage(this.fileIcon, 8, n + n3, 6);
                                }
                                translatedGraphics.drawString(name4, 26, n, 20);
                            }
                            n += this.rowHeight;
                            if (n > this.height) {
                                break;
                            }
                            ++index;
                        }
                        this.paintSelection(translatedGraphics);
                        break;
                    }
                    default: {
                        this.paintSelection(translatedGraphics);
                        break;
                    }
                }
            }
            this.needsRedraw = false;
            translatedGraphics.resetClip();
            // The scroll bar is drawn through contentBuffer moved to the right edge, shifted left
            // by the bar's offset, with its top level with the first row.
            if (this.scrollBar != null && this.scrollBar.animating) {
                this.contentBuffer.translate(this.width - this.scrollBar.offset - 2, this.listTop + 5);
                this.scrollBar.paint(this.contentBuffer, deltaMs, b);
            }
            translatedGraphics.setColor(14079702);
            translatedGraphics.drawLine(2, this.listTop, this.width - 4, this.listTop);
            translatedGraphics.setColor(5592148);
            translatedGraphics.drawLine(2, this.listTop + 1, this.width - 4, this.listTop + 1);
        }
        else {
            this.paintSelection(translatedGraphics);
        }
        if (this.backBuffer == null) {
            this.backBuffer = new TranslatedGraphics(translatedGraphics);
        }
        else {
            this.backBuffer.copyFrom(translatedGraphics);
        }
        // Drawn on every pass, full or not, while the shared error flag is set.
        if (FileBrowser.directoryError) {
            this.backBuffer.setColor(16777215);
            this.backBuffer.setFont(UiResources.fontTable[3]);
            this.backBuffer.drawString("您的无法打开目录！", 5, 115, 20);
        }
    }

    /**
     * Draws the selected row of the current tab as a rounded highlight with its icon and name,
     * moving a name that is too wide as a marquee. It returns at once when the list is hidden or
     * not yet loaded.
     */
    private void paintSelection(final TranslatedGraphics translatedGraphics) {
        if (!this.listVisible || this.rootNode == null || this.rootNode.positions == null || this.rootNode.children == null) {
            return;
        }
        int n = 0;
        String name = "";
        translatedGraphics.setColor(13815676);
        translatedGraphics.setFont(UiResources.fontTable[WinduMIDlet.instance.config.fontIndex]);
        switch (this.currentTab) {
            case 0: {
                // Row y is the list top plus the selected row's distance below the first visible
                // row; with listTop 26, rowHeight 19, top 3 and selected 5 it is 31 + 38 = 69.
                n = this.listTop + 5 + this.rowHeight * (this.rootNode.positions[1] - this.rootNode.positions[0]);
                name = ((FileNode) this.rootNode.children.elementAt(this.rootNode.positions[1])).name;
                break;
            }
            case 1: {
                n = this.listTop + 5 + this.rowHeight * (this.textTab.positions[1] - this.textTab.positions[0]);
                name = ((FileNode) this.textTab.children.elementAt(this.textTab.positions[1])).name;
                break;
            }
            case 2: {
                n = this.listTop + 5 + this.rowHeight * (this.folderTab.positions[1] - this.folderTab.positions[0]);
                name = ((FileNode) this.folderTab.children.elementAt(this.folderTab.positions[1])).name;
                break;
            }
            case 3: {
                n = this.listTop + 5 + this.rowHeight * (this.imageTab.positions[1] - this.imageTab.positions[0]);
                name = ((FileNode) this.imageTab.children.elementAt(this.imageTab.positions[1])).name;
                break;
            }
        }
        //选择背景
        translatedGraphics.setColor(6247993);
        translatedGraphics.fillRoundRect(10, n, this.width - 15, UiResources.fontHeights[WinduMIDlet.instance.config.fontIndex], UiResources.fontHeights[WinduMIDlet.instance.config.fontIndex] / 2, UiResources.fontHeights[WinduMIDlet.instance.config.fontIndex] / 2);
        translatedGraphics.setColor(9006671);
        translatedGraphics.drawRoundRect(10, n, this.width - 15, UiResources.fontHeights[WinduMIDlet.instance.config.fontIndex], UiResources.fontHeights[WinduMIDlet.instance.config.fontIndex] / 2, UiResources.fontHeights[WinduMIDlet.instance.config.fontIndex] / 2);
        //选中项图标
        final int n2 = UiResources.fontHeights[WinduMIDlet.instance.config.fontIndex] / 2;
        if (name.endsWith("/")) {
            translatedGraphics.drawImage(this.folderIcon, 10, n + n2, 6);
        }
        else {
            translatedGraphics.drawImage(this.fileIcon, 10, n + n2, 6);
        }
        // Width is measured once per selection; onKeyUp and renameSelected set it back to -1 when
        // the name changes.
        if (this.selectedTextWidth < 0) {
            //计算宽度
            this.scrollOffset = 0;
            this.selectedTextWidth = UiResources.fontTable[WinduMIDlet.instance.config.fontIndex].stringWidth(name);
        }
        // The marquee runs only when the name is wider than the width-35 pixels after the icon. It
        // moves 1 pixel per pass for 7 passes, then 5 per pass, and jumps back to 0 once past the
        // name's width. For a 300-pixel name: 1..7, 12, 17, ... 302, then 0.
        if (this.selectedTextWidth > this.width - 35) {
            //文字过长，滚动显示
            if (this.scrollOffset < 7) {
                ++this.scrollOffset;
            }
            else if (this.scrollOffset > this.selectedTextWidth) {
                this.scrollOffset = 0;
            }
            else {
                this.scrollOffset += 5;
            }
        }
        //裁剪
        translatedGraphics.setClip(28, n, this.width - 35, UiResources.fontHeights[WinduMIDlet.instance.config.fontIndex]);
        translatedGraphics.drawString(name, 28 - this.scrollOffset, n, 20);
    }

    /**
     * Row geometry follows the configured font: with font height 16, listTop is 26 and rowHeight
     * 19. The scroll bar is resized to match.
     */
    public final void setPosition(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.listTop = UiResources.fontHeights[WinduMIDlet.instance.config.fontIndex] + 10;
        this.rowHeight = UiResources.fontHeights[WinduMIDlet.instance.config.fontIndex] + 3;
        this.updateScrollBar();
    }

    /**
     * The visible list height is height minus listTop minus 5; the content height is rowHeight
     * times the row count, never less than the visible height. With 30 rows of 19 pixels and 169
     * visible that is 570 against 169.
     */
    private void updateScrollBar() {
        final int n = this.height - this.listTop - 5;
        int n2 = n;
        try {
            if (this.rootNode != null && this.rootNode.children != null) {
                n2 = this.rowHeight * this.rootNode.children.size();
            }
            if (n2 < n) {
                n2 = n;
            }
            if (this.scrollBar == null) {
                this.scrollBar = new ProgressBar(n2, n, -14728435);
            }
            else {
                this.scrollBar.setRange(n2, n);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a new worker after stop(), then resizes the scroll bar for the current listing.
     */
    public final void update() {
        if (this.worker == null) {
            this.running = true;
            this.worker = new Thread(this);
            this.worker.start();
        }
        this.updateScrollBar();
    }

    /**
     * Acts only while this browser is the current screen: the command bar drops this as listener,
     * builds its options for screenId, setCallback adds this browser's entries, and the labels are
     * updated.
     */
    public final void setState(final byte type) {
        if (type != WinduMIDlet.instance.screenManager.currentScreenType) {
            return;
        }
        WinduMIDlet.instance.commandBar.detachListener(this);
        this.setCallback(WinduMIDlet.instance.commandBar.buildOptions(this, this.screenId));
        WinduMIDlet.instance.commandBar.updateLabels(this);
    }

    /**
     * Adds the option ids for the browse mode to the menu list; commandAction handles menuCommands
     * entries with the same numbers.
     */
    public final void setCallback(final OptionNode list) {
        if (list == null) {
            return;
        }
        switch (this.browseMode) {
            case 1: {
                list.addChild(0, this.screenId);
                list.addChild(2, this.screenId);
                break;
            }
            case 2: {
                list.addChild(0, this.screenId);
                list.addChild(2, this.screenId);
                break;
            }
            case 3: {
                list.addChild(0, this.screenId);
                break;
            }
            case 4: {
                list.addChild(0, this.screenId);
                break;
            }
            case 6: {
                // Mode 6 gets the full file menu, but only once a listing exists and the list is
                // shown.
                if (!this.listVisible || this.rootNode == null || this.rootNode.children == null) {
                    break;
                }
                final OptionNode addChild = list.addChild(65, this.screenId);
                addChild.addChild(65, this.screenId);
                addChild.addChild(66, this.screenId);
                // Rename, properties and delete appear only when a file, not a folder, is
                // selected; onKeyUp rebuilds the menu when this changes.
                if (this.isFileSelected()) {
                    //选中的是文件
                    addChild.addChild(67, this.screenId); //重命名
                    addChild.addChild(68, this.screenId); //文件属性
                    addChild.addChild(69, this.screenId); //删除
                }
                if (this.deepPath == 1) {
                    //深层目录才会显示
                    addChild.addChild(79, this.screenId); //新建文件夹
                }
                // 73 is refresh; the 75 submenu holds 82 folders, 83 text files, 84 images and 85
                // the full list.
                addChild.addChild(73, this.screenId); //刷新
                if (this.deepPath == 1) {
                    //深层目录才会显示
                    final OptionNode addChild2 = addChild.addChild(75, this.screenId);
                    addChild2.addChild(75, this.screenId);
                    addChild2.addChild(82, this.screenId);
                    addChild2.addChild(83, this.screenId);
                    addChild2.addChild(84, this.screenId);
                    addChild2.addChild(85, this.screenId);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Passes any command to commandAction.
     */
    public final void addCommand2(final Command command, final byte b) {
        this.commandAction(command, null);
    }

    /**
     * Hands drawing to whatever screen is current.
     */
    public final void draw(final TranslatedGraphics translatedGraphics) {
        WinduMIDlet.instance.screenManager.currentScreen().draw(translatedGraphics);
    }

    /**
     * When another screen is on top, pushes this browser as a temporary screen; when it is already
     * current, restarts the worker if needed, sets up the command bar with this as listener,
     * rebuilds the menu and shows the screen manager.
     */
    public final void refresh() {
        if (WinduMIDlet.instance.screenManager.currentScreenType != this.screenId) {
            WinduMIDlet.instance.screenManager.pushTemporary(this);
        }
        else {
            this.update();
            WinduMIDlet.instance.commandBar.prepareMenu("", this.screenId);
            WinduMIDlet.instance.commandBar.showMessageAt(103, "", 2);
            WinduMIDlet.instance.commandBar.listener = this;
            this.setState(this.screenId);
            WinduMIDlet.instance.showDisplayable(WinduMIDlet.instance.screenManager);
        }
    }

    /**
     * Clears the listing, input box, menu and dialog state, the tab and the shared error flag;
     * stop() calls it on the UI thread and task 4 on the worker.
     */
    private void reset2() {
        this.rootNode = null;
        this.nameBox = null;
        if (this.dialog == null) {
            this.dialog = null;
        }
        this.taskState = -1;
        this.lastMenuState = -1;
        this.menuState = -1;
        this.pendingAction = -1;
        this.dialogAction = 0;
        this.currentTab = 0;
        FileBrowser.directoryError = false;
    }

    /**
     * Handles menu commands, the commands of the name box, input form and alerts, and the
     * confirmation of the delete dialog. Long file work is passed to the worker.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        // Back: modes 3, 4 and 6 stop the worker and go to the screen manager; the other modes
        // leave the worker running, clear the choice, set the parent field to "无" and show the
        // parent form.
        if (command == UiResources.menuCommands[0]) { //返回
            WinduMIDlet.instance.screenManager.popTemporary(this.screenId);
            final Displayable target;
            if (this.browseMode == 6) {
                this.stop();
                target = WinduMIDlet.instance.screenManager;
            }
            else if (this.browseMode != 3 && this.browseMode != 4) {
                this.selectedFile = null;
                this.parentScreen.getField().setText("无");
                target = this.parentScreen;
            }
            else {
                this.stop();
                target = WinduMIDlet.instance.screenManager;
            }
            WinduMIDlet.instance.showDisplayable(target);
        }
        else if (command == this.backCommand) {
            WinduMIDlet.instance.screenManager.currentScreen().refresh();
            if (this.nameBox != null) {
                this.nameBox.removeCommand(this.createCommand);
                this.nameBox.removeCommand(this.backCommand);
                this.nameBox = null;
            }
            if (this.inputForm != null) {
                this.inputForm.removeCommand(this.okCommand);
                this.inputForm.removeCommand(this.backCommand);
                this.inputField = null;
                this.inputForm = null;
            }
        }
        else if (command == this.createCommand) {
            if (this.browseMode == 4) {
                final Alert alert = new Alert("保存文本");
                alert.addCommand(UiResources.menuCommands[6]);
                alert.setCommandListener(this);
                this.pendingName = this.nameBox.getString();
                if (!WinduMIDlet.instance.fileStore.saveDirectory.equals(this.currentPath)) {
                    WinduMIDlet.instance.fileStore.saveDirectory = this.currentPath;
                    Storage.save(WinduMIDlet.instance.fileStore);
                }
                this.readTask = new FileTransferTask(WinduMIDlet.instance, this.currentPath + this.pendingName, WinduMIDlet.instance.getPageText(), null);
                this.readTask.startWithAlert(alert, 4, this.screenId);
            }
            else {
                // Otherwise the typed name plus "/" is handed to the worker as a folder to create
                // (task 2).
                synchronized (this.worker) {
                    this.pendingName = this.nameBox.getString() + "/";
                    this.nameBox.removeCommand(this.createCommand);
                    this.nameBox.removeCommand(this.backCommand);
                    this.taskState = 2;
                    try {
                        this.worker.notify();
                    }
                    catch (Exception ex) {}
                }
            }
        }
        else if (command == UiResources.menuCommands[2]) { //选择文件
            if (this.rootNode == null || this.rootNode.children == null) {
                return;
            }
            switch (this.currentTab) {
                case 0: {
                    this.selectedFile = ((FileNode) this.rootNode.children.elementAt(this.rootNode.positions[1])).name;
                    break;
                }
                case 1: {
                    this.selectedFile = ((FileNode) this.textTab.children.elementAt(this.textTab.positions[1])).name;
                    break;
                }
                case 2: {
                    this.selectedFile = ((FileNode) this.folderTab.children.elementAt(this.folderTab.positions[1])).name;
                    break;
                }
                case 3: {
                    this.selectedFile = ((FileNode) this.imageTab.children.elementAt(this.imageTab.positions[1])).name;
                    break;
                }
            }
            // Any name ending in "/" is a folder, including the up label.
            if (this.selectedFile.equals(FileBrowser.TRIGGER_PAGE_UP) || this.selectedFile.endsWith("/")) {
                this.scheduleLoad(this.selectedFile, 0);
            }
            else {
                // In modes 2 and 4 listings hold only folders and "保存到这里", so reaching this switch
                // there means that row was chosen.
                switch (this.browseMode) {
                    // Upload: the parent field gets the bare name, openFile the full URL, and the
                    // folder is stored as the open folder when it changed.
                    case 1: {
                        this.parentScreen.getField().setText(this.selectedFile);
                        if (!WinduMIDlet.instance.fileStore.openDirectory.equals(this.currentPath)) {
                            WinduMIDlet.instance.fileStore.openDirectory = this.currentPath;
                            Storage.save(WinduMIDlet.instance.fileStore);
                        }
                        WinduMIDlet.instance.fileStore.openFile = this.currentPath + this.selectedFile;
                        WinduMIDlet.instance.screenManager.popTemporary(this.screenId);
                        WinduMIDlet.instance.showDisplayable(this.parentScreen);
                        break;
                    }
                    // Save location: the parent field gets the folder URL, not a file name, and it
                    // is always stored as the save folder.
                    case 2: {
                        this.parentScreen.getField().setText(this.currentPath);
                        WinduMIDlet.instance.fileStore.saveDirectory = this.currentPath;
                        Storage.save(WinduMIDlet.instance.fileStore);
                        WinduMIDlet.instance.screenManager.popTemporary(this.screenId);
                        WinduMIDlet.instance.showDisplayable(this.parentScreen);
                        break;
                    }
                    case 3: {
                        // The check is on the last three letters only, with no dot needed.
                        if (!this.selectedFile.endsWith("txt")) {
                            WinduMIDlet.showAlert("请选择txt文本文件。", null, WinduMIDlet.instance.screenManager, "", "返回", this.returnScreen, 0);
                            this.selectedFile = null;
                            break;
                        }
                        final Alert alert2 = new Alert("读取文本");
                        alert2.addCommand(UiResources.menuCommands[6]);
                        alert2.setCommandListener(this);
                        if (!WinduMIDlet.instance.fileStore.openDirectory.equals(this.currentPath)) {
                            WinduMIDlet.instance.fileStore.openDirectory = this.currentPath;
                            Storage.save(WinduMIDlet.instance.fileStore);
                        }
                        this.readTask = new FileTransferTask(WinduMIDlet.instance, this.currentPath + this.selectedFile, this.selectedFile, null);
                        this.readTask.startWithAlert(alert2, 3, this.screenId);
                        break;
                    }
                    // Asks for a file name, "by.txt" by default with at most 10 characters; the
                    // name box's create command then starts the save.
                    case 4: {
                        this.selectedFile = null;
                        final String s = "by.txt";
                        final String s2 = "保存文件名";
                        this.nameBox = null;
                        this.nameBox = new TextBox(s2, s, 10, 0);
                        this.nameBox.addCommand(this.createCommand);
                        this.nameBox.addCommand(this.backCommand);
                        this.nameBox.setCommandListener(this);
                        WinduMIDlet.instance.showDisplayable(this.nameBox);
                        break;
                    }
                    case 6: {
                        // Case-insensitive extension check. The reader is made once and kept in
                        // WinduMIDlet.preferences; any exception from making it or opening the
                        // book gives the "打开失败" alert.
                        final String lowerCase = this.selectedFile.toLowerCase();
                        if (lowerCase.endsWith(".txt") || lowerCase.endsWith(".umd") || lowerCase.endsWith(".brm")) {
                            if (!WinduMIDlet.instance.fileStore.openDirectory.equals(this.currentPath)) {
                                WinduMIDlet.instance.fileStore.openDirectory = this.currentPath;
                                Storage.save(WinduMIDlet.instance.fileStore);
                            }
                            try {
                                if (WinduMIDlet.instance.preferences == null) {
                                    WinduMIDlet.instance.preferences = new BookReader(WinduMIDlet.instance, WinduMIDlet.instance.screenManager.currentScreen());
                                }
                                WinduMIDlet.instance.preferences.openBook(this.currentPath + this.selectedFile);
                                WinduMIDlet.instance.screenManager.popTemporary(this.screenId);
                            }
                            catch (Exception ex2) {
                                WinduMIDlet.showAlert("打开失败", null, WinduMIDlet.instance.screenManager, "", "返回", this.returnScreen, 0);
                            }
                        }
                        else {
                            this.dialog = null;
                            this.dialog = new OptionDialog(this, "文件", "文件格式不对无法打开", "确定", null, 200, 150);
                            this.dialog.refresh();
                        }
                        break;
                    }
                }
            }
        }
        else if (command == UiResources.menuCommands[6]) {
            WinduMIDlet.instance.screenManager.currentScreen().refresh();
            if (this.readTask != null) {
                this.readTask.stop();
                this.readTask = null;
            }
        }
        else if (command == this.okCommand) {
            WinduMIDlet.instance.screenManager.currentScreen().refresh();
            this.inputText = this.inputField.getString();
            for (int i = 0; i < this.inputText.length(); ++i) {
                final char c = this.inputText.toCharArray()[i];
                //只允许字母、数字和非 ASCII 字符
                if (c < '\0' || c > '/') {
                    if (c < ':' || c > '@') {
                        if (c < '[' || c > '`') {
                            if (c < '{' || c > '\u007f') {
                                continue;
                            }
                        }
                    }
                }
                this.dialog = null;
                this.dialog = new OptionDialog(this, "文件名", "您使用了非法字符请您修正", "确定", null, 200, 150);
                this.dialog.refresh();
                return;
            }
            if (this.inputForm != null) {
                this.inputForm.removeCommand(this.okCommand);
                this.inputForm.removeCommand(this.backCommand);
                this.inputField = null;
                this.inputForm = null;
            }
            // The text is kept in inputText before the worker is woken, because tasks 2 and 6 read
            // it there; a new folder name also gets its trailing "/".
            switch (this.pendingAction) {
                case 0: {
                    synchronized (this.worker) {
                        this.taskState = 6;
                        try {
                            this.worker.notify();
                        }
                        catch (Exception ex3) {}
                    }
                    break;
                }
                case 1: {
                    this.pendingName = this.inputText + "/";
                    synchronized (this.worker) {
                        this.taskState = 2;
                        try {
                            this.worker.notify();
                        }
                        catch (Exception ex4) {}
                    }
                    break;
                }
            }
            this.pendingAction = -1;
        }
        else if (command == UiResources.menuCommands[66]) {
            this.commandAction(UiResources.menuCommands[2], null);
        }
        else if (command == UiResources.menuCommands[67]) {
            this.showInputForm("重命名", "请输入文件名：");
            this.pendingAction = 0;
        }
        else if (command == UiResources.menuCommands[68]) {
            synchronized (this.worker) {
                this.taskState = 7;
                try {
                    this.worker.notify();
                }
                catch (Exception ex5) {}
            }
        }
        else if (command == UiResources.menuCommands[69]) {
            this.dialog = new OptionDialog(this, "文件", "是否删除文件", "确定", "取消", 200, 150);
            this.dialogAction = this.dialog.returnScreenId;
            this.dialog.refresh();
        }
        else if (command == UiResources.menuCommands[79]) {
            this.showInputForm("新建文件夹", "请输入文件夹名：");
            this.pendingAction = 1;
        }
        else if (command == UiResources.menuCommands[73]) {
            synchronized (this.worker) {
                this.taskState = 8;
                try {
                    this.worker.notify();
                }
                catch (Exception ex6) {}
            }
        }
        else if (command == UiResources.menuCommands[82]) {
            // 82, 83 and 84 build the folder, text and image tabs from rootNode; 85 goes back to
            // the full list.
            this.showFolderTab();
        }
        else if (command == UiResources.menuCommands[83]) {
            this.showTextTab();
        }
        else if (command == UiResources.menuCommands[84]) {
            this.showImageTab();
        }
        else if (command == UiResources.menuCommands[85]) {
            this.currentTab = 0;
            WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
        }
        else if (command.getCommandType() == 4 && this.dialogAction == this.dialog.returnScreenId) {
            synchronized (this.worker) {
                this.taskState = 5;
                try {
                    this.worker.notify();
                }
                catch (Exception ex7) {}
            }
            this.dialog.close();
            this.dialogAction = 0;
        }
    }

    /**
     * Ends the worker: running is cleared and the worker woken with taskState -1, so after wait()
     * returns the loop ends. This blocks until the worker is waiting, and only then is the state
     * cleared.
     */
    private void stop() {
        this.running = false;
        if (this.worker != null) {
            synchronized (this.worker) {
                this.taskState = -1;
                try {
                    this.worker.notify();
                }
                catch (Exception ex) {}
            }
        }
        this.reset2();
        this.worker = null;
    }

    private void loadRoots() {
        this.currentPath = "";
        Vector listRoots = null;
        try {
            listRoots = listRoots();
        }
        catch (Exception o) {
            WinduMIDlet.showAlert("无法浏览手机存储盘，请检查系统的文件访问权限设置，允许程序访问本地数据！(详细信息:" + o.toString() + ")", null, WinduMIDlet.instance.screenManager, "", "返回", this.returnScreen, 0);
            this.rootNode.children.removeAllElements();
            this.rootNode = null;
            return;
        }
        this.rootNode = new FileNode(this, "手机");
        if (listRoots != null) {
            String s = this.currentPath = "file:///";
            for (int i = 0; i < listRoots.size(); ++i) {
                final String s2 = (String) listRoots.elementAt(i);
                String substring2;
                if (s2.indexOf(s) >= 0) {
                    substring2 = s2.substring(s.length());
                }
                else {
                    substring2 = s2;
                }
                this.rootNode.add(substring2);
            }
        }
        else {
            // A null enumeration from the platform resets the file state and shows "打开失败".
            WinduMIDlet.instance.resetFileState();
            WinduMIDlet.showAlert("打开失败", null, WinduMIDlet.instance.screenManager, "", "返回", this.returnScreen, 0);
        }
        this.updateScrollBar();
        this.needsRedraw = true;
    }

    /**
     * Runs on the worker. The up label goes one level higher; a row name or full URL ending in "/"
     * goes into that folder; other names are ignored. Afterwards deepPath is worked out again, the
     * menu rebuilt and the scroll bar resized. Exceptions are printed and leave the listing as it
     * was.
     */
    private void navigateTo(String s) {
        if (s == null) {
            WinduMIDlet.showAlert("文件（夹）名为空,无法进行操作!", null, WinduMIDlet.instance.screenManager, "", "返回", this.returnScreen, 0);
            return;
        }
        try {
            // No listing yet: s is opened directly.
            if (this.rootNode == null) {
                this.rootNode = this.listDirectory(s);
            }
            else if (s.equals(FileBrowser.TRIGGER_PAGE_UP)) {
                FileNode parentNode = this.rootNode.parent;
                final int n = this.currentPath.lastIndexOf("/".toCharArray()[0], this.currentPath.length() - 2) + 1;
                if (parentNode == null) {
                    if (n == "file:///".length()) {
                        final FileNode previous = this.rootNode;
                        this.loadRoots();
                        if (this.rootNode != null) {
                            this.rootNode.replaceChild(previous);
                        }
                        parentNode = null;
                        this.deepPath = 0;
                        WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
                    }
                    else {
                        // No cached parent: the parent folder is read from disk, and it is inside
                        // a root, so deepPath becomes 1.
                        parentNode = this.listDirectory(this.currentPath.substring(0, n));
                        this.deepPath = 1;
                        WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
                    }
                }
                if (parentNode != null) {
                    // Paths of 5 characters or fewer, such as "" after a root listing, are set to
                    // "" rather than cut.
                    if (this.currentPath.length() > 5) {
                        this.currentPath = this.currentPath.substring(0, n);
                    }
                    else {
                        this.currentPath = "";
                    }
                    this.rootNode.parent = parentNode;
                    parentNode.replaceChild(this.rootNode);
                    this.rootNode = parentNode;
                    byte b = 0;
                    for (int i = 0; i < this.currentPath.length(); ++i) {
                        if ('/' == this.currentPath.toCharArray()[i]) {
                            ++b;
                        }
                    }
                    if (b > 3) {
                        this.deepPath = 1;
                        WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
                    }
                    else {
                        this.deepPath = 0;
                        WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
                    }
                }
                if (this.currentTab != 0) {
                    this.currentTab = 0;
                }
            }
            else {
                // Names without a trailing "/" are files and do nothing here.
                if (!s.endsWith("/")) {
                    return;
                }
                FileNode childNode = this.rootNode.findChild(s);
                if (!s.startsWith("file:///")) {
                    s = this.currentPath + s;
                }
                // A cached child node from findChild is used again only if it already has
                // children; otherwise the folder is read from disk.
                if (childNode == null || childNode.children == null) {
                    childNode = this.listDirectory(s);
                }
                // When the folder cannot be listed, childNode stays null and the browser stays
                // where it was.
                if (childNode != null) {
                    if (this.rootNode.children != null) {
                        this.rootNode.replaceChild(childNode);
                        childNode.parent = this.rootNode;
                    }
                    this.rootNode = childNode;
                    this.currentPath = s;
                }
                if (this.currentTab != 0) {
                    this.currentTab = 0;
                }
                // Counts the slashes of the new path to set deepPath, as in the up branch.
                byte b2 = 0;
                for (int i = 0; i < this.currentPath.length(); ++i) {
                    if ('/' == this.currentPath.toCharArray()[i]) {
                        ++b2;
                    }
                }
                if (b2 > 3) {
                    this.deepPath = 1;
                }
                else {
                    this.deepPath = 0;
                }
                WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
            }
            this.updateScrollBar();
            this.needsRedraw = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads one folder URL (which must end in "/") into a new node. In save mode the rows are
     * "保存到这里", the up label and then only the sub-folders; otherwise the up label and every entry.
     * Returns null on any failure, after an alert or a fall back to the root list.
     */
    private FileNode listDirectory(final String s) {
        if (!s.endsWith("/")) {
            return null;
        }
        Enumeration list = null;
        boolean b = false;
        String s2 = "";
        FileConnection fileConnection = null;
        try {
            // The connection is closed in finally whatever happens; the enumeration returned by
            // list() is read after that.
            fileConnection = (FileConnection) Connector.open(s, this.accessMode);
            list = fileConnection.list();
        }
        catch (SecurityException ex) {
            b = true;
            s2 = "*文件操作被拒绝,可能没获得许可或访问盘写保护!";
            WinduMIDlet.instance.resetFileState();
        }
        catch (IllegalArgumentException ex2) {
            b = true;
            s2 = "*访问路径错误或者不存在,无法进行操作!";
        }
        catch (Exception ex3) {
            this.loadRoots();
            return null;
        }
        finally {
            if (fileConnection != null) {
                try {
                    fileConnection.close();
                }
                catch (Exception ex4) {
                    ex4.printStackTrace();
                }
            }
        }
        // Permission or path errors store "无" as the open folder, so the constructor does not try
        // this folder again next time.
        if (b) {
            WinduMIDlet.instance.fileStore.openDirectory = "无";
            Storage.save(WinduMIDlet.instance.fileStore);
            WinduMIDlet.showAlert(s2, null, WinduMIDlet.instance.screenManager, "", "返回", this.returnScreen, 0);
            return null;
        }
        if (list == null) {
            WinduMIDlet.showAlert(s2, null, WinduMIDlet.instance.screenManager, "", "返回", this.returnScreen, 0);
            return null;
        }
        final FileNode fileNode = new FileNode(this, s);
        if (this.saveMode) {
            fileNode.add("保存到这里");
        }
        fileNode.add("..(返回上一级)/");
        while (list.hasMoreElements()) {
            final String s3 = (String) list.nextElement();
            if (!this.saveMode || s3.endsWith("/")) {
                fileNode.add(s3);
            }
        }
        return fileNode;
    }

    /**
     * Asks the worker to open the given row name or URL (task 0). The second argument is not used.
     */
    private void scheduleLoad(final String pendingPath, final int n) {
        synchronized (this.worker) {
            this.pendingPath = pendingPath;
            this.taskState = 0;
            try {
                this.worker.notify();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Worker loop. Each pass takes the monitor, carries out the request in taskState, and waits
     * for the next notify(). It exits when running is false after waking, or at once on task 4.
     */
    public final void run() {
        while (this.running) {
            synchronized (this.worker) {
                switch (this.taskState) {
                    // Task 0, set by scheduleLoad and by the constructor for a saved start folder.
                    case 0: {
                        this.navigateTo(this.pendingPath);
                        this.taskState = -1;
                        WinduMIDlet.instance.screenManager.swapTemp();
                        break;
                    }
                    // Task 1: the constructor's default when no start folder is set.
                    case 1: {
                        this.loadRoots();
                        this.taskState = -1;
                        break;
                    }
                    case 2: {
                        boolean b = false;
                        String s2 = null;
                        if (this.inputText.length() == 0) {
                            this.dialog = new OptionDialog(this, "创建文件夹", "文件夹名不能为空", "确定", null, 200, 150);
                            this.dialog.refresh();
                        }
                        else {
                            try {
                                final String currentPath = this.currentPath + this.pendingName;
                                // Mode 3 of Connector is read/write, needed for mkdir; an existing
                                // folder is not an error.
                                final FileConnection fileConnection = (FileConnection) Connector.open(currentPath, 3);
                                try {
                                    if (!fileConnection.exists()) {
                                        fileConnection.mkdir();
                                    }
                                }
                                finally {
                                    fileConnection.close();
                                }
                                // The new name is added to the listing without reading the folder
                                // again; with no listing, the new folder itself is opened.
                                if (this.rootNode != null) {
                                    this.rootNode.add(this.pendingName);
                                }
                                else {
                                    this.currentPath = currentPath;
                                    this.navigateTo(this.currentPath);
                                }
                                // The cursor jumps to the last row, where the new entry was added:
                                // with 5 rows and the cursor at 1, it moves by 5 - 1 - 1 = 3 to
                                // row 4.
                                if (this.currentTab == 2) {
                                    this.folderTab.add(this.pendingName);
                                    final int n = this.folderTab.children.size() - this.folderTab.positions[1];
                                    this.folderTab.positions[1] += n - 1;
                                }
                                final int n2 = this.rootNode.children.size() - this.rootNode.positions[1];
                                this.rootNode.positions[1] += n2 - 1;
                                WinduMIDlet.instance.screenManager.currentScreen().refresh();
                                this.nameBox = null;
                            }
                            catch (SecurityException ex) {
                                b = true;
                                s2 = "文件操作被拒绝,可能没获得许可或访问盘写保护!";
                                WinduMIDlet.instance.resetFileState();
                            }
                            catch (IllegalArgumentException ex2) {
                                b = true;
                                s2 = "访问路径错误或者不存在,无法进行操作!";
                                WinduMIDlet.instance.resetFileState();
                            }
                            catch (Exception ex3) {
                                b = true;
                                s2 = "文件访问或读写被拒绝,无法进行操作!";
                                WinduMIDlet.instance.resetFileState();
                            }
                            if (b) {
                                WinduMIDlet.showAlert(s2, null, WinduMIDlet.instance.screenManager, "", "返回", this.returnScreen, 0);
                            }
                        }
                        this.taskState = -1;
                        break;
                    }
                    // Task 3: reopens pendingPath and refreshes the current screen.
                    case 3: {
                        this.navigateTo(this.pendingPath);
                        WinduMIDlet.instance.screenManager.currentScreen().refresh();
                        this.nameBox = null;
                        this.taskState = -1;
                        break;
                    }
                    // Task 4 clears the state and ends the thread without waiting again.
                    case 4: {
                        this.reset2();
                        return;
                    }
                    // Task 5 deletes the selected file of the current tab after the confirmation;
                    // folders get a "无法删除文件夹" dialog instead.
                    case 5: {
                        deletion: {
                            if (this.rootNode.children.size() > 0) {
                                boolean b2 = false;
                                switch (this.currentTab) {
                                    case 0: {
                                        final String name = ((FileNode) this.rootNode.children.elementAt(this.rootNode.positions[1])).name;
                                        if (!name.endsWith("/")) {
                                            b2 = true;
                                        }
                                        if (!b2) {
                                            this.dialog = new OptionDialog(this, "删除文件", "无法删除文件夹", "确定", null, 200, 150);
                                            this.dialog.refresh();
                                            break deletion;
                                        }
                                        // The cursor is moved before deleting: from row 1 to row
                                        // 0, or from the last row back one (with 5 rows, 4 becomes
                                        // 3), so it still points into the list after the row goes.
                                        if (this.rootNode.positions[1] == 1) {
                                            this.rootNode.positions[1] = 0;
                                        }
                                        else if (this.rootNode.positions[1] == this.rootNode.children.size() - 1) {
                                            --this.rootNode.positions[1];
                                        }
                                        // The row is removed only when deleteFile reports success,
                                        // which includes a file that was already gone.
                                        if (this.deleteFile(this.currentPath, name)) {
                                            this.rootNode.remove(name);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        final String name2 = ((FileNode) this.textTab.children.elementAt(this.textTab.positions[1])).name;
                                        if (!name2.endsWith("/")) {
                                            b2 = true;
                                        }
                                        if (!b2) {
                                            this.dialog = new OptionDialog(this, "删除文件", "无法删除文件夹", "确定", null, 200, 150);
                                            this.dialog.refresh();
                                            break deletion;
                                        }
                                        if (this.textTab.positions[1] == 1) {
                                            this.textTab.positions[1] = 0;
                                        }
                                        else if (this.textTab.positions[1] == this.textTab.children.size() - 1) {
                                            --this.textTab.positions[1];
                                        }
                                        // In the filtered tabs the rootNode cursor is moved by the
                                        // same rule using its own index, and the name is removed
                                        // from both lists.
                                        if (this.rootNode.positions[1] == 1) {
                                            this.rootNode.positions[1] = 0;
                                        }
                                        else if (this.rootNode.positions[1] == this.rootNode.children.size() - 1) {
                                            --this.rootNode.positions[1];
                                        }
                                        if (this.deleteFile(this.currentPath, name2)) {
                                            this.textTab.remove(name2);
                                            this.rootNode.remove(name2);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        final String name3 = ((FileNode) this.folderTab.children.elementAt(this.folderTab.positions[1])).name;
                                        if (!name3.endsWith("/")) {
                                            b2 = true;
                                        }
                                        if (!b2) {
                                            this.dialog = new OptionDialog(this, "删除文件", "无法删除文件夹", "确定", null, 200, 150);
                                            this.dialog.refresh();
                                            break deletion;
                                        }
                                        if (this.folderTab.positions[1] == 1) {
                                            this.folderTab.positions[1] = 0;
                                        }
                                        else if (this.folderTab.positions[1] == this.folderTab.children.size() - 1) {
                                            --this.folderTab.positions[1];
                                        }
                                        if (this.rootNode.positions[1] == 1) {
                                            this.rootNode.positions[1] = 0;
                                        }
                                        else if (this.rootNode.positions[1] == this.rootNode.children.size() - 1) {
                                            --this.rootNode.positions[1];
                                        }
                                        if (this.deleteFile(this.currentPath, name3)) {
                                            this.folderTab.remove(name3);
                                            this.rootNode.remove(name3);
                                        }
                                        break;
                                    }
                                    case 3: {
                                        final String name4 = ((FileNode) this.imageTab.children.elementAt(this.imageTab.positions[1])).name;
                                        if (!name4.endsWith("/")) {
                                            b2 = true;
                                        }
                                        if (!b2) {
                                            this.dialog = new OptionDialog(this, "删除文件", "无法删除文件夹", "确定", null, 200, 150);
                                            this.dialog.refresh();
                                            break deletion;
                                        }
                                        if (this.imageTab.positions[1] == 1) {
                                            this.imageTab.positions[1] = 0;
                                        }
                                        else if (this.imageTab.positions[1] == this.imageTab.children.size() - 1) {
                                            --this.imageTab.positions[1];
                                        }
                                        if (this.rootNode.positions[1] == 1) {
                                            this.rootNode.positions[1] = 0;
                                        }
                                        else if (this.rootNode.positions[1] == this.rootNode.children.size() - 1) {
                                            --this.rootNode.positions[1];
                                        }
                                        if (this.deleteFile(this.currentPath, name4)) {
                                            this.imageTab.remove(name4);
                                            this.rootNode.remove(name4);
                                        }
                                        break;
                                    }
                                }
                                this.taskState = 3;
                                synchronized (this.worker) {
                                    try {
                                        this.worker.notify();
                                    }
                                    catch (Exception ex4) {}
                                }
                            }
                        }
                        this.taskState = -1;
                        break;
                    }
                    // Task 6: rename using inputText from the input form.
                    case 6: {
                        this.renameSelected();
                        this.taskState = -1;
                        break;
                    }
                    // Task 7: properties of the selected file; folders get a dialog saying their
                    // properties cannot be shown.
                    case 7: {
                        if (this.rootNode.children.size() > 0) {
                            String name5 = "";
                            boolean b3 = false;
                            switch (this.currentTab) {
                                case 0: {
                                    name5 = ((FileNode) this.rootNode.children.elementAt(this.rootNode.positions[1])).name;
                                    break;
                                }
                                case 1: {
                                    name5 = ((FileNode) this.textTab.children.elementAt(this.textTab.positions[1])).name;
                                    break;
                                }
                                case 2: {
                                    name5 = ((FileNode) this.folderTab.children.elementAt(this.folderTab.positions[1])).name;
                                    break;
                                }
                                case 3: {
                                    name5 = ((FileNode) this.imageTab.children.elementAt(this.imageTab.positions[1])).name;
                                    break;
                                }
                            }
                            if (!name5.endsWith("/")) {
                                b3 = true;
                            }
                            if (!b3) {
                                this.dialog = new OptionDialog(this, "文件属性", "无法查看文件夹属性", "确定", null, 200, 150);
                                this.dialog.refresh();
                            }
                            else {
                                this.showFileInfo(this.currentPath, name5);
                            }
                        }
                        this.taskState = -1;
                        break;
                    }
                    // Task 8, refresh. Inside a root the current folder is read again and the full
                    // list shown; at the root level task 3 is posted instead.
                    case 8: {
                        if (this.deepPath == 1) {
                            final FileNode listDirectory = this.listDirectory(this.currentPath);
                            if (listDirectory != null) {
                                this.rootNode = listDirectory;
                                if (this.currentTab != 0) {
                                    this.currentTab = 0;
                                }
                                this.idleTicks = 0;
                                this.needsRedraw = true;
                                this.taskState = -1;
                                this.lastMenuState = -1;
                                WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
                            }
                            break;
                        }
                        this.taskState = 3;
                        synchronized (this.worker) {
                            try {
                                this.worker.notify();
                            }
                            catch (Exception ex5) {}
                        }
                        break;
                    }
                    default: {
                        this.taskState = -1;
                        break;
                    }
                }
                // Waits for the next request; the UI thread can take the monitor only while the
                // worker is waiting here or between passes.
                try {
                    this.worker.wait();
                }
                catch (Exception ex6) {}
            }
        }
    }

    /** 返回总容量最大的存储根路径。 */
    private static String findLargestRoot() {
        // Roots are tried from last to first, and only a strictly larger size replaces the best,
        // so between equal sizes the root later in the list wins. Any exception ends the scan and
        // keeps the best so far, or "" if none was found.
        String s = "";
        long n2 = 0L;
        try {
            final Vector listRoots = listRoots();
            for (int i = listRoots.size() - 1; i >= 0; --i) {
                final FileConnection fileConnection = (FileConnection) Connector.open((String) listRoots.elementAt(i), 1);
                try {
                    final long totalSize = fileConnection.totalSize();
                    if (n2 < totalSize) {
                        s = (String) listRoots.elementAt(i);
                        n2 = totalSize;
                    }
                }
                finally {
                    fileConnection.close();
                }
            }
        }
        catch (Exception ex) {}
        return s;
    }

    private static Vector listRoots() {
        Vector vector = null;
        Enumeration listRoots = null;
        try {
            listRoots = FileSystemRegistry.listRoots();
        }
        catch (Exception ex) {
            FileBrowser.directoryError = true;
            throw ex;
        }
        if (listRoots != null) {
            vector = new Vector();
            while (listRoots.hasMoreElements()) {
                vector.addElement("file:///" + (String) listRoots.nextElement());
            }
        }
        return vector;
    }

    /**
     * Makes sure a folder URL exists, creating it with a read/write connection when missing;
     * returns false for a path without a trailing "/" or on any exception.
     */
    private static boolean ensureDirectory(final String s) {
        if (s.endsWith("/")) {
            try {
                final FileConnection fileConnection = (FileConnection) Connector.open(s, 3);
                if (!fileConnection.exists()) {
                    fileConnection.mkdir();
                }
                fileConnection.close();
                return true;
            }
            catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    public static void initDefaultFolder() {
        if (!FileBrowser.defaultFolder.startsWith("file:///") && ((FileBrowser.defaultFolder = Storage.read("defFolder", 1)) == null || !FileBrowser.defaultFolder.startsWith("file:///"))) {
            FileBrowser.defaultFolder = findLargestRoot();
            if (FileBrowser.defaultFolder.startsWith("file:///")) {
                FileBrowser.defaultFolder = FileBrowser.defaultFolder + "ebooks" + "/";
                if (ensureDirectory(FileBrowser.defaultFolder)) {
                    Storage.write("defFolder", FileBrowser.defaultFolder, 1);
                    return;
                }
            }
            FileBrowser.defaultFolder = "";
        }
    }

    /**
     * Shows a Form holding one text field of at most 15 characters with the given labels;
     * okCommand and backCommand come back to commandAction.
     */
    private void showInputForm(final String s, final String s2) {
        this.inputForm = null;
        this.inputField = null;
        this.inputForm = new Form(s);
        this.inputField = new TextField(s2, "", 15, 0);
        this.inputForm.addCommand(this.okCommand);
        this.inputForm.addCommand(this.backCommand);
        this.inputForm.append(this.inputField);
        this.inputForm.setCommandListener(this);
        WinduMIDlet.instance.showDisplayable(this.inputForm);
    }

    /**
     * True when the selected row of the current tab is a file; false for folders, empty lists and
     * the folder tab, which holds only folders.
     */
    private boolean isFileSelected() {
        switch (this.currentTab) {
            case 0: {
                if (this.rootNode.children.size() > 0) {
                    if (((FileNode) this.rootNode.children.elementAt(this.rootNode.positions[1])).name.endsWith("/")) {
                        return false;
                    }
                    return true;
                }
                break;
            }
            case 1: {
                if (this.textTab.children.size() > 0) {
                    if (((FileNode) this.textTab.children.elementAt(this.textTab.positions[1])).name.endsWith("/")) {
                        return false;
                    }
                    return true;
                }
                break;
            }
            case 2: {
                return false;
            }
            case 3: {
                if (this.imageTab.children.size() > 0) {
                    if (((FileNode) this.imageTab.children.elementAt(this.imageTab.positions[1])).name.endsWith("/")) {
                        return false;
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive comparison against every row of rootNode, including the up label.
     */
    private boolean isNameUnique(final String s) {
        for (int i = 0; i < this.rootNode.children.size(); ++i) {
            if (((FileNode) this.rootNode.children.elementAt(i)).name.equals(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the text tab: the up label, then every rootNode row ending in txt, umd or brm,
     * ignoring case. The tab's cursor is not reset, and the menu is rebuilt for the new tab.
     */
    private void showTextTab() {
        if (this.textTab != null && this.textTab.children != null) {
            this.textTab.children.removeAllElements();
        }
        this.textTab.add("..(返回上一级)/");
        if (this.rootNode.children.size() > 0) {
            for (int i = 0; i < this.rootNode.children.size(); ++i) {
                final String lowerCase = ((FileNode) this.rootNode.children.elementAt(i)).name.toLowerCase();
                if (lowerCase.endsWith("txt") || lowerCase.endsWith("umd") || lowerCase.endsWith("brm")) {
                    this.textTab.add((FileNode) this.rootNode.children.elementAt(i));
                }
            }
        }
        this.currentTab = 1;
        WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
    }

    /**
     * Copies every row ending in "/"; the up label ends in "/" too, so it is copied here without
     * being added by hand.
     */
    private void showFolderTab() {
        if (this.folderTab != null && this.folderTab.children != null) {
            this.folderTab.children.removeAllElements();
        }
        if (this.rootNode.children.size() > 0) {
            for (int i = 0; i < this.rootNode.children.size(); ++i) {
                if (((FileNode) this.rootNode.children.elementAt(i)).name.endsWith("/")) {
                    this.folderTab.add((FileNode) this.rootNode.children.elementAt(i));
                }
            }
        }
        this.currentTab = 2;
        WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
    }

    /**
     * Rebuilds the image tab the same way, for names ending in jpg, png or bmp, ignoring case.
     */
    private void showImageTab() {
        if (this.imageTab != null && this.imageTab.children != null) {
            this.imageTab.children.removeAllElements();
        }
        this.imageTab.add("..(返回上一级)/");
        if (this.rootNode.children.size() > 0) {
            for (int i = 0; i < this.rootNode.children.size(); ++i) {
                final String lowerCase = ((FileNode) this.rootNode.children.elementAt(i)).name.toLowerCase();
                if (lowerCase.endsWith("jpg") || lowerCase.endsWith("png") || lowerCase.endsWith("bmp")) {
                    this.imageTab.add((FileNode) this.rootNode.children.elementAt(i));
                }
            }
        }
        this.currentTab = 3;
        WinduMIDlet.instance.commandBar.listener.setState(WinduMIDlet.instance.screenManager.currentScreen().getType());
    }

    /**
     * Deletes folder URL plus name; returns true on success or when the file no longer exists, and
     * false after showing an alert for the error.
     */
    private boolean deleteFile(final String s, final String s2) {
        boolean b = false;
        String s3 = null;
        final String string = s + s2;
        try {
            final FileConnection fileConnection2 = (FileConnection) Connector.open(string);
            try {
                if (!fileConnection2.exists()) {
                    System.out.print("文件不存在\n");
                    return true;
                }
                fileConnection2.delete();
            }
            finally {
                fileConnection2.close();
            }
        }
        catch (SecurityException ex) {
            b = true;
            s3 = "文件操作被拒绝,可能没获得许可或访问盘写保护!";
            WinduMIDlet.instance.resetFileState();
        }
        catch (IllegalArgumentException ex2) {
            b = true;
            s3 = "访问路径错误或者不存在,无法进行操作!";
            WinduMIDlet.instance.resetFileState();
            // A bad path also sets the shared error flag, so paint shows the cannot-open warning.
            FileBrowser.directoryError = true;
        }
        catch (Exception ex3) {
            b = true;
            s3 = "文件访问或读写被拒绝,无法进行操作!";
            WinduMIDlet.instance.resetFileState();
        }
        if (b) {
            WinduMIDlet.showAlert(s3, null, WinduMIDlet.instance.screenManager, "", "返回", this.returnScreen, 0);
        }
        return !b;
    }

    /**
     * Renames the selected file to inputText plus the old extension, taken from the first '.', so
     * "my.book.txt" with input "novel" becomes "novel.book.txt". The row name is changed before
     * the file, and set back if the file rename does not happen. Folders return without a message.
     */
    private void renameSelected() {
        if (this.rootNode.children.size() > 0) {
            String substring = "";
            String s = "";
            boolean b = false;
            String s2 = "";
            if (this.inputText.length() == 0) {
                this.dialog = new OptionDialog(this, "重命名", "文件名不能为空", "确定", null, 200, 150);
                this.dialog.refresh();
                return;
            }
            switch (this.currentTab) {
                case 0: {
                    s2 = ((FileNode) this.rootNode.children.elementAt(this.rootNode.positions[1])).name;
                    if (!s2.endsWith("/")) {
                        b = true;
                    }
                    if (!b) {
                        return;
                    }
                    substring = this.currentPath + s2;
                    for (int i = 0; i < s2.length(); ++i) {
                        if ('.' == s2.toCharArray()[i]) {
                            s = s2.substring(i);
                            break;
                        }
                    }
                    // The new name must not match any row in rootNode. Renaming to the current
                    // name is stopped here, because the old name is still in the list.
                    if (!this.isNameUnique(this.inputText + s)) {
                        this.dialog = new OptionDialog(this, "重命名", "文件名不能和列表中的文件名一样", "确定", null, 200, 150);
                        this.dialog.refresh();
                        return;
                    }
                    ((FileNode) this.rootNode.children.elementAt(this.rootNode.positions[1])).name = this.inputText + s;
                    break;
                }
                case 1: {
                    s2 = ((FileNode) this.textTab.children.elementAt(this.textTab.positions[1])).name;
                    if (!s2.endsWith("/")) {
                        b = true;
                    }
                    if (!b) {
                        return;
                    }
                    substring = this.currentPath + s2;
                    for (int j = 0; j < s2.length(); ++j) {
                        if ('.' == s2.toCharArray()[j]) {
                            s = s2.substring(j);
                            break;
                        }
                    }
                    // In the filtered tabs the row is renamed only when rootNode.indexOf finds the
                    // old name; no uniqueness check is made.
                    if (this.rootNode.indexOf(s2) != -1) {
                        ((FileNode) this.textTab.children.elementAt(this.textTab.positions[1])).name = this.inputText + s;
                        break;
                    }
                    break;
                }
                case 2: {
                    s2 = ((FileNode) this.folderTab.children.elementAt(this.folderTab.positions[1])).name;
                    if (!s2.endsWith("/")) {
                        b = true;
                    }
                    if (!b) {
                        return;
                    }
                    substring = this.currentPath + s2;
                    for (int k = 0; k < s2.length(); ++k) {
                        if ('.' == s2.toCharArray()[k]) {
                            s = s2.substring(k);
                            break;
                        }
                    }
                    if (this.rootNode.indexOf(s2) != -1) {
                        ((FileNode) this.folderTab.children.elementAt(this.folderTab.positions[1])).name = this.inputText + s;
                        break;
                    }
                    break;
                }
                case 3: {
                    s2 = ((FileNode) this.imageTab.children.elementAt(this.imageTab.positions[1])).name;
                    if (!s2.endsWith("/")) {
                        b = true;
                    }
                    if (!b) {
                        return;
                    }
                    substring = this.currentPath + s2;
                    for (int l = 0; l < s2.length(); ++l) {
                        if ('.' == s2.toCharArray()[l]) {
                            s = s2.substring(l);
                            break;
                        }
                    }
                    if (this.rootNode.indexOf(s2) != -1) {
                        ((FileNode) this.imageTab.children.elementAt(this.imageTab.positions[1])).name = this.inputText + s;
                        break;
                    }
                    break;
                }
            }
            // No change of name: nothing is done on disk.
            if (s2.equals(this.inputText + s)) {
                return;
            }
            final String string = this.inputText + s;
            final String s3 = substring;
            boolean failed = false;
            boolean renamed = false;
            String s4 = null;
            try {
                final FileConnection fileConnection2 = (FileConnection) Connector.open(s3);
                try {
                    if (!fileConnection2.exists()) {
                        System.out.print("文件不存在\n");
                    }
                    else {
                        // FileConnection.rename takes a bare new name in the same folder, not a
                        // path.
                        fileConnection2.rename(string);
                        renamed = true;
                    }
                }
                finally {
                    fileConnection2.close();
                }
            }
            catch (SecurityException ex) {
                failed = true;
                s4 = "文件操作被拒绝,可能没获得许可或访问盘写保护!";
                WinduMIDlet.instance.resetFileState();
            }
            catch (IllegalArgumentException ex2) {
                failed = true;
                s4 = "访问路径错误或者不存在,无法进行操作!";
                WinduMIDlet.instance.resetFileState();
            }
            catch (Exception ex3) {
                failed = true;
                s4 = "文件访问或读写被拒绝,无法进行操作!";
                WinduMIDlet.instance.resetFileState();
            }
            // A missing file or any exception leaves renamed false, and the old name is put back
            // on the selected row of the current tab.
            if (!renamed) {
                final FileNode tab = this.currentTab == 1 ? this.textTab : this.currentTab == 2 ? this.folderTab : this.currentTab == 3 ? this.imageTab : this.rootNode;
                ((FileNode) tab.children.elementAt(tab.positions[1])).name = s2;
            }
            this.selectedTextWidth = -1;
            this.needsRedraw = true;
            if (failed) {
                WinduMIDlet.showAlert(s4, null, WinduMIDlet.instance.screenManager, "", "返回", this.returnScreen, 0);
            }
            this.inputText = "";
            this.taskState = 3;
            synchronized (this.worker) {
                try {
                    this.worker.notify();
                }
                catch (Exception ex4) {}
            }
        }
    }

    /**
     * Shows name, size and read/write access of a file in a dialog. A missing file closes the
     * connection and returns without a message; errors give an alert.
     */
    private void showFileInfo(final String s, final String s2) {
        boolean failed = false;
        String s3 = "";
        String s4 = "";
        String s5 = "";
        final String string = "文件名：" + s2 + "\n";
        try {
            final FileConnection fileConnection2 = (FileConnection) Connector.open(s + s2);
            if (!fileConnection2.exists()) {
                System.out.print("文件不存在\r");
                fileConnection2.close();
                return;
            }
            // Size is shown in KB, or in MB once it reaches 100000 KB: 5,000,000 bytes shows 4882
            // Kb, and 250,000,000 bytes is 244140 KB, shown as 238 Mb.
            final int n = (int) (fileConnection2.fileSize() / 1024L);
            final int n2 = n / 100000;
            if (n2 > 0) {
                final int n3 = n / 1024;
                s3 = "文件大小：" + n3 + "Mb\n";
            }
            else {
                s3 = "文件大小：" + n + "Kb\n";
            }
            boolean readable = false;
            boolean writable = false;
            // The two access checks give one of four labels: read and write, write only, read
            // only, or none.
            if (fileConnection2.canRead()) {
                readable = true;
            }
            if (fileConnection2.canWrite()) {
                writable = true;
            }
            if (readable && writable) {
                s4 = "属性：可以读写";
            }
            else if (!readable && writable) {
                s4 = "属性：只可以写";
            }
            else if (readable && !writable) {
                s4 = "属性：只可以读";
            }
            else {
                s4 = "属性：无";
            }
            fileConnection2.close();
            final String s6 = string + s3 + s4;
            this.dialog = null;
            this.dialog = new OptionDialog(this, "文件属性", s6, "确定", null, 200, 150);
            this.dialog.refresh();
        }
        catch (SecurityException ex) {
            failed = true;
            s5 = "文件操作被拒绝,可能没获得许可或访问盘写保护!";
            WinduMIDlet.instance.resetFileState();
        }
        catch (IllegalArgumentException ex2) {
            failed = true;
            s5 = "访问路径错误或者不存在,无法进行操作!";
            WinduMIDlet.instance.resetFileState();
        }
        catch (Exception ex3) {
            failed = true;
            s5 = "文件访问或读写被拒绝,无法进行操作!";
            WinduMIDlet.instance.resetFileState();
        }
        if (failed) {
            WinduMIDlet.showAlert(s5, null, WinduMIDlet.instance.screenManager, "", "返回", this.returnScreen, 0);
        }
    }

    /**
     * Shows or hides the list highlight. Showing restarts the scroll bar at the top row's offset
     * (0 with no listing); hiding sets its value to 0. Always returns true.
     */
    public final boolean setVisible(final boolean listVisible) {
        this.listVisible = listVisible;
        if (this.listVisible) {
            if (this.scrollBar != null) {
                if (this.rootNode == null) {
                    this.scrollBar.start(0);
                }
                else {
                    this.scrollBar.start(this.rootNode.positions[0] * this.rowHeight);
                }
            }
        }
        else if (this.scrollBar != null) {
            this.scrollBar.value = 0;
        }
        return true;
    }

    /**
     * The browser never reports itself finished; it leaves only through its own commands.
     */
    public final boolean isFinished() {
        return false;
    }

    public final void release() {
    }
}
