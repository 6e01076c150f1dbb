/*
 * Drives one full-screen page of the reader in a mode fixed at construction: the mailbox with
 * stored read and sent messages, the user settings menu, the clipboard, paged help text, or a form
 * for publishing a book excerpt with its tag manager. Most pages are built as script strings of
 * text pieces, colour lines and "\ta" link codes, handed to a BrowserPage through showPage, which
 * keeps the script in currentScript. A chosen link comes back through handleItemEvent, which cuts
 * the link code out of that script and dispatches on mode and code prefix. The publish form and
 * tag manager instead build ScrollList widgets directly and keep their state in tagSlots, tagList
 * and tagText. Soft keys follow pendingAction through onKey, their commands return to
 * commandAction, and a finished publish request comes back through render and parser2.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * One instance serves one mode for its whole life, except that the publish form switches between
 * modes 5 and 6 while the tag manager is open.
 */
public final class NoteScreen 
	implements ItemInfo, ItemListener, Host, CommandListener
{
	private WinduMIDlet app;
	/**
	 * Page that shows the current script or ScrollList; builders create it when null and release2
	 * sets it back to null, so every builder checks for null first.
	 */
	private BrowserPage menu;
	
	/**
	 * Read messages from the "rmRms" store plus any moved in from "NewMes"; position i is the
	 * number carried by a "delR"+i link.
	 */
	private BookmarkEntry[] readMessages;
	/**
	 * Sent messages from the "smRms" store; position i is the number carried by a "delS"+i link.
	 */
	private BookmarkEntry[] sentMessages;
	
	/** Maximum number of read messages kept in the store */
    private int maxRecords = 20;
    
	/** Array of prompt sounds */
	private String[] promptSounds = {
			"/bypic/mes1.mid",
			"/bypic/mes2.mid",
			"/bypic/mes3.mid",
			""
		};
	
	/** Previous settings */
    private Settings savedSettings;
	
	/** Screen mode */
	private int mode;
	
	/** Resource archive */
	private ResourceArchive ruleFile;
	
	/** Current script */
	private String currentScript;
	
	/**
	 * Filled only by the publish command just before startHttp, and handed out through getTitle2.
	 */
	private String publishParams = "";	// 发布请求的参数
	private String tagText = "暂无标签";	// 当前标签的显示文本
	private String[] tagSlots;	// A array to store the current tags;
	private Vector tagList;	// A global container of storing tags;
	
	/**
	 * Holds the last SearchScreen opened, either the add-tag input or the publish result.
	 */
	private  SearchScreen dialog = null;
	/**
	 * Set by the 添加 command when no slot is free; paint raises the alert from errorMessage on the
	 * next frame and clears the flag, so the alert shows after the current command returns.
	 */
	private  boolean showError = false;
	private  String errorMessage = null;
	/**
	 * Description of the tag-manager MenuItem last pressed, i.e. the tag that a confirmed delete
	 * (commands[74]) removes from tagList; cleared after each move or delete.
	 */
	private String selectedTag = null;
	private int syncMicroblog = 0;// Indicating the CheckItem is checked or not;0-false;1-true;

	/**
	 * Excerpt text shown in the form; the publish command appends the user's comment to it before
	 * sending.
	 */
	private String bookTitle;
	private String author;
	private String anno;
	
	/**
	 * Id from the canvas, used to pop or remove this screen, to tag loading state and to match
	 * onKey calls.
	 */
	public byte screenId;
	/**
	 * Chooses the soft keys in onKey: 0 gives commands 67 and 68, 1 gives 89 and 68, 2 gives none,
	 * 3 gives 67 and 88, 4 gives 67 and 92.
	 */
	private byte pendingAction;

	/** Clipboard text box */
	private TextBox clipboardBox;
    
    /**
     * Font of the theme chosen when the screen is built; all form and tag-manager widths are
     * measured with it.
     */
    private Font font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
    
	private String syncResult;// Response text of the publish request
	
	/** Asynchronous task */
	private DownloadTask httpTask = null;
	
	/**
	 * Constructor
	 * @param midlet Reference to midlet
	 * @param mode Screen mode
	 */
	public NoteScreen(final WinduMIDlet midlet, final int mode) {
		this.mode = mode;
		this.app = midlet;
		// The id is taken before any page is built, because showPage and onKey use it.
		this.screenId = this.app.canvas.nextId();
		
		// Mode 0 reads both message stores at once and mode 1 snapshots the settings; other modes
		// build nothing here and wait for a show method.
		if (this.mode == 0) 
		{
			// Load read messages records
            loadRecords2();
            
            // Load sent messages records
            loadSmRecords();
			
		}
		else if (this.mode == 1) 
		{
			// Save current settings and create a copy
			this.savedSettings = this.app.settings;
			// The live settings are swapped for a copy, so menu edits change only the copy while
			// savedSettings keeps the original for differsFrom and for NSAV to restore.
			this.app.settings = new Settings(this.savedSettings);
		}
	}
	
	/*
	 *  用来进入发布书摘页面的构造函数；
	 * */
	public NoteScreen(final WinduMIDlet midlet, final int mode,String bookTitle, String authors, String annos) {
		// mode is set to 5 before the checks below, so in this constructor only the mode 5 branch
		// runs, whatever mode is passed.
		this.mode = 5;
		this.app = midlet;
		this.bookTitle = bookTitle;
		// trimExtension drops a trailing dot and three characters, so "name.txt" becomes "name"; a
		// null or single-space result is then shown as 暂无.
		this.author = trimExtension(authors);
		if (this.author == null || this.author.equals(" ")) {
			this.author = "暂无";
		}

		this.anno = annos;
		if (this.anno == null || this.anno.equals(" ")) {
			this.anno = "暂无";
		}
		
		this.screenId = this.app.canvas.nextId();
		
		if (this.mode == 0) 
		{
			// Load read messages records
            loadRecords2();
            
            // Load sent messages records
            loadSmRecords();
			
		}
		else if (this.mode == 1) 
		{
			// Save current settings and create a copy
			this.savedSettings = this.app.settings;
			this.app.settings = new Settings(this.savedSettings);
		}
		else if(this.mode == 5){	// 进入新标签页面
			           
            // Five current-tag slots; the text "（空）" marks a free slot and every slot test in this
            // class compares against that exact string.
            tagSlots = new String[5];
            for(int i = 0; i < 5; i++){
            	tagSlots[i] = "（空）";// 给预留插槽区域里面的值初始化为：（空）
            }
            
    		// 读取本地存储的标签库
            String s = RecordStorage.readRecord("tipdata", 1);
        		// With nothing stored yet, the library starts with six fixed tags.
        		if (s == null) {
        			tagList = new Vector();
        			tagList.addElement("武侠");
        			tagList.addElement("玄幻");
        			tagList.addElement("城市");
        			tagList.addElement("古典");
        			tagList.addElement("科幻");
        			tagList.addElement("言情");
        			
        		}
        		else{
        			if(tagList == null){
        				tagList = new Vector();
        			}
        			else{
        				tagList.removeAllElements();// 先清空tagList里面的值，然后将存储器中的标签加载进来。
        			}
        			        			
        			// The stored JSON carries "len" and keys "tipdata0" to "tipdata(len-1)"; for
        			// len 2 the loop reads tipdata0 and tipdata1. On a parse failure the stack
        			// trace is printed and tagList keeps the tags read before the failure.
        			JsonParser jparser = new JsonParser(s);
        			try {
        				
        				JsonObject rootValue = jparser.parse().getConfig();
        				
        				final int num = rootValue.getInt("len");

        				String str;
        				for (int i=0; i<num; i++) {
        					StringBuffer buff = new StringBuffer();
        					buff.append("tipdata");
        					buff.append(i);
        					str = rootValue.getString(buff.toString());
        					tagList.addElement(str);
        				}
        			} catch (Exception ex) {
        				ex.printStackTrace();
        			}
        		}          
		}
		// Unlike the other modes, the publish form is built inside the constructor, so it exists
		// before dismiss shows the screen.
		this.showPublishForm(this.bookTitle,this.author,this.anno);

	}

	/**
	 * Soft-key commands from the command bar share one handler with the TextBox commands; the
	 * displayable is not used there.
	 */
	public final void onCommand(Command command, byte handle) {
		commandAction(command, null);
	}
	
	public final void commandAction(final Command command, Displayable d) {
		// commands[67] is the leave command: each mode does its own closing work first, and modes
		// 1 (with changes) and 6 return early instead of popping the screen.
		if (command == UiResources.commands[67]) {
			
			// Set pending action to 'Confirm changes?' (only main settings menu)
			if (this.mode == 1 && this.savedSettings != null) {
				// Check if any settings were changed
				if (this.savedSettings.differsFrom(this.app.settings)) {
					// pendingAction 2 makes onKey set no soft keys, so on the confirm page only
					// its own links act.
					this.pendingAction = 2;
					
					// Open resource archive
	                this.ruleFile = new ResourceArchive("bysetin.rul");
	                
	                if (this.menu == null)
	                    this.menu = new BrowserPage(this.app, "更改");
	                    
	                // Show confirm changes screen
					String str = this.ruleFile.getString(0);
	                
	                // Close the resource
	                this.ruleFile.close();
	                this.ruleFile = null;

	                this.showPage(this.menu, str);
	                // Clears the command bar if this screen owns it; pendingAction 2 leaves no
	                // keys to set afterwards.
	                WinduMIDlet.instance.commandBar.clearIfCurrent(this);
	                return;
				}
			}
			else if (this.mode == 3) {
				// Close resource archive
				this.ruleFile.close();
				this.ruleFile = null;
			}else if(this.mode == 6){
				// Leaving the tag manager joins the filled slots with "；", e.g. slots [武侠, （空）,
				// 科幻, （空）, （空）] give "武侠；科幻；"; when every slot is free, tagText keeps its previous
				// text.
				String res = null;
				if(this.tagSlots != null){
					StringBuffer str = new StringBuffer();
					for(int j = 0; j < this.tagSlots.length; j++){
						if(!this.tagSlots[j].equals("（空）")){
							str.append(this.tagSlots[j]+"；");
										
						}
					}
					res = str.length()>0? str.toString():null;
				}
				if(res != null){
					this.tagText = res;
				}
				
				// The form is rebuilt with the new tag text before mode goes back to 5; since menu
				// already exists, showPublishForm swaps in a new list and resets the soft keys.
				this.showPublishForm(this.bookTitle, this.author, this.anno);
				this.mode = 5;
				return;				
			}else if(this.mode == 5){
				    // Closing the form stores current slots first, then the library, e.g. slot
				    // [武侠] and library [玄幻, 城市] give len 3 with tipdata0 武侠; the next publish form
				    // loads all three as library tags with empty slots.
				    Vector tags = new Vector();
			        for(int j = 0; j < this.tagSlots.length; j++){
			        	if (!this.tagSlots[j].equals("（空）")){
			        		tags.addElement(this.tagSlots[j]);
			        	}		
			        }  
			         // 将原来标签库中的标签插入进去
			        for(int k = 0; k < this.tagList.size(); k++){
			        	tags.addElement((String) this.tagList.elementAt(k));
			        }
			        
			        // 更新本地存储
			        JsonObject jobject = new JsonObject();
			        Integer count = new Integer(tags.size());
					TypedValue lenEntry = new TypedValue(count, (byte)1);
					TypedValue[] entries = new TypedValue[tags.size()]; 	
					jobject.put("len", lenEntry);
					
					// 加载标签
					for (int i = 0; i < tags.size(); i++) {
						entries[i] = new TypedValue( (String)tags.elementAt(i), (byte)0);					
						jobject.put("tipdata" + i, entries[i]);
					}
					final String json = jobject.toJson();
				    RecordStorage.writeRecord("tipdata", json, 1);
				    tags.removeAllElements();// 清空临时标签库；
				
			}
			// Close screen and return to previous one
			app.canvas.popScreen(this.screenId);
			WinduMIDlet.instance.canvas.requestTransition();
			return;
		}
		else if (command == UiResources.commands[68]) {
	            
	            ScrollList list;
	            ListItem item;
	
	            // commands[68] acts on the selected row of the current view as if it had been
	            // chosen, so it reaches the same link dispatch.
	            list = this.menu.view; // Reading panel item
	            item = list.getItem(list.selected); // Selected panel item
	            this.handleItemEvent(item);

	            return;
	        }
		else if (command == UiResources.commands[89]) {
			// In help mode this command returns to page 0 through the COP code; other modes go to
			// the mailbox menu.
			if (this.mode == 3) {
				this.handleCommandCode("COP0");
				return;
			}
			
			// Show mailbox menu
			this.showMailboxMenu();
			return;
		}
		else if (command.getLabel().equals("选择")) {// 处理剪贴板时页面选择按钮的代码；
			// The clipboard page reads its content back through getStatusText, so the text is
			// stored before the page is rebuilt; dismiss then brings the canvas back in place of
			// the TextBox.
			app.setStatusText(this.clipboardBox.getString());// 将clipboardBox里面的文本存储到剪贴板
			this.showClipboardPage();

			this.dismiss();
			
			this.clipboardBox = null;
			return;
		}
		else if (command.getLabel().equals("返回")) {// 处理剪贴板时页面返回按钮的代码；
			this.showClipboardPage();

			this.dismiss();
			this.clipboardBox = null;
			return;
		}
		else if(command.getLabel().equals("发布")){// 输入好标签、批注和作者等内容后，点击发布，则执行数据的异步传递；
			
			// Publishing needs currentUrl longer than one character and settings[3] of at least
			// four characters; otherwise a LoginScreen is shown with commands[88].
			if(RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && 
					RecordStorage.settings[3].length() >= 4){
				
				// View positions 4, 6 and 11 are read only when they hold the expected widget
				// type; otherwise author, anno and bookTitle keep their current values.
				if(this.menu.view == null) return;
				if(this.menu.view.getItem(4) instanceof TextInputField){
                    TextInputField nameField = (TextInputField)this.menu.view.getItem(4);
                    this.author =  nameField.text;     
                }
				String anno = null;
				if(this.menu.view.getItem(6) instanceof TextInputField){
					TextInputField annoField = (TextInputField)this.menu.view.getItem(6);
					this.anno = annoField.text;
					// The placeholder 暂无 is sent as an empty value.
					anno = !this.anno.equals("暂无")?this.anno:"";
				}
				String str = null;
				TextInputItem commentItem = null;
				// The placeholder 暂无标签 is sent as an empty tag list.
				str = tagText.equals("暂无标签")?"":tagText;
				if(this.menu.view.getItem(11) instanceof TextInputItem){
					commentItem = (TextInputItem)this.menu.view.getItem(11);
					String comment  = null;
					if((comment = commentItem.text)!= null){
						// The comment is appended straight after the excerpt and bookTitle itself
						// is replaced by the joined text.
						StringBuffer sb = new StringBuffer();
						sb.append( this.bookTitle);
						sb.append(comment);
						this.bookTitle = null;
						this.bookTitle = sb.toString();
					}
				}

				// 书名、书摘和作者
				final String books = this.author,annos = this.bookTitle,authors = anno;
				final int num = syncMicroblog; 
				final String tags = str;
				
				// Builds a form body such as "bookname=X&anno=Y&author=Z&tags=T&sync2microblog=1",
				// each value URL-encoded as UTF-8 and the flag written as a plain number.
				StringBuffer sb = new StringBuffer();
				sb.append("bookname=");sb.append(RecordStorage.urlEncode(books, "UTF-8"));sb.append("&");
				sb.append("anno=");sb.append(RecordStorage.urlEncode(annos, "UTF-8"));sb.append("&");
				sb.append("author=");sb.append(RecordStorage.urlEncode(authors, "UTF-8"));sb.append("&");
				sb.append("tags=");sb.append(RecordStorage.urlEncode(tags, "UTF-8"));sb.append("&");
				sb.append("sync2microblog=");sb.append(num);
				this.publishParams = sb.toString();
				final NoteScreen owner = this;
				
				final String[][] commandData = {{"取消","BNOK"}};
				// A progress dialog with a single 取消 button is shown before the request is queued.
				final MessageDialog progress = new MessageDialog(owner,"发布中，请稍候····", commandData);
				progress.dismiss();
				
				// The request is queued with this screen as listener, so the reply arrives in
				// render.
				this.startHttp("http://read.bookportal.example/api/olread/sso/publishannotation.j", owner, 1, true);
				return;
			}
			
			new LoginScreen(WinduMIDlet.instance.canvas.currentScreen(), 1, UiResources.commands[88]).dismiss();
			return;
		}
		else if(command.getLabel().equals("添加")){// 添加按钮的事件处理
			// The input dialog opens only while a slot is free; otherwise the error is deferred to
			// paint through showError.
			boolean flag = false;
			for(int i = 0; i < tagSlots.length; i++){
				if(tagSlots[i].equals("（空）")){
					flag = true;
					break;
				}				
			}
			if(flag){ // 添加标签的具体实现；
				dialog = new SearchScreen(this,"添加标签", "请输入你要添加的标签", 2, null, null, null);
				dialog.dismiss();
		  
			}else{
				this.showError = true;
				this.errorMessage = "当前标签库已满，请移除掉一些标签后再添加。";
				return;
			}
			
			return;
		}else if(command == UiResources.commands[74]){	// 标签管理页面的删除事件的处理；
		   // Runs when the delete confirmation dialog returns commands[74]; it needs mode 6 and a
		   // selected tag, and rebuilds the manager before clearing the selection.
		   if(this.mode == 6 && this.selectedTag != null && this.selectedTag != ""){
			   this.tagList.removeElement(this.selectedTag);
			   this.showTagManager();
			   this.selectedTag = null;
		   }
		}
	}
	
	/**
	 * Alert with a single 确定 button and the prompt image.
	 */
	private void showAlert(String title, String text) {
		final String[][] commandData = {{"确定","BNOK"}};
		
		MessageDialog dialog = new MessageDialog(this,title, "/bypic/prompt.png", text, commandData, false);
		dialog.dismiss();
	}
	
    public final boolean onFirePressed(final int keyCode) {
        return menu.onFirePressed(keyCode);
    }
    
    public final boolean onFireReleased(final int keyCode) {
        return menu.onFireReleased(keyCode);
    }
    
    /**
     * Paints the page, then handles the mode 5/6 list mode and any deferred error alert.
     */
    public final void paint(final TranslatedGraphics g, final int left, final boolean fullView) {
    	// SceneCanvas may draw a pushed screen before hide() has built its page.
    	if (this.menu == null) return;
    	this.menu.paint(g, left, fullView);
    	
		// 发布页面或者标签管理页面，重置列表模式
		if(this.mode == 5 || this.mode == 6){
			// The list mode is set back to 0 on every frame for the form and tag manager.
			this.menu.view.mode = 0;
		}
    	
    	// Show error dialog
    	if (this.showError) {
			// The alert is raised from paint because showError is set inside a command handler.
			this.showAlert("错误提示", this.errorMessage);
			this.showError = false;
    	}
    }
    
    /**
     * Mode 0 clears the overlay task; mode 5 drops the tag containers. After the page is shown,
     * release2 clears menu and the message arrays, so the next builder creates a new page.
     */
    public final void show() {
    	if (this.mode == 0) {
    		this.app.helpOverlay.clearTask();
    	}
    	else if (this.mode == 1) {
    		// Nothing to do
    	}
    	else if (this.mode == 2) {
    		// Nothing to do
    	}else if(this.mode == 5){
    			this.tagList.removeAllElements();// 清空标签库
    			this.tagList = null;
    			this.tagSlots = null;
  
    	}
        
        this.menu.show();
        release2();
    }
    
    /**
     * Only clipboard mode does work here, rebuilding its page.
     */
    public final void hide() {
    	if (this.mode == 2) {
    		// Re-show the 'clipboard' page
    		this.showClipboardPage();
    	}
    }
   
    public final void release() {
    	menu.release();
    }
    
    /**
     * Returns the screen id as this screen's kind.
     */
    public final byte getKind() {
        return screenId;
    }
    public final String formatValue(boolean withName, String s){
    	return "";	
    }
    
    public final String[] getOptions(){
    	return null;
    }
    
    /**
     * Titles for modes 0, 1, 2, 4 and 5; modes 3 and 6 fall through to blank spaces.
     */
    public final String getTitle() {
        if (this.mode == 0) {
        	return "信箱管理";
        }
        else if (this.mode == 1) 
        	return "用户设置";
        else if (this.mode == 2) 
        	return "剪贴板";
        else if (this.mode == 4) 
        	return "连接信息";
        else if(this.mode == 5)
        	return "发布到微博";
        else
        	return "  ";
    }
    
    /**
     * Order matters: the canvas becomes the display, hide runs, the page repaints, then this
     * screen takes the soft-key listener and sets its keys through onKey.
     */
    public final void dismiss() {
    	
    	// Set initial screen
		app.setScreen(app.canvas);
	
    	hide();
    	
    	// With no page yet, the canvas is asked for a transition instead of a repaint.
    	if (this.menu != null) {
			this.menu.repaint();
    	}
    	else {
    		WinduMIDlet.instance.canvas.requestTransition();
    	}
    	
    	// Set the command listener
		MenuScreen menuScreen = this.app.softKeyBar;
		// The soft key bar sends its commands to this screen from now on.
		NoteScreen bh = this;
		menuScreen.listener = bh;
		
		// Add command handling
		onKey(screenId);
		
		// Posts an empty message under this screen's id.
		this.app.softKeyBar.addMessage("", screenId);
    }
    
	public final boolean handlePaint(TranslatedGraphics g) {
		return menu.handlePaint(g);
	}
	
	/**
	 * Acts only when the id passed equals the canvas's current screen type, so a screen that is
	 * not on top does not change the soft keys; callers pass screenId.
	 */
	public final void onKey(byte keyAction) {
		if (keyAction != this.app.canvas.currentScreenType) {
			return;			
		}
		
	    WinduMIDlet.instance.commandBar.clearIfCurrent(this);
		
		// Case 2 returns without setting keys, leaving the command bar as cleared above.
		switch (this.pendingAction) {
			case 0: WinduMIDlet.instance.commandBar.setSoftKeyActions(67, 68, this); break;
			case 1: WinduMIDlet.instance.commandBar.setSoftKeyActions(89, 68, this); break;
			case 2: return;
			case 3: WinduMIDlet.instance.commandBar.setSoftKeyActions(67, 88, this); break;
			case 4: WinduMIDlet.instance.commandBar.setSoftKeyActions(67, 92, this); break;
		}
	}
	
	/**
	 * The archive stays open after this call because COP page codes read further pages from it; it
	 * is closed by commands[67] in mode 3 or replaced in setActive.
	 */
	public final void showHelpRules(final String rulePath) {
        // Open resource archive
        this.ruleFile = new ResourceArchive(rulePath);
        
        if (this.menu == null)
            this.menu = new BrowserPage(this.app, "bookface");
        
        this.pendingAction = 0;
        
        // Show first page of help
		this.showPage(menu, this.ruleFile.getString(0));
    }
    
    /**
     * Builds the clipboard page from archive strings 3, 4 and 2 around generated pieces: the size
     * note, the current text, and optional send, import and save sections.
     */
    private void showClipboardPage() {
        // Open resource archive
        this.ruleFile = new ResourceArchive("bysetin.rul");
        
        if (this.menu == null)
            this.menu = new BrowserPage(this.app, "剪贴板");
                
        this.pendingAction = 0;
        
        // Construct clipboard page
        String str = null;
        
        // Load page header
        str = this.ruleFile.getString(3);
        // Shows the size limit, e.g. "(注：字数上限2000)" when copyBoardSize is 2000.
        str += new StringBuffer()
        .append("\tx")
        .append(RecordStorage.encodeWithLength("(注：字数上限" + app.copyBoardSize + ")", "0000"))
        .append("\t")
        .append("\t").append("L").append("80008A9624").append("\t").toString();
        
        
        // Set page header text
        str += new StringBuffer()
        .append("\tx")
        .append(RecordStorage.encodeWithLength(app.getStatusText(), "0000"))
        .append("\t")
        .append("\t").append("L").append("8000D5FF80").append("\t")
        .append("\t").append("S").append("\t").toString();
        // String 4 comes between the content block and the optional sections.
        str += this.ruleFile.getString(4);
        
        // If the textbox is not empty
        if (app.getStatusText().length() > 0) {
            // Send text as SMS
            str += new StringBuffer()
            .append("\tx")
            .append(RecordStorage.encodeWithLength(" ", "0000"))
            .append("\t").toString();
            // The send section is added only when the clipboard holds text.
            str += new StringBuffer()
            .append("\tx")
            .append(RecordStorage.encodeWithLength("#099将剪贴板内容以手机短信形式发送给好友（内容大于200字时，取前200字）。", "0000"))
            .append("\t")
            .append("\t").append("L").append("8000FFD580").append("\t").toString();
            // Adds the send-SMS action entry.
            str += new StringBuffer()
            .append("\t")
            .append("D").append("0204")
            .append("发送短信")
            .append("\t").toString();
        }
        
        // If file connector is present
        if (WinduMIDlet.instance.fileConnAvailable) {
            // Import text
            str += new StringBuffer()
            .append("\tx")
            .append(RecordStorage.encodeWithLength(" ", "0000"))
            .append("\t").toString();
            // Import and save appear only when the file connection API is available.
            str += new StringBuffer()
            .append("\tx")
            .append(RecordStorage.encodeWithLength("#099从存储卡导入txt格式文本文件到剪贴板（当前内容会丢失）", "0000"))
            .append("\t")
            .append("\t").append("L").append("8000FFD580").append("\t").toString();
            // The cbIMPORT link code is handled by the mode 2 branch of handleItemEvent.
            str += new StringBuffer()
            .append("\t")
            .append("a").append(RecordStorage.encodeWithLength("cbIMPORT", "000"))
            .append(":").append(RecordStorage.encodeWithLength("导入", "00"))
            .append("\t").toString();
            
            // Save text
            str += new StringBuffer()
            .append("\tx")
            .append(RecordStorage.encodeWithLength(" ", "0000"))
            .append("\t").toString();
            // Save is offered only when there is text to save.
            if (app.getStatusText().length() > 0) {
                str += new StringBuffer()
                .append("\tx")
                .append(RecordStorage.encodeWithLength("#099保存剪贴板内容到存储卡（将当前内容以文本形式保存）", "0000"))
                .append("\t")
                .append("\t").append("L").append("8000FFD580").append("\t").toString();
                str += new StringBuffer()
                .append("\t")
                .append("a").append(RecordStorage.encodeWithLength("cbSAVE", "000"))
                .append(":").append(RecordStorage.encodeWithLength("保存", "00"))
                .append("\t").toString();
            }
        }
        
        // Load page footer
        str += this.ruleFile.getString(2);
        
        // Close resource archive
        this.ruleFile.close();
        this.ruleFile = null;
        
        // Show clipboard screen
        this.showPage(this.menu, str);
	}
    
    /**
     * The first call (menu null) creates the page and sets its view directly without calling
     * onKey; later calls build a new ScrollList, clear the old one, swap it in and reset the soft
     * keys.
     */
    private void showPublishForm(String bookName, String bookAuthor, String bookUploader){
    	if(this.menu == null){
    		
    		// First build: the page gets its title here.
    		this.menu = new BrowserPage(app, "发布到微博");
    	    
        	this.menu.view = new ScrollList(this,null);
            this.menu.view.color = 0x1B2C3C;
            this.menu.view.setSelected(0);
            this.menu.view.itemGap = 0;
            this.menu.view.mode = 0;
            this.menu.view.setDragging(this.app.fileBrowser.dismissed);
            this.menu.view.setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
            
    	    // Add text labels
    	    ListItem[] items = new ListItem[12];
    	    // items[0] is the title spanning the full screen width.
    	    items[0] = new TextLabel("发布书摘", 0xFFC42B, font, app.screenWidth,1);  // 标题，宽度整行
    	    
    	    items[1] = new TextLabel("书摘：", 0xCCFF99,font, 50,0);
    	    
    	    // Excerpts over 30 characters are cut, e.g. a 45-character excerpt shows its first 30
    	    // characters followed by "······".
    	    if(bookName.length() > 30){
    	    	bookName = bookName.substring(0,30)+"······";
    	    }
    	    items[2] = new TextLabel(bookName,0x80D5FF, font,app.screenWidth - 50, 0);
    	    
    	    String text = "书名：";
    	    // The 书名 field starts with the bookAuthor argument and the 作者 field with the
    	    // bookUploader argument.
    	    items[3] = new TextInputField(text,0xCCFF99, 255,0xFFFFE0,font,WinduMIDlet.instance.screenWidth - 20, 20);// 数据项
    	    ((TextInputField)items[3]).setText(bookAuthor);
    	    text = "作者：";
    	    items[4] = new TextInputField(text,0xCCFF99, 255,0xFFFFE0,font,WinduMIDlet.instance.screenWidth - 20, 20);// 数据项
    	    ((TextInputField)items[4]).setText(bookUploader);
    	    // items[5] is one 10-pixel spacer placed in several rows below.
    	    items[5] = new EmptyWidget(WinduMIDlet.instance.screenWidth, 10);
    	    text = "标签：";
    	    items[6] = new TextLabel(text,0xCCFF99, font,app.screenWidth-50,0);
    	    
    	    items[7] = new TextInputItem("批注（说点感想）：",0xCCFF99, 255,0xFFFFE0,font,WinduMIDlet.instance.screenWidth - 20, 80);
    	    items[8] = new CheckItem( "同步微博",0xD3D3D3,0xD3D3D3, font, 100, 20);
    	    // Spacer width that pushes the checkbox toward the middle, e.g. screen 240 and
    	    // checkbox 100 give (240 - 100) / 2 - 5 = 65.
    	    int textInputItemWidth = (WinduMIDlet.instance.screenWidth-items[8].getWidth2())/2-5;
    	    items[9] = new EmptyWidget(textInputItemWidth, 20);
    	    items[11] = new CommandButton("编辑",0xffffff, font, 0,0);
    	    // Width left for the tag text between its label and the 编辑 button, e.g. 240 - 40 - 36
    	    // - 15 = 149.
    	    int tagTextBlockWidth = WinduMIDlet.instance.screenWidth-items[11].getWidth2()-items[6].getWidth2()-15;
    	    String tempTagText = null;	
    	    // Character widths are summed until they reach the block width minus 20, and the text
    	    // is cut there with "...": with width 100 and 12-pixel characters the sum reaches 84 ≥
    	    // 80 at i = 6, giving the first six characters plus "...".
    	    if( font.stringWidth(tagText) > tagTextBlockWidth ){// 标签文本过长时截断
    	    	int tagCount = 0;
    	    	for(int i = 0; i < tagText.length(); i++){
    	    		if( (tagCount+= font.charWidth(tagText.toCharArray()[i]))>= tagTextBlockWidth - 20){
    	    			tempTagText = tagText.substring(0,i)+"...";
    	    			break;
    	    		}
    	    	}
    	    }else{
    	    	tempTagText = tagText;
    	    }
    	    items[10] = new TextLabel(tempTagText,font, tagTextBlockWidth);
    	    
    	    // This screen becomes the callback of every item.
    	    for(int i = 0; i < items.length; i++){ items[i].setCallback(this);}
    	    
    	    // Each layoutGroup call lays out one row; the tag row holds label, tag text and 编辑
    	    // button.
    	    this.menu.view.layoutGroup(new ListItem[] {items[0]},0);
    	    this.menu.view.layoutGroup(new ListItem[] {items[1],items[2]},1);
    	    this.menu.view.layoutGroup(new ListItem[] {items[5]},1);
    	    this.menu.view.layoutGroup(new ListItem[] {items[3]},1);
    	    this.menu.view.layoutGroup(new ListItem[] {items[5]},1);
    	    this.menu.view.layoutGroup(new ListItem[] {items[4]},1);
    	    this.menu.view.layoutGroup(new ListItem[] {items[5]},1);
    	    this.menu.view.layoutGroup(new ListItem[] {items[6],items[10],items[11]}, 1);
    	    this.menu.view.layoutGroup(new ListItem[] {items[7]}, 1);
    	    this.menu.view.layoutGroup(new ListItem[] {items[5]}, 1);
    	    this.menu.view.layoutGroup(new ListItem[] {items[9],items[8]}, 1);
    	    this.menu.view.finishLayout();
    	    this.menu.view.setFocused(true);// show this list
    	    // pendingAction 3 selects commands 67 and 88 once onKey runs.
    	    this.pendingAction = 3;
    	    return;
    	}
        	
    	// Rebuild path: same widgets in a new list, with a different title and "...." for long
    	// excerpts.
    	ScrollList ls = new ScrollList(this,null);
        ls.color = 0x1B2C3C;
        ls.setSelected(0);
        ls.itemGap = 0;
        ls.mode = 0;
        ls.setDragging(this.app.fileBrowser.dismissed);
        ls.setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
        
	    // Add text labels
	    ListItem[] items = new ListItem[12];
	    items[0] = new TextLabel("发布到微博", 0xFFC42B, font, app.screenWidth,1);  // 标题，宽度整行
	    
	    items[1] = new TextLabel("书摘：", 0xCCFF99,font, 50,0);
	    
	    if(bookName.length() > 30){
	    	bookName = bookName.substring(0,30)+"....";
	    }
	    items[2] = new TextLabel(bookName,0x80D5FF, font,app.screenWidth - 50, 0);
	    
	    String text = "书名：";
	    items[3] = new TextInputField(text,0xCCFF99, 255,0xFFFFE0,font,WinduMIDlet.instance.screenWidth - 20, 20);// 数据项
	    ((TextInputField)items[3]).setText(bookAuthor);
	    text = "作者：";
	    items[4] = new TextInputField(text,0xCCFF99, 255,0xFFFFE0,font,WinduMIDlet.instance.screenWidth - 20, 20);// 数据项
	    ((TextInputField)items[4]).setText(bookUploader);
	    items[5] = new EmptyWidget(WinduMIDlet.instance.screenWidth, 10);
	    text = "标签：";
	    items[6] = new TextLabel(text,0xCCFF99, font,app.screenWidth-50,0);
	    
	    items[7] = new TextInputItem("批注（说点感想）：",0xCCFF99, 255,0xFFFFE0,font,WinduMIDlet.instance.screenWidth - 20, 80);
	    items[8] = new CheckItem( "同步微博",0xD3D3D3,0xD3D3D3, font, 100, 20);
	    int textInputItemWidth = (WinduMIDlet.instance.screenWidth-items[8].getWidth2())/2-5;
	    items[9] = new EmptyWidget(textInputItemWidth, 20);
	    items[11] = new CommandButton("编辑",0xffffff, font, 0,0);
	    int tagTextBlockWidth = WinduMIDlet.instance.screenWidth-items[11].getWidth2()-items[6].getWidth2()-15;
	    String tempTagText = null;	
	    if( font.stringWidth(tagText) > tagTextBlockWidth ){// 标签文本过长时截断
	    	int tagCount = 0;
	    	for(int i = 0; i < tagText.length(); i++){
	    		if( (tagCount+= font.charWidth(tagText.toCharArray()[i]))>= tagTextBlockWidth - 20){
	    			tempTagText = tagText.substring(0,i)+"...";
	    			break;
	    		}
	    	}
	    }else{
	    	tempTagText = tagText;
	    }
	    items[10] = new TextLabel(tempTagText,font, tagTextBlockWidth);
	    
	    for(int i = 0; i < items.length; i++){ items[i].setCallback(this);}
	    
	    ls.layoutGroup(new ListItem[] {items[0]},0);
	    ls.layoutGroup(new ListItem[] {items[1],items[2]},1);
	    ls.layoutGroup(new ListItem[] {items[5]},1);
	    ls.layoutGroup(new ListItem[] {items[3]},1);
	    ls.layoutGroup(new ListItem[] {items[5]},1);
	    ls.layoutGroup(new ListItem[] {items[4]},1);
	    ls.layoutGroup(new ListItem[] {items[5]},1);
	    ls.layoutGroup(new ListItem[] {items[6],items[10],items[11]}, 1);
	    ls.layoutGroup(new ListItem[] {items[7]}, 1);
	    ls.layoutGroup(new ListItem[] {items[5]}, 1);
	    ls.layoutGroup(new ListItem[] {items[9],items[8]}, 1);
	    ls.finishLayout();
	    
	    // The old list is cleared before it is replaced.
	    this.menu.view.clearItems();
	    this.menu.view = ls;
	    this.menu.view.setFocused(true);// show this list
	    this.pendingAction = 3;
	    onKey(this.screenId);
		System.gc();
    }
    
    
    /** Puts a tag typed in the 添加 dialog into the first free current-tag slot. */
    public final void addTag(String tag){
    	// Fills only the first free slot; when none is free the tag is dropped but the manager is
    	// still rebuilt.
    	for(int i = 0; i < this.tagSlots.length; i++){
    		if(this.tagSlots[i].equals("（空）")){
    			this.tagSlots[i] = tag;
    			break;
    		}
    	}
    	showTagManager();
    }

    /**
     * Rebuilds the whole tag manager: five slot rows, each filled slot with a 移至标签库 button, then a
     * nested list of library tags each with 删除 and 移至当前, sized to the height left.
     */
    private void showTagManager(){
    	
    	ScrollList ls = new ScrollList(this,null);
        ls.color = 0x1B2C3C;
        ls.setSelected(0);
        ls.itemGap = 0;
        ls.mode = 0;
        ls.setDragging(this.app.fileBrowser.dismissed);
        ls.setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
        
        TextLabel title = new TextLabel("标签管理器", 0xFFC42B, font, app.screenWidth,1); // 创建文本项
        TextLabel subTitle = new TextLabel("【当前标签】", 0xFFC42B, font, app.screenWidth,1);
    	
        ls.layoutGroup(new ListItem[]{title},0);
        ls.layoutGroup(new ListItem[]{subTitle},1);
        
        /*
         * 处理插槽里面的项；
         * accumlatePanelHeight用于计算标签库子列表的高度；
         * */
        TextLabel[] insertTags = new TextLabel[tagSlots.length];
        int accumlatePanelHeight = 0;
        // This item is only used to measure the button text width.
        MenuItem moveTagButton = new MenuItem("移至标签库",null,font,0x575757,0xC5710D);
        int tagWidth = this.app.screenWidth - moveTagButton.textWidth;
        int charWidth = font.charWidth('一');
        // Maximum characters for a cut slot tag, measured with the width of '一': tagWidth 180 and
        // character width 12 give 180 / 12 - 3 = 12.
        int maxLen = tagWidth / charWidth - 3;
        for(int i = 0; i < insertTags.length; i++){
        	if(!tagSlots[i].equals("（空）")){
        		int dx;
        		if(tagWidth < font.stringWidth(tagSlots[i])){// 超过一行时截断
        			// Tags wider than the row are cut to maxLen characters plus "...".
        			insertTags[i] = new TextLabel(tagSlots[i].substring(0,maxLen)+"...",0xFFC42B,font,tagWidth,1);
        			// Spacer width that puts the button at the right edge, 10 pixels in.
        			dx = this.app.screenWidth - moveTagButton.textWidth - insertTags[i].width - 10;
        		}else{
        			insertTags[i] = new TextLabel(tagSlots[i],0xFFC42B,font,tagWidth,1);
        			dx = this.app.screenWidth - moveTagButton.textWidth - insertTags[i].width - 10;
        		}
        		// The button's description carries the tag, which handleItemEvent reads back as
        		// selectedTag.
        		MenuItem slotButton = new MenuItem("移至标签库",tagSlots[i],font,0x575757,0xC5710D);
        		slotButton.setCallback(this);
        		ls.layoutGroup(new ListItem[]{insertTags[i],new EmptyWidget(dx,insertTags[i].totalHeight), slotButton}, 1);
        	}else{
	    		// A free slot shows "（空）" across the full width with no button.
	    		insertTags[i] = new TextLabel(tagSlots[i],0xFFC42B,font,this.app.screenWidth,1);// 宽度设置为全屏；
	    	    insertTags[i].setCallback(this);
	            ls.layoutGroup(new ListItem[]{insertTags[i]}, 1);
        	}	
        	// Slot row heights are summed to size the library list below.
        	accumlatePanelHeight += insertTags[i].totalHeight;      	    	
        }
              
        TextLabel titleDKuExp = new TextLabel("【标签库】", 0xFFC42B, font, app.screenWidth,1);
        titleDKuExp.setCallback(this);
        ls.layoutGroup(new ListItem[]{titleDKuExp}, 1);        
        
        // Height left for the library: bottom of the screen minus the slot rows and the three
        // headings; the list is then given 25 less.
        int oneScreenHeight = this.app.bottomY - accumlatePanelHeight;
        oneScreenHeight -= title.totalHeight;
        oneScreenHeight -= subTitle.totalHeight;
        oneScreenHeight -= titleDKuExp.totalHeight;
        
        ScrollList mivyList = new ScrollList(this,null);// 标签库子列表
        mivyList.color = 0x1B2C3C;
        mivyList.setSelected(0);
        mivyList.itemGap = 0;
        mivyList.mode = 0;
        mivyList.setDragging(this.app.fileBrowser.dismissed);
        mivyList.setSize(WinduMIDlet.instance.screenWidth, oneScreenHeight-25);
        
        // An empty library leaves the nested list without rows.
        if(tagList.size() > 0 && tagList != null){
        	MenuItem deleteTagButton = new MenuItem("删除",null,font,0x575757,0xC5710D);
        	MenuItem moveTagCurrentButton = new MenuItem("移至当前",null,font,0x575757,0xC5710D);
        	// Width left for a library tag beside both buttons and a 10-pixel gap.
        	int libraryTagWidth = this.app.screenWidth - deleteTagButton.textWidth - moveTagCurrentButton.textWidth - 10;
        	int libraryMaxLen = libraryTagWidth / charWidth - 3;
        	TextLabel[] tTagsList  = new TextLabel[tagList.size()];
        	for(int k = 0; k < tTagsList.length ; k++){
        		String str = (String)tagList.elementAt(k);
        		int spacerWidth;
        		if( font.stringWidth(str) > libraryTagWidth){// 超过一行时截断
        			tTagsList[k] = new TextLabel(str.substring(0,libraryMaxLen)+"...",0xFFC42B,font,libraryTagWidth,1);
        			tTagsList[k].setCallback(this);
        			// Spacer that puts both buttons at the right, 30 pixels in after the gaps.
        			spacerWidth = this.app.screenWidth - moveTagCurrentButton.textWidth - tTagsList[k].width - deleteTagButton.textWidth - 10 - 20;
        		}else{
        			tTagsList[k] = new TextLabel(str,0xFFC42B,font,libraryTagWidth,1);
        			tTagsList[k].setCallback(this);
        			spacerWidth = this.app.screenWidth - moveTagCurrentButton.textWidth - tTagsList[k].width - deleteTagButton.textWidth - 10 - 20;
        		}
        		MenuItem deleteButton = new MenuItem("删除",(String)tagList.elementAt(k),font,0x575757,0xC5710D);
        		deleteButton.setCallback(this);
        		MenuItem moveButton = new MenuItem("移至当前",(String)tagList.elementAt(k),font,0x575757,0xC5710D);
        		moveButton.setCallback(this);
        		
        		// Each library row is tag, spacer, 删除, 10-pixel gap, 移至当前.
        		ListItem[] row = new ListItem[5];
        		row[0] = tTagsList[k];
        		row[1] = new EmptyWidget(spacerWidth,deleteButton.height);
        		row[2] = deleteButton;
        		row[3] = new EmptyWidget(10,deleteButton.height);
        		row[4] = moveButton;
        		mivyList.layoutGroup(row,1 );
        	}
        }
        mivyList.finishLayout();
        
        ls.layoutGroup(new ListItem[]{mivyList}, 1);
        ls.finishLayout();
        ls.setFocused(true);	 
        
        // The view is null when the manager is first opened from a page without a list.
        if(this.menu.view == null){// 第一次创建 view;
        	this.menu.view = ls;
        }
        else{
        	this.menu.view.clearItems();
        	this.menu.view = ls;       	
        }
        // pendingAction 4 selects commands 67 and 92.
        this.pendingAction = 4;
        onKey(this.screenId);
        System.gc();
    }
    
    /**
     * Builds the settings page from bysetin.rul strings 5 to 43, choosing one string per setting
     * to show its current value.
     */
    public final void showSettingsMenu() {
    	// Open resource archive
        this.ruleFile = new ResourceArchive("bysetin.rul");
        
        if (this.menu == null)
            this.menu = new BrowserPage(this.app, "设置");
                
        this.pendingAction = 0;
       
        // Construct main menu
        String text = this.ruleFile.getString(5) + "\tx" + RecordStorage.encodeWithLength("#099您的书海号是: " + RecordStorage.settings[3], "0000") + "\t"
        	+ "\t" + "L" + "8000FFD580" + "\t"
        	+ this.ruleFile.getString(6);

        // Theme 0 uses string 7, theme 1 string 8, any other theme string 9.
        if (this.app.settings.themeIndex == 0)
            text += this.ruleFile.getString(7);
        else if (this.app.settings.themeIndex == 1)
            text += this.ruleFile.getString(8);
        else
            text += this.ruleFile.getString(9);
        
        text += this.ruleFile.getString(10);
        
        // The scroll step falls into three bands, e.g. a step of 4 picks string 12 and a step of 9
        // picks string 13.
        if (this.app.settings.scrollStep <= 2)
            text += this.ruleFile.getString(11);
        else if (this.app.settings.scrollStep <= 6)
            text += this.ruleFile.getString(12);
        else
            text += this.ruleFile.getString(13);

        text += this.ruleFile.getString(14);            
        // Three colour files have their own strings; any other file name picks string 18.
        if (this.app.settings.colorSetFile.equals("colRed.set"))
            text += this.ruleFile.getString(15);
        else if (this.app.settings.colorSetFile.equals("colGreen.set"))
            text += this.ruleFile.getString(16);
        else if (this.app.settings.colorSetFile.equals("colpur.set"))
            text += this.ruleFile.getString(17);
        else
            text += this.ruleFile.getString(18);	
        
        text += this.ruleFile.getString(19);
        
        // A memory warning is inserted only when cacheLevel is 1.
        if (this.app.settings.cacheLevel == 1)
            text += "\tx" + RecordStorage.encodeWithLength("您的手机内存较少，推荐使用单窗口模式。", "0000") + "\t"
        		+ "\t" + "L" + "80000055FF" + "\t";
         
        // Render quality 1 and 5 have their own strings; any other value picks string 22.
        if (this.app.settings.renderQuality == 1)
            text += this.ruleFile.getString(20);
        else if (this.app.settings.renderQuality == 5)
            text += this.ruleFile.getString(21);
        else
            text += this.ruleFile.getString(22);
       
        text += this.ruleFile.getString(23);
        
        if (this.app.settings.showHints)
            text += this.ruleFile.getString(24);
        else
            text += this.ruleFile.getString(25);
              
        text += this.ruleFile.getString(26);
        
        if (this.app.settings.fullScreen)
            text += this.ruleFile.getString(27);
        else
            text += this.ruleFile.getString(28);
        
        text += this.ruleFile.getString(29);
        
        if (this.app.settings.playMusic)
            text += this.ruleFile.getString(30);
        else
            text += this.ruleFile.getString(31);
        
        text += this.ruleFile.getString(32);
        
        if (this.app.settings.autoSave)
            text += this.ruleFile.getString(33);
        else
            text += this.ruleFile.getString(34);
        
        text += this.ruleFile.getString(35);
        
        if (this.app.settings.invertKeys)
            text += this.ruleFile.getString(36);
        else
            text += this.ruleFile.getString(37);
        
        text += this.ruleFile.getString(38);
        
        // debugMode is checked before showFps, so with both set string 39 is shown.
        if (this.app.settings.debugMode)
            text += this.ruleFile.getString(39);
        else if (this.app.settings.showFps)
            text += this.ruleFile.getString(40);
        else
            text += this.ruleFile.getString(41);
        
        text += this.ruleFile.getString(42);
        // The application's description property is shown as text near the end.
        text += "\tx" + RecordStorage.encodeWithLength(this.app.getAppProperty("MIDlet-Description") + "。", "0000") + "\t"
        	+ "\t" + "L" + "8000FFD580" + "\t"
        	+ this.ruleFile.getString(43);
        
        // Close the resource
        this.ruleFile.close();
        this.ruleFile = null;

        // Show main menu
        this.showPage(this.menu, text);
    }
    
    /**
     * Builds the mailbox page: an optional link to the mailbox path, links to read messages, sound
     * setup and back, and a hint text.
     */
    public final void showMailboxMenu() {
    	
    	this.pendingAction = 0;
    	
    	// Load resources
        if (this.menu == null)
            this.menu = new BrowserPage(this.app, "信箱管理");
            
        String str = "\tt" + RecordStorage.encodeWithLength("信箱管理", "00") + "\t";
        
        // Show link to mailbox
		str += "\tx" + RecordStorage.encodeWithLength(" ", "0000") + "\t";
		if (this.app.helpOverlay.path.length() > 0) {
			// The link code is "m" plus the overlay path. Mode 0 strips the "m" and passes the
			// rest to openUrl.
			str += "\ta" + RecordStorage.encodeWithLength("m" + this.app.helpOverlay.path, "000") + ":"
			+ RecordStorage.encodeWithLength("我的信箱(" + this.app.helpOverlay.count + ")", "00")
			+ "\t\tI" + "02000F0011" + "\t";

			str += "\tx" + RecordStorage.encodeWithLength(" ", "0000") + "\t";
		}

		// The link codes sc, souset and Esc are handled by the mode 0 branch of handleItemEvent.
		str += "\ta" + RecordStorage.encodeWithLength("sc", "000") + ":"
		+ RecordStorage.encodeWithLength("查看已读消息（已存到手机）", "00") + "\t";

		// Show link to setup sounds
		str += "\ta" + RecordStorage.encodeWithLength("souset", "000") + ":"
		+ RecordStorage.encodeWithLength("消息提示声音设置", "00") + "\t";

		// Close
		str += "\ta" + RecordStorage.encodeWithLength("Esc", "000") + ":"
		+ RecordStorage.encodeWithLength("返回", "00") + "\t";

		str += "\tx" + RecordStorage.encodeWithLength("\n#113提示：","0000")
		+ "\t" + "\t" + "L" + "800099FFCC" + "\t";

		str += "\tx" + RecordStorage.encodeWithLength("  即时消息功能的开启和关闭，可以通过主选单的“选项”-->“设置”-->“即时消息设置”项来进行设置。","0000")
		+ "\t" + "\t" + "L" + "8000A299A2" + "\t";
        
        this.showPage(this.menu, str);
    }
       
    /**
	 * Show formatted list of read messages
	 */
	private void showReadMessages() 
	{
		// pendingAction 1 gives commands 89 and 68, so the left key returns to the mailbox menu.
		this.pendingAction = 1;
		
        if (this.menu == null)
        {
            // Create resources
            this.menu = new BrowserPage(this.app, "已读消息");
        }
        
        String str = "\tt" + RecordStorage.encodeWithLength("消息收件箱", "00") + "\t";
        
        // With messages, the clear and back links appear both above and below the list.
        if (this.readMessages != null && this.readMessages.length > 0) 
        {
        	// Add reset link
        	str += "\ta" + RecordStorage.encodeWithLength("deaR", "000") + ":"
        	+ RecordStorage.encodeWithLength("清空收件箱", "00") + "\t";
            	
        	// Add close link
        	str += "\ta" + RecordStorage.encodeWithLength("Mmes", "000") + ":"
        	+ RecordStorage.encodeWithLength("返回", "00") + "\t";
  		
    		for (int i = 0; i < readMessages.length; i++) 
    		{
    			str += "\tx" + RecordStorage.encodeWithLength("\n \n已读消息" + (i + 1) + ":", "0000")
    			+ "\t" + "\t" + "L" + "800099FFCC" + "\t";

    			str += "\tx" + RecordStorage.encodeWithLength(this.readMessages[i].label + "\n", "0000")
    			+ "\t" + "\t" + "L" + "8000558866" + "\t";
    			
    			// The delete link carries the position, e.g. the third message gets "delR2".
    			str += "\ta" + RecordStorage.encodeWithLength("delR" + i, "000") + ":"
                	+ RecordStorage.encodeWithLength("删除此消息", "00") + "\t";
                 
    		}
            
            // Add reset link
            str += "\tx" + RecordStorage.encodeWithLength("  ", "0000") + "\t";
            str += "\ta" + RecordStorage.encodeWithLength("deaR", "000") + ":"
            	+ RecordStorage.encodeWithLength("清空收件箱", "00") + "\t";
            	
        	// Add close link
            str += "\ta" + RecordStorage.encodeWithLength("Mmes", "000") + ":"
            	+ RecordStorage.encodeWithLength("返回", "00") + "\t";
        }
        else 
        {
        	// No messages
            str += "\tx" + RecordStorage.encodeWithLength("\n无已读消息.\n ", "0000") + "\t"
            	+ "\t" + "L" + "800099FFCC" + "\t"
            	// Add close link
            	+ "\ta" + RecordStorage.encodeWithLength("Mmes", "000") + ":"
            	+ RecordStorage.encodeWithLength("返回", "00") + "\t";
        }
        
        this.showPage(this.menu, str);
    }
    
    /**
	 * Show formatted list of sent messages
	 */
	private void showSentMessages() 
	{
		// Same layout as the read list, with "delS"+i and "deaS" codes and the smRms store.
		this.pendingAction = 1;
		
        if (this.menu == null)
            this.menu = new BrowserPage(this.app, "消息发送");
        
        String str = "\tt" + RecordStorage.encodeWithLength("最近发送消息", "00") + "\t";
        
        if (this.sentMessages != null && this.sentMessages.length > 0) 
        {
        	// Add reset link
        	str += "\ta" + RecordStorage.encodeWithLength("deaS", "000") + ":"
        	+ RecordStorage.encodeWithLength("清空最近发送消息", "00") + "\t";
        	
        	// Add close link
        	str += "\ta" + RecordStorage.encodeWithLength("Mmes", "000") + ":"
        	+ RecordStorage.encodeWithLength("返回", "00") + "\t";
  		
    		for (int i = 0; i < this.sentMessages.length; i++) 
    		{
    			str += "\tx" + RecordStorage.encodeWithLength("\n \n已发消息" + (i + 1) + ":", "0000")
    			+ "\t" + "\t" + "L" + "800099FFCC" + "\t";

    			str += "\tx" + RecordStorage.encodeWithLength(this.sentMessages[i].label + "\n", "0000")
    			+ "\t" + "\t" + "L" + "8000558866" + "\t";
    			
    			str += "\ta" + RecordStorage.encodeWithLength("delS" + i, "000") + ":"
                	+ RecordStorage.encodeWithLength("删除此消息", "00") + "\t";
                 
    		}
            
            // Add reset link
            str += "\tx" + RecordStorage.encodeWithLength("  ", "0000") + "\t";
            str += "\ta" + RecordStorage.encodeWithLength("deaS", "000") + ":"
            	+ RecordStorage.encodeWithLength("清空最近发送消息", "00") + "\t";
            	
        	// Add close link
            str += "\ta" + RecordStorage.encodeWithLength("Mmes", "000") + ":"
            	+ RecordStorage.encodeWithLength("返回", "00") + "\t";
        }
        else 
        {
        	// No messages
            str += "\tx" + RecordStorage.encodeWithLength("\n无已发消息.\n ", "0000") + "\t"
            	+ "\t" + "L" + "800099FFCC" + "\t"
            	// Add close link
            	+ "\ta" + RecordStorage.encodeWithLength("Mmes", "000") + ":"
            	+ RecordStorage.encodeWithLength("返回", "00") + "\t";
        }
        
        this.showPage(this.menu, str);
    }
    
	/**
	 * Show page as canvas
	 * @param menu Browser page
	 * @param commandCode Page script
	 */
	private void showPage(BrowserPage menu, String commandCode) 
	{
		// The script is kept in currentScript because BCSa and BCSE parsing reads link codes from
		// it by offset.
		WinduMIDlet.instance.setLoading(true, this.screenId);
		
		// Store current menu script
		currentScript = commandCode;
		
		// Initialize browser page
		menu.showContent(this, commandCode, this, screenId, true);
		
		WinduMIDlet.instance.setLoading(false, this.screenId);
		
		onKey(screenId);
		
		this.app.setScreen(this.app.canvas);
	}
	
	/**
	 * Handle command code
	 * @param commandCode Command code
	 */
	private void handleCommandCode(String commandCode) 
	{
		// Parse target
		if (commandCode.startsWith("COP")) 
		{
			// COP codes need the help archive, which is open only after showHelpRules.
			if (this.ruleFile != null)
			{
                if (this.menu == null)
                    this.menu = new BrowserPage(this.app, "本地书");
                   
                // Parse page number
                int p = Integer.parseInt(commandCode.substring(3));
	                
	            // Show page
	            if (p == 0)
	                this.pendingAction = 0;
	            else
	                this.pendingAction = 1;
	                
				// Shows the numbered page, e.g. "COP12" shows page 12 with pendingAction 1, so
				// commands[89] can lead back to page 0.
				this.showPage(this.menu, this.ruleFile.getString(p));
				return;
			}
		}
		else if (commandCode.startsWith("OUS"))
        {
			// OUS shows the info screen.
			this.app.showInfoScreen();
        }
	}
	
	/**
	 * Rebuilds size-dependent parts after a display setting changes, with the canvas in switching
	 * state throughout.
	 */
	public static void reloadScreen() {
		WinduMIDlet.instance.canvas.setSwitching(true);
		
		// Set new size
        // The reader builds its page view only when a book is shown (a finished download makes one without)
        if (WinduMIDlet.instance.mediaPlayer != null && WinduMIDlet.instance.mediaPlayer.pageView != null)
            WinduMIDlet.instance.mediaPlayer.pageView.setSize(WinduMIDlet.instance.screenWidth, WinduMIDlet.instance.bottomY);
        
        // Reload 'soft key' bar
        final MenuScreen softKeyBar = new MenuScreen(WinduMIDlet.instance);
        // A new soft key bar is built, and the listener and reversed flag are copied so key
        // routing survives.
        softKeyBar.listener = WinduMIDlet.instance.softKeyBar.listener;
        softKeyBar.reversed = WinduMIDlet.instance.softKeyBar.reversed;
        
        WinduMIDlet.instance.softKeyBar = softKeyBar;
        
        // The settings holder is created if missing, then reloads its settings.
        if (WinduMIDlet.instance.fileBrowser == null)
            WinduMIDlet.instance.fileBrowser = new OptionFlag();
        
        WinduMIDlet.instance.fileBrowser.loadSettings();
        
        WinduMIDlet.instance.canvas.setSwitching(false);
	}
    
    /**
     * Drops the page and message arrays; any builder recreates the page when it finds menu null.
     */
    private void release2() {
		this.menu = null;
		this.readMessages = null;
		this.sentMessages = null;
    }
	
	/**
	 * Save received message to record store
	 * @param text Message text
	 * @param midlet Reference to midlet
	 */
	public static void saveMessage(String text, WinduMIDlet midlet) 
	{
		// Stores one received message in "NewMes", creating the store when it cannot be opened.
		byte[] tempData = null;
		RecordStore recordStore = null;
		
		try 
		{
			// Open record store
			recordStore = RecordStore.openRecordStore("NewMes", false);
		}
		catch (Exception e) {}
		
		// BookmarkEntry store does not exist? -> Create new record store
		if (recordStore == null)
		{
			// The second open passes true so the store is created.
			try 
			{
				// Open new record store
				recordStore = RecordStore.openRecordStore("NewMes", true);
			}
			catch (Exception ex) {}
		}
		
		try 
		{
			// Convert string to byte array
			tempData = RecordStorage.toUtf8Bytes(text);
			// The text is stored as UTF-8 bytes.
			recordStore.addRecord(tempData, 0, tempData.length);
			
			int recordCount = recordStore.getNumRecords();
			
			// BookmarkEntry store too big? -> Move the records into the read messages store
			if (recordCount > 5) 
			{
				recordStore.closeRecordStore();
				
				// The mode 0 constructor runs loadRecords2, which merges "NewMes" into "rmRms" and
				// deletes "NewMes"; release2 then drops the loaded arrays.
				NoteScreen start = new NoteScreen(midlet, 0);
				start.release2();
			}
			else
            {
				recordStore.closeRecordStore();
            }
		}
		catch (Exception e) {
			// On any exception the store is closed when it was opened.
			try {
				if (recordStore != null) recordStore.closeRecordStore();
			}
			catch (Exception ex) {}
		}
	}
	
	/**
	 * Load sent messages from record store
	 */
	private void loadSmRecords()
	{
		// Load messages from the record store
        this.sentMessages = RecordStorage.loadFileEntries("smRms");	
	}
	
	/**
	 * Load read messages from record store
	 */
	private void loadRecords2()
	{
		// Load messages from the record store
        this.readMessages = RecordStorage.loadFileEntries("rmRms");
        
        // Merges waiting messages from "NewMes" into the read list, then deletes "NewMes"; any
        // exception ends the merge silently.
        RecordStore store = null;
        
        try 
        {
        	// Open the temporary record store containing received messages
        	if ((store = RecordStore.openRecordStore("NewMes", false)) != null) 
        	{
        		if (store.getNumRecords() > 0) 
        		{
        			int nextID = store.getNextRecordID();
        			
			  		// BookmarkEntry IDs run from 1 to nextID-1 without gaps. "NewMes" only ever gets
			  		// addRecord and is deleted as a whole after each load, so IDs restart at 1.
			  		for(int i = 1; i < nextID; i++) 
			  		{
			  			String message = RecordStorage.fromUtf8Bytes(store.getRecord(i));
			  			this.readMessages = RecordStorage.addFileEntry(message, this.readMessages);
	
			  			// Past maxRecords the list is passed to removeFileEntry with index
			  			// maxRecords, e.g. 21 entries give index 20, the last one; otherwise the
			  			// list is saved to "rmRms".
			  			if (this.readMessages.length > this.maxRecords) 
			  			{
			  				this.readMessages = RecordStorage.removeFileEntry(this.readMessages, "", "rmRms", this.maxRecords);
			  			}
			  			else
                        {
			  				RecordStorage.saveFileEntries(this.readMessages, "rmRms");
                        }
			  		}
        		}
	  			
	  			// Close the record store
	  			store.closeRecordStore();
	  			
	  			// Delete the record store
	  			RecordStore.deleteRecordStore("NewMes");
        	}
		}
		catch (Exception e) {}
		
	}

	public final boolean handleKey(final int keyCode) {
		return false;
	}
	
	public final void setSize(final int width, final int height) {
		// Nothing to do
	}
	
	public final boolean setEnabled(final boolean enabled) {
		return true;
	}
	
	/**
	 * Removes this screen from the canvas by its id.
	 */
	public final void reset() {
        app.canvas.removeScreen(this.screenId);
	}
	
	/**
	 * Reattaches the page with the reloading flag set; help mode reopens its introduction archive,
	 * closing the old one first because showHelpRules replaces ruleFile.
	 */
	public final void setActive(final boolean state) {
		// Set reloading flag
        this.menu.reloading = true;
        this.menu.attach(this.app);
        if (this.mode == 3) {
        	if (this.ruleFile != null) this.ruleFile.close();
        	this.showHelpRules("helpintro.rul");
        }
        this.dismiss();
        this.menu.reloading = false;
	}
	
	/**
	 * Only items whose index is 3 are passed on from list selection.
	 */
	public final void handleSelection(ListItem item) {
        if (item.getIndex() == 3) {
            this.handleItemEvent(item);
        }
    }

	/**
	 * Mode 5 and 6 widget events are handled first; then any item label starting with BCSa, BCSE
	 * or BCSD is treated as a script link and dispatched.
	 */
	private void handleItemEvent(ListItem item)
	{
		if(this.mode == 5){
		    // The 编辑 button opens the tag manager and switches to mode 6.
		    if(item instanceof CommandButton && item.getIndex() == 3){// 编辑标签按钮
    			this.showTagManager();
    			this.mode = 6;
    		}
    		// A checked box sets the sync flag to 1.
    		if(item instanceof CheckItem && ((CheckItem)item).checked){
    			this.syncMicroblog = 1;
    		}	   		
		} 
		else if(this.mode == 6 && item instanceof MenuItem){
			// The MenuItem label is the action key and its description is the tag it acts on. The labels
			// must match the ones built in showTagManager exactly.
			String str = ((MenuItem)item).label;
			this.selectedTag = ((MenuItem)item).description;
			
			// Delete first asks for confirmation; the dialog carries commands[74], which
			// commandAction handles.
			if(str.equals("删除")){	// 删除标签，先弹出确认对话框
				Command keyCommand = UiResources.commands[74];
				final String[][] commandData = {{"确定","BNOK"},{"取消","BNCL"}};
				final MessageDialog dialog1 = new MessageDialog(this,"删除", "/bypic/prompt.png", "是否删除此标签", commandData, false,keyCommand);
				dialog1.dismiss();
			}else if(!str.equals("移至标签库")){
				// Moves a library tag into the first free slot and out of the library.
				if(str.equals("移至当前")){	// 将标签从标签库移至当前标签的空位
					boolean flag = false;
					for(int i = 0; i < this.tagSlots.length; i++){
						if(this.tagSlots[i].equals("（空）")){
							this.tagSlots[i] = this.selectedTag;
							this.tagList.removeElement(this.selectedTag);
							flag = true;
							break;
						}
						// The flag is reset for each filled slot, so only the break leaves it
						// true.
						flag = false;
					}
					if(flag){							
						showTagManager();
					}else{
						this.showAlert("错误提示", "当前标签库已满，请移除掉一些标签后再添加。");
					}
					this.selectedTag = null;
				}
			}else{	// 将当前标签移至标签库，后面的标签前移
				// Moving a slot tag to the library front shifts later slots left, e.g. [A, B, C,
				// （空）, （空）] moving B gives [A, C, （空）, （空）, （空）] with B first in the library.
				int index = 0;
				for(int i = 0; i < this.tagSlots.length; i++){
					if(this.tagSlots[i].equals(this.selectedTag)){
						this.tagList.insertElementAt(this.tagSlots[i], 0);
						this.tagSlots[i] = "（空）";
						index = i;
						break;
					}
				}
				for(int i = index; i < this.tagSlots.length; i++){
					if(i + 1 < this.tagSlots.length){
						this.tagSlots[i] = this.tagSlots[i + 1];
					}else{
						this.tagSlots[this.tagSlots.length - 1] = "（空）";
					}
				}
				showTagManager();
				this.selectedTag = null;
			}
		}

         // Get panel item text (script command)
		 String text = item.getLabel2();
		 
			// Parse the command
		    if (text != null && text.length() > 3) 
		    {
		    	// The first four characters of the label select the link kind.
		    	String s = text.substring(0, 4);
		    	int len = 0;
				// Parse internal command
		    	if ("BCSa".equals(s)) 
				{
					// BCSa carries an offset into currentScript: three hex digits after offset+1
					// give the code length, then the code follows. With offset 10 and "00A" at
					// positions 11 to 13, cmd is the ten characters from position 14.
					len = Integer.parseInt(text.substring(4));
					int vl = Integer.parseInt(currentScript.substring(len + 1, len + 4), 16);
					final String cmd = currentScript.substring(len + 4, len + 4 + vl);
						
					// Mailbox mode: codes are tested by prefix in a fixed order.
					if (mode == 0) 
					{
						// Prefix tests are case-sensitive. Lowercase "m" is the mailbox link
						// carrying helpOverlay path, and uppercase "M" ("Mmes") returns to the
						// mailbox menu.
						if (cmd.startsWith("m")) 
						{
							this.app.canvas.popScreen(this.screenId);
							// The leading "m" is stripped and the rest is passed to openUrl.
							this.app.helpOverlay.midlet.openUrl("", cmd.substring(1), 0);
							this.app.helpOverlay.adjustRate(1);
						}
						else if (cmd.startsWith("sc")) 
						{
							this.showReadMessages();
						}
						else if (cmd.startsWith("rc")) 
						{
							this.showSentMessages();
						}
						else if (cmd.startsWith("del"))
						{
							// Get message index
							int mark = Integer.parseInt(cmd.substring(4));
							
						   	// The index comes after the four-letter prefix, e.g. "delR3" gives 3.
						   	if (mark >= 0) 
					  		{
						   		// Delete message
						   		if (cmd.startsWith("delR")) {
						   			this.readMessages = RecordStorage.removeFileEntry(this.readMessages, "", "rmRms", mark);
						   			this.showReadMessages();
						   			return;
						   		}
						   		this.sentMessages = RecordStorage.removeFileEntry(this.sentMessages, "", "smRms", mark);
						   		this.showSentMessages();
					  		}
						}
						else if (cmd.startsWith("dea"))
						{
							if (cmd.startsWith("deaR")) {
								// Reset store
								this.readMessages = null;
								// Clearing drops the array and deletes the whole store before the
								// list is redrawn empty.
								RecordStorage.deleteStore("rmRms");
    							this.showReadMessages();
							}
							else {
								// Reset store
								this.sentMessages = null;
								RecordStorage.deleteStore("smRms");
    							this.showSentMessages();
							}
						}
						else if (cmd.startsWith("M"))
						{
    						// Any code starting with uppercase M returns to the mailbox menu.
    						this.showMailboxMenu();
						}
						else if (cmd.startsWith("Esc"))
						{
	        				// Esc removes this screen.
	        				this.app.canvas.popScreen(this.screenId);
						}
						else if (cmd.startsWith("souset"))
						{
    						// Set pending action
    						this.pendingAction = 1;
    						
    						// Load resources
    			            if (this.menu == null)
    			                this.menu = new BrowserPage(this.app, "声音设置");
        			            
    			            // Construct set sounds menu
    			            String str = "\tt" + RecordStorage.encodeWithLength("提示音乐设置", "00") + "\t";
    			        		
    			    		// Current sound
    			    		String s2;
    			    		// The current sound is named by which prompt file the path ends with;
    			    		// any other non-empty path shows as 提示音乐3 and an empty path as 静音.
    			    		if (this.app.settings.bgmPath.length() > 0) 
    			    		{
    			    			if (this.app.settings.bgmPath.endsWith(promptSounds[0])) {
    			    				s2 = "提示音乐1";
    			    			}
    			    			else if (this.app.settings.bgmPath.endsWith(promptSounds[1])) {
    			    				s2 = "提示音乐2";
    			    			}
    			    			else {
    			    				s2 = "提示音乐3";
    			    			}
    			    		}
    			    		else {
    			    			s2 =  "静音";
    			    		}
    			    		
    			    		str += "\tx" + RecordStorage.encodeWithLength("\n【当前提示音乐】", "0000")
    			    			+ "\t" + "\t" + "L" + "8000FFE688" + "\t";
    			    			
    			    		str += "\tx" + RecordStorage.encodeWithLength("#048" + s2, "0000")
    			    			+ "\t" + "\t" + "L" + "800099FFCC" + "\t";

    			    		str += "\tx" + RecordStorage.encodeWithLength("\n\n【提示音乐列表】", "0000")
    			    			+ "\t" + "\t" + "L" + "8000FFE688" + "\t";
    			        		
    			    		// Show first sound option
    			    		str += "\tx" + RecordStorage.encodeWithLength("#048提示音乐1", "0000")
    				       		+ "\t" + "\t" + "L" + "800099FFCC" + "\t";
    			    		// Each sound gets a play link ("souplay"+path) and a select link
    			    		// ("souslect"+path).
    			    		str += "\ta" + RecordStorage.encodeWithLength("souplay" + promptSounds[0], "000") + ":"
    				       			+ RecordStorage.encodeWithLength("试听", "00") + "\t";
    			    		str += "\ta" + RecordStorage.encodeWithLength("souslect" + promptSounds[0], "000") + ":"
    			       			+ RecordStorage.encodeWithLength("设置为提示音乐", "00") + "\t";
    			    		
    			    		// Show second sound option
		    				str += "\tx" + RecordStorage.encodeWithLength("\n#048提示音乐2", "0000")
		    					+ "\t" + "\t" + "L" + "800099FFCC" + "\t";
		    				str += "\ta" + RecordStorage.encodeWithLength("souplay" + promptSounds[1], "000") + ":"
		    					+ RecordStorage.encodeWithLength("试听", "00") + "\t";
		    				str += "\ta" + RecordStorage.encodeWithLength("souslect" + promptSounds[1], "000") + ":"
		    					+ RecordStorage.encodeWithLength("设置为提示音乐", "00") + "\t";

				    		// Show third sound option
		    				str += "\tx" + RecordStorage.encodeWithLength("\n#048提示音乐3", "0000")
		    					+ "\t" + "\t" + "L" + "800099FFCC" + "\t";
				    		str += "\ta" + RecordStorage.encodeWithLength("souplay" + promptSounds[2], "000") + ":"
				       			+ RecordStorage.encodeWithLength("试听", "00") + "\t";
			    			str += "\ta" + RecordStorage.encodeWithLength("souslect" + promptSounds[2], "000") + ":"
			       				+ RecordStorage.encodeWithLength("设置为提示音乐", "00") + "\t";
			    			
				    		// Show silent option
			    			str += "\tx" + RecordStorage.encodeWithLength("\n#099关闭提示音乐", "0000")
			    				+ "\t" + "\t" + "L" + "800099FFCC" + "\t";
				    		// The bare "souslect" code with no path selects silence.
				    		str += "\ta" + RecordStorage.encodeWithLength("souslect", "000") + ":"
			       				+ RecordStorage.encodeWithLength("设置为静音", "00") + "\t";
				    		
				    		str += "\tx" + RecordStorage.encodeWithLength("  \n", "0000")
				    			+ "\t" + "\t" + "L" + "800099FFCC" + "\t";
    			        	
				    		// Show 'Close' link
				    		str += "\ta" + RecordStorage.encodeWithLength("Mmes", "000") + ":"
				       			+ RecordStorage.encodeWithLength("返回", "00") + "\t";
    			        		
							this.showPage(this.menu, str);
							return;
						}
						else if (cmd.startsWith("souplay"))
						{
    						// Play sound
    						this.app.helpOverlay.playMusic(cmd.substring(7));
    					}
						else if (cmd.startsWith("souslect"))
						{
		    				// A path after the eight-letter prefix becomes the sound path; the
		    				// bare code clears it. The setting is saved at once.
		    				if (cmd.length() > 8)
    							this.app.settings.bgmPath = cmd.substring(8);
    						else
    							this.app.settings.bgmPath = "";
    					
    						// Set sound
    						this.app.saveSettings(this.app.settings);
    						
							this.showMailboxMenu();
						}
	    				
						return;
				}
	    			else if (mode == 1)
	    			{
		    	    		// Setting links act only while savedSettings exists; after NSAV
		    	    		// nothing here runs.
		    	    		if (this.savedSettings != null)
			    			{
		    	    			// Codes carry their value after the three-letter prefix, e.g.
		    	    			// "FON2" sets theme 2; theme, scroll step and colour changes
		    	    			// rebuild the soft key bar through reloadScreen.
		    	    			if (cmd.startsWith("FON"))
		    	    			{
		    	    				// Get theme setting value
		    	    				int paint = Integer.parseInt(cmd.substring(3));
		    	    				
			    					// Set new theme setting value
			    					this.app.settings.setTheme(paint);
				        					
			    					// Re-construct the main controls
			    					reloadScreen();
		    	    			}
		    	    			else if (cmd.startsWith("ARM"))
		    	    			{
		    	    				// Get reverse keys setting value
		    	    				int act = Integer.parseInt(cmd.substring(3));
		    	    				
		    	    				// A value of 0 clears the flag and any other number sets it;
		    	    				// the same rule holds for LKT, ALP, OWO and OWN.
		    	    				if (act == 0)
		    	    					this.app.settings.invertKeys = false;
		    	    				else
		    	    					this.app.settings.invertKeys = true;
		    	    			}
		    	    			else if (cmd.startsWith("OMM"))
		    	    			{
		    	    				// OMM schedules the overlay task.
		    	    				this.app.helpOverlay.schedule();
		    	    			}
		    	    			else if (cmd.startsWith("LSP"))
		    	    			{
		    	    				// Get scroll movement offset setting value
		    	    				int goalId = Integer.parseInt(cmd.substring(3));
		    	    				// The parsed number is stored as the scroll step without a
		    	    				// range check.
		    	    				this.app.settings.scrollStep = goalId;
			    					
			    					// Re-construct UI controls
									reloadScreen();
		    	    			}
		    	    			else if (cmd.startsWith("LKT"))
		    	    			{
		    	    				// Get show hints setting value
		    	    				int show = Integer.parseInt(cmd.substring(3));
		    	    				
		    	    				if (show == 0)
		    	    					this.app.settings.showHints = false;
		    	    				else
		    	    					this.app.settings.showHints = true;
		    	    			}
		    	    			else if (cmd.startsWith("ALP"))
		    	    			{
		    	    				// Get auto-save setting value
		    	    				int auto = Integer.parseInt(cmd.substring(3));
		    	    				
		    	    				if(auto == 0)
		    	    					this.app.settings.autoSave = false;
		    	    				else
		    	    					this.app.settings.autoSave = true;
		    	    			}
		    	    			else if (cmd.startsWith("OWO"))
		    	    			{
		    	    				// Get full screen setting value
		    	    				int fullScreen = Integer.parseInt(cmd.substring(3));
		    	    				
		    	    				if (fullScreen == 0)
		    	    					this.app.settings.fullScreen = false;
		    	    				else
		    	    					this.app.settings.fullScreen = true;
		    	    			}
		    	    			else if (cmd.startsWith("OWN"))
		    	    			{
		    	    				// Get play music setting value
		    	    				int music = Integer.parseInt(cmd.substring(3));
		    	    					
		    	    				if (music == 0)
		    	    					this.app.settings.playMusic = false;
		    	    				else
		    	    					this.app.settings.playMusic = true;
		    	    			}
		    	    			else if (cmd.startsWith("KPS"))
		    	    			{
		    	    				// Show key setup canvas
		    	    				KeySetupCanvas keySetupCanvas = new KeySetupCanvas(this.app, this.app.canvas, 3);
		    	    				// Key setup replaces the display and returns without
		    	    				// rebuilding the menu.
		    	    				this.app.setScreen(keySetupCanvas);
		    	    				return;
		    	    			}
		    	    			else if (cmd.startsWith("GPW"))
		    	    			{
			    					// Opens the site through platformRequest and then exits the
			    					// application.
			    					try
			    					{
			    						// Redirect to Website
			    						this.app.platformRequest("http://wap.bookportal.example/wapTopicPublish.jsp?tid=142");
			    						this.app.exitApp();
			    					}
			    					catch (Exception ce) {}
		    	    			}
		    	    			else if (cmd.startsWith("ESC"))
		    	    			{
			    					// Return to main menu
			    					this.commandAction(UiResources.commands[67], null);
			    					// Returns without rebuilding because commandAction has either
			    					// shown the confirm page or closed the screen.
			    					return;
		    	    			}
		    	    			else if (cmd.startsWith("SAVE"))
		    	    			{
			    					// Save new settings
			    					this.app.saveSettings(this.app.settings);
			    					
			    					// Create a copy
			    					this.savedSettings = new Settings(this.app.settings);
			    					
			    					// Set pending action
			    					this.pendingAction = 2;
			    					
			    					// Open resource archive
					                this.ruleFile = new ResourceArchive("bysetin.rul");
					                
					                if (this.menu == null)
					                    this.menu = new BrowserPage(this.app, "保存");
				                        
					                // Construct save settings screen
					                String str = this.ruleFile.getString(1);
					                // Strings 1 and 2 form the saved notice; the copy taken just
					                // before means a later leave command finds no difference and
					                // closes.
					                str += this.ruleFile.getString(2);
					                
					                // Close the resource
					                this.ruleFile.close();
					                this.ruleFile = null;

									this.showPage(this.menu, str);
			            			WinduMIDlet.instance.commandBar.clearIfCurrent(this);
				                return;
		    	    			}
		    	    			else if (cmd.startsWith("NSAV"))
		    	    			{
			    					// Restore previous settings
			    					this.app.settings = this.savedSettings;
			    					// With savedSettings null, the check above fails for further
			    					// links and commandAction skips the confirm page, so the call
			    					// below closes the screen.
			    					this.savedSettings = null;
			    					
			    					// Re-construct the main controls
			    					reloadScreen();
			    					
			    					this.commandAction(UiResources.commands[67], null);
			    					return;
		    	    			}
				    			else if (cmd.startsWith("UGD"))
				    			{
				    				// Nothing to do
		    	    			}
		    	    			else if (cmd.startsWith("GNR"))
		    	    			{
									try {
										// Redirect to Website
										this.app.platformRequest("http://wap.bookportal.example");
										this.app.exitApp();
									}
									catch (Exception ce) {}
		    	    			}
		    	    			else if (cmd.startsWith("CLS"))
		    	    			{
		    	    				// Get theme colors setting value
		    	    				this.app.settings.colorSetFile = cmd.substring(3);

		    	    				// Re-construct the main controls
		    	    				reloadScreen();
		    	    			}
		    	    			else if (cmd.startsWith("WMS"))
		    	    			{
		    	    				// The parsed number becomes the render quality.
		    	    				this.app.settings.renderQuality = Integer.parseInt(cmd.substring(3));
		    	    		  	}
		    	    			else if (cmd.startsWith("OUH"))
		    	    			{
			    					// Show help
			    					this.app.showHelpScreen();
		    	    			}
		    	    			else if (cmd.startsWith("TBKLC"))
		    	    			{
		    	    				// 0 turns debug off and frame rate on, 1 turns debug on, 2
		    	    				// turns both off; other values change nothing.
		    	    				switch (Integer.parseInt(cmd.substring(5)))
		    	    				{
		    	    				
		    	    				case 0:
		    	    					this.app.settings.debugMode = false;
		    	    					this.app.settings.showFps = true;
		    	    					break;
		    	    					
		    	    				case 1:
		    	    					this.app.settings.debugMode = true;
		    	    					break;
		    	    					
		    	    				case 2:
		    	    					this.app.settings.debugMode = false;
		    	    					this.app.settings.showFps = false;
		    	    					break;
		    	    				}
		    	    			}
			    				
		    	    			// Rebuild the settings menu and keep the scroll position
		            			int[] scrollOffsets = new int[] {this.menu.view.scrollOffset, this.menu.view.selected};
		            			
		            			// Every setting link that falls through rebuilds the menu; the
		            			// scroll offset and selection captured before are restored
		            			// afterwards.
		            			this.showSettingsMenu();
		            			
		            			this.menu.setScrollOffsets(scrollOffsets);
							}
			    			
	    		    		return;
	    		    	}
                else if (mode == 2)
                {
                    // cbEDIT opens a system TextBox with the clipboard text; its 选择 and 返回
                    // commands come back to commandAction.
                    if (cmd.startsWith("cbEDIT"))
                    {
                        // Create clipboard text box
                        clipboardBox = new TextBox("剪贴板", this.app.getStatusText(), app.copyBoardSize, TextField.ANY);
                        // copyBoardSize becomes the size the TextBox actually allows, which can be
                        // smaller than requested.
                        app.copyBoardSize = clipboardBox.getMaxSize();
                        // Show text box
                        this.app.setScreen(clipboardBox);
                        
                        // Set its command listener
                        clipboardBox.addCommand(new Command("选择", Command.OK, 1));
                        clipboardBox.addCommand(new Command("返回", Command.BACK, 0));
                        clipboardBox.setCommandListener(this);
                    }
                    else if (cmd.startsWith("cbIMPORT"))
                    {
                        // Import and save push the same file dialog with modes 3 and 4.
                        FileManager dialog = new FileManager(null, null, 1, 3);
                        app.canvas.pushScreen(dialog);
                    }
                    else if (cmd.startsWith("cbSAVE"))
                    {
                        FileManager dialog = new FileManager(null, null, 1, 4);
                        app.canvas.pushScreen(dialog);
                    }
                    else if (cmd.startsWith("ESC"))
                    {
                        // Back to main screen
                        this.commandAction(UiResources.commands[67], null);
                    }
                }
		    	    else if (mode == 3)
		    	    {
			    	    // Process command
						this.handleCommandCode(cmd);
					}
					// Every BCSa link ends here, so BCSE parsing is not reached for it.
					return;
		    	}
				
			// BCSE rebuilds a message from two length-prefixed fields of the script; BCSD takes
			// the text after the four-letter prefix.
			if ("BCSE".equals(s) || "BCSD".equals(s)) 
			{
				String url;
				
				if ("BCSE".equals(s)) 
				{
					// The first field has two hex length digits at offset+1 and is copied with its
					// prefix after "E"; the next field starts right after it and is copied with
					// its own two-digit prefix.
					len = Integer.parseInt(text.substring(4));
					int vl = Integer.parseInt(currentScript.substring(len + 1, len + 3), 16);
					url = "E" + currentScript.substring(len + 1, len + 3 + vl);
					
					len = len + 3 + vl;
					vl = Integer.parseInt(currentScript.substring(len, len + 2), 16);
					url += currentScript.substring(len, len + 2 + vl);
				}
				else 
				{
					url = text.substring(4);
				}
				
				// Limit message length
				if (url.length() > 200) 
				{
					// The message is cut to 200 characters before sending.
					url = url.substring(0, 200);
				}
				 
				// Send message
    	        new DownloadTask2(this.app, 31, url, this.app.canvas, screenId);
	        }
		 }
		}
	
    /**
     * The task's text is taken first, then the task leaves the queue and the next one starts; the
     * reply is parsed only for response code 0 with non-empty text.
     */
    public final void render(final DownloadTask task, final int responseCode, final int errorCode) {
		
        this.syncResult = task.takeMimeType();
        
		// Remove current task from the queue
		if (task != null) {
			TaskQueue.remove(task);
			task.cancel();
			// Start next task in the queue
			TaskQueue.startNext();
		}
        // Successful completion
        if (responseCode == 0) 
        {
            if (this.syncResult == null || "".equals(this.syncResult))
            {
            	showAlert("提示", "连网失败，请稍后重试。");
            }else{
                String display = this.syncResult;
                this.parser2(display);
            }
        }
        // Communications failure
        else 
        {
        	showAlert("提示", "连网失败，请稍后重试。");
        }
    }

    public final String[] getOptions2() {
		return null;
    }
	
	public final byte getKind2() {
		return 0;
	}
    public final String getTitle2(){
    	// Returns the publish form body built by the publish command.
    	return this.publishParams;
    }

	/**
	 * The url is queued as a new task; func and reload are not used, and true is returned in every
	 * case.
	 */
	private boolean startHttp(final String url, final ItemInfo listener,
			final int func, final boolean reload) {
		try 
		{
			// The DownloadTask is built with fixed arguments 1 and true.
			this.httpTask = new DownloadTask(url, listener,1,  true);
			// The task is tagged with the kind of the screen on top of the canvas.
			this.httpTask.setMode(WinduMIDlet.instance.canvas.currentScreen().getKind());
		}
		catch (Exception ex) {ex.printStackTrace();}
			
		// Add download task to the queue
		TaskQueue.enqueue(this.httpTask);
		    
		// Start next task in the queue
		TaskQueue.startNext();
		    
		return true;
	}

    /**
     * Reads reason, url, syncresult, syncreson and bindurl from the reply; any exception prints
     * its stack trace.
     */
    private void parser2(String input){
    	JsonParser jparser = new JsonParser(input);
			try {
				JsonObject rootValue = jparser.parse().getConfig();
				
				String reason = rootValue.getString("reason");
				String url = rootValue.getString("url");
				final int num = rootValue.getInt("syncresult");
				String syncreson = rootValue.getString("syncreson");
				final String bindUrl = rootValue.getString("bindurl");
				
				// Any reason other than the exact success text is shown as the alert text.
				if(!reason.equals("您的书摘发布成功.")){// 与服务器信息一一对应
					this.showAlert("发布", reason);
					return;
				}
				// syncresult 1 opens a SearchScreen of type 3 with the bind url and a bind prompt;
				// any other value opens type 4 with the url only.
				if(num == 1){
			        dialog = null;
			        dialog = new SearchScreen(this,"发布", reason, 3, bindUrl, syncreson+"，请您绑定。",url);
			        dialog.dismiss();
				}
				else{
					dialog = null;
					dialog = new SearchScreen(this,"发布", reason, 4, null, null,url);
					dialog.dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
    }
    
    /**
     * Removes the last dot and what follows only when exactly three characters follow it, e.g.
     * "tale.txt" becomes "tale" while "tale.text" and "tale" stay as they are.
     */
    private static String trimExtension(String text) {
		// Determine if there is a separator "."
		int separator = 0;
		int count = 0;
        // count ends as the number of characters after the last dot, or the full length when there
        // is no dot.
        for (int p = text.length() - 1; p >= 0; p--, count++)
		{
		    if (text.toCharArray()[p] == '.') {
		    	separator = p;
		        break;
		    }
		}
		
		// With no dot, separator stays 0 and the character there is not a dot, so the text is
		// returned unchanged.
		if (count == 3 && text.charAt(separator) == '.') {
		  // Get the filename without extension
		  text = text.substring(0, separator);
		}
		return text;
	}

}
