/*
 * Keeps a list of downloads and one upload at a time, and draws both on the screen manager's
 * shared canvas. The selectedIndex field acts as the page mode: -1 shows the upload panel, -100
 * shows an empty list, and 0 or more selects a row. refreshState recomputes it after each task
 * change, and paintPage, the key handlers and setCallback all branch on it. Tasks run through
 * FileTransferTask.start(mode) and report back through onTaskAction, which sends finished
 * downloads to handleTaskFinished. The list is restored by loadTaskList and saved by removeTask,
 * and refresh must run before any paint because it loads the images and computes the row layout.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Acts as a Screen pushed onto the screen manager under its own sessionType, and as the listener
 * for the upload panel's cancel button.
 */
public final class DownloadPage implements ComponentListener, Screen {
	private int taskIdCounter;
	/**
	 * The one upload allowed at a time. It is non-null while the upload panel is in use and set to
	 * null when the upload ends, fails or is cancelled.
	 */
	FileTransferTask currentTask;
	/**
	 * Download rows in display order. It is null when empty, is replaced by a new array on every
	 * add or remove rather than resized, and addUploadTask caps it at five entries.
	 */
	protected FileTransferTask[] taskQueue;
	WinduMIDlet midlet;

	private Image statusSheet;
	private int rowHeight;
	/**
	 * Starts at 1048576 (1024×1024) and is overwritten by each call to startUpload.
	 */
	protected int uploadLimit = 1048576;
	/**
	 * iconTop, textTop and barTop are offsets inside one row, set by refresh, and each is added to
	 * the row's running y in paintPage.
	 */
	private int iconTop;
	private int textTop;
	private int barTop;
	public String noneLabel = "无";
	public String noneValue = "无";
	public String emptyText = "";
	/**
	 * Page id taken from screenManager.nextId(). It is returned by getType and used for every
	 * pushTemporary/popTemporary, alert and menu command of this page.
	 */
	byte sessionType;

	private Image runningIcon;
	private Image progressIcon;
	private Image titleIcon;
	private Image separatorIcon;
	private Image dividerIcon;
	private Image uploadHintIcon = null;
	private ScrollText uploadLabel = null;
	private Spacer2 spinner = null;
	private OptionItem cancelButton = null;
	/**
	 * Set to 7 while an upload response is being parsed into the browser page, and to 8 once
	 * parsing is done.
	 */
	int runStep = 0;
	private int listTop;
	private TranslatedGraphics panelGraphics = null;
	/**
	 * paint sets this to true, so a full paint fills the whole screen before the upload panel is
	 * drawn.
	 */
	private boolean clearBackground = true;
	private TranslatedGraphics backBuffer = null;
	/**
	 * Horizontal scroll of the selected row's name when it is wider than 100 px. It is reset to 0
	 * whenever the selection changes.
	 */
	private int marqueeOffset = 0;
	Screen browserHost;
	/**
	 * Key code from the last onKeyDown. onKeyUp ignores a release of any other key and then resets
	 * this field to the same value it starts with.
	 */
	private int pendingKey = 0xf0f0f0f;
	/**
	 * Page mode: -1 means upload panel, -100 means no tasks, and 0 or more is the selected row in
	 * taskQueue.
	 */
	int selectedIndex = -100;
	/**
	 * categoryNames and categoryUrls are parallel arrays of categoryCount entries. categoryIndex
	 * picks the entry shown in the header band and opened by command 28 or by Fire on the add
	 * button.
	 */
	private String[] categoryNames;
	private String[] categoryUrls;
	private int categoryCount;
	private int categoryIndex;
	/**
	 * Runs from 1 to 20 for the fade-in, hold and fade-out of the category name. paintPage pins it
	 * at 15 while the add button has focus.
	 */
	private int animFrame;
	private int[] gradientColors;
	/**
	 * When true, focus is on the header band (the add entry) instead of a list row.
	 */
	private boolean showAddButton = false;
	/**
	 * Counts calls to the interval-based paint so that fast intervals repaint only every other
	 * call.
	 */
	private int frameSkip = 0;

	/**
	 * 创建任务管理页。
	 */
	public DownloadPage(WinduMIDlet midlet) {
		// The id must be taken before anything else because menus, alerts and pushes all use it.
		this.sessionType = WinduMIDlet.instance.screenManager.nextId();
		this.midlet = midlet;
		this.taskIdCounter = 0;
		// Provisional row height. refresh recomputes it from the loaded images.
		this.rowHeight = UiResources.fontHeights[this.midlet.config.fontIndex] + this.midlet.config.padding;
		this.listTop = this.midlet.config.spacing * 7;
		// Registers this page with Storage, presumably so that Storage.save and load act on this
		// page's task list.
		Storage.register(this);
		this.initData();
	}

	/**
	 * 从存储恢复下载任务列表。
	 */
	public final void loadTaskList() {
		String storedData;
		// Nothing is loaded when Storage has no data. The existing taskQueue is then left as it
		// is.
		if ((storedData = Storage.load()) != null && storedData.length() >= 0) {
			JsonParser parser = new JsonParser(storedData);
			int i = 0;
			JsonMap jsonMap;
			try {
				jsonMap = parser.parse().parseObject();
				int count;
				// A stored count of zero or less returns early, so taskQueue and selectedIndex
				// keep their previous values.
				if ((count = jsonMap.getInt("count")) <= 0) {
					return;
				}

				taskQueue = new FileTransferTask[count];
				ItemList items = jsonMap.getItem("list");
				int itemIndex = 0;
				i = 0;

				// Builds one task per stored entry. The file name is the last fnlen characters of
				// furl; for example, furl "/e/a/book.txt" with fnlen 8 gives "book.txt".
				while (itemIndex < count) {
					JsonMap taskData = items.getItemData(itemIndex);
					int issueId = taskData.getInt("iss");
					int totalBytes = taskData.getInt("size");
					int persent = taskData.getInt("persent");
					int status = taskData.getInt("status");
					int fnlen = taskData.getInt("fnlen");
					String furl = taskData.getString("furl");
					String url = taskData.getString("url");
					FileTransferTask task = new FileTransferTask(midlet, furl,
							furl.substring(furl.length() - fnlen), url);
					// The stored "iss" value becomes bytesDone, which is the byte count drawn as
					// "done/total K" and used for the progress bar.
					task.bytesDone = issueId;
					task.totalBytes = totalBytes;
					task.percent = persent;
					task.status = "下载" + persent + "%";
					task.state = status;

					// Any restored state other than 4 is shown as 3. setCallback then offers the
					// commands for state 3 (89 and 93) on such rows.
					if (task.state != 4) {
						task.state = 3;
					}

					taskQueue[i] = task;
					itemIndex++;
					i++;
				}

				this.selectedIndex = 0;
			} catch (Exception e) {
				e.printStackTrace();
				this.taskQueue = null;
			}

		}
	}

	/**
	 * 生成任务唯一标识。
	 */
	public final int nextId() {
		// Pre-increments, so the first id handed out is 1.
		return ++this.taskIdCounter;
	}

	/**
	 * 处理任务线程完成后的回调与结果提示。
	 */
	private int handleTaskFinished(int pageId, FileTransferTask[] taskList) {
		// Finds the task whose pageId matches and returns its index, or -1 when the list is null
		// or empty. Even when no task matches, the -1 from the search is returned after the alert.
		if (taskList != null && taskList.length >= 1) {
			int foundIndex = -1;

			int i;
			for (i = 0; i < taskList.length; ++i) {
				if (taskList[i].pageId == pageId) {
					foundIndex = i;
					break;
				}
			}

			if (foundIndex < 0) {
				WinduMIDlet.showAlert("没找到返回线程,可能不存在", null, this.midlet.screenManager, "",
						"返回", this.sessionType, 0);
			} else if (taskList[foundIndex].errorCode != 0) {
				WinduMIDlet.showAlert(taskList[foundIndex].message, null, this, "", "返回", this.sessionType, 0);
				// Error 10001 removes the task from the list (and saves the list). Other errors
				// only show the message and keep the row.
				if (taskList[foundIndex].errorCode == 10001) {
					this.removeTask(foundIndex);
				}
			} else {
				// When the finished row is the selected one, the command bar rebuilds the menu,
				// because that row's state and its commands have changed.
				if (this.selectedIndex == foundIndex) {
					this.midlet.commandBar.listener
							.setState(this.midlet.screenManager.currentScreen().getType());
				}

				String lowerPath = taskList[foundIndex].filePath.toLowerCase();
				// A finished .txt or .umd file creates a BookReader when the midlet has none yet,
				// so that a book can be opened later from openSelected.
				if ((lowerPath.endsWith("txt") || lowerPath.endsWith("umd")) && this.midlet.preferences == null) {
					this.midlet.preferences = new BookReader(this.midlet, this);
					this.midlet.preferences.reset();
				}

				taskList[foundIndex].release();
				// The completion alert appears only when this page or the screen manager is the
				// current displayable. Otherwise no alert is shown.
				if (((Object) this.midlet.getDisplay().getCurrent()).equals(this)) {
					WinduMIDlet.showAlert(taskList[foundIndex].content + "，任务下载完成。", this, this, "下载列表", "返回",
							this.sessionType, 0);
				} else if (((Object) this.midlet.getDisplay().getCurrent()).equals(this.midlet.screenManager)) {
					WinduMIDlet.showAlert(taskList[foundIndex].content + "，任务下载完成。", this, this.midlet.screenManager,
							"下载列表", "返回", this.sessionType, 0);
				}
			}
			return foundIndex;
		} else {
			WinduMIDlet.showAlert("下载线程列表出错,可能不存在", null, this.midlet.screenManager, "", "返回",
					this.sessionType, 0);
			return -1;
		}
	}

	/**
	 * 处理任务状态变化和结果分发。
	 */
	public final void onTaskAction(int taskId, int event, String response) {
		// The codes handled here match the mode numbers this class passes to start(): 1 in
		// startUpload, 2 in addUploadTask, 5 for resume and 6 in startUploadBytes.
		switch (event) {
		case 1:
			// Upload finished: the page leaves the screen first, then the list selection is reset
			// to row 0, or to -100 when there are no downloads.
			this.midlet.screenManager.popTemporary(this.sessionType);
			if (this.taskQueue != null && this.taskQueue.length > 0) {
				this.selectedIndex = 0;
			} else {
				this.selectedIndex = -100;
			}

			if (this.currentTask.errorCode != 0) {
				WinduMIDlet.showAlert(this.currentTask.message, null, this.midlet.screenManager, "", "返回",
						this.sessionType, 0);
				this.currentTask = null;
				return;
			}

			this.currentTask = null;
			this.runStep = 7;
			// The server response is parsed into the browser screen given to startUpload.
			// setParsingState brackets the parse and is switched off again afterwards.
			ReaderScreen browser = (ReaderScreen) this.browserHost;
			if (browser == null) {
				WinduMIDlet.showAlert("错误类型:midlet.browser is nullrunstep:" + this.runStep, null,
						this.midlet.screenManager, "", "返回", this.sessionType, 0);
			} else {
				browser.refresh();
				this.midlet.setParsingState(true, this.sessionType);
				PageParser.pageData = response;
				PageParser.parsePage(browser, true);
				this.midlet.setParsingState(false, this.sessionType);
			}

			this.runStep = 8;
			break;
		case 2:
		case 5:
			// Download or resume updates go to handleTaskFinished, which finds the task by its id.
			this.handleTaskFinished(taskId, this.taskQueue);
			break;
		case 6:
			// Byte upload finished. On success, a dialog asks whether to open the uploaded books
			// page. Its "进入" button comes back through addCommand2, matched by its label.
			this.midlet.screenManager.popTemporary(this.sessionType);
			if (this.currentTask.errorCode != 0) {
				WinduMIDlet.showAlert(this.currentTask.message, null, this.midlet.screenManager, "", "返回",
						this.sessionType, 0);
				this.currentTask = null;
				break;
			}

			this.currentTask = null;
			(new OptionDialog(this, "提示",
					"您已成功上传电子书，请耐心等待审核。是否现在进入“我上传的电子书”查看详情？",
					"进入", "取消", 200, 200)).refresh();
			break;
		default:
			break;
		}

	}

	/**
	 * 绘制当前页面内容。
	 */
	private void paintPage(TranslatedGraphics graphics) {
		// Y position of the first list row, just below the 30 px title strip and its separator
		// images.
		int heightOffset = 38;

		TranslatedGraphics g;
		DownloadPage self;
		Spacer2 spinner;
		ScrollText uploadLabel;
		Spacer2 spinner2;
		OptionItem cancel;
		OptionItem cancel2;
		// In upload-panel mode, draws a 200×160 rounded box centred on the screen manager canvas
		// into backBuffer. Title, hint image, spinner, status text and cancel button are stacked
		// down from its top.
		if (this.selectedIndex == -1) {
			g = graphics;
			self = this;
			if (self.backBuffer == null) {
				self.backBuffer = new TranslatedGraphics(g);
			} else {
				self.backBuffer.copyFrom(g);
			}

			self.backBuffer.translate(0, 0);
			if (self.clearBackground) {
				TranslatedGraphics g2 = self.backBuffer;
				DownloadPage self2 = self;
				g2.setColor(2565927);
				g2.fillRect(0, 0, ((Displayable) self2.midlet.screenManager).getWidth(),
						((Displayable) self2.midlet.screenManager).getHeight());
			}

			int yPos = (((Displayable) self.midlet.screenManager).getHeight() - 160) / 2;
			// Centring example: on a 240×320 canvas the panel origin is ((240-200)/2, (320-160)/2)
			// = (20, 80).
			self.backBuffer.translate((((Displayable) self.midlet.screenManager).getWidth() - 200) / 2, yPos);
			self.backBuffer.setColor(267836);
			self.backBuffer.fillRoundRect(0, 0, 200, 160, 20, 20);
			self.backBuffer.setColor(10066329);
			self.backBuffer.drawRoundRect(0, 0, 200, 160, 20, 20);
			self.backBuffer.drawRoundRect(1, 1, 198, 158, 16, 16);
			self.backBuffer.setColor(16763904);
			Font titleFont = UiResources.fontTable[self.midlet.config.fontIndex + 1];
			self.backBuffer.setFont(titleFont);
			self.backBuffer.drawString("提示", 100, 8, 17);
			self.backBuffer.drawImage(self.uploadHintIcon, 100, 8 + titleFont.getHeight() + 6, 17);
			if (self.panelGraphics == null) {
				self.panelGraphics = new TranslatedGraphics(self.backBuffer);
			} else {
				self.panelGraphics.copyFrom(self.backBuffer);
			}

			spinner = self.spinner;
			// panelGraphics is copied from backBuffer once, and each translate adds to the
			// previous one. That is why each step's y offset is relative to the widget above it.
			self.panelGraphics.translate((200 - spinner.width) / 2, 8 + titleFont.getHeight() + 6 + 12);
			self.spinner.paint(self.panelGraphics, 100, true);
			uploadLabel = self.uploadLabel;
			spinner2 = self.spinner;
			self.panelGraphics.translate((200 - uploadLabel.width) / 2,
					8 + titleFont.getHeight() + 6 + 12 + spinner2.height + 12);
			// The label shows the upload task's status string, or is emptied after the task has
			// been cleared.
			if (self.currentTask == null) {
				self.uploadLabel.setText("");
			} else {
				self.uploadLabel.setText(self.currentTask.status);
			}

			self.uploadLabel.paint(self.panelGraphics, 100, true);
			cancel = self.cancelButton;
			cancel2 = self.cancelButton;
			self.panelGraphics.translate((200 - cancel.width) / 2, 160 - cancel2.height - 12);
			self.cancelButton.paint(self.panelGraphics, 100, true);
		} else {
			g = graphics;
			self = this;
			g.setColor(2565927);
			g.fillRect(0, 0, self.midlet.screenWidth, self.midlet.scrollOffset);
			g.setColor(3815994);
			g.fillRect(0, 0, self.midlet.screenWidth, 30);
			g.drawImage(self.titleIcon, (self.midlet.screenWidth - self.titleIcon.getWidth()) / 2, 5, 20);

			for (int r = 0; r < self.midlet.screenWidth; r += self.separatorIcon.getWidth()) {
				g.drawImage(self.separatorIcon, r, 30, 20);
			}

			self.midlet.commandBar.drawSoftKeyLabels(g);
			g = graphics;
			self = this;
			// With no tasks, focus goes to the header band so that Fire opens a category.
			if (self.selectedIndex == -100) {
				self.showAddButton = true;
			}

			g.setColor(4671303);
			// The header band sits just above midlet.scrollOffset and is one font height plus two
			// paddings tall. It is outlined in white when it has focus.
			g.fillRect(0, self.midlet.scrollOffset
					- (UiResources.fontHeights[self.midlet.config.fontIndex] + 2 * self.midlet.config.padding),
					self.midlet.screenWidth, UiResources.fontHeights[self.midlet.config.fontIndex]
							+ 2 * self.midlet.config.padding);
			if (self.showAddButton) {
				g.setColor(16777215);
				g.drawRect(0, self.midlet.scrollOffset
						- (UiResources.fontHeights[self.midlet.config.fontIndex] + 2 * self.midlet.config.padding),
						self.midlet.screenWidth - 1,
						UiResources.fontHeights[self.midlet.config.fontIndex] + 2 * self.midlet.config.padding - 1);
			}

			g.setFont(UiResources.fontTable[self.midlet.config.fontIndex]);
			// animFrame 1–5 uses gradientColors[0..4], 6–15 holds gradientColors[5], and 16–20
			// uses gradientColors[4..0]. For example, frame 18 uses index 20-18 = 2.
			if (self.animFrame <= 5) {
				g.setColor(self.gradientColors[self.animFrame - 1]);
				g.drawString(self.categoryNames[self.categoryIndex], self.midlet.screenWidth / 2,
						self.midlet.scrollOffset
								- (UiResources.fontHeights[self.midlet.config.fontIndex] + self.midlet.config.padding),
						17);
			} else if (self.animFrame <= 15) {
				g.setColor(self.gradientColors[5]);
				g.drawString(self.categoryNames[self.categoryIndex], self.midlet.screenWidth / 2,
						self.midlet.scrollOffset
								- (UiResources.fontHeights[self.midlet.config.fontIndex] + self.midlet.config.padding),
						17);
			} else if (self.animFrame <= 20) {
				g.setColor(self.gradientColors[20 - self.animFrame]);
				g.drawString(self.categoryNames[self.categoryIndex], self.midlet.screenWidth / 2,
						self.midlet.scrollOffset
								- (UiResources.fontHeights[self.midlet.config.fontIndex] + self.midlet.config.padding),
						17);
			}

			// After frame 20 the counter wraps to 1 and moves to the next category, wrapping from
			// the last category back to 0. Focus on the band freezes it at frame 15.
			if (self.showAddButton) {
				self.animFrame = 15;
			} else {
				self.animFrame++;
				if (self.animFrame > 20) {
					self.animFrame = 1;
					++self.categoryIndex;
					if (self.categoryIndex > self.categoryCount - 1) {
						self.categoryIndex = 0;
					}
				}
			}

			graphics.setFont(UiResources.fontTable[this.midlet.config.fontIndex]);
			String emptyText;
			if (this.selectedIndex != -1) {
				if (this.selectedIndex >= 0) {
					if (this.taskQueue != null) {
						for (int i = 0; i < this.taskQueue.length; ++i) {
							g = graphics;
							self = this;
							int rowIndex = i;
							FileTransferTask task = this.taskQueue[i];
							// statusSheet holds six equal-width icons side by side. Task states 1
							// to 4 draw icons 1 to 4, and other states draw no icon.
							int iconWidth = self.statusSheet.getWidth() / 6;
							int iconHeight = self.statusSheet.getHeight();
							g.drawImage(self.dividerIcon,
									(self.midlet.screenWidth - self.dividerIcon.getWidth()) / 2,
									heightOffset + self.rowHeight - 1, 20);
							if (self.selectedIndex == rowIndex && !self.showAddButton) {
								g.setColor(13154);
								g.fillRect(0, heightOffset - 1, self.midlet.screenWidth - 1, self.rowHeight);
								g.setColor(16777215);
								g.drawRect(0, heightOffset - 1, self.midlet.screenWidth - 1, self.rowHeight);
							}

							switch (task.state) {
							case 1:
								ImageUtil.drawRegion(self.statusSheet, g, 8,
										heightOffset + self.iconTop, iconWidth * 1, 0, iconWidth, iconHeight);
								break;
							case 2:
								ImageUtil.drawRegion(self.statusSheet, g, 8,
										heightOffset + self.iconTop, iconWidth * 2, 0, iconWidth, iconHeight);
								break;
							case 3:
								ImageUtil.drawRegion(self.statusSheet, g, 8,
										heightOffset + self.iconTop, iconWidth * 3, 0, iconWidth, iconHeight);
								break;
							case 4:
								ImageUtil.drawRegion(self.statusSheet, g, 8,
										heightOffset + self.iconTop, iconWidth * 4, 0, iconWidth, iconHeight);
							}

							if (self.selectedIndex == rowIndex && !self.showAddButton) {
								g.setColor(51);
								g.fillRoundRect(iconWidth + 12, heightOffset + self.textTop, 100,
										UiResources.fontHeights[self.midlet.config.fontIndex], 4, 4);
								g.setClip(iconWidth + 12, heightOffset + self.textTop, 100,
										UiResources.fontHeights[self.midlet.config.fontIndex]);
								g.setColor(16777215);
								g.setFont(UiResources.fontTable[self.midlet.config.fontIndex]);
								int stringWidth;
								// Names up to 100 px are drawn as they are. Longer names scroll
								// left by 2 px per paint until fully off the clip, then restart
								// from offset 100.
								if ((stringWidth = UiResources.fontTable[self.midlet.config.fontIndex]
										.stringWidth(task.content)) <= 100) {
									g.drawString(task.content, iconWidth + 12, heightOffset + self.textTop, 20);
								} else {
									g.drawString(task.content, iconWidth + 12 + self.marqueeOffset,
											heightOffset + self.textTop, 20);
									if (stringWidth + self.marqueeOffset > 0) {
										self.marqueeOffset -= 2;
									} else {
										self.marqueeOffset = 100;
									}
								}

								g.resetClip();
								g.setColor(6737151);
								// Sizes are shown in whole kilobytes by integer division, so 1536
								// of 4096 bytes reads "1/4K".
								g.drawString(task.bytesDone / 1024 + "/" + task.totalBytes / 1024 + "K",
										self.midlet.screenWidth - 12, heightOffset + self.textTop, 24);
							} else {
								g.setColor(10066329);
								g.setFont(UiResources.fontTable[self.midlet.config.fontIndex]);
								g.setClip(iconWidth + 12, heightOffset + self.textTop, 100,
										UiResources.fontHeights[self.midlet.config.fontIndex]);
								g.drawString(task.content, iconWidth + 12, heightOffset + self.textTop, 20);
								g.resetClip();
								g.setColor(39372);
								g.drawString(task.bytesDone / 1024 + "/" + task.totalBytes / 1024 + "K",
										self.midlet.screenWidth - 12, heightOffset + self.textTop, 24);
							}

							int barWidth = self.midlet.screenWidth - 16;
							// Finished tasks tile the background with progressIcon, and other
							// tasks tile it with runningIcon.
							if (task.state == 4) {
								ImageUtil.tileHorizontal(self.progressIcon, g, 2, barWidth,
										self.progressIcon.getHeight(), 0, 8, heightOffset + self.barTop);
							} else {
								ImageUtil.tileHorizontal(self.runningIcon, g, 42, barWidth,
										self.runningIcon.getHeight(), 0, 8, heightOffset + self.barTop);
							}

							// Draws a left cap, then 2 px slices up to
							// (barWidth-6)*bytesDone/totalBytes. For example, with screenWidth 176
							// the bar is 160 wide; at 512 of 1024 bytes the limit is 77, so 39
							// slices are drawn. A right cap is added only when the task is
							// complete.
							if (task.bytesDone > 0) {
								ImageUtil.drawRegion(self.progressIcon, g, 8, heightOffset + self.barTop, 5, 0,
										3, self.progressIcon.getHeight());
								if (task.bytesDone <= task.totalBytes) {
									for (int offset = 0; offset < (barWidth - 6) * task.bytesDone
											/ task.totalBytes; offset += 2) {
										ImageUtil.drawRegion(self.progressIcon, g, offset + 11,
												heightOffset + self.barTop, 3, 0, 2, self.progressIcon.getHeight());
									}

									if (task.bytesDone >= task.totalBytes) {
										ImageUtil.drawRegion(self.progressIcon, g, self.midlet.screenWidth - 11,
												heightOffset + self.barTop, 0, 0, 3,
												self.progressIcon.getHeight());
									}
								}
							}

							// Each row advances by rowHeight, so the footer note lands just below
							// the last row.
							heightOffset += rowHeight;
						}
					}

					heightOffset += 5;
					graphics.setColor(8960904);
					emptyText = "注:最多可建5个任务。";
					graphics.drawString(emptyText, 6, heightOffset, 20);
				} else {
					graphics.setColor(16761899);
					emptyText = "暂无下载任务";
					graphics.drawString(emptyText, midlet.screenWidth / 2, 38, 17);
				}
			}
		}

	}

	/**
	 * 开始文件上传任务。
	 */
	public final void startUpload(String filePath, String fileName, String actionUrl, int uploadLimit, byte mode,
			Screen browser) {
		// Refused while a previous upload exists and its state is not 4.
		if (this.currentTask != null && this.currentTask.state != 4) {
			WinduMIDlet.showAlert("正在上传的任务没结束，不能创建上传新任务。", null,
					this.midlet.screenManager, "", "返回", this.sessionType, 0);
			return;
		}
		// Refused when an unfinished download uses the same file path, so that one file is not
		// read and written at once.
		if (this.taskQueue != null && this.taskQueue.length > 0) {
			for (int i = 0; i < this.taskQueue.length; ++i) {
				if (this.taskQueue[i].state != 4 && this.taskQueue[i].filePath.equals(filePath)) {
					WinduMIDlet.showAlert("上传文件在下载队列中被使用，不能同时访问正在下载的文件。", null,
							this.midlet.screenManager, "", "返回", this.sessionType, 0);
					return;
				}
			}
		}
		this.browserHost = browser;
		this.currentTask = null;
		this.uploadLimit = uploadLimit;
		this.currentTask = new FileTransferTask(this.midlet, filePath, fileName, actionUrl, browser);
		UiResources.fontTable[this.midlet.config.fontIndex].stringWidth(fileName);
		// Mode 1 uploads from the given file path. Completion comes back as event 1 in
		// onTaskAction.
		this.currentTask.start(1);
		// -1 makes refreshState keep upload-panel mode, and refresh then pushes the page with the
		// panel widgets.
		this.selectedIndex = -1;
		UiResources.fontTable[this.midlet.config.fontIndex].stringWidth(fileName);
		this.refreshState();
	}

	/**
	 * 使用字节内容开始上传任务。
	 */
	public final void startUploadBytes(String fileName, String extension, String actionUrl, byte[] fileBytes) {
		if (this.currentTask != null && this.currentTask.state != 4) {
			WinduMIDlet.showAlert("正在上传的任务没结束，不能创建上传新任务。", null,
					this.midlet.screenManager, "", "返回", this.sessionType, 0);
		} else {
			this.currentTask = null;
			this.currentTask = new FileTransferTask(this.midlet, fileName, extension, actionUrl, fileBytes);
			// Mode 6 uploads the given bytes. Completion comes back as event 6.
			this.currentTask.start(6);
			this.selectedIndex = -1;
			this.refreshState();
		}
	}

	/**
	 * 向下载列表添加一个新任务，列表已满时先移除一个已完成的任务。
	 */
	public final void addUploadTask(String filePath, String fileName, String actionUrl, byte mode) {
		boolean removed = false;
		// Focus on the add button is cleared so the new row can be selected. It is restored only
		// when the add is refused.
		boolean savedShowAdd = this.showAddButton;
		this.showAddButton = false;
		int oldLength = 0;
		if (this.taskQueue == null) {
			this.taskQueue = new FileTransferTask[1];
		} else {
			// A full list of five evicts the first task in state 4. For example, if only index 2
			// has finished, it is removed, the list shrinks to 4 and the new task takes index 4.
			if ((oldLength = this.taskQueue.length) >= 5) {
				for (int i = 0; i < 5; ++i) {
					if (this.taskQueue[i].state != 4) {
						continue;
					}

					this.removeTask(i);
					this.midlet.commandBar.listener
							.setState(this.midlet.screenManager.currentScreen().getType());
					removed = true;
					--oldLength;
					break;
				}

				if (!removed) {
					this.showAddButton = savedShowAdd;
					WinduMIDlet.showAlert("下载任务列表已满，不能添加新任务，请手动删除一个任务或等待任务完成。", null, this,
							"", "返回", this.sessionType, 0);
					return;
				}
			}

			// Copies the kept tasks into an array one longer. The new task goes in the last slot,
			// and that slot becomes the selection.
			FileTransferTask[] grown = new FileTransferTask[oldLength + 1];

			int i;
			for (i = 0; i < oldLength; ++i) {
				grown[i] = this.taskQueue[i];
			}

			this.taskQueue = null;
			this.taskQueue = grown;
		}

		// The stored path joins the directory and file name. Mode 2 starts the download, and its
		// updates arrive as event 2 in onTaskAction.
		FileTransferTask task = new FileTransferTask(this.midlet, filePath + fileName, fileName, actionUrl);
		this.taskQueue[oldLength] = task;
		this.selectedIndex = oldLength;
		task.start(2);
		this.refreshState();
	}

	/**
	 * 处理页面按键按下事件。
	 */
	public final synchronized boolean onKeyDown(int keyCode) {
		this.pendingKey = keyCode;
		// While the upload panel shows, every key goes to the cancel button.
		if (this.selectedIndex == -1) {
			this.cancelButton.keyPressed(keyCode);
			return true;
		} else if (keyCode == this.midlet.frameWidth) {
			this.midlet.commandBar.onLeftSoftKey();
			return true;
		} else if (keyCode == this.midlet.frameHeight) {
			this.midlet.commandBar.onRightSoftKey();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 处理页面按键释放事件。
	 */
	public final synchronized boolean onKeyUp(int keyCode) {
		if (this.pendingKey != keyCode) {
			return false;
		} else {
			this.pendingKey = 252645135;
			if (this.selectedIndex == -1) {
				this.cancelButton.keyReleased(keyCode);
				return true;
			} else {
				// Uses MIDP game actions: 1 is UP, 6 is DOWN, 8 is FIRE. Any other action returns
				// false so the key is not consumed.
				switch (((Canvas) this.midlet.screenManager).getGameAction(keyCode)) {
				case 1:
					// UP from the header band jumps to the last row when rows exist. UP from a row
					// moves up one row and stops at row 0.
					if (this.showAddButton) {
						if (this.selectedIndex >= 0) {
							this.showAddButton = false;
							this.selectedIndex = this.taskQueue.length - 1;
							this.marqueeOffset = 0;
							this.midlet.commandBar.listener
									.setState(this.midlet.screenManager.currentScreen().getType());
						}
					} else if (this.selectedIndex > 0) {
						--this.selectedIndex;
						this.marqueeOffset = 0;
						this.midlet.commandBar.listener
								.setState(this.midlet.screenManager.currentScreen().getType());
					}

					this.midlet.screenManager.repaintNow();
					return true;
				case 6:
					// DOWN moves one row toward the end. From the last row it moves focus to the
					// header band.
					if (this.selectedIndex >= 0 && this.selectedIndex < this.taskQueue.length - 1) {
						++this.selectedIndex;
						this.marqueeOffset = 0;
						this.midlet.commandBar.listener
								.setState(this.midlet.screenManager.currentScreen().getType());
					} else if (this.taskQueue != null && this.selectedIndex == this.taskQueue.length - 1) {
						this.showAddButton = true;
						this.marqueeOffset = 0;
						this.midlet.commandBar.listener
								.setState(this.midlet.screenManager.currentScreen().getType());
					}

					this.midlet.screenManager.repaintNow();
					return true;
				case 8:
					if (this.showAddButton) {
						// Treated as logged in when userName is longer than one character and
						// userFields[3] has at least four characters. Otherwise a login screen
						// opens over this page.
						if (Storage.userName != null && Storage.userName.length() > 1
								&& Storage.userFields[3].length() >= 4) {
							this.midlet.screenManager.popTemporary(this.sessionType);
							this.midlet.openPage(this.categoryNames[this.categoryIndex],
									this.categoryUrls[this.categoryIndex], 0);
						} else {
							(new LoginScreen(this, 1, 200, 260, (byte) 0)).refresh();
						}
					} else if (this.selectedIndex >= 0 && this.selectedIndex < this.taskQueue.length
							&& this.taskQueue[this.selectedIndex].state == 4) {
						this.openSelected();
					}

					return true;
				default:
					return false;
				}
			}
		}
	}

	/**
	 * 打开当前选中下载项。
	 */
	private void openSelected() {
		String lowerPath;
		// Files other than .txt or .umd go to platformRequest, which lets the device handle the
		// path. Books open in the midlet's BookReader, which is created on first use.
		if (!(lowerPath = this.taskQueue[this.selectedIndex].filePath.toLowerCase()).endsWith("txt")
				&& !lowerPath.endsWith("umd")) {
			try {
				this.midlet.platformRequest(this.taskQueue[this.selectedIndex].filePath);
			} catch (Exception e) {
				WinduMIDlet.showAlert(this.taskQueue[this.selectedIndex].filePath + "打开失败!" + e.toString(), this,
						null, "确定", "", this.sessionType, 0);
			}

		} else {
			this.midlet.screenManager.popTemporary(this.sessionType);
			if (this.midlet.preferences == null) {
				this.midlet.preferences = new BookReader(this.midlet, this.midlet.screenManager.currentScreen());
			}

			this.midlet.preferences.openBook(this.taskQueue[this.selectedIndex].filePath);
		}
	}

	/**
	 * 同步当前上传状态和下载列表选中状态。
	 */
	public final void refreshState() {
		// Any mode below -1 becomes -100. After that, an existing upload task always selects panel
		// mode -1.
		if (this.selectedIndex < -1) {
			this.selectedIndex = -100;
		}

		if (this.taskQueue != null && this.taskQueue.length > 0) {
			if (this.currentTask == null) {
				// Coming back from the panel with rows present selects row 0. An existing row
				// selection is kept.
				if (this.selectedIndex == -1) {
					this.selectedIndex = 0;
				}
			} else {
				this.selectedIndex = -1;
			}
		} else if (this.currentTask == null) {
			this.selectedIndex = -100;
		} else {
			this.selectedIndex = -1;
		}

		this.refresh();
	}

	/**
	 * 执行下载页附加命令。
	 */
	public final void addCommand2(Command cmd, byte type) {
		// Commands are matched by identity against entries of UiResources.menuCommands. The
		// indexes match the numbers setCallback adds to the menu.
		if (cmd == UiResources.menuCommands[93]) {
			// Deletion goes through ConfirmListener. The alert text says only the task is deleted,
			// not the file.
			WinduMIDlet.showAlert("只是删除任务，并不会删除文件。你确定要删除吗？", new ConfirmListener(this, this),
					this, "确定", "取消", this.sessionType, 0);
		} else if (cmd == UiResources.menuCommands[66]) {
			this.openSelected();
		} else if (cmd == UiResources.menuCommands[89]) {
			if (this.selectedIndex >= 0) {
				// Command 89 restarts the selected task in mode 5. Its progress comes back as
				// event 5.
				this.taskQueue[this.selectedIndex].start(5);
				this.midlet.commandBar.listener.setState(this.midlet.screenManager.currentScreen().getType());
			}
		} else if (cmd == UiResources.menuCommands[88]) {
			if (this.selectedIndex >= 0) {
				FileTransferTask task;
				(task = this.taskQueue[this.selectedIndex]).stop();
				this.midlet.commandBar.listener.setState(this.midlet.screenManager.currentScreen().getType());
			}
		} else if (cmd == UiResources.menuCommands[0]) {
			this.midlet.screenManager.popTemporary(this.sessionType);
		} else if (cmd == UiResources.menuCommands[28]) {
			if (Storage.userName != null && Storage.userName.length() > 1 && Storage.userFields[3].length() >= 4) {
				this.midlet.screenManager.popTemporary(this.sessionType);
				this.midlet.openPage(this.categoryNames[this.categoryIndex], this.categoryUrls[this.categoryIndex],
						0);
			} else {
				(new LoginScreen(this, 1, 200, 260, cmd)).refresh();
			}
		} else if (cmd.getLabel().equals("进入")) {
			WinduMIDlet.instance.openPage("我上传的电子书",
					"http://book.shop.example/j2meTwoServlet?cmd=myuploadbooks&channel=ownerbook", 0);
		}

	}

	/**
	 * 从任务列表中移除指定任务并保存列表。
	 */
	public final void removeTask(int index) {
		int len;
		// Out-of-range indexes do nothing, including the save. A null taskQueue is not checked
		// here, so callers must only call this with a list present.
		if (index < (len = this.taskQueue.length) && index >= 0) {
			// Removing the last task stops it, empties the list and switches to mode -100.
			if (len == 1) {
				this.taskQueue[0].stop();
				this.taskQueue = null;
				this.selectedIndex = -100;
			} else {
				int j = index;
				FileTransferTask[] tasks = new FileTransferTask[len - 1];
				int n = 0;

				// Stops the removed task before dropping it, copies the others in order, and
				// resets the selection to row 0.
				for (int i = 0; i < len; ++i) {
					if (i == j) {
						this.taskQueue[i].stop();
						this.taskQueue[i] = null;
					} else {
						tasks[n] = this.taskQueue[i];
						++n;
					}
				}

				this.selectedIndex = 0;
				this.taskQueue = null;
				this.taskQueue = tasks;
			}

			Storage.save(this.midlet.fileStore);
		}
	}

	/**
	 * 更新菜单状态和监听器。
	 */
	public final void setState(byte state) {
		// Ignored unless the page being updated is the current screen type. This keeps a
		// background page from rewriting the menu.
		if (state != this.midlet.screenManager.currentScreenType) {
			return;
		}

		this.midlet.commandBar.detachListener(this);
		this.setCallback(this.midlet.commandBar.resolveState(this, this.sessionType));
		this.midlet.commandBar.updateLabels(this);
	}

	/**
	 * 将当前页面开放的命令挂到菜单树。
	 */
	public final void setCallback(OptionNode menu) {
		if (menu == null) {
			return;
		}

		// Commands depend on mode and task state. Running (2) gets 88 stop. Paused or restored (3)
		// gets 89 resume and 93 delete. Finished (4) gets 66 open and 93 delete. Every list case
		// also gets 0 to leave.
		if (this.selectedIndex == -1) {
			// 上传面板显示时不添加命令
		} else if (!this.showAddButton && this.selectedIndex != -100) {
			if (this.selectedIndex >= 0) {
				int state = this.taskQueue[this.selectedIndex].state;
				UiResources.fontTable[this.midlet.config.fontIndex].stringWidth(this.taskQueue[this.selectedIndex].content);
				menu.addChild(0, this.sessionType);
				switch (state) {
				case 1:
				default:
					break;
				case 2:
					menu.addChild(88, this.sessionType);
					break;
				case 3:
					menu.addChild(89, this.sessionType);
					menu.addChild(93, this.sessionType);
					break;
				case 4:
					menu.addChild(66, this.sessionType);
					menu.addChild(93, this.sessionType);
				}
			} else {
				menu.addChild(0, this.sessionType);
				this.midlet.commandBar.updateLabels(this);
			}
		} else {
			// The header band and the empty list offer leave (0) and open-category (28).
			menu.addChild(0, this.sessionType);
			menu.addChild(28, this.sessionType);
		}

	}

	/**
	 * 加载页面所需资源并初始化布局。
	 */
	public final void refresh() {
		DownloadPage page = this;

		try {
			if (page.titleIcon == null) {
				page.titleIcon = Image.createImage("/bypic/szlb.png");
			}

			if (page.separatorIcon == null) {
				page.separatorIcon = Image.createImage("/bypic/yy.png");
			}

			if (page.statusSheet == null) {
				page.statusSheet = Image.createImage("/bypic/sztb.png");
			}

			if (page.runningIcon == null) {
				page.runningIcon = Image.createImage("/bypic/szdt.png");
			}

			if (page.progressIcon == null) {
				page.progressIcon = Image.createImage("/bypic/szjd.png");
			}

			if (page.dividerIcon == null) {
				page.dividerIcon = Image.createImage("/bypic/fengexian.png");
			}
		} catch (Exception e) {
		}

		// Example: font height 16, status icons 20 high and progress image 6 high give textHeight
		// 20, rowHeight 40, iconTop 5, textTop 7 and barTop 28.
		int textHeight = UiResources.fontHeights[page.midlet.config.fontIndex] > page.statusSheet.getHeight()
				? UiResources.fontHeights[page.midlet.config.fontIndex]
				: page.statusSheet.getHeight();
		page.rowHeight = textHeight + page.progressIcon.getHeight() + 14;
		page.iconTop = (page.rowHeight - page.progressIcon.getHeight() - 4 - page.statusSheet.getHeight()) / 2;
		page.textTop = (page.rowHeight - page.progressIcon.getHeight() - 4
				- UiResources.fontHeights[page.midlet.config.fontIndex]) / 2;
		page.barTop = textHeight + 8;
		// The upload panel's hint image, label, spinner and cancel button are created only on the
		// first refresh in mode -1, and are reused afterwards.
		if (page.selectedIndex == -1) {
			DownloadPage self = page;
			try {
				if (self.uploadHintIcon == null) {
					self.uploadHintIcon = Image.createImage("/bypic/jfgx.png");
				}
			} catch (Exception e) {
			}

			if (self.uploadLabel == null) {
				self.uploadLabel = new ScrollText("上传", 10066329, 3687517, 16777215,
						UiResources.fontTable[self.midlet.config.fontIndex], 200, 20);
			}

			if (self.spinner == null) {
				self.spinner = new Spacer2(18, 18);
			}

			if (self.cancelButton == null) {
				self.cancelButton = new OptionItem("取消", 16777215,
						UiResources.fontTable[self.midlet.config.fontIndex], 52);
				self.cancelButton.listener = self;
				self.cancelButton.setScrollable(true);
			}
		}

		// If the page is not the current screen it is pushed. Otherwise the command bar is reset
		// and retargeted to this page, the menu is rebuilt, and the screen manager is shown again.
		if (this.midlet.screenManager.currentScreenType != this.sessionType) {
			this.midlet.screenManager.pushTemporary(this);
		} else {
			this.midlet.commandBar.showMessageWithType("", this.sessionType);
			this.midlet.commandBar.showMessageAt(103, "", 2);
			this.midlet.commandBar.listener = this;
			this.setState(this.sessionType);
			this.midlet.showDisplayable(WinduMIDlet.instance.screenManager);
		}

	}

	/**
	 * 绘制下载页。
	 */
	public final void paint(TranslatedGraphics graphics) {
		// Full paints clear the background. The interval-based paint leaves the flag as it was.
		this.clearBackground = true;
		this.paintPage(graphics);
		this.midlet.commandBar.drawTitleBar(graphics);
	}

	/**
	 * 初始化分类数据、颜色和初始状态。
	 */
	private void initData() {
		this.categoryCount = 2;
		this.categoryIndex = 0;
		// Starts the header fade at its first frame, on the first category.
		this.animFrame = 1;
		this.categoryNames = new String[this.categoryCount];
		this.categoryUrls = new String[this.categoryCount];
		this.categoryNames[0] = "软件大全";
		this.categoryUrls[0] = "http://down.shop.example/CrazyDownServlet?cmd=stuff&type=myplattype&tpid=2";
		this.categoryNames[1] = "缤纷主题";
		this.categoryUrls[1] = "http://down.shop.example/CrazyDownServlet?cmd=stuff&type=myplattype&tpid=8";
		this.gradientColors = new int[6];

		try {
			ColorBlender blender = new ColorBlender();
			for (int i = 0; i < 6; ++i) {
				// The weight argument i<<1 runs 0, 2, 4, 6, 8, 10 against 10, which gives the six
				// steps used by the header fade.
				this.gradientColors[i] = blender.blendPixel(4671303, 13092807, 10, i << 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 处理上传面板中取消按钮的操作。
	 */
	public final void onComponentAction(Widget widget) {
		OptionItem button;
		// Acts only in panel mode, for the cancel button, and only when its state is 3.
		if (this.selectedIndex == -1 && widget.equals(this.cancelButton)
				&& (button = this.cancelButton).state == 3) {
			if (this.currentTask != null) {
				// Stops and clears the upload before the page is popped. The cancellation dialog
				// then opens over whichever screen becomes current.
				this.currentTask.stop();
				this.currentTask = null;
			}

			this.browserHost = null;
			this.midlet.screenManager.popTemporary(this.sessionType);
			(new OptionDialog(this.midlet.screenManager.currentScreen(), "提示", "上传被取消。", "确定", null, 200,
					200)).refresh();
		}

	}

	public final void reset() {
	}

	public final String[] getOptions() {
		return null;
	}

	public final String getTitle() {
		return "下载列表";
	}

	public final byte getType() {
		return this.sessionType;
	}

	public final String getText(boolean flag, String text) {
		return null;
	}

	public final boolean isFinished() {
		return false;
	}

	public final boolean onKey(int keyCode) {
		return false;
	}

	public final void dismiss() {
	}

	/**
	 * 间隔较短时隔帧重绘，强制时立即重绘。
	 */
	public final void paint(TranslatedGraphics graphics, int interval, boolean force) {
		// Intervals under 80 repaint on every other call unless force is set. frameSkip cycles 0,
		// 1, 2 and resets to 0, painting at 0. Slower intervals repaint on every call.
		if (interval < 80) {
			if (this.frameSkip == 2) {
				this.frameSkip = 0;
			}

			if (this.frameSkip == 0 || force) {
				this.paintPage(graphics);
			}

			++this.frameSkip;
		} else {
			this.paintPage(graphics);
		}
	}

	public final boolean setVisible(boolean visible) {
		return false;
	}

	public final void setPosition(int x, int y) {
	}

	public final void update() {
	}

	public final void release() {
		// Releasing the page only pops it from the screen manager. Tasks and the list are left
		// untouched.
		this.midlet.screenManager.popTemporary(this.sessionType);
	}
}
