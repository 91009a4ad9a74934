/*
 * Shows the midlet's item list as a scrollable column of 35-pixel rows under a 20-pixel title bar,
 * drawing only the rows that overlap the visible area. Touch and keys share selectedIndex and
 * scrollOffset. A tap selects a row, and a second tap on the same row within 500 ms opens it.
 * Dragging scrolls, clamped to the list height. Keys move the selection, open it, and scroll it
 * into view. The list lives in the Midlet and is read again on every paint and event.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class StoreListCanvas extends Canvas
{
    StoreListCanvas(Midlet controller)
    {
        midlet = controller;
        scrollOffset = 0;
        title = "MicroApp Store";
        lastTapTime = 0L;
        selectedIndex = 0;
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
        g.drawString(title, w / 2, 2, Graphics.HCENTER | Graphics.TOP);

        if(Midlet.getItems(midlet).size() == 0)
        {
            g.setColor(0x000000);
            g.drawString("Loading or Empty...", w / 2, h / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // The clip keeps rows scrolled partly above the header from drawing over it; it is widened
        // again after the loop.
        g.setClip(0, 20, w, h - 20);
        int itemH = 35;

        for(int i = 0; i < Midlet.getItems(midlet).size(); i++)
        {
            int itemY = 20 + i * itemH - scrollOffset;
            // A row is drawn only if its bottom edge is below the header and its top edge is above
            // the screen bottom.
            if(itemY + itemH > 20 && itemY < h)
            {
                if(i == selectedIndex)
                {
                    g.setColor(0x0000AA);
                    g.fillRect(0, itemY, w, itemH);
                    g.setColor(0xFFFFFF);
                } else
                {
                    g.setColor(0x000000);
                }
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                // Elements are cast to String, so the list must hold strings.
                g.drawString((String)Midlet.getItems(midlet).elementAt(i), 5, itemY + itemH / 2 - 8, Graphics.LEFT | Graphics.TOP);
                
                g.setColor(0xDDDDDD);
                g.drawLine(0, itemY + itemH - 1, w, itemY + itemH - 1);
            }
        }
        g.setClip(0, 0, w, h);
    }

    protected final void pointerPressed(int x, int y)
    {
        long now = System.currentTimeMillis();
        lastPointerY = y;
        
        if(y >= 20)
        {
            // Screen y is mapped into list coordinates, e.g. a tap at y=90 with scrollOffset 40
            // gives (90-20+40)/35 = row 3.
            int i = (y - 20 + scrollOffset) / 35;
            if(i >= 0 && i < Midlet.getItems(midlet).size())
            {
                // A second tap on the already selected row within 500 ms opens it; a tap on any
                // other row only moves the selection.
                if(i == selectedIndex && (now - lastTapTime) < 500)
                {
                    Midlet.openItem(midlet, i);
                } else
                {
                    selectedIndex = i;
                }
                lastTapTime = now;
            }
        }
        repaint();
    }

    protected final void pointerDragged(int x, int y)
    {
        int viewableH = getHeight() - 20;
        int dy = lastPointerY - y;
        scrollOffset += dy;
        // The limit is content height minus visible height, floored at 0 so short lists cannot
        // scroll; e.g. 10 rows with 180 visible pixels allow 350-180 = 170.
        int maxScroll = Math.max(0, Midlet.getItems(midlet).size() * 35 - viewableH);
        if(scrollOffset < 0) scrollOffset = 0;
        if(scrollOffset > maxScroll) scrollOffset = maxScroll;
        lastPointerY = y;
        repaint();
    }

    protected final void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        int listSize = Midlet.getItems(midlet).size();

        // Up: UP game action, key '2', 't' or -1
        // Down: DOWN game action, key '8', 'b' or -2
        // Select: FIRE game action, key '5', 'g', -5, -10 or Enter
        if((action == UP) || (keyCode == KEY_NUM2) || (keyCode == 116) || (keyCode == -1))
        {
            if(selectedIndex > 0) selectedIndex--;
        }
        else if((action == DOWN) || (keyCode == KEY_NUM8) || (keyCode == 98) || (keyCode == -2))
        {
            if(selectedIndex < listSize - 1) selectedIndex++;
        }
        if(action == FIRE || (keyCode == KEY_NUM5) || keyCode == -5 || (keyCode == 103) || keyCode == -10 || (keyCode == '\n'))
        {
            Midlet.openItem(midlet, selectedIndex);
        }

        // Ensure selected item is visible
        int viewableH = getHeight() - 20;
        // A row above the view is aligned to the top, and one below is aligned to the bottom; e.g.
        // row 8 with 180 visible pixels needs offset 280+35-180 = 135.
        int itemY = selectedIndex * 35;
        if(itemY < scrollOffset)
        {
            scrollOffset = itemY;
        } else if(itemY + 35 > scrollOffset + viewableH)
        {
            scrollOffset = itemY + 35 - viewableH;
        }
        repaint();
    }

    public final void setHeaderTitle(String t)
    {
        title = t;
        repaint();
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Returns to the top with the first row selected.
     */
    public final void reset()
    {
        scrollOffset = 0;
        selectedIndex = 0;
        repaint();
    }

    private final Midlet midlet;
    private int scrollOffset;
    private String title;
    private int lastPointerY;
    private long lastTapTime;
    private int selectedIndex;
}
