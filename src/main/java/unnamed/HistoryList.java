package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Holds up to 10 history entries in an implicit list (type 3). dialogCommands[0] closes the list,
 * and any other command opens the selected name.
 */
public final class HistoryList implements CommandListener
{
  WinduMIDlet midlet;
  ScriptBuffer[] items;
  String[] names;
  String[] titles;
  List list;
  int count;
  int selectedIndex;

  public HistoryList(WinduMIDlet WinduMIDlet)
  {
    this.midlet = WinduMIDlet;
    this.count = 0;
    this.selectedIndex = 0;
    this.items = new ScriptBuffer[10];
    this.names = new String[10];
    this.titles = new String[10];

    this.list = new List("历史记录列表", 3);
    this.list.addCommand(UiResources.dialogCommands[0]);
    this.list.addCommand(UiResources.dialogCommands[2]);
    this.list.setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable d)
  {
    if (command == UiResources.dialogCommands[0]) {
      this.list.deleteAll();
      this.selectedIndex = 0;
      this.midlet.canvas.dismiss();
    } else {
      this.selectedIndex = this.list.getSelectedIndex();
      if ((this.selectedIndex > this.names.length) || (this.selectedIndex < 0))
        return;
      this.midlet.canvas.dismiss();
      ((BrowserPage) this.midlet.canvas.currentScreen()).navigateTo(this.names[this.selectedIndex]);
      this.list.deleteAll();
    }
  }

  void refreshList() {
    this.list.deleteAll();
    // Listing starts at index 1 and stops at the first null name or any name shorter than 5
    // characters. Entries with a null title are skipped without stopping the loop.
    for (int i = 1; (i < this.names.length) && 
      (this.names[i] != null) && 
      (this.names[i].length() >= 5); i++)
      if (this.titles[i] != null)
        this.list.append(this.titles[i], null);
  }

  public final void checkMemory()
  {
    // Trims the history when free memory falls below the baseline stored in the midlet.
    if (Runtime.getRuntime().freeMemory() - this.midlet.freeMemory < 0L)
      removeLastItem();
  }

  void removeLastItem()
  {
    // At least one item is always kept. Only items is cleared, while names and titles stay.
    if (this.count > 1) {
      this.items[(this.count - 1)] = null;
      this.count -= 1;
    }
  }
}
