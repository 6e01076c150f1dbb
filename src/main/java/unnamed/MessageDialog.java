/*
 * Builds a modal dialog on a MenuCanvas and turns button presses into application actions. Each
 * constructor funnels into initDialog, which fills the items array with a loading indicator or
 * text (optionally beside a picture), appends one CommandButton per buttons row, registers itself
 * as every item's callback, lays the items out and opens the canvas. When a button in state 3 is
 * selected, handleSelection calls refreshContent, strips the BNOK or BNCL prefix, and then either
 * performs a built-in action itself or forwards a Command to the listener given at construction.
 */
package unnamed;

import com.fenbelix.j2me.midp1generic.WinduMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * Modal dialog: an optional picture, a text label or a loading indicator, then one button per row
 * of the buttons array. CommandButton action codes begin with BNOK or BNCL, and the rest of the code
 * picks the action.
 */
public final class  MessageDialog implements ItemListener, MenuListener
{
  public MenuCanvas form;
  private MenuListener listener;
  private ListItem[] items;
  private int focusIndex = 0;
  /**
   * The font is picked once, at construction, by the theme index in the current settings.
   */
  private Font font = UiResources.fonts[WinduMIDlet.instance.settings.themeIndex];
  /**
   * Set only by the last constructor; when present, it is sent to the listener for every
   * unrecognised BNOK payload in place of a freshly built PROMPT command, so the payload text
   * itself is not passed on.
   */
  private Command promptCommand = null;

  public MessageDialog(MenuListener listener, String title, String[][] buttons)
  {
    initDialog(listener, title, false, null, null, buttons, false);
  }
  public MessageDialog(MenuListener listener, String title, String text, String[][] buttons) {
    initDialog(listener, title, false, null, text, buttons, false);
  }
  public MessageDialog(MenuListener listener, String title, String imagePath, String text, String[][] buttons, boolean openFlag) {
    initDialog(listener, title, true, imagePath, text, buttons, openFlag);
  }
  public MessageDialog(MenuListener listener, String title, String imagePath, String text, String[][] buttons, boolean openFlag, Command command) {
    this.promptCommand = command;
    initDialog(listener, title, true, imagePath, text, buttons, openFlag);
  }

  private void initDialog(MenuListener listener, String title, boolean hasImage, String imagePath, String text, String[][] buttons, boolean openFlag)
  {
    this.listener = listener;
    this.form = new MenuCanvas(this, title);
    // i counts the content slots ahead of the buttons: one for the text or loading indicator, two
    // when a picture sits beside the text, e.g. an image dialog with two buttons gets four items.
    int i = 1;
    if (hasImage) i++;
    this.items = new ListItem[i + buttons.length];
    // A null text shows only a loading indicator; if an image was requested, items[1] then stays
    // null, which is why the callback loop below skips null entries.
    if (text == null) {
      this.items[0] = new LoadingIndicator(24, 24);
    } else {
      if (hasImage)
      {
        // A null or empty path falls back to a built-in default picture.
        if ((imagePath != null) && (imagePath.length() > 0))
        {
          byte[] imageData = WinduMIDlet.instance.readResourceBytes(imagePath);
          this.items[0] = new ImageItem(imageData, "image/gif", null);
        }
        else
        {
          byte[] imageData = WinduMIDlet.instance.readResourceBytes("/paopic/catoon.gif");
          this.items[0] = new ImageItem(imageData, "image/gif", null);
        }

        // the text takes the room left beside the picture
        this.items[1] = new TextLabel(text, this.font, 180 - this.items[0].getWidth2());
      }
      else
      {
        this.items[0] = new TextLabel(text, this.font, 170);
      }

    }

    // buttonItems holds the same button objects as items so that they can be passed to layoutItems
    // as their own group after the content.
    ListItem[] buttonItems = new ListItem[buttons.length];
    for (int j = 0; j < buttons.length; j++)
    {
      this.items[(i + j)] = new CommandButton(buttons[j][0], 16777215, this.font, 52, 0, buttons[j][1]);

      buttonItems[j] = this.items[(i + j)];
    }
    for (int j = 0; j < this.items.length; j++)
    {
      if (this.items[j] != null) this.items[j].setCallback(this);
    }
    if (i == 1)
      this.form.layoutItems(new ListItem[] { this.items[0] }, 0);
    else
      this.form.layoutItems(new ListItem[] { new SplitPane(this.items[0], this.items[1]) }, 0);
    this.form.layoutItems(buttonItems, 0);
    this.form.open(0, openFlag);
  }

  public final void setTitle(String title) {
    if (this.form != null) {
      this.form.title = title;
    }
  }

  /**
   * Key and command events from the canvas are ignored; the dialog reacts only through
   * handleSelection.
   */
  public final void onKey(byte key) {
  }

  public final void onCommand(Command command, byte source) {
  }

  /**
   * Painting is delegated to the owning listener; without one the dialog reports false.
   */
  public final boolean handlePaint(TranslatedGraphics g) {
    if (this.listener != null) return this.listener.handlePaint(g);
    return false;
  }

  public final void dismiss() {
    this.form.start();
  }

  /**
   * Both button branches call this before any action runs, so the canvas is stopped against the
   * current screen even when the action then switches screens or exits.
   */
  public final void refreshContent() {
    this.form.stop(WinduMIDlet.instance.canvas.currentScreen());
  }

  /**
   * Only a CommandButton in state 3 acts. The payload is the action code minus its prefix, e.g.
   * "BNOKCKNV" gives "CKNV".
   */
  public final void handleSelection(ListItem item) {
    if ((item instanceof CommandButton))
    {
      CommandButton button = (CommandButton)item;

      if (button.state == 3)
      {
        // BNOK payloads are matched by prefix in the order written, so a more specific prefix must
        // be tested before a shorter one it starts with; an empty payload matches nothing and
        // falls through to the PROMPT command with an empty long label.
        if (button.actionCode.startsWith("BNOK"))
        {
          refreshContent();
          String str = "";
          if (button.actionCode.length() > "BNOK".length()) {
            str = button.actionCode.substring("BNOK".length());
          }
          if (str.startsWith("http:")) {
            WinduMIDlet.instance.openUrl("", str, 0);
          }
          else if (str.startsWith("OWN0HELP")) {
            WinduMIDlet.instance.settings.playSound = false;
            WinduMIDlet.instance.saveSettings(WinduMIDlet.instance.settings);
          }
          else if (str.startsWith("OWN0"))
          {
            // An OWN0 payload ending in WAP clears fullScreen, any other OWN0 payload clears
            // playSound, and either way the settings are saved at once.
            if (str.endsWith("WAP"))
              WinduMIDlet.instance.settings.fullScreen = false;
            else {
              WinduMIDlet.instance.settings.playSound = false;
            }
            WinduMIDlet.instance.saveSettings(WinduMIDlet.instance.settings);
          } else if (str.startsWith("OWUP")) {
            // Everything after the four letters OWUP goes to platformRequest before the app exits;
            // if platformRequest throws, the exception is swallowed, exitApp is skipped and the
            // app keeps running.
            try
            {
              WinduMIDlet.instance.platformRequest(str.substring(4));
              WinduMIDlet.instance.exitApp();
            }
            catch (Exception e) {
            }
          } else if (str.startsWith("CKNV")) {
            // Queues a download whose result is handed to a fresh UpdateChecker, then asks the
            // queue to start its next task.
            UpdateChecker updateChecker = new UpdateChecker(WinduMIDlet.instance.canvas);
            TaskQueue.enqueue(new DownloadTask("www.bookapp.example/update/updateServlet?1=1", updateChecker, 1, true));

            TaskQueue.startNext();
          } else if (str.equals("LBKC_OK")) {
            WinduMIDlet.instance.mediaPlayer.startCatalogLoad();
          } else if (str.equals("LBKC_SHOW")) {
            WinduMIDlet.instance.mediaPlayer.onCommand(UiResources.commands[41], (byte)-1);
          } else {
            if (str.equals("BACK_GRID")) {
              WinduMIDlet.instance.switchScreen((byte)-1);
              return;
            }if (str.startsWith("REMOVE_WIND"))
            {
              byte i;
              // substring never returns null, so this test always passes; the remainder must be a
              // decimal number in byte range, e.g. REMOVE_WIND3 removes screen 3, while
              // REMOVE_WINDx makes Byte.parseByte throw NumberFormatException, which is not caught
              // here.
              if ((str = str.substring("REMOVE_WIND".length())) != null) {
                i = Byte.parseByte(str);
                WinduMIDlet.instance.canvas.removeScreen(i);
              }
            }
            else
            {
              Command command;
              // Type 4 is Command.OK in MIDP, and the payload travels as the long label, e.g.
              // BNOKSAVE reaches the listener as an OK command with short label PROMPT and long
              // label SAVE.
              command = this.promptCommand != null ? this.promptCommand : new Command("PROMPT", str, 4, 0);

              this.listener.onCommand(command, (byte)-1);
            }
          }
        }
        else if (button.actionCode.startsWith("BNCL"))
        {
          // BNCL handles URLs and OWUP itself, behaving exactly as the BNOK branch does;
          // promptCommand is never used on this side.
          refreshContent();
          String str = "";
          if (button.actionCode.length() > "BNCL".length())
            str = button.actionCode.substring("BNCL".length());
          if (str.startsWith("http:")) {
            WinduMIDlet.instance.openUrl("", str, 0);
          } else if (str.startsWith("OWUP")) {
            try {
              WinduMIDlet.instance.platformRequest(str.substring(4));
              WinduMIDlet.instance.exitApp();
            } catch (Exception e) {
            }
          } else {
            // Every other payload, empty included, reaches the listener as a CANCEL command (MIDP
            // type 3) whose long label is the payload.
            Command command = new Command("CANCEL", str, 3, 0);

            this.listener.onCommand(command, (byte)-1);
          }
        }
      }
    }
  }
}
