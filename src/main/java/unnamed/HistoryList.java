/*
 * Holds up to ten history slots (buffer, URL, title) and shows the titles in an implicit LCDUI
 * list, type 3. Picking one dismisses the canvas dialog and sends the current BrowserPage to that
 * slot's URL, while dialogCommands[0] only closes the dialog. Each close empties the list, so
 * buildList must refill it before every showing.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class HistoryList implements CommandListener
{
  WinduMIDlet midlet;
  ScriptBuffer[] entries;
  String[] urls;
  String[] titles;
  List listScreen;
  int count;
  int backSteps;

  public HistoryList(WinduMIDlet WinduMIDlet)
  {
    this.midlet = WinduMIDlet;
    this.count = 0;
    this.backSteps = 0;
    this.entries = new ScriptBuffer[10];
    this.urls = new String[10];
    this.titles = new String[10];

    this.listScreen = new List("历史记录列表", 3);
    this.listScreen.addCommand(UiResources.dialogCommands[0]);
    this.listScreen.addCommand(UiResources.dialogCommands[2]);
    this.listScreen.setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable d)
  {
    if (command == UiResources.dialogCommands[0]) {
      this.listScreen.deleteAll();
      this.backSteps = 0;
      this.midlet.canvas.dismiss();
    } else {
      // getSelectedIndex gives -1 on an empty list, and the check below turns that into an early
      // return. Otherwise the index goes straight into urls.
      this.backSteps = this.listScreen.getSelectedIndex();
      if ((this.backSteps > this.urls.length) || (this.backSteps < 0))
        return;
      this.midlet.canvas.dismiss();
      ((BrowserPage) this.midlet.canvas.currentScreen()).navigate(this.urls[this.backSteps]);
      this.listScreen.deleteAll();
    }
  }

  void buildList() {
    this.listScreen.deleteAll();
    // Scanning starts at slot 1 and stops at the first null URL or the first URL under five
    // characters. Slots with a null title are skipped without ending the scan.
    for (int i = 1; (i < this.urls.length) && 
      (this.urls[i] != null) && 
      (this.urls[i].length() >= 5); i++)
      if (this.titles[i] != null)
        this.listScreen.append(this.titles[i], null);
  }

  public final void save()
  {
    // Drops one buffered entry only when the current free heap has fallen below the midlet's
    // stored freeMemory figure.
    if (Runtime.getRuntime().freeMemory() - this.midlet.freeMemory < 0L)
      trim();
  }

  void trim()
  {
    // At least one item is always kept. Only entries is cleared, while urls and titles stay.
    if (this.count > 1) {
      this.entries[(this.count - 1)] = null;
      this.count -= 1;
    }
  }
}
