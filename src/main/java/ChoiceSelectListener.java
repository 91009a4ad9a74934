/*
 * Handles the rating choice screen. On Select, the chosen index is recorded as the user's rating,
 * the app is marked as voted, and the rating is submitted through the detail canvas. For any
 * command, the detail canvas is then put back on the display.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ChoiceSelectListener implements CommandListener
{

    private final Command selectCommand;
    private final ChoiceGroup choiceGroup;
    private final AppDetailCanvas controller;

    ChoiceSelectListener(AppDetailCanvas controller, Command selectCommand, ChoiceGroup choiceGroup)
    {
        this.controller = controller;
        this.selectCommand = selectCommand;
        this.choiceGroup = choiceGroup;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == selectCommand)
        {
            // The selected position itself is the rating value handed to all three calls;
            // ChoiceGroup returns -1 when nothing is selected.
            int selectedIndex = choiceGroup.getSelectedIndex();
            AppDetailCanvas.setUserRating(controller, selectedIndex);
            AppDetailCanvas.markVoted(controller, true);
            AppDetailCanvas.submitRating(controller, selectedIndex);
        }
        // Return to detail canvas regardless (Cancel or after Select)
        Midlet.getDisplay(AppDetailCanvas.getMidlet(controller)).setCurrent(controller);
    }
}
