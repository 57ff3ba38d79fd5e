/*
 * Builds a Form whose commands depend on commandType and forwards each chosen command to a single
 * CommandHandler. The title first passes through ScreenManager.clearFullscreen, and the form
 * registers itself as its own CommandListener.
 */
package app.device.UI;

import app.device.ScreenManager;
import app.device.Strings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class CommandForm extends Form implements CommandListener {

    private CommandHandler listener;

    /**
     * Registering this form as listener here means the public constructors only add commands and
     * set the handler.
     */
    private CommandForm(String text) {
        super(ScreenManager.clearFullscreen(text));
        setCommandListener(this);
    }

    public CommandForm(String header, int commandType, CommandHandler handler) {
        this(header);

        // Type 3 gets command 15 instead of 4, type 2 also gets 3, and every form gets 21. For
        // example, type 2 ends up with 4, 3 and 21.
        if (commandType == 3) {
            addCommand(new MenuCommand(15));
        } else {
            addCommand(new MenuCommand(4));
        }

        if (commandType == 2) {
            addCommand(new MenuCommand(3));
        }

        addCommand(new MenuCommand(21));
        listener = handler;
    }

    public CommandForm(int titleRes, int commandType, CommandHandler handler) {
        this(Strings.getLabel(titleRes), commandType, handler);
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (listener != null) {
            // The cast relies on every command on the form being a MenuCommand, as the
            // constructors add. With no handler, commands are dropped.
            listener.onCommand((MenuCommand) cmd);
        }
    }
}
