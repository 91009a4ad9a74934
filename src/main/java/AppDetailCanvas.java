/*
 * Shows one app's detail screen: icon, title, wrapped description, community rating, the user's
 * own star vote, comments, and a two-button footer for Download and Back. The constructor reads
 * any saved vote from the record store, then starts an InitTask thread. That thread and the fetch
 * methods write their results back through the static package methods, which take the canvas as
 * their first argument, and then call repaint. The loading flags decide how much paint draws. A
 * vote is stored locally as one byte per app before RatingSender runs, and the submitting flag
 * plus a five-second throttle reject votes made too close together.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

final class AppDetailCanvas extends Canvas
    implements CommandListener
{

    /**
     * Drawn centred under the icon and handed to DownloadRunner together with url.
     */
    private String title;
    private String 	url;
    /**
     * Keys the local vote store (first 20 characters) and both server queries.
     */
    private String appId;
    /**
     * Stays null until InitTask sets it; paint draws the icon only when it is non-null.
     */
    private Image icon;
    private final Midlet midlet;
    /**
     * Set by saveVote and cleared through clearSubmitting; while true, taps and the rate command
     * are ignored.
     */
    private boolean submitting = false;
    /**
     * Filled in place by wrapText on the init thread.
     */
    private Vector descriptionLines;
    /**
     * Display lines built by parseComments; header lines carry a [B] prefix that paint removes
     * before drawing them bold.
     */
    private Vector comments;
    /**
     * Pixels scrolled down; the up key and dragging clamp it at 0, but nothing caps it from above.
     */
    private int scrollOffset = 0;
    /**
     * 0 is Download (left), 1 is Back (right).
     */
    private int selectedButton = 0; 
    /**
     * Screen y of the star row, recorded on each full paint after the scroll shift; it stays 0
     * until the first full paint.
     */
    private int ratingY = 0; 
    /**
     * Zero-based, 0 to 4; it is shown as value + 1 and matches the rating ChoiceGroup index.
     */
    private int userRating = 0; 
    private final int lineHeight;
    private boolean loadingDescription = true;
    private boolean loadingComments = true;
    private boolean loadingRating = true;
    private int lastPointerY;
    private boolean hasVoted = false;
    /**
     * Server strings shown verbatim; RatingFetcher may replace the rating with '?' or 'Err'.
     */
    private String communityRating = "0.0"; 
    private String votesCount = "0";
    private final Command rateCommand  = new Command("Rate", Command.SCREEN, 2);
    private final Command addCommentCommand = new Command("Add Comment", Command.SCREEN, 3);
    private final Command selectCommand = new Command("Select", Command.ITEM, 1);
    /**
     * Time of the last accepted vote, used for the 5000 ms throttle.
     */
    private long lastVoteTime = 0;
    
    /**
     * Reads the saved vote synchronously, registers the commands and starts InitTask. Until that
     * task clears loadingDescription, paint shows only a loading text.
     */
    AppDetailCanvas(Midlet midlet, String title, String description, String url, String iconUrl, String appId)
    {
        this.midlet = midlet;
        descriptionLines = new Vector();
        comments = new Vector();
        this.title = title;
        this.url = url;
        addCommand(rateCommand);
        this.appId = appId;
        hasVoted = hasLocalVote(appId);
        if (hasVoted) {
            userRating = readLocalVote(appId);
        }
        addCommand(selectCommand);
        addCommand(Midlet.getBackCommand(midlet));
        addCommand(addCommentCommand);
        if(!hasVoted) {
            addCommand(rateCommand); 
        }
        setCommandListener(this);
        // Same small plain system font paint uses for body text, so the wrap widths and lineHeight
        // match what is drawn.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        (new Thread(new InitTask(this, midlet, description, font, iconUrl))).start();
    }
    
    /**
     * Records a zero-based vote locally, then sends it on a RatingSender thread. Calls are dropped
     * while submitting is true or within 5000 ms of the last accepted vote: after a vote at t =
     * 10000, one at 14000 is dropped and one at 15000 is accepted.
     */
    private void saveVote(int rating) {
        long now = System.currentTimeMillis();
        if (submitting) return; 
        if (now - lastVoteTime < 5000L) {
            Midlet.log(midlet, "sendRating: throttled, too soon");
            return; 
        }
        // Only an accepted vote moves the throttle window; dropped calls return before this line.
        lastVoteTime = now;
        // Memory state is set before the store write, so the new vote is shown and sent even if
        // the record store fails.
        submitting = true;
        hasVoted = true;
        userRating = rating;
        RecordStore store = null;
        try {
            // The store name is v_ plus at most the first 20 characters of appId; hasLocalVote and
            // readLocalVote build it the same way.
            String rsName = "v_" + appId.substring(0, Math.min(20, appId.length()));
            store = RecordStore.openRecordStore(rsName, true);
            byte[] data = new byte[]{(byte)rating};
            // A new store's first record gets id 1; later votes overwrite record 1, which is the
            // record readLocalVote reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
            Midlet.log(midlet, "saveVoteLocally: exception = " + ex.getMessage());
        } finally {
            if (store != null) {
                try { store.closeRecordStore(); } catch (Exception ex) {}
            }
        }
        // Repaints before the network thread starts, so the vote shows at once.
        repaint();
        (new Thread(new RatingSender(this, rating))).start();
    }
    
    /**
     * Opens the per-app store without creating it; a missing store throws and counts as no vote.
     */
    private static boolean hasLocalVote(String appId) {
        RecordStore store = null;
        try {
            String rsName = "v_" + appId.substring(0, Math.min(20, appId.length()));
            store = RecordStore.openRecordStore(rsName, false);
            return store.getNumRecords() > 0;
        } catch (Exception ex) {
            return false;
        } finally {
            if (store != null) {
                try { store.closeRecordStore(); } catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Returns the first byte of record 1, or 0 on any failure, which is the same value as a
     * one-star vote.
     */
    private static int readLocalVote(String appId) {
        RecordStore store = null;
        try {
            String rsName = "v_" + appId.substring(0, Math.min(20, appId.length()));
            store = RecordStore.openRecordStore(rsName, false);
            byte[] data = store.getRecord(1);
            return data[0];
        } catch (Exception ex) {
            return 0;
        } finally {
            if (store != null) {
                try { store.closeRecordStore(); } catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Turns the comment response into display lines. A null response, or one containing EMPTY|,
     * gives a single placeholder; one containing ERROR| gives a failure line. Otherwise each line
     * of the form user|date|text adds a bold header, the text and a blank spacer, so 'u|d|hi'
     * yields '[B]u (d):', 'hi' and ' '. The text may itself contain pipes; lines with fewer than
     * two pipes are skipped.
     */
    private void parseComments(String response) {
        comments.removeAllElements();
        if(response == null || response.indexOf("EMPTY|") != -1) {
            comments.addElement("No comments yet.");
            return;
        }
        if(response.indexOf("ERROR|") != -1) {
            comments.addElement("Failed to load comments.");
            return;
        }
        int start = 0;
        int newlineIndex;
        // Only lines that end in a newline are read; text after the last newline is not parsed.
        while((newlineIndex = response.indexOf('\n', start)) != -1) {
            String line = response.substring(start, newlineIndex).trim();
            start = newlineIndex + 1;
            if(line.length() == 0) continue;
            int firstPipe = line.indexOf('|');
            int secondPipe = firstPipe != -1 ? line.indexOf('|', firstPipe + 1) : -1;
            if(firstPipe == -1 || secondPipe == -1) continue;
            String user = line.substring(0, firstPipe);
            String date = line.substring(firstPipe + 1, secondPipe);
            String text = line.substring(secondPipe + 1);
            comments.addElement("[B]" + user + " (" + date + "):");
            comments.addElement(text);
            comments.addElement(" ");
        }
    }
    
    /**
     * Percent-encodes every character except ASCII letters and digits, using the uppercase hex of
     * the char value: ':' becomes %3A and a space becomes %20.
     */
    private static String urlEncode(String input) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
                continue;
            }
            sb.append('%');
            String hex = Integer.toHexString(c).toUpperCase();
            // Pads single-digit codes, so tab (9) becomes %09; char values above 0xFF give three
            // or four hex digits.
            if(hex.length() == 1) sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }
    
    /**
     * Lays content out top-down from y = 10 - scrollOffset, so every row moves together when
     * scrolling. Rows outside the view are still drawn but clipped.
     */
    protected final void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        // The bottom 30 pixels hold the button footer; pointerPressed uses the same 30 to tell
        // footer taps from content taps.
        int footerHeight = 30;
        int contentHeight = h - footerHeight;
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        if(loadingDescription)
        {
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("Loading...", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Clipping to the content area keeps scrolled rows from drawing over the footer; the clip
        // is widened again before the buttons are drawn.
        g.setClip(0, 0, w, contentHeight);
        int y = 10 - scrollOffset;
        if(icon != null)
        {
            g.drawImage(icon, w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += icon.getHeight() + 10;
        }
        // Screens up to 240 px wide get a small bold title, wider ones a medium bold title.
        int titleFontSize = w <= 240 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
        Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, titleFontSize);
        g.setFont(titleFont);
        g.setColor(0);
        g.drawString(title, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += titleFont.getHeight() + 10;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for(int i = 0; i < descriptionLines.size(); i++)
        {
            g.drawString((String)descriptionLines.elementAt(i), 5, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        String ratingStr = loadingRating ? "Community: Loading..." : "Community: " + communityRating + "/5 (" + votesCount + " votes)";
        g.setColor(0);
        g.drawString(ratingStr, 10, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        g.setColor(hasVoted ? 0x00AA00 : 0);
        // userRating is zero-based, so a stored 2 reads as 'Your Vote: 3'.
        String voteStr = hasVoted ? "Your Vote: " + (userRating + 1) : "Not rated yet";
        g.drawString(voteStr, 10, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight + 5;
        // Stored after the scroll shift, so pointerPressed can compare a raw tap y with it
        // directly.
        ratingY = y; 
        // Star i is drawn at x = 10 + 20 * i (30, 50, ... 110); stars up to userRating + 1 are
        // orange, the rest grey.
        for (int i = 1; i <= 5; i++) {
            if (i <= (userRating + 1)) g.setColor(0xF4A535); 
            else g.setColor(0x888888);
            g.drawString("*", 10 + i * 20, y, Graphics.TOP | Graphics.LEFT);
        }
        y += 25;
        // 170 is 0x0000AA, the same dark blue used for the selected button.
        g.setColor(170);
        g.drawLine(5, y, w - 5, y);
        y += 5;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0);
        g.drawString("Comments:", 5, y, Graphics.TOP | Graphics.LEFT);
        y += lineHeight + 5;
        if(loadingComments)
        {
            g.setColor(0x888888);
            g.drawString("Loading...", 10, y, Graphics.TOP | Graphics.LEFT);
        } else
        {
            for(int i = 0; i < comments.size(); i++)
            {
                String singleComment = (String)comments.elementAt(i);
                // Header lines from parseComments start with [B]; the marker is cut off and the
                // line drawn bold and black. Other lines are drawn plain grey and indented 5 px
                // further.
                if(singleComment.startsWith("[B]"))
                {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.setColor(0);
                    g.drawString(singleComment.substring(3), 10, y, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor(0x444444);
                    g.drawString(singleComment, 15, y, Graphics.TOP | Graphics.LEFT);
                }
                y += lineHeight;
            }
        }
        g.setClip(0, 0, w, h);
        // The footer is split in half: index 0 (Download) on the left, index 1 (Back) on the
        // right.
        drawButton(g, "Download", 0, 0, contentHeight, w / 2, footerHeight);
        drawButton(g, "Back", 1, w / 2, contentHeight, w / 2, footerHeight);
    }

    /**
     * Fills one footer cell and centres its label 8 px below the cell top; the cell whose index
     * equals selectedButton is drawn white on dark blue.
     */
    private void drawButton(Graphics g, String label, int index, int x, int y, int width, int height)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if(selectedButton == index)
        {
            g.setColor(170);
            g.fillRect(x, y, width, height);
            g.setColor(0xffffff);
        } else
        {
            g.setColor(0xdddddd);
            g.fillRect(x, y, width, height);
            g.setColor(0);
        }
        g.drawString(label, x + width / 2, y + 8, Graphics.TOP | Graphics.HCENTER);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == selectCommand)
        {
            activate();
        } else
        if(command == Midlet.getBackCommand(midlet))
        {
            Midlet.getDisplay(midlet).setCurrent(Midlet.getMainScreen(midlet));
        } else
        if(command == rateCommand && !submitting) {
            Form ratingForm = new Form(hasVoted ? "Edit Rating" : "Rate App");
            final ChoiceGroup choice = new ChoiceGroup("Your Rating:", Choice.EXCLUSIVE);
            choice.append("1 Star", null);
            choice.append("2 Stars", null);
            choice.append("3 Stars", null);
            choice.append("4 Stars", null);
            choice.append("5 Stars", null);
            if (hasVoted) choice.setSelectedIndex(userRating, true);
            ratingForm.append(choice);
            final Command saveCmd = new Command("Save", Command.OK, 1);
            final Command cancelCmd = new Command("Cancel", Command.CANCEL, 2);
            ratingForm.addCommand(saveCmd);
            ratingForm.addCommand(cancelCmd);
            // ChoiceSelectListener receives the save command and the choice group to read the
            // picked index from.
            ratingForm.setCommandListener(new ChoiceSelectListener(this, saveCmd, choice));
            Midlet.getDisplay(midlet).setCurrent(ratingForm);
        }
        else if(command == addCommentCommand)
        {
            // Commenting needs a logged-in user; with an empty username a warning shows for 2.5
            // seconds, then this canvas returns.
            if(Midlet.getUsername(midlet).length() == 0)
            {
                Alert alert = new Alert("Login Required", "Please login from the main menu first.", null, AlertType.WARNING);
                alert.setTimeout(2500);
                Midlet.getDisplay(midlet).setCurrent(alert, this);
                return;
            }
            // The text box caps a comment at 256 characters.
            final TextBox commentBox = new TextBox("Write Comment", "", 256, TextField.ANY);
            final Command sendCmd = new Command("Send", Command.OK, 1);
            commentBox.addCommand(sendCmd);
            commentBox.addCommand(Midlet.getBackCommand(midlet));
            commentBox.setCommandListener(new CommentEntryListener(this, sendCmd, commentBox));
            Midlet.getDisplay(midlet).setCurrent(commentBox);
        }
    }

    /**
     * Maps keypad digits, game actions and raw device and keyboard codes onto five actions:
     * activate, scroll up, scroll down, select the left button and select the right button.
     */
    protected final void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        // negative codes are device navigation/soft keys, letters are for QWERTY keyboards
        if(keyCode == KEY_NUM5 || action == Canvas.FIRE || keyCode == -5 || keyCode == 103 || keyCode == -10 || keyCode == 10)
        {
            activate();
        } else if(action == Canvas.UP || keyCode == KEY_NUM2 || keyCode == 116 || keyCode == -1)
        {
            // Each step scrolls 20 px; scrolling up is clamped at 0, scrolling down has no limit.
            scrollOffset = Math.max(0, scrollOffset - 20);
        } else if(action == Canvas.DOWN || keyCode == KEY_NUM8 || keyCode == 98 || keyCode == -2)
        {
            scrollOffset += 20;
        } else if(action == Canvas.LEFT || keyCode == KEY_NUM4 || keyCode == -3 || keyCode == 102)
        {
            selectedButton = 0;
            repaint();
        } else if(action == Canvas.RIGHT || keyCode == KEY_NUM6 || keyCode == -4 || keyCode == 104)
        {
            selectedButton = 1;
            repaint();
        }
        
        // Repaints after every key, including unmatched ones, so the scroll changes above become
        // visible.
        repaint();
    }

    /**
     * Acts on the footer button: 0 starts a DownloadRunner thread with the app's url and title, 1
     * returns to the main screen.
     */
    private void activate()
    {
        if(selectedButton == 0)
        {
            (new Thread(new DownloadRunner(midlet, url, title))).start();
        } else
        {
            Midlet.getDisplay(midlet).setCurrent(Midlet.getMainScreen(midlet));
        }
    }

    /**
     * Handles taps in three zones: the star row, the footer, and everything else, where a tap only
     * starts a drag. Every tap is ignored while a vote is being submitted.
     */
    protected final void pointerPressed(int x, int y)
    {
        if (submitting) return;
        if (y >= ratingY && y <= ratingY + 30 && y <= getHeight() - 30) { // a tap on the buttons is no vote
            // Maps x to a zero-based star: x = 35 gives 25 / 20 - 1 = 0 and x = 115 gives 4. Taps
            // left of x = 30 give -1 and taps at x = 130 or beyond give 5 or more; the check below
            // rejects both.
            int selectedValue = (x - 10) / 20 - 1;
            if (selectedValue >= 0 && selectedValue < 5) {
                saveVote(selectedValue);
                return;
            }
        }
        if(y > getHeight() - 30)
        {
            int buttonIndex = x < getWidth() / 2 ? 0 : 1;
            // The first tap on a button only selects it; a tap on the button that is already
            // selected activates it.
            if(selectedButton != buttonIndex)
            {
                selectedButton = buttonIndex;
                repaint();
                return;
            }
            activate();
        } else
        {
            // Remembered as the starting point for pointerDragged.
            lastPointerY = y;
        }
    }

    /**
     * Scrolls by the finger's movement since the last event: pressing at y = 200 and dragging to
     * 150 adds 50, moving the content up. The offset is clamped at 0.
     */
    protected final void pointerDragged(int x, int y)
    {
        scrollOffset += lastPointerY - y;
        lastPointerY = y;
        if(scrollOffset < 0) scrollOffset = 0;
        repaint();
    }

    /**
     * This and the static helpers below take the canvas as an argument, so InitTask, the fetchers
     * and the listeners can read and write its private state.
     */
    static Midlet getMidlet(AppDetailCanvas canvas)
    {
        return canvas.midlet;
    }

    static Vector getDescriptionLines(AppDetailCanvas canvas)
    {
        return canvas.descriptionLines;
    }

    /**
     * Greedy word wrap into out, which is cleared first; a null string leaves out untouched. For
     * each line it grows the substring one character at a time until it is wider than maxWidth,
     * steps back to the longest prefix that fits, then backs up to the last space after start if
     * one exists. If ten characters fit, 'hello big world' breaks at the space at index 9 into
     * 'hello big' and 'world'.
     */
    static void wrapText(AppDetailCanvas canvas, String s, int maxWidth, Font font, Vector out)
    {
        if(s == null) return;
        out.removeAllElements();
        int len = s.length();
        int start = 0;
        while(start < len)
        {
            int end;
            for(end = start + 1; end <= len; end++)
            {
                int textWidth = font.substringWidth(s, start, end - start);
                if(textWidth > maxWidth) break;
            }
            end--;
            if(end < len) {
                int lastSpace = s.lastIndexOf(' ', end);
                if(lastSpace > start) end = lastSpace;
            }
            out.addElement(s.substring(start, end).trim());
            // Skips the break character, which is the space whenever the line broke on one.
            start = end + 1;
        }
    }

    static Image setIcon(AppDetailCanvas canvas, Image icon)
    {
        canvas.icon = icon;
        return icon;
    }

    /**
     * Marks the description ready; from the next paint on, the full layout replaces the loading
     * text.
     */
    static boolean clearLoadingDescription(AppDetailCanvas canvas, boolean flag)
    {
        canvas.loadingDescription = false;
        return false;
    }

    /**
     * Runs on the caller's thread and blocks it until the request ends; InitTask calls it after
     * the description is shown. The body is read byte by byte, with each byte taken as one char.
     */
    static void fetchComments(AppDetailCanvas canvas)
    {
        HttpConnection conn = null;
        InputStream in = null;
        try
        {
            String request = "http://api.example/store_comments.php?action=get&app_id=" + canvas.appId;
            // appId is appended to the API request as is; the whole request URL is then
            // percent-encoded and passed as the proxy's url parameter.
            String proxy = "http://proxy.example/?url=" + urlEncode(request);
            Midlet.log(canvas.midlet, "fetchComments: connecting to " + proxy);
            conn = (HttpConnection)Connector.open(proxy);
            conn.setRequestProperty("User-Agent", "Nokia6300/2.0 (05.50)");
            int code = conn.getResponseCode();
            Midlet.log(canvas.midlet, "fetchComments: response code = " + code);
            // Only a 200 response reaches parseComments; any other status leaves the list empty,
            // so paint shows no comment lines.
            if(code == HttpConnection.HTTP_OK)
            {
                in = conn.openInputStream();
                StringBuffer sb = new StringBuffer();
                int ch;
                while((ch = in.read()) != -1) sb.append((char)ch);
                String responseStr = sb.toString();
                Midlet.log(canvas.midlet, "fetchComments: raw = " + responseStr);
                canvas.parseComments(responseStr);
            } else
            {
                Midlet.log(canvas.midlet, "fetchComments: unexpected response code " + code);
            }
        }
        catch(Exception ex)
        {
            Midlet.log(canvas.midlet, "fetchComments: exception = " + ex.getMessage());
        }
        finally
        {
            // Cleared in finally, so the loading text goes away on success, on a bad status or on
            // an exception alike.
            canvas.loadingComments = false;
            Midlet.closeQuietly(canvas.midlet, conn, in, null, null);
            Midlet.log(canvas.midlet, "fetchComments: done, loadingComments=false");
            canvas.repaint();
        }
    }

    /**
     * Returns at once; RatingFetcher makes the request on its own thread.
     */
    static void fetchCommunityRating(AppDetailCanvas canvas)
    {
        (new Thread(new RatingFetcher(canvas))).start();
    }
    
    static String getAppId(AppDetailCanvas canvas)
    {
        return canvas.appId;
    }
    
    static String encodeForUrl(AppDetailCanvas canvas, String s)
    {
        return urlEncode(s);
    }
    
    /**
     * Removes everything from each '<' through the next '>', then trims, so '<p>4.2|17</p>'
     * becomes '4.2|17'. Input with no '<' is returned unchanged and untrimmed.
     */
    static String stripTags(AppDetailCanvas canvas, String html)
    {
        if(html.indexOf("<") == -1) return html;
        StringBuffer sb = new StringBuffer();
        boolean inTag = false;
        for(int i = 0; i < html.length(); i++)
        {
            char c = html.charAt(i);
            if(c == '<') inTag = true;
            else if(c == '>') inTag = false;
            else if(!inTag) sb.append(c);
        }
        return sb.toString().trim();
    }
    
    static String setCommunityRating(AppDetailCanvas canvas, String rating)
    {
        canvas.communityRating = rating;
        return rating;
    }
    
    static String setVotesCount(AppDetailCanvas canvas, String votes)
    {
        canvas.votesCount = votes;
        return votes;
    }

    static String getCommunityRating(AppDetailCanvas canvas) { return canvas.communityRating; }
    static String getVotesCount(AppDetailCanvas canvas) { return canvas.votesCount; }

    static boolean clearLoadingRating(AppDetailCanvas canvas, boolean flag)
    {
        canvas.loadingRating = false;
        return false;
    }

    static int setUserRating(AppDetailCanvas canvas, int r)
    {
        canvas.userRating = r;
        return r;
    }

    /**
     * Sets hasVoted, which switches paint to the green 'Your Vote' line.
     */
    static boolean markVoted(AppDetailCanvas canvas, boolean flag)
    {
        canvas.hasVoted = true;
        return true;
    }

    /**
     * Goes through saveVote, so the submitting check and the five-second throttle apply here too.
     */
    static void submitRating(AppDetailCanvas canvas, int rating)
    {
        canvas.saveVote(rating);
    }
    
    /**
     * Lets saveVote, star taps and the rate command run again.
     */
    static boolean clearSubmitting(AppDetailCanvas canvas, boolean flag)
    {
        canvas.submitting = false;
        return false;
    }

    /**
     * Starts a CommentPoster thread, so the caller returns at once.
     */
    static void postComment(AppDetailCanvas canvas, String text)
    {
        (new Thread(new CommentPoster(canvas, text))).start();
    }
}
