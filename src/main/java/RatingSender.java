/*
 * Sends the user's rating for the current app as a request through the relay URL, with the app id
 * and rating as query parameters of the encoded target URL. The response code is only logged. The
 * detail canvas's submitting state is cleared in the finally block whether the request succeeded,
 * failed or threw.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class RatingSender implements Runnable
{

    RatingSender(AppDetailCanvas controller, int rating)
    {
        this.controller = controller;
        this.rating = rating;
    }

    public final void run()
    {
        HttpConnection connection = null;
        try
        {
            String targetUrl = "http://appserver.example/store.php?page=details&id=" + AppDetailCanvas.getAppId(controller) + "&rate=" + rating;
            String proxyUrl = "http://relay.example/?url=" + AppDetailCanvas.encodeForUrl(controller, targetUrl);
            Midlet.log(AppDetailCanvas.getMidlet(controller), "sendRating: connecting to " + proxyUrl);
            connection = (HttpConnection)Connector.open(proxyUrl);
            connection.setRequestProperty("User-Agent", "Nokia6300/2.0 (05.50)");
            // No request method is set, so the connection uses the default GET; asking for the
            // response code sends the request.
            int httpResponse = connection.getResponseCode();
            Midlet.log(AppDetailCanvas.getMidlet(controller), "sendRating: response code = " + httpResponse);
            if(httpResponse == HttpConnection.HTTP_OK)
                Midlet.log(AppDetailCanvas.getMidlet(controller), "sendRating: rating updated successfully");
        }
        catch(Exception exception)
        {
            Midlet.log(AppDetailCanvas.getMidlet(controller), "sendRating: exception = " + exception.getMessage());
        }
        finally
        {
            // This runs before the close, so the submitting flag is reset even when opening,
            // sending or closing throws.
            AppDetailCanvas.clearSubmitting(controller, false);
            if(connection != null)
                try
                {
                    connection.close();
                }
                catch(Exception ignored) { }
        }
    }

    private final int rating;
    private final AppDetailCanvas controller;
}
