final class DownloadRunner implements Runnable
{

    DownloadRunner(Midlet controller, String title, String downloadUrl)
    {
        this.controller = controller;
        this.title = title;
        this.downloadUrl = downloadUrl;
    }

    public final void run()
    {
        Midlet.downloadFile(controller, title, downloadUrl);
    }

    private final Midlet controller;
    private final String title;
    private final String downloadUrl;
}
