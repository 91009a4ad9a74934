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
            String targetUrl = (new StringBuffer()).append("http://appserver.example/store.php?page=details&id=").append(AppDetailCanvas.getAppId(controller)).append("&rate=").append(rating).toString();
            String proxyUrl = (new StringBuffer()).append("http://relay.example/?url=").append(AppDetailCanvas.encodeForUrl(controller, targetUrl)).toString();
            Midlet.log(AppDetailCanvas.getMidlet(controller), (new StringBuffer()).append("sendRating: connecting to ").append(proxyUrl).toString());
            connection = (HttpConnection)Connector.open(proxyUrl);
            connection.setRequestProperty("User-Agent", "Nokia6300/2.0 (05.50)");
            int httpResponse = connection.getResponseCode();
            Midlet.log(AppDetailCanvas.getMidlet(controller), (new StringBuffer()).append("sendRating: response code = ").append(httpResponse).toString());
            if(httpResponse == HttpConnection.HTTP_OK)
                Midlet.log(AppDetailCanvas.getMidlet(controller), "sendRating: rating updated successfully");
        }
        catch(Exception exception)
        {
            Midlet.log(AppDetailCanvas.getMidlet(controller), (new StringBuffer()).append("sendRating: exception = ").append(exception.getMessage()).toString());
        }
        finally
        {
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
