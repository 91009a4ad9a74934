/*
 * Prepares an AppDetailCanvas on a background thread in a fixed order: wrap the description, load
 * the icon and reveal the layout. It then fetches comments on this same thread and starts the
 * rating fetch on another, so the layout appears before either network call finishes.
 */
import javax.microedition.lcdui.Font;

final class InitTask
    implements Runnable
{

    private final String description;
    private final Font font;
    private final AppDetailCanvas canvas;
    private final String iconUrl;

	InitTask(AppDetailCanvas aDetailCanvas, Midlet midlet, String description, Font font, String iconUrl)
    {
        this.canvas = aDetailCanvas;
        this.description = description;
        this.font = font;
        this.iconUrl = iconUrl;
    }

    public final void run()
    {
        Midlet.log(AppDetailCanvas.getMidlet(canvas), "Init thread: wrapping text");
        // Width minus 10 leaves the 5 px margin that paint uses on each side of the description.
        AppDetailCanvas.wrapText(canvas, description, canvas.getWidth() - 10, font, AppDetailCanvas.getDescriptionLines(canvas));

        Midlet.log(AppDetailCanvas.getMidlet(canvas), "Init thread: fetching icon");
        // Icon URLs of ten characters or fewer are skipped, leaving the icon null.
        if(iconUrl != null && iconUrl.length() > 10)
        {
            AppDetailCanvas.setIcon(canvas, Midlet.loadImage(AppDetailCanvas.getMidlet(canvas), iconUrl));
        }
        
        AppDetailCanvas.clearLoadingDescription(canvas, false);
        Midlet.log(AppDetailCanvas.getMidlet(canvas), "Init thread: done calculating, repainting");
        canvas.repaint();

        Midlet.log(AppDetailCanvas.getMidlet(canvas), "Init thread: fetching comments");
        AppDetailCanvas.fetchComments(canvas);

        Midlet.log(AppDetailCanvas.getMidlet(canvas), "Init thread: fetching community rating");
        AppDetailCanvas.fetchCommunityRating(canvas);
        
        Midlet.log(AppDetailCanvas.getMidlet(canvas), "Init thread: all done");
    }
}
