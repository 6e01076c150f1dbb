/*
 * Receives menu events; MenuScreen calls dismiss first, then onCommand with the chosen command and
 * code.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public abstract interface MenuListener {

    public abstract boolean handlePaint(TranslatedGraphics graphics);

    public abstract void onCommand(Command command, byte code);

    public abstract void onKey(byte key);

    public abstract void dismiss();
}
