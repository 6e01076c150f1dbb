package unnamed;

/**
 * Extends MenuListener, so implementors also supply its methods, such as handlePaint.
 */
public interface Host extends MenuListener
{
	byte getKind();

	String[] getOptions();

	String getTitle();

	boolean handleKey(int p0);

	void hide();

	void paint(TranslatedGraphics p0, int p1, boolean p2);

	void reset();

	void setSize(int p0, int p1);

	void show();

	boolean onFirePressed(int p0);

	boolean onFireReleased(int p0);

	void release();

	boolean setEnabled(boolean p0);

	String formatValue(boolean p0, String p1);

	void setActive(boolean p0);
}
