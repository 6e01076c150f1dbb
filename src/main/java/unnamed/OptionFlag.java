/*
 * Loads tip, arrow, arr and face images from resources, leaving null any that fail. Sets
 * pointerOffset and gap to 10 and 13 on pointer screens, else 6 and 2, and derives maxWidth from
 * them. The no-argument constructor also runs loadSettings, which copies config values into Theme,
 * WinduMIDlet, its settings and its command bar; the boolean constructor skips that step.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Image;

public final class OptionFlag
{

	protected int bsbsValue;
	protected int bsbValue;
	int instanceCount;
	protected Image tipImage;
	protected Image faceImage;
	protected Image arrowImage;
	protected Image arrImage;
	protected int pointerOffset;
	protected int gap;
	protected int maxWidth;
	protected int margin;
	protected int padding;
	protected int spacing;
	protected boolean dismissed;

	public OptionFlag() {
		this.instanceCount = 0;
		this.pointerOffset = 6;
		this.gap = 2;
		this.dismissed = false;
		++this.instanceCount;
		// One try covers all three images, so a failure leaves that image and every later one
		// null.
		try {
			this.tipImage = Image.createImage("/bypic/tippic.png");
			this.arrowImage = Image.createImage("/bypic/arrow.png");
			this.arrImage = Image.createImage("/bypic/arr.png");
		}
		catch (Exception ex) {}
		// The face image loads in its own try, so its failure does not touch the others.
		this.loadFaceImage();
		this.loadSettings();
		// touch screens get larger spacing
		if (WinduMIDlet.instance.canvas.hasPointerEvents()) {
			this.pointerOffset = 10;
			this.gap = 13;
		}
		else {
			this.pointerOffset = 6;
			this.gap = 2;
		}
		// For example, a Counter.counter of 240 gives 228 with pointer events and 232 without.
		this.maxWidth = Counter.counter - this.pointerOffset - 2;
	}

	/**
	 * Without loadSettings, bsbValue and bsbsValue stay 0 and shared theme state is left as it
	 * was.
	 */
	public OptionFlag(final boolean b) {
		this.instanceCount = 0;
		this.pointerOffset = 6;
		this.gap = 2;
		this.dismissed = false;
		++this.instanceCount;
		try {
			this.tipImage = Image.createImage("/bypic/tippic.png");
			this.arrowImage = Image.createImage("/bypic/arrow.png");
			this.arrImage = Image.createImage("/bypic/arr.png");
		}
		catch (Exception ex) {}
		this.loadFaceImage();
		if (WinduMIDlet.instance.canvas.hasPointerEvents()) {
			this.pointerOffset = 10;
			this.gap = 13;
		}
		else {
			this.pointerOffset = 6;
			this.gap = 2;
		}
		this.maxWidth = Counter.counter - this.pointerOffset - 2;
	}

	/**
	 * Loads only while faceImage is null; a failure leaves it null.
	 */
	private void loadFaceImage() {
		if (this.faceImage == null) {
			try {
				this.faceImage = Image.createImage("/bypic/face.png");
				return;
			}
			catch (Exception ex) {
				return;
			}
		}
	}

	/**
	 * Reads one config string and takes each value by key through getIntParam. Theme.instance is
	 * cleared before the Theme.getInstance() calls that set schemeName and the bsb and bsbs
	 * colours. bbg is read twice, into bgColor and settings.bbgValue. UiResources.WHITE comes from
	 * blendFromBackground and becomes the theme background.
	 */
	public final void loadSettings() {
		final String readConfig = WinduMIDlet.instance.readConfig();
		Theme.instance = null;
		Theme.getInstance().schemeName = readConfig;
		this.bsbValue = WinduMIDlet.instance.getIntParam(readConfig, "bsb");
		this.bsbsValue = WinduMIDlet.instance.getIntParam(readConfig, "bsbs");
		Theme.getInstance().bsbColor = this.bsbValue;
		Theme.getInstance().bsbsColor = this.bsbsValue;
		WinduMIDlet.instance.getIntParam(readConfig, "bfs");
		WinduMIDlet.instance.bgColor = WinduMIDlet.instance.getIntParam(readConfig, "bbg");
		WinduMIDlet.instance.settings.bbgValue = WinduMIDlet.instance.getIntParam(readConfig,
				"bbg");
		 WinduMIDlet.instance.settings.bkfValue = WinduMIDlet.instance.getIntParam(readConfig,
				 "bkf");
		 WinduMIDlet.instance.commandBar.textColor = WinduMIDlet.instance.getIntParam(readConfig,
				 "cbs");
		 UiResources.WHITE = WinduMIDlet.dataStore.blendFromBackground(16777215);
		 Theme.getInstance().backgroundColor = UiResources.WHITE;
		 WinduMIDlet.dataStore.blendFromBackground(8355711);
		 WinduMIDlet.dataStore.blendFromBackground(564433);
		 WinduMIDlet.dataStore.blendFromBackground(6412026);
		 WinduMIDlet.dataStore.blendFromBackground(1553893);
	}

	public final void setActive(final boolean b) {
		this.dismissed = false;
	}
}
