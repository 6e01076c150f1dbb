/*
 * Gives SceneCanvas a Host that does nothing except two things: it forwards commands to the midlet
 * canvas, and on dismiss it makes that canvas the displayed screen.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;

/**
 * A Host that ignores keys and paints nothing. getTitle, formatValue and getOptions return null,
 * so callers must accept null.
 */
final class NullCommandListener implements Host {

	/**
	 * Used only to reach the midlet through SceneCanvas.getMidlet.
	 */
	private final SceneCanvas owner;

    NullCommandListener(SceneCanvas owner) {
		this.owner = owner;
	}


	public final void dismiss() {
		SceneCanvas.getMidlet(owner).setScreen(
		 WinduMIDlet.instance.canvas);
	}

	/**
	 * Reports false and changes no state.
	 */
	public final boolean setEnabled(boolean b) { return false; }

	public final String getTitle() { return null; }

	public final void onCommand(Command c, byte s) {
		SceneCanvas.getMidlet(owner).canvas.onCommand(c,s);
	}

	/**
	 * Draws nothing yet returns true, so a caller treats painting as handled.
	 */
	public final boolean handlePaint(
	 TranslatedGraphics t) { return true; }

	/**
	 * Fire presses and releases are never consumed; both handlers return false.
	 */
	public final boolean onFirePressed(int c) {
		return false;
	}

	public final boolean onFireReleased(int c) {
		return false; 
	}

	public final String formatValue(
	 boolean b, String s) {
		return null;
	}

	public final void paint(TranslatedGraphics t, int c, boolean b) {
			}

	public final void setSize(int width, int height) {
			}

	public final void reset() { }

	public final byte getKind() { return 0; }

	public final void setActive(boolean active) { }

	public final void onKey(byte s) { }

	public final String[] getOptions() { return null; }

	public final boolean handleKey(int c) { return false; }

	public final void show() { }

	public final void hide() { }

	public final void release() { }

}
