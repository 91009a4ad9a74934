/*
 * Draws a full-screen download progress view with a header bar, the item title, a progress bar and
 * a byte count. setProgress stores the new byte count and repaints at once; paint derives the bar
 * width and text from that count and the total given at construction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class DownloadProgressCanvas extends Canvas
{
    private String title;
    private int totalBytes;
    private int downloadedBytes;

    DownloadProgressCanvas(Midlet controller, String title, int totalBytes)
    {
        this.title = title;
        this.totalBytes = totalBytes;
        downloadedBytes = 0;
    }

    public final void setProgress(int downloaded)
    {
        downloadedBytes = downloaded;
        repaint();
        // serviceRepaints blocks until the pending repaint is done, so each update is on screen
        // before the caller continues.
        serviceRepaints();
    }

    protected final void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);

        g.setColor(0x000088);
        g.fillRect(0, 0, w, 20);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("Downloading...", w / 2, 2, Graphics.HCENTER | Graphics.TOP);

        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String t = title;
        // Titles over 20 characters are cut to 17 plus "...", giving exactly 20.
        if(t.length() > 20) t = t.substring(0, 17) + "...";
        g.drawString(t, w / 2, h / 2 - 40, Graphics.HCENTER | Graphics.TOP);

        int barY = h / 2 - 15;
        int barW = w - 20;
        g.setColor(0xDDDDDD);
        g.fillRect(10, barY, barW, 18);

        int barFill;
        if(totalBytes > 0) {
            // The fill scales with the downloaded share, e.g. 300 of 600 bytes on a 220-pixel bar
            // fills 110 pixels. A size of 0 or less shows a fixed third of the bar instead.
            barFill = (downloadedBytes * barW) / totalBytes;
        } else {
            barFill = barW / 3;
        }
        g.setColor(0x0000AA);
        g.fillRect(10, barY, barFill, 18);

        g.setColor(0x888888);
        g.drawRect(10, barY, barW, 18);

        String info;
        if(totalBytes > 0) {
            // For example, 153600 of 614400 bytes gives 25% (150 / 600 KB); the KB figures are
            // truncated by integer division.
            int pct = (downloadedBytes * 100) / totalBytes;
            info = pct + "% (" + downloadedBytes / 1024 + " / " + totalBytes / 1024 + " KB)";
        } else {
            info = downloadedBytes / 1024 + " KB downloaded";
        }
        g.setColor(0x000000);
        g.drawString(info, w / 2, h / 2 + 8, Graphics.HCENTER | Graphics.TOP);
    }
}
