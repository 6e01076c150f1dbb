/*
 * Declares the operations a command handler offers: adding a command with a byte tag, refreshing,
 * setting a byte state, drawing, and registering an OptionNode callback.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public abstract interface CommandHandler
{
  public abstract void addCommand2(Command paramCommand, byte paramByte);
  
  public abstract void refresh();
  
  public abstract void setState(byte paramByte);
  
  public abstract void draw(TranslatedGraphics paramTranslatedGraphics);
  
  public abstract void setCallback(OptionNode paramOptionNode);
}
