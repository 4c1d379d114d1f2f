/*
 * Runs end-to-end tests of SyncApp inside the test JVM: each test calls its main, finds the Swing
 * components it shows by type and text, clicks them on the event dispatch thread, and checks the
 * files written to the game folder and to the stub server's folder. A StubServer process is
 * started once for all tests on the port of SYNC_BASE_URL and serves target/test-served, which
 * freshFolders refills from stubs/sample after emptying it and the game folder. The self-update
 * test instead runs the program in child JVMs through UpdateRun against a second stub on a free
 * port, because that run has to end its process. All waiting goes through waitFor, which polls for
 * up to 20 seconds.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real program, started in the game folder (the working directory) as its users start it,
 * against the stand-in server in stubs/, through its own windows, buttons and dialogs.
 */
class SyncAppTest {
    /**
     * The JVM's working directory is used as the game folder, and freshFolders deletes everything
     * in it before each test.
     */
    private static final Path GAME = Paths.get("").toAbsolutePath();
    /**
     * basedir must be given as a system property; without it Paths.get receives null and the class
     * fails to initialize.
     */
    private static final Path PROJECT = Paths.get(System.getProperty("basedir"));
    private static final Path SERVED = PROJECT.resolve("target/test-served");
    private static final int PORT = URI.create(System.getenv("SYNC_BASE_URL")).getPort();
    /**
     * Child processes use the launcher of the running JDK; StubServer.java is run by it directly
     * as a source file.
     */
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Not final because errorPaths stops the shared server and starts a new one in its place.
     */
    private static Process stub;

    @BeforeAll
    static void startServer() throws Exception {
        // startStub returns only after the port accepts connections, so the first test never finds
        // the server still starting.
        stub = startStub(PORT, SERVED);
    }

    @AfterAll
    static void stopServer() {
        stub.destroy();
    }

    @BeforeEach
    void freshFolders() throws Exception {
        // createDirectories makes the served folder on the first run and returns it, so both roots
        // exist before they are walked.
        for (Path dir : List.of(GAME, Files.createDirectories(SERVED))) {
            try (Stream<Path> walk = Files.walk(dir)) {
                // Reverse order puts each path ahead of its parent (a/b sorts after a), so files
                // and subfolders are deleted before the folder holding them; the root itself is
                // kept.
                for (Path p : walk.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) if (!p.equals(dir)) Files.delete(p);
            }
        }
        Path sample = PROJECT.resolve("stubs/sample");
        try (Stream<Path> walk = Files.walk(sample)) {
            // Natural order puts each folder ahead of its contents, so copying a folder creates it
            // empty before its files are copied into it; the target is empty, so no copy meets an
            // existing file.
            for (Path p : walk.sorted().toArray(Path[]::new)) if (!p.equals(sample)) Files.copy(p, SERVED.resolve(sample.relativize(p).toString()));
        }
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposed windows are no longer showing, which is what showing and startApp rely on to
        // ignore the last test's frames and dialogs.
        onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
    }

    @Test
    void startShowsNewsAndRecommendedAddonsThatTickIntoTheList() throws Exception {
        JFrame app = startApp();
        // The frame's first editor pane is the news pane; its text arrives from the server later,
        // so it is polled.
        JEditorPane news = find(app, JEditorPane.class, p -> true);
        waitFor(() -> shown(news).contains("Realm maintenance") && shown(news).contains("New texture pack"));
        JCheckBox bag = waitFor(() -> find(app, JCheckBox.class, c -> c.getText().equals("Bag Addon")));
        assertNotNull(find(app, JCheckBox.class, c -> c.getText().equals("Map Addon")));

        // Ticking adds the repository to both the list and addons.txt; the second click takes it
        // out of both.
        onEdt(bag::doClick);
        assertEquals(List.of("sample/BagAddon"), addonList(app));
        assertEquals(List.of("sample/BagAddon"), lines("addons.txt"));
        onEdt(bag::doClick);
        assertEquals(List.of(), addonList(app));
        assertEquals(List.of(), lines("addons.txt"));
    }

    @Test
    void addonListTakesTypedGitHubUrlsAndRemovesTheSelectedEntry() throws Exception {
        // Starts with one addon that already has a recorded version, so removing it can be checked
        // against addon_versions.txt too.
        Files.write(GAME.resolve("addons.txt"), List.of("sample/BagAddon"));
        Files.write(GAME.resolve("addon_versions.txt"), List.of("sample/BagAddon=abc"));
        JFrame app = startApp();
        JTextField url = find(app, JTextField.class, f -> true);
        // Of these inputs only the last is added, as owner/repo with the .git suffix dropped; the
        // empty text and the non-GitHub URL leave the list unchanged.
        for (String input : new String[] {"", "https://example.com/owner/repo", "https://github.com/owner/repo.git"}) {
            onEdt(() -> { url.setText(input); button(app, "Add Custom GitHub").doClick(); });
        }
        assertEquals(List.of("sample/BagAddon", "owner/repo"), addonList(app));
        assertEquals(List.of("sample/BagAddon", "owner/repo"), lines("addons.txt"));

        // Index 0 is sample/BagAddon; removing it also drops its line from addon_versions.txt.
        onEdt(() -> { find(app, JList.class, l -> true).setSelectedIndex(0); button(app, "Remove Selected").doClick(); });
        assertEquals(List.of("owner/repo"), addonList(app));
        assertEquals(List.of("owner/repo"), lines("addons.txt"));
        assertEquals(List.of(), lines("addon_versions.txt"));
    }

    @Test
    void fullSyncFetchesChosenFilesRemovesOthersAndUnpacksAddons() throws Exception {
        Files.createDirectories(GAME.resolve("Data"));
        // A patch that exists but is not chosen, which the sync must delete.
        Files.writeString(GAME.resolve("Data/Patch-B.MPQ"), "not chosen");
        Files.write(GAME.resolve("addons.txt"), List.of("sample/BagAddon", "sample/MapAddon"));
        JFrame app = startApp();

        String log = sync(app, "VanillaHelpers.dll", "Patch-A.MPQ");
        assertTrue(log.contains("--- Sync Complete! ---"), log);
        // Each pair is the game path and the served path it must equal byte for byte: the DLL
        // comes from Fixes/, the patch from Mods/upscaled/, and wow/ files keep their relative
        // path.
        for (String[] pair : new String[][] {{"Data/VanillaHelpers.dll", "Fixes/VanillaHelpers.dll"},
                {"Data/Patch-A.MPQ", "Mods/upscaled/Patch-A.MPQ"}, {"wow/file1.ext", "wow/file1.ext"}, {"wow/file2.ext", "wow/file2.ext"}}) {
            assertArrayEquals(Files.readAllBytes(SERVED.resolve(pair[1])), Files.readAllBytes(GAME.resolve(pair[0])), pair[0]);
        }
        assertFalse(Files.exists(GAME.resolve("Data/Patch-B.MPQ")));
        assertEquals(List.of("VanillaHelpers.dll"), lines("dlls.txt"));
        assertTrue(Files.exists(GAME.resolve("Interface/AddOns/BagAddon/BagAddon.toc")));
        assertTrue(Files.exists(GAME.resolve("Interface/AddOns/BagAddon/BagAddon-Options.lua")), "hyphen in a file name");
        assertTrue(Files.exists(GAME.resolve("Interface/AddOns/MapAddon/MapAddon.lua")), "master fallback");
        List<String> versions = lines("addon_versions.txt");
        assertEquals(2, versions.size());
        // Each line is repository=40 hex digits, the form of the SHA-1 the stub's commits API
        // returns.
        assertTrue(versions.stream().allMatch(v -> v.matches("sample/(Bag|Map)Addon=[0-9a-f]{40}")), versions.toString());

        // A second sync with nothing changed must only verify and skip.
        log = sync(app, "VanillaHelpers.dll", "Patch-A.MPQ");
        assertTrue(log.contains("Verified: VanillaHelpers.dll") && log.contains("Skipped: sample/BagAddon")
                && log.contains("Skipped: sample/MapAddon") && !log.contains("Updating"), log);

        // a new commit whose archive can't be downloaded (a file vanishes while it is zipped) is not recorded
        Files.createSymbolicLink(SERVED.resolve("github/sample/BagAddon/main/Vanished.lua"), SERVED.resolve("missing"));
        // The broken link adds a file name, so the stub's commit hash changes, but zipping it
        // fails on the missing target; the program must report the error and keep the old version
        // line.
        log = sync(app, "VanillaHelpers.dll", "Patch-A.MPQ");
        assertTrue(log.contains("Error: Zip not found for sample/BagAddon"), log);
        assertEquals(versions, lines("addon_versions.txt"));
    }

    @Test
    void adminControlSavesNewsOnlyWithThePassword() throws Exception {
        JFrame app = startApp();
        String original = Files.readString(SERVED.resolve("news.xml"));
        // An empty password opens no editor.
        assertNull(openAdmin(app, ""));

        // A wrong password still opens the editor; only the server's answer to the save rejects
        // it.
        JFrame wrong = openAdmin(app, "wrong");
        JTextArea wrongXml = find(wrong, JTextArea.class, a -> true);
        waitFor(() -> wrongXml.getText().contains("Realm maintenance"));
        onEdt(() -> wrongXml.setText("<rss></rss>"));
        saveAndClose(wrong, "Error: Wrong password");
        assertEquals(original, Files.readString(SERVED.resolve("news.xml")));

        JFrame editor = openAdmin(app, "secret");
        JTextArea xml = find(editor, JTextArea.class, a -> true);
        waitFor(() -> xml.getText().contains("Realm maintenance"));
        String updated = original.replace("Realm maintenance", "Realm reopened");
        onEdt(() -> xml.setText(updated));
        saveAndClose(editor, "Success!");
        assertEquals(updated, Files.readString(SERVED.resolve("news.xml")));
        JEditorPane news = find(app, JEditorPane.class, p -> true);
        // After a successful save the main window's news pane shows the new text.
        waitFor(() -> shown(news).contains("Realm reopened"));
    }

    @Test
    void selfUpdateReplacesTheJarThroughTheUpdaterScript(@TempDir Path tmp) throws Exception {
        Path served = Files.createDirectories(tmp.resolve("served")), game = Files.createDirectories(tmp.resolve("game"));
        byte[] jar = "bytes of the new release".getBytes();
        // UpdateRun waits for a Yes button, so this version must make the program offer an update.
        Files.writeString(served.resolve("version.txt"), "9.9.9\n");
        Files.writeString(game.resolve("WowSync.jar"), "old release");
        int port;
        // Port 0 picks a free port; the socket is closed again so the stub can bind it.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Process server = startStub(port, served);
        // No WowSync.jar is served yet, so the download gets the stub's 404 page.
        Process app = updateRun(port, game);
        try {
            // an error page in place of the new jar leaves the old one as it is
            assertTrue(app.waitFor(60, TimeUnit.SECONDS), "no answer to the failed update");
            // Exit code 2 comes only from UpdateRun after it has seen the failure message.
            assertEquals(2, app.exitValue(), "the program did not say that the update failed");
            assertEquals("old release", Files.readString(game.resolve("WowSync.jar")));
            assertFalse(Files.exists(game.resolve("WowSync_new.jar")) || Files.exists(game.resolve("updater.sh")));

            Files.write(served.resolve("WowSync.jar"), jar);
            app = updateRun(port, game);
            // The exit code is not checked here: a successful update ends the process from within
            // the program.
            assertTrue(app.waitFor(60, TimeUnit.SECONDS), "the program did not end itself for the update");
            // The updater script runs after the program has ended and removes itself, so its
            // absence is polled.
            waitFor(() -> !Files.exists(game.resolve("updater.sh")));
            assertArrayEquals(jar, Files.readAllBytes(game.resolve("WowSync.jar")));
            assertFalse(Files.exists(game.resolve("WowSync_new.jar")));
        } finally {
            // Forcibly ends a child left running when an assertion failed before it exited.
            app.destroyForcibly();
            server.destroy();
        }
    }

    @Test
    void errorPaths() throws Exception {
        // a file the server lacks is not written to disk
        JFrame app = startApp();
        String log = sync(app, "perf_boost.dll");
        assertTrue(log.contains("Error: HTTP 404"), log);
        assertFalse(Files.exists(GAME.resolve("Data/perf_boost.dll")));

        // a zip entry that would land outside the AddOns folder is skipped
        Path zip = GAME.resolve("addon.zip"), addOns = Files.createDirectories(GAME.resolve("Interface/AddOns"));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String name : new String[] {"Good-main/Good.lua", "../../outside.lua"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write("print(1)".getBytes());
            }
        }
        // unzip is private, so it is called by reflection on the frame startApp returned.
        Method unzip = SyncApp.class.getDeclaredMethod("unzip", Path.class, Path.class);
        unzip.setAccessible(true);
        unzip.invoke(app, zip, addOns);
        // The top folder Good-main is unpacked as Good.
        assertTrue(Files.exists(addOns.resolve("Good/Good.lua")));
        assertFalse(Files.exists(GAME.resolve("outside.lua")));

        // the news pane says so when the server is down
        stub.destroy();
        // Waits for the old process to end so the port is free for the restart.
        stub.waitFor();
        try {
            JEditorPane news = find(startApp(), JEditorPane.class, p -> true);
            waitFor(() -> shown(news).contains("News unavailable."));
        } finally {
            // Restarted in finally so later tests find the shared server even when this part
            // fails.
            stub = startStub(PORT, SERVED);
        }
    }

    /** Starts the program as its users do, answers Yes to the update question and ends with 2 when the update fails. */
    static class UpdateRun {
        /**
         * Runs in a child JVM whose working directory is the temporary game folder.
         */
        public static void main(String[] args) throws Exception {
            SyncApp.main(args);
            JButton yes = waitFor(() -> showing(JButton.class, b -> "Yes".equals(b.getText())));
            // invokeLater rather than invokeAndWait because the click may open a modal dialog, and
            // waiting on it would block until that dialog closed.
            SwingUtilities.invokeLater(yes::doClick);
            waitFor(() -> showing(JOptionPane.class, p -> "Self-update failed.".equals(p.getMessage())));
            System.exit(2);
        }
    }

    private static Process updateRun(int port, Path game) throws IOException {
        // user.language=en makes the option panes' buttons read Yes and OK, the texts the helpers
        // search for.
        ProcessBuilder run = new ProcessBuilder(JAVA, "-Duser.language=en", "-Dbasedir=" + PROJECT, "-cp", System.getProperty("java.class.path"), "SyncAppTest$UpdateRun");
        run.environment().put("SYNC_BASE_URL", "http://127.0.0.1:" + port + "/");
        // The child's output is appended to target/update.log instead of being read, so it can
        // never fill a pipe and stall.
        return run.directory(game.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(PROJECT.resolve("target/update.log").toFile())).start();
    }

    private static Process startStub(int port, Path folder) throws Exception {
        // The third argument sets the admin password that the admin test enters.
        Process p = new ProcessBuilder(JAVA, PROJECT.resolve("stubs/StubServer.java").toString(), String.valueOf(port), folder.toString(), "secret")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(PROJECT.resolve("target/stub.log").toFile())).start();
        // Polls until a connection succeeds, which shows the server is listening.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (IOException e) { return false; }
        });
        return p;
    }

    private static JFrame startApp() throws Exception {
        // Windows that existed before the call are excluded, so a frame from an earlier start is
        // never returned.
        Set<Window> before = Set.of(Window.getWindows());
        SyncApp.main(new String[0]);
        return waitFor(() -> showing(JFrame.class, f -> !before.contains(f) && f.getTitle().startsWith("WowSync Manager")));
    }

    /** Chooses the given files in the sync dialog and returns the log once the sync has ended. */
    private static String sync(JFrame app, String... chosen) throws Exception {
        JTextArea log = find(app, JTextArea.class, a -> true);
        JButton start = button(app, "START FULL SYNC");
        onEdt(() -> log.setText(""));
        // Not waited on, because the click opens the modal file dialog.
        SwingUtilities.invokeLater(start::doClick);
        JButton ok = waitFor(() -> showing(JButton.class, b -> "OK".equals(b.getText())));
        onEdt(() -> {
            // All check boxes of the dialog share one parent, and each of its children is cast to
            // a check box.
            JCheckBox first = find(SwingUtilities.getWindowAncestor(ok), JCheckBox.class, c -> true);
            for (Component c : first.getParent().getComponents()) {
                JCheckBox box = (JCheckBox) c;
                // Labels read as name - description: for "Patch-A.MPQ - …" the part before " - "
                // is Patch-A.MPQ; the hyphen inside the name does not split it.
                box.setSelected(Arrays.asList(chosen).contains(box.getText().split(" - ")[0]));
            }
            ok.doClick();
        });
        // null keeps the poll going until the log shows the end or an error and the start button
        // is enabled again.
        return waitFor(() -> (log.getText().contains("--- Sync Complete! ---") || log.getText().contains("Error:")) && start.isEnabled() ? log.getText() : null);
    }

    /** Enters the password in the admin dialog; returns the editor it opens, or null when none opens. */
    private static JFrame openAdmin(JFrame app, String password) throws Exception {
        Set<Window> before = Set.of(Window.getWindows());
        SwingUtilities.invokeLater(button(app, "ADMIN CONTROL")::doClick);
        JOptionPane prompt = waitFor(() -> showing(JOptionPane.class, p -> "Enter Admin Password:".equals(p.getMessage())));
        onEdt(() -> { find(prompt, JTextField.class, f -> true).setText(password); button(prompt, "OK").doClick(); });
        // An empty task waits until the events queued by the OK click have run, so an editor it
        // opens is already showing.
        onEdt(() -> { });
        // No polling here, so null is a real answer when the password opened nothing.
        return showing(JFrame.class, f -> !before.contains(f) && f.getTitle().equals("Admin Control Panel"));
    }

    /** Saves the editor's shown tab, expects the given answer and closes its message. */
    private static void saveAndClose(JFrame editor, String answer) throws Exception {
        SwingUtilities.invokeLater(button(editor, "SAVE TO SERVER")::doClick);
        JOptionPane message = waitFor(() -> showing(JOptionPane.class, p -> answer.equals(p.getMessage())));
        onEdt(() -> button(message, "OK").doClick());
    }

    private static List<String> addonList(JFrame app) {
        JList<?> list = find(app, JList.class, l -> true);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) items.add(String.valueOf(list.getModel().getElementAt(i)));
        return items;
    }

    private static List<String> lines(String file) throws IOException {
        Path p = GAME.resolve(file);
        // A missing file counts as empty, so a removal passes whether the program empties the file
        // or deletes it.
        return Files.exists(p) ? Files.readAllLines(p) : List.of();
    }

    private static String shown(JEditorPane pane) throws Exception {
        Document d = pane.getDocument();
        // Reads the document's text rather than getText, which for an HTML pane would give the
        // markup with its tags.
        return d.getText(0, d.getLength());
    }

    private static JButton button(Container root, String text) {
        return find(root, JButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Depth first, returning the first match; a matching container is returned before its children
     * are searched, and null means none matched.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first matching component of the windows on screen, the windows themselves included. */
    static <T extends Component> T showing(Class<T> type, Predicate<T> match) {
        for (Window w : Window.getWindows()) {
            // Window.getWindows also lists hidden and disposed windows, so only those on screen
            // are searched.
            if (!w.isShowing()) continue;
            if (type.isInstance(w) && match.test(type.cast(w))) return type.cast(w);
            T found = find(w, type, match);
            if (found != null) return found;
        }
        return null;
    }

    /** Polls until the probe gives a value other than null or false, for at most 20 seconds. */
    static <T> T waitFor(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            T value = probe.call();
            // Boolean.FALSE counts as not ready, so a probe can be a Callable<Boolean>; any other
            // value is returned as found.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            // fail throws, which ends the loop; an exception from the probe also ends it at once,
            // without retrying.
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(100);
        }
    }

    private static void onEdt(Runnable r) throws Exception {
        // An exception thrown by r comes back wrapped in an InvocationTargetException, so a
        // failure inside a click reaches the test.
        SwingUtilities.invokeAndWait(r);
    }
}
