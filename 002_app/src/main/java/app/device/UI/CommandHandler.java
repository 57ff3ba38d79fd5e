package app.device.UI;

/**
 * A simple command listener interface.
 */
public interface CommandHandler
{
    /* called to execute a command. */
    public void onCommand(MenuCommand cmd);
}
