/*
 * Shows a parsed page as a list of rows, lets the user move a highlight between link rows, and
 * scrolls with a momentum model kept in the shared app.pageCursor. Requests go through openUrl or
 * startLoad into a PageLoader on TaskQueue. onLoadResult hands text to PageParser.parsePage or
 * image bytes to onDataLoaded, and a parsed page comes back through setPageData, which stages it
 * in loadedPageData. loadPending swaps the staged page in, recomputes the layout and starts image
 * downloads. paint picks a drawState that paintOverlay uses to redraw the page or just the
 * highlight, then it draws the scrollbar and advances the momentum. Back history (titles and
 * labels) and cached page objects (pages) live in the BookListScreen held in history.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Row layout used throughout: rows[i][0] is the row type, [1] its y in page coordinates, [2] its
 * colour and [3] its font index. The last row is an end marker, so loops stop at rows.length - 1
 * and a row's height is rows[i + 1][1] - rows[i][1]. Types 3, 6, 7, 8, 9 and 31 can be highlighted
 * and type 2 is an image. values[values.length / 2 + i] optionally holds an int[] of offsets into
 * tipImage for row i.
 */
public final class ReaderScreen implements Channel, Screen {
	public String title;
	/**
	 * Horizontal marquee offset, in pixels, for a highlighted row whose text is wider than its
	 * box; paintSelection resets it to 0 once the text has scrolled far enough.
	 */
	private int scrollOffset;
	/**
	 * URL this screen was opened with, minus any "&byid" suffix; menu command 5 returns here.
	 */
	private String startUrl;
	protected String previousUrl;
	protected String currentUrl;
	protected String homeUrl;
	protected String searchText;
	public boolean loading;
	private BookItem pageData;
	private BookListScreen history;
	/**
	 * Cursor for sequential image downloading: the index of the image row being fetched, not the
	 * highlighted row (that is pageData.selectedIndex).
	 */
	private int selectedIndex;
	/**
	 * Largest scrollY, (pageCount - 1) * viewport height; used as the divisor that maps scrollY
	 * onto the scrollbar.
	 */
	private int scrollRange;
	/**
	 * Height of the scrollbar thumb in pixels.
	 */
	private int rowHeight;
	/**
	 * After computeLayout, the distance the thumb can travel (track length minus thumb height).
	 */
	private int extraSpace;
	private int pageCount;
	/**
	 * Current y of the scrollbar thumb.
	 */
	private int scrollY;

	boolean firstLoad;
	private WinduMIDlet app;
	/**
	 * Link target kept while a form collects input; navigate appends the decoded input to it
	 * before loading.
	 */
	private String pendingUrl;
	/**
	 * Key code from the last onKeyDown; onKeyUp ignores a release of any other key. Inside onKeyUp
	 * it is overwritten with the game action, and set to FIRE to skip the scroll step.
	 */
	private int lastKey;
	/**
	 * Label stored with the next history entry; recordHistory shortens it.
	 */
	private String backLabel;
	/**
	 * URL waiting to be added to history; paint records it once no key action is running.
	 */
	private String pendingLoad;
	/**
	 * When true, the next recordHistory drops entries instead of pushing one. Back-style
	 * navigation sets it.
	 */
	private boolean showingNotice;

	/**
	 * True while page images are fetched one after another through selectedIndex.
	 */
	private boolean pendingDownload;
	/**
	 * True while the single image chosen by key "1" is being fetched; its row is imageIndex.
	 */
	private boolean downloadingImage;
	private int imageIndex;
	/**
	 * Set when a form-type link starts a load, so loadPending skips recording that page in
	 * history.
	 */
	private boolean fromLink;
	/**
	 * 0 redraws the whole page, 1 redraws the highlight plus an in-progress image tip, 2 redraws
	 * only the highlight, 3 draws nothing new. Other values reset to 0.
	 */
	private int drawState;
	/**
	 * Number of upcoming paint calls that are forced into full redraws after a new page is swapped
	 * in.
	 */
	private int transitionCount;

	private FrameCache imageCache;
	/**
	 * Set by setPageData when loadedPageData waits to be swapped in. Paint and key handlers retry
	 * loadPending while it is set.
	 */
	private boolean pendingPageLoad;
	/**
	 * Guards loadPending and paintOverlay against re-entry, because loadPending can be reached
	 * from paint and from key handlers.
	 */
	private boolean painting;
	/**
	 * Type of the screen to go back to in goBack.
	 */
	private byte homeCommandId;
	/**
	 * Paint calls left before the marquee starts moving again.
	 */
	private int idleCounter;
	/**
	 * keyBusy and actionBusy mark key handling in progress; loadPending waits while either is set
	 * so the page is not replaced mid-action.
	 */
	private boolean keyBusy;
	private boolean actionBusy;
	/**
	 * Page staged by setPageData or found in the cache; restoreState writes into it.
	 */
	private BookItem loadedPageData;
	byte appId;
	/**
	 * Text from an input form held via getText. While it is non-empty, loadFromHistory always
	 * falls back to the network.
	 */
	private String pendingInput;
	private PageLoader activeRequest;

	/**
	 * Starts in the loading state and takes the type of the screen currently shown as the screen
	 * goBack returns to.
	 */
	public ReaderScreen(WinduMIDlet midlet, String pageTitle) {
		this.title = "";
		this.scrollOffset = 0;
		this.startUrl = null;
		this.previousUrl = null;
		this.currentUrl = "";
		this.homeUrl = "";
		this.searchText = "";
		this.loading = true;
		this.selectedIndex = 0;
		this.scrollRange = 0;
		this.rowHeight = 1;
		this.extraSpace = 0;
		this.pageCount = 1;
		this.firstLoad = true;
		this.pendingUrl = "";
		this.pendingLoad = null;
		this.showingNotice = false;
		this.downloadingImage = false;
		this.imageLoaded = false;
		this.imageIndex = 0;
		this.fromLink = false;
		this.drawState = 0;
		this.transitionCount = 0;
		this.pendingPageLoad = false;
		this.painting = false;
		this.homeCommandId = -1;
		this.idleCounter = 5;
		this.keyBusy = false;
		this.actionBusy = false;
		this.appId = -1;
		this.pendingInput = "";

		this.setApp(midlet);
		this.backLabel = pageTitle;
		this.homeCommandId = midlet.screenManager.currentScreen().getType();
	}

	/**
	 * Duplicate view used by menu command 37. It gets the source's URL and the same BookItem
	 * object through setPageData, which resets that object's scrollY and highlight. The caller
	 * therefore saves and restores both around it.
	 */
	private ReaderScreen(ReaderScreen source) {
		this.title = "";
		this.scrollOffset = 0;
		this.startUrl = null;
		this.previousUrl = null;
		this.currentUrl = "";
		this.homeUrl = "";
		this.searchText = "";
		this.loading = true;
		this.selectedIndex = 0;
		this.scrollRange = 0;
		this.rowHeight = 1;
		this.extraSpace = 0;
		this.pageCount = 1;
		this.firstLoad = true;
		this.pendingUrl = "";
		this.pendingLoad = null;
		this.showingNotice = false;
		this.downloadingImage = false;
		this.imageLoaded = false;
		this.imageIndex = 0;
		this.fromLink = false;
		this.drawState = 0;
		this.transitionCount = 0;
		this.pendingPageLoad = false;
		this.painting = false;
		this.homeCommandId = -1;
		this.idleCounter = 5;
		this.keyBusy = false;
		this.actionBusy = false;
		this.appId = -1;
		this.pendingInput = "";

		this.setApp(source.app);
		this.setUrl(source.currentUrl);
		this.setPageData(source.pageData);
		this.backLabel = source.getTitle();
		this.pendingDownload = false;
		this.homeCommandId = source.appId;
	}

	/**
	 * Also publishes the screen width to PageParser and creates the shared cursor panel on first
	 * use. Later screens bump its refCount only when it is already positive.
	 */
	private void setApp(WinduMIDlet app) {
		this.app = app;
		this.appId = this.app.screenManager.currentType();
		this.history = new BookListScreen(app);
		this.pageData = new BookItem();
		PageParser.viewWidth = this.app.screenWidth;
		if (this.app.pageCursor == null) {
			this.app.pageCursor = new TipPanel();
		} else {
			TipPanel tipPanel;
			if ((tipPanel = this.app.pageCursor).refCount > 0) {
				tipPanel.refCount++;
			}
		}
		this.imageCache = new FrameCache();
	}

	/**
	 * Called per frame; b forces a full redraw. While transitionCount is positive, or drawState is
	 * 0, the whole page is redrawn. Otherwise the marquee advances and the drawState for
	 * paintOverlay is picked from whether a request is still running.
	 */
	public final void paint(TranslatedGraphics g, int i, boolean b) {
		if (b) {
			this.drawState = 0;
		}
		if (this.transitionCount > 0) {
			--this.transitionCount;
			this.drawState = 0;
			this.paintOverlay(g);
			return;
		}
		if (this.drawState == 0) {
			this.paintOverlay(g);
			return;
		}
		// marquee offset for a selected link that is wider than its row
		if (this.scrollOffset == 0) {
			--this.idleCounter;
			if (this.idleCounter <= 0) {
				this.scrollOffset = this.app.config.blockSize;
				this.idleCounter = 10;
			}
		} else {
			this.scrollOffset = this.scrollOffset + this.app.config.blockSize / 4 & 0xffff;
		}
		// A recorded URL is deferred while a key action runs, so history is not changed under that
		// action.
		if (!this.actionBusy && this.pendingLoad != null) {
			this.recordHistory(this.pendingLoad);
			this.pendingLoad = null;
		}
		if (PageParser.ready) {
			this.drawState = 0;
			this.paintOverlay(g);
			return;
		}
		if (this.activeRequest != null && this.activeRequest.isRunning()) {
			this.drawState = 1;
		} else {
			this.drawState = 2;
		}
		this.paintOverlay(g);
	}

	/**
	 * Keys equal to app.frameWidth or app.frameHeight trigger the command bar's first or second
	 * action; other keys only set lastKey for onKeyUp. A staged page is swapped in first if one is
	 * waiting. Always returns true.
	 */
	public final synchronized boolean onKeyDown(int n) {
		if (!this.keyBusy) {
			if (this.pendingPageLoad) {
				this.loadPending();
			} else {
				this.keyBusy = true;
				try {
					this.lastKey = n;
					if (n == this.app.frameWidth) {
						this.app.commandBar.activateFirst();
					} else if (n == this.app.frameHeight) {
						this.app.commandBar.activateSecond();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				this.keyBusy = false;
			}
		}
		return true;
	}

	/**
	 * Does the real key work on release. It returns false when the release does not match the last
	 * press, while the parser is busy, and for the two command-bar keys. The branches below
	 * compute newScrollY and possibly a new highlight, then apply the scroll either as momentum or
	 * directly.
	 */
	public final synchronized boolean onKeyUp(int keyCode) {
		if (!this.actionBusy) {
			if (this.pendingPageLoad) {
				this.loadPending();
			} else if (keyCode != this.lastKey) {
				return false;
			} else if (PageParser.ready) {
				return false;
			} else if (keyCode == this.app.frameWidth
					|| keyCode == this.app.frameHeight) {
				return false;
			} else {
				this.actionBusy = true;
				handleKey: {
					try {
						this.scrollOffset = 0;

						this.idleCounter = 10;
						try {
							// From here on lastKey holds the game action, not the raw key code. If
							// mapping fails, only a repaint happens.
							this.lastKey = ((Canvas) this.app.screenManager).getGameAction(keyCode);
						} catch (Exception e) {
							this.repaint();
							break handleKey;
						}
						boolean itemFound = false;
						// itemHeight is one line: font height plus the configured gap.
						int itemHeight = UiResources.fontHeights[this.app.config.fontIndex]
								+ this.app.config.itemGap;
						int newScrollY = this.pageData.scrollY;
						switch (this.lastKey) {
						case Canvas.UP:
							// No highlight: move up one line and search backwards, from the last
							// real row, for a link row that lies fully inside the new view.
							// app.scrollOffset is the viewport height.
							if (this.pageData.selectedIndex < 0) {
								newScrollY -= itemHeight;
								for (int i = this.pageData.rows.length - 2; i >= 0
										&& this.pageData.rows[i][1] > newScrollY; i--) {
									if (this.pageData.rows[i][1] < newScrollY
											+ this.app.scrollOffset
											- UiResources.fontHeights[this.pageData.rows[i][3]]) {
										switch (this.pageData.rows[i][0]) {
										case 3:
										case 6:
										case 7:
										case 8:
										case 9:
										case 31:
											this.pageData.selectedIndex = i;
											itemFound = true;
											break;
										}
									}
									if (itemFound)
										break;
								}
							} else if (this.pageData.selectedIndex > 0) {
								int i;
								for (i = this.pageData.selectedIndex - 1; i >= 0
										&& this.pageData.rows[i][1] > newScrollY
												- UiResources.fontHeights[this.pageData.rows[i][3]]
												- 5; --i) {
									switch (this.pageData.rows[i][0]) {
									case 3:
									case 6:
									case 7:
									case 8:
									case 9:
									case 31:
										itemFound = true;
										break;
									}
									if (itemFound)
										break;
								}
								if (itemFound) {
									this.pageData.selectedIndex = i;
									// A found row above the view pulls the view up to it minus the
									// item gap. A row already on screen scrolls one line only
									// while the cursor has spacing.
									if (this.pageData.rows[this.pageData.selectedIndex][1] < newScrollY) {
										newScrollY = this.pageData.rows[this.pageData.selectedIndex][1]
												- this.app.config.itemGap;
									} else {
										if (this.app.pageCursor.spacingY > 0)
											newScrollY -= itemHeight;
									}
								} else {
									// No link above: scroll one line and drop the highlight once
									// its row falls below the visible area.
									newScrollY -= itemHeight;
									if (this.pageData.rows[this.pageData.selectedIndex][1] > newScrollY
											+ this.app.scrollOffset
											- UiResources.fontHeights[this.pageData.rows[this.pageData.selectedIndex][3]]) {
										this.pageData.selectedIndex = -1;
									}
								}
							}
							break;
						// LEFT and RIGHT page by one viewport minus a line; with viewport 300 and
						// itemHeight 20 that is 280 pixels.
						case Canvas.RIGHT:
							newScrollY += this.app.scrollOffset - itemHeight;
							break;
						case Canvas.LEFT:
							newScrollY -= this.app.scrollOffset - itemHeight;
							break;
						case Canvas.DOWN:
							// Mirror of UP: search forwards for a link row fully inside the view
							// moved down one line. It stops at the first row that is past the
							// bottom.
							if (this.pageData.selectedIndex < 0) {
								newScrollY += itemHeight;
								for (int i = 0; i < this.pageData.rows.length - 1; i++) {
									if (this.pageData.rows[i][1] > newScrollY) {
										if (this.pageData.rows[i][1] < newScrollY
												+ this.app.scrollOffset
												- UiResources.fontHeights[this.pageData.rows[i][3]]) {
											switch (this.pageData.rows[i][0]) {
											case 3:
											case 6:
											case 7:
											case 8:
											case 9:
											case 31:
												this.pageData.selectedIndex = i;
												itemFound = true;
												break;
											}
										} else {
											break;
										}
									}
									if (itemFound)
										break;
								}
							} else if (this.pageData.selectedIndex >= 0) {
								int i;
								// Look ahead for a link row that starts above the view bottom plus
								// one line.
								for (i = this.pageData.selectedIndex + 1; i < this.pageData.rows.length - 1
										&& this.pageData.rows[i][1] < newScrollY
												+ UiResources.fontHeights[this.pageData.rows[i][3]]
												+ this.app.config.itemGap
												+ this.app.scrollOffset; ++i) {
									switch (this.pageData.rows[i][0]) {
									case 3:
									case 6:
									case 7:
									case 8:
									case 9:
									case 31:
										itemFound = true;
										break;
									}
									if (itemFound)
										break;
								}
								if (itemFound) {
									this.pageData.selectedIndex = i;
									// If the found row ends past the bottom, the view is scrolled
									// so its bottom edge plus the gap lines up with the viewport
									// bottom.
									if (this.pageData.rows[this.pageData.selectedIndex][1] > newScrollY
											+ this.app.scrollOffset
											- UiResources.fontHeights[this.pageData.rows[this.pageData.selectedIndex][3]]) {
										newScrollY = this.pageData.rows[this.pageData.selectedIndex][1]
												+ UiResources.fontHeights[this.pageData.rows[this.pageData.selectedIndex][3]]
												+ this.app.config.itemGap
												- this.app.scrollOffset;
									} else {
										if (this.app.pageCursor.spacingY > 0)
											newScrollY += itemHeight;
									}
								} else {
									// No link below: advance by the highlighted row's line height,
									// limited to 5 pixels past the last page start, and drop the
									// highlight once it scrolls above the top.
									newScrollY += UiResources.fontHeights[this.pageData.rows[this.pageData.selectedIndex][3]]
											+ this.app.config.itemGap;
									if (newScrollY > (this.pageCount - 1)
											* this.app.scrollOffset) {
										newScrollY = (this.pageCount - 1)
												* this.app.scrollOffset + 5;
									}
									if (this.pageData.rows[this.pageData.selectedIndex][1] < newScrollY) {
										this.pageData.selectedIndex = -1;
									}
								}
							}
							break;
						case Canvas.FIRE: {
							// FIRE sends menu command 2, which opens the highlighted link through
							// addCommand2.
							this.app.commandBar.listener.addCommand2(
									UiResources.menuCommands[2], this.appId);
							break;
						}
						default: {
							if (!this.loading) {
								// Digit keys arrive as their MIDP key codes (49 is "1"), and only
								// while no load is running.
								if (keyCode == 49) {
									// "1" loads the first visible image that is missing or failed
									if (!this.pendingDownload && !this.downloadingImage) {
										// Release loaded images first
										if (this.imageLoaded) {
											this.imageLoaded = false;
											this.releasePages(this.pageData.links.length);
										}
										this.downloadingImage = true;
										System.gc();
										this.imageCache.setZoom(-1000);
										int i;
										for (i = 0; i < this.pageData.rows.length - 1; i++) {
											if (this.pageData.rows[i][0] == 2
													&& this.pageData.rows[i][1] >= this.pageData.scrollY
													&& this.pageData.rows[i][1] < this.pageData.scrollY
															+ this.app.scrollOffset
													&& (this.pageData.values[i] == null || ((AnimatedImage) this.pageData.values[i])
															.getWidth() <= 13)) {
												this.imageIndex = i;
												this.pageData.values[i] = null;
												this.pageData.values[i] = null;
												this.startLoad(this.pageData.links[i], 2);
												break;
											}
										}
										// The loop reached the end without a match, so nothing is
										// being fetched.
										if (i >= this.pageData.rows.length - 1) {
											this.downloadingImage = false;
										}
									}
								} else if (keyCode == 51) {
									this.app.commandBar.listener.addCommand2(
											UiResources.menuCommands[15],
											this.appId);
								} else if (keyCode == 55) {
									this.app.showMainMenu();
								} else if (keyCode == 57) {
									// Key "9" reloads the current URL from the network.
									try {
										this.loading = true;
										this.openUrl(this.currentUrl, 0, true);
										this.app.commandBar.listener.setState(this.appId);
									} catch (Exception ex2) {
									}
								} else if (keyCode == 48) {
									// Key "0" leaves through the label and skips the scroll step;
									// the command handler repaints on its own.
									this.addCommand2(
											UiResources.menuCommands[40],
											this.appId);
									break handleKey;
								}
								// Marks the key as handled so the scroll step below is skipped.
								this.lastKey = Canvas.FIRE;
							}
							break;
						}
						}
						if (this.lastKey != Canvas.FIRE) {
							// Momentum mode turns the jump into a glide. The distance is rounded
							// up to a multiple of 16 with spacingY = -distance/8 and momentum =
							// distance/2. For delta 37: distance 48, momentum 24, spacingY -6.
							// paintOverlay then moves by 21, 15, 9 and 3 as momentum drops to 0,
							// which totals 48.
							if (this.firstLoad
									|| this.app.pageCursor.momentum != 0) {
								// Animated scroll with momentum
								int delta = newScrollY - this.pageData.scrollY;
								if (delta != 0) {
									int distance;
									if (delta > 0) {
										// A change of direction restarts the glide from zero
										// momentum.
										if (this.app.pageCursor.decay <= 0) {
											this.app.pageCursor.decay = 1;
											this.app.pageCursor.momentum = 0;
										}
										distance = (delta + 15 >> 4 << 4);
									} else {
										if (this.app.pageCursor.decay >= 0) {
											this.app.pageCursor.decay = -1;
											this.app.pageCursor.momentum = 0;
										}
										distance = (-delta + 15 >> 4 << 4);
									}
									this.app.pageCursor.spacingY = -(distance >> 3);
									this.app.pageCursor.momentum = distance >> 1;
								}
							} else {
								// Instant scroll
								this.pageData.scrollY = newScrollY;
								if (this.pageData.scrollY < 0) {
									this.pageData.scrollY = 0;
								} else if (this.pageData.scrollY > (this.pageCount - 1)
										* this.app.scrollOffset) {
									this.pageData.scrollY = (this.pageCount - 1)
											* this.app.scrollOffset;
								}
								this.adjustScroll();
								this.updateScrollOffset();
								this.drawState = 0;
							}
							this.repaint();
						}
					} catch (Exception ex3) {
						ex3.printStackTrace();
					}
				}
				this.actionBusy = false;
			}
		}
		return true;
	}

	/**
	 * Continuous scroll for a held key: it seeds momentum if the cursor is still and sets the
	 * direction in decay. A small spacingY makes the speed grow each frame. Returns false while
	 * loading or parsing, and for keys it does not handle.
	 */
	public final boolean onKey(int keyCode) {
		if (this.loading | PageParser.ready) {
			return false;
		}
		try {
			keyCode = ((Canvas) this.app.screenManager).getGameAction(keyCode);
		} catch (Exception ex) {
		}
		switch (keyCode) {
		case Canvas.UP:
			if (this.app.pageCursor.momentum == 0) {
				this.app.pageCursor.momentum = this.app.config.itemGap;
			}
			this.app.pageCursor.decay = -1;
			this.app.pageCursor.spacingY = 2;
			break;
		case Canvas.LEFT:
			if (this.app.pageCursor.momentum == 0) {
				this.app.pageCursor.momentum = this.app.scrollOffset / 2;
			}
			this.app.pageCursor.decay = -1;
			this.app.pageCursor.spacingY = this.app.pageCursor.momentum / 3;
			break;
		case Canvas.RIGHT:
			if (this.app.pageCursor.momentum == 0) {
				this.app.pageCursor.momentum = this.app.scrollOffset / 2;
			}
			this.app.pageCursor.decay = 1;
			this.app.pageCursor.spacingY = this.app.pageCursor.momentum / 3;
			break;
		case Canvas.DOWN:
			if (this.app.pageCursor.momentum == 0) {
				this.app.pageCursor.momentum = this.app.config.itemGap;
			}
			this.app.pageCursor.decay = 1;
			this.app.pageCursor.spacingY = 2;
			break;
		case Canvas.FIRE:
			this.app.commandBar.activateSecond();
			return true;
		default:
			// Sentinel value that marks an unhandled key for the check below.
			keyCode = 252645135;
			break;
		}
		if (keyCode != 252645135) {
			// After a scroll starts, a highlight that is no longer inside the view is dropped.
			if (this.pageData.selectedIndex >= 0
					&& (this.pageData.rows[this.pageData.selectedIndex][1] < this.pageData.scrollY || this.pageData.rows[this.pageData.selectedIndex][1] > this.pageData.scrollY
							+ this.app.scrollOffset)) {
				this.pageData.selectedIndex = -1;
			}
			this.repaint();
			return true;
		}
		return false;
	}

	/**
	 * Keeps the highlight visible. A highlighted row below the view is replaced by the lowest link
	 * in view, and one above it by the topmost. Without a highlight, the scroll direction in decay
	 * picks which edge to search from.
	 */
	private void adjustScroll() {
		if (this.pageData.selectedIndex > 0) {
			if (this.pageData.rows[this.pageData.selectedIndex][1] > this.pageData.scrollY
					+ this.app.scrollOffset) {
				this.scrollTo(false);
				return;
			}
			if (this.pageData.rows[this.pageData.selectedIndex][1] < this.pageData.scrollY) {
				this.scrollTo(true);
				return;
			}
		} else {
			if (this.app.pageCursor.decay > 0) {
				this.scrollTo(true);
				return;
			}
			if (this.app.pageCursor.decay < 0) {
				this.scrollTo(false);
			}
		}
	}

	/**
	 * true picks the first link row that starts at or below the view top and fits above the
	 * bottom, scanning downwards. false scans upwards from the last real row and skips rows that
	 * overflow the bottom. The highlight stays -1 when nothing qualifies.
	 */
	private void scrollTo(final boolean b) {
		int n;
		if (b) {
			this.pageData.selectedIndex = -1;
			for (n = 0; n < this.pageData.rows.length - 1; ++n) {
				if (this.pageData.rows[n][1] >= this.pageData.scrollY) {
					if (this.pageData.rows[n][1] >= this.pageData.scrollY
							+ this.app.scrollOffset
							- UiResources.fontHeights[this.pageData.rows[n][3]]) {
						break;
					}
					switch (this.pageData.rows[n][0]) {
					case 3:
					case 6:
					case 7:
					case 8:
					case 9:
					case 31:
						this.pageData.selectedIndex = n;
						// Setting n to rows.length leaves the for loop after this match.
						n = this.pageData.rows.length;
						break;
					}
				}
			}
		} else {
			this.pageData.selectedIndex = -1;
			n = this.pageData.rows.length - 2;
			while (n > 0 && this.pageData.rows[n][1] >= this.pageData.scrollY) {
				if (this.pageData.rows[n][1] > this.pageData.scrollY
						+ this.app.scrollOffset
						- UiResources.fontHeights[this.pageData.rows[n][3]]) {
					--n;
				} else {
					switch (this.pageData.rows[n][0]) {
					case 3:
					case 6:
					case 7:
					case 8:
					case 9:
					case 31:
						this.pageData.selectedIndex = n;
						n = -1;
						break;
					default:
						--n;
						break;
					}
				}
			}
		}
	}

	/**
	 * Maps scrollY onto the track: offsetBase + scrollY * travel / scrollRange. With offsetBase 2,
	 * travel 222 and range 900, scrollY 900 puts the thumb at 224. On a single page the thumb
	 * stays at offsetBase.
	 */
	private void updateScrollOffset() {
		if (this.app.pageCursor == null) {
			return;
		}
		if (this.scrollRange == 0) {
			this.scrollY = this.app.pageCursor.offsetBase;
		} else {
			this.scrollY = this.app.pageCursor.offsetBase + this.pageData.scrollY
					* this.extraSpace / this.scrollRange;
		}
	}

	private boolean imageLoaded;

	/**
	 * Receives image bytes, either for the row chosen with key "1" (imageIndex) or for sequential
	 * fetching (selectedIndex). Results are dropped while a page is loading or when no fetch is
	 * active. A missing or undecodable image is replaced by the marker placeholder frame. A
	 * decoded one moves the rows below it to fit its height.
	 */
	public final void onDataLoaded(byte[] data, int type, String contentType) {
		if (this.loading) {
			return;
		}
		if (!this.pendingDownload && !this.downloadingImage) {
			return;
		}
		// Type 3000 marks that images are loaded; the next "1" press releases them before
		// fetching.
		if (type == 3000) {
			this.imageLoaded = true;
		}
		AnimatedImage frame = null;
		if (this.downloadingImage) {
			if (data != null && data.length > 0) {
				frame = FrameCache.loadFrame(data, contentType);
			}
			if (frame == null) {
				this.pageData.values[this.imageIndex] = this.imageCache
						.frameFor(this.app.pageCursor.markerImage);
			} else {
				this.pageData.values[this.imageIndex] = frame;
				this.shiftItems(this.imageIndex, frame.getHeight());
			}
			this.history.trimCache();
			System.gc();
			this.downloadingImage = false;
			this.pendingDownload = false;
			this.repaint();
			return;
		}
		if (data != null && data.length > 0) {
			frame = FrameCache.loadFrame(data, contentType);
		}
		if (frame == null) {
			this.pageData.values[this.selectedIndex] = this.imageCache
					.frameFor(this.app.pageCursor.markerImage);
		} else {
			this.pageData.values[this.selectedIndex] = frame;
			this.shiftItems(this.selectedIndex, frame.getHeight());
		}
		this.history.trimCache();
		System.gc();
		// Advance to next image
		++this.selectedIndex;
		this.repaint();
		// Start loading the next missing image, if any
		while (this.selectedIndex < this.pageData.rows.length
				&& !this.loading) {
			if (this.pageData.rows[this.selectedIndex][0] == 2
					&& this.pageData.values[this.selectedIndex] == null) {
				this.startLoad(this.pageData.links[this.selectedIndex], 2);
				break;
			}
			++this.selectedIndex;
			if (this.selectedIndex >= this.pageData.rows.length) {
				this.pendingDownload = false;
			}
		}
		this.autoLoadHome();
	}

	/**
	 * A row's slot is the gap to the next row, and an image needs its height plus 2. Every later
	 * row, including the end marker, is moved by the difference. Rows at 100 and 122 with a
	 * 50-pixel image give a shift of 30, so the next row moves to 152.
	 */
	private void shiftItems(final int n, final int n2) {
		if (n2 != this.pageData.rows[n + 1][1] - this.pageData.rows[n][1] - 2) {
			final int n3 = n2 - (this.pageData.rows[n + 1][1] - this.pageData.rows[n][1]) + 2;
			for (int i = n + 1; i < this.pageData.rows.length; ++i) {
				this.pageData.rows[i][1] += n3;
			}
		}
	}

	/**
	 * Shows the error text for code n plus the detail s. With no page loaded yet the alert sits
	 * over the screen manager; otherwise it returns to this screen. Menu command 7 is then applied
	 * to leave the loading state and restore the previous URL.
	 */
	protected final void showMessage(final int n, final String s) {
		final String string = this.app.getErrorText(n) + s;
		if (this.pageData.values == null) {
			this.app.switchScreen(this.appId);
			WinduMIDlet.showAlert(string,
					this.app.screenManager, null, "\u56de\u4e3b\u9009\u5355", "",
					this.appId, 1);
		} else {
			WinduMIDlet.showAlert(string,
					this.app.screenManager.findScreen(this.app.currentScreenId),
					this, "\u56de\u4e3b\u9009\u5355", "\u8fd4\u56de", this.appId,
					1);
		}
		this.showingNotice = false;
		this.addCommand2(UiResources.menuCommands[7], this.appId);
	}

	/**
	 * Called with form input. Empty input reloads when pendingInput is set, or else restores the
	 * previous URL. Other input is decoded, appended to pendingUrl and opened, from the cache if
	 * possible. Exceptions are swallowed.
	 */
	public final void navigate(final String str) {
		if (str.length() == 0) {
			if (this.pendingInput.length() > 0) {
				this.loading = true;
				this.openUrl(this.currentUrl, 0, true);
				this.repaint();
			} else {
				this.currentUrl = this.previousUrl;
				this.repaint();
			}
		} else {
			try {
				this.pendingUrl += Storage.decodeString(str);
				this.loading = true;
				this.currentUrl = this.pendingUrl;
				if (!this.loadFromHistory(false)) {
					this.openUrl(this.pendingUrl, 0, true);
				}
				this.repaint();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Opens a URL as a back-style navigation (showingNotice), using the page cache first.
	 */
	public final void loadUrl(final String s) {
		this.previousUrl = this.currentUrl;
		this.currentUrl = s;
		this.loading = true;
		this.showingNotice = true;
		if (!this.loadFromHistory(true)) {
			this.openUrl(this.currentUrl, 0, true);
		}
		this.app.commandBar.listener.setState(this.appId);
	}

	/**
	 * Handles every menu command by object identity against UiResources.menuCommands. Any action
	 * stops the marquee and clears the parser busy state first. Most branches end in a repaint;
	 * several return early.
	 */
	public final void addCommand2(final Command command, final byte b) {
		this.scrollOffset = 0;

		this.idleCounter = 10;
		this.app.setParsingState(false, this.appId);
		// Back: titles[0] is the current page, so titles[1] is the previous one. An empty history
		// leaves the screen.
		if (command == UiResources.menuCommands[0]) {
			this.showingNotice = true;
			this.previousUrl = this.currentUrl;
			this.currentUrl = this.history.titles[1];
			if (this.currentUrl == null) {
				this.goBack();
			} else {
				this.loading = true;
				if (!this.loadFromHistory(true)) {
					this.openUrl(this.currentUrl, 0, true);
				}
				this.app.commandBar.listener.setState(this.appId);
			}
		} else if (command == UiResources.menuCommands[5]) {
			// Command 5 cancels any request and returns to the start page, labelled with a fixed
			// string.
			this.releaseBook();
			this.loading = true;
			this.previousUrl = this.currentUrl;
			this.currentUrl = this.startUrl;
			this.backLabel = "\u8d77\u59cb\u9875";
			if (!this.loadFromHistory(true)) {
				this.openUrl(this.currentUrl, 0, true);
			}
			this.app.commandBar.listener.setState(this.appId);
		} else if (command == UiResources.menuCommands[6]) {
			this.setPageData(this.loadedPageData);
		} else if (command == UiResources.menuCommands[7]) {
			this.showingNotice = false;
			this.releaseBook();
			this.app.commandBar.showMessageWithType("", this.appId);
			this.currentUrl = this.previousUrl;
			this.loading = false;
			this.app.commandBar.listener.setState(this.appId);
			this.pendingDownload = false;
			this.downloadingImage = false;
			this.selectedIndex = 0;
		} else if (command == UiResources.menuCommands[8]) {
			this.goBack();
		} else {
			// Command 2 opens the highlighted row. takeSelectedLink returns null when it started a
			// load itself, and a string shorter than 2 when it handled the row locally; both
			// restore currentUrl. Command 2 does nothing while loading.
			if (command == UiResources.menuCommands[2]) {
				if (this.loading) {
					return;
				}
				if (this.pageData.selectedIndex >= 0) {
					this.backLabel = (String) this.pageData.values[this.pageData.selectedIndex];
					this.previousUrl = this.currentUrl;
					this.currentUrl = this.takeSelectedLink();
					if (this.currentUrl == null || this.currentUrl.length() < 2) {
						this.currentUrl = this.previousUrl;
						return;
					}
					// The current page is cached first; with false the cache is not searched.
					this.loadFromHistory(false);
					// For link types 6, 7 and 9, takeSelectedLink returns the same String object
					// it stored in pendingUrl. The form it opened supplies the input later, so no
					// fetch happens here.
					if (this.currentUrl != this.pendingUrl) {
						if (this.currentUrl.equals(this.homeUrl)) {
							// The home page is re-parsed from the saved text when some is held.
							// When the running request is already for it, that request is
							// restarted instead of queuing a new one.
							if (this.searchText.length() > 0) {
								WinduMIDlet.instance.setParsingState(true, this.appId);
								PageParser.pageData = this.searchText;
								PageParser.parsePage(this, true);
								WinduMIDlet.instance.setParsingState(false, this.appId);
								return;
							}
							if (this.activeRequest != null && this.homeUrl.length() > 0
									&& this.activeRequest.getOriginalUrl().indexOf(this.homeUrl) >= 0) {
								this.loading = true;
								this.activeRequest.reset2(0);
								this.app.commandBar.listener.setState(this.appId);
								return;
							}
						}
						this.loading = true;
						this.openUrl(this.currentUrl, 0, true);
						this.app.commandBar.listener.setState(this.appId);
					}
				}
				return;
			}
			if (command == UiResources.menuCommands[14]) {
				this.loading = true;
				this.openUrl(this.currentUrl, 0, true);
				this.app.commandBar.listener.setState(this.appId);
			} else {
				// Command 15 opens the tip panel's message as an "m"-prefixed URL, which openUrl
				// strips before showing the panel. It does nothing when the panel is empty.
				if (command == UiResources.menuCommands[15]) {
					if (this.app.tipPanel.size > 0) {
						this.backLabel = "\u6211\u7684\u4fe1\u606f";
						this.loading = true;
						this.previousUrl = this.currentUrl;
						this.currentUrl = new StringBuffer().append("m")
								.append(this.app.tipPanel.message).toString();
						if (!this.loadFromHistory(false)) {
							this.openUrl(this.currentUrl, 0, true);
						}
						this.app.commandBar.listener.setState(this.appId);
					}
					return;
				}
				if (command == UiResources.menuCommands[22]) {
					if (this.app.tipPanel != null) {
						this.app.tipPanel.clear();
					}
				} else if (command == UiResources.menuCommands[92]) {
					this.app.fileStore.reload();
				} else if (command == UiResources.menuCommands[94]) {
					this.openImageList();
				} else if (command == UiResources.menuCommands[86]) {
					final UploadForm uploadForm = new UploadForm(this.app, 32, "", "", (byte) (-1));
					this.app.showDisplayable(uploadForm);
				} else if (command == UiResources.menuCommands[87]) {
					this.openImageList();
				} else {
					if (command == UiResources.menuCommands[16]) {
						try {
							final BookListScreen list;
							(list = this.history).refreshList();
							list.midlet.showDisplayable(list.list);
							return;
						} catch (Exception ex2) {
							return;
						}
					}
					if (command == UiResources.menuCommands[20]) {
						// Command 20 passes only the text visible on screen to the settings
						// screen; command 31 passes the whole page text.
						this.app.setPageText(this.collectText());
						this.app.showSettings();
						return;
					}
					if (command == UiResources.menuCommands[30]) {
						this.app.showSettings();
					} else if (command == UiResources.menuCommands[31]) {
						this.app.setPageText(this.getPageText(2));
						this.app.showSettings();
					} else if (command == UiResources.menuCommands[32]) {
						this.app.exit();
					} else if (command == UiResources.menuCommands[35]) {
						this.app.screenManager.keyPressed(42);
					} else if (command == UiResources.menuCommands[36]) {
						this.app.screenManager.keyPressed(35);
					} else if (command == UiResources.menuCommands[37]) {
						// The duplicate shares this BookItem, and setPageData inside it resets
						// scrollY and the highlight. Both are restored afterwards, then the
						// duplicate opens the highlighted link when the index is positive.
						final int scrollY = this.pageData.scrollY;
						final int selectedIndex = this.pageData.selectedIndex;
						final ReaderScreen book;
						(book = new ReaderScreen(this)).refresh();
						this.app.screenManager.pushScreen(book);
						this.pageData.scrollY = scrollY;
						this.pageData.selectedIndex = selectedIndex;
						if (this.pageData.selectedIndex > 0) {
							book.addCommand2(UiResources.menuCommands[2], this.appId);
						}
					} else if (command == UiResources.menuCommands[40]) {
						this.app.toggleScroll();
						this.computeLayout();
						this.updateScrollOffset();
					} else if (command == UiResources.menuCommands[41]) {
						// Command 41 toggles the cursor. While visible, a small constant momentum
						// keeps the page drifting in the current direction (see paintOverlay).
						// Hiding it stops that drift unless a glide is in progress.
						this.app.pageCursor.visible = !this.app.pageCursor.visible;
						if (this.app.pageCursor.visible) {
							if (this.app.pageCursor.momentum == 0) {
								this.app.pageCursor.momentum = 2;
								this.app.pageCursor.spacingY = 0;
							}
						} else if (this.app.pageCursor.spacingY == 0) {
							this.app.pageCursor.momentum = 0;
						}
					} else if (command == UiResources.menuCommands[21] || command == UiResources.menuCommands[57]) {
						// Commands 21 and 57 replay key "7" through onKeyUp. lastKey is set first
						// so the press/release match check passes; this leads to the main menu
						// when not loading.
						this.lastKey = 55;
						this.onKeyUp(this.lastKey);
						return;
					}
				}
			}
		}
		this.repaint();
	}

	/**
	 * Drops the "&byid" suffix that openUrl appends, so cache and history keys match the bare URL.
	 */
	public final void setUrl(final String str) {
		final int index;
		if ((index = str.indexOf("&byid")) > 0) {
			this.startUrl = str.substring(0, index);
		} else {
			this.startUrl = str;
		}
		this.currentUrl = this.startUrl;
		this.previousUrl = this.startUrl;
	}

	/**
	 * Swaps in the staged page, but only when no key action is running; otherwise pendingPageLoad
	 * stays set and the next paint or key retries. It ends loading, records history unless a form
	 * link started the load, and starts sequential image fetching if the config enables it. The
	 * next two paints are forced into full redraws.
	 */
	private void loadPending() {
		if (this.painting) {
			return;
		}
		this.painting = true;
		try {
			if (!this.actionBusy && !this.keyBusy) {
				this.pageData = this.loadedPageData;
				this.computeLayout();
				System.gc();
				if (this.fromLink) {
					this.fromLink = false;
				} else {
					this.pendingLoad = this.currentUrl;
				}
				this.loading = false;
				this.pendingDownload = this.app.config.imageFlag;
				this.downloadingImage = false;
				this.pendingUrl = "";
				this.selectedIndex = 0;
				if (this.pendingDownload) {
					for (this.selectedIndex = 0; this.selectedIndex < this.pageData.rows.length
							&& !this.loading; ++this.selectedIndex) {
						if (this.pageData.rows[this.selectedIndex][0] == 2
								&& this.pageData.values[this.selectedIndex] == null) {
							this.startLoad(this.pageData.links[this.selectedIndex], 2);
							break;
						}
					}
				}
				this.autoLoadHome();
				this.app.commandBar.listener.setState(this.appId);
				this.transitionCount = 2;
				this.repaint();
				this.pendingPageLoad = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.painting = false;
	}

	/**
	 * Highlights the first link row, but only if it is fully visible on the first screen, and
	 * resets the page to the top. Passing null re-runs the swap of the page already staged.
	 */
	public final void setPageData(final BookItem loadedPageData) {
		if (loadedPageData != null) {
			this.loadedPageData = loadedPageData;
			this.loadedPageData.selectedIndex = -1;
			for (int i = 0; i < this.loadedPageData.rows.length - 1; ++i) {
				switch (this.loadedPageData.rows[i][0]) {
				case 3:
				case 6:
				case 7:
				case 8:
				case 9:
				case 31:
					this.loadedPageData.selectedIndex = i;
					// Setting i to the end stops the search at the first link row.
					i = this.loadedPageData.rows.length - 1;
					break;
				}
			}
			this.loadedPageData.scrollY = 0;
			if (this.loadedPageData.selectedIndex >= 0
					&& this.loadedPageData.rows[this.loadedPageData.selectedIndex][1] > this.app.scrollOffset
							- UiResources.fontHeights[this.loadedPageData.rows[this.loadedPageData.selectedIndex][3]]) {
				this.loadedPageData.selectedIndex = -1;
			}
		}
		this.pendingPageLoad = true;
		this.loadPending();
	}

	/**
	 * Page count is roughly ceil(lastRowY / viewport): last row at 905 with viewport 300 gives
	 * (905 + 295) / 300 = 4. With offsetBase 2 the track is 296, so the thumb is 296 / 4 = 74 and
	 * its travel is 222. A single page makes the thumb fill the track. A viewport under 11 pixels
	 * per page gives a fixed 10-pixel thumb.
	 */
	private void computeLayout() {
		this.pageCount = (this.pageData.rows[this.pageData.rows.length - 1][1]
				+ this.app.scrollOffset - 5)
				/ this.app.scrollOffset;
		this.extraSpace = this.app.scrollOffset - 2 * this.app.pageCursor.offsetBase;
		if (this.pageCount <= 1) {
			this.rowHeight = this.extraSpace;
			this.pageCount = 1;
			this.extraSpace = 0;
		} else if (this.app.scrollOffset / this.pageCount <= 10) {
			this.rowHeight = 10;
		} else {
			this.rowHeight = this.extraSpace / this.pageCount
					+ this.extraSpace % this.pageCount;
		}
		this.scrollRange = (this.pageCount - 1) * this.app.scrollOffset;
		this.extraSpace -= this.rowHeight;
		this.scrollY = this.app.pageCursor.offsetBase;
	}

	/**
	 * Rebuilds this screen's menu only when it is the screen currently shown.
	 */
	public final void setState(final byte b) {
		if (b == this.app.screenManager.currentScreenType) {
			this.app.commandBar.detachListener(this);
			this.setCallback(
				WinduMIDlet.instance
					.commandBar.buildMenu(this,
						this.appId));
			this.app.commandBar.setListener(this);
		}
	}

	/**
	 * Fills the options tree. While loading only command 7 is offered. Otherwise each submenu node
	 * is created with its own id and its first child repeats that id. Entries depend on the tip
	 * panel, file API support and pane count. Command 5 is added when currentUrl is not the
	 * startUrl object. A null currentUrl leaves the screen instead.
	 */
	public final void setCallback(final OptionNode node) {
		if (node == null) {
			return;
		}
		if (this.currentUrl == null) {
			this.goBack();
			return;
		}
		if (this.loading) {
			node.addChild(7, this.appId);
			this.app.commandBar.setListener(this);
		} else {
			node.addChild(0, this.appId);
			node.addChild(2, this.appId);
			final OptionNode child;
			(child = node.addChild(28, this.appId)).addChild(28, this.appId);
			child.addChild(30, this.appId);
			if (this.app.tipPanel != null) {
				child.addChild(22, this.appId);
			}
			if (this.app.fileApiAvailable) {
				child.addChild(92, this.appId);
			}
			child.addChild(32, this.appId);
			if (this.app.config.panes > 1) {
				final OptionNode child2;
				(child2 = node.addChild(34, this.appId)).addChild(34, this.appId);
				child2.addChild(35, this.appId);
				child2.addChild(37, this.appId);
				child2.addChild(36, this.appId);
			}
			final OptionNode child3;
			(child3 = node.addChild(27, this.appId)).addChild(27, this.appId);
			child3.addChild(14, this.appId);
			child3.addChild(8, this.appId);
			child3.addChild(40, this.appId);
			child3.addChild(41, this.appId);
			if (this.currentUrl != this.startUrl) {
				child3.addChild(5, this.appId);
			}
			child3.addChild(16, this.appId);
			final OptionNode child4;
			(child4 = node.addChild(29, this.appId)).addChild(29, this.appId);
			child4.addChild(20, this.appId);
			child4.addChild(31, this.appId);
			if (this.app.fileApiAvailable) {
				final OptionNode child5;
				(child5 = node.addChild(94, this.appId)).addChild(94, this.appId);
				child5.addChild(86, this.appId);
				child5.addChild(87, this.appId);
			}
			node.addChild(21, this.appId);
		}
	}

	/**
	 * Acts on the highlighted row by type. It returns the URL to fetch (type 3), "" when the row
	 * was handled here or nothing is highlighted, and null when a load was started directly. Form
	 * types store their target in pendingUrl for navigate.
	 */
	public final String takeSelectedLink() {
		String s = "";
		if (this.pageData.selectedIndex >= 0) {
			switch (this.pageData.rows[this.pageData.selectedIndex][0]) {
			// Type 8 opens the link outside the app. Depending on config it shows a warning whose
			// left action disables it, and may exit.
			case 8:
				s = "";
				WinduMIDlet.instance.openExternalUrl(this.pageData.links[this.pageData.selectedIndex]);
				if (this.app.config.wapWarning) {
					WinduMIDlet.showAlert("\u5982\u679c\u70b9\u51fb\u9009\u4e2d\u7684wap\u8df3\u8f6c\u94fe\u63a5\u540e\u6ca1\u54cd\u5e94,\u8bf7\u8fd4\u56de\u518d\u9009\u62e9\u201c\u9009\u9879\u201d-\u201c\u8bbe\u7f6e\u201d-\u201c3.\u7f51\u7edc\u8bbe\u7f6e\u201d-\u201cwap\u8df3\u8f6c\u8bbe\u7f6e\u201d\u5c06\u8be5\u9879\u5185\u5bb9\u8bbe\u4e3a\u201c\u7a0b\u5e8f\u81ea\u52a8\u9000\u51fa\u201d\u5373\u53ef\u3002", this.app.screenManager, this.app.screenManager, "\u4e0d\u518d\u63d0\u793a", "\u8fd4\u56de", this.appId, 0).leftAction = "OWN0WAP";
				}
				if (this.app.config.exitAfterWap) {
					this.app.exitForWap();
					break;
				}
				break;
			case 3:
				s = this.pageData.links[this.pageData.selectedIndex];
				break;
			case 9:
				this.fromLink = true;
				this.pendingUrl = this.pageData.links[this.pageData.selectedIndex];
				// A "B" prefix marks a link loaded directly without the form; the prefix is
				// stripped.
				if (this.pendingUrl.startsWith("B")) {
					this.loading = true;
					this.openUrl(this.pendingUrl.substring(1), 0, true);
					this.app.commandBar.listener.setState(this.appId);
					return null;
				}
				s = this.pendingUrl;
				final UploadForm uploadForm2 = new UploadForm(this.app, 29, null, this.pendingUrl, this.appId);
				this.app.showDisplayable(uploadForm2);
				break;
			case 31:
				this.fromLink = true;
				String substring = this.pageData.links[this.pageData.selectedIndex];
				// Type 31 passes at most 200 characters of its link to the form.
				if (substring.length() > 200) {
					substring = substring.substring(0, 200);
				}
				new UploadForm(this.app, 31, substring, this.app.screenManager, this.appId);
				s = "";
				break;
			case 6:
				s = this.pendingUrl = this.pageData.links[this.pageData.selectedIndex];
				final UploadForm uploadForm = new UploadForm(this.app, 9, this.app.screenManager, this.appId);
				this.app.showDisplayable(uploadForm);
				break;
			case 7:
				this.fromLink = true;
				s = this.pendingUrl = this.pageData.links[this.pageData.selectedIndex];
				final UploadForm uploadForm3 = new UploadForm(this.app, 17, this.app.screenManager, this.appId);
				this.app.showDisplayable(uploadForm3);
				break;
			}
		}
		return s;
	}

	/**
	 * Stores the page being left in the cache under previousUrl. An entry with the same URL is
	 * replaced; otherwise the page goes to the front and the oldest is dropped. If b is true it
	 * then looks for currentUrl in the cache and, on a hit, shows that page without any network
	 * request. Returns false whenever the caller must fetch.
	 */
	private boolean loadFromHistory(final boolean b) {
		if (this.pendingInput.length() > 0) {
			return false;
		}
		BookItem pageData = null;
		if (this.pageData.links != null && this.previousUrl != null) {
			// Below 600000 bytes of free heap, the images of the page being cached are first
			// swapped for placeholders.
			if (Runtime.getRuntime().freeMemory() < 600000L) {
				this.releasePages(this.pageData.links.length);
			}
			this.pageData.url = this.previousUrl;
			pageData = this.pageData;
		}
		final BookListScreen list = this.history;
		if (pageData != null) {
			// Replace the cached copy of this page, or push it to the front
			int i;
			for (i = list.pages.length - 1; i >= 0; i--) {
				if (list.pages[i] != null && list.pages[i].url.equals(pageData.url)) {
					list.pages[i] = pageData;
					break;
				}
			}
			if (i < 0) {
				list.pages[list.pages.length - 1] = null;
				for (int k = list.pages.length - 1; k > 0; k--) {
					list.pages[k] = list.pages[k - 1];
				}
				list.pages[0] = null;
				list.pages[0] = pageData;
				if (list.storedCount < list.pages.length) {
					list.storedCount++;
				}
			}
			list.trimCache();
		}
		BookItem found = null;
		if (b && this.currentUrl != null) {
			for (int i = list.pages.length - 1; i >= 0; i--) {
				if (list.pages[i] != null && list.pages[i].url.equals(this.currentUrl)) {
					found = list.pages[i];
					break;
				}
			}
		}
		if (found == null) {
			return false;
		}
		// A cache hit cancels any running request and resets scroll geometry before recording
		// history.
		this.releaseBook();
		this.pageData = (this.loadedPageData = found);
		this.currentUrl = found.url;
		this.pendingDownload = false;
		this.downloadingImage = false;
		this.computeLayout();
		this.updateScrollOffset();
		this.recordHistory(this.currentUrl);
		this.selectedIndex = 0;
		this.loading = false;
		return true;
	}

	/**
	 * Does one frame of drawing: redraw per drawState, repaint animated images, draw the
	 * scrollbar, then advance any glide. A waiting page swap takes the place of the whole frame.
	 */
	private void paintOverlay(final TranslatedGraphics g) {
		if (this.painting) {
			return;
		}
		if (this.pendingPageLoad) {
			this.loadPending();
			return;
		}
		this.painting = true;
		if (this.pageData.values != null) {
			switch (this.drawState) {
			case 0:
				this.paintPage(g);
				this.drawState = 3;
				break;
			case 1:
				this.paintSelection(g);
				if (!this.loading) {
					// While images are fetched, the row being fetched shows the app title in its
					// placeholder box (8 × blockSize wide).
					int n = this.selectedIndex;
					if (this.downloadingImage) {
						n = this.imageIndex;
					}
					if (n >= 0 && n < this.pageData.rows.length
							&& this.pageData.rows[n][0] == 2) {
						final String title = this.app.title;
						g.setColor(12301311);
						g.fillRect(6, this.pageData.rows[n][1]
								- this.pageData.scrollY,
								this.app.config.blockSize << 3,
								this.pageData.rows[n + 1][1]
										- this.pageData.rows[n][1]);
						g.setFont(UiResources.fontTable[this.app.config.fontIndex]);
						g.setColor(this.pageData.rows[n][2]);
						g.drawString(title, 6, this.pageData.rows[n][1]
								- this.pageData.scrollY, 20);
					}
				}
				break;
			case 2:
				this.paintSelection(g);
				break;
			case 3:
				break;
			default:
				this.drawState = 0;
				break;
			}
		}
		// Draw the animated images that are on screen
		final FrameCache cache = this.imageCache;
		// Animated frames are repainted every frame at the y stored when paintPage last drew them.
		if (cache.frames != null) {
			for (int i = 0; i < cache.frames.length; i++) {
				if (cache.frames[i] != null && cache.frames[i].isAnimated()) {
					cache.frames[i].paint(g, cache.positions[i], 101);
				}
			}
		}
		// Draw scrollbar background
		g.setColor(this.app.pageCursor.dimColor);
		g.fillRect(
				this.app.pageCursor.maxWidth
						+ 1,
				0,
				this.app.pageCursor.iconSize
						- 1,
				this.app.scrollOffset
						- 1);
		// Draw scrollbar thumb outline
		g.setColor(this.app.pageCursor.accentColor);
		g.drawRect(
				PageParser.viewWidth
						- this.app.pageCursor.iconSize,
				this.scrollY, 3,
				this.rowHeight);
		g.setColor(this.app.pageCursor.midColor);
		g.drawLine(
				PageParser.viewWidth
						- this.app.pageCursor.iconSize + 1,
				this.scrollY,
				PageParser.viewWidth
						- this.app.pageCursor.iconSize + 1,
				this.scrollY + this.rowHeight);
		// Draw scrollbar thumb (center fill)
		g.setColor(this.app.pageCursor.darkColor);
		g.fillRect(
				PageParser.viewWidth
						- this.app.pageCursor.iconSize + 2,
				this.scrollY,
				this.app.pageCursor.iconSize
						- 3,
				this.rowHeight + 1);
		// Draw scrollbar border
		g.setColor(this.app.pageCursor.fontSize);
		g.drawRect(
				this.app.pageCursor.maxWidth + 1,
				0,
				this.app.pageCursor.iconSize
						- 1,
				this.app.scrollOffset - 1);
		g.drawRect(0, 0, PageParser.viewWidth - 1,
				this.app.scrollOffset - 1);
		g.drawRect(1, 1, this.app.pageCursor.maxWidth,
				this.app.scrollOffset - 3);
		// Animate scroll momentum
		if (this.app.pageCursor.momentum > 0) {
			this.pageData.scrollY += (this.app.pageCursor.momentum + this.app.pageCursor.spacingY / 2)
					* this.app.pageCursor.decay;
			if (this.pageData.scrollY < 0) {
				this.pageData.scrollY = 0;
				this.app.pageCursor.momentum = -100;
				this.app.pageCursor.spacingY = 0;
			} else if (this.pageData.scrollY > (this.pageCount - 1)
					* this.app.scrollOffset) {
				this.pageData.scrollY = (this.pageCount - 1)
						* this.app.scrollOffset;
				this.app.pageCursor.momentum = -100;
				this.app.pageCursor.spacingY = 0;
			} else if (this.app.pageCursor.spacingY == 0) {
				this.adjustScroll();
			} else {
				this.app.pageCursor.momentum += this.app.pageCursor.spacingY;
			}
			if (this.app.pageCursor.momentum <= 0) {
				if (this.app.pageCursor.visible
						&& this.app.pageCursor.momentum > -100) {
					this.app.pageCursor.momentum = 2;
					this.app.pageCursor.spacingY = 0;
				} else {
					this.app.pageCursor.momentum = 0;
				}
				this.adjustScroll();
			}
			this.updateScrollOffset();
			this.drawState = 0;
		}
		this.painting = false;
	}

	/**
	 * b asks about the bottom edge, false about the top; a single page counts as both.
	 */
	public final boolean isAtEdge(final boolean b) {
		if (this.pageCount == 1) {
			return true;
		}
		if (b) {
			if (this.pageData.scrollY >= (this.pageCount - 1)
					* this.app.scrollOffset) {
				return true;
			}
		} else if (this.pageData.scrollY <= 0) {
			return true;
		}
		return false;
	}

	public final void scrollToEnd() {
		this.pageData.scrollY = (this.pageCount - 1) * this.app.scrollOffset;
		this.updateScrollOffset();
	}

	/**
	 * Draws the highlighted row: an arrow, a rounded box across the text area, tip icons and the
	 * text, all clipped to the box. With marquee, both are shifted left by scrollOffset. Arrow y
	 * is the row's y less scrollY plus half a font height, with anchor 6 (LEFT | VCENTER).
	 */
	private void paintSelection(final TranslatedGraphics g) {
		final int n = 6 + this.app.pageCursor.arrowSmall.getWidth();
		if (this.pageData.selectedIndex >= 0) {
			final int n4 = this.pageData.scrollY
					- UiResources.fontHeights[this.pageData.rows[this.pageData.selectedIndex][3]]
					/ 2;
			g.setFont(UiResources.fontTable[this.pageData.rows[this.pageData.selectedIndex][3]]);
			g.setColor(this.app.pageCursor.borderWidth);
			g.drawImage(this.app.pageCursor.arrowSmall, 6,
					this.pageData.rows[this.pageData.selectedIndex][1] - n4,
					6);
			int n5 = PageParser.viewWidth - n - this.app.pageCursor.iconSize - 3;
			g.fillRoundRect(
					n,
					this.pageData.rows[this.pageData.selectedIndex][1]
							- this.pageData.scrollY,
					n5,
					UiResources.fontHeights[this.pageData.rows[this.pageData.selectedIndex][3]],
					UiResources.fontHeights[this.pageData.rows[this.pageData.selectedIndex][3]] / 2,
					UiResources.fontHeights[this.pageData.rows[this.pageData.selectedIndex][3]] / 2);
			g.setColor(this.app.pageCursor.borderSpacing);
			g.drawRoundRect(
					n,
					this.pageData.rows[this.pageData.selectedIndex][1]
							- this.pageData.scrollY,
					n5,
					UiResources.fontHeights[this.pageData.rows[this.pageData.selectedIndex][3]],
					UiResources.fontHeights[this.pageData.rows[this.pageData.selectedIndex][3]] / 2,
					UiResources.fontHeights[this.pageData.rows[this.pageData.selectedIndex][3]] / 2);
			n5 -= 8;
			final int n6 = n + 4;
			int n7;
			// extras holds the text width in element 0; without it the text is treated as fitting.
			if (this.pageData.extras[this.pageData.selectedIndex] == null) {
				n7 = n5 - 1;
			} else {
				n7 = ((int[]) this.pageData.extras[this.pageData.selectedIndex])[0];
			}
			final int n8;
			// restart the marquee when the text fits or has scrolled past its end
			if (n7 < n5 || this.scrollOffset > n7 - n5 / 2) {
				n8 = 0;
				this.scrollOffset = 0;
			} else {
				n8 = this.scrollOffset;
			}
			int n9 = n6 - n8;
			if (this.pageData.values[this.pageData.values.length / 2 + this.pageData.selectedIndex] != null) {
				for (int i = 1; i < ((int[]) this.pageData.values[this.pageData.values.length
						/ 2 + this.pageData.selectedIndex]).length; i++) {
					// Each tip icon is a 13-pixel cell of tipImage selected by offset. Cells
					// partly left of the box are clipped so they slide out smoothly.
					if (n9 > n6 - 13) {
						if (n9 < n6) {
							g.setClip(n6, this.pageData.rows[this.pageData.selectedIndex][1]
									- this.pageData.scrollY, n9 + 13 - n6, 20);
						} else {
							g.setClip(n9, this.pageData.rows[this.pageData.selectedIndex][1]
									- this.pageData.scrollY, 13, 20);
						}
						g.drawImage(this.app.pageCursor.tipImage, n9
								- ((int[]) this.pageData.values[this.pageData.values.length
										/ 2 + this.pageData.selectedIndex])[i],
								this.pageData.rows[this.pageData.selectedIndex][1]
										- n4, 6);
					}
					n9 += 13;
				}
			}
			n9 += 2;
			g.setClip(n6, this.pageData.rows[this.pageData.selectedIndex][1]
					- this.pageData.scrollY, n5,
					UiResources.fontHeights[this.pageData.rows[this.pageData.selectedIndex][3]]);
			g.setColor(UiResources.whiteColor);
			g.drawString((String) this.pageData.values[this.pageData.selectedIndex],
					n9, this.pageData.rows[this.pageData.selectedIndex][1]
							- this.pageData.scrollY, 20);
			g.setClip(0, 0, PageParser.viewWidth, this.app.scrollOffset);
		}
	}

	/**
	 * Full redraw: clears the view and draws every row that overlaps it, stopping at the first row
	 * below the bottom. The highlighted row is drawn by paintSelection. Image rows are recorded in
	 * imageCache for animation.
	 */
	private void paintPage(final TranslatedGraphics g) {
		this.imageCache.setZoom(this.pageData.scrollY);
		final int n2 = 6 + this.app.pageCursor.arrowSmall.getWidth();
		g.setColor(this.app.bgColor);
		g.fillRect(0, 0, PageParser.viewWidth, this.app.scrollOffset);
		// array[f] = scrollY - fontHeight[f] / 2, so rows[j][1] - array[f] is a row's on-screen y
		// plus half a line height, which fits the VCENTER-anchored markers.
		final int[] array = new int[UiResources.fontHeights.length];
		for (int i = 0; i < UiResources.fontHeights.length; i++) {
			array[i] = this.pageData.scrollY
					- UiResources.fontHeights[i] / 2;
		}
		final int n3 = this.app.pageCursor.maxWidth - 4;
		for (int j = 0; j < this.pageData.rows.length - 1; j++) {
			if (this.pageData.rows[j][1] >= this.pageData.scrollY
					+ this.app.scrollOffset) {
				break;
			}
			final int n4 = this.pageData.rows[j + 1][1]
					- this.pageData.rows[j][1];
			if (this.pageData.rows[j + 1][1] > this.pageData.scrollY) {
				if (this.pageData.selectedIndex == j) {
					this.paintSelection(g);
				} else {
					switch (this.pageData.rows[j][0]) {
					case 1: {
						// text with wrapped lines and inline emoticons
						g.setFont(UiResources.fontTable[this.pageData.rows[j][3]]);
						g.setColor(this.pageData.rows[j][2]);
						final int[] breaks;
						if ((breaks = (int[]) this.pageData.extras[j]) != null
								&& breaks.length > 0) {
							final String str = (String) this.pageData.values[j];
							int y = this.pageData.rows[j][1] - this.pageData.scrollY;
							int lineHeight = UiResources.fontHeights[this.pageData.rows[j][3]]
									+ this.app.config.itemGap;
							// Lines with an icon are at least 22 pixels high. With a font of 16
							// and gap 2 (height 18), text on such lines shifts down 2 pixels. With
							// height 26 the icon drops 1 pixel instead.
							final int shortfall = (22 - lineHeight) / 2;
							final int excess = (lineHeight - 22) / 2;
							final int textOffset;
							final int iconOffset;
							if (shortfall > 0) {
								textOffset = shortfall;
								iconOffset = 0;
							} else {
								iconOffset = excess - 1;
								textOffset = 0;
							}
							int tipX = 6;
							if (this.pageData.values[this.pageData.values.length / 2 + j] != null) {
								final int tipLimit = this.app.pageCursor.maxWidth - 1;
								for (int k = 1; k < ((int[]) this.pageData.values[this.pageData.values.length
										/ 2 + j]).length; k++) {
									// Leading tip icons run 13 pixels apart and wrap to a new line
									// past maxWidth - 1, so text starts after them.
									if (y + lineHeight >= 0) {
										g.setClip(tipX, y, 13, 20);
										g.drawImage(this.app.pageCursor.tipImage,
												tipX - ((int[]) this.pageData.values[this.pageData.values.length
														/ 2 + j])[k],
												y, 20);
									}
									tipX += 13;
									if (tipX > tipLimit) {
										tipX = 19;
										y += lineHeight;
									}
									if (tipX == tipLimit) {
										tipX = 6;
										y += lineHeight;
									}
								}
							}
							g.setClip(0, 0, PageParser.viewWidth, this.app.scrollOffset);
							if (breaks.length == 1) {
								if (y + lineHeight > 0) {
									g.drawString(str, tipX, y, 20);
								}
								break;
							}
							int x = 6;
							int start = 0;
							final int baseHeight = lineHeight;
							for (int k = 1; k < breaks.length && y <= this.app.scrollOffset; k++) {
								// Lines above the view are not drawn, but start and y still
								// advance so the first visible line begins at the right character.
								if (y + lineHeight < 0) {
									if (breaks[k] == -100) {
										if (lineHeight < 22) {
											lineHeight = 22;
										}
										start = breaks[k + 1] + 4;
										k += 3;
									} else {
										y += lineHeight;
										lineHeight = baseHeight;
										if (breaks[k] > 0) {
											start = breaks[k];
										}
									}
								} else if (breaks[k] < 0) {
									if (breaks[k] == -200) {
										final String substring = str.substring(start, breaks[k + 2]);
										if (lineHeight == 22) {
											g.drawString(substring, x, y + textOffset, 20);
										} else {
											g.drawString(substring, x, y, 20);
										}
										y += lineHeight;
										k++;
									} else if (breaks[k - 1] != -200) {
										if (lineHeight < 22) {
											lineHeight = 22;
										}
										g.drawString(str.substring(start, breaks[k + 1]), x, y + textOffset, 20);
									}
									if (lineHeight < 22) {
										lineHeight = 22;
									}
									x = 6 + breaks[k + 2] - 22;
									WinduMIDlet.drawIcon(this.app.pageCursor.iconSheet, g, x, y + iconOffset,
											breaks[k + 3] * 22, 0, 22, 22);
									start = breaks[k + 1] + 4;
									x += 22;
									k += 3;
									if (k + 1 < breaks.length && breaks[k + 1] > 0) {
										k++;
										g.drawString(str.substring(start, breaks[k]), x, y + textOffset, 20);
										y += lineHeight;
										x = 6;
										lineHeight = baseHeight;
										start = breaks[k];
									}
								} else {
									g.drawString(str.substring(start, breaks[k]), x, y, 20);
									y += lineHeight;
									x = 6;
									lineHeight = baseHeight;
									start = breaks[k];
								}
							}
						}
						break;
					}
					case 2: {
						AnimatedImage animatedImage;
						// A missing image shows a waiting tip, or a key hint when fetching is off.
						// The row being fetched shows the app title instead.
						if ((animatedImage = (AnimatedImage) this.pageData.values[j]) == null) {
							String tip = "\u7b49\u5f85\u4e0b\u8f7d...";
							if (!this.pendingDownload) {
								tip = "\"1\"\u952e\u8f7d\u56fe";
							}
							if (this.selectedIndex == j
									&& this.pendingDownload) {
								tip = this.app.title;
							} else if (this.imageIndex == j
									&& this.downloadingImage) {
								tip = this.app.title;
							}
							g.setColor(12301311);
							g.fillRect(6, this.pageData.rows[j][1]
									- this.pageData.scrollY,
									this.app.config.blockSize << 3, n4);
							g.setFont(UiResources.fontTable[this.app.config.fontIndex]);
							g.setColor(this.pageData.rows[j][2]);
							g.drawString(tip, 6,
									this.pageData.rows[j][1]
											- this.pageData.scrollY, 20);
							break;
						}
						// Frames 13 pixels wide or less are placeholders from a failed or released
						// fetch, shown with a failure or refresh hint.
						if (animatedImage.getWidth() <= 13) {
							g.setColor(12301311);
							g.fillRect(6, this.pageData.rows[j][1]
									- this.pageData.scrollY,
									this.app.config.blockSize << 3, n4);
							g.setFont(UiResources.fontTable[this.app.config.fontIndex]);
							g.setColor(this.pageData.rows[j][2]);
							if (this.pendingDownload) {
								g.drawString("\u4e0b\u8f7d\u5931\u8d25\u3002",
										6,
										this.pageData.rows[j][1]
												- this.pageData.scrollY, 20);
								break;
							}
							g.drawString("\"1\"\u952e\u5237\u65b0",
									6,
									this.pageData.rows[j][1]
											- this.pageData.scrollY, 20);
							break;
						}
						// paint the image and remember where it is for animation
						final FrameCache cache = this.imageCache;
						final int imageY = this.pageData.rows[j][1] - this.pageData.scrollY;
						animatedImage.paint(g, imageY, 101);
						// Slots are matched by on-screen y: an empty slot or one with the same y
						// is reused. Otherwise the arrays grow by 3, starting from 3 entries.
						if (cache.positions == null) {
							cache.positions = new int[3];
							cache.frames = new AnimatedImage[3];
							cache.positions[0] = imageY;
							cache.frames[0] = animatedImage;
							break;
						}
						int slot = 0;
						while (true) {
							if (slot >= cache.frames.length) {
								final int[] grownPositions = new int[cache.positions.length + 3];
								final AnimatedImage[] grownFrames = new AnimatedImage[cache.positions.length + 3];
								System.arraycopy(cache.frames, 0, grownFrames, 0, cache.positions.length);
								System.arraycopy(cache.positions, 0, grownPositions, 0, cache.positions.length);
								grownPositions[cache.positions.length] = imageY;
								grownFrames[cache.positions.length] = animatedImage;
								cache.positions = grownPositions;
								cache.frames = grownFrames;
								break;
							}
							if (cache.frames[slot] == null) {
								cache.frames[slot] = animatedImage;
								cache.positions[slot] = imageY;
								break;
							}
							if (cache.positions[slot] == imageY) {
								cache.frames[slot] = animatedImage;
								cache.positions[slot] = imageY;
								break;
							}
							slot++;
						}
						break;
					}
					case 3:
					case 8: {
						g.setFont(UiResources.fontTable[this.pageData.rows[j][3]]);
						g.setColor(this.pageData.rows[j][2]);
						g.drawImage(this.app.pageCursor.markerImage, 6,
								this.pageData.rows[j][1] - array[this.pageData.rows[j][3]],
								6);
						int n30 = n2;
						if (this.pageData.values[this.pageData.values.length / 2 + j] != null) {
							for (int l = 1; l < ((int[]) this.pageData.values[this.pageData.values.length
									/ 2 + j]).length; l++) {
								g.setClip(n30, 0, 13, this.app.scrollOffset);
								g.drawImage(this.app.pageCursor.tipImage,
										n30 - ((int[]) this.pageData.values[this.pageData.values.length
												/ 2 + j])[l],
										this.pageData.rows[j][1]
												- array[this.pageData.rows[j][3]],
										6);
								n30 += 13;
							}
						}
						n30 += 2;
						// Clips the text to maxWidth - 4 so it stays left of the scrollbar.
						g.setClip(0, 0, n3, this.app.scrollOffset);
						g.drawString((String) this.pageData.values[j], n30,
								this.pageData.rows[j][1] - this.pageData.scrollY, 20);
						g.setClip(0, 0, PageParser.viewWidth,
								this.app.scrollOffset);
						break;
					}
					case 5: {
						// indented text blocks, separated by -300 markers
						g.setFont(UiResources.fontTable[this.pageData.rows[j][3]]);
						final int[] array3;
						if ((array3 = (int[]) this.pageData.extras[j]) != null
								&& array3.length > 0) {
							final String s = (String) this.pageData.values[j];
							int y = this.pageData.rows[j][1] - this.pageData.scrollY;
							int lineHeight = UiResources.fontHeights[this.pageData.rows[j][3]]
									+ this.app.config.itemGap;
							final int shortfall = (22 - lineHeight) / 2;
							final int excess = (lineHeight - 22) / 2;
							final int textOffset;
							final int iconOffset;
							if (shortfall > 0) {
								textOffset = shortfall;
								iconOffset = 0;
							} else {
								iconOffset = excess - 1;
								textOffset = 0;
							}
							g.setClip(0, 0, PageParser.viewWidth,
									this.app.scrollOffset);
							g.setColor(WinduMIDlet.palette.toColor(16761899));
							if (array3.length == 4) {
								if (y + lineHeight > 0) {
									String s2 = s;
									if (s.endsWith("\n")) {
										s2 = s2.substring(0, s2.length() - 1);
									}
									g.drawString(s2, 6 + array3[3], y, 20);
								}
								break;
							}
							int start = 0;
							final int baseHeight = lineHeight;
							int pos = 1;
							for (int k = 1; k < array3.length; k++) {
								if (array3[k] == -300) {
									int x = 6 + array3[k + 1];
									while (pos < k) {
										if (array3[pos] < 0) {
											if (lineHeight < 22) {
												lineHeight = 22;
											}
											String substring2;
											if ((substring2 = s.substring(start, array3[pos + 1])).endsWith("\n")) {
												substring2 = substring2.substring(0, substring2.length() - 1);
											}
											g.drawString(substring2, x, y + textOffset, 20);
											if (lineHeight < 22) {
												lineHeight = 22;
											}
											x = 6 + array3[k + 1] + array3[pos + 2] - 22;
											WinduMIDlet.drawIcon(this.app.pageCursor.iconSheet, g, x, y + iconOffset,
													array3[pos + 3] * 22, 0, 22, 22);
											start = array3[pos + 1] + 4;
											x += 22;
											pos += 3;
											if (pos + 1 < array3.length && array3[pos + 1] >= start) {
												pos++;
												String substring3;
												if ((substring3 = s.substring(start, array3[pos])).endsWith("\n")) {
													substring3 = substring3.substring(0, substring3.length() - 1);
												}
												g.drawString(substring3, x, y + textOffset, 20);
												x = 6 + array3[k + 1];
												lineHeight = baseHeight;
												start = array3[pos];
											}
											pos++;
											continue;
										}
										String substring2;
										if ((substring2 = s.substring(start, array3[pos])).endsWith("\n")) {
											substring2 = substring2.substring(0, substring2.length() - 1);
										}
										g.drawString(substring2, x, y, 20);
										x = 6 + array3[k + 1];
										lineHeight = baseHeight;
										start = array3[pos];
										pos++;
									}
									y += lineHeight;
									pos = k + 2;
								}
							}
						}
						break;
					}
					case 6:
					case 7:
					case 9:
					case 31:
						g.setFont(UiResources.fontTable[this.pageData.rows[j][3]]);
						g.setColor(this.pageData.rows[j][2]);
						g.drawImage(this.app.pageCursor.markerImage, 6,
								this.pageData.rows[j][1] - array[this.pageData.rows[j][3]],
								6);
						g.drawString((String) this.pageData.values[j],
								n2, this.pageData.rows[j][1]
										- this.pageData.scrollY, 20);
						break;
					}
				}
			}
		}
	}

	/**
	 * In back mode, when the list has a count it drops count - 1 entries from the front, otherwise
	 * the first entry alone. In normal mode it pushes the URL with a label cut to 7 characters
	 * plus "..." when longer than 8. URLs shorter than 5 characters and repeats of the top entry
	 * are skipped; http URLs also go to historyStore.
	 */
	private void recordHistory(final String s) {
		if (this.showingNotice) {
			if (this.history.count > 0) {
				final int n = this.history.count - 1;
				if (n >= 1 && n <= this.history.titles.length) {
					for (int i = 0; i < n; i++) {
						this.history.titles[i] = null;
						this.history.labels[i] = null;
					}
					for (int k = n; k < this.history.titles.length; k++) {
						this.history.titles[k - n] = this.history.titles[k];
						this.history.titles[k] = null;
						this.history.labels[k - n] = this.history.labels[k];
						this.history.labels[k] = null;
					}
				}
				this.history.count = 0;
			} else {
				for (int j = 1; j < this.history.titles.length; j++) {
					this.history.titles[j - 1] = this.history.titles[j];
					this.history.labels[j - 1] = this.history.labels[j];
				}
				this.history.titles[this.history.titles.length - 1] = null;
				this.history.labels[this.history.titles.length - 1] = null;
			}
			this.showingNotice = false;
			return;
		}
		final BookListScreen list = this.history;
		String label = this.backLabel;
		if (s != null && s.length() >= 5) {
			if (label == null) {
				label = "\u8fd4\u56de";
			} else if (label.length() > 8) {
				label = label.substring(0, 7) + "...";
			}
			if (list.titles[0] == null || !list.titles[0].equals(s)) {
				list.titles[list.titles.length - 1] = null;
				for (int i = list.titles.length - 1; i > 0; i--) {
					list.titles[i] = list.titles[i - 1];
					list.labels[i] = list.labels[i - 1];
				}
				list.titles[0] = s;
				list.labels[0] = label;
				if (s.indexOf("http://") >= 0) {
					WinduMIDlet.instance.historyStore.add(label, s);
				}
			}
		}
	}

	/**
	 * Replaces the first n loaded images with placeholder frames to free memory.
	 */
	private void releasePages(final int n) {
		this.imageCache.setZoom(-1000);
		for (int i = 0; i < n; i++) {
			if (this.pageData.rows[i][0] == 2
					&& this.pageData.values[i] != null) {
				this.pageData.values[i] = this.imageCache
						.frameFor(this.app.pageCursor.markerImage);
			}
		}
	}

	/**
	 * Asks for a full redraw immediately.
	 */
	protected final void repaint() {
		this.drawState = 0;
		this.app.screenManager.repaintNow();
	}

	public final Image getBuffer() {
		return this.app.pageCursor.tipImage;
	}

	/**
	 * Joins every non-image row's text, each followed by a newline.
	 */
	protected final String getPageText(final int n) {
		String s = "";
		for (int i = this.pageData.rows.length - 1, j = 0; j < i; j++) {
			if (this.pageData.rows[j][0] != 2) {
				s = s + (String) this.pageData.values[j] + "\n";
			}
		}
		return s;
	}

	/**
	 * Collects the real images (wider than 13 pixels) and their links for the image list; both
	 * lists become null when there are none.
	 */
	private void openImageList() {
		System.gc();
		Vector<Object> vector = new Vector<Object>();
		Vector<Object> vector2 = new Vector<Object>();
		for (int i = this.pageData.rows.length - 1, j = 0; j < i; j++) {
			if (this.pageData.rows[j][0] == 2
					&& this.pageData.values[j] != null
					&& ((AnimatedImage) this.pageData.values[j]).getWidth() > 13) {
				vector2.addElement(this.pageData.values[j]);
				vector.addElement(this.pageData.links[j]);
			}
		}
		if (vector.size() == 0) {
			vector = null;
			vector2 = null;
		}
		ImageList imageList = new ImageList(this.app, vector, vector2, this.appId);
		this.app.showDisplayable(imageList);
	}

	/**
	 * Returns to the screen recorded in homeCommandId and removes this one, or switches screens
	 * when that screen no longer exists.
	 */
	private void goBack() {
		this.loading = true;
		this.app.commandBar.detachListener(this);
		this.app.screenManager.repaintNow();
		if (this.app.screenManager.findScreen(this.homeCommandId) != null) {
			this.app.screenManager.pushScreen(this.app.screenManager
				.findScreen(this.homeCommandId));
			this.app.screenManager.removeScreen(this.appId);
		} else {
			this.app.switchScreen(this.appId);
		}
	}

	/**
	 * When not current, this screen is pushed so the screen manager shows it. When current, it
	 * stops any glide and refreshes status text, menu and display.
	 */
	public final void refresh() {
		if (this.app.screenManager.currentScreenType != this.appId) {
			this.app.screenManager.pushScreen(this);
			return;
		}
		this.app.pageCursor.momentum = 0;
		if (this.activeRequest != null) {
			this.app.commandBar.showMessageWithType(this.activeRequest.statusText, this.appId);
		} else {
			this.app.commandBar.showMessageWithType("", this.appId);
		}
		this.app.commandBar.listener = this;
		this.setState(this.appId);
		this.app.showDisplayable(this.app.screenManager);

		this.repaint();
	}

	public final void draw(final TranslatedGraphics g) {
		this.app.commandBar.drawTitleBar(g);
		this.paintPage(g);
	}

	public final int getSelectedIndex() {
		return this.pageData.selectedIndex;
	}

	public final void reset() {
		this.app.pageCursor.release();
		this.releaseBook();
		System.gc();
	}

	/**
	 * Saves platform state. When free heap is below twice the reserved amount, it prunes the page
	 * cache once per slot.
	 */
	public final void dismiss() {
		SystemPlatform.getInstance().save();
		final BookListScreen list = this.history;
		if (Runtime.getRuntime().freeMemory() - (list.midlet.reservedMemory << 1) < 0L) {
			for (int i = list.pages.length - 1; i >= 0; i--) {
				list.prune();
			}
		}
		System.gc();
	}

	public final void update() {
	}

	public final byte getType() {
		return this.appId;
	}

	/**
	 * n is 0 on success; message tells what was requested. 0 is a page to parse, 2 image bytes, 19
	 * text kept for the home page, 13 raw data, and 8 a response that can hold control records. On
	 * failure, image requests still go to onDataLoaded so a placeholder is set, home-page failures
	 * stay silent, and all other failures raise an alert.
	 */
	public final void onLoadResult(final PageLoader loader, final int n, final int message) {
		this.releaseBook();
		if (n == 0) {
			if (message == 0) {
				WinduMIDlet.instance.setParsingState(true, this.appId);
				PageParser.pageData = loader.takeMimeType();
				PageParser.parsePage(this, true);
			} else if (message == 2) {
				this.onDataLoaded(loader.takeData(), n, loader.takeMimeType());
			} else if (message == 19) {
				this.searchText = loader.takeMimeType();
				if (this.searchText == null) {
					this.searchText = "";
					this.homeUrl = "";
				}
			} else {
				if (message == 13) {
					// The tag checked here is the suffix parseResponse appends for this kind of
					// request. A matching field in the data raises an alert whose left action
					// carries that field.
					if (loader.getOriginalUrl().indexOf("j1updata") > 0) {
						try {
							final String decodeBytes = Storage.decodeBytes(loader.takeData());
							final int n3 = PageLoader.baseUrl.indexOf("&ptid=") + 6;
							final String extractField;
							if ((extractField = WinduMIDlet.extractField(decodeBytes, PageLoader.baseUrl.substring(n3, n3 + 3))).length() > 0) {
								final PopupCanvas popupCanvas;
								(popupCanvas = WinduMIDlet.showAlert(
										"\u60a8\u7684\u7248\u672c\u9700\u8981\u7acb\u5373\u5347\u7ea7\uff0c\u9009\u62e9\u5347\u7ea7\u6309\u94ae\u7a0b\u5e8f\u4f1a\u81ea\u52a8\u4e0b\u8f7d\u5347\u7ea7\uff0c\u60a8\u4e5f\u53ef\u4ee5\u7528\u624b\u673a\u6d4f\u89c8\u5668\u8bbf\u95eewap.reader.example\uff0c\u4e0b\u8f7d\u65b0\u7248\u672c\u3002",
										this.app.screenManager, this.app.screenManager,
										"\u5347\u7ea7", "\u8bbf\u95eewap", this.appId,
										0)).leftAction = "OWUP"
										+ extractField;
								popupCanvas.rightAction = "OWUPhttp://wap.reader.example/wapTopicPublish.jsp?tid=167";
							}
						} catch (Exception ex) {
							return;
						}
					} else {
						Storage.save(loader.takeData());
						this.app.showDisplayable(new UploadForm(this.app, 33, this.app.screenManager, this.appId));
					}
					return;
				}
				if (message == 8) {
					if (n == 0) {
						this.app.offline = true;
					}
					WinduMIDlet.instance.setParsingState(true, this.appId);
					PageParser.pageData = loader.takeMimeType();
					// parseResponse returns true when a control record started another action, and
					// the page is then not shown.
					if (!this.parseResponse()) {
						if (this.currentUrl.indexOf("&cid=") < 0) {
							// insert the pending request text after the first "\tt" title field
							int k = 0;
							while (k < PageParser.pageData.length()) {
								if (PageParser.pageData.charAt(k) == '\t') {
									final int n4 = ++k;
									if (PageParser.pageData.charAt(n4) == 't') {
										final int n5 = k + (Integer.parseInt(PageParser.pageData.substring(k + 1, k + 3), 16) + 4);
										PageParser.pageData = PageParser.pageData.substring(0, n5) + this.app.pendingRequest + PageParser.pageData.substring(n5);
										break;
									}
								} else {
									++k;
								}
							}
						}
						if (this.app.config.panes > 1) {
							this.app.commandBar.showMessageAt(104, " \u63d0\u793a\u4fe1\u606f\uff1a\"*\"\u952e\u8fdb\u5165\u7a97\u53e3\u7ba1\u7406\uff0c\"#\"\u952e\u5207\u6362\u7a97\u53e3\uff0c\"0\"\u952e\u5207\u6362\u5168\u5c4f\u3002", 2);
						} else {
							this.app.commandBar.showMessageAt(104, " \u63d0\u793a\u4fe1\u606f\uff1a\"0\"\u952e\u5207\u6362\u5168\u5c4f\u3002", 2);
						}
						PageParser.parsePage(this, true);
					}
				}
			}
		} else if (message == 2) {
			this.onDataLoaded(loader.takeData(), n, loader.takeMimeType());
		} else if (message != 19) {
			this.showMessage(n, loader.message);
		}
		WinduMIDlet.instance.setParsingState(false, this.appId);
		System.out.println("dddddd");
	}

	/**
	 * Reads fixed-width control records from the response text. "\tM" fills the tip panel: two
	 * 8-hex-digit second counts (duration, delay), then a title and a message, each preceded by a
	 * 3-hex-digit length. "\tm" records carry a 4-hex-digit type. Type 16 may queue a data request
	 * and return true; type 17 may flip full-screen mode, save settings, show a form and return
	 * true.
	 */
	private boolean parseResponse() {
		int n;

		if (this.app.config.tipsEnabled
				&& (n = PageParser.pageData.indexOf("\tM", 5)) > 0) {
			n += 10;
			if (this.app.tipPanel == null) {
				this.app.tipPanel = new RequestQueue(this.app);
			}
			RequestQueue b = this.app.tipPanel;
			final int duration = Integer.parseInt(PageParser.pageData.substring(n - 8, n), 16);
			final int delay = Integer.parseInt(PageParser.pageData.substring(n, n + 8), 16);
			b.durationMs = duration * 1000;
			b.delayMs = delay * 1000;
			n += 11;
			int tipMessageLen = Integer.parseInt(PageParser.pageData.substring(n - 3, n), 16);
			final String substring = PageParser.pageData.substring(n, n + tipMessageLen);
			n = n + tipMessageLen + 3;
			tipMessageLen = Integer.parseInt(PageParser.pageData.substring(n - 3, n), 16);
			final String substring2 = PageParser.pageData.substring(n, n + tipMessageLen);
			b = this.app.tipPanel;
			b.title = substring;
			b.message = substring2;
			if ((b = this.app.tipPanel).owner.timer == null) {
				b.owner.timer = new UpdateThread();
			}
			b.owner.timer.start2();
			if (b.title != null && b.title.startsWith("http")) {
				b.active = true;
			}
			b.show(1);
		}

		n = 0;
		// Each search starts 5 characters past the last match, so a record header is not found
		// twice.
		while ((n = PageParser.pageData.indexOf("\tm", n + 5)) > 0) {
			switch (Integer.parseInt(PageParser.pageData.substring(n + 2, n + 6), 16)) {
			case 16:
				// If the decimal field exceeds a fixed threshold, the target list is compared with
				// the 3 characters after "&ptid=" in the base URL, or with "all". A match makes
				// the URL after it load as type 13.
				if (Integer.parseInt(PageParser.pageData.substring(n + 17, n + 25)) > 10002) {
					this.app.offline = false;
					n += 27;
					int len1 = Integer.parseInt(PageParser.pageData.substring(n - 2, n), 16);
					final String substring3 = PageParser.pageData.substring(n, n + len1);
					n = n + len1 + 3;
					final int n11 = PageLoader.baseUrl.indexOf("&ptid=") + 6;
					if (substring3.indexOf("all") < 0
							&& substring3.indexOf(PageLoader.baseUrl.substring(n11, n11 + 3)) < 0) {
						continue;
					}
					len1 = Integer.parseInt(PageParser.pageData.substring(n - 3, n), 16);
					PageParser.pageData = "0020030aimage/jpeg02b" + PageParser.pageData.substring(n, n + len1) + "j1updata";
					this.startLoad(PageParser.pageData, 13);
					this.app.commandBar.detachListener(this);
					this.app.commandBar.setListener(this);
					return true;
				}
				// A larger 8-hex-digit revision than the saved one is stored, and the URL further
				// on loads as type 13 with a different suffix tag.
				if (Integer.parseInt(PageParser.pageData.substring(n + 6, n + 14), 16) > this.app.config.gridRevision) {
					this.app.config.gridRevision = Integer.parseInt(PageParser.pageData.substring(n + 6, n + 14), 16);
					this.app.saveSettings(this.app.config);
					n += 25;
					final int start = n + Integer.parseInt(PageParser.pageData.substring(n, n + 2), 16) + 2 + 3;
					final int len2 = Integer.parseInt(PageParser.pageData.substring(start - 3, start), 16);
					PageParser.pageData = "0020030aimage/jpeg02b" + PageParser.pageData.substring(start, start + len2) + "gridset";
					this.startLoad(PageParser.pageData, 13);
					this.app.commandBar.detachListener(this);
					this.app.commandBar.setListener(this);
					return true;
				}
				continue;
			case 17: {
				// A single hex digit: 0 selects normal mode and 1 full screen. Only a change is
				// applied.
				final int mode = Integer.parseInt(PageParser.pageData.substring(n + 16, n + 17), 16);
				if ((mode == 0 && this.app.config.fullScreen) | (mode == 1 && !this.app.config.fullScreen)) {
					this.app.config.fullScreen = !this.app.config.fullScreen;
					this.app.saveSettings(this.app.config);
					final UploadForm uploadForm = new UploadForm(this.app, 33, this.app.screenManager, this.appId);
					this.app.showDisplayable(uploadForm);
					return true;
				}
				continue;
			}
			default:
				continue;
			}
		}
		return false;
	}

	/**
	 * Text of the rows in view, one per line. For wrapped text it cuts out from the first visible
	 * line to the last, using the same line-end list as paintPage.
	 */
	private String collectText() {
		String text = "";
		for (int i = 0; i < this.pageData.rows.length - 1
				&& this.pageData.rows[i][1] < this.pageData.scrollY + this.app.scrollOffset; i++) {
			if (this.pageData.rows[i + 1][1] <= this.pageData.scrollY) {
				continue;
			}
			switch (this.pageData.rows[i][0]) {
			case 1:
				int[] is = (int[]) this.pageData.extras[i];
				if (is == null || is.length <= 0) {
					break;
				}
				int row = this.pageData.rows[i][1] - this.pageData.scrollY;
				int lineHeight = UiResources.fontHeights[this.pageData.rows[i][3]] + this.app.config.itemGap;
				if (is.length == 1) {
					text = text + (String) this.pageData.values[i] + "\n";
					break;
				}
				int endIdx = 0;
				int beginIdx = 0;
				for (int j = 1; j < is.length && row <= this.app.scrollOffset; j++) {
					if (row + lineHeight < 0) {
						// line above the screen: move the start past it
						if (is[j] == -100) {
							beginIdx = is[j + 1] + 4;
							j += 3;
						} else {
							row += lineHeight;
							beginIdx = is[j];
						}
					} else {
						if (is[j] == -100) {
							endIdx = is[j + 1] + 4;
							j += 3;
						} else {
							row += lineHeight;
							if (is[j] > 0) {
								endIdx = is[j];
							}
						}
					}
				}
				if (beginIdx >= 0) {
					text = text + ((String) this.pageData.values[i]).substring(beginIdx, endIdx) + "\n";
				}
				break;
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 31:
				text += ((String) this.pageData.values[i]) + "\n";
				break;
			}
		}
		return text;
	}

	/**
	 * Cancels the running request and removes it from the queue so the next task can start.
	 */
	private void releaseBook() {
		if (this.activeRequest != null) {
			TaskQueue.cancel(this.activeRequest);
			this.activeRequest.cancel();
			this.activeRequest = null;
			TaskQueue.startNext();
		}
	}

	public final String[] getOptions() {
		return this.pageData.headers;
	}

	/**
	 * With b true, it stores s (when not null) as pending input and returns "". With b false, it
	 * returns the pending input and clears it.
	 */
	public final String getText(final boolean b, final String s) {
		if (b) {
			if (s != null) {
				this.pendingInput = s;
			}
			return "";
		}
		final String pendingInput = this.pendingInput;
		this.pendingInput = "";
		return pendingInput;
	}

	public final boolean openUrl(final String s, final int n, final boolean b) {
		if (!s.startsWith("http")) {
			if (s.startsWith("m")) {
				this.openUrl(s.substring(1), 0, b);
				this.app.tipPanel.show(1);
			} else if (s.startsWith("local://intra_message/")) {
				this.app.tipPanel.clear();
				this.loading = false;
			} else if (s.startsWith("M")) {
				this.app.tipPanel.clear();
				this.loading = false;
			} else if (this.app.preferences != null) {
				final BookReader preferences = this.app.preferences;
				final String s2 = s;
				if (s2.indexOf("JUMP") >= 0) {
					preferences.showContents(Integer.parseInt(s2.substring(4)));
				} else {
					preferences.open(Integer.parseInt(s2.substring(4)), false);
				}
				return true;
			}
			return true;
		}
		this.releaseBook();
		this.activeRequest = new PageLoader(s + "&byid=" + Storage.keys[3], this, n, b);
		TaskQueue.enqueue(this.activeRequest);
		TaskQueue.startNext();
		return true;
	}

	private void startLoad(final String s, final int n) {
		// "FF" links are read by the book reader: the number from character 21 on is the page to
		// load as an image task. startLoad does not cancel a running request.
		if (s.startsWith("FF")) {
			final String substring = s.substring(21);
			final BookReader preferences = this.app.preferences;
			preferences.view.statusText = "\u56fe\u7247\u8f7d\u5165\u4e2d..";
			preferences.task = 5;
			try {
				preferences.requestedPage = Integer.parseInt(substring);
			} catch (Exception ex) {
			}
			preferences.startThread();
			return;
		}
		this.activeRequest = new PageLoader(s, this, n, false);
		TaskQueue.enqueue(this.activeRequest);
		TaskQueue.startNext();
	}

	/**
	 * Falls back to "*" + screen id when the first value is not text, such as an image.
	 */
	public final String getTitle() {
		if (this.pageData.values[0] instanceof String) {
			return (String) this.pageData.values[0];
		}
		return "*" + this.appId + "*";
	}

	/**
	 * Saves scroll position and highlight as {scrollY, selectedIndex}, the order restoreState
	 * expects.
	 */
	public final int[] saveState() {
		final int[] state;
		(state = new int[2])[0] = this.pageData.scrollY;
		state[1] = this.pageData.selectedIndex;
		return state;
	}

	public final void restoreState(final int[] array) {
		this.loadedPageData.scrollY = array[0];
		this.loadedPageData.selectedIndex = array[1];
		this.updateScrollOffset();
		this.repaint();
	}

	/**
	 * Sends the previous URL as Referer with each request.
	 */
	public final String[] getHeaders() {
		if (this.previousUrl != null) {
			return new String[] { "Referer", this.previousUrl };
		}
		return null;
	}

	/**
	 * Loads the home URL (request type 19) in the background when nothing else is loading.
	 */
	private void autoLoadHome() {
		if (this.activeRequest == null && this.homeUrl.startsWith("http")) {
			this.openUrl(this.homeUrl, 19, true);
		}
	}

	public final byte getPageId() {
		return this.appId;
	}

	public final String takePending() {
		return this.getText(false, "");
	}

	public final void setPosition(final int n, final int n2) {
	}

	public final boolean setVisible(final boolean b) {
		return true;
	}

	/**
	 * Returns the loading flag, so it is true while a page is still loading.
	 */
	public final boolean isFinished() {
		return this.loading;
	}

	public final void release() {
		this.app.screenManager.removeScreen(this.appId);
	}
}
