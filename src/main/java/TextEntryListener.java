/*
 * OK hands the typed text to Midlet.handleTextInput, which decides what happens next. Every other
 * command returns to the screen the midlet keeps as previous, without using the text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextEntryListener implements CommandListener
{

    private final TextBox textBox;
    private final Command okCommand;
    private final Midlet midlet;

    TextEntryListener(Midlet midlet, TextBox textBox, Command okCommand)
    {
        this.midlet = midlet;
        this.textBox = textBox;
        this.okCommand = okCommand;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == okCommand)
            Midlet.handleTextInput(midlet, textBox.getString());
        else
            Midlet.getDisplay(midlet).setCurrent(Midlet.getPreviousScreen(midlet));
    }

}
