/*
 * Holds the reader's preferences and layout sizes derived from the current theme font, with
 * defaults set in the constructors. The copy constructor clones another instance, differsFrom
 * tells whether any compared preference changed, and setTheme recomputes the font-based sizes and
 * moves the shared bottom edge kept in WinduMIDlet. updateQuality picks a cache level from free
 * heap. themeIndex indexes both UiResources.fonts and UiResources.fontHeights, so it must stay
 * within both arrays.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

public final class Settings {

    public boolean showHints;
    public boolean autoSave;
    public boolean smoothScroll;
    public boolean invertKeys;
    public boolean fullScreen;
    public boolean playMusic;
    public boolean playSound;
    public boolean debugMode;
    public boolean showFps;
    public int themeIndex;
    public int rowHeight;
    public int scrollStep;
    public int startPage;
    public int sortMode;
    public int renderQuality;
    public String colorSetFile;
    public int lastPage;
    public int bookmarkId;
    public int alpha;
    public String bgmPath;
    public int volume;
    public int cacheLevel;
    public int bbgValue;
    public int bkfValue;
    protected int charWidth;
    protected int paddedWidth;
    public int pageOffset;
    public String lastQuery;
    public String lastSearch;
    public String[] imeiPropertyKeys;

    public Settings() {
        this.showHints = false;
        this.autoSave = true;
        this.smoothScroll = true;
        this.invertKeys = false;
        this.fullScreen = false;
        this.playMusic = true;
        this.playSound = true;
        this.debugMode = false;
        this.showFps = true;
        this.themeIndex = 0;
        // Row height is the theme font height plus 4 px.
        this.rowHeight = UiResources.fontHeights[this.themeIndex] + 4;
        this.scrollStep = 2;
        this.startPage = 0;
        this.sortMode = 0;
        this.renderQuality = 1;
        this.colorSetFile = "colRed.set";
        this.lastPage = -1;
        this.bookmarkId = -1;
        this.alpha = 255;
        this.bgmPath = "/bypic/mes1.mid";
        this.volume = 0;
        this.cacheLevel = 5;
        // charWidth is measured on one wide character; paddedWidth is two of them plus 4, so 12 px
        // gives 28.
        this.charWidth = UiResources.fonts[this.themeIndex].charWidth('\u4e00');
        this.paddedWidth = (this.charWidth << 1) + 4;
        this.pageOffset = 0;
        this.lastQuery = "";
        this.lastSearch = "";
        this.imeiPropertyKeys = new String[]{"imei", "IMEI", "phone.imei", "phone.IMEI", "com.nokia.imei", "com.nokia.IMEI", "com.nokia.mid.imei", "com.nokia.mid.IMEI", "com.sonyericsson.imei", "com.sonyericsson.IMEI", "com.samsung.imei", "com.samsung.IMEI", "com.motorola.imei", "com.motorola.IMEI", "com.moto.imei", "com.moto.IMEI", "motorola.imei", "motorola.IMEI", "moto.imei", "moto.IMEI", "oppo.imei", "oppo.IMEI"};
    }

    /**
     * Starts from the same defaults as the no-argument constructor and then overwrites them from
     * the given instance; pageOffset, bbgValue, bkfValue and imeiPropertyKeys are not copied, and
     * the derived sizes come from setTheme.
     */
    public Settings(Settings settings) {
        this.showHints = false;
        this.autoSave = true;
        this.smoothScroll = true;
        this.invertKeys = false;
        this.fullScreen = false;
        this.playMusic = true;
        this.playSound = true;
        this.debugMode = false;
        this.showFps = true;
        this.themeIndex = 0;
        this.rowHeight = UiResources.fontHeights[this.themeIndex] + 4;
        this.scrollStep = 2;
        this.startPage = 0;
        this.sortMode = 0;
        this.renderQuality = 1;
        this.colorSetFile = "colRed.set";
        this.lastPage = -1;
        this.bookmarkId = -1;
        this.alpha = 255;
        this.bgmPath = "/bypic/mes1.mid";
        this.volume = 0;
        this.cacheLevel = 5;
        // This first measurement uses font 2 whatever the theme; setTheme below replaces it with
        // the copied theme's values.
        this.charWidth = UiResources.fonts[2].charWidth('\u4e00');
        this.paddedWidth = (this.charWidth << 1) + 4;
        this.pageOffset = 0;
        this.lastQuery = "";
        this.lastSearch = "";
        this.imeiPropertyKeys = new String[]{"imei", "IMEI", "phone.imei", "phone.IMEI", "com.nokia.imei", "com.nokia.IMEI", "com.nokia.mid.imei", "com.nokia.mid.IMEI", "com.sonyericsson.imei", "com.sonyericsson.IMEI", "com.samsung.imei", "com.samsung.IMEI", "com.motorola.imei", "com.motorola.IMEI", "com.moto.imei", "com.moto.IMEI", "motorola.imei", "motorola.IMEI", "moto.imei", "moto.IMEI", "oppo.imei", "oppo.IMEI"};
        this.showHints = settings.showHints;
        this.autoSave = settings.autoSave;
        this.smoothScroll = settings.smoothScroll;
        this.invertKeys = settings.invertKeys;
        this.fullScreen = settings.fullScreen;
        this.playMusic = settings.playMusic;
        this.playSound = settings.playSound;
        this.debugMode = settings.debugMode;
        this.showFps = settings.showFps;
        // Going through setTheme rather than copying the field makes the derived sizes and the
        // bottom edge follow the copied theme.
        this.setTheme(settings.themeIndex);
        this.scrollStep = settings.scrollStep;
        this.startPage = settings.startPage;
        this.sortMode = settings.sortMode;
        this.colorSetFile = settings.colorSetFile;
        this.lastPage = settings.lastPage;
        this.bookmarkId = settings.bookmarkId;
        this.alpha = settings.alpha;
        this.bgmPath = settings.bgmPath;
        this.renderQuality = settings.renderQuality;
        this.volume = settings.volume;
        this.lastQuery = settings.lastQuery;
        this.lastSearch = settings.lastSearch;
        this.cacheLevel = settings.cacheLevel;
    }

    public final void setTheme(int themeIndex) {
        this.themeIndex = themeIndex;
        this.rowHeight = UiResources.fontHeights[this.themeIndex] + 4;
        this.charWidth = UiResources.fonts[this.themeIndex].charWidth('\u4e00');
        this.paddedWidth = (this.charWidth << 1) + 4;
        // bottomY moves only when it is not already at the screen bottom, and then sits one row
        // above it; a 320 px screen with 20 px rows gives 300.
        if (WinduMIDlet.instance.bottomY != WinduMIDlet.instance.screenHeight) {
            WinduMIDlet.instance.bottomY = WinduMIDlet.instance.screenHeight - this.rowHeight;
        }

    }

    /**
     * Compares 19 preferences in a fixed order and stops at the first difference; volume,
     * cacheLevel, lastQuery, lastSearch, pageOffset and the derived sizes are not compared.
     * colorSetFile and bgmPath of this instance must not be null.
     */
    public final boolean differsFrom(Settings settings) {
        return this.showHints != settings.showHints ? true : (this.autoSave != settings.autoSave ? true : (this.smoothScroll != settings.smoothScroll ? true : (this.fullScreen != settings.fullScreen ? true : (this.playMusic != settings.playMusic ? true : (this.playSound != settings.playSound ? true : (this.showFps != settings.showFps ? true : (this.debugMode != settings.debugMode ? true : (this.themeIndex != settings.themeIndex ? true : (this.scrollStep != settings.scrollStep ? true : (this.startPage != settings.startPage ? true : (this.sortMode != settings.sortMode ? true : (!this.colorSetFile.equals(settings.colorSetFile) ? true : (this.lastPage != settings.lastPage ? true : (this.bookmarkId != settings.bookmarkId ? true : (this.alpha != settings.alpha ? true : (!this.bgmPath.equals(settings.bgmPath) ? true : (this.invertKeys != settings.invertKeys ? true : this.renderQuality != settings.renderQuality)))))))))))))))));
    }

    public final void updateQuality(boolean apply) {
        // More than 300000 bytes of free heap selects level 5, anything else level 1.
        if (Runtime.getRuntime().freeMemory() > 300000L) {
            this.cacheLevel = 5;
        } else {
            this.cacheLevel = 1;
        }

        // The level becomes renderQuality only when apply is true.
        if (apply) {
            this.renderQuality = this.cacheLevel;
        }

    }
}
