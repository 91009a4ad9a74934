import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Drives the real MIDlet in a headless MicroEmulator against the stub store, as a user does. The tests share one MIDlet and run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {
    static final String[] CATALOG = {"Chess Master", "Snake", "Notes", "Unit Converter", "Sudoku", "Alarm Clock", "Old Radio"};
    static final ArrayList<String> received = new ArrayList<String>();
    static Process stub;
    static File home;
    static Midlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StoreServer.java", "" + port).redirectErrorStream(true).start();
        new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stub.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) synchronized (received) { received.add(line); }
            } catch (Exception ignored) { }
        }).start();
        await("the stub store", () -> stubGot("listening"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        home = Files.createTempDirectory("microapp-home").toFile();
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "Midlet"});
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        await("the store list", () -> Midlet.getItems(midlet).size() == CATALOG.length);
    }

    @AfterClass
    public static void stop() throws Exception {
        stub.destroy();
        try (Stream<Path> files = Files.walk(home.toPath())) { files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }

    @Test
    public void test01StartFillsTheStoreListAndSkipsLinesWithoutFields() throws Exception {
        assertArrayEquals(CATALOG, Midlet.getItems(midlet).toArray());
        Screen screen = painted(current());
        assertTrue(screen.text.contains("MicroApp Store"));
        assertTrue(screen.text.contains("Snake"));
    }

    @Test
    public void test02BrowseWithKeysTapsAndDrag() throws Exception {
        StoreListCanvas list = (StoreListCanvas) current();
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        key(Canvas.UP);
        assertEquals(1, list.getSelectedIndex());
        key(Canvas.FIRE);
        awaitText("Snake");
        command("Back");
        awaitScreen(list);
        display().pointerPressed(20, 20 + 2 * 35 + 10);
        await("tap selects", () -> list.getSelectedIndex() == 2);
        display().pointerPressed(20, 20 + 2 * 35 + 10);
        awaitText("Keep short notes on your phone.");
        command("Back");
        awaitScreen(list);
        display().pointerPressed(20, list.getHeight() - 5);
        display().pointerDragged(20, 20);
        await("drag scrolls", () -> !painted(list).text.contains("Chess Master") && painted(list).text.contains("Old Radio"));
    }

    @Test
    public void test03RefreshReloadsTheCatalog() throws Exception {
        StoreListCanvas list = home();
        key(Canvas.DOWN);
        int loads = count("local_apps.txt");
        command("Refresh");
        await("a second catalog load", () -> count("local_apps.txt") == loads + 1);
        await("the reloaded list at its top", () -> list.getSelectedIndex() == 0 && Midlet.getItems(midlet).size() == CATALOG.length);
    }

    @Test
    public void test04SearchFiltersNamesAndClearSearchShowsAll() throws Exception {
        command("Search");
        ((TextBox) awaitScreen(TextBox.class)).setString("cHeSs");
        command("OK");
        await("search results", () -> Midlet.getItems(midlet).equals(Arrays.asList("Chess Master")));
        awaitScreen(StoreListCanvas.class);
        command("Clear Search");
        await("all apps", () -> Midlet.getItems(midlet).size() == CATALOG.length);
    }

    @Test
    public void test05CategoriesFilterTheStoreList() throws Exception {
        command("Categories");
        List categories = (List) awaitScreen(List.class);
        assertEquals("All Games Tools", categories.getString(0) + " " + categories.getString(1) + " " + categories.getString(2));
        select(categories, 1);
        await("games only", () -> Midlet.getItems(midlet).equals(Arrays.asList("Chess Master", "Snake", "Sudoku")));
        awaitScreen(StoreListCanvas.class);
        command("Categories");
        select((List) awaitScreen(List.class), 0);
        await("all apps", () -> Midlet.getItems(midlet).size() == CATALOG.length);
    }

    @Test
    public void test06DetailsShowIconRatingAndCommentsOrTheirErrors() throws Exception {
        open("Unit Converter"); // its catalog line has no id
        awaitText("Community: 0.0/5 (0 votes)");
        awaitText("No comments yet.");
        Screen screen = painted(current());
        assertTrue(screen.image);
        assertTrue(screen.text.contains("Not rated yet"));
        assertTrue(screen.text.contains("Converts lengths, weights and"));
        command("Back");
        awaitScreen(StoreListCanvas.class);
        open("Old Radio"); // an empty id, which the store refuses
        awaitText("Failed to load comments.");
    }

    @Test
    public void test07RateByFormOrStarIsSentKeptAndShownAgain() throws Exception {
        open("Chess Master");
        awaitText("Not rated yet");
        command("Rate");
        ((ChoiceGroup) ((Form) awaitScreen(Form.class)).get(0)).setSelectedIndex(3, true);
        command("Save");
        await("the vote", () -> stubGot("id=chess-master-01&rate=3"));
        open("Chess Master");
        awaitText("Community: 4.0/5 (1 votes)");
        assertTrue(painted(current()).text.contains("Your Vote: 4"));
        open("Sudoku");
        awaitText("Not rated yet");
        Screen screen = painted(current());
        display().pointerPressed(screen.starX + 2, screen.starY + 2);
        await("the tapped vote", () -> stubGot("id=sudoku-05&rate=0"));
        awaitText("Your Vote: 1");
    }

    @Test
    public void test08AddCommentAsksToLogInFirst() throws Exception {
        open("Notes");
        command("Add Comment");
        assertEquals("Please login from the main menu first.", ((Alert) awaitScreen(Alert.class)).getString());
    }

    @Test
    public void test09LoginShowsTheRefusalThenKeepsTheUser() throws Exception {
        home();
        command("Login");
        Form form = (Form) awaitScreen(Form.class);
        ((TextField) form.get(0)).setString("alice");
        ((TextField) form.get(1)).setString("wrong");
        command("Login");
        await("the refusal", () -> "Wrong username or password.".equals(alertText()));
        display().commandAction(Alert.DISMISS_COMMAND, current());
        awaitScreen(form);
        ((TextField) form.get(1)).setString("wonderland");
        command("Login");
        await("the welcome", () -> "Logged in successfully!".equals(alertText()));
        assertEquals("alice|wonderland", record("LoginData"));
    }

    @Test
    public void test10CommentIsPostedAndListed() throws Exception {
        open("Notes");
        awaitText("No comments yet.");
        command("Add Comment");
        ((TextBox) awaitScreen(TextBox.class)).setString("Handy notes");
        command("Send");
        awaitText("Handy notes");
        assertTrue(stubGot("POST http://appserver.example/store_comments.php?action=post&app_id=notes-03"));
    }

    @Test
    public void test11DownloadSavesTheFileOrFails() throws Exception {
        byte[] app = Files.readAllBytes(Paths.get("stubs/data/apps/snake.jar"));
        File saved = new File(home, ".microemulator/filesystem/c/Snake_jar");
        // MicroEmulator shows an Alert at once but queues the progress screen set before it: when its event
        // thread comes late, that screen covers the Alert and leaves the user there, who then tries again.
        for (int attempt = 0; attempt < 5 && !(current() instanceof Alert); attempt++) {
            if (current() instanceof DownloadProgressCanvas) display().setCurrent(Midlet.getMainScreen(midlet));
            saved.delete();
            open("Snake");
            awaitText("Community: 0.0/5 (0 votes)");
            display().pointerPressed(current().getWidth() / 4, current().getHeight() - 29); // the Download button, at its top
            await("the saved file", () -> saved.length() == app.length);
            Thread.sleep(500);
        }
        assertEquals("Saved to:\nfile:///c/Snake_jar", ((Alert) current()).getString());
        assertArrayEquals(app, Files.readAllBytes(saved.toPath()));
        display().commandAction(Alert.DISMISS_COMMAND, current());
        open("Old Radio");
        awaitText("Not rated yet");
        key(Canvas.FIRE);
        await("failed", () -> alertText() != null && alertText().startsWith("Download failed"));
        display().commandAction(Alert.DISMISS_COMMAND, current());
    }

    @Test
    public void test12SettingsKeepDownloadPathAndCustomRepo() throws Exception {
        home();
        command("Settings");
        select((List) awaitScreen(List.class), 0);
        await("the roots", () -> "Select Root".equals(current().getTitle()));
        List roots = (List) current();
        assertNull("a root is no folder to keep", find("Select Here"));
        select(roots, Arrays.asList(roots.getString(0), roots.getString(1)).indexOf("e/"));
        await("the folder", () -> "e/".equals(current().getTitle()));
        command("Select Here");
        awaitScreen(StoreListCanvas.class);
        command("Settings");
        select((List) awaitScreen(List.class), 1);
        ((TextBox) awaitScreen(TextBox.class)).setString("http://repo.example/more_apps.txt");
        command("Save");
        await("the repo's apps", () -> Midlet.getItems(midlet).contains("Periodic Table")); // its last line, with no newline
        assertEquals("file:///e/|http://repo.example/more_apps.txt", record("AppSettings"));
    }

    /** Records what a canvas paints. */
    static final class Screen extends Graphics {
        final ArrayList<String> text = new ArrayList<String>();
        boolean image;
        int starX, starY;

        public void drawString(String s, int x, int y, int anchor) {
            text.add(s);
            if (s.equals("*") && starX == 0) { starX = x; starY = y; }
        }

        public void drawImage(Image img, int x, int y, int anchor) { image |= img != null; }
        public void setColor(int rgb) { }
        public void setFont(Font font) { }
        public void setClip(int x, int y, int w, int h) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawLine(int x1, int y1, int x2, int y2) { }
    }

    interface Check { boolean ok() throws Exception; }

    static void await(String what, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !check.ok(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    static DisplayAccess display() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    static Displayable current() { return display().getCurrent(); }

    static Displayable awaitScreen(Object screenOrType) throws Exception {
        await("screen " + screenOrType, () -> current() == screenOrType || ((screenOrType instanceof Class) && ((Class<?>) screenOrType).isInstance(current())));
        return current();
    }

    static String alertText() {
        Displayable d = current();
        return d instanceof Alert ? ((Alert) d).getString() : null;
    }

    /** The first record of a record store the MIDlet keeps. */
    static String record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try { return new String(store.getRecord(1)); } finally { store.closeRecordStore(); }
    }

    static Screen painted(Displayable d) {
        Screen screen = new Screen();
        if (d instanceof AppDetailCanvas) ((AppDetailCanvas) d).paint(screen);
        else if (d instanceof StoreListCanvas) ((StoreListCanvas) d).paint(screen);
        return screen;
    }

    static void awaitText(String text) throws Exception {
        await("\"" + text + "\" on screen", () -> painted(current()).text.contains(text));
    }

    static Command find(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) return ((CommandUI) ui).getCommand();
        }
        return null;
    }

    /** Presses a command of the screen on show, once it is there. */
    static void command(String label) throws Exception {
        Command[] found = new Command[1];
        Displayable[] screen = new Displayable[1];
        await("command " + label, () -> (screen[0] = current()) != null && (found[0] = find(label)) != null && screen[0] == current());
        display().commandAction(found[0], screen[0]);
    }

    static void select(List list, int index) {
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    static void key(int gameAction) throws Exception {
        display().keyPressed(((Canvas) current()).getKeyCode(gameAction));
        display().keyReleased(((Canvas) current()).getKeyCode(gameAction));
        Thread.sleep(100);
    }

    /** Back to the store list from the app details, as the user would. */
    static StoreListCanvas home() throws Exception {
        await("the store list", () -> {
            Displayable d = current();
            if (d instanceof AppDetailCanvas) display().commandAction(Midlet.getBackCommand(midlet), d);
            return d instanceof StoreListCanvas;
        });
        return (StoreListCanvas) current();
    }

    /** Opens an app's details from the store list: keys to its line, then the Details command. */
    static void open(String name) throws Exception {
        StoreListCanvas list = home();
        int index = Midlet.getItems(midlet).indexOf(name);
        while (list.getSelectedIndex() != index) {
            int before = list.getSelectedIndex();
            key(before < index ? Canvas.DOWN : Canvas.UP);
            await("selection moves", () -> list.getSelectedIndex() != before);
        }
        command("Details");
        awaitScreen(AppDetailCanvas.class);
    }

    static boolean stubGot(String part) {
        return count(part) > 0;
    }

    static int count(String part) {
        int n = 0;
        synchronized (received) { for (String line : received) if (line.contains(part)) n++; }
        return n;
    }
}
