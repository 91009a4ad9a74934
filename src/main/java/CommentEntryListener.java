/*
 * Handles the comment text box. OK hands the typed text to the detail canvas for posting and
 * returns to that canvas. The midlet's shared Back command returns without posting, and any other
 * command leaves the text box on screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class CommentEntryListener implements CommandListener
{

    private final Command okCommand;
    private final TextBox textBox;
    private final AppDetailCanvas controller;

    CommentEntryListener(AppDetailCanvas controller, Command okCommand, TextBox textBox)
    {
        this.controller = controller;
        this.okCommand = okCommand;
        this.textBox = textBox;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == okCommand)
        {
            // The text is passed on unchecked, empty strings included, before the screen switches
            // back.
            AppDetailCanvas.postComment(controller, textBox.getString());
            Midlet.getDisplay(AppDetailCanvas.getMidlet(controller)).setCurrent(controller);
        } else
        if(command == Midlet.getBackCommand(AppDetailCanvas.getMidlet(controller)))
        {
            Midlet.getDisplay(AppDetailCanvas.getMidlet(controller)).setCurrent(controller);
        }
    }
}
