/*
 * Runs a small mobile app store: on start and on Refresh, a background thread downloads
 * pipe-separated catalog text from a built-in source and an optional user-set repository. It
 * parses that text into parallel vectors, one index per app, and copies the rows that pass the
 * category and search filters into a second set of parallel vectors that the store screen and the
 * details screen read by position. Settings and login data are kept as one "a|b" record each in
 * RMS record stores. Downloads and the login check run through static helpers that reach the
 * instance through an owner argument. Screens are told apart in commandAction by reference or by
 * list title.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * As a Runnable, run() is the catalog loader started from startApp and Refresh. As a
 * CommandListener, it handles every screen except the login form, the search box and the repo URL
 * box, which get their own listeners.
 */
public class Midlet extends MIDlet implements Runnable, CommandListener {

    private Display display;
    private StoreListCanvas storeScreen;

    // GLOBAL COMMANDS (Only one copy each)
    private Command detailsCommand;
    private Command refreshCommand;
    private Command backCommand;
    private Command settingsCommand;
    private Command selectHereCommand; 
    private Command searchCommand;
    private Command clearSearchCommand;
    private Command categoriesCommand;

    /**
     * Index i in appNames, appUrls, appDescriptions, appIconUrls, appCategories and appVersions
     * describes one app. parseCatalog appends to all six together and run clears all six together,
     * so their sizes stay equal.
     */
    private Vector appNames = new Vector();
    private Vector appUrls = new Vector();
    private Vector appDescriptions = new Vector();
    private Vector appIconUrls = new Vector();
    private Vector appCategories = new Vector();
    /**
     * "All" turns category filtering off in showStore; any other value must equal a stored
     * category exactly. It is not reset by a refresh, so the chosen category survives reloads.
     */
    private String selectedCategory = "All";
    private Vector appVersions = new Vector();

    /**
     * Rebuilt by every showStore call. Their positions match the rows of the store screen, so
     * openDetails and getItems index these vectors, never the full app vectors.
     */
    private Vector filteredNames = new Vector();
    private Vector filteredUrls = new Vector();
    private Vector filteredDescriptions = new Vector();
    private Vector filteredIconUrls = new Vector();
    private Vector filteredVersions = new Vector();

    private List settingsList;
    /**
     * Holds a full file URL once the constructor finishes; downloadFile appends the file name to
     * it.
     */
    private String downloadPath = "";
    private String customRepoUrl = "";

    // Login fields
    private Command loginCommand;
    private String username = "";
    private String password = "";
    /**
     * A pending query set through setSearchQuery; run applies it once and then clears it.
     */
    private String searchQuery = null;

    public Midlet() {
        log("Init: Starting Constructor");
        try {
            RecordStore rs = RecordStore.openRecordStore("AppSettings", true);
            if (rs.getNumRecords() > 0) {
                String settings = new String(rs.getRecord(1)).trim();
                int sep = settings.indexOf('|');
                if (sep != -1) {
                    downloadPath = settings.substring(0, sep);
                    customRepoUrl = settings.substring(sep + 1);
                } else {
                    downloadPath = settings;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {}

        loadLoginData();

        if (downloadPath == null || downloadPath.length() <= 10) {
            String testPath = "file:///C:/predefgallery/predeffilereceived/downloads/";
            try {
                // Opens the fixed default folder and creates it if missing. If anything throws,
                // the first file system root is used instead, or the fixed path text if there are
                // no roots or listing them fails.
                FileConnection fc = (FileConnection) Connector.open(testPath, Connector.READ_WRITE);
                if (!fc.exists()) fc.mkdir();
                downloadPath = testPath;
                fc.close();
            } catch (Exception e) {
                try {
                    Enumeration roots = FileSystemRegistry.listRoots();
                    if (roots.hasMoreElements()) downloadPath = "file:///" + (String)roots.nextElement();
                    else downloadPath = testPath;
                } catch (Exception ex) { downloadPath = testPath; }
            }
        }

        display = Display.getDisplay(this);
        storeScreen = new StoreListCanvas(this);

        // Commands are created once because commandAction compares them by reference; a second
        // instance would never match.
        settingsCommand = new Command("Settings", Command.SCREEN, 5);
detailsCommand  = new Command("Details", Command.ITEM, 1);
refreshCommand  = new Command("Refresh", Command.SCREEN, 4);
searchCommand   = new Command("Search", Command.SCREEN, 1);
clearSearchCommand = new Command("Clear Search", Command.SCREEN, 2);

backCommand = new Command("Back", Command.BACK, 2);
 selectHereCommand = new Command("Select Here", Command.OK, 1); 
 loginCommand = new Command("Login", Command.SCREEN, 6);

storeScreen.addCommand(searchCommand);
storeScreen.addCommand(detailsCommand);
storeScreen.addCommand(refreshCommand);
storeScreen.addCommand(settingsCommand);
storeScreen.addCommand(loginCommand);

        // NOTE: clearSearchCommand is NOT added here. It is only added in showStore() if a search is active.

        categoriesCommand = new Command("Categories", Command.SCREEN, 3);
storeScreen.addCommand(categoriesCommand);
        storeScreen.setCommandListener(this);
    }

    // Load saved username/password
    private void loadLoginData() {
        try {
            RecordStore rs = RecordStore.openRecordStore("LoginData", true);
            if (rs.getNumRecords() > 0) {
                String settings = new String(rs.getRecord(1)).trim();
                int sep = settings.indexOf('|');
                if (sep != -1) {
                    username = settings.substring(0, sep);
                    password = settings.substring(sep + 1);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            log("loadLoginData Exception: " + e.getMessage());
        }
    }

    /**
     * Overwrites record 1 when it exists, otherwise adds it, so the store keeps one record and
     * loadLoginData's getRecord(1) finds it.
     */
    private void saveLoginData() {
        try {
            RecordStore rs = RecordStore.openRecordStore("LoginData", true);
            String combined = username + "|" + password;
            byte[] data = combined.getBytes();
            if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            log("saveLoginData Exception: " + e.getMessage());
        }
    }

    /**
     * The store screen is shown at once and stays empty until the background fetch calls
     * showStore. startApp is called again after a pause, which starts another fetch.
     */
    protected void startApp() {
        log("Lifecycle: startApp");
        display.setCurrent(storeScreen);
        new Thread(this).start();
    }

    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) {}

    /**
     * synchronized so that several Refresh threads and handleTextInput calls run one after another
     * instead of interleaving the clearing and filling of the shared vectors.
     */
    public synchronized void run() {
        log("Thread: Fetching data...");
        appNames.removeAllElements();
        appUrls.removeAllElements();
        appDescriptions.removeAllElements();
        appIconUrls.removeAllElements();
        appCategories.removeAllElements();
        appVersions.removeAllElements(); // Clear old versions

        // The built-in catalog is fetched first; because parseCatalog keeps the first entry per
        // name, its apps win over same-named apps in the custom repo.
        fetchText("http://proxy.example/?url=http://catalog.example/local_apps.txt");
        // Repo URLs of 5 characters or fewer are ignored. Only https addresses are wrapped in the
        // proxy prefix; http and other values are fetched as given.
        if (customRepoUrl != null && customRepoUrl.length() > 5) {
            String proxyRepoUrl = customRepoUrl;
            if (proxyRepoUrl.startsWith("https://") && !proxyRepoUrl.startsWith("http://proxy.example/?url=")) {
                proxyRepoUrl = "http://proxy.example/?url=" + proxyRepoUrl;
            }
            fetchText(proxyRepoUrl);
        }

        // The query is applied to this load only and then cleared, so the next refresh shows the
        // unfiltered list.
        showStore(searchQuery);
        searchQuery = null;
    }

    /**
     * Any failure is only logged. The vectors keep what earlier fetches in the same run added, and
     * run still goes on to show the store.
     */
    private void fetchText(String url) {
        HttpConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestProperty("User-Agent", "Nokia6300/2.0 (05.50)");
            is = conn.openInputStream();
            StringBuffer sb = new StringBuffer();
            int ch;
            while ((ch = is.read()) != -1) sb.append((char) ch);
            parseCatalog(sb.toString());
        } catch (Exception e) { log("ERR: Fetch failed: " + e.getMessage()); }
        finally { closeQuietly(conn, is, null, null); }
    }

   /**
    * Each line is "name|url|icon|desc|...|version". For example, "Chess|U|I|Board
    * game|120|Games|1.2" gives category Games (120 has no letter) and version 1.2. Lines with only
    * name and url get an empty icon, a default description and category General.
    */
   private void parseCatalog(String data) {
    // Without a trailing newline the loop, which cuts at each '\n', would drop the last line.
    if (!data.endsWith("\n")) data += "\n"; // the last line may have no newline
    int start = 0;
    int nl;
    while ((nl = data.indexOf('\n', start)) != -1) {
        String line = data.substring(start, nl).trim();
        start = nl + 1;
        if (line.length() == 0) continue;
        // Lines with no bar, such as blank or header lines, are skipped.
        if (line.indexOf('|') == -1) continue;

        Vector parts = new Vector();
        int ps = 0;
        int bar;
        // Splits at every bar and trims each field. "a||b" gives three fields with an empty middle
        // one, and a trailing bar gives an empty last field.
        while ((bar = line.indexOf('|', ps)) != -1) {
            parts.addElement(line.substring(ps, bar).trim());
            ps = bar + 1;
        }
        parts.addElement(line.substring(ps).trim());
        if (parts.size() < 2) continue;

        String name = (String) parts.elementAt(0);
        String url  = (String) parts.elementAt(1);
        String icon = (parts.size() > 2) ? (String) parts.elementAt(2) : "";
        String desc = (parts.size() > 3) ? (String) parts.elementAt(3) : "No description.";
        String version = "";
      String cat = "General";
        // Category is the first field from index 4 on that contains a letter
        for (int vi = 4; vi < parts.size(); vi++) {
            String val = (String) parts.elementAt(vi);
            if (val.length() == 0) continue;
            boolean hasLetter = false;
            for (int ci = 0; ci < val.length(); ci++) {
                char ch = val.charAt(ci);
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                    hasLetter = true;
                    break;
                }
            }
            if (hasLetter) {
                cat = val;
                break;
            }
        }

        // The seventh field is the version. Without it, a number is derived from the name and URL,
        // so the same entry gets the same value on every load.
        if (parts.size() >= 7) {
            version = ((String) parts.elementAt(6)).trim();
        } else {
            version = String.valueOf(Math.abs((name + url).hashCode()));
        }

        if (url.toLowerCase().startsWith("http") && !url.startsWith("http://proxy.example/?url=")) {
            url = "http://proxy.example/?url=" + url;
        }
        // Icon values of 10 characters or fewer, including empty ones, stay as they are.
        if (icon.length() > 10 && icon.toLowerCase().startsWith("http") && !icon.startsWith("http://proxy.example/?url=")) {
            icon = "http://proxy.example/?url=" + icon;
        }

        // Keyed by name: the first entry with a given name is kept, and later duplicates from
        // either source are dropped.
        if (!appNames.contains(name)) {
            appNames.addElement(name);
            appUrls.addElement(url);
            appDescriptions.addElement(desc);
            appIconUrls.addElement(icon);
            appCategories.addElement(cat);
            appVersions.addElement(version);
        }
    }
}

    /**
     * Lists "All" first, then each distinct category in the order it first appears. commandAction
     * recognizes this list by its title "Categories".
     */
    private void showCategories() {
        List catList = new List("Categories", List.IMPLICIT);
        catList.append("All", null);
        Vector seen = new Vector();
        for (int i = 0; i < appCategories.size(); i++) {
            String cat = (String) appCategories.elementAt(i);
            if (!seen.contains(cat)) {
                seen.addElement(cat);
                catList.append(cat, null);
            }
        }
        catList.addCommand(backCommand);
        catList.setCommandListener(this);
        display.setCurrent(catList);
    }

    /**
     * Keeps rows that match both filters. The search is a case-insensitive substring test on the
     * name, so "ches" matches "Chess". The title shows either the category or the query.
     */
    private void showStore(String searchQuery) {
        storeScreen.setTitle(searchQuery == null ? "Store: "+selectedCategory : "Search: " + searchQuery);

        // SEARCH COMMAND LOGIC:
        if (searchQuery != null) {
            storeScreen.addCommand(clearSearchCommand);
        } else {
            storeScreen.removeCommand(clearSearchCommand);
        }

        filteredNames.removeAllElements();
        filteredUrls.removeAllElements();
        filteredDescriptions.removeAllElements();
        filteredIconUrls.removeAllElements();
        filteredVersions.removeAllElements(); // Clear versions
        

        for (int i = 0; i < appNames.size(); i++) {
            String name = (String) appNames.elementAt(i);
            String cat  = (String) appCategories.elementAt(i);
            boolean matchesCat = (selectedCategory.equals("All") || cat.equals(selectedCategory));
            boolean matchesSearch = (searchQuery == null ||
                name.toLowerCase().indexOf(searchQuery.toLowerCase()) != -1);
            if (matchesCat && matchesSearch) {
                filteredNames.addElement(name);
                filteredUrls.addElement(appUrls.elementAt(i));
                filteredDescriptions.addElement(appDescriptions.elementAt(i));
                filteredIconUrls.addElement(appIconUrls.elementAt(i));
                filteredVersions.addElement(appVersions.elementAt(i));
            }
        }

        storeScreen.reset();
        display.setCurrent(storeScreen);
    }

   /**
    * Any index outside the filtered list, for example a negative one, is ignored. Otherwise the
    * five filtered values at that index go to the details screen.
    */
   private void openDetails(int index) {
    if (index < 0 || index >= filteredNames.size()) return;

    String name = (String) filteredNames.elementAt(index);
    String url  = (String) filteredUrls.elementAt(index);
    String icon = (String) filteredIconUrls.elementAt(index);
    String desc = (String) filteredDescriptions.elementAt(index);
    String ver  = (String) filteredVersions.elementAt(index);

    AppDetailCanvas details = new AppDetailCanvas(this, name, desc, url, icon, ver);
    display.setCurrent(details);
}

    /**
     * Writes both values into record 1 in the "path|repo" layout the constructor reads. Failures
     * are ignored silently.
     */
    private void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("AppSettings", true);
            String combined = downloadPath + "|" + customRepoUrl;
            byte[] data = combined.getBytes();
            if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    private void browseFiles(String path) {
        String title = (path == null) ? "Select Root" : path;
        List fileBrowser = new List(title, List.IMPLICIT);
        fileBrowser.addCommand(backCommand);
        if (path != null) fileBrowser.addCommand(selectHereCommand); // a root list is no folder
        fileBrowser.setCommandListener(this);
        
        FileConnection fc = null;
        try {
            Enumeration entries;
            if (path == null) {
                entries = FileSystemRegistry.listRoots();
            } else {
                fc = (FileConnection) Connector.open("file:///" + path, Connector.READ);
                entries = fc.list();
            }
            while (entries.hasMoreElements()) {
                String entry = (String) entries.nextElement();
                if (path == null || entry.endsWith("/")) fileBrowser.append(entry, null);
            }
            display.setCurrent(fileBrowser);
        } catch (Exception e) {} 
        finally { if(fc!=null) try {fc.close();}catch(Exception e){} }
    }

    /**
     * Dispatch depends on order. The store screen and settings list are matched by reference
     * first, then the category list by title, and only then do generic List checks treat any other
     * list as the file browser.
     */
    public void commandAction(Command c, Displayable d) {

        // MAIN STORE SCREEN
        if (d == storeScreen) {

            if (c == detailsCommand) {
                openDetails(storeScreen.getSelectedIndex());

            }           else if (c == loginCommand) {
                final Form loginForm = new Form("Appvault Login");
                final TextField uField = new TextField("Username:", username, 32, TextField.ANY);
                final TextField pField = new TextField("Password:", password, 32, TextField.PASSWORD);
                loginForm.append(uField);
                loginForm.append(pField);
                final Command okCmd = new Command("Login", Command.OK, 1);
                loginForm.addCommand(okCmd);
                loginForm.addCommand(backCommand);
                // The form's commands go to that listener instead of this method, so the Back
                // button on the form is handled there as well.
                loginForm.setCommandListener(new LoginListener(this, okCmd, uField, pField, loginForm));
                display.setCurrent(loginForm);
                return;
            } else if (c == categoriesCommand) {
                showCategories();  
            }
            
            else if (c == settingsCommand) {
               
                settingsList = new List("Settings", List.IMPLICIT);
                settingsList.append("Set Download Path", null);
                settingsList.append("Set Custom Repo URL",null);
                settingsList.addCommand(backCommand);
                settingsList.setCommandListener(this);
                display.setCurrent(settingsList);
            } else if (c == searchCommand) {
                final Command okCmd = new Command("OK", Command.OK, 1);
                final TextBox searchBox = new TextBox("Search App", "", 20, TextField.ANY);
                searchBox.addCommand(okCmd);
                searchBox.addCommand(backCommand);
                searchBox.setCommandListener(new SearchEntryListener(this, searchBox, okCmd));
                 display.setCurrent(searchBox);
            } else if (c == refreshCommand) { 
                // Each Refresh starts its own thread; because run is synchronized, overlapping
                // refreshes wait for one another.
                new Thread(this).start();
            } else if(c==clearSearchCommand){
                showStore(null);
            }
        } 

       // Category list
        else if (d instanceof List && ((List) d).getTitle().equals("Categories")) {
            if (c == List.SELECT_COMMAND) {
                // Picking "All" clears category filtering; any pending search is dropped because
                // showStore gets null.
                selectedCategory = ((List) d).getString(((List) d).getSelectedIndex());
                showStore(null); // Filter by the chosen category
            } else if (c == backCommand) {
                display.setCurrent(storeScreen);
            }
        }
        // Settings list
        else if (d == settingsList) {
            if (c == backCommand) display.setCurrent(storeScreen);
            else if (c == List.SELECT_COMMAND) {
                 int index = settingsList.getSelectedIndex();
            // Row 0 starts the folder browser from the roots. Any other row opens a box preloaded
            // with the current repo URL, up to 256 characters.
            if (index == 0) {
                 // Set Download Path
                    browseFiles(null);
            } else {
                // Open TextBox for Custom Repo URL
                final Command okCmd = new Command("Save", Command.OK, 1);
                final TextBox tb = new TextBox("Custom Repo URL", customRepoUrl, 256, TextField.ANY);
                tb.addCommand(okCmd);
                tb.addCommand(backCommand);
                tb.setCommandListener(new TextEntryListener(this, tb, okCmd));
                display.setCurrent(tb);
            }
        }
    } 
        // File Browser Select
        else if (d instanceof List && c == selectHereCommand) {
            downloadPath = "file:///" + ((List) d).getTitle();
            saveSettings();
            display.setCurrent(storeScreen);
        }
        // File Browser Navigation
        else if (d instanceof List && c == List.SELECT_COMMAND) {
            List browser = (List) d;
            String curTitle = browser.getTitle();
            String selected = browser.getString(browser.getSelectedIndex());
            // At the root list the entry is the whole path; deeper down it is appended: "E:/" then
            // "Music/" gives "E:/Music/".
            String newPath = curTitle.equals("Select Root") ? selected : curTitle + selected; 
            browseFiles(newPath);
        } 
        // System Back Button Global
        else if (c == backCommand) {
            display.setCurrent(storeScreen);
        }
    }

    // URL-encode helper for simple form params
    private static String urlEncode(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
                continue;
            }
            sb.append('%');
            String hex = Integer.toHexString(c).toUpperCase();
            if (hex.length() == 1) sb.append('0');
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Returns null on any failure, including bytes that are not a decodable image, so callers must
     * handle a null image.
     */
    private Image loadImage(String url) {
        HttpConnection c = null; InputStream is = null;
        try {
            c = (HttpConnection) Connector.open(url);
            c.setRequestProperty("User-Agent", "Nokia6300/2.0 (05.50)");
            is = c.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[512]; int l;
            while ((l = is.read(b)) != -1) bos.write(b, 0, l);
            byte[] d = bos.toByteArray();
            return Image.createImage(d, 0, d.length);
        } catch (Exception e) { return null; }
        finally { closeQuietly(c, is, null, null); }
    }

    private static void log(String m) { System.out.println("[Midlet] " + m); }
    /**
     * Streams are closed before the connections they came from. Each close has its own try, so one
     * failure does not skip the rest.
     */
    private static void closeQuietly(HttpConnection hc, InputStream is, FileConnection fc, OutputStream os) {
        try { if(is!=null) is.close(); } catch(Exception e){}
        try { if(os!=null) os.close(); } catch(Exception e){}
        try { if(hc!=null) hc.close(); } catch(Exception e){}
        try { if(fc!=null) fc.close(); } catch(Exception e){}
    }

    // Downloads the given URL into the download folder
    static void downloadFile(final Midlet owner, String appUrl, String appName) {
        HttpConnection hc = null; FileConnection fc = null; InputStream is = null; OutputStream os = null;

        // Determine extension from URL
        String ext = "_jar";
        String url = appUrl.toLowerCase();
        // Checked in this order and matched anywhere in the lowercased URL, so ".zip" wins when
        // several appear. With no match the suffix is "_jar".
        if (url.indexOf(".zip") != -1) ext = "_zip";
        else if (url.indexOf(".htm") != -1) ext = "_html";
        else if (url.indexOf(".jad") != -1) ext = "_jad";
        else if (url.indexOf(".txt") != -1) ext = "_txt";

        // Build file name: spaces/dots -> underscores + extension
        String sanitized = appName.replace(' ', '_').replace('.', '_');
        String path = owner.downloadPath + (owner.downloadPath.endsWith("/") ? "" : "/") + sanitized + ext;

        try {
            hc = (HttpConnection) Connector.open(appUrl);
            hc.setRequestProperty("User-Agent", "Nokia6300/2.0 (05.50)");

            // Any status other than 200 is turned into an exception, so the user sees the code in
            // the error alert.
            if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP ERROR " + hc.getResponseCode());
            }

            // HttpConnection.getLength gives -1 when the server sends no length, and that value
            // reaches the progress screen unchanged.
            int contentLength = (int) hc.getLength();
            is = hc.openInputStream();
            fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);

            // An existing file is deleted and the connection reopened, because create() fails on a
            // file that already exists.
            if (fc.exists()) { fc.delete(); fc.close(); fc = (FileConnection) Connector.open(path, Connector.READ_WRITE); }

            fc.create();
            os = fc.openOutputStream();

            // Show progress
            DownloadProgressCanvas progress = new DownloadProgressCanvas(owner, appName, contentLength);
            owner.display.setCurrent(progress);

            byte[] buf = new byte[1024]; int n; int totalRead = 0;
            // The progress screen gets the running byte total after each chunk of up to 1024
            // bytes.
            while ((n = is.read(buf)) != -1) { os.write(buf, 0, n); totalRead += n; progress.setProgress(totalRead); }

            Alert a = new Alert("Success", "Saved to:\n" + path, null, AlertType.CONFIRMATION);
            a.setTimeout(Alert.FOREVER);
            owner.display.setCurrent(a, owner.storeScreen);

        } catch (Exception e) {
            log("DL ERR: " + e.toString());
            Alert a = new Alert("Error", "Download failed:\n" + e.getMessage(), null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            owner.display.setCurrent(a, owner.storeScreen);
        } finally {
            closeQuietly(hc, is, fc, os);
        }
    }
    
    /**
     * Posts the credentials as a form and reads a text reply. Values are stored and saved only on
     * a reply starting with SUCCESS, and every failure returns to the login form with the user's
     * entries intact.
     */
    static void verifyLogin(final Midlet owner, final String un, final String pw, final Form loginForm) {
        HttpConnection hc = null; OutputStream os = null; InputStream is = null;
        try {
            // The whole target URL, including its own '?' and '=', is encoded into the proxy's
            // query so its parameters do not mix with the proxy's.
            String loginUrl = "http://proxy.example/?url=" + urlEncode("http://catalog.example/store_comments.php?action=login");
            hc = (HttpConnection) Connector.open(loginUrl);
            hc.setRequestMethod(HttpConnection.POST);
            hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            hc.setRequestProperty("User-Agent", "Nokia6300/2.0 (05.50)");

            String postBody = "username=" + urlEncode(un) + "&password=" + urlEncode(pw);
            byte[] postData = postBody.getBytes();
            // Headers are set before the output stream is opened, since HttpConnection does not
            // allow header changes after that.
            hc.setRequestProperty("Content-Length", Integer.toString(postData.length));
           os = hc.openOutputStream();
            os.write(postData);
            os.flush();

            if (hc.getResponseCode() == HttpConnection.HTTP_OK) {
                is = hc.openInputStream();
                StringBuffer sb = new StringBuffer(); int ch;
                while ((ch = is.read()) != -1) sb.append((char) ch);
                String res = sb.toString().trim();
                log("verifyLogin response: " + res);
                if (res.startsWith("SUCCESS")) {
                    owner.username = un;
                    owner.password = pw;
                    // Save login data to RMS
                    owner.saveLoginData();
                    Alert a = new Alert("Success", "Logged in successfully!", null, AlertType.CONFIRMATION);
                    a.setTimeout(2000);
                    owner.display.setCurrent(a, owner.storeScreen);
                } else {
                    String msg = "Invalid credentials.";
                    int sep = res.indexOf('|');
                    // A reply like "ERROR|User not found" shows "User not found"; without a bar
                    // the fixed message is used.
                    if (sep != -1) msg = res.substring(sep + 1);
                    Alert a = new Alert("Login Failed", msg, null, AlertType.ERROR);
                    a.setTimeout(Alert.FOREVER);
                    owner.display.setCurrent(a, loginForm);
                }
            } else {
                Alert a = new Alert("Error", "Server error: " + hc.getResponseCode(), null, AlertType.ERROR);
                a.setTimeout(Alert.FOREVER);
                owner.display.setCurrent(a, loginForm);
            }
        } catch (Exception e) {
            log("verifyLogin Exception: " + e.getMessage());
            Alert a = new Alert("Error", "Connection failed. Please check your internet.", null, AlertType.ERROR);
            a.setTimeout(Alert.FOREVER);
            owner.display.setCurrent(a, loginForm);
        } finally { closeQuietly(hc, is, null, os); }
    }

    /**
     * These static bridges let other classes reach private members through an owner reference.
     * getItems hands out the filteredNames vector itself, and getPreviousScreen returns
     * settingsList, which is null until Settings has been opened.
     */
    static void log(Midlet owner, String m) { log(m); }
    static void closeQuietly(Midlet owner, HttpConnection hc, InputStream is, FileConnection fc, OutputStream os) { closeQuietly(hc, is, fc, os); }
    static Image loadImage(Midlet owner, String url) { return owner.loadImage(url); }
    static Display getDisplay(Midlet owner) { return owner.display; }
    static Command getBackCommand(Midlet owner) { return owner.backCommand; }
    static String getUsername(Midlet owner) { return owner.username; }
    static String getPassword(Midlet owner) { return owner.password; }
    static Vector getItems(Midlet owner) { return owner.filteredNames; }
    static void openItem(Midlet owner, int index) { owner.openDetails(index); }
    static Displayable getMainScreen(Midlet owner) { return owner.storeScreen; }
    static Displayable getPreviousScreen(Midlet owner) { return owner.settingsList; }
    static void setSearchQuery(Midlet owner, String query) { owner.searchQuery = query; }
    /**
     * Only brings the store screen back; it does not filter.
     */
    static void prepareSearch(Midlet owner) { owner.display.setCurrent(owner.storeScreen); }

    /**
     * Stores and saves the new repo URL, then calls run directly on the caller's thread. The
     * reload finishes and the store is shown before this returns; a URL of 5 characters or fewer
     * reloads only the built-in catalog.
     */
    static void handleTextInput(Midlet owner, String url) {
        owner.customRepoUrl = url;
        owner.saveSettings();
        owner.run(); // Refresh
    }
}
