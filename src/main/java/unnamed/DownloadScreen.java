/*
 * Keeps a list of file downloads and a single upload, and paints them on the shared canvas as
 * either a task list or a centered upload dialog. Rows come from the saved JSON load list in
 * loadTasks or from queueDownload, which caps the list at five; uploads come from the two
 * startUpload methods. Each of these starts a FileTransferTask, and onTaskEvent takes numbered
 * events for a task id. The field selectedIndex steers painting and keys: -1 means the upload
 * dialog, -100 an empty list, and any other value the highlighted row, while atEnd marks focus on
 * the footer link strip. updateState normalizes selectedIndex and calls dismiss, which loads
 * images, computes the row layout, builds the dialog widgets and pushes or activates the screen,
 * so it must run before a frame is painted.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Serves both as the ItemListener for the dialog's cancel button and as the Host the canvas paints
 * and sends keys to. Key handling is split between onFirePressed and onFireReleased, which pair up
 * through pendingKey.
 */
public final class DownloadScreen implements ItemListener, Host
{
    private Image trackImage;
    private int itemHeight;
    /**
     * Defaults to 1024 * 1024 = 1048576 bytes and is overwritten by each startUploadFile call.
     */
    protected int maxSize;
    private int progressY;
    public String emptyText;
    private int textY;
    public String noneText;
    public String noneLabel;
    private int barY;
    private Image trackTile;
    private Image fillImage;
    private Image headerImage;
    private Image headerTile;
    private Image separatorImage;
    private Image shareImage;
    private TextLabel uploadLabel;
    private LoadingIndicator progressBar;
    private CommandButton cancelButton;
    /**
     * Per-row cache of the last nonzero byte count drawn by drawScreen, indexed by row position.
     * removeTask zeroes the slot of the removed row.
     */
    private int[] downloadedBytes;
    /**
     * Set to 7 before and 8 after the browser hand-off in onTaskEvent's event 1. The value shows
     * up in the error text when returnScreen is null.
     */
    int stage;
    private int rowSpacing;
    /**
     * Reused across frames through copyFrom, so the dialog path allocates only on its first frame.
     */
    private TranslatedGraphics dialogBuffer;
    /**
     * handlePaint sets this to true before each draw. While it is true, the dialog path fills the
     * whole canvas and the command bar background beneath the dialog.
     */
    private boolean showBackground;
    private TranslatedGraphics buffer;
    /**
     * Horizontal offset of a selected name wider than 100 pixels. It is reset to 0 whenever the
     * selection moves.
     */
    private int scrollOffset;
    /**
     * Host given to startUploadFile. onTaskEvent later casts it to BrowserPage, and
     * handleSelection clears it on cancel.
     */
    Host returnScreen;
    /**
     * labels and urls are parallel arrays: the footer strip shows labels[labelIndex] and opens
     * urls[labelIndex].
     */
    private String[] labels;
    private String[] urls;
    private int labelCount;
    private int labelIndex;
    /**
     * Position in the 20-step fade cycle of the footer label, running from 1 to 20.
     */
    private int frameStep;
    /**
     * Six fade colours indexed by the fade cycle in drawScreen.
     */
    private int[] gradient;
    /**
     * True when focus has moved past the last row onto the footer link strip. drawScreen forces it
     * on whenever the list is empty.
     */
    private boolean atEnd;
    private int fadeCounter;
    /**
     * Id taken from the global canvas at construction. It serves as this screen's kind for push,
     * pop, loading state and soft-key binding.
     */
    private byte screenId;
    /**
     * Key code of the last press. onFireReleased acts only when the released key matches, and then
     * restores the same sentinel the constructor sets.
     */
    private int pendingKey;
    // -1 while the upload dialog is shown, -100 when there are no tasks
    private int selectedIndex;
    private int idCounter;
    /**
     * The upload in progress, or null. New uploads are refused while it is set and its state is
     * not 4.
     */
    FileTransferTask currentTask;
    /**
     * Rows of the download list in display order. It is null when there are none, and it is
     * replaced, never resized, on each add or remove.
     */
    protected FileTransferTask[] tasks;
    WinduMIDlet midlet;
    private CommandMenu commandMenu;
    
    /**
     * Starts with no tasks and selectedIndex -100. RecordStorage.loadState then receives this
     * instance before initLabels sets up the footer labels and fade colours.
     */
    public DownloadScreen(final WinduMIDlet midlet) {
        this.maxSize = 1024  *1024;
        this.emptyText = "";
        this.noneText = "无";
        this.noneLabel = "无";
        this.shareImage = null;
        this.uploadLabel = null;
        this.progressBar = null;
        this.cancelButton = null;
        this.downloadedBytes = new int[] { 0, 0, 0, 0, 0 };
        this.stage = 0;
        this.dialogBuffer = null;
        this.showBackground = true;
        this.buffer = null;
        this.scrollOffset = 0;
        this.atEnd = false;
        this.fadeCounter = 0;
        this.screenId = WinduMIDlet.instance.canvas.nextId();
        // Sentinel meaning no key is pending. onFireReleased writes the same value back after a
        // matched release.
        this.pendingKey = 252645135;
        this.selectedIndex = -100;
        this.midlet = midlet;
        this.idCounter = 0;
        // This is provisional. dismiss recomputes itemHeight from the image heights.
        this.itemHeight = UiResources.fontHeights[this.midlet.settings.themeIndex] + this.midlet.settings.scrollStep;
        this.rowSpacing = 7 * this.midlet.settings.scrollStep;
        RecordStorage.loadState(this);
        this.initLabels();
    }
    
    /**
     * Rebuilds the task list from the saved JSON load list. The root must hold count and a list
     * array whose entries carry the keys read below. A count of zero or less returns without
     * touching tasks. Any parse or lookup exception prints its trace and sets the whole list to
     * null, leaving selectedIndex unchanged.
     */
    public final void loadTasks() {
        String loadList;
        // Only a null load list skips parsing, since a length test of zero or more also admits the
        // empty string.
        if ((loadList = RecordStorage.readLoadList()) != null && loadList.length() >= 0) {
            final JsonParser jsonParser = new JsonParser(loadList);
            try {
                final JsonObject root;
                int count;
                if ((count = (root = jsonParser.parse().getConfig()).getInt("count")) <= 0) {
                    return;
                }
                this.tasks = new FileTransferTask[count];
                final EntryList entries = root.getArray("list");
                int index = 0;
                int slot = 0;
                while (index < count) {
                    final JsonObject entry;
                    // Keys map as follows: iss is the bytes already done, size the total, persent
                    // the percent, status the saved state, fnlen the name length, furl the full
                    // local path and url the source.
                    final int downloaded = (entry = entries.getEntryValue(index)).getInt("iss");
                    final int size = entry.getInt("size");
                    final int percent = entry.getInt("persent");
                    final int status = entry.getInt("status");
                    final int nameLength = entry.getInt("fnlen");
                    final String filePath = entry.getString("furl");
                    final String url = entry.getString("url");
                    // The shown name is the last fnlen characters of furl. For example, a
                    // 20-character path with fnlen 8 yields the substring from index 12.
                    final FileTransferTask task;
                    (task = new FileTransferTask(this.midlet, filePath, filePath.substring(filePath.length() - nameLength), url)).bytesDone = downloaded;
                    task.totalBytes = size;
                    task.percent = percent;
                    task.statusText = "下载" + percent + "%";
                    task.state = status;
                    // Every saved task that had not reached state 4 comes back as state 3. It
                    // therefore shows the state 3 icon and gets the commands 73 and 74 menu, not
                    // the controls of a running task.
                    if (task.state != 4) {
                        task.state = 3;
                    }
                    // slot always equals index here, so entry i becomes row i.
                    this.tasks[slot] = task;
                    ++index;
                    ++slot;
                }
                // Row 0 is selected only after every entry has parsed. A later updateState keeps
                // it, since it is not -1.
                this.selectedIndex = 0;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                this.tasks = null;
            }
        }
    }
    
    /**
     * Pre-increments, so the first id returned is 1 and each later call returns one more.
     */
    public final int nextId() {
        ++this.idCounter;
        return this.idCounter;
    }
    
    /**
     * Looks up a task by id in list and reports its result. It returns the task's index, or -1
     * when list is null or empty or holds no task with that id. The caller in onTaskEvent ignores
     * the returned value.
     */
    private int handleResult(final int taskId, final FileTransferTask[] list) {
        if (list == null || list.length < 1) {
            WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/prompt.png", null, "下载线程列表出错,可能不存在", new String[][] { { "返回", "BNCL" } });
            return -1;
        }
        int found = -1;
        for (int i = 0; i < list.length; ++i) {
            if (list[i].taskId == taskId) {
                found = i;
                break;
            }
        }
        if (found < 0) {
            WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/prompt.png", null, "没找到返回线程,可能不存在", new String[][] { { "返回", "BNCL" } });
            return found;
        }
        // A task with a nonzero errorCode shows its errorMessage and is not released. Only
        // errorCode 10001 also removes the task, which saves the list and selects row 0.
        if (list[found].errorCode != 0) {
            WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/warning.png", null, list[found].errorMessage, new String[][] { { "返回", "BNCL" } });
            if (list[found].errorCode == 10001) {
                this.removeTask(found);
            }
            return found;
        }
        // When the reported task is the selected row, the soft-key listener is asked to rebind for
        // the current screen's kind, so the right soft key follows the row's new state.
        if (this.selectedIndex == found) {
            this.midlet.softKeyBar.listener.onKey(this.midlet.canvas.currentScreen().getKind());
        }
        final String lowerCase;
        // Only txt and umd files create the shared BookReader, and only when none exists yet.
        if (((lowerCase = list[found].fileName.toLowerCase()).endsWith("txt") || lowerCase.endsWith("umd")) && this.midlet.mediaPlayer == null) {
            (this.midlet.mediaPlayer = new BookReader(this.midlet, this)).reset();
        }
        // release runs only for tasks without an error, after the reader check and before the
        // dialog that reads content.
        list[found].release();
        // The completion dialog goes to this screen when it is the Display's current Displayable.
        // Otherwise it goes to the canvas with commands[32] as an extra argument. If neither is
        // current, no dialog appears.
        if (this.midlet.getDisplay().getCurrent().equals(this)) {
            WinduMIDlet.showDialog(this, "/bypic/prompt.png", null, new StringBuffer().append(list[found].content).append("，任务下载完成。").toString(), new String[][] { { "下载列表", "BNOK" }, { "返回", "BNCL" } });
        }
        else if (this.midlet.getDisplay().getCurrent().equals(this.midlet.canvas)) {
            WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/prompt.png", null, new StringBuffer().append(list[found].content).append("，任务下载完成。").toString(), new String[][] { { "下载列表", "BNOK" }, { "返回", "BNCL" } }, UiResources.commands[32]);
        }
        return found;
    }
    
    /**
     * Handles a numbered event for a task. Codes 6 and 1 match the start codes used by
     * startUploadBytes and startUploadFile. Codes 2 and 5 match the start codes used by
     * queueDownload and the commands[73] branch of onCommand. Other codes are ignored. Both upload
     * branches read currentTask.errorCode, so currentTask must be set when they run.
     */
    public final void onTaskEvent(final int taskId, final int event, final String url) {
        switch (event) {
            case 6: {
                // The upload dialog screen is popped first, so the following message goes to the
                // screen underneath.
                this.midlet.canvas.popScreen(this.screenId);
                if (this.currentTask.errorCode != 0) {
                    WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/warning.png", null, this.currentTask.errorMessage, new String[][] { { "返回", "BNCL" } });
                    this.currentTask = null;
                    return;
                }
                this.currentTask = null;
                new MessageDialog(this.midlet.canvas.currentScreen(), "提示", "/bypic/prompt.png", "您已成功上传电子书，请耐心等待审核。是否现在进入“我上传的电子书”查看详情？", new String[][] { { "进入", "BNOK" }, { "取消", "BNCL" } }, false).dismiss();
                return;
            }
            case 5:
            case 2: {
                this.handleResult(taskId, this.tasks);
                break;
            }
            case 1: {
                this.midlet.canvas.popScreen(this.screenId);
                // After a file upload, focus returns to the list: row 0 if tasks exist, otherwise
                // the empty state.
                if (this.tasks != null && this.tasks.length > 0) {
                    this.selectedIndex = 0;
                }
                else {
                    this.selectedIndex = -100;
                }
                if (this.currentTask.errorCode != 0) {
                    WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/warning.png", null, this.currentTask.errorMessage, new String[][] { { "返回", "BNCL" } });
                    this.currentTask = null;
                    return;
                }
                else {
                    this.currentTask = null;
                    // stage is 7 while the browser is driven and 8 once the branch completes,
                    // including when returnScreen was null. The error-message path returns before
                    // reaching 8.
                    this.stage = 7;
                    final BrowserPage browser;
                    // This cast requires returnScreen to be a BrowserPage or null. Any other Host
                    // throws ClassCastException.
                    if ((browser = (BrowserPage)this.returnScreen) == null) {
                        WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/warning.png", null, new StringBuffer().append("错误类型:midlet.browser is nullrunstep:").append(this.stage).toString(), new String[][] { { "返回", "BNCL" } });
                    }
                    else {
                        browser.hide();
                        // The loading state is switched on for this screen's id around openUrl and
                        // off right after. Flinging is turned off on the page's view, if there is
                        // one, once openUrl returns.
                        this.midlet.setLoading(true, this.screenId);
                        browser.openUrl(url);
                        if (browser.view != null) {
                            browser.view.flinging = false;
                        }
                        this.midlet.setLoading(false, this.screenId);
                    }
                }
                this.stage = 8;
                break;
            }
        }
    }
    
    /**
     * Paints one frame. In upload mode it draws a 200 by 160 rounded dialog centered on the
     * canvas, holding a title, the share image, a spinner, the status text and the cancel button,
     * and then returns. Otherwise it draws the header, soft-key labels, the fading footer strip,
     * and either an empty message or one row per task with icon, name, byte counts and progress
     * bar.
     */
    private void drawScreen(final TranslatedGraphics graphics) {
        if (this.selectedIndex == -1) {
            if (this.buffer == null) {
                this.buffer = new TranslatedGraphics(graphics);
            }
            else {
                this.buffer.copyFrom(graphics);
            }
            // The buffer is reset to translation (0, 0) each frame, before the background and the
            // dialog offset are applied.
            this.buffer.translate(0, 0);
            if (this.showBackground) {
                final TranslatedGraphics background = this.buffer;
                background.setColor(2565927);
                background.fillRect(0, 0, ((Displayable)this.midlet.canvas).getWidth(), ((Displayable)this.midlet.canvas).getHeight());
                this.midlet.commandBar.paintBackground(background);
            }
            // For example, a 240 by 320 canvas puts the dialog's top-left at x (240 - 200) / 2 =
            // 20 and y (320 - 160) / 2 = 80.
            final int dialogTop = (((Displayable)this.midlet.canvas).getHeight() - 160) / 2;
            this.buffer.translate((((Displayable)this.midlet.canvas).getWidth() - 200) / 2, dialogTop);
            this.buffer.setColor(267836);
            this.buffer.fillRoundRect(0, 0, 200, 160, 20, 20);
            this.buffer.setColor(10066329);
            this.buffer.drawRoundRect(0, 0, 200, 160, 20, 20);
            this.buffer.drawRoundRect(1, 1, 200 - 2, 160 - 2, 20 - 4, 20 - 4);
            this.buffer.setColor(16763904);
            final Font font = UiResources.fonts[this.midlet.settings.themeIndex + 1];
            this.buffer.setFont(font);
            // Anchor 17 is HCENTER | TOP, so the title and the image are centered on x 100, the
            // dialog's middle. The image sits 6 pixels below the title's font height.
            this.buffer.drawString("提示", 200 >> 1, 8, 17);
            this.buffer.drawImage(this.shareImage, 200 >> 1, 8 + font.getHeight() + 6, 17);
            if (this.dialogBuffer == null) {
                this.dialogBuffer = new TranslatedGraphics(this.buffer);
            }
            else {
                this.dialogBuffer.copyFrom(this.buffer);
            }
            // The spinner's width and the width of the label text are centered together as one
            // block, 12 pixels below the image line.
            this.dialogBuffer.translate((200 - this.progressBar.width - font.stringWidth("上传中")) / 2, 8 + font.getHeight() + 6 + 12);
            this.progressBar.paintItem(this.dialogBuffer, 100, true);
            this.dialogBuffer.translate((200 - this.progressBar.width) / 2, 8 + font.getHeight() + 6);
            // With no current task, as after handleSelection cancels one, the status label is
            // blanked.
            if (this.currentTask == null) {
                this.uploadLabel.setText("");
            }
            else {
                this.uploadLabel.setText(this.currentTask.statusText);
            }
            this.uploadLabel.paintItem(this.dialogBuffer, 100, true);
            // The cancel button is centered horizontally, with its bottom edge 12 pixels above the
            // dialog's bottom.
            this.dialogBuffer.translate((200 - this.cancelButton.width) / 2, 160 - this.cancelButton.height - 12);
            this.cancelButton.paintItem(this.dialogBuffer, 100, true);
            return;
        }
        // Rows start at y 38, below the 30-pixel header band and the tile row drawn at y 30.
        int y = 38;
        graphics.setColor(2565927);
        graphics.fillRect(0, 0, this.midlet.screenWidth, this.midlet.bottomY);
        graphics.setColor(3815994);
        graphics.fillRect(0, 0, this.midlet.screenWidth, 30);
        graphics.drawImage(this.headerImage, (this.midlet.screenWidth - this.headerImage.getWidth()) / 2, 5, 20);
        // The tile repeats at its own width until x reaches screenWidth, so the last copy may run
        // past the right edge.
        for (int x = 0; x < this.midlet.screenWidth; x += this.headerTile.getWidth()) {
            graphics.drawImage(this.headerTile, x, 30, 20);
        }
        final MenuScreen softKeyBar = this.midlet.softKeyBar;
        final String leftLabel = (softKeyBar.state == null) ? null : softKeyBar.state.title;
        final String rightLabel = (softKeyBar.state == null) ? null : softKeyBar.state.hint;
        // When the soft-key bar is reversed, the title is passed first and the hint second;
        // otherwise the order is swapped.
        if (softKeyBar.reversed) {
            softKeyBar.paintMessage(leftLabel, rightLabel, graphics);
        }
        else {
            softKeyBar.paintMessage(rightLabel, leftLabel, graphics);
        }
        // With no tasks, the footer strip is the only focus target, so atEnd is forced on.
        if (this.selectedIndex == -100) {
            this.atEnd = true;
        }
        graphics.setColor(4671303);
        // The footer strip is fontHeight + 2 * scrollStep tall and ends at bottomY. With font
        // height 16 and scrollStep 4 it covers the 24 pixels from bottomY - 24. When focused it
        // gets a white border.
        graphics.fillRect(0, this.midlet.bottomY - (UiResources.fontHeights[this.midlet.settings.themeIndex] + 2 * this.midlet.settings.scrollStep), this.midlet.screenWidth, UiResources.fontHeights[this.midlet.settings.themeIndex] + 2 * this.midlet.settings.scrollStep);
        if (this.atEnd) {
            graphics.setColor(16777215);
            graphics.drawRect(0, this.midlet.bottomY - (UiResources.fontHeights[this.midlet.settings.themeIndex] + 2 * this.midlet.settings.scrollStep), this.midlet.screenWidth - 1, UiResources.fontHeights[this.midlet.settings.themeIndex] + 2 * this.midlet.settings.scrollStep - 1);
        }
        graphics.setFont(UiResources.fonts[this.midlet.settings.themeIndex]);
        // The label's colour follows the 20-step cycle: steps 1 to 5 use gradient 0 to 4, steps 6
        // to 15 hold gradient 5, and steps 16 to 20 use gradient 4 back down to 0. The text top
        // sits one scrollStep below the strip's top.
        if (this.frameStep <= 5) {
            graphics.setColor(this.gradient[this.frameStep - 1]);
            graphics.drawString(this.labels[this.labelIndex], this.midlet.screenWidth >> 1, this.midlet.bottomY - (UiResources.fontHeights[this.midlet.settings.themeIndex] + this.midlet.settings.scrollStep), 17);
        }
        else if (this.frameStep <= 15) {
            graphics.setColor(this.gradient[5]);
            graphics.drawString(this.labels[this.labelIndex], this.midlet.screenWidth >> 1, this.midlet.bottomY - (UiResources.fontHeights[this.midlet.settings.themeIndex] + this.midlet.settings.scrollStep), 17);
        }
        else if (this.frameStep <= 20) {
            graphics.setColor(this.gradient[20 - this.frameStep]);
            graphics.drawString(this.labels[this.labelIndex], this.midlet.screenWidth >> 1, this.midlet.bottomY - (UiResources.fontHeights[this.midlet.settings.themeIndex] + this.midlet.settings.scrollStep), 17);
        }
        // While the strip is focused, the cycle is pinned at step 15, which draws gradient 5 every
        // frame. Otherwise, after step 20 it wraps to 1 and moves to the next label, going back to
        // label 0 after labelCount labels.
        if (this.atEnd) {
            this.frameStep = 15;
        }
        else {
            ++this.frameStep;
            if (this.frameStep > 20) {
                this.frameStep = 1;
                ++this.labelIndex;
                if (this.labelIndex > this.labelCount - 1) {
                    this.labelIndex = 0;
                }
            }
        }
        graphics.setFont(UiResources.fonts[this.midlet.settings.themeIndex]);
        if (this.selectedIndex == -1) {
            return;
        }
        // A negative index reaching this point is -100, since -1 returned at the top. The empty
        // message is drawn at the first row's y.
        if (this.selectedIndex < 0) {
            graphics.setColor(16761899);
            graphics.drawString("暂无下载任务", this.midlet.screenWidth >> 1, 38, 17);
        }
        else {
            if (this.tasks != null) {
                for (int i = 0; i < this.tasks.length; ++i) {
                    final FileTransferTask task = this.tasks[i];
                    // the track image holds six icons side by side
                    final int iconWidth = this.trackImage.getWidth() / 6;
                    final int iconHeight = this.trackImage.getHeight();
                    // The separator lies on the row's last pixel line, y + itemHeight - 1, just
                    // below the highlight box, which spans y - 1 to y + itemHeight - 2.
                    graphics.drawImage(this.separatorImage, (this.midlet.screenWidth - this.separatorImage.getWidth()) / 2, y + this.itemHeight - 1, 20);
                    if (i == this.selectedIndex && !this.atEnd) {
                        graphics.setColor(13154);
                        graphics.fillRect(0, y - 1, this.midlet.screenWidth - 1, this.itemHeight);
                        graphics.setColor(16777215);
                        graphics.drawRect(0, y - 1, this.midlet.screenWidth - 1, this.itemHeight);
                    }
                    // The icon is the column of the strip whose number equals the state, drawn at
                    // x 8. No case picks column 0 or 5, and a state outside 1 to 4 draws no icon.
                    switch (task.state) {
                        case 1: {
                            ImageUtils.drawRegion(this.trackImage, graphics, 8, y + this.progressY, iconWidth * 1, 0, iconWidth, iconHeight);
                            break;
                        }
                        case 2: {
                            ImageUtils.drawRegion(this.trackImage, graphics, 8, y + this.progressY, iconWidth * 2, 0, iconWidth, iconHeight);
                            break;
                        }
                        case 3: {
                            ImageUtils.drawRegion(this.trackImage, graphics, 8, y + this.progressY, iconWidth * 3, 0, iconWidth, iconHeight);
                            break;
                        }
                        case 4: {
                            ImageUtils.drawRegion(this.trackImage, graphics, 8, y + this.progressY, iconWidth * 4, 0, iconWidth, iconHeight);
                            break;
                        }
                    }
                    // Only a nonzero bytesDone updates the row's cached value, so a row
                    // keeps its last shown progress when the task reports 0. The cache has five
                    // slots, so the row index must stay below 5.
                    if (task.bytesDone != 0) {
                        this.downloadedBytes[i] = task.bytesDone;
                    }
                    // The selected row draws the name in white over a rounded box clipped to 100
                    // pixels. Other rows draw it in gray, clipped to the same width and without
                    // scrolling.
                    if (i == this.selectedIndex && !this.atEnd) {
                        graphics.setColor(51);
                        graphics.fillRoundRect(iconWidth + 12, y + this.textY, 100, UiResources.fontHeights[this.midlet.settings.themeIndex], 4, 4);
                        graphics.setClipRect(iconWidth + 12, y + this.textY, 100, UiResources.fontHeights[this.midlet.settings.themeIndex]);
                        graphics.setColor(16777215);
                        graphics.setFont(UiResources.fonts[this.midlet.settings.themeIndex]);
                        final int stringWidth;
                        if ((stringWidth = UiResources.fonts[this.midlet.settings.themeIndex].stringWidth(task.content)) <= 100) {
                            graphics.drawString(task.content, iconWidth + 12, y + this.textY, 20);
                        }
                        else {
                            // long names scroll inside the clip area
                            graphics.drawString(task.content, iconWidth + 12 + this.scrollOffset, y + this.textY, 20);
                            // Scrolling moves the text 2 pixels left per frame until its right end
                            // reaches the clip's left edge, then restarts it 100 pixels to the
                            // right, at the box's right edge. For a 160-pixel name the offset runs
                            // 0, -2, and so on down to -160, then jumps to 100.
                            if (stringWidth + this.scrollOffset > 0) {
                                this.scrollOffset -= 2;
                            }
                            else {
                                this.scrollOffset = 100;
                            }
                        }
                        graphics.resetClip();
                        graphics.setColor(6737151);
                        // Counts are shown in whole KB by integer division, right-aligned 12
                        // pixels from the edge, since anchor 24 is RIGHT | TOP. For example, 5000
                        // of 10240 bytes shows as 4/10K.
                        graphics.drawString(new StringBuffer().append(this.downloadedBytes[i] / 1024).append("/").append(task.totalBytes / 1024).append("K").toString(), this.midlet.screenWidth - 12, y + this.textY, 24);
                    }
                    else {
                        graphics.setColor(10066329);
                        graphics.setFont(UiResources.fonts[this.midlet.settings.themeIndex]);
                        graphics.setClipRect(iconWidth + 12, y + this.textY, 100, UiResources.fontHeights[this.midlet.settings.themeIndex]);
                        graphics.drawString(task.content, iconWidth + 12, y + this.textY, 20);
                        graphics.resetClip();
                        graphics.setColor(39372);
                        graphics.drawString(new StringBuffer().append(this.downloadedBytes[i] / 1024).append("/").append(task.totalBytes / 1024).append("K").toString(), this.midlet.screenWidth - 12, y + this.textY, 24);
                    }
                    // The bar spans the width minus 8 pixels on each side. A task in state 4 gets
                    // fillImage tiled as its base, any other task gets trackTile, and the partial
                    // fill is drawn over that base.
                    final int barWidth = this.midlet.screenWidth - 8 - 8;
                    if (task.state == 4) {
                        ImageUtils.drawTiled(this.fillImage, graphics, 2, barWidth, this.fillImage.getHeight(), 0, 8, y + this.barY);
                    }
                    else {
                        ImageUtils.drawTiled(this.trackTile, graphics, 42, barWidth, this.trackTile.getHeight(), 0, 8, y + this.barY);
                    }
                    // The 3-px left cap is cut from x 5 of fillImage, then 2-px slices from x 3
                    // fill (barWidth - 6) * done / size pixels. The 3-px right cap from x 0 is
                    // drawn only at done >= size. For example, width 240 gives barWidth 224, and
                    // 512 of 1024 bytes gives 109 px, which is 55 slices. Since done > 0 and done
                    // <= totalBytes, totalBytes is above zero here, so the division cannot divide by
                    // zero.
                    if (this.downloadedBytes[i] > 0) {
                        ImageUtils.drawRegion(this.fillImage, graphics, 8, y + this.barY, 5, 0, 3, this.fillImage.getHeight());
                        if (this.downloadedBytes[i] <= task.totalBytes) {
                            for (int x = 0; x < (barWidth - 3 - 3) * this.downloadedBytes[i] / task.totalBytes; x += 2) {
                                ImageUtils.drawRegion(this.fillImage, graphics, 8 + 3 + x, y + this.barY, 3, 0, 2, this.fillImage.getHeight());
                            }
                            if (this.downloadedBytes[i] >= task.totalBytes) {
                                ImageUtils.drawRegion(this.fillImage, graphics, this.midlet.screenWidth - 8 - 3, y + this.barY, 0, 0, 3, this.fillImage.getHeight());
                            }
                        }
                    }
                    y += this.itemHeight;
                }
            }
            // The note about the five-task limit sits 5 pixels below the last row, or 5 pixels
            // below y 38 when tasks is null.
            y += 5;
            graphics.setColor(8960904);
            graphics.drawString("注:最多可建5个任务。", 6, y, 20);
        }
    }
    
    /**
     * Starts a file upload with start code 1 and shows the upload dialog. A dialog refuses the
     * request when a previous upload exists whose state is not 4, or when any list task not in
     * state 4 has a fileName equal to path. On acceptance it replaces currentTask and stores
     * returnScreen for onTaskEvent.
     */
    public final void startUploadFile(final String path, final String name, final String url, final int maxSize, final byte mode, final Host returnScreen) {
        if (this.currentTask != null && this.currentTask.state != 4) {
            WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/prompt.png", null, "正在上传的任务没结束，不能创建上传新任务。", new String[][] { { "返回", "BNCL" } });
            return;
        }
        if (this.tasks != null && this.tasks.length > 0) {
            for (int i = 0; i < this.tasks.length; ++i) {
                if (this.tasks[i].state != 4 && this.tasks[i].fileName.equals(path)) {
                    WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/prompt.png", null, "上传文件在下载队列中被使用，不能同时访问正在下载的文件。", new String[][] { { "返回", "BNCL" } });
                    return;
                }
            }
        }
        this.returnScreen = returnScreen;
        this.currentTask = null;
        this.maxSize = maxSize;
        this.currentTask = new FileTransferTask(this.midlet, path, name, url, returnScreen);
        UiResources.fonts[this.midlet.settings.themeIndex].stringWidth(name);
        // Setting -1 before updateState keeps upload mode, because updateState keeps or sets -1
        // whenever currentTask is non-null. dismiss then builds the dialog widgets.
        this.selectedIndex = -1;
        UiResources.fonts[this.midlet.settings.themeIndex].stringWidth(name);
        this.updateState();
        this.currentTask.start(1);
    }
    
    /**
     * Uploads an in-memory byte array with start code 6. Unlike startUploadFile, it does not check
     * list tasks for a matching path, and it leaves returnScreen and maxSize unchanged.
     */
    public final void startUploadBytes(final String path, final String name, final String url, final byte[] data) {
        if (this.currentTask != null && this.currentTask.state != 4) {
            WinduMIDlet.showDialog(this.midlet.canvas, "/bypic/prompt.png", null, "正在上传的任务没结束，不能创建上传新任务。", new String[][] { { "返回", "BNCL" } });
            return;
        }
        this.currentTask = null;
        this.currentTask = new FileTransferTask(this.midlet, path, name, url, data);
        this.selectedIndex = -1;
        this.updateState();
        this.currentTask.start(6);
    }
    
    /**
     * Adds a download of url, saved to folder + name, as the new last row and starts it with code
     * 2. The list grows by copying into a new array one slot longer.
     */
    public final void queueDownload(final String folder, final String name, final String url, final byte mode) {
        int freed = 0;
        int count = 0;
        // The old atEnd is kept so it can be restored when the list is full and nothing is added.
        // Otherwise focus leaves the footer for the new row.
        final boolean atEnd = this.atEnd;
        this.atEnd = false;
        if (this.tasks == null) {
            this.tasks = new FileTransferTask[1];
        }
        else {
            if ((count = this.tasks.length) >= 5) {
                // the list is full: drop the first finished task to make room
                for (int i = 0; i < 5; ++i) {
                    // Only the first task in state 4 is dropped. removeTask shrinks the array,
                    // saves the list and resets the selection, so count goes from 5 to 4 and the
                    // copy below takes the four remaining tasks.
                    if (this.tasks[i].state == 4) {
                        this.removeTask(i);
                        this.midlet.softKeyBar.listener.onKey(this.midlet.canvas.currentScreen().getKind());
                        --count;
                        freed = 1;
                        break;
                    }
                }
                if (freed == 0) {
                    this.atEnd = atEnd;
                    WinduMIDlet.showDialog(this, "/bypic/prompt.png", null, "下载任务列表已满，不能添加新任务，请手动删除一个任务或等待任务完成。", new String[][] { { "返回", "BNCL" } });
                    return;
                }
            }
            // For example, with three tasks count is 3, the new array has length 4, and the new
            // task fills index 3 and becomes selected.
            final FileTransferTask[] tasks = new FileTransferTask[count + 1];
            for (int j = 0; j < count; ++j) {
                tasks[j] = this.tasks[j];
            }
            this.tasks = null;
            this.tasks = tasks;
        }
        final FileTransferTask task = new FileTransferTask(this.midlet, new StringBuffer().append(folder).append(name).toString(), name, url);
        this.tasks[count] = task;
        this.selectedIndex = count;
        // The screen is pushed before the worker starts (its first step reads the current screen),
        // and the soft keys are bound again once the task is in phase 2.
        this.updateState();
        task.start(2);
        // onKey binds the soft keys only if, after updateState, this screen is the canvas's
        // current screen type.
        this.onKey(this.screenId);
    }
    
    /**
     * Handles a key press, records the key for onFireReleased, and returns true for keys it
     * consumes. In upload mode every press goes to the cancel button. Otherwise only the two soft
     * keys are handled here, and navigation waits for the release.
     */
    public final synchronized boolean onFirePressed(final int keyCode) {
        this.pendingKey = keyCode;
        if (this.selectedIndex == -1) {
            this.cancelButton.hasItem(keyCode);
            return true;
        }
        if (keyCode == this.midlet.leftSoftKey) {
            this.midlet.commandBar.onLeftSoftKey();
            return true;
        }
        if (keyCode == this.midlet.rightSoftKey) {
            // With a row selected, the right soft key depends on the task state: state 2 passes it
            // to the command bar, states 3 and 4 open the per-task menu through commands[71], and
            // any other state does nothing but still consumes the key. On the footer strip or in
            // the empty list it always goes to the command bar.
            if (!this.atEnd && this.selectedIndex != -100) {
                if (this.selectedIndex >= 0) {
                    switch (this.tasks[this.selectedIndex].state) {
                        case 2: {
                            this.midlet.commandBar.onRightSoftKey();
                            break;
                        }
                        case 3:
                        case 4: {
                            this.onCommand(UiResources.commands[71], (byte)(-1));
                            break;
                        }
                    }
                }
            }
            else {
                this.midlet.commandBar.onRightSoftKey();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Acts on a release only when it matches the last press, so an unmatched release returns
     * false. Game actions follow the MIDP Canvas constants: 1 is UP, 6 is DOWN and 8 is FIRE. Any
     * other action returns false.
     */
    public final synchronized boolean onFireReleased(final int keyCode) {
        if (this.pendingKey != keyCode) {
            return false;
        }
        this.pendingKey = 252645135;
        if (this.selectedIndex == -1) {
            this.cancelButton.isEnabled(keyCode);
            return true;
        }
        switch (this.midlet.canvas.getGameAction(keyCode)) {
            case 1: {
                // UP from the footer strip returns to the last row, but only when a row index is
                // set. UP on row 0 stays there. Each move resets the name scroll and rebinds the
                // soft keys.
                if (this.atEnd) {
                    if (this.selectedIndex >= 0) {
                        this.atEnd = false;
                        this.selectedIndex = this.tasks.length - 1;
                        this.scrollOffset = 0;
                        this.midlet.softKeyBar.listener.onKey(this.midlet.canvas.currentScreen().getKind());
                    }
                }
                else if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    this.scrollOffset = 0;
                    this.midlet.softKeyBar.listener.onKey(this.midlet.canvas.currentScreen().getKind());
                }
                this.midlet.canvas.repaintNow();
                return true;
            }
            case 6: {
                if (this.tasks == null) {
                    return true;
                }
                // DOWN moves one row at a time, and from the last row it moves focus to the footer
                // strip. For example, with three rows, pressing DOWN at index 2 sets atEnd and
                // leaves selectedIndex at 2, so UP from the strip returns there.
                if (this.selectedIndex >= 0 && this.selectedIndex < this.tasks.length - 1) {
                    ++this.selectedIndex;
                    this.scrollOffset = 0;
                    this.midlet.softKeyBar.listener.onKey(this.midlet.canvas.currentScreen().getKind());
                }
                else if (this.selectedIndex == this.tasks.length - 1) {
                    this.atEnd = true;
                    this.scrollOffset = 0;
                    this.midlet.softKeyBar.listener.onKey(this.midlet.canvas.currentScreen().getKind());
                }
                this.midlet.canvas.repaintNow();
                return true;
            }
            case 8: {
                if (this.atEnd) {
                    // FIRE on the strip pops this screen and opens the current label's link when
                    // currentUrl has more than one character and settings[3] has at least four.
                    // Otherwise it shows a LoginScreen. FIRE on a row opens the file only in state
                    // 4.
                    if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                        this.midlet.canvas.popScreen(this.screenId);
                        this.midlet.openUrl(this.labels[this.labelIndex], this.urls[this.labelIndex], 0);
                    }
                    else {
                        new LoginScreen(this, 1, false).dismiss();
                    }
                }
                else if (this.selectedIndex >= 0 && this.selectedIndex < this.tasks.length) {
                    if (this.tasks[this.selectedIndex].state == 4) {
                        this.openFile();
                    }
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Opens the selected task's file. A name that does not end in txt or umd, ignoring case, is
     * passed to platformRequest, and a failure shows the exception text. A txt or umd file pops
     * this screen and opens in the shared BookReader, which is created with the now-top screen as
     * its host when none exists.
     */
    private void openFile() {
        String s;
        if (!(s = this.tasks[this.selectedIndex].fileName.toLowerCase()).endsWith("txt") && !s.endsWith("umd")) {
            try {
                this.midlet.platformRequest(this.tasks[this.selectedIndex].fileName);
            }
            catch (Exception ex) {
                WinduMIDlet.showDialog(this, "/bypic/warning.png", null, new StringBuffer().append(this.tasks[this.selectedIndex].fileName).append("打开失败!").append(ex.toString()).toString(), new String[][] { { "确定", "BNCL" } });
            }
            return;
        }
        this.midlet.canvas.popScreen(this.screenId);
        if (this.midlet.mediaPlayer == null) {
            this.midlet.mediaPlayer = new BookReader(this.midlet, this.midlet.canvas.currentScreen());
        }
        this.midlet.mediaPlayer.openBook(this.tasks[this.selectedIndex].fileName);
    }
    
    public final void updateState() {
        if (this.selectedIndex < -1) {
            // Any index below -1 is first folded to -100. With tasks present, a running upload
            // forces -1, and -1 without an upload becomes row 0. Without tasks, the result is
            // -100, or -1 while an upload exists. For example, two tasks, no upload and index -1
            // give index 0, and any row index passes through unchanged.
            this.selectedIndex = -100;
        }
        if (this.tasks != null && this.tasks.length > 0) {
            if (this.currentTask == null) {
                if (this.selectedIndex == -1) {
                    this.selectedIndex = 0;
                }
            }
            else {
                this.selectedIndex = -1;
            }
        }
        else if (this.currentTask == null) {
            this.selectedIndex = -100;
        }
        else {
            this.selectedIndex = -1;
        }
        // dismiss runs on every call, recomputing the layout and pushing or activating the screen.
        this.dismiss();
    }
    
    /**
     * Dispatches commands by identity against UiResources.commands, plus two by label. 74 asks to
     * confirm deletion, 76 opens the file, 73 restarts the selected task with code 5, 75 cancels
     * it, 67 leaves the screen, 72 opens the footer link, and 71 opens the per-task menu. The
     * origin argument is not read.
     */
    public final void onCommand(final Command command, final byte origin) {
        if (command == UiResources.commands[74]) {
            this.midlet.commandBar.onLeftSoftKey();
            WinduMIDlet.showDialog(this, "/bypic/prompt.png", null, "只是删除任务，并不会删除文件。你确定要删除吗？", new String[][] { { "确定", "BNOK" }, { "取消", "BNCL" } });
        }
        else {
            if (command == UiResources.commands[76]) {
                this.openFile();
                return;
            }
            if (command == UiResources.commands[73]) {
                this.midlet.commandBar.onLeftSoftKey();
                // The same currentUrl and settings[3] test as the footer link guards the code 5
                // start. When it fails, a LoginScreen is shown and receives the command.
                if (RecordStorage.currentUrl == null || RecordStorage.currentUrl.length() <= 1 || RecordStorage.settings[3].length() < 4) {
                    new LoginScreen(this, 1, command).dismiss();
                }
                else if (this.selectedIndex >= 0) {
                    this.tasks[this.selectedIndex].start(5);
                    this.dismiss();
                }
            }
            else {
                // Cancelling keeps the task in the list and calls dismiss to refresh the layout
                // and soft keys.
                if (command == UiResources.commands[75]) {
                    if (this.selectedIndex >= 0) {
                        this.tasks[this.selectedIndex].cancel();
                        this.dismiss();
                    }
                    return;
                }
                // Leaving pops this screen and asks the canvas for a transition to whatever is now
                // on top.
                if (command == UiResources.commands[67]) {
                    this.midlet.canvas.popScreen(this.screenId);
                    WinduMIDlet.instance.canvas.requestTransition();
                }
                else if (command == UiResources.commands[72]) {
                    if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
                        this.midlet.canvas.popScreen(this.screenId);
                        this.midlet.openUrl(this.labels[this.labelIndex], this.urls[this.labelIndex], 0);
                    }
                    else {
                        new LoginScreen(this, 1, command).dismiss();
                    }
                }
                else if (command.getLabel().equals("进入")) {
                    WinduMIDlet.instance.openUrl("我上传的电子书", "http://portal.example/j2meTwoServlet?cmd=myuploadbooks&channel=ownerbook", 56);
                }
                else if (command.getLabel().equals("PROMPT")) {
                    this.removeTask(this.selectedIndex);
                    this.midlet.softKeyBar.listener.onKey(this.midlet.canvas.currentScreen().getKind());
                }
                else if (command == UiResources.commands[71]) {
                    // State 3 gets a menu of commands 73 and 74, and state 4 a menu of 76 and 74.
                    // Each call clears any old menu and builds a fresh CommandMenu. Other states
                    // keep the menu built before, which is null if none was built.
                    switch (this.tasks[this.selectedIndex].state) {
                        case 3: {
                            if (this.commandMenu == null) {
                                this.commandMenu = new CommandMenu(new int[] { 73, 74 }, 2);
                                break;
                            }
                            this.commandMenu.clearItems();
                            this.commandMenu = new CommandMenu(new int[] { 73, 74 }, 2);
                            break;
                        }
                        case 4: {
                            if (this.commandMenu == null) {
                                this.commandMenu = new CommandMenu(new int[] { 76, 74 }, 2);
                                break;
                            }
                            this.commandMenu.clearItems();
                            this.commandMenu = new CommandMenu(new int[] { 76, 74 }, 2);
                            break;
                        }
                    }
                    WinduMIDlet.instance.commandBar.setMenu(this.commandMenu);
                    WinduMIDlet.instance.commandBar.startRunning();
                }
            }
        }
    }
    
    /**
     * Removes the row at index, cancels its task and saves the load list. An out-of-range index
     * returns without saving. Removing the only row sets the list to null and selectedIndex to
     * -100. Otherwise the remaining rows are compacted in order and row 0 is selected. For
     * example, removing index 1 of three leaves the former rows 0 and 2 as rows 0 and 1.
     */
    private void removeTask(final int index) {
        final int length;
        if (index >= (length = this.tasks.length) || index < 0) {
            return;
        }
        if (length == 1) {
            this.tasks[0].cancel();
            this.downloadedBytes[0] = 0;
            this.tasks = null;
            this.selectedIndex = -100;
        }
        else {
            final FileTransferTask[] tasks = new FileTransferTask[length - 1];
            int next = 0;
            for (int i = 0; i < length; ++i) {
                if (i == index) {
                    this.tasks[i].cancel();
                    this.tasks[i] = null;
                    this.downloadedBytes[i] = 0;
                }
                else {
                    tasks[next++] = this.tasks[i];
                }
            }
            this.selectedIndex = 0;
            this.tasks = null;
            this.tasks = tasks;
        }
        RecordStorage.saveLoadList(this.midlet.fileStore);
    }
    
    /**
     * Binds the soft keys for the current focus, but only when screenType matches the canvas's
     * current screen type. Left is always command 67. Right is 72 on the footer strip or in the
     * empty list, 71 for a row in state 3 or 4, and 75 for state 2. With selectedIndex -1 and
     * atEnd false, or a row in another state, only the clear runs.
     */
    public final void onKey(final byte screenType) {
        if (screenType != this.midlet.canvas.currentScreenType) {
            return;
        }
        this.midlet.commandBar.clearIfCurrent(this);
        if (!this.atEnd && this.selectedIndex != -100) {
            if (this.selectedIndex >= 0) {
                switch (this.tasks[this.selectedIndex].state) {
                    case 3:
                    case 4: {
                        this.midlet.commandBar.setSoftKeyActions(67, 71, this);
                        return;
                    }
                    case 2: {
                        this.midlet.commandBar.setSoftKeyActions(67, 75, this);
                    }
                    default: {}
                }
            }
        }
        else {
            this.midlet.commandBar.setSoftKeyActions(67, 72, this);
        }
    }
    
    /**
     * Prepares and shows the screen. It loads the list images once, derives the row layout from
     * the font and image heights, and builds the dialog widgets in upload mode. Then it either
     * pushes this screen onto the canvas or, when the screen is already current, sets up the
     * soft-key bar, binds the keys and shows the canvas.
     */
    public final void dismiss() {
        try {
            if (this.headerImage == null) {
                this.headerImage = Image.createImage("/bypic/szlb.png");
            }
            if (this.headerTile == null) {
                this.headerTile = Image.createImage("/bypic/yy.png");
            }
            if (this.trackImage == null) {
                this.trackImage = Image.createImage("/bypic/sztb.png");
            }
            if (this.trackTile == null) {
                this.trackTile = Image.createImage("/bypic/szdt.png");
            }
            if (this.fillImage == null) {
                this.fillImage = Image.createImage("/bypic/szjd.png");
            }
            if (this.separatorImage == null) {
                this.separatorImage = Image.createImage("/bypic/fengexian.png");
            }
        }
        catch (Exception ex) {}
        // For example, font height 16, trackImage height 20 and fillImage height 6 give rowHeight
        // 20, itemHeight 20 + 6 + 14 = 40, progressY (40 - 6 - 4 - 20) / 2 = 5, textY (40 - 6 - 4
        // - 16) / 2 = 7 and barY 28. Icon and text are centered in the part above the bar.
        final int rowHeight = (UiResources.fontHeights[this.midlet.settings.themeIndex] > this.trackImage.getHeight()) ? UiResources.fontHeights[this.midlet.settings.themeIndex] : this.trackImage.getHeight();
        this.itemHeight = rowHeight + this.fillImage.getHeight() + 14;
        this.progressY = (this.itemHeight - this.fillImage.getHeight() - 4 - this.trackImage.getHeight()) / 2;
        this.textY = (this.itemHeight - this.fillImage.getHeight() - 4 - UiResources.fontHeights[this.midlet.settings.themeIndex]) / 2;
        this.barY = rowHeight + 8;
        // The dialog widgets are created only while selectedIndex is -1. drawScreen's dialog path
        // uses them, so dismiss must run in upload mode before that path paints.
        if (this.selectedIndex == -1) {
            try {
                if (this.shareImage == null) {
                    this.shareImage = Image.createImage("/bypic/jfgx.png");
                }
            }
            catch (Exception ex2) {}
            if (this.uploadLabel == null) {
                this.uploadLabel = new TextLabel("上传中", UiResources.fonts[this.midlet.settings.themeIndex], 200);
            }
            if (this.progressBar == null) {
                this.progressBar = new LoadingIndicator(18, 18);
            }
            if (this.cancelButton == null) {
                (this.cancelButton = new CommandButton("取消", 16777215, UiResources.fonts[this.midlet.settings.themeIndex], 52, 0)).listener = this;
                this.cancelButton.setFocused(true);
            }
        }
        // When another screen is current, pushing is the only step. The soft-key setup below runs
        // only on a call made while this screen is already the current type.
        if (this.midlet.canvas.currentScreenType != this.screenId) {
            this.midlet.canvas.pushScreen(this);
            return;
        }
        this.midlet.softKeyBar.addMessage("", this.screenId);
        this.midlet.commandBar.postMessage(103, "", 2);
        this.midlet.softKeyBar.listener = this;
        this.onKey(this.screenId);
        this.midlet.setScreen(WinduMIDlet.instance.canvas);
    }
    
    /**
     * Forces the full-canvas background for the dialog path, draws the frame, then paints the
     * command bar background over it, and always returns true.
     */
    public final boolean handlePaint(final TranslatedGraphics graphics) {
        this.showBackground = true;
        this.drawScreen(graphics);
        this.midlet.commandBar.paintBackground(graphics);
        return true;
    }
    
    /**
     * Sets up two footer labels with their links, starts the fade cycle at step 1 on label 0, and
     * fills the six fade colours. Each colour is a YuvFader.blendPixel result for the same two
     * colours, with 10 and a step of 0, 2, 4, 6, 8 or 10. On an exception, the entries not yet
     * filled stay 0.
     */
    private void initLabels() {
        this.labelCount = 2;
        this.labelIndex = 0;
        this.frameStep = 1;
        this.labels = new String[this.labelCount];
        this.urls = new String[this.labelCount];
        this.labels[0] = "软件大全";
        this.urls[0] = "http://files.example/CrazyDownServlet?cmd=stuff&type=myplattype&tpid=2";
        this.labels[1] = "缤纷主题";
        this.urls[1] = "http://files.example/CrazyDownServlet?cmd=stuff&type=myplattype&tpid=8";
        this.gradient = new int[6];
        try {
            final YuvFader yuvFader = new YuvFader();
            for (int i = 0; i < 6; ++i) {
                this.gradient[i] = yuvFader.blendPixel(4671303, 13092807, 10, i << 1);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reacts only to the cancel button, only while the upload dialog is shown and the button's
     * state is 3. It cancels and clears the upload, forgets returnScreen, pops this screen and
     * shows a cancel message over the screen below.
     */
    public final void handleSelection(final ListItem listItem) {
        if (this.selectedIndex == -1 && listItem.equals(this.cancelButton) && this.cancelButton.state == 3) {
            if (this.currentTask != null) {
                this.currentTask.cancel();
                this.currentTask = null;
            }
            this.returnScreen = null;
            this.midlet.canvas.popScreen(this.screenId);
            new MessageDialog(this.midlet.canvas.currentScreen(), "提示", "/bypic/prompt.png", "上传被取消。", new String[][] { { "确定", "BNOK" } }, false).dismiss();
        }
    }
    
    public final void show() {
    }
    
    public final String[] getOptions() {
        return null;
    }
    
    public final String getTitle() {
        return "下载列表";
    }
    
    public final byte getKind() {
        return this.screenId;
    }
    
    public final String formatValue(final boolean flag, final String value) {
        return null;
    }
    
    public final boolean handleKey(final int keyCode) {
        return false;
    }
    
    public final void release() {
    }
    
    /**
     * Below progress 80 it draws on the first, third, fifth call and so on, because fadeCounter
     * cycles 0, 1, 2 and 2 is reset to 0 before the draw test. force draws regardless of the
     * counter. From progress 80 upward, every call draws.
     */
    public final void paint(final TranslatedGraphics graphics, final int progress, final boolean force) {
        if (progress < 80) {
            // redraw only every other frame while the transition runs
            if (this.fadeCounter == 2) {
                this.fadeCounter = 0;
            }
            if (this.fadeCounter == 0 || force) {
                this.drawScreen(graphics);
            }
            ++this.fadeCounter;
            return;
        }
        this.drawScreen(graphics);
    }
    
    public final boolean setEnabled(final boolean enabled) {
        return false;
    }
    
    public final void setSize(final int width, final int height) {
    }
    
    public final void hide() {
    }
    
    /**
     * Only pops this screen from the canvas, leaving the task list and upload state as they are.
     */
    public final void reset() {
        this.midlet.canvas.popScreen(this.screenId);
    }
    
    public final void setActive(final boolean active) {
    }
}
