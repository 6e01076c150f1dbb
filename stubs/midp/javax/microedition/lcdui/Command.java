/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.lcdui.Command, which drops the long label
 * (its four-argument constructor ignores it and getLongLabel returns the short one). The program
 * keeps image paths and dialog keys in long labels, so this copy keeps it; everything else does
 * what the emulator's class does. It must come before microemu-midp on the class path.
 */
package javax.microedition.lcdui;

import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

public class Command {
    public static final int SCREEN = 1;
    public static final int BACK = 2;
    public static final int CANCEL = 3;
    public static final int OK = 4;
    public static final int HELP = 5;
    public static final int STOP = 6;
    public static final int EXIT = 7;
    public static final int ITEM = 8;

    private Command originalCommand;
    private Item focusedItem;
    private Command itemCommand;
    private String longLabel;
    String label;
    int commandType;
    int priority;
    CommandUI ui;

    public Command(String label, int commandType, int priority) {
        this.label = label;
        this.commandType = commandType;
        this.priority = priority;
        this.ui = DeviceFactory.getDevice().getUIFactory().createCommandUI(this);
    }

    public Command(String shortLabel, String longLabel, int commandType, int priority) {
        this(shortLabel, commandType, priority);
        this.longLabel = longLabel;
    }

    public int getCommandType() {
        return commandType;
    }

    public String getLabel() {
        return label;
    }

    public String getLongLabel() {
        return longLabel != null ? longLabel : label;
    }

    public int getPriority() {
        return priority;
    }

    public void setImage(Image image) {
        ui.setImage(image);
    }

    Item getFocusedItem() {
        if (isRegularCommand()) {
            throw new IllegalStateException();
        }
        return focusedItem;
    }

    Command getItemCommand(Item item) {
        if (!isRegularCommand()) {
            throw new IllegalStateException();
        }
        if (item == null) {
            throw new NullPointerException();
        }
        if (itemCommand == null) {
            itemCommand = new Command(getLabel(), ITEM, getPriority());
            itemCommand.originalCommand = this;
        }
        itemCommand.focusedItem = item;
        return itemCommand;
    }

    Command getOriginalCommand() {
        if (isRegularCommand()) {
            throw new IllegalStateException();
        }
        return originalCommand;
    }

    boolean isRegularCommand() {
        return originalCommand == null;
    }
}
