/**
 * Runs Midlet.verifyLogin off the UI thread, using the entered username and password and the login
 * form taken from the listener that started it.
 */
final class LoginTask
    implements Runnable
{

    private final String username;
    private final String password;
    private final LoginListener listener;

    LoginTask(LoginListener listener, String username, String password)
    {
        this.listener = listener;
        this.username = username;
        this.password = password;
    }
    
    public final void run()
    {
        Midlet.verifyLogin(LoginListener.getMidlet(listener), username, password, LoginListener.getForm(listener));
    }
}
