/**
 * Lets a thread run Midlet.downloadFile for the stored URL and title, carrying the three values
 * that call needs.
 */
final class DownloadRunner implements Runnable
{

    DownloadRunner(Midlet controller, String downloadUrl, String title)
    {
        this.controller = controller;
        this.downloadUrl = downloadUrl;
        this.title = title;
    }

    public final void run()
    {
        Midlet.downloadFile(controller, downloadUrl, title);
    }

    private final Midlet controller;
    private final String downloadUrl;
    private final String title;
}
