/*
 * Posts a user comment for the current app as a form-encoded HTTP POST, meant to run on its own
 * thread. The server URL carrying the app id is URL-encoded into a relay URL. The body carries the
 * midlet's stored username and password with the comment. After a response it logs the status and
 * body and asks the detail canvas to reload comments; any exception is only logged.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class CommentPoster implements Runnable
{

    CommentPoster(AppDetailCanvas controller, String comment)
    {
        this.controller = controller;
        this.comment = comment;
    }

    public final void run()
    {
        HttpConnection httpconnection = null;
        OutputStream os = null;
        try
        {
            // The target URL is built whole and then encoded as one parameter of the relay URL, so
            // its own ? and & stay inside that parameter.
            String targetUrl = "http://appserver.example/store_comments.php?action=post&app_id=" + AppDetailCanvas.getAppId(controller);
            String proxyUrl = "http://relay.example/?url=" + AppDetailCanvas.encodeForUrl(controller, targetUrl);
            httpconnection = (HttpConnection)Connector.open(proxyUrl);
            httpconnection.setRequestMethod(HttpConnection.POST);
            httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpconnection.setRequestProperty("User-Agent", "Nokia6300/2.0 (05.50)");
            String body = "username=" + AppDetailCanvas.encodeForUrl(controller, Midlet.getUsername(AppDetailCanvas.getMidlet(controller))) + "&password=" + AppDetailCanvas.encodeForUrl(controller, Midlet.getPassword(AppDetailCanvas.getMidlet(controller))) + "&comment=" + AppDetailCanvas.encodeForUrl(controller, comment);
            // Content-Length is taken from this byte array, so it counts the bytes actually
            // written rather than characters.
            byte bytes[] = body.getBytes();
            httpconnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            os = httpconnection.openOutputStream();
            os.write(bytes);
            os.flush();
            int responseCode = httpconnection.getResponseCode();
            Midlet.log(AppDetailCanvas.getMidlet(controller), "postComment: response code = " + responseCode);
            // Each byte read becomes one char, so multibyte text is not decoded; the result is
            // only logged.
            InputStream in = httpconnection.openInputStream();
            StringBuffer sb = new StringBuffer();
            int ch;
            while((ch = in.read()) != -1) 
                sb.append((char)ch);

            in.close();
            Midlet.log(AppDetailCanvas.getMidlet(controller), "postComment response: " + sb.toString());
            // Comments are refetched only when the whole exchange finished without an exception,
            // whatever the response code was.
            AppDetailCanvas.fetchComments(controller);
        }
        catch(Exception exception)
        {
            Midlet.log(AppDetailCanvas.getMidlet(controller), "postComment Exception: " + exception.getMessage());
        }
        finally
        {
            Midlet.closeQuietly(AppDetailCanvas.getMidlet(controller), httpconnection, null, null, os);
        }
    }

    private final String comment;
    private final AppDetailCanvas controller;
}
