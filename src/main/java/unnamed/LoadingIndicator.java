package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Image;

/**
 * Animated loading indicator implementing ListItem interface.
 * Cycles through frames of a loading animation from png spritesheet.
 */
public final class LoadingIndicator implements ListItem
{
	public int width;
	private int height;
	private SizedImage frameImage;
	private int frameIndex;
	private int frameCount;

	/**
	 * Creates a new LoadingIndicator instance.
	 * Loads "/bypic/item/loading.png" animation image and calculates frame properties.
	 * @param w Minimum width of the indicator.
	 * @param h Minimum height of the indicator.
	 */
	public LoadingIndicator (int w, int h)
	{
		this.frameImage = WinduMIDlet.instance.layout.loadImage(
				"/bypic/item/loading.png", // resource
				0, 0,
				null
		);
	
		// The image is a horizontal strip of square frames whose side is the image height; a 96x16
		// strip gives 6 frames.
		int dimension = this.frameImage.image.getHeight();
		// The item is never smaller than one frame in either direction.
		this.width = w > dimension ? w : dimension;
		this.height = h > dimension ? h : dimension;
		this.frameIndex = 0;
		this.frameCount = this.frameImage.image.getWidth()/dimension;
	}

	/**
	 * Cleans up resources by releasing the frame image from the layout manager.
	 */
	public final void clearItems ()
	{
		// Returns the image obtained from the layout in the constructor.
		WinduMIDlet.instance.layout.releaseImage(this.frameImage);
	}

	/**
	 * Sets callback (does nothing).
	 * @param callback Ignored.
	 */
	public final void setCallback (ItemListener callback)
	{
		// Unused

	}

	/**
	 * Focus setter - does nothing (indicator is not focusable).
	 * @param focused Ignored.
	 * @return Always false.
	 */
	public final boolean setFocused (boolean focused)
	{
		return false;
	}

	/**
	 * Gets item text (returns null).
	 * @return Always null.
	 */
	public final String getLabel2 ()
	{
		return null;
	}

	/**
	 * Gets item height.
	 * @return Calculated height.
	 */
	public final int getHeight2 ()
	{
		return this.height;
	}

	/**
	 * Gets item width.
	 * @return Calculated width.
	 */
	public final int getWidth2 ()
	{
		return this.width;
	}

	/**
	 * Checks if item is active (always false for loading indicator).
	 * @return Always false.
	 */
	public final boolean isActive ()
	{
		return false;
	}

	/**
	 * Checks if item is focused (always true).
	 * @return Always true.
	 */
	public final boolean isFocused ()
	{
		return true;
	}

	/**
	 * Gets item index (always 0).
	 * @return Always 0.
	 */
	public final int getIndex ()
	{
		return 0;
	}

	/**
	 * Checks if specific item is selected (always false).
	 * @param index Index to check (ignored).
	 * @return Always false.
	 */
	public final boolean isSelected (int index)
	{
		return false;
	}

	/**
	 * Checks if item has value (always false).
	 * @param value Value to check (ignored).
	 * @return Always false.
	 */
	public final boolean hasItem (int value)
	{
		return false;
	}

	/**
	 * Checks if specific item is enabled (always false).
	 * @param index Index to check (ignored).
	 * @return Always false.
	 */
	public final boolean isEnabled (int index)
	{
		return false;
	}

	/**
	 * Paints the current animation frame to the canvas.
	 * Cycles through frames and handles centering.
	 * @param g Graphics canvas to paint on.
	 * @param index Ignored.
	 * @param focus Ignored.
	 */
	public final void paintItem (TranslatedGraphics g, int index, boolean focus)
	{
		// Wraps before drawing, so each paint shows one frame and then advances; the animation
		// speed follows repaints, not time.
		if( (this.frameIndex+1)>this.frameCount)
			this.frameIndex = 0;
		SizedImage imgNF = this.frameImage;
		Image temp = imgNF.image;
		int len = temp.getHeight();
		// Centers the frame. The source x of frame k is k times the side, e.g. 48 for frame 3 of
		// 16-pixel frames.
		ImageUtils.drawRegion( temp, g, (this.width-len)/2, (this.height-len)/2, len* this.frameIndex, 0, len, len);
		++ this.frameIndex;
	}
} // END: LoadingIndicator
