/*
 * Fetches the community rating for the canvas's app through the proxy and stores it on the canvas.
 * The body is read as single-byte characters, stripped of any HTML tags and split at its first
 * pipe into the rating and the vote count. Whatever happens, the finally block clears the rating's
 * loading flag, closes the connection and repaints.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class RatingFetcher
    implements Runnable
{

    private final AppDetailCanvas canvas;

    RatingFetcher(AppDetailCanvas aDetailCanvas)
    {
        canvas = aDetailCanvas;
    }

    public final void run()
    {
        HttpConnection conn = null;
        InputStream in = null;
        try
        {
            
            String app_id = AppDetailCanvas.getAppId(canvas);
            String request = "http://api.example/store.php?action=get_rating_info&id=" + app_id;
            // Same proxy scheme as fetchComments: the app id is appended raw, and the whole
            // request is percent-encoded into the proxy's url parameter.
            String proxy = "http://proxy.example/?url=" + AppDetailCanvas.encodeForUrl(canvas, request);
            Midlet.log(AppDetailCanvas.getMidlet(canvas), "fetchCommunityRating: connecting to " + proxy);
            conn = (HttpConnection)Connector.open(proxy);
            conn.setRequestProperty("User-Agent", "Nokia6300/2.0 (05.50)");
            int code = conn.getResponseCode();
            Midlet.log(AppDetailCanvas.getMidlet(canvas), "fetchCommunityRating: response code = " + code);
            if(code == HttpConnection.HTTP_OK)
            {
                in = conn.openInputStream();
                StringBuffer rawRating = new StringBuffer();
                int ch;
                while((ch = in.read()) != -1) rawRating.append((char)ch);
                String rawResponse = rawRating.toString();
                Midlet.log(AppDetailCanvas.getMidlet(canvas), "fetchCommunityRating: raw response = " + rawResponse);
                String cleanResponse = AppDetailCanvas.stripTags(canvas, rawResponse);
                Midlet.log(AppDetailCanvas.getMidlet(canvas), "fetchCommunityRating: stripped = " + cleanResponse);
                // '4.2|17' gives rating '4.2' and votes '17'; everything after the first pipe,
                // further pipes included, becomes the vote count.
                int pipeIdx = cleanResponse.indexOf('|');
                if(pipeIdx != -1)
                {
                    AppDetailCanvas.setCommunityRating(canvas, cleanResponse.substring(0, pipeIdx).trim());
                    AppDetailCanvas.setVotesCount(canvas, cleanResponse.substring(pipeIdx + 1).trim());
                    Midlet.log(AppDetailCanvas.getMidlet(canvas), "fetchCommunityRating: rating=" + AppDetailCanvas.getCommunityRating(canvas) + " votes=" + AppDetailCanvas.getVotesCount(canvas));
                } else
                {
                    Midlet.log(AppDetailCanvas.getMidlet(canvas), "fetchCommunityRating: pipe not found in response");
                    // Without a pipe the rating shows '?' and the vote count keeps its earlier
                    // value.
                    AppDetailCanvas.setCommunityRating(canvas, "?");
                }
            } else
            {
                Midlet.log(AppDetailCanvas.getMidlet(canvas), "fetchCommunityRating: unexpected response code " + code);
                // 'Err' marks both a non-200 status and an exception; the vote count is left
                // unchanged.
                AppDetailCanvas.setCommunityRating(canvas, "Err");
            }
        }
        catch(Exception ex)
        {
            AppDetailCanvas.setCommunityRating(canvas, "Err");
            Midlet.log(AppDetailCanvas.getMidlet(canvas), "fetchCommunityRating: exception = " + ex.getMessage());
        }
        finally
        {
            // Cleared only after the strings are set, so the next paint switches from the loading
            // text straight to the final values.
            AppDetailCanvas.clearLoadingRating(canvas, false);
            Midlet.closeQuietly(AppDetailCanvas.getMidlet(canvas), conn, in, null, null);
            Midlet.log(AppDetailCanvas.getMidlet(canvas), "fetchCommunityRating: done, loadingRating=false");
            canvas.repaint();
        }
    }
}
