/*
 * Handles the login form's commands. Login reads both fields, shows a 'Verifying credentials'
 * alert and starts a LoginTask thread; Back returns to the main screen. getForm and getMidlet let
 * LoginTask reach the form and midlet that it passes to Midlet.verifyLogin.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class LoginListener
    implements CommandListener
{

    private final Command loginCommand;
    private final TextField usernameField;
    private final TextField passwordField;
    private final Form form;
    private final Midlet midlet;

    LoginListener(Midlet midlet, Command command, TextField usernameinput, TextField passwordinput, Form form)
    {
        this.midlet = midlet;
        loginCommand = command;
        usernameField = usernameinput;
        passwordField = passwordinput;
        this.form = form;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == loginCommand)
        {
            String username = usernameField.getString();
            String password = passwordField.getString();

            Alert alert = new Alert("Logging In", "Verifying credentials...", null, AlertType.INFO);
            // Alert.FOREVER keeps the alert on screen until another screen is set, so no timer
            // dismisses it while the login runs.
            alert.setTimeout(Alert.FOREVER);
            Midlet.getDisplay(midlet).setCurrent(alert);
            (new Thread(new LoginTask(this, username, password))).start();
        } else
        if(command == Midlet.getBackCommand(midlet))
        {
            // Back is the shared command instance from Midlet, compared by identity.
            Midlet.getDisplay(midlet).setCurrent(Midlet.getMainScreen(midlet));
        }
    }
    
    static Form getForm(LoginListener listener)
    {
        return listener.form;
    }
    
    static Midlet getMidlet(LoginListener listener)
    {
        return listener.midlet;
    }
}
