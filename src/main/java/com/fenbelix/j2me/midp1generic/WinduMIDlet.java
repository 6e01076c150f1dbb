/*
 * Starts a MIDP reader client and holds the helpers its screens share. The constructor builds a
 * device query string, reads the bundled byset.txt and runs loadSettings, then initUi. When
 * byset.txt sets LoadbarLen it first shows a SplashCanvas, whose loadProgress each step raises.
 * loadSettings merges the persisted RecordStorage.settings slots with byset.txt defaults into a
 * Settings object and decodes a flag word, and applySettings writes both back in the same layout.
 * The remaining methods build and sign URLs, read resources, parse "key=value]" config text, wrap
 * text, open dialogs and hand links to the platform. Shared state lives in the static instance,
 * dataStore and distrSuffix, and in RecordStorage and DownloadTask statics.
 */
package com.fenbelix.j2me.midp1generic;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.BookReader;
import unnamed.BrowserPage;
import unnamed.Credentials;
import unnamed.DownloadScreen;
import unnamed.DownloadTask;
import unnamed.FavoriteList;
import unnamed.OptionFlag;
import unnamed.ImageCache;
import unnamed.LoginScreen;
import unnamed.MainMenuScreen;
import unnamed.MenuCanvas;
import unnamed.MenuListener;
import unnamed.MenuScreen;
import unnamed.MessageCanvas;
import unnamed.MessageDialog;
import unnamed.MessageParser;
import unnamed.NetworkTask;
import unnamed.NoteScreen;
import unnamed.QueueTicker;
import unnamed.RecordStorage;
import unnamed.SceneCanvas;
import unnamed.Settings;
import unnamed.SplashCanvas;
import unnamed.SyncTask;
import unnamed.TranslatedGraphics;
import unnamed.UiResources;
import unnamed.UpdateChecker;
import unnamed.YuvFader;

/**
 * The constructor stores the single instance in the static instance, and other code reaches the
 * MIDlet and its canvas through that field.
 */
public class WinduMIDlet extends MIDlet {

    /**
     * Created in initUi and refreshed by checkStartup after settings are encoded.
     */
    public MenuScreen softKeyBar = null;
    /**
     * Created in initUi; its leftToRight flag comes from CmdStyle in byset.txt.
     */
    public MessageCanvas commandBar = null;
    /**
     * Created in checkStartup only when settings.smoothScroll is on; otherwise it stays null.
     */
    public SyncTask helpOverlay = null;

    public NetworkTask keyHandler;
    public QueueTicker queueTicker;
    /**
     * Holds the form of the help dialog that checkStartup opens.
     */
    public MenuCanvas dialog;

    public OptionFlag fileBrowser = null;

    public BookReader mediaPlayer;
    /**
     * Created and loaded in initUi only when the FileConnection version property is present;
     * exitApp saves its state when it is non-null.
     */
    public DownloadScreen fileStore;
    public boolean fileConnAvailable = false;

    public Settings settings;
    /**
     * Set to "&distr=" plus the ByreadReg application property in initUi; it stays "" if that
     * lookup throws.
     */
    public static String distrSuffix = "";

    public static WinduMIDlet instance;
    /**
     * Created in the constructor before initUi, which uses it to compute UiResources.WHITE.
     */
    public static YuvFader dataStore;
    public ImageCache layout;
    /**
     * Created in loadSettings during startup.
     */
    public FavoriteList settingsStore;

    /**
     * Non-null only while the splash is shown; checkStartup stops it and clears this field.
     */
    private SplashCanvas loadingBar = null;

    private Display display = null;

    // State
    public String extraText = "";
    public boolean dirty = false;
    public String auxText = null;
    public String spareText = null;
    /**
     * Startup raises it to 40, 60, 95 and then 121 as loading goes on.
     */
    public int loadProgress = 0;

    /**
     * When true, openUrl keeps the caller's URL and action and sets entryCode to null.
     */
    public boolean skipStats = false;

    /**
     * The id of the cached info NoteScreen, or -1 until showInfoScreen first creates it.
     */
    private byte infoScreenId = -1;
    /**
     * The id of the cached help NoteScreen, or -1 until showHelpScreen first creates it.
     */
    private byte helpScreenId = -1;
    /**
     * Derived by loadSessionKey and appended to every URL signed by buildSignedUrl.
     */
    private String sessionKey = "";
    /**
     * The tab-delimited record that openUrl builds from the page name and URL.
     */
    public String entryCode = "";
    /**
     * Always non-null, and at most copyBoardSize characters long.
     */
    private String statusText = "";

    /**
     * Called from initUi after screenWidth is measured, so the width passed to DownloadTask is the
     * real canvas width.
     */
    public final void resetFileConnection() {
        this.fileConnAvailable = false;
        DownloadTask.setJswParam(this.screenWidth);
    }

    public WinduMIDlet() {
        instance = this;
        // A platform string such as "ABC/1.2" is cut at the slash, giving baseQuery
        // "&bbid=10007&sjid=ABC". A slash at index 0 keeps the whole string.
        String platform = System.getProperty("microedition.platform");
        DownloadTask.baseQuery = "&bbid=10007&sjid=";
        if (platform != null) {
            int slash = platform.indexOf("/");
            if (slash > 0) {
                platform = platform.substring(0, slash);
            }
            DownloadTask.baseQuery += platform;
        }

        // This must exist before initUi, which blends the background colour through it.
        dataStore = new YuvFader();
        this.display = Display.getDisplay(this);
        // byset.txt is read once here and handed to loadSettings, so both use the same text.
        String bySetContent = this.readResourceText("byset.txt");

        // When PTID is missing, getParam returns "", so the query gets "&ptid=" with no value.
        DownloadTask.prependBaseQuery("&ptid=" + getParam(bySetContent, "PTID"));
        this.settings = new Settings();
        // byset.txt must hold LoadbarLen as an integer, because getIntParam throws on a missing
        // key and construction then fails.
        int loadbarLen = this.getIntParam(bySetContent, "LoadbarLen");
        // A length of zero skips the splash and runs the whole startup, including checkStartup,
        // right here.
        if (loadbarLen == 0) {
            this.loadSettings(bySetContent);
            this.initUi();
            this.checkStartup();
            return;
        }
        // The splash is shown before the slow steps so that it can display loadProgress. This
        // branch ends after initUi and does not call checkStartup itself.
        this.loadingBar = new SplashCanvas(this);
        this.setScreen(this.loadingBar);
        this.loadProgress = 40;
        this.loadSettings(bySetContent);
        this.loadProgress = 60;
        this.initUi();
    }

    /**
     * Fills this.settings from storage or byset.txt. The slots used are settings[0] for the flag
     * word and settings[2] for the "FC" field blob. It also creates settingsStore.
     */
    private void loadSettings(String bySetContent) {
        if (this.loadingBar != null) {
            // The splash receives its step length from the same LoadbarLen key that the
            // constructor checked.
            this.loadingBar.progressStep = this.getIntParam(bySetContent, "LoadbarLen");
        }
        String remainderCache;
        // The "V420" record works as a marker. On the first run without it, the raw settings are
        // read and the marker is written, and later runs use readSettings.
        if (RecordStorage.readRecord("V420", 1) == null) {
            remainderCache = RecordStorage.readRawSettings();
            RecordStorage.writeRecord("V420", "0", 1);
        } else {
            remainderCache = RecordStorage.readSettings();
        }
        this.settingsStore = new FavoriteList();
        // This fills RecordStorage.settings. checkStartup and other methods also use slots 1, 3
        // and 4: soft keys, a user id and the session-key source.
        RecordStorage.parseSettings(remainderCache);
        String settingsBlob = "";
        int flags = 0;
        // There are three cases. A blob without the "FC\n" prefix is migrated from the older
        // layout unless the data is "virgin". A blob with the prefix is used as stored. Otherwise
        // settingsBlob stays empty and defaults are built below.
        if (RecordStorage.settings == null || !RecordStorage.settings[2].startsWith("FC\n")) {
            // The "virgin" data skips migration, leaving settingsBlob empty so that the byset.txt
            // defaults apply.
            if (!"virgin".equals(remainderCache)) {
                // Older record layout: take the user's values and fill the rest from byset.txt
                String endMarker = RecordStorage.settings[2];
                // The older blob has a 3-character prefix and then six newline-terminated fields:
                // theme, scrollStep, colorSetFile, bgmPath, renderQuality and volume. For example,
                // "XX\n2\n5\nc.txt\nm.mid\n1\n3\n" gives theme 2 and volume 3.
                Settings target = this.settings;
                String source = endMarker;
                Settings dest = target;
                int fieldEnd;
                int searchPos = 0;
                fieldEnd = source.indexOf("\n",
                        3);
                dest.setTheme(Integer.parseInt(source.substring(3, fieldEnd)));
                searchPos = fieldEnd + 1;
                fieldEnd = source.indexOf("\n",
                        searchPos);
                dest.scrollStep = Integer.parseInt(source.substring(searchPos,
                        fieldEnd));
                searchPos = fieldEnd + 1;
                fieldEnd = source.indexOf("\n",
                        searchPos);
                dest.colorSetFile = source.substring(searchPos,
                        fieldEnd);
                searchPos = fieldEnd + 1;
                fieldEnd = source.indexOf("\n",
                        searchPos);
                dest.bgmPath = source.substring(searchPos,
                        fieldEnd);
                searchPos = fieldEnd + 1;
                fieldEnd = source.indexOf("\n",
                        searchPos);
                dest.renderQuality = Integer.parseInt(source.substring(searchPos,
                        fieldEnd));
                searchPos = fieldEnd + 1;
                fieldEnd = source.indexOf("\n",
                        searchPos);
                dest.volume = Integer.parseInt(source.substring(searchPos,
                        fieldEnd));

                // This rebuilds the blob in the 11-field FC layout. The parser below reads the
                // byset.txt values at positions 3, 4, 6, 7 and 8 as startPage, sortMode, lastPage,
                // bookmarkId and alpha. The user's six migrated values keep their own positions.
                settingsBlob = "FC\n" + this.settings.themeIndex + "\n" + this.settings.scrollStep + "\n" + getParam(bySetContent, "WSetInterlaced") + "\n" + getParam(bySetContent, "WSetUnderLine") + "\n" + this.settings.colorSetFile + "\n" + getParam(bySetContent, "WSetBKFontColor") + "\n" + getParam(bySetContent, "WSetBKBGColor") + "\n" + getParam(bySetContent, "WSetBKLightColor") + "\n" + this.settings.bgmPath + "\n" + this.settings.renderQuality + "\n" + this.settings.volume + "\n";
                flags = this.getIntParam(bySetContent, "LinkType");
                // LinkType fills the low bits, and the top five bits are set as a marker. As an
                // int, 0xf8000000 is -134217728, the value tested below.
                flags |= 0xf8000000;
            }
        } else if (RecordStorage.settings[2].startsWith("FC\n")) {
            settingsBlob = RecordStorage.settings[2];
            // settings[0] holds the flag word as a decimal string, and parseInt throws if it is
            // not numeric.
            flags = Integer.parseInt(RecordStorage.settings[0]);
        }
        // When no blob is available, all 11 fields come from byset.txt in the order that the
        // parser below expects.
        if (settingsBlob.length() <= 0) {
            String fontSize = getParam(bySetContent, "WSetFont");
            String lineHeight = getParam(bySetContent, "WSetLineSpace");
            String imageMode = getParam(bySetContent, "WSetInterlaced");
            String linkMode = getParam(bySetContent, "WSetUnderLine");
            String colorMode = getParam(bySetContent, "WSetSysColor");
            String textColor = getParam(bySetContent, "WSetBKFontColor");
            String altTextColor = getParam(bySetContent, "WSetBKBGColor");
            String borderColor = getParam(bySetContent, "WSetBKLightColor");
            String soundMode = getParam(bySetContent, "WSetMesMusic");
            String locationMode = getParam(bySetContent, "WSetWincount");
            int readMode = this.getIntParam(bySetContent, "gridUrlsUpdataID");
            // The order of fields is the contract with the parser: themeIndex, scrollStep,
            // startPage, sortMode, colorSetFile, lastPage, bookmarkId, alpha, bgmPath,
            // renderQuality, volume.
            settingsBlob = "FC\n" + fontSize + "\n" + lineHeight + "\n" + imageMode + "\n" + linkMode + "\n" + colorMode + "\n" + textColor + "\n" + altTextColor + "\n" + borderColor + "\n" + soundMode + "\n" + locationMode + "\n" + readMode + "\n";
            flags = this.getIntParam(bySetContent, "LinkType");
            flags |= 0xf8000000;
        }
        Settings target = this.settings;
        int flagsVal = flags;
        String content = settingsBlob;
        // Each field runs from just after the previous "\n" to the next one. In each call,
        // substring's first argument is evaluated before the embedded assignment in its second, so
        // the start uses the old separatorIndex. Reordering those expressions would shift every
        // field.
        if (content.startsWith("FC\n")) {
            int separatorIndex = content.indexOf("\n",
                    3);
            target.setTheme(Integer.parseInt(content.substring(3, separatorIndex)));
            target.scrollStep = Integer.parseInt(content.substring(separatorIndex + 1, separatorIndex = content.indexOf("\n",
                    separatorIndex + 1)));
            target.startPage = Integer.parseInt(content.substring(separatorIndex + 1, separatorIndex = content.indexOf("\n",
                    separatorIndex + 1)));
            target.sortMode = Integer.parseInt(content.substring(separatorIndex + 1, separatorIndex = content.indexOf("\n",
                    separatorIndex + 1)));
            target.colorSetFile = content.substring(separatorIndex + 1, separatorIndex = content.indexOf("\n",
                    separatorIndex + 1));
            target.lastPage = Integer.parseInt(content.substring(separatorIndex + 1, separatorIndex = content.indexOf("\n",
                    separatorIndex + 1)));
            target.bookmarkId = Integer.parseInt(content.substring(separatorIndex + 1, separatorIndex = content.indexOf("\n",
                    separatorIndex + 1)));
            target.alpha = Integer.parseInt(content.substring(separatorIndex + 1, separatorIndex = content.indexOf("\n",
                    separatorIndex + 1)));
            target.bgmPath = content.substring(separatorIndex + 1, separatorIndex = content.indexOf("\n",
                    separatorIndex + 1));
            target.renderQuality = Integer.parseInt(content.substring(separatorIndex + 1, separatorIndex = content.indexOf("\n",
                    separatorIndex + 1)));
            // The last field does not advance separatorIndex, because nothing is read after
            // volume.
            target.volume = Integer.parseInt(content.substring(separatorIndex + 1, content.indexOf("\n",
                    separatorIndex + 1)));
            // Look up the device IMEI from the first system property that yields a value
            target.lastSearch = "&imei=000000000000000";
            // lastSearch keeps its default unless a property yields at least 15 digits. The loop
            // stops at the first property with a non-empty value, even when that value has too few
            // digits.
            String imeiValue = null;
            for (int keyIndex = 0; keyIndex < target.imeiPropertyKeys.length; keyIndex++) {
                imeiValue = target.lastQuery = System.getProperty(target.imeiPropertyKeys[keyIndex]);
                if (imeiValue != null && imeiValue.length() > 0) {
                    char[] digitChars = imeiValue.toCharArray();
                    StringBuffer onlyDigits = new StringBuffer();
                    for (int charIndex = 0; charIndex < digitChars.length; charIndex++) {
                        // Only ASCII digits are kept, so "IMEI:123456789012345" becomes
                        // "123456789012345" and lastSearch becomes "&imei=123456789012345".
                        if (digitChars[charIndex] >= '0' & digitChars[charIndex] <= '9') {
                            onlyDigits.append(digitChars[charIndex]);
                        }
                    }
                    imeiValue = target.lastQuery = null;
                    target.pageOffset = 1;
                    imeiValue = target.lastQuery = onlyDigits.toString();
                    if (imeiValue.length() >= 15) {
                        target.lastSearch = "&imei=" + imeiValue;
                    }
                    break;
                }
            }
            // pageOffset ends at -1 on every path through the loop. Clearing imeiPropertyKeys
            // means this lookup cannot run again on the same Settings object.
            target.pageOffset = -1;
            target.imeiPropertyKeys = null;
        }
        // The mask keeps bits 24 to 31, so the flags are decoded only when the word carries the
        // marker that applySettings writes. For example, 0xf8000050 sets playSound (0x40) and
        // fullScreen (0x10) and clears the other seven. A word without the marker leaves all nine
        // flags unchanged.
        if ((flagsVal & ~0xffffff) == -134217728) {
            if ((flagsVal & 0x100) > 0) {
                target.debugMode = true;
            } else {
                target.debugMode = false;
            }
            if ((flagsVal & 0x80) > 0) {
                target.showFps = true;
            } else {
                target.showFps = false;
            }
            if ((flagsVal & 0x40) > 0) {
                target.playSound = true;
            } else {
                target.playSound = false;
            }
            if ((flagsVal & 0x20) > 0) {
                target.playMusic = true;
            } else {
                target.playMusic = false;
            }
            if ((flagsVal & 0x10) > 0) {
                target.fullScreen = true;
            } else {
                target.fullScreen = false;
            }
            if ((flagsVal & 0x8) > 0) {
                target.smoothScroll = true;
            } else {
                target.smoothScroll = false;
            }
            if ((flagsVal & 0x4) > 0) {
                target.showHints = true;
            } else {
                target.showHints = false;
            }
            if ((flagsVal & 0x2) > 0) {
                target.autoSave = true;
            } else {
                target.autoSave = false;
            }
            if ((flagsVal & 0x1) > 0) {
                target.invertKeys = true;
            } else {
                target.invertKeys = false;
            }
        }
    }

    /**
     * Reads the ByreadReg application property and builds the canvas, soft-key bar and command
     * bar. It then detects FileConnection and applies layout values from byset.txt and the
     * colour-set file. loadSettings must have run first.
     */
    private void initUi() {
        try {
            String registerQuery = "cmd=reg&distr=" + this.getAppProperty("ByreadReg");
            distrSuffix = "&distr=" + this.getAppProperty("ByreadReg");
        } catch (Exception exception) {
        }
        this.canvas = new SceneCanvas(this);
        this.layout = new ImageCache();
        // One row of settings.rowHeight is reserved at the bottom, and toggleBottom later flips
        // between that and the full height.
        this.screenHeight = this.canvas.getHeight();
        this.bottomY = this.screenHeight - this.settings.rowHeight;
        this.screenWidth = this.canvas.getWidth();
        this.softKeyBar = null;
        this.softKeyBar = new MenuScreen(this);
        this.commandBar = null;
        this.commandBar = new MessageCanvas(this);
        this.loadProgress = 95;
        // The optional FileConnection API is detected by its version property. When present, a
        // DownloadScreen is created and its tasks loaded; when absent, or when anything throws,
        // resetFileConnection runs instead.
        try {
            String fcVer = System.getProperty("microedition.io.file.FileConnection.version");
            if (fcVer != null) {
                this.fileConnAvailable = true;
                this.fileStore = null;
                this.fileStore = new DownloadScreen(this);
                this.fileStore.loadTasks();
            } else {
                this.resetFileConnection();
            }
        } catch (Exception exception) {
            this.resetFileConnection();
        }
        // The canvas is measured again after the bars are built, and each value is only ever
        // raised.
        if (this.canvas.getHeight() > this.screenHeight) {
            this.screenHeight = this.canvas.getHeight();
            this.bottomY = this.screenHeight - this.settings.rowHeight;
        }
        if (this.screenWidth < this.canvas.getWidth()) {
            this.screenWidth = this.canvas.getWidth();
        }
        // The indexOf guard adds "&jsw=" once, even if the parameter already came from elsewhere.
        if (DownloadTask.queryParams.indexOf("&jsw") < 0) {
            DownloadTask.queryParams = DownloadTask.queryParams + "&jsw=" + this.screenWidth;
        }
        // readConfig opens the file named by settings.colorSetFile, so this depends on
        // loadSettings. bgColor comes from its "bbg" key.
        String colorContent = this.readConfig();
        this.bgColor = instance.getIntParam(colorContent, "bbg");
        instance.getIntParam(colorContent, "gbk");
        // byset.txt is read again here because colorContent is reused for the key and style
        // settings.
        colorContent = this.readResourceText("byset.txt");
        this.softKeyBar.reversed = this.getIntParam(colorContent, "CmdStyle") != 0;
        this.softKeyBar.setKeyCodes(this.getIntParam(colorContent, "LSKey"), this.getIntParam(colorContent, "RSKey"));
        this.commandBar.leftToRight = this.getIntParam(colorContent, "CmdStyle") != 0;
        int leftKey = this.getIntParam(colorContent, "LSKey");
        int rightKey = this.getIntParam(colorContent, "RSKey");
        // CmdStyle decides which soft key goes to leftSoftKey and which to rightSoftKey.
        if (this.commandBar.leftToRight) {
            this.commandBar.midlet.leftSoftKey = leftKey;
            this.commandBar.midlet.rightSoftKey = rightKey;
        } else {
            this.commandBar.midlet.leftSoftKey = rightKey;
            this.commandBar.midlet.rightSoftKey = leftKey;
        }
        // copyBoardSize is the cap that setStatusText later applies.
        this.freeMemory = this.getIntParam(colorContent, "FreeMemorry");
        this.copyBoardSize = this.getIntParam(colorContent, "CopyBoardSize");
        this.getIntParam(colorContent, "SrcHeight");
        this.getIntParam(colorContent, "SrcWidth");
        // WHITE is blended through dataStore rather than used as plain 0xffffff.
        UiResources.WHITE = dataStore.blendFromBackground(0xffffff);
        this.loadProgress = 121;
    }

    /**
     * With screenHeight 320 and rowHeight 20, bottomY alternates between 300 and 320.
     */
    public final void toggleBottom() {
        if (this.bottomY == this.screenHeight) {
            this.bottomY = this.screenHeight - this.settings.rowHeight;
        } else {
            this.bottomY = this.screenHeight;
        }
    }

    /**
     * Runs after startup. It re-encodes the settings on a first run or for an unmarked flag word,
     * applies stored soft keys and opens the main menu. It then stops the splash and decides
     * whether to prompt for an update check or show the intro dialog.
     */
    public final void checkStartup() {
        String introText = "";
        // A returning user has stored, non-virgin settings and a settings[3] of at least three
        // characters.
        if (RecordStorage.settings != null && !RecordStorage.settings[0].equals("virgin") && RecordStorage.settings[3].length() >= 3) {
            // The length test comes first so that parseInt is never called on a short settings[0].
            // An unmarked flag word is rewritten through applySettings.
            if (RecordStorage.settings[0].length() < 3 || (Integer.parseInt(RecordStorage.settings[0]) & ~0xffffff) != -134217728) {
                this.applySettings(this.settings);
                this.softKeyBar.refreshStatus();
                this.commandBar.saveKeySettings();
            }
        } else {
            // A first run gets a fresh five-slot array with "0" in slots 3 and 4. It is filled by
            // applySettings before the bars refresh.
            if (RecordStorage.settings == null || RecordStorage.settings[0].equals("virgin")) {
                RecordStorage.settings = new String[5];
                RecordStorage.settings[0] = "";
                RecordStorage.settings[1] = "";
                RecordStorage.settings[2] = "";
                RecordStorage.settings[3] = "0";
                RecordStorage.settings[4] = "0";
                this.applySettings(this.settings);
                this.softKeyBar.refreshStatus();
                this.commandBar.saveKeySettings();
                this.settings.updateQuality(true);
            }
            // pageOffset selects which of the two intro texts is offered.
            if (this.settings.pageOffset == 0) {
                introText = "\u6b22\u8fce\u60a8\u4f7f\u7528\u767e\u9605\uff0c\u767b\u9646\u6ce8\u518c\u524d\u8bf7\u5c06\u60a8\u624b\u673a\u7684\u4e0a\u7f51\u63a5\u5165\u70b9\u8bbe\u7f6e\u4e3a\u201ccmwap\u201d\u6216\u201c\u79fb\u52a8\u68a6\u7f51\u201d\u3002\u4e3b\u754c\u9762\u4e2d\"1\"\u952e\u8bfb\u4e66\u793e\u533a\u95f4\u5207\u6362\uff0c\"7\"\u952e\u8fdb\u5165\u8bbe\u7f6e\uff0c\"0\"\u952e\u5207\u6362\u5168\u5c4f\u3002";
            } else {
                introText = "\u6b22\u8fce\u60a8\u4f7f\u7528\u767e\u9605\uff0c\u4e3b\u754c\u9762\u4e2d\"1\"\u952e\u8bfb\u4e66\u793e\u533a\u95f4\u5207\u6362\uff0c\"7\"\u952e\u8fdb\u5165\u8bbe\u7f6e\uff0c\"0\"\u952e\u5207\u6362\u5168\u5c4f\u3002";
            }
        }
        // settings[1] is "<left soft key>h<right soft key>". For example, "3h4" gives 3 and 4. An
        // "h" at index 0, or none at all, leaves the soft keys unchanged.
        int separatorIndex = RecordStorage.settings[1].indexOf("h");
        // An index greater than zero requires at least one digit before "h"; parseInt throws if
        // either side is not numeric.
        if (separatorIndex > 0) {
            this.leftSoftKey = Integer.parseInt(RecordStorage.settings[1].substring(0, separatorIndex));
            this.rightSoftKey = Integer.parseInt(RecordStorage.settings[1].substring(separatorIndex + 1));
        }
        if (this.settings.smoothScroll) {
            this.helpOverlay = new SyncTask(this);
        }
        // Passing -1 makes openScreen show a new main menu rather than replace a screen slot.
        this.openScreen((byte) -1);
        // Clearing running stops the splash before the main UI takes over.
        if (this.loadingBar != null) {
            SplashCanvas bar = this.loadingBar;
            bar.running = false;
            this.loadingBar = null;
        }
        this.settings.updateQuality(false);
        boolean updateShown = false;
        UpdateChecker checker = new UpdateChecker(this.canvas);
        long nextCheckDay = 0L;
        long today;
        // "checkData" stores a day number, that is milliseconds divided by 86400000. When it is
        // absent, today plus intervalDays is written. For example, day 20000 with interval 7
        // stores 20007.
        if (RecordStorage.readRecord("checkData", 1) != null) {
            nextCheckDay = Long.parseLong(RecordStorage.readRecord("checkData", 1));
        } else {
            today = System.currentTimeMillis();
            nextCheckDay = today / 86400000L + checker.intervalDays;
            RecordStorage.writeRecord("checkData", nextCheckDay + "", 1);
        }
        // The prompt appears when checker.lastCheckDay is more than intervalDays past the stored
        // day. For example, 20020 - 20007 = 13 > 7. checker.lastCheckDay then becomes the new
        // stored value.
        if (checker.lastCheckDay - nextCheckDay > checker.intervalDays) {
            showDialog(WinduMIDlet.instance.canvas, "/bypic/prompt.png", "\u65b0\u7248\u68c0\u6d4b", "\u60a8\u5df2\u5f88\u4e45\u6ca1\u68c0\u6d4b\u65b0\u7248\u672c\u4e86\uff0c\u68c0\u6d4b\u662f\u5426\u6709\u65b0\u7248\u672c\uff1f", new String[][]{{"\u68c0\u6d4b", "BNOKCKNV"}, {"\u53d6\u6d88", "BNCL"}});
            RecordStorage.writeRecord("checkData", checker.lastCheckDay + "", 1);
            updateShown = true;
        }
        // The intro dialog appears only if no update prompt was shown, intro text exists and
        // playSound is set.
        if (!updateShown && introText.length() > 0 && this.settings.playSound) {
            MessageDialog helpDialog = new MessageDialog(this.canvas, "\u4f7f\u7528\u5411\u5bfc", null, introText, new String[][]{{"\u4e0d\u518d\u63d0\u793a", "BNOKOWN0HELP"}, {"\u8fd4\u56de", "BNCL"}}, true);
            this.dialog = helpDialog.form;
            helpDialog.dismiss();
        }
    }

    /**
     * All startup work happens in the constructor, so starting or resuming does nothing here.
     */
    public void startApp() {
    }

    public void pauseApp() {
    }

    /**
     * notifyDestroyed is called whatever the unconditional flag is.
     */
    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    /**
     * When the recorded main menu no longer exists, a new one is opened. Otherwise the menu is
     * shown again and the screen for screenId is removed, unless screenId is the menu itself.
     */
    public final void switchScreen(byte screenId) {
        if (this.canvas.findScreen(this.currentScreenId) == null) {
            this.openScreen(screenId);
        } else {
            this.canvas.showScreen(this.canvas.findScreen(this.currentScreenId));
            if (this.currentScreenId != screenId) {
                this.canvas.removeScreen(screenId);
            }
        }
        System.gc();
    }

    /**
     * Each call builds a new MainMenuScreen and records its id. An index of 0 or more replaces
     * that slot, and a negative index just shows the menu. Exceptions are printed and swallowed.
     */
    private void openScreen(byte currentMenuIndex) {
        try {
            MainMenuScreen menu = new MainMenuScreen();
            this.currentScreenId = menu.menuId;
            if (currentMenuIndex >= 0) {
                this.canvas.replaceScreen(currentMenuIndex, menu);
            } else {
                this.canvas.showScreen(menu);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void setScreen(Displayable current) {
        this.display.setCurrent(current);
    }

    public final Display getDisplay() {
        return this.display;
    }

    public final Displayable getCurrentScreen() {
        return this.display.getCurrent();
    }

    /**
     * A new mode-2 NoteScreen is pushed on each call; it is not cached.
     */
    public final void showMainMenu() {
        NoteScreen sideBarScreen = new NoteScreen(this, 2);

        this.canvas.pushScreen(sideBarScreen);
    }

    /**
     * A new mode-5 NoteScreen carrying the three texts is pushed on each call.
     */
    public final void showMessage(String title, String moreText, String visitorText) {
        NoteScreen announcementScreen = new NoteScreen(this, 5, title, moreText, visitorText);

        this.canvas.pushScreen(announcementScreen);
    }

    /**
     * The info screen is created and set up once. It is reused while the canvas can still find it
     * by infoScreenId.
     */
    public final void showInfoScreen() {
        NoteScreen infoScreen = (NoteScreen) this.canvas.findScreen(this.infoScreenId);
        if (infoScreen == null) {
            infoScreen = new NoteScreen(this, 1);
            this.infoScreenId = infoScreen.screenId;
            infoScreen.showSettingsMenu();
        }
        this.canvas.pushScreen(infoScreen);
    }

    /**
     * The help screen loads helpintro.rul only when it is created. Later calls reuse it while the
     * canvas still holds it.
     */
    public final void showHelpScreen() {
        NoteScreen helpPanel = (NoteScreen) this.canvas.findScreen(this.helpScreenId);
        if (helpPanel == null) {
            helpPanel = new NoteScreen(this, 3);
            this.helpScreenId = helpPanel.screenId;
            helpPanel.showHelpRules("helpintro.rul");
        }
        this.canvas.pushScreen(helpPanel);
    }

    /**
     * The screen must be a BrowserPage, because it is looked up twice and cast each time.
     */
    public final void showTextOnScreen(String text, byte screenId) {
        ((BrowserPage) this.canvas.findScreen(screenId)).appendInput(text);
        ((BrowserPage) this.canvas.findScreen(screenId)).dismiss();
    }

    /**
     * settings[4] passes through transformString, and then only characters at even indexes are
     * kept. For example, "a1b2c3" becomes "abc". An exception in the loop leaves sessionKey
     * transformed but not reduced.
     */
    public final void loadSessionKey() {
        if (RecordStorage.settings[4] != null) {
            try {
                this.sessionKey = WinduMIDlet.transformString(RecordStorage.settings[4]);
                // Keep every second character of the transformed value
                String selectedCharacters = "";
                for (int characterIndex = 0; characterIndex < this.sessionKey.length(); characterIndex += 2) {
                    selectedCharacters += this.sessionKey.charAt(characterIndex);
                }
                this.sessionKey = selectedCharacters;
            } catch (Exception exception) {
            }
        }
    }

    // Appends a "bm" signature built from a random slice of the salt, its offset in hex and the session key
    public final String buildSignedUrl(String targetUrl) {
        // Any exception leaves the result at "" or at the transformed URL, whichever was last
        // assigned.
        String userFragment = "";
        try {
            userFragment = WinduMIDlet.transformString(targetUrl);
            Random randomNumberSource = new Random();
            String serverText = "SIGNING_SALT_PLACEHOLDER";
            // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder is
            // non-negative. sliceStart ranges from 0 to the salt length minus 17, so an
            // 8-character slice always fits.
            int sliceStart = (randomNumberSource.nextInt() & Integer.MAX_VALUE) % (serverText.length() - 16);
            String hashSuffix = "";
            // sliceStart is written as two lowercase hex digits; for example, 27 becomes "1b".
            // This holds for offsets below 256.
            if (sliceStart / 16 < 10) {
                hashSuffix = hashSuffix + (char) (sliceStart / 16 + 48);
            } else {
                hashSuffix = hashSuffix + (char) (sliceStart / 16 - 10 + 97);
            }
            if (sliceStart % 16 < 10) {
                hashSuffix = hashSuffix + (char) (sliceStart % 16 + 48);
            } else {
                hashSuffix = hashSuffix + (char) (sliceStart % 16 - 10 + 97);
            }
            String saltValue = serverText.substring(sliceStart, sliceStart + 8);
            userFragment = WinduMIDlet.transformString(saltValue + userFragment);
            // The last two characters of the digest are dropped before the hex offset and session
            // key are appended, giving "&bm=<digest minus 2><hh><sessionKey>".
            userFragment = targetUrl + "&bm=" + userFragment.substring(0, userFragment.length() - 2) + hashSuffix + this.sessionKey;
        } catch (Exception signatureException) {
        }
        return userFragment;
    }

    /**
     * Returns the Credentials result, or the input unchanged if construction or computation
     * throws.
     */
    private static String transformString(String rawValue) {
        String transformedValue;
        try {
            Credentials signer = new Credentials(rawValue);
            signer.compute();
            transformedValue = signer.getResult();
        } catch (Exception transformException) {
            return rawValue;
        }
        return transformedValue;
    }

    public static String normalizeUrl(String link) {
        if (!link.startsWith("http") && !link.toLowerCase().startsWith("http://")) {
            link = "http://" + link;
        }
        if (link.indexOf("?") < 0) {
            link = link + "?";
        }
        if (link.endsWith("?")) {
            link = link + "y=b";
        }
        return link;
    }

    public static String addTicket(String link, String ticket) {
        if (!link.startsWith("http") && !link.toLowerCase().startsWith("http://")) {
            link = "http://" + link;
        }
        if (link.indexOf("?") < 0) {
            link = link + "?";
        }
        String ticketParam;
        if (link.endsWith("?")) {
            ticketParam = "ticket=";
            ticketParam = link + ticketParam + ticket;
        } else {
            ticketParam = "&ticket=";
            ticketParam = link + ticketParam + ticket;
        }
        link = ticketParam;
        return link;
    }

    /**
     * Download tasks are saved before the MIDlet is destroyed.
     */
    public final void exitApp() {
        if (this.fileStore != null) {
            RecordStorage.saveState(this.fileStore);
        }
        this.destroyApp(true);
    }

    // Fills lines with start/end character offsets of each wrapped line
    public static void wrapText(Vector lines, String fullText, Font font, int pixelWidth) {
        // Trailing "\n" and "\r" are trimmed first. This ensures the newline skip below never runs
        // past the end. fullText must contain at least one other character.
        int textEnd = fullText.length() - 1;
        char lastChar = fullText.charAt(textEnd);
        for (; lastChar == '\n' || lastChar == '\r'; lastChar = fullText.charAt(textEnd)) {
            textEnd--;
        }
        String remainingText = fullText.substring(0, textEnd + 1);
        lines.removeAllElements();
        int lineWidth = 0;
        int scanIndex = 0;
        // The vector alternates start and end offsets as strings. With 10-pixel characters, a
        // width of 30 and "abcde", "d" reaches 40 > 30, so the vector holds 0,3,3,5, which means
        // lines [0,3) and [3,5).
        lines.addElement("0");
        for (; scanIndex < remainingText.length(); scanIndex++) {
            char currentChar = remainingText.charAt(scanIndex);
            if ((lineWidth += font.charWidth(currentChar)) > pixelWidth) {
                lines.addElement(scanIndex + "");
                lines.addElement(scanIndex + "");
                lineWidth = font.charWidth(currentChar);
            } else if (currentChar == '\n' || currentChar == '\r') {
                lines.addElement(scanIndex + "");
                scanIndex++;
                for (lastChar = remainingText.charAt(scanIndex); lastChar == '\n' || lastChar == '\r'; lastChar = remainingText.charAt(scanIndex)) {
                    scanIndex++;
                }
                lines.addElement("" + scanIndex);
                // lineWidth starts with the first character's width, because the loop's increment
                // steps past it without measuring it again.
                lineWidth = font.charWidth(lastChar);
            }
        }
        lines.addElement("" + remainingText.length());
    }

    /**
     * A null body gets a default label. body goes to MessageDialog in second position and title in
     * third, and the dialog is created non-modal.
     */
    public static void showDialog(MenuListener parentScreen, String title, String body, String message, String[][] actions) {
        if (body == null) {
            body = "\u63d0\u793a\u4fe1\u606f";
        }
        MessageDialog dialog = new MessageDialog(parentScreen, body, title, message, actions, false);
        dialog.dismiss();
    }

    /**
     * Same as the overload above, but also hands exitCommand to the dialog.
     */
    public static void showDialog(MenuListener parentScreen, String title, String body, String message, String[][] actions, Command exitCommand) {
        if (body == null) {
            body = "\u63d0\u793a\u4fe1\u606f";
        }
        MessageDialog dialog = new MessageDialog(parentScreen, body, title, message, actions, false, exitCommand);
        dialog.dismiss();
    }

    /**
     * Draws a 22x22 cell at srcX from a horizontal icon strip. Transform 0 leaves it unrotated,
     * and anchor 20 is TOP|LEFT in MIDP Graphics constants. A null icon draws nothing.
     */
    public static void drawIcon(Image icon, TranslatedGraphics graphics, int anchorX, int anchorY, int srcX, int currentSlotIndex, int offsetX, int scrollX) {
        if (icon == null) {
            return;
        }
        graphics.drawRegion(icon, srcX, 0, 22, 22, 0, anchorX, anchorY, 20);
    }

    public final String readConfig() {
        return this.readResourceText(this.settings.colorSetFile);
    }

    /**
     * The inverse of the flag decoding in loadSettings. playSound plus fullScreen gives 0x50,
     * stored as "-134217648" once the marker is added. The blob is rewritten in the 11-field FC
     * layout. This updates memory only, and RecordStorage.settings must already exist.
     */
    private void applySettings(Settings newSettings) {
        if (newSettings == null) {
            return;
        }
        this.settings = null;
        this.settings = newSettings;
        int encodedFlags = 0;
        if (this.settings.debugMode) {
            encodedFlags = 256;
        }
        if (this.settings.showFps) {
            encodedFlags |= 128;
        }
        if (this.settings.playSound) {
            encodedFlags |= 64;
        }
        if (this.settings.playMusic) {
            encodedFlags |= 32;
        }
        if (this.settings.fullScreen) {
            encodedFlags |= 16;
        }
        if (this.settings.smoothScroll) {
            encodedFlags |= 8;
        }
        if (this.settings.showHints) {
            encodedFlags |= 4;
        }
        if (this.settings.autoSave) {
            encodedFlags |= 2;
        }
        if (this.settings.invertKeys) {
            encodedFlags |= 1;
        }
        RecordStorage.settings[0] = (encodedFlags & 16777215 | -134217728) + "";
        RecordStorage.settings[2] = "FC\n" + this.settings.themeIndex + "\n" + this.settings.scrollStep + "\n" + this.settings.startPage + "\n" + this.settings.sortMode + "\n" + this.settings.colorSetFile + "\n" + this.settings.lastPage + "\n" + this.settings.bookmarkId + "\n" + this.settings.alpha + "\n" + this.settings.bgmPath + "\n" + this.settings.renderQuality + "\n" + this.settings.volume + "\n";
    }

    /**
     * Encodes the settings first and then persists them, so the stored slots match this.settings.
     */
    public final void saveSettings(Settings newSettings) {
        this.applySettings(newSettings);
        RecordStorage.saveSettings();
    }

    /**
     * Returns null if decoding throws; the gc call frees the raw byte buffer.
     */
    public final String readResourceText(String resourcePath) {
        byte[] resourceBytes = this.readResourceBytes(resourcePath);
        String content = null;
        try {
            content = RecordStorage.fromUtf8Bytes(resourceBytes);
        } catch (Exception exception) {
        }
        System.gc();
        return content;
    }

    /**
     * A missing resource yields an empty array, because calls on the null stream throw and are
     * caught.
     */
    public final byte[] readResourceBytes(String resourcePath) {
        InputStream stream = this.getClass().getResourceAsStream(resourcePath);
        byte[] bytes = new byte[10240];
        int offset = 0;
        int chunkSize = bytes.length;
        try {
            int read;
            while ((read = stream.read(bytes, offset, chunkSize - offset)) != -1) {
                offset += read;
                // Grow the buffer when less than 100 bytes remain free
                if (chunkSize - offset < 100) {
                    byte[] temp = new byte[chunkSize + 10240];
                    System.arraycopy(bytes, 0, temp, 0, offset);
                    bytes = temp;
                    chunkSize = temp.length;
                }
            }
        } catch (Exception exception) {
        }
        // Only the bytes actually read are returned; a read error keeps whatever had arrived.
        byte[] trimmed = new byte[offset];
        System.arraycopy(bytes, 0, trimmed, 0, offset);
        try {
            stream.close();
        } catch (Exception exception) {
        }
        return trimmed;
    }

    public final void openUrl(String name, String url, int action) {
        openUrl(name, url, action, null);
    }

    /**
     * Builds entryCode unless skipStats is set. It then opens a BrowserPage when a user session
     * exists, or otherwise shows a LoginScreen on the current screen.
     */
    public final void openUrl(String name, String url, int action, Command closeCommand) {
        String memberHint = "000";

        if (this.skipStats) {
            this.entryCode = null;
        } else {
            String fetchingHint = "\u8fdb\u5165" + name;

            // The hint length is padded to two hex digits and the URL length to three. A
            // 26-character URL gives "01a". A hint over 255 characters or a URL over 4095
            // characters makes substring throw.
            this.entryCode = Integer.toHexString(fetchingHint.length());
            String hintPadding = "00".substring(this.entryCode.length()) + this.entryCode + fetchingHint;
            this.entryCode = Integer.toHexString(url.length());
            this.entryCode = memberHint.substring(this.entryCode.length()) + this.entryCode;
            this.entryCode = this.entryCode + url + ":" + hintPadding;
            this.entryCode = "\tx0001 \t\ta" + this.entryCode + "\t" + "\tx0001 \t";
        }
        // A session means a currentUrl longer than one character and a settings[3] of at least
        // four characters.
        if (RecordStorage.currentUrl != null && RecordStorage.currentUrl.length() > 1 && RecordStorage.settings[3].length() >= 4) {
            BrowserPage readerScreen = new BrowserPage(this, name);
            String finalUrl = url;
            int pageType = action;
            // Unless skipStats is set, the target becomes the home page with type 8, carrying the
            // text after "channel=" as cid. For example, "?channel=12" gives "&cid=12".
            if (!this.skipStats) {
                String channelQuery;
                int channelPos = url.indexOf("channel=");
                if (channelPos > 0) {
                    channelQuery = "&cid=" + url.substring(channelPos + 8);
                } else {
                    channelQuery = "";
                }
                finalUrl = "http://wap.bookportal.example/indexServlet?cmd=home" + channelQuery;
                pageType = 8;
            }
            readerScreen.setUrl(finalUrl);
            String loadingMarkup = "\tx" + RecordStorage.encodeWithLength("\n\u5185\u5bb9\u8f7d\u5165\u4e2d.\n ", "0000") + "\t" + "\tL800099FFCC\t";
            // idle is set before load so that the page starts in that state.
            readerScreen.idle = true;
            readerScreen.load(finalUrl, pageType, true);
            instance.canvas.showScreen(readerScreen);
            return;
        }
        new LoginScreen(this.canvas.currentScreen(), 1, closeCommand).dismiss();
    }

    /**
     * Turns the parser flag on or off and shows or clears the same message on both bars at the
     * given speed.
     */
    public final void setLoading(boolean loading, byte speed) {
        MessageParser.enabled = loading;
        if (loading) {
            this.softKeyBar.addMessage("\u89e3\u6790\u4e2d", speed);
            this.commandBar.showMessageOfType("\u89e3\u6790\u4e2d", speed);
        } else {
            this.softKeyBar.addMessage("", speed);
            this.commandBar.showMessageOfType("", speed);
        }
    }

    // Reads the value written as "key=value]" (any one separator character) from config
    public static String getParam(String config, String key) {
        // The first occurrence of key is used, and start skips one separator character. For
        // "a=1]LoadbarLen=5]" with key "LoadbarLen", the result is "5".
        int keyPos = config.indexOf(key);
        int start = keyPos + key.length() + 1;
        int end = config.indexOf("]", start);
        // The OR of the indices is negative if any one is, so a missing key or "]" returns "".
        if ((keyPos | start | end) >= 0) {
            return config.substring(start, end);
        }
        return "";
    }

    /**
     * Throws NumberFormatException when the key is missing, since getParam then returns "".
     */
    public final int getIntParam(String config, String key) {
        return Integer.parseInt(getParam(config, key));
    }

    /**
     * errorinf.txt is read on every call, and code 404 is looked up under the key "E404".
     */
    public final String getErrorText(int errorCode) {
        return getParam(this.readResourceText("errorinf.txt"), "E" + errorCode);
    }

    /**
     * null gives "". Longer text is cut to copyBoardSize, so with a cap of 4, "abcdef" becomes
     * "abcd".
     */
    public final void setStatusText(String text) {
        if (text == null) {
            this.statusText = "";
        } else if (text.length() <= this.copyBoardSize) {
            this.statusText = text;
        } else {
            this.statusText = text.substring(0, this.copyBoardSize);
        }
    }

    public final String getStatusText() {
        return this.statusText;
    }

    /**
     * A "\tO" prefix carries a two-character action id; for example, "\tO02..." gives "02", and
     * the app exits after the request. Links with a query get DownloadTask.queryParams and
     * "&byid=" from settings[3].
     */
    public final void openLink(String link) {
        String actionId = " ";
        if (link.startsWith("\tO")) {
            actionId = link.substring(2, 4);
            link = link.substring(4);
        }
        if (link.indexOf("?") > 0) {
            link = link + DownloadTask.queryParams + "&byid=" + RecordStorage.settings[3];
        }
        try {
            instance.platformRequest(link);
        } catch (Exception platformException) {
        }
        if (actionId.endsWith("02")) {
            this.exitApp();
        }
    }

    /**
     * Same prefix handling as openLink, but the link is passed on without added query parameters.
     */
    public final void openLinkNoStats(String link) {
        String actionId = " ";
        if (link.startsWith("\tO")) {
            actionId = link.substring(2, 4);
            link = link.substring(4);
        }
        try {
            instance.platformRequest(link);
        } catch (Exception platformException) {
        }
        if (actionId.endsWith("02")) {
            this.exitApp();
        }
    }


    // Global limits/flags
    public int copyBoardSize;
    /**
     * checkStartup overrides both soft keys from settings[1] when it holds a valid
     * "<left>h<right>" pair.
     */
    public int leftSoftKey;
    public int rightSoftKey;
    /**
     * Read from the FreeMemorry key in byset.txt.
     */
    public long freeMemory;

    // Screen layout metrics
    public int screenWidth;
    /**
     * initUi can only raise this after the first measurement.
     */
    public int screenHeight;
    /**
     * Equals either screenHeight or screenHeight minus settings.rowHeight, depending on
     * toggleBottom.
     */
    public int bottomY; // dependency: screenHeight
    public int bgColor;
    /**
     * The id of the last MainMenuScreen built by openScreen, which switchScreen looks up.
     */
    public byte currentScreenId;
    /**
     * Created in initUi; every screen is pushed, shown, found and removed through it.
     */
    public SceneCanvas canvas;
}
