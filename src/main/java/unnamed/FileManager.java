/*
 * Lets the user browse storage roots and folders through the JSR-75 FileConnection API and pick a
 * file or folder for one of several caller modes: choosing a file for a record, choosing a save
 * folder, loading or saving a text file through a transfer task, or opening a book. The
 * constructor starts a worker thread that does all file-system work. UI handlers store a request
 * code in FM_ACTION, plus patch, WR_DIR or newName, inside a block synchronized on fileThread and
 * call notify; run then performs the request, rebuilds the list through refreshView and waits
 * again. The open folder is the TreeNode DIR, with its URL in DIRNAME. picRoot, txtRoot and
 * dirRoot hold filtered copies of its children, and nodeKind picks which of the four roots
 * loadItems turns into rows. setView must run before the list can appear, and stopWorker ends the
 * thread.
 */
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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class FileManager extends BaseScreen implements ItemListener, Runnable, CommandListener {
    /**
     * Colours handed to every MenuItem row; static, so all instances share them.
     */
    private static int[] itemColors = {0x273D27, 0x323232, 0x8BABA9, 0x90BBB8};
    /**
     * Screen id taken from canvas.nextId in the constructor. getKind returns it, popScreen and
     * currentScreenType checks compare against it, and transfer tasks receive it so they can
     * identify this screen.
     */
    private byte fileAccess;
    /**
     * Folder now shown. Its children, in order, are the rows when nodeKind is 0, and they are the
     * source the filter methods copy from. reset2 sets it to null.
     */
    private TreeNode DIR;
    private Thread fileThread;
    /**
     * Row name taken by the last select action; set to null after a cancel or a rejected choice.
     */
    private String selectedItem;
    private String tips;
    private DownloadTask2 record;
    private TextBox textBox = null;
    private Form textForm = null;
    private TextField itemName = null;
    private String newName;
    private byte actionFormID = -1;
    private MessageDialog UMsg;
    /**
     * Chooses the root loadItems lists: 0 DIR, 1 txtRoot, 2 dirRoot, 3 picRoot. Each navigation
     * sets it back to 0.
     */
    private byte nodeKind = 0;
    private TreeNode picRoot;
    private TreeNode txtRoot;
    private TreeNode dirRoot;
    /**
     * Static, so shared by all instances. listRoots sets it on failure, and deleteFile sets it on
     * a bad path; while it is true, buildList shows an error label instead of rows. reset2 clears
     * it.
     */
    private static boolean error = false;
    private byte fPosition = -1;
    private boolean getFocus = false;
    /**
     * True when the highlighted row is a file; getSelection then offers fileMenu instead of
     * folderMenu.
     */
    private boolean viewDir = false;
    /**
     * D confirms the TextBox, S confirms the name form, and R backs out of either; commandAction
     * tells them apart by identity.
     */
    private Command D = new Command("\u521B\u5EFA", 4, 1);
    private Command R = new Command("\u8FD4\u56DE", 2, 1);
    private Command S = new Command("\u786E\u5B9A", 4, 1);
    /**
     * Access mode that loadDirectory passes to Connector.open.
     */
    private int connMode;
    /**
     * Caller mode, handled as 1, 2, 3, 4 or 6 in the constructor. Any other value leaves DIRNAME
     * null, so the worker starts from the roots list.
     */
    private int openMode;
    private Image file;
    private Image dir;
    /**
     * True for modes 2 and 4. loadDirectory then lists folders only and adds an extra first entry;
     * selecting that entry picks the current folder itself.
     */
    private boolean saving;
    private TextLabel CurrentDir;
    private TextLabel ErrMsg;
    private Font Hz;
    private ValueBar titleBar;
    private ScrollList fileView;
    private int mWidth;
    private int mHeight;
    private MenuItem[] fileItems;
    private String action;
    /**
     * Saved positions: view selection, view scroll, list selection, list scroll. handleSelection
     * fills them and setView restores them.
     */
    private int[] D1;
    /**
     * Set once buildList has laid out the view; paint draws nothing before that.
     */
    private boolean Ready;
    private MainMenuScreen sp;
    private CommandMenu Drop;
    /**
     * Command indexes for the drop-down menu on a folder row. fileMenu adds 0xE, 0xD and 0xC,
     * which commandAction handles as rename, properties and delete.
     */
    private int[] folderMenu;
    private int[] fileMenu;
    /**
     * Name of the parent-folder entry. loadDirectory puts it ahead of the listed names, and
     * navigateTo treats it as a move up. It ends with "/", so code that tests for folders by the
     * trailing slash treats it as one.
     */
    private String EXIT_DIR;
    private String DIRNAME;
    /**
     * Folder name plus "/" for case 2 of run; in mode 4 it holds the file name typed into textBox
     * instead.
     */
    private String WR_DIR;
    /**
     * Running load or save task; alert command 6 cancels it.
     */
    private FileTransferTask CONTENT;
    /**
     * The worker loop runs while this is true; stopWorker clears it.
     */
    private boolean fBusy;
    /**
     * Request code for the worker: -1 idle, 0 go to patch, 1 list roots, 2 make folder, 3 go to
     * patch and close the current screen, 4 stop, 5 delete, 6 rename, 7 properties, 8 reload. run
     * sets it back to -1 after every request.
     */
    private int FM_ACTION;
    /**
     * Target that cases 0 and 3 of run pass to navigateTo.
     */
    private String patch;
    /**
     * Folder URL set by initDefaultFolder; stays "" when no folder could be set up, so the next
     * call tries again.
     */
    public static String defaultFolder = "";

    public FileManager(MainMenuScreen _sp, DownloadTask2 _record, int fileMode, int type) {
        Ready = false;
        folderMenu = new int[]{0xB, 0xF, 0x10, 0x11};
        fileMenu = new int[]{0xB, 0xE, 0xD, 0xC, 0xF, 0x10, 0x11};
        EXIT_DIR = "..(\u8FD4\u56DE\u4E0A\u4E00\u7EA7)/";
        DIRNAME = null;
        WR_DIR = null;
        CONTENT = null;
        fBusy = true;
        // Each instance gets its own screen id here, before anything is pushed or popped under it.
        fileAccess = WinduMIDlet.instance.canvas.nextId();
        openMode = type;
        sp = _sp;
        Hz = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
        // Modes 1, 3 and 6 start from the stored last read folder, noneText. Modes 2 and 4 start
        // from the stored last save folder, noneLabel. Mode 1 also clears the stored path of the
        // chosen file.
        switch (openMode) {
            case 0x1:
                saving = false;
                DIRNAME = WinduMIDlet.instance.fileStore.noneText;
                WinduMIDlet.instance.fileStore.emptyText = "";
                tips = "(\u9009\u62E9\u4E0A\u4F20\u6587\u4EF6)";
                break;
            case 0x2:
                saving = true;
                DIRNAME = WinduMIDlet.instance.fileStore.noneLabel;
                tips = "(\u9009\u62E9\u4FDD\u5B58\u5730\u5740)";
                break;
            case 0x3:
                saving = false;
                DIRNAME = WinduMIDlet.instance.fileStore.noneText;
                tips = "(\u9009\u62E9txt\u6587\u672C\u6587\u4EF6)";
                break;
            case 0x4:
                saving = true;
                DIRNAME = WinduMIDlet.instance.fileStore.noneLabel;
                tips = "(\u9009\u62E9\u4FDD\u5B58\u5730\u5740)";
                break;
            case 0x6:
                saving = false;
                DIRNAME = WinduMIDlet.instance.fileStore.noneText;
                tips = "(\u9009\u62E9\u9605\u8BFB\u4E66\u7C4D)";
                break;
            default:
                break;
        }
        // The default request lists the roots; it is replaced with 0 below when a stored folder
        // exists.
        FM_ACTION = 0x1;
        action = null;
        // The placeholder compared here is the same string loadDirectory writes into noneText
        // after a failure, so a folder that failed is not reopened at start.
        if (DIRNAME != null &&
                !DIRNAME.equals("\u65E0")) {
            if (!DIRNAME.endsWith("/")) {
                int i, k;
                i = k = 0;
                while ((i = DIRNAME.indexOf("/", i + 1)) > -1) {
                    k = i;
                }
                DIRNAME = DIRNAME.substring(0, k) + "/";
            }
            // Start by opening the stored folder through navigateTo(patch).
            FM_ACTION = 0x0;
            patch = DIRNAME;
        }
        file = UiResources.getFlagImage(0x2);
        dir = UiResources.getFlagImage(0x1);
        record = _record;
        connMode = fileMode;
        // DIR starts as a placeholder node so navigateTo takes its non-null branch on the first
        // request; the three filter roots start with no rows.
        DIR = new TreeNode(this, "\u624B\u673A");
        picRoot = new TreeNode(this, "\u624B\u673A");
        txtRoot = new TreeNode(this, "\u624B\u673A");
        dirRoot = new TreeNode(this, "\u624B\u673A");
        // FM_ACTION and patch are set before start, so the first pass of run performs the initial
        // load without any notify.
        if (fileThread == null) {
            fileThread = new Thread(this);
            fileThread.start();
        }
    }

    /**
     * Builds the title label, separator bar and file list into view. It is synchronized on this,
     * like setView, so a worker refresh and a UI-side setView never lay out at the same time.
     */
    private synchronized void buildList() {
        String title;
        int listHeight;
        try {
            if (DIRNAME.length() <= "file:///".length()) {
                title = "\u624B\u673A" + tips;
            } else {
                title = DIRNAME.substring("file:///".length()) + tips;
            }
            if (CurrentDir != null) {
                CurrentDir.clearItems();
                CurrentDir = null;
            }
            CurrentDir = new TextLabel(title, 0x456845, Hz, 240, 0);
            if (titleBar == null) {
                titleBar = new ValueBar(2, 0xD6D6D6, 0x555454, WinduMIDlet.instance.screenWidth, 0);
            }
            // The list gets the height left under the label and the bar: the 15 taken off here is
            // added back in setSize. setSize repeats this formula when the screen changes size.
            listHeight = mHeight - CurrentDir.totalHeight - titleBar.mode - 15;
            fileView = new ScrollList(this, "BookList");
            fileView.color = 0xC1C0C0;
            fileView.setSize(mWidth, listHeight + 15);

            fileView.lineSpacing = 0;

            fileView.flinging = false;
            fileView.setCallback(this);
            // While the static error flag is set, the list shows only an error label and no rows
            // are built.
            if (!error) {
                loadItems();
                if (fileItems != null) {
                    for (int i = 0; i < fileItems.length; i++) {
                        fileView.layoutGroup(new MenuItem[]{fileItems[i]}, 0x1);
                    }
                }
            } else {
                if (ErrMsg != null) {
                    ErrMsg.clearItems();
                    ErrMsg = null;
                }
                ErrMsg = new TextLabel("\u6253\u5F00\u76EE\u5F55\u5931\u8D25\uFF01", 0xD59F49, Hz, 240, 0);
                fileView.layoutGroup(new TextLabel[]{ErrMsg}, 0x1);
            }
            fileView.finishLayout();
            // view is null until setView runs. Once it exists, the label, bar and list are added
            // in that order and the view is marked ready for paint.
            if (view != null) {
                view.layoutGroup(new TextLabel[]{CurrentDir}, 0x1);
                view.layoutGroup(new ValueBar[]{titleBar}, 0x1);
                view.layoutGroup(new ScrollList[]{fileView}, 0x1);
                view.finishLayout();
                Ready = true;
                // In mode 6 focus is not moved onto the view.
                if (openMode != 0x6) {
                    view.setFocused(true);
                }
            }
        } catch (Exception e) {
            // Any exception is printed and the previous layout stays in place.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list. When hosted in the main menu, it also stores the menu grid's selection in
     * slot 1 of savedSelection and relays out the menu so the new list appears.
     */
    private void refreshView() {
        buildList();
        if (sp != null) {
            sp.savedSelection[1] = sp.mainGrid.selected;
            sp.refreshLayout();
        }
    }

    /**
     * Turns the children of the root chosen by nodeKind into MenuItem rows, each row at its
     * child's index, with the folder icon for names ending in "/". Rows start at childCounts[0] of
     * that root; earlier slots stay null. A root with no children vector leaves fileItems null, so
     * buildList adds no rows.
     */
    private void loadItems() {
        if (fileItems != null) {
            for (int i = 0; i < fileItems.length; ++i) {
                if (fileItems[i] != null) {
                    // Clears the static arrow images shared by all rows whenever old rows exist.
                    MenuItem.arrowImages = null;
                    fileItems[i] = null;
                }
            }
            fileItems = null;
        }
        String name = null;
        switch (nodeKind) {
            // Picture rows use the full screen width; the other kinds use mWidth.
            case 0x3:
                if (picRoot.children == null) {
                    return;
                }
                if (fileItems == null) {
                    fileItems = new MenuItem[picRoot.children.size()];
                }

                for (int i = picRoot.childCounts[0]; i < picRoot.children.size(); i++) {
                    name = ((TreeNode) picRoot.children.elementAt(i)).name;
                    if (name.endsWith("/")) {
                        fileItems[i] = new MenuItem(dir, new int[]{0}, name, name, Hz, itemColors, WinduMIDlet.instance.screenWidth - 14);
                    } else {
                        fileItems[i] = new MenuItem(file, new int[]{0}, name, name, Hz, itemColors, WinduMIDlet.instance.screenWidth - 14);
                    }
                    fileItems[i].parent = this;
                }
                break;
            case 0x0:
                if (DIR.children == null) {
                    return;
                }
                ///show files
                if (fileItems == null) {
                    fileItems = new MenuItem[DIR.children.size()];
                }

                for (int i = DIR.childCounts[0]; i < DIR.children.size(); i++) {
                    name = ((TreeNode) DIR.children.elementAt(i)).name;
                    if (name.endsWith("/")) {
                        fileItems[i] = new MenuItem(dir, new int[]{0}, name, name, Hz, itemColors, mWidth - 14);
                    } else {
                        fileItems[i] = new MenuItem(file, new int[]{0}, name, name, Hz, itemColors, mWidth - 14);
                    }
                    // Only the full listing sets a 16 pixel icon size.
                    fileItems[i].iconSize = 16;
                    fileItems[i].parent = this;
                }
                break;
            case 0x2:
                if (dirRoot.children == null) {
                    return;
                }
                if (fileItems == null) {
                    fileItems = new MenuItem[dirRoot.children.size()];
                }

                for (int i = dirRoot.childCounts[0]; i < dirRoot.children.size(); i++) {
                    name = ((TreeNode) dirRoot.children.elementAt(i)).name;
                    if (name.endsWith("/")) {
                        fileItems[i] = new MenuItem(dir, new int[]{0}, name, name, Hz, itemColors, mWidth - 14);
                    } else {
                        fileItems[i] = new MenuItem(file, new int[]{0}, name, name, Hz, itemColors, mWidth - 14);
                    }
                    fileItems[i].parent = this;
                }
                break;
            case 0x1:
                if (txtRoot.children == null) {
                    return;
                }

                if (fileItems == null) {
                    fileItems = new MenuItem[txtRoot.children.size()];
                }

                for (int i = txtRoot.childCounts[0]; i < txtRoot.children.size(); i++) {
                    name = ((TreeNode) txtRoot.children.elementAt(i)).name;
                    if (name.endsWith("/")) {
                        fileItems[i] = new MenuItem(dir, new int[]{0}, name, name, Hz, itemColors, mWidth - 14);
                    } else {
                        fileItems[i] = new MenuItem(file, new int[]{0}, name, name, Hz, itemColors, mWidth - 14);
                    }
                    fileItems[i].parent = this;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops the worker first so it no longer touches the fields cleared below. It then drops the
     * layout, fonts, commands, TextBox and saved positions, and release drops the view.
     */
    public final void show() {
        stopWorker();

        if (CurrentDir != null) {
            CurrentDir = null;
        }

        if (Hz != null) {
            Hz = null;
        }

        if (titleBar != null) {
            titleBar = null;
        }
        if (fileView != null) {
            fileView = null;
        }
        if (fileItems != null) {
            fileItems = null;
        }

        if (D != null) {
            D = null;
        }
        if (S != null) {
            S = null;
        }
        if (R != null) {
            R = null;
        }
        if (textBox != null) {
            textBox = null;
        }
        if (D1 != null) {
            D1 = null;
        }

        release();
    }


    /**
     * Offers no option strings.
     */
    public final String[] getOptions() {
        return null;
    }


    public final String getTitle() {
        return "\u6587\u4EF6\u7BA1\u7406\u5668";
    }


    /**
     * Returns the screen id assigned in the constructor.
     */
    public final byte getKind() {
        return fileAccess;
    }


    public final String formatValue(boolean leftPressed, String value) {
        return null;
    }

    /**
     * Key tests go straight to the view.
     */
    public final boolean handleKey(int keyCode) {
        return view.isSelected(keyCode);
    }

    /**
     * Soft keys go to the command bar. LEFT (2) and RIGHT (5) are claimed on press so that
     * onFireReleased handles them; other keys go to the view.
     */
    public final boolean onFirePressed(int keyCode) {
        if (keyCode == WinduMIDlet.instance.leftSoftKey) {
            WinduMIDlet.instance.commandBar.onLeftSoftKey();
            return true;
        }
        if (keyCode == WinduMIDlet.instance.rightSoftKey) {
            WinduMIDlet.instance.commandBar.onRightSoftKey();
            return true;
        }
        switch (WinduMIDlet.instance.canvas.getGameAction(keyCode)) {
            case 2:
            case 5:
                return true;
        }
        return view.hasItem(keyCode);
    }

    public final boolean onFireReleased(int keyCode) {

        // No key works until a folder has loaded.
        if (DIR == null || DIR.children == null) {
            return false;
        } else {
            int gameAction = WinduMIDlet.instance.canvas.getGameAction(keyCode);

            switch (gameAction) {

                // RIGHT opens the highlighted row in the same way as the select command, but only
                // when the focused item of the view is the list.
                case 5:
                {
                    if (view.getItem(view.selected) instanceof ScrollList) {
                        WinduMIDlet.instance.commandBar.clearIfCurrent(this);
                        ScrollList group = (ScrollList) view.getItem(view.selected);
                        MenuItem item = (MenuItem) group.getItem(group.selected);
                        action = item.description;
                        commandAction(UiResources.commands[0x44], null);
                    }
                    return true;
                }

                // LEFT moves up a folder when the first child is the parent entry. The roots list
                // has no such entry, and in save modes the extra entry comes first, so LEFT does
                // nothing there.
                case 2:
                    if (!error) {
                        WinduMIDlet.instance.commandBar.clearIfCurrent(this);
                        if (((TreeNode) DIR.children.elementAt(0)).name.equals(EXIT_DIR)) {
                            selectedItem = ((TreeNode) DIR.children.elementAt(0)).name;
                            requestLoad(selectedItem, 0);
                        }
                    }
                    return true;
                default:
                    // The view handles the key first. For DOWN (6) or UP (1), viewDir is then set
                    // from the newly highlighted row so the navigator can build the right menu for
                    // it.
                    boolean flag = view.isEnabled(keyCode);
                    if (gameAction == 6 || gameAction == 1) {
                        // fDir ends up true for a file row, and false for a folder row or an empty
                        // folder.
                        boolean fDir = true;
                        if (DIR.children.size() > 0) {
                            ScrollList group = (ScrollList) view.getItem(view.selected);
                            MenuItem item = (MenuItem) group.getItem(group.selected);
                            String nextName = item.description;
                            if (nextName.endsWith("/")) {
                                fDir = false;
                            }
                        } else {
                            fDir = false;
                        }
                        viewDir = fDir;
                        WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
                    }
                    return flag;

            }
        }

    }

    /**
     * Drops the view and asks for a garbage collection.
     */
    public final void release() {
        if (view != null) {
            view = null;
        }
        System.gc();
    }

    /**
     * Draws the view only after buildList has set Ready.
     */
    public final void paint(TranslatedGraphics g, int x, boolean selected) {
        if (Ready) {
            view.paintItem(g, x, selected);
        }
    }

    /**
     * Stores the size that buildList reads. When the list exists, it also resizes view and list
     * with the same height formula as buildList and lays them out again.
     */
    public final void setSize(int w, int h) {
        mWidth = w;
        mHeight = h;
        if (view != null && fileView != null) {
            view.resize(mWidth, mHeight + 5);
            int i = mHeight - CurrentDir.totalHeight - titleBar.mode - 15;
            fileView.resize(mWidth, i + 15);
            view.layout();
        }
    }

    public final void hide() {
    }

    /**
     * Acts only when nextScreen is the screen type now showing. Ids 67 and 68 are 0x43 and 0x44,
     * which commandAction handles as leave and select. Modes 3 and 4 get only the leave command;
     * other modes get no soft keys from here after the clear.
     */
    public final void onKey(byte nextScreen) {
        if (nextScreen != WinduMIDlet.instance.canvas.currentScreenType) {
            return;
        }

        WinduMIDlet.instance.commandBar.clearIfCurrent(this);

        switch (openMode) {
            case 0x2:
                WinduMIDlet.instance.commandBar.setSoftKeyActions(67, 68, this);
                return;
            case 0x1:
                WinduMIDlet.instance.commandBar.setSoftKeyActions(67, 68, this);
                return;
            case 0x3:
                WinduMIDlet.instance.commandBar.setSoftKeyActions(67, -1, this);
                return;
            case 0x4:
                WinduMIDlet.instance.commandBar.setSoftKeyActions(67, -1, this);
                return;
            default:
                break;
        }


    }


    /**
     * Commands from the command bar reach commandAction with no Displayable.
     */
    public final void onCommand(Command cmd, byte nextScreen) {
        commandAction(cmd, null);
    }


    public final boolean handlePaint(TranslatedGraphics g) {
        // Modes 3 and 4 are pushed on their own, with no main menu around them.
        if (sp == null) {
            paint(g, 0, true);
            WinduMIDlet.instance.commandBar.paintBackground(g);
            return true;
        }
        sp.handlePaint(g);
        return true;
    }

    /**
     * When another screen type is showing, this screen is pushed and the call returns. Otherwise
     * setView builds a new view, the command bar receives messages, onKey sets the soft keys and
     * the canvas becomes the display.
     */
    public final void dismiss() {


        if (WinduMIDlet.instance.canvas.currentScreenType != fileAccess) {
            WinduMIDlet.instance.canvas.pushScreen(this);
            return;
        } else {

            setView(null);
            WinduMIDlet.instance.commandBar.showMessageOfType("", fileAccess);
            WinduMIDlet.instance.commandBar.postMessage(103, "", 2);
            onKey(fileAccess);
            WinduMIDlet.instance.setScreen(WinduMIDlet.instance.canvas);
        }
    }

    /**
     * Clears the folder, TextBox, name-form id, filter choice and static error flag; stopWorker
     * calls it after ending the worker.
     */
    private void reset2() {
        DIR = null;
        textBox = null;

        if (UMsg == null) {
            UMsg = null;
        }
        actionFormID = -1;
        nodeKind = 0;
        error = false;
    }


    /**
     * Dispatches every command from the command bar, TextBox, name form, alerts and dialogs by
     * identity. File-system work is not done here; it is posted to the worker through FM_ACTION
     * and a notify.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        // Command 0x43 leaves this screen. Modes 6, 3 and 4 stop the worker and return to the
        // canvas. Other modes clear the choice, put the placeholder string into the record's text
        // and show the record.
        if (cmd == UiResources.commands[0x43]) {
            WinduMIDlet.instance.canvas.popScreen(fileAccess);
            if (openMode == 0x6) {
                stopWorker();
                WinduMIDlet.instance.setScreen(WinduMIDlet.instance.canvas);
                return;
            }
            if (openMode == 0x3 || openMode == 0x4) {
                stopWorker();
                WinduMIDlet.instance.setScreen(WinduMIDlet.instance.canvas);
                return;
            } else {
                selectedItem = null;
                record.getText().setText("\u65E0");
                WinduMIDlet.instance.setScreen(record);
                return;
            }
        }
        // R closes the TextBox or the name form and detaches D, S and R from it.
        if (cmd == R) {
            WinduMIDlet.instance.canvas.currentScreen().dismiss();
            if (textBox != null) {
                textBox.removeCommand(D);
                textBox.removeCommand(R);
                textBox = null;
            }
            if (textForm != null) {
                textForm.removeCommand(S);
                textForm.removeCommand(R);
                itemName = null;
                textForm = null;
                return;
            }
        } else {
            if (cmd == D) {
                // In mode 4 the TextBox holds the file name. The folder is stored as the last save
                // folder when it changed, and a transfer task writes DIRNAME plus that name, with
                // the alert as its screen.
                if (openMode == 0x4) {
                    Alert alert = new Alert("\u4FDD\u5B58\u6587\u672C");
                    alert.addCommand(UiResources.dialogCommands[6]);
                    alert.setCommandListener(this);
                    WR_DIR = textBox.getString();
                    if (!WinduMIDlet.instance.fileStore.noneLabel.equals(DIRNAME)) {
                        WinduMIDlet.instance.fileStore.noneLabel = DIRNAME;
                        RecordStorage.saveState(WinduMIDlet.instance.fileStore);
                    }
                    CONTENT = new FileTransferTask(WinduMIDlet.instance, DIRNAME + WR_DIR, WinduMIDlet.instance.getStatusText(), null);
                    CONTENT.startWithAlert(alert, 0x4, fileAccess);
                    return;
                } else {
                    // Other modes use the TextBox for a new folder name, posted as request 2 with
                    // WR_DIR set to the name plus "/".
                    synchronized (fileThread) {
                        WR_DIR = textBox.getString() + "/";
                        textBox.removeCommand(D);
                        textBox.removeCommand(R);
                        FM_ACTION = 0x2;
                        try {
                            fileThread.notify();
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                // Command 0x44 (select). action holds a row name set by RIGHT or by
                // handleSelection; when it is null, the highlighted row is used. action is cleared
                // so that the next select reads the highlight again.
                if (cmd == UiResources.commands[0x44]) {
                    if (DIR == null || DIR.children == null) {
                        return;
                    }
                    if (action == null) {
                        ScrollList group = (ScrollList) view.getItem(view.selected);
                        MenuItem item = (MenuItem) group.getItem(group.selected);
                        action = item.description;
                    }
                    selectedItem = action;
                    action = null;
                    if (selectedItem == null) {
                        return;
                    }
                    // The parent entry and folders navigate through the worker; any other row is
                    // the mode's choice.
                    if (selectedItem.equals(EXIT_DIR) || selectedItem.endsWith("/")) {
                        requestLoad(selectedItem, 0);
                        return;
                    } else {
                        switch (openMode) {
                            // Mode 1 shows the file name in the record and saves the folder as the
                            // last read folder when it changed. It stores the full path in
                            // emptyText, then returns to the record.
                            case 0x1:
                                record.getText().setText(selectedItem);
                                if (!WinduMIDlet.instance.fileStore.noneText.equals(DIRNAME)) {
                                    WinduMIDlet.instance.fileStore.noneText = DIRNAME;
                                    RecordStorage.saveState(WinduMIDlet.instance.fileStore);
                                }
                                WinduMIDlet.instance.fileStore.emptyText = DIRNAME + selectedItem;
                                WinduMIDlet.instance.canvas.popScreen(fileAccess);
                                WinduMIDlet.instance.setScreen(record);
                                return;
                            // Mode 2 keeps the folder, not the row. Files are not listed in save
                            // modes, so the row that lands here is the extra entry, and the
                            // current DIRNAME is stored and shown.
                            case 0x2:
                                record.getText().setText(DIRNAME);
                                WinduMIDlet.instance.fileStore.noneLabel = DIRNAME;
                                RecordStorage.saveState(WinduMIDlet.instance.fileStore);
                                WinduMIDlet.instance.canvas.popScreen(fileAccess);
                                WinduMIDlet.instance.setScreen(record);
                                return;
                            case 0x3:
                                // Mode 3 accepts only names ending in lower-case "txt"; any other
                                // name shows a dialog and clears the choice.
                                if (!selectedItem.endsWith("txt")) {
                                    WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/prompt.png", null, "\u8BF7\u9009\u62E9txt\u6587\u672C\u6587\u4EF6\u3002", (new String[][] {
                                            {
                                                    "\u8FD4\u56DE", "BNCL"
                                            }
                                    }));
                                    selectedItem = null;
                                    return;
                                } else {
                                    // Reads the chosen text file through a transfer task in mode
                                    // 3, after storing the folder as the last read folder when it
                                    // changed.
                                    Alert alert = new Alert("\u8BFB\u53D6\u6587\u672C");
                                    alert.addCommand(UiResources.dialogCommands[6]);
                                    alert.setCommandListener(this);
                                    if (!WinduMIDlet.instance.fileStore.noneText.equals(DIRNAME)) {
                                        WinduMIDlet.instance.fileStore.noneText = DIRNAME;
                                        RecordStorage.saveState(WinduMIDlet.instance.fileStore);
                                    }
                                    CONTENT = new FileTransferTask(WinduMIDlet.instance, DIRNAME + selectedItem, selectedItem, null);
                                    CONTENT.startWithAlert(alert, 0x3, fileAccess);
                                    return;
                                }
                            // Mode 4 asks for a file name in a TextBox that is prefilled and holds
                            // at most 10 characters; D then starts the save.
                            case 0x4:
                                selectedItem = null;
                                textBox = null;
                                textBox = new TextBox("\u4FDD\u5B58\u6587\u4EF6\u540D", "by.txt", 10, 0);
                                textBox.addCommand(D);
                                textBox.addCommand(R);
                                textBox.setCommandListener(this);
                                WinduMIDlet.instance.setScreen(textBox);
                                return;
                            case 0x6:
                                // The extension check runs on the lower-cased name, so "A.TXT"
                                // passes.
                                String name = selectedItem.toLowerCase();
                                if (!name.endsWith(".txt") && !name.endsWith(".umd") && !name.endsWith(".brm")) {
                                    UMsg = null;
                                    UMsg = new MessageDialog(this, "\u63D0\u793A", "/bypic/prompt.png", "\u6587\u4EF6\u683C\u5F0F\u9519\u8BEF\uff0c\u65E0\u6CD5\u6253\u5F00", (new String[][] {
                                            {
                                                    "\u786E\u5B9A", "BNOK"
                                            }
                                    }), false);
                                    UMsg.dismiss();
                                    selectedItem = null;
                                    return;
                                }
                                if (!WinduMIDlet.instance.fileStore.noneText.equals(DIRNAME)) {
                                    WinduMIDlet.instance.fileStore.noneText = DIRNAME;
                                    RecordStorage.saveState(WinduMIDlet.instance.fileStore);
                                }
                                try {
                                    // The book reader is created on first use and reused
                                    // afterwards.
                                    if (WinduMIDlet.instance.mediaPlayer == null) {
                                        WinduMIDlet.instance.mediaPlayer = new BookReader(WinduMIDlet.instance, WinduMIDlet.instance.canvas.currentScreen());
                                    }

                                    // On success this screen is popped. Any exception shows a
                                    // dialog and leaves this screen in place.
                                    WinduMIDlet.instance.mediaPlayer.openBook(DIRNAME + selectedItem);
                                    WinduMIDlet.instance.canvas.popScreen(fileAccess);

                                } catch (Exception e) {
                                    WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/prompt.png", null, "\u6253\u5F00\u5931\u8D25", (new String[][] {
                                            {
                                                    "\u8FD4\u56DE", "BNCL"
                                            }
                                    }));
                                    return;
                                }


                        }
                        return;
                    }
                } else {
                    // Alert command 6 closes the alert and cancels a running transfer, if there is
                    // one.
                    if (cmd == UiResources.dialogCommands[0x6]) {
                        WinduMIDlet.instance.canvas.currentScreen().dismiss();

                        if (CONTENT != null) {
                            CONTENT.cancel();
                            CONTENT = null;
                            return;
                        }
                    } else {
                        if (cmd == S) {
                            WinduMIDlet.instance.canvas.currentScreen().dismiss();
                            newName = itemName.getString();
                            char o = 0;

                            // Only letters, digits and characters outside ASCII are accepted
                            for (int i = 0; i < newName.length(); i++) {
                                o = newName.toCharArray()[i];
                                // The rejected ranges cover every ASCII code except 48–57, 65–90
                                // and 97–122. An empty name passes this loop; the worker cases
                                // reject it later.
                                if ((o >= 0 && o <= 47) || (o >= 58 && o <= 64) || (o >= 91 && o <= 96) || (o >= 123 && o <= 127)) {
                                    UMsg = null;
                                    UMsg = new MessageDialog(this, "\u6587\u4EF6\u540D", "/bypic/prompt.png", "\u60A8\u4F7F\u7528\u4E86\u975E\u6CD5\u5B57\u7B26\u8BF7\u60A8\u4FEE\u6B63", (new String[][] {
                                            {
                                                    "\u786E\u5B9A", "BNOK"
                                            }
                                    }), false);
                                    UMsg.dismiss();
                                    return;
                                }
                            }

                            if (textForm != null) {
                                textForm.removeCommand(S);
                                textForm.removeCommand(R);
                                itemName = null;
                                textForm = null;
                            }
                            // actionFormID records which form was open: 0 is rename (request 6),
                            // and 1 is new folder (request 2, with WR_DIR set to the name plus
                            // "/").
                            switch (actionFormID) {
                                case 0x0:
                                    synchronized (fileThread) {
                                        FM_ACTION = 0x6;
                                        try {
                                            fileThread.notify();
                                        } catch (Exception e) {
                                        }
                                    }
                                    break;
                                case 0x1:
                                    WR_DIR = newName + "/";
                                    synchronized (fileThread) {
                                        FM_ACTION = 0x2;
                                        try {
                                            fileThread.notify();
                                        } catch (Exception e) {
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            actionFormID = -1;
                            return;
                        } else {
                            // Command 0xb closes the drop-down through the left soft key and then
                            // acts like select.
                            if (cmd == UiResources.commands[0xb]) {
                                WinduMIDlet.instance.commandBar.onLeftSoftKey();
                                commandAction(UiResources.commands[0x44], null);
                                return;
                            }
                            if (cmd == UiResources.commands[0xe]) {
                                // The id is set after the form is shown; S reads it only when the
                                // user confirms.
                                showNameForm("\u91CD\u547D\u540D", "\u8BF7\u8F93\u5165\u6587\u4EF6\u540D\uFF1A");
                                actionFormID = 0x0;
                                return;
                            }
                            // Command 0xd closes the drop-down and posts request 7, file
                            // properties.
                            if (cmd == UiResources.commands[0xd]) {
                                WinduMIDlet.instance.commandBar.onLeftSoftKey();
                                synchronized (fileThread) {
                                    FM_ACTION = 0x7;
                                    try {
                                        fileThread.notify();
                                    } catch (Exception e) {
                                    }
                                }
                                return;
                            }
                            // The confirm dialog's OK action id carries the same text that the
                            // PROMPT branch below compares with the command's long label. That
                            // branch then posts request 5, delete.
                            if (cmd == UiResources.commands[0xc]) {
                                String[][] actions = {
                                        {
                                                "\u786E\u5B9A", "BNOK\u6587\u4EF6\u5220\u9664"
                                        }, {
                                        "\u53D6\u6D88", "BNCL"
                                },
                                };
                                UMsg = new MessageDialog(this, "\u6587\u4EF6", "/bypic/prompt.png", "\u662F\u5426\u5220\u9664\u6587\u4EF6", actions, false);
                                UMsg.dismiss();
                                return;
                            }
                            if (cmd == UiResources.commands[0xf]) {
                                showNameForm("\u65B0\u5EFA\u6587\u4EF6\u5939", "\u8BF7\u8F93\u5165\u6587\u4EF6\u5939\u540D\uFF1A");
                                actionFormID = 0x1;
                                return;
                            }
                            // Command 0x10 posts request 8, reload, then closes the drop-down.
                            if (cmd == UiResources.commands[0x10]) {
                                synchronized (fileThread) {
                                    FM_ACTION = 0x8;
                                    try {
                                        fileThread.notify();
                                    } catch (Exception e) {
                                    }
                                }
                                WinduMIDlet.instance.commandBar.onLeftSoftKey();
                                return;
                            }
                            // These four commands switch the filter to folders, text files,
                            // pictures or all entries. Only the last one sets nodeKind directly;
                            // the others go through their show methods.
                            if (cmd == UiResources.dialogCommands[0x52]) {
                                showDirs();
                                return;
                            }
                            if (cmd == UiResources.commands[0x11]) {
                                showTxtFiles();
                                WinduMIDlet.instance.commandBar.onLeftSoftKey();
                                return;
                            }
                            if (cmd == UiResources.dialogCommands[0x54]) {
                                showPictures();
                                return;
                            }
                            if (cmd == UiResources.dialogCommands[0x55]) {
                                nodeKind = 0x0;
                                refreshView();
                                WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
                                return;
                            } else {
                                // The delete confirmation arrives as a PROMPT command; the delete
                                // is posted to the worker and the dialog's content is refreshed.
                                if (cmd.getLabel().equals("PROMPT") && cmd.getLongLabel().equals("\u6587\u4EF6\u5220\u9664")) {
                                    synchronized (fileThread) {
                                        FM_ACTION = 0x5;
                                        try {

                                            fileThread.notify();
                                        } catch (Exception e) {
                                        }
                                    }
                                    UMsg.refreshContent();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing fBusy and notifying ends the worker loop when it wakes. FM_ACTION is set to -1 so
     * it performs no request on the way out. The thread reference is dropped afterwards.
     */
    private void stopWorker() {
        fBusy = false;
        if (fileThread != null) {
            synchronized (fileThread) {
                FM_ACTION = -1;
                try {
                    fileThread.notify();
                } catch (Exception e) {
                }
            }
        }
        reset2();
        fileThread = null;
    }

    private void loadRoots() {
        Object list = null;
        DIRNAME = "";

        try {
            list = listRoots();
        } catch (Exception e1) {
            // A failure shows a dialog holding the exception text and leaves DIR null.
            String message = "\u65E0\u6CD5\u6D4F\u89C8\u624B\u673A\u5B58\u50A8\u76D8\uFF0C\u8BF7\u68C0\u67E5\u7CFB\u7EDF\u7684\u6587\u4EF6\u8BBF\u95EE\u6743\u9650\u8BBE\u7F6E\uFF0C\u5141\u8BB8\u7A0B\u5E8F\u8BBF\u95EE\u672C\u5730\u6570\u636E\uFF01\u0028\u8BE6\u7EC6\u4FE1\u606F:"
                    + e1.toString();
            WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/warning.png", null, message, (new String[][] {
                    {
                            "\u8FD4\u56DE", "BNCL"
                    }
            }));
            DIR.children.removeAllElements();
            DIR = null;
            return;
        }

        DIR = new TreeNode(this, "\u624B\u673A");

        if (list != null) {
            DIRNAME = "file:///";

            for (int i = 0; i < ((Vector) (list)).size(); i++) {
                String name = (String) ((Vector) list).elementAt(i);

                if (name.indexOf(DIRNAME) >= 0) {
                    name = name.substring(DIRNAME.length());
                }

                DIR.addChildNamed(name);
            }
        } else {
            // A null list resets the file connection and shows a dialog; DIR stays a new node with
            // no rows.
            WinduMIDlet.instance.resetFileConnection();
            WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/prompt.png", null, "\u6253\u5F00\u5931\u8D25", (new String[][] {
                    {
                            "\u8FD4\u56DE", "BNCL"
                    }
            }));
        }
    }

    private void navigateTo(String fDir) {
        if (fDir == null) {
            WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/prompt.png", null, "\u6587\u4EF6\uFF08\u5939\uFF09\u540D\u4E3A\u7A7A,\u65E0\u6CD5\u8FDB\u884C\u64CD\u4F5C!", (new String[][] {
                    {
                            "\u8FD4\u56DE", "BNCL"
                    }
            }));
        } else {
            try {
                // With no current node, the target is loaded directly.
                if (DIR == null) {
                    DIR = loadDirectory(fDir);
                } else {
                    if (fDir.equals(EXIT_DIR)) {
                        TreeNode parent = DIR.parent;
                        int len = DIRNAME.lastIndexOf("/".toCharArray()[0], DIRNAME.length() - 2) + 1;

                        // With no stored parent node, one is rebuilt. At the roots level,
                        // loadRoots replaces DIR and the old folder is kept as a child; deeper,
                        // the parent folder is listed again.
                        if (parent == null) {
                            if (len == "file:///".length()) {
                                TreeNode old = DIR;
                                loadRoots();

                                if (DIR != null) {
                                    DIR.setChild(old);
                                }
                                // parent is set to null so the block below is skipped; DIR is
                                // already the roots list.
                                parent = null;
                                fPosition = 0;
                                WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
                            } else {
                                parent = loadDirectory(DIRNAME.substring(0, len));
                                fPosition = 1;
                                WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
                            }
                        }

                        if (parent != null) {
                            if (DIRNAME.length() > 5) {
                                DIRNAME = DIRNAME.substring(0, len);
                            } else {
                                DIRNAME = "";
                            }
                            DIR.parent = parent;
                            parent.setChild(DIR);
                            DIR = parent;
                            int count = 0;

                            for (int i = 0; i < DIRNAME.length(); i++) {
                                if (DIRNAME.toCharArray()[i] == '/') {
                                    count++;
                                }
                            }

                            if (count > 3) {
                                fPosition = 1;
                                WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
                            } else {
                                fPosition = 0;
                                WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
                            }
                        }

                        if (nodeKind != 0x0) {
                            nodeKind = 0x0;
                        }

                        return;
                    } else if (!fDir.endsWith("/")) {
                        return;
                    }
                    TreeNode node = DIR.findChild(fDir);
                    if (!fDir.startsWith("file:///")) {
                        fDir = DIRNAME + fDir;
                    }
                    // A child node that was never listed is loaded now; one with children from an
                    // earlier visit is reused as is.
                    if (node == null || node.children == null) {
                        node = loadDirectory(fDir);
                    }
                    // When loading failed, node is null and DIR and DIRNAME stay where they were.
                    if (node != null) {
                        if (DIR.children != null) {
                            DIR.setChild(node);
                            node.parent = DIR;
                        }
                        DIR = node;
                        DIRNAME = fDir;
                    }
                    if (nodeKind != 0x0) {
                        nodeKind = 0x0;
                    }
                    int count = 0;
                    for (int i = 0; i < DIRNAME.length(); i++) {
                        if (DIRNAME.toCharArray()[i] == '/') count = count + 1;
                    }
                    // Same slash count as the up move: more than three slashes means inside a
                    // root.
                    if (count > 3) {
                        fPosition = 1;
                    } else {
                        fPosition = 0;
                    }
                    // RIGHT and Select cleared the soft keys of modes 3 and 4; they come back here.
                    WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
                }
            } catch (Exception e) {
                // Exceptions are printed and leave whatever state was reached.
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists one folder URL into a new TreeNode named by that URL, or returns null. The URL must
     * end with "/"; child names come as the connection lists them, with folders ending in "/".
     */
    private TreeNode loadDirectory(String directory) {
        Enumeration list = null;
        TreeNode rootNode = null;
        FileConnection fc = null;

        String message = "";
        boolean error = false;

        if (!directory.endsWith("/")) {
            return null;
        }

        try {
            // The connection is closed in finally whether listing worked or failed.
            fc = (FileConnection) Connector.open(directory, connMode);
            list = fc.list();
        } catch (SecurityException x) {
            error = true;
            message = "*\u6587\u4EF6\u64CD\u4F5C\u88AB\u62D2\u7EDD,\u53EF\u80FD\u6CA1\u83B7\u5F97\u8BB8\u53EF\u6216\u8BBF\u95EE\u76D8\u5199\u4FDD\u62A4!";
            WinduMIDlet.instance.resetFileConnection();
        } catch (IllegalArgumentException x) {
            error = true;
            message = "*\u8BBF\u95EE\u8DEF\u5F84\u9519\u8BEF\u6216\u8005\u4E0D\u5B58\u5728,\u65E0\u6CD5\u8FDB\u884C\u64CD\u4F5C!";
        } catch (Exception x) {
            loadRoots();
            return null;
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fc = null;
            }
        }
        // After a denied or bad path, the stored last read folder is set to the placeholder so the
        // next opening starts from the roots.
        if (error) {
            WinduMIDlet.instance.fileStore.noneText = "\u65E0";
            RecordStorage.saveState(WinduMIDlet.instance.fileStore);
            WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/warning.png", null, message, (new String[][]{
                    {
                            "\u8FD4\u56DE", "BNCL"
                    }
            }));
            return null;
        } else if (list != null) {
            String name = null;
            rootNode = new TreeNode(this, directory);

            // In save modes the extra entry goes first, ahead of the parent entry.
            if (saving) {
                rootNode.addChildNamed("\u4FDD\u5B58\u5230\u8FD9\u91CC");
            }

            rootNode.addChildNamed(EXIT_DIR);
            while (list.hasMoreElements()) {
                name = (String) list.nextElement();

                // When choosing a save location only folders are listed
                if (saving && !name.endsWith("/")) {
                    continue;
                }
                rootNode.addChildNamed(name);
            }

            return rootNode;
        } else {
            // A null list shows a dialog with an empty message and returns null.
            WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/warning.png", null, message, (new String[][] {
                    {
                            "\u8FD4\u56DE", "BNCL"
                    }
            }));
            return null;
        }
    }

    /**
     * Posts request 0 for name. The lock is free only while the worker waits, so this blocks until
     * any running request has finished.
     */
    private void requestLoad(String name, int diff) {
        synchronized (fileThread) {
            patch = name;
            FM_ACTION = 0x0;

            try {
                fileThread.notify();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Worker loop. The whole body holds the fileThread lock and gives it up only inside wait, so a
     * UI thread posting a request waits until the current one ends, and its notify reaches a
     * waiting worker. Each request runs once, FM_ACTION goes back to -1, and the loop waits for
     * the next notify or for stopWorker.
     */
    public final void run() {
        while (fBusy) {
            synchronized (fileThread) {
                switch (FM_ACTION) {
                    case 0:
                        navigateTo(patch);
                        // A screen transition is requested before the list is rebuilt.
                        WinduMIDlet.instance.canvas.requestTransition();
                        refreshView();
                        break;
                    case 1:
                        loadRoots();
                        refreshView();
                        break;

                    // Case 2 creates DIRNAME plus WR_DIR in read-write mode (3) when the folder
                    // does not exist yet, then adds it as a row of DIR.
                    case 2: {
                        boolean error = false;
                        String message = null;

                        // newName comes from the name form; when it is empty, only a dialog is
                        // shown.
                        if (newName.length() == 0) {
                            String[][] actions = {
                                    {
                                            "\u786E\u5B9A", "BNOK"
                                    }
                            };
                            UMsg = new MessageDialog(this, "\u521B\u5EFA\u6587\u4EF6\u5939", "/bypic/prompt.png", "\u6587\u4EF6\u5939\u540D\u4E0D\u80FD\u4E3A\u7A7A", actions, false);
                            UMsg.dismiss();
                        } else {
                            FileConnection fc = null;
                            String fPath = DIRNAME + WR_DIR;

                            try {
                                fc = (FileConnection) Connector.open(fPath, 0x03);
                                if (!fc.exists()) {
                                    fc.mkdir();
                                }
                                fc.close();
                                if (DIR != null) {
                                    DIR.addChildNamed(WR_DIR);
                                } else {
                                    // When no folder is open, the new folder's URL becomes the
                                    // target.
                                    DIRNAME = fPath;
                                    navigateTo(DIRNAME);
                                }
                                if (nodeKind == 0x2) {
                                    dirRoot.addChildNamed(WR_DIR);
                                    // childCounts[1] becomes size minus one. With 6 children and
                                    // childCounts[1] at 2, num is 4 and the count rises to 5.
                                    int num = dirRoot.children.size() - dirRoot.childCounts[1];
                                    dirRoot.childCounts[1] += num - 1;
                                }
                                int num = DIR.children.size() - DIR.childCounts[1];
                                DIR.childCounts[1] += num - 1;
                                // Closes the name form screen once the folder exists.
                                WinduMIDlet.instance.canvas.currentScreen().dismiss();
                                textBox = null;
                            } catch (SecurityException x) {
                                error = true;
                                message = "\u6587\u4EF6\u64CD\u4F5C\u88AB\u62D2\u7EDD,\u53EF\u80FD\u6CA1\u83B7\u5F97\u8BB8\u53EF\u6216\u8BBF\u95EE\u76D8\u5199\u4FDD\u62A4!";
                                WinduMIDlet.instance.resetFileConnection();
                            } catch (IllegalArgumentException x) {
                                error = true;
                                message = "\u8BBF\u95EE\u8DEF\u5F84\u9519\u8bef\u6216\u8005\u4E0D\u5B58\u5728,\u65E0\u6CD5\u8FDB\u884C\u64CD\u4F5C!";
                                WinduMIDlet.instance.resetFileConnection();
                            } catch (Exception e) {
                                error = true;
                                message = "\u6587\u4EF6\u8BBF\u95EE\u6216\u8BFB\u5199\u88AB\u62D2\u7EDD,\u65E0\u6CD5\u8FDB\u884C\u64CD\u4F5C!";
                                WinduMIDlet.instance.resetFileConnection();
                            } finally {
                                if (fc != null) {
                                    try {
                                        fc.close();
                                    } catch (Exception e) {
                                    }
                                }
                                fc = null;
                            }

                            // Any failure resets the connection and shows one dialog. The rows are
                            // unchanged because they are only added after mkdir succeeds.
                            if (error) {
                                WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/warning.png", null, message, (new String[][] {
                                        {
                                                "\u8FD4\u56DE", "BNCL"
                                        }
                                }));
                            }
                        }
                        refreshView();
                        break;
                    }
                    case 3:
                        // Case 3 navigates and closes the screen now showing.
                        navigateTo(patch);
                        WinduMIDlet.instance.canvas.currentScreen().dismiss();
                        textBox = null;
                        refreshView();
                        break;
                    case 4:
                        // Case 4 clears state and ends the thread without waiting again.
                        reset2();
                        return;
                    case 5: {
                        // Folders cannot be deleted; the dialog then replaces the reload request
                        deletion:
                        if (DIR.children.size() > 0) {
                            ScrollList group = (ScrollList) view.getItem(view.selected);
                            MenuItem item = (MenuItem) group.getItem(group.selected);
                            String fName = item.description;

                            boolean delFile;
                            switch (nodeKind) {
                                case 0x0:
                                    if (fName.endsWith("/")) {
                                        delFile = false;
                                    } else {
                                        delFile = true;
                                    }
                                    if (!delFile) {
                                        String[][] actions = {
                                                {
                                                        "\u786E\u5B9A", "BNOK"
                                                }
                                        };
                                        UMsg = new MessageDialog(this, "\u5220\u9664\u6587\u4EF6", "/bypic/prompt.png", "\u65E0\u6CD5\u5220\u9664\u6587\u4EF6\u5939", actions, false);
                                        UMsg.dismiss();
                                        break deletion;
                                    }
                                    if (deleteFile(DIRNAME, fName)) {
                                        DIR.removeChild(fName);
                                    }
                                    break;

                                case 0x1:

                                    if (fName.endsWith("/")) {
                                        delFile = false;
                                    } else {
                                        delFile = true;
                                    }
                                    if (!delFile) {
                                        String[][] actions = {{
                                                "\u786E\u5B9A", "BNOK"
                                        }
                                        };
                                        UMsg = new MessageDialog(this, "\u5220\u9664\u6587\u4EF6", "/bypic/prompt.png", "\u65E0\u6CD5\u5220\u9664\u6587\u4EF6\u5939", actions, false);
                                        UMsg.dismiss();
                                        break deletion;
                                    }
                                    if (deleteFile(DIRNAME, fName)) {
                                        txtRoot.removeChild(fName);
                                        DIR.removeChild(fName);
                                    }
                                    break;
                                case 0x2:
                                    if (fName.endsWith("/")) {
                                        delFile = false;
                                    } else {
                                        delFile = true;
                                    }
                                    if (!delFile) {
                                        String[][] actions = {
                                                {
                                                        "\u786E\u5B9A", "BNOK"
                                                }
                                        };
                                        UMsg = new MessageDialog(this, "\u5220\u9664\u6587\u4EF6", "/bypic/prompt.png", "\u65E0\u6CD5\u5220\u9664\u6587\u4EF6\u5939", actions, false);
                                        UMsg.dismiss();
                                        break deletion;
                                    }
                                    if (deleteFile(DIRNAME, fName)) {
                                        dirRoot.removeChild(fName);
                                        DIR.removeChild(fName);
                                    }
                                    break;
                                case 0x3:

                                    if (fName.endsWith("/")) {
                                        delFile = false;
                                    } else {
                                        delFile = true;
                                    }

                                    if (!delFile) {
                                        String[][] actions = {
                                                {
                                                        "\u786E\u5B9A", "BNOK"
                                                }
                                        };
                                        UMsg = new MessageDialog(this, "\u5220\u9664\u6587\u4EF6", "/bypic/prompt.png", "\u65E0\u6CD5\u5220\u9664\u6587\u4EF6\u5939", actions, false);
                                        UMsg.dismiss();
                                        break deletion;
                                    }
                                    if (deleteFile(DIRNAME, fName)) {
                                        picRoot.removeChild(fName);
                                        DIR.removeChild(fName);
                                    }

                                    break;
                                default:
                                    break;
                            }

                            // The value set here is replaced by -1 after the switch, so the worker
                            // waits next.
                            FM_ACTION = 0x3;
                            synchronized (fileThread) {
                                try {
                                    fileThread.notify();
                                } catch (Exception e) {
                                }
                            }
                        }
                        refreshView();
                        break;
                    }
                    case 6:
                        renameItem();
                        refreshView();
                        break;
                    case 7: {
                        // Case 7 shows size and access of the highlighted file; a folder gets a
                        // dialog instead.
                        if (DIR.children.size() <= 0) {
                            break;
                        }

                        boolean delFile;
                        ScrollList group = (ScrollList) view.getItem(view.selected);
                        MenuItem item = (MenuItem) group.getItem(group.selected);
                        String fName = item.description;
                        delFile = true;

                        switch (nodeKind) {
                            case 0x0:
                                if (fName.endsWith("/")) {
                                    delFile = false;
                                }
                                break;
                            case 0x1:
                                if (fName.endsWith("/")) {
                                    delFile = false;
                                }
                                break;
                            case 0x2:
                                if (fName.endsWith("/")) {
                                    delFile = false;
                                }
                                break;
                            case 0x3:
                                if (fName.endsWith("/")) {
                                    delFile = false;
                                }
                                break;
                            default:
                                break;
                        }
                        if (!delFile) {
                            String[][] actions = {
                                    {
                                            "\u786E\u5B9A", "BNOK"
                                    }
                            };
                            UMsg = new MessageDialog(this, "\u6587\u4EF6\u5C5E\u6027", "/bypic/prompt.png", "\u65E0\u6CD5\u67E5\u770B\u6587\u4EF6\u5939\u5C5E\u6027", actions, false);
                            UMsg.dismiss();
                        } else {
                            showFileInfo(DIRNAME, fName);
                        }

                        break;
                    }
                    case 8: {
                        // Case 8 relists the current folder from storage when inside a root and
                        // resets the filter. At the roots level it writes request 3, which the
                        // reset after the switch replaces.
                        if (fPosition == 1) {
                            TreeNode root = loadDirectory(DIRNAME);
                            if (root != null) {
                                DIR = root;
                                if (nodeKind != 0x0) {
                                    nodeKind = 0x0;
                                }

                                FM_ACTION = -1;
                                WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
                            }
                        } else {
                            FM_ACTION = 0x3;
                            synchronized (fileThread) {
                                try {
                                    fileThread.notify();
                                } catch (Exception e) {
                                }
                            }
                        }
                        refreshView();
                        break;
                    }
                    default:
                        break;
                }
                // Every request ends here, including any value written while it ran.
                FM_ACTION = -1;
                try {
                    fileThread.wait();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the root URL with the largest totalSize, or "" when none could be read. Roots are
     * scanned from last to first, and only a strictly larger size replaces the choice, so on a tie
     * the later root in the list wins. Any exception ends the scan and returns the best root so
     * far.
     */
    private static String findLargestRoot() {
        String root = "";
        long maxSize = 0L;

        FileConnection fc = null;

        try {
            Vector roots = listRoots();

            for (int i = roots.size() - 1; i >= 0; i--) {
                // Each root is opened in read mode (1) just to read its total size.
                fc = (FileConnection) Connector.open((String) roots.elementAt(i), 0x01);
                long cardSize = fc.totalSize();
                if (maxSize < cardSize) {
                    root = (String) roots.elementAt(i);
                    maxSize = cardSize;
                }
                fc.close();
            }

            roots = null;
        } catch (Exception x) {

        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                }
            }
            fc = null;
        }
        return root;

    }

    private static Vector listRoots() {
        Vector v = null;
        Enumeration e = null;
        try {
            e = FileSystemRegistry.listRoots();
        } catch (Exception x) {
            error = true;
            throw x;
        }
        if (e != null) {
            v = new Vector();
            while (e.hasMoreElements()) {
                String name = "file:///" + (String) e.nextElement();
                v.addElement(name);
            }
        }

        return v;
    }

    /**
     * Returns true when dirPath ends with "/" and the folder already exists or was created in
     * read-write mode; any exception gives false.
     */
    private static boolean ensureDirectory(String dirPath) {
        if (dirPath.endsWith("/")) {
            FileConnection fc = null;
            try {
                fc = (FileConnection) Connector.open(dirPath, 0x03);
                if (!fc.exists()) {
                    fc.mkdir();
                }
                fc.close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static void initDefaultFolder() {
        if (!defaultFolder.startsWith("file:///")) {
            defaultFolder = RecordStorage.readRecord("defFolder", 0x01);
            if ((defaultFolder == null) || (!defaultFolder.startsWith("file:///"))) {
                defaultFolder = findLargestRoot();
                if (defaultFolder.startsWith("file:///")) {
                    defaultFolder = defaultFolder + "byread" + "/";
                    if (ensureDirectory(defaultFolder)) {
                        RecordStorage.writeRecord("defFolder", defaultFolder, 0x01);
                        return;
                    }
                }
                defaultFolder = "";
            }
        }
    }

    /**
     * The name field holds at most 15 characters with no input constraint (0); the caller sets
     * actionFormID after this returns.
     */
    private void showNameForm(String title, String msg) {
        textForm = null;
        itemName = null;
        textForm = new Form(title);
        itemName = new TextField(msg, "", 0x000f, 0);
        textForm.addCommand(S);
        textForm.addCommand(R);
        textForm.append(itemName);
        textForm.setCommandListener(this);
        WinduMIDlet.instance.setScreen(textForm);
    }

    /**
     * Exact, case-sensitive comparison against each row name of DIR.
     */
    private boolean isNameUnique(String name) {
        boolean nameUnique = true;
        for (int i = 0; i < DIR.children.size(); i++) {
            if (((TreeNode) DIR.children.elementAt(i)).name.equals(name)) {
                nameUnique = false;
                break;
            }
        }
        return nameUnique;
    }

    /**
     * Refills txtRoot with a parent entry followed by the rows of DIR whose lower-cased names end
     * in "txt", "umd" or "brm". The test has no dot, so "mytxt" also matches. It then shows the
     * text filter.
     */
    private void showTxtFiles() {
        if (txtRoot != null && txtRoot.children != null) {
            txtRoot.children.removeAllElements();
        }

        txtRoot.addChildNamed(EXIT_DIR);

        if (DIR.children.size() > 0) {
            String name = null;

            for (int i = 0; i < DIR.children.size(); i++) {
                name = ((TreeNode) DIR.children.elementAt(i)).name.toLowerCase();
                if (name.endsWith("txt") || name.endsWith("umd") || name.endsWith("brm")) {
                    txtRoot.addChild((TreeNode) DIR.children.elementAt(i));
                }
            }
        }
        nodeKind = 0x1;
        refreshView();
        WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
    }

    /**
     * Refills dirRoot with the rows of DIR ending in "/". No parent entry is added first, but
     * DIR's own parent entry ends with "/" and is copied; the extra save entry is left out. Unlike
     * the other filters, it informs softKeyBar.listener rather than the command bar navigator.
     */
    private void showDirs() {
        if (dirRoot != null && dirRoot.children != null) {
            dirRoot.children.removeAllElements();
        }
        if (DIR.children.size() > 0) {
            String name = null;

            for (int i = 0; i < DIR.children.size(); i++) {
                name = ((TreeNode) DIR.children.elementAt(i)).name;

                if (name.endsWith("/")) {
                    dirRoot.addChild((TreeNode) DIR.children.elementAt(i));
                }
            }
        }
        nodeKind = 0x2;
        refreshView();
        WinduMIDlet.instance.softKeyBar.listener.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
    }

    /**
     * Refills picRoot with a parent entry followed by rows ending in "jpg", "png" or "bmp",
     * compared in lower case, and shows the picture filter.
     */
    private void showPictures() {
        if (picRoot != null && picRoot.children != null) {
            picRoot.children.removeAllElements();
        }
        picRoot.addChildNamed(EXIT_DIR);
        if (DIR.children.size() > 0) {
            String fileName = null;

            for (int i = 0; i < DIR.children.size(); i++) {
                fileName = ((TreeNode) DIR.children.elementAt(i)).name.toLowerCase();
                if (fileName.endsWith("jpg") || fileName.endsWith("png") || fileName.endsWith("bmp")) {
                    picRoot.addChild((TreeNode) DIR.children.elementAt(i));
                }
            }
        }
        nodeKind = 0x3;
        refreshView();
        WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
    }

    /**
     * Deletes dir + name if the file exists. Errors are reported in a dialog and not thrown, and
     * give false, so the caller keeps the row.
     */
    private static boolean deleteFile(String dir, String name) {
        boolean error = false;
        String message = null;
        FileConnection fc = null;
        String fileName = dir + name;

        try {
            // Opened in Connector's default mode. A missing file is not an error, so the caller
            // still removes its row.
            fc = (FileConnection) Connector.open(fileName);
            if (fc.exists()) {
                fc.delete();
                fc.close();
            }
        } catch (SecurityException x) {
            error = true;
            message = "\u6587\u4EF6\u64CD\u4F5C\u88AB\u62D2\u7EDD,\u53EF\u80FD\u6CA1\u83B7\u5F97\u8BB8\u53EF\u6216\u8BBF\u95EE\u76D8\u5199\u4FDD\u62A4!";
            WinduMIDlet.instance.resetFileConnection();
        } catch (IllegalArgumentException x) {
            error = true;
            message = "\u8BBF\u95EE\u8DEF\u5F84\u9519\u8BEF\u6216\u8005\u4E0D\u5B58\u5728,\u65E0\u6CD5\u8FDB\u884C\u64CD\u4F5C!";
            WinduMIDlet.instance.resetFileConnection();
            // A bad path also sets the static flag, so the next buildList shows the error label.
            FileManager.error = true;
        } catch (Exception e) {
            error = true;
            message = "\u6587\u4EF6\u8BBF\u95EE\u6216\u8BFB\u5199\u88AB\u62D2\u7EDD,\u65E0\u6CD5\u8FDB\u884C\u64CD\u4F5C!";
            WinduMIDlet.instance.resetFileConnection();
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                }
            }
            fc = null;
        }

        if (error) {
            WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/warning.png", null, message, (new String[][] {

                    {
                            "\u8FD4\u56DE", "BNCL"
                    }
            }));

        }
        return !error;
    }

    /**
     * Renames the highlighted file to newName plus the old extension. The tree node is renamed
     * before the file is and gets its old name back when the file rename did not happen. Folders
     * are left alone.
     */
    private void renameItem() {
        String suffix = null;
        String n = "";
        int lastDot = 0;
        String file = "";

        if (DIR.children.size() > 0) {
            // An empty name only shows a dialog.
            if (newName.length() == 0) {
                String[][] command = {
                        {
                                "\u786E\u5B9A", "BNOK"
                        }
                };
                UMsg = new MessageDialog(this, "\u91CD\u547D\u540D", "/bypic/prompt.png", "\u6587\u4EF6\u540D\u4E0D\u80FD\u4E3A\u7A7A", command, false);
                UMsg.dismiss();
                return;
            }
            ScrollList group = (ScrollList) view.getItem(view.selected);
            MenuItem item = (MenuItem) group.getItem(group.selected);
            String itemName = item.description;
            boolean isFile = false;

            switch (nodeKind) {
                case 0x0:
                    if (!itemName.endsWith("/")) {
                        isFile = true;
                    }
                    if (!isFile) {
                        return;
                    }
                    file = DIRNAME + itemName;
                    // Finds the last dot: "a.b.txt" gives 3 and the suffix ".txt". A name with no
                    // dot keeps lastDot at 0, so the whole name becomes the suffix, and renaming
                    // "README" to "x" gives "xREADME".
                    for (int i = 0; i < itemName.length(); i++) {
                        if ('.' == itemName.toCharArray()[i]) {
                            lastDot = i;
                        }
                    }
                    suffix = itemName.substring(lastDot);
                    // Only the full listing checks that the new name is not already a row.
                    if (!isNameUnique(newName + suffix)) {
                        String[][] command = {
                                {
                                        "\u786E\u5B9A", "BNOK"
                                }
                        };
                        UMsg = new MessageDialog(this, "\u91CD\u547D\u540D", "/bypic/prompt.png", "\u6587\u4EF6\u540D\u4E0D\u80FD\u548C\u5217\u8868\u4E2D\u7684\u6587\u4EF6\u540D\u4E00\u6837", command, false);
                        UMsg.dismiss();
                        return;
                    }
                    ((TreeNode) DIR.children.elementAt(group.selected)).name = newName + suffix;
                    break;
                case 0x1:
                    if (!itemName.endsWith("/")) {
                        isFile = true;
                    }
                    if (!isFile) {
                        return;
                    }
                    file = DIRNAME + itemName;
                    for (int i = 0; i < itemName.length(); i++) {
                        if ('.' == itemName.toCharArray()[i]) {
                            lastDot = i;
                        }
                    }
                    suffix = itemName.substring(lastDot);

                    // In filtered views, the filtered root's node at the highlighted index is
                    // renamed when DIR holds the old name.
                    if (DIR.indexOfChild(itemName) != -1) {
                        ((TreeNode) txtRoot.children.elementAt(group.selected)).name = newName + suffix;
                    }
                    break;
                case 0x2:
                    if (!itemName.endsWith("/")) {
                        isFile = true;
                    }
                    if (!isFile) {
                        return;
                    }
                    file = DIRNAME + itemName;
                    for (int i = 0; i < itemName.length(); i++) {
                        if ('.' == itemName.toCharArray()[i]) {
                            lastDot = i;
                        }
                    }
                    suffix = itemName.substring(lastDot);

                    if (DIR.indexOfChild(itemName) != -1) {
                        ((TreeNode) dirRoot.children.elementAt(group.selected)).name = newName + suffix;
                    }
                    break;
                case 0x3:
                    if (!itemName.endsWith("/")) {
                        isFile = true;
                    }
                    if (!isFile) {
                        return;
                    }
                    file = DIRNAME + itemName;
                    for (int i = 0; i < itemName.length(); i++) {
                        if ('.' == itemName.toCharArray()[i]) {
                            lastDot = i;
                        }
                    }
                    suffix = itemName.substring(lastDot);

                    if (DIR.indexOfChild(itemName) != -1) {
                        ((TreeNode) picRoot.children.elementAt(group.selected)).name = newName + suffix;
                    }
                    break;
                default:
                    break;
            }

            // Nothing happens on disk when the name is unchanged.
            if (itemName.equals(newName + suffix)) {
                return;
            }

            n = newName + suffix;
            String oldPath = file;

            boolean error = false;
            String message = null;
            boolean renamed = false;
            FileConnection fc = null;
            try {
                // FileConnection.rename takes a bare name and keeps the folder. When the file is
                // missing, renamed stays false.
                fc = (FileConnection) Connector.open(oldPath);
                if (fc.exists()) {
                    fc.rename(n);
                    renamed = true;
                    fc.close();
                } else {
                    fc.close();
                }
            } catch (SecurityException x) {
                error = true;
                message = "\u6587\u4EF6\u64CD\u4F5C\u88AB\u62D2\u7EDD,\u53EF\u80FD\u6CA1\u83B7\u5F97\u8BB8\u53EF\u6216\u8BBF\u95EE\u76D8\u5199\u4FDD\u62A4!";
                WinduMIDlet.instance.resetFileConnection();
            } catch (IllegalArgumentException x) {
                error = true;
                message = "\u8BBF\u95EE\u8DEF\u5F84\u9519\u8BEF\u6216\u8005\u4E0D\u5B58\u5728,\u65E0\u6CD5\u8FDB\u884C\u64CD\u4F5C!";
                WinduMIDlet.instance.resetFileConnection();
            } catch (Exception x) {
                error = true;
                message = "\u6587\u4EF6\u8BBF\u95EE\u6216\u8BFB\u5199\u88AB\u62D2\u7EDD,\u65E0\u6CD5\u8FDB\u884C\u64CD\u4F5C!";
                WinduMIDlet.instance.resetFileConnection();
            } finally {
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (Exception e) {
                    }
                }
                fc = null;
            }
            // When the file was not renamed, the row at the highlighted index of the active root
            // gets its old name back.
            if (!renamed) {
                TreeNode root = nodeKind == 0x1 ? txtRoot : nodeKind == 0x2 ? dirRoot : nodeKind == 0x3 ? picRoot : DIR;
                ((TreeNode) root.children.elementAt(group.selected)).name = itemName;
            }
            if (error) {
                WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/warning.png", null, message, (new String[][] {
                        {
                                "\u8FD4\u56DE", "BNCL"
                        }
                }));
            }

            // Reselecting the row redraws it with its current label. newName is cleared so a later
            // form starts empty.
            group.setSelected(group.selected);
            newName = "";
            // As in case 5, run replaces this value with -1 once case 6 returns.
            FM_ACTION = 0x3;

            synchronized (fileThread) {
                try {
                    fileThread.notify();
                } catch (Exception e) {
                }
            }
        }


    }

    /**
     * Shows the name, size and read/write access of dir plus name in a dialog; a missing file
     * shows nothing.
     */
    private void showFileInfo(String dir, String name) {
        boolean canR = false;
        boolean canW = false;
        boolean error = false;
        String message = "";

        String fName = "\u6587\u4EF6\u540D\uFF1A" + name + "\n";
        String fSize = "";
        String fAttr = "";
        FileConnection fc = null;
        String fullPath = dir + name;

        try {
            fc = (FileConnection) Connector.open(fullPath);
            if (fc.exists()) {
                // Size is in whole KB, truncated. From 100000 KB up it is shown in MB instead:
                // 250000 KB shows as 244.
                int size = (int) (fc.fileSize() / (long)1024);

                if (size / 100000 > 0) {
                    int tmp = size / 1024;
                    fSize = "\u6587\u4EF6\u5927\u5c0f\uFF1A" + tmp + "Mb\n";
                } else {
                    fSize = "\u6587\u4EF6\u5927\u5C0F\uFF1A" + size + "Kb\n";
                }

                if (fc.canRead()) {
                    canR = true;
                } else {
                    canR = false;
                }

                if (fc.canWrite()) {
                    canW = true;
                } else {
                    canW = false;
                }
                // The two flags map onto four attribute texts.
                if (canR && canW) {
                    fAttr = "\u5C5E\u6027\uFF1A\u53EF\u4EE5\u8BFB\u5199";
                } else if (!canR && canW) {
                    fAttr = "\u5C5E\u6027\uFF1A\u53EA\u53EF\u4EE5\u5199";
                } else if (canR && !canW) {
                    fAttr = "\u5C5E\u6027\uFF1A\u53EA\u53EF\u4EE5\u8BFB";
                } else {
                    fAttr = "\u5C5E\u6027\uFF1A\u65E0";
                }
                fc.close();
            } else {
                fc.close();
                return;
            }
            fName = fName + fSize + fAttr;
            UMsg = null;
            String[][] actions = {
                    {
                            "\u786E\u5B9A", "BNOK"
                    }
            };
            UMsg = new MessageDialog(this, "\u6587\u4EF6\u5C5E\u6027", "/bypic/prompt.png", fName, actions, false);
            UMsg.dismiss();
        } catch (SecurityException x) {
            error = true;
            message = "\u6587\u4EF6\u64CD\u4F5C\u88AB\u62D2\u7EDD,\u53EF\u80FD\u6CA1\u83B7\u5F97\u8BB8\u53EF\u6216\u8BBF\u95EE\u76D8\u5199\u4FDD\u62A4!";
            WinduMIDlet.instance.resetFileConnection();
        } catch (IllegalArgumentException x) {
            error = true;
            message = "\u8BBF\u95EE\u8DEF\u5F84\u9519\u8BEF\u6216\u8005\u4E0D\u5B58\u5728,\u65E0\u6CD5\u8FDB\u884C\u64CD\u4F5C!";
            WinduMIDlet.instance.resetFileConnection();
        } catch (Exception x) {
            error = true;
            message = "\u6587\u4EF6\u8BBF\u95EE\u6216\u8BFB\u5199\u88AB\u62D2\u7EDD,\u65E0\u6CD5\u8FDB\u884C\u64CD\u4F5C!";
            WinduMIDlet.instance.resetFileConnection();
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (Exception e) {
                }
            }
            fc = null;
        }
        if (error) {
            WinduMIDlet.showDialog(WinduMIDlet.instance.canvas, "/bypic/warning.png", null, message, (new String[][] {
                    {
                            "\u8FD4\u56DE", "BNCL"
                    }
            }));
        }
    }

    /**
     * Marks the list as focused, lets the navigator rebuild its menu, and passes the focus on to
     * the view.
     */
    public final boolean setEnabled(boolean enabled) {
        getFocus = true;
        WinduMIDlet.instance.commandBar.navigator.onKey(WinduMIDlet.instance.canvas.currentScreen().getKind());
        return view.setFocused(true);
    }

    public final void reset() {

    }

    public final void setActive(boolean enabled) {

    }

    /**
     * Index 1 from a MenuItem saves positions in D1 for setView. Index 3 opens the row named by
     * getLabel2, as select does. For a ScrollList, view index 1 counts as the list having focus.
     * The navigator is told when the list gains focus and on each event without it, but only while
     * the main menu is the current screen.
     */
    public final void handleSelection(ListItem sender) {
        if (sender instanceof MenuItem) {
            if (sender.getIndex() == 0x1) {
                if (D1 == null) {
                    D1 = new int[4];
                }
                D1[0] = view.selected;
                D1[1] = view.scrollOffset;
                D1[2] = fileView.selected;
                D1[3] = fileView.scrollOffset;
            } else if (sender.getIndex() == 0x3) {
                WinduMIDlet.instance.commandBar.clearIfCurrent(this);
                action = sender.getLabel2();
                commandAction(UiResources.commands[0x44], null);

            }
        }
        if (sender instanceof ScrollList) {
            int i;
            if ((i = view.getIndex()) == 1) {
                if (!getFocus) {
                    getFocus = true;
                    Host SW = WinduMIDlet.instance.canvas.currentScreen();
                    if (SW != null && SW instanceof MainMenuScreen && WinduMIDlet.instance.commandBar.navigator != null) {
                        WinduMIDlet.instance.commandBar.navigator.onKey(SW.getKind());
                    }
                }
            } else {
                getFocus = false;
                Host SW = WinduMIDlet.instance.canvas.currentScreen();
                if (SW != null && SW instanceof MainMenuScreen && WinduMIDlet.instance.commandBar.navigator != null) {
                    WinduMIDlet.instance.commandBar.navigator.onKey(SW.getKind());
                }
            }
        }
    }

    /**
     * A null argument creates a new view sized to the screen; otherwise the given view is cleared
     * and reused. Either way it is styled, given a fresh font and gets this object as listener.
     */
    public final synchronized void setView(ScrollList view) {
        if (view == null) {
            this.view = new ScrollList(this, "BookList");
            this.view.setSize(mWidth, mHeight + 5);
        } else {
            this.view = view;
            this.view.clear();
        }

        this.view.color = 0xC1C0C0;
        this.view.itemGap = 0;
        this.view.lineSpacing = 0;
        this.view.setScrollOffset(0);
        this.view.imageLeftPadding = 0;
        Hz = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
        this.view.listener = this;
        // A negative FM_ACTION means the worker is idle, and a fileView means its list was built
        // before this view existed, so the list is built now. Otherwise a loading indicator is
        // shown and the worker's refreshView builds the list later (both methods hold this lock).
        if (FM_ACTION < 0 || fileView != null) {
            buildList();
        } else {
            this.view.layoutGroup(new ListItem[]{
                    new LoadingIndicator(20, 20)}, 0x1);
            this.view.finishLayout();
        }

        // Scroll offsets are restored before selections, for the view and then for the list, once
        // the list exists.
        if (D1 != null) {
            this.view.setScrollOffset(D1[1]);
            fileView.setScrollOffset(D1[3]);
            this.view.setSelected(D1[0]);
            fileView.setSelected(D1[2]);
        }
    }


    /**
     * Drop-down menu for the list, offered only when it has focus and a folder is loaded: fileMenu
     * when viewDir is true, otherwise folderMenu. A folder with no children vector gives null.
     */
    public final Navigable getSelection() {
        if (getFocus && DIR != null) {
            if (DIR.children == null) {
                return null;
            }
            if (viewDir) {
                Drop = new CommandMenu(fileMenu, 0x2);
            } else {
                Drop = new CommandMenu(folderMenu, 0x2);
            }
            return Drop;
        } else {
            return null;
        }
    }
}
