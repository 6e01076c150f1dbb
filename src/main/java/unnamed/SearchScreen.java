/*
 * A modal form, drawn on a MenuCanvas, whose type picks both the widgets and what the OK button
 * does. Type 0 searches the open book for a keyword and passes up to five hits to a result list.
 * Type 1 jumps to a per-mille position in the book. Type 2 adds the typed text as a tag to the
 * NoteScreen listener. Types 3 and 4 fetch requestUrl through a DownloadTask behind a waiting
 * dialog. handleSelection reacts to buttons and links in state 3, dispatching on each button's
 * actionCode: "BNOK" or "BNCL". render then receives the download result and either opens the
 * returned link or reports a failure. restoreScreen hands control back to the canvas's current
 * screen.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

//书籍页面中的搜索、跳转与输入界面
//并接收下载任务返回的内容
public final class SearchScreen
                 implements ItemInfo, ItemListener, MenuListener {

    //调用上一级的方法关闭自身、监听被选择项目
    private MenuListener listener;
    private MenuCanvas screen;
    private int mode = 0;
    static {
        int[] themeColors = {
                0x273d27, 0x323232,
                0x8baba9, 0x90bbb8
        };
    }
    //字体
    private Font font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
    //提示
    private TextLabel prompt;
    //超链接
    private MenuItem linkItem;
    //用于输入关键字
    private TextInputField inputField;
    //命令按钮
    private CommandButton okButton,      //确定
                              cancelButton;  //取消

    //用于显示搜索结果
    private BookmarkEditPage resultList;

    private String title;      //界面名称

    //当前的提示信息
    private String message;

    //用户输入的文字
    private String inputText;

    //存放所有符合条件的搜索项
    private String[] resultTexts;
    //存放所有符合条件的搜索项所在页的起始位置
    private int[] resultOffsets;
    //存放所有符合条件的搜索项在页内的位置
    private int[] resultPositions;
    //搜索起始位置
    private int searchFrom = 0;
    //上一次搜索的关键字
    private String lastKeyword = null;
    //书籍总长度
    private int totalLength;
    //最大搜索到的结果，避免溢出内存
    private int maxResults = 5;
    //界面类型
    private int type;
    //查看时请求的地址
    private String requestUrl;

    /**
     * Holds the task made by the latest connect call; each call replaces it.
     */
    private DownloadTask fetcher = null;

    /**
     * totalLength is read once here and bounds both the keyword scan and the per-mille jump. The
     * result arrays are still null when the result list is built.
     */
    public SearchScreen(MenuListener listener, String title, int type) {
        this.title    = title;
        this.listener = listener;
        this.type     = type;
        totalLength   = WinduMIDlet.instance.mediaPlayer.bookDecoder.getLength();
        this.resultList = new BookmarkEditPage(WinduMIDlet.instance.canvas.currentScreen(), "搜索结果列表", 3, resultTexts, resultOffsets, resultPositions);
        requestUrl = null;
        buildForm(type, null, null);
    }

    /**
     * This form also carries a message for the prompt of types 2 to 4. requestUrl is only set for
     * types 3 and 4; other types leave it null.
     */
    public SearchScreen(MenuListener listener, String title, String message, int type, String subtitle, String subdesc, String data) {
        this.title    = title;
        this.type     = type;
        this.message  = message;
        this.listener = listener;
        totalLength = WinduMIDlet.instance.mediaPlayer.bookDecoder.getLength();
        this.resultList = new BookmarkEditPage(WinduMIDlet.instance.canvas.currentScreen(), "搜索结果列表", 3, resultTexts, resultOffsets, resultPositions);
        if (type == 3 || type == 4) {
            requestUrl = data;
        }
        buildForm(type, subtitle, subdesc);
    }
    //创建界面
    private void buildForm(int type, String subtitle, String subdesc) {
        // Items are passed to screen.layoutItems in this order: the prompt, then the link (type 3)
        // or the input field (types 0 to 2), then OK and Cancel. Type 4 has only the prompt and
        // the buttons.
        screen = new MenuCanvas(this, title);

        if (type == 0) {
            prompt = new TextLabel("请输入任意关键字", 0xd3d3d3, 
                                                         UiResources.fonts[WinduMIDlet.instance.settings.themeIndex],
                                                         0xa0,0);
            inputField = new TextInputField(null, 0xd3d3d3, 0xffffff, 0x1b2c3c, font, 0xaa, 20);
            //确定按钮
            okButton = new CommandButton("开始搜索", 0xffffff, font, (0x1a << 1), 0,"BNOK");
        } else if (type == 1) {
            prompt = new TextLabel("请输入千分比数字0~999", 0xd3d3d3, 
                                                         UiResources.fonts[WinduMIDlet.instance.settings.themeIndex],
                                                         0xa0,0);
            inputField = new TextInputField(null, 0xd3d3d3, 0xffffff, 0x1b2c3c, font, 0xaa, 20, 2,3);
            //确定按钮
            okButton = new CommandButton("确定", 0xffffff, font, (0x1a << 1), 0, "BNOK");
        } else if (type == 2) {
            prompt = new TextLabel(this.message, 0xd3d3d3, 
                                                         UiResources.fonts[WinduMIDlet.instance.settings.themeIndex],
                                                         0xa0, 0);
            inputField = new TextInputField(null, 0xd3d3d3, 0xffffff, 0x1b2c3c, font, 0xaa, 20, 0, 0x0f);
            //确定按钮
            okButton = new CommandButton("确定", 0xffffff, font, (0x1a << 1), 0, "BNOK");
        } else if (type == 3) {
            prompt = new TextLabel(this.message, 0xd3d3d3, 
                                                         UiResources.fonts[WinduMIDlet.instance.settings.themeIndex],
                                                         0xa0,0);
            linkItem = new MenuItem(subdesc, subtitle, font, 0xd3d3d3, 0x65903a);
            //确定按钮
            okButton = new CommandButton("查看", 0xffffff, font, (0x1a << 1), 0, "BNOK");
        } else if (type == 4) {
            prompt = new TextLabel(this.message, 0xd3d3d3, 
                                                         UiResources.fonts[WinduMIDlet.instance.settings.themeIndex],
                                                         0xa0,0);
            //确定按钮
            okButton = new CommandButton("查看", 0xffffff, font, (0x1a << 1), 0, "BNOK");
        }
        screen.layoutItems(new ListItem[] {prompt}, 0);
        if (type == 3) {
            // The child item's parent is set before layout so its selection reports back to
            // handleSelection on this form.
            linkItem.parent = this;
            screen.layoutItems(new ListItem[] {linkItem}, 0);
        } else if (type != 4) {
            inputField.parent = this;
            screen.layoutItems(new ListItem[] {inputField}, 0);
        }

        // Cancel is the same for every type; "BNCL" makes handleSelection call restoreScreen.
        cancelButton = new CommandButton("取消", 0xffffff, font, (0x1a << 1), 0, "BNCL");
        okButton.listener      = this;
        cancelButton.listener  = this;
        screen.layoutItems(new ListItem[] {okButton, cancelButton}, 0);
        screen.open(0, false);
    }

    public final void onKey(byte commandIndex) {}

    //实现 MenuListener 接口
    public final void onCommand(Command command, byte event) {
        // Only a command labelled "CANCEL" reaches screen.start; every other command is ignored.
        if (command.getLabel().equals("CANCEL")) {
            screen.start();
        }
    }

    //实现 MenuListener 接口
    public final boolean handlePaint(TranslatedGraphics g) {
            // Painting is delegated to the listener, and false is returned when there is none.
            if (listener != null) {
                    return listener.handlePaint(g);
            }
            return false;
    }

    //实现 MenuListener 接口
    public final void dismiss() {
        screen.start();
    }

    private void restoreScreen() {
        screen.stop(WinduMIDlet.instance.canvas.currentScreen());
    }

    //实现 ItemListener 接口
    public final void handleSelection(ListItem item) {
        if (item instanceof CommandButton) {
            CommandButton button = (CommandButton) item;
            // Only buttons in state 3 trigger an action; any other state falls through with no
            // effect.
            if (button.state == 3) {
                if (button.actionCode.equals("BNOK")) {
                    // Types 3 and 4 build no input field, so the text is read only for types 0 to
                    // 2.
                    if (type < 3) {
                        inputText = inputField.text;
                    }
                    if (type == 0) {
                        if (inputText != null && inputText.length() > 0) {
                            String text = inputText;
                            // A new keyword restarts from the top of the book. The same keyword
                            // again continues from where the last full batch of hits stopped.
                            if (!text.equals(lastKeyword)) {
                                searchFrom = 0;
                                lastKeyword = text;
                            }
                            int offset = searchFrom;
                            int length = totalLength;
                            int count = 0;
                            // The buffers are capped at maxResults (5) hits, so memory stays
                            // bounded for common words.
                            int[] tmpOffsets = new int[maxResults];
                            String[] tmpTexts = new String[maxResults];
                            int[] tmpOriginPositions = new int[maxResults];
                            int i = offset, 
                                j;
                            // The book is searched page by page as the reader cuts it, so each
                            // hit keeps the start of the page that shows it.
                            for (; i < length; i = j) {
                                // i and j are positions in the book's bytes. j moves past the
                                // whole page by converting the page's characters back into a byte
                                // count.
                                String source = WinduMIDlet.instance.mediaPlayer.extractPageText(i);
                                j = i + WinduMIDlet.instance.mediaPlayer.bookDecoder.indexOfChars(source.toCharArray(), 0, source.length());
                                // A page can hold several hits. Each later search starts after the
                                // end of the previous match, so hits never overlap.
                                int offsetInChunk = source.indexOf(text);
                                while (offsetInChunk >= 0) {
                                    // This stores the page start, not the match offset.
                                    tmpOffsets[count] = i;
                                    // The snippet is 20 (0x14) characters from the match when more
                                    // than 20 remain, otherwise the rest of the page.
                                    if(source.length() - offsetInChunk > 0x14) {
                                        tmpTexts[count] = source.substring(offsetInChunk, offsetInChunk + 0x14);
                                    } else {
                                        tmpTexts[count] = source.substring(offsetInChunk);
                                    }
                                    // This records how far down the page the match sits, measured
                                    // for text wrapped to screenWidth - 6 pixels.
                                    tmpOriginPositions[count] = BookReader.measureTextHeight(source, WinduMIDlet.instance.screenWidth - 0x03 * 2, offsetInChunk);
                                    count++;
                                    // Breaking here only leaves the page's while loop. The check
                                    // below then ends the page loop too.
                                    if (count == maxResults) {
                                        break;
                                    }
                                    offsetInChunk = source.indexOf(text, offsetInChunk + text.length());
                                }
                                if (count == maxResults) {
                                    // The next search resumes at the byte just after this match:
                                    // the page's characters up to the match's end are counted in
                                    // the book's bytes, as j counts the whole page. If the loop
                                    // ends without filling up, searchFrom stays, so the next
                                    // press rescans from the same place.
                                    searchFrom = i + WinduMIDlet.instance.mediaPlayer.bookDecoder.indexOfChars(source.toCharArray(), 0, offsetInChunk + text.length());
                                    break;
                                }
                            }
                            // With no hits, null arrays go to buildLayout, which shows the empty result.
                            if (count > 0) {
                                resultTexts = new String[count];
                                resultOffsets = new int[count];
                                resultPositions = new int[count];
                                System.arraycopy(tmpTexts, 0, resultTexts, 0, count);
                                System.arraycopy(tmpOffsets, 0, resultOffsets, 0, count);
                                System.arraycopy(tmpOriginPositions, 0, resultPositions, 0, count);
                            } else {
                                resultTexts = null;
                                resultOffsets = null;
                                resultPositions = null;
                            }
                            resultList.buildLayout(resultTexts, resultOffsets, resultPositions);
                            resultList.dismiss();
                        } else {
                            // An empty or null keyword only brings up a prompt dialog; no search
                            // runs.
                            String[][] tmp = {{"确定", "BNCL"}};
                            MessageDialog messageDlg = new MessageDialog(this, "提示", "/bypic/prompt.png",
                                                                                      "请输入关键字！", tmp, false);
                            messageDlg.dismiss();
                        }
                    } else if (type == 1) {
                        if (inputText != null && inputText.length() > 0) {
                            int percentage = 0;
                            try {
                                // Non-numeric input shows a retry dialog and returns before any
                                // jump.
                                percentage = Integer.parseInt(inputText);
                            } catch (NumberFormatException e) {
                                String[][] tmp = {{"确定", "BNCL"}};
                                MessageDialog messageDlg = new MessageDialog(this, "提示", "/bypic/prompt.png",
                                                                                          "请重新输入数字0~999之间", tmp, false);
                                messageDlg.dismiss();
                                return;
                            }
                            if (percentage >= 0 && percentage <= 999) {
                                //用long计算，避免大文件时溢出
                                int global = (int) ((long) percentage * totalLength / 1000) & (~0x01);
                                // When totalLength is 0, global 0 fails this test and the form
                                // stays open with no jump.
                                if (global >= 0 && global < totalLength) {
                                    WinduMIDlet.instance.mediaPlayer.loadPageAt(global, false);
                                    restoreScreen();
                                }
                            } else {
                                String[][] tmp = {{"确定", "BNCL"}};
                                MessageDialog messageDlg = new MessageDialog(this, "提示", "/bypic/prompt.png",
                                                                                          "请重新输入数字0~999之间", tmp, false);
                                messageDlg.dismiss();
                            }
                        } else {
                            String[][] tmp = {{"确定", "BNCL"}};
                            MessageDialog messageDlg = new MessageDialog(this, "提示", "/bypic/prompt.png",
                                                                                      "请输入千分比数字0~999之间", tmp, false);
                            messageDlg.dismiss();
                        }
                    } else if (type == 2) {
                        // The form is closed first. The tag is added only for non-empty text, and
                        // the listener is dismissed either way. The cast requires the listener of
                        // a type-2 form to be a NoteScreen.
                        restoreScreen();
                        if (inputText != null && inputText.length() > 0) {
                            ((NoteScreen) listener).addTag(inputText);
                        }
                        listener.dismiss();
                    } else if (type == 3) {
                        // Types 3 and 4 ignore the typed text and fetch the stored requestUrl. The
                        // answer arrives later in render.
                        connect(requestUrl, this, 20);
                        String[][] tmp = {{"取消", "BNOK"}};
                        MessageDialog messageDlg = new MessageDialog(this, "连接中，请稍候····", tmp);
                        messageDlg.dismiss();
                    } else if (type == 4) {
                        connect(requestUrl, this, 20);
                        String[][] tmp = {{"取消", "BNOK"}};
                        MessageDialog messageDlg = new MessageDialog(this, "连接中，请稍候····", tmp);
                        messageDlg.dismiss();
                    }
                } else if (button.actionCode.equals("BNCL")) {
                    restoreScreen();
                }
            }
        } else {
            // Selecting the link in state 3 fetches the URL kept in its description, the same way
            // the OK button of type 3 fetches requestUrl.
            if (item instanceof MenuItem) {
                MenuItem linkItem = (MenuItem) item;
                if (linkItem.state == 3) {
                    connect(((MenuItem) item).description, this, 20);
                    String[][] tmp = {{"取消", "BNOK"}};
                    MessageDialog messageDlg = new MessageDialog(this, "连接中，请稍候····", tmp);
                    messageDlg.dismiss();
                }
            }
        }
    }


    //实现 ItemInfo 接口
    public final void render(DownloadTask task, int result, int response) {
            // Receives a finished download. The task is removed from TaskQueue and cancelled so
            // the next queued task can start. Only a result of 0 with non-empty data counts as
            // success.
            String data = task.takeMimeType();
            if (task != null) {
                    TaskQueue.remove(task);
                    task.cancel();
                    TaskQueue.startNext();
            }
            if (result == 0) {
                    if(data != null && !"".equals(data)) {
                            // On success, the form closes and command 67 goes to the listener with
                            // event -1. The listener is dismissed, and the returned data is then
                            // opened as a link.
                            restoreScreen();
                            listener.onCommand(UiResources.commands[67], (byte)-1);
                            listener.dismiss();
                            WinduMIDlet.instance.openLinkNoStats(data);
                    } else {
                            showMessage("提示", "连网失败，请稍后重试。");
                    }
            } else {
                    showMessage("提示", "连网失败，请稍后重试。");
            }
    }

    public final String[] getOptions2() { return null; }
    public final String getTitle2() { return null; }
    public final byte getKind2() { return 0; }

    //连接服务器
    private boolean connect(String url, ItemInfo page, int response) {
            try {
                    fetcher = new DownloadTask(url, page, 20);
                    fetcher.setMode(WinduMIDlet.instance.canvas.currentScreen().getKind());
            } catch (Exception e) {
                    e.printStackTrace();
            }
            return true;
    }

    //展示消息框
    private void showMessage(String title, String message) {
            // Shows a one-button notice whose button carries "BNOK".
            String[][] tmp = {{"确定", "BNOK"}};
            MessageDialog messageDlg = new MessageDialog(this, title, "/bypic/prompt.png", message,
                                                                              tmp, false);
            messageDlg.dismiss();
    }
}
