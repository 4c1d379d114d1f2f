import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Main class for the WoW Sync Manager application.
 * Handles synchronization of core game files, addons, and application self-updates.
 */
public class SyncApp extends JFrame {
    private static final String APP_VERSION = "2.1.2";
    private static final String JAR_NAME = "WowSync.jar";

    // --- REMOTE CONFIGURATION ---
    private static final String BASE_URL = System.getenv().getOrDefault("SYNC_BASE_URL", "https://files.example/wow/");
    private static final String GITHUB_URL = System.getenv().getOrDefault("GITHUB_URL", "https://github.com/");
    private static final String GITHUB_API_URL = System.getenv().getOrDefault("GITHUB_API_URL", "https://api.github.com/");
    private static final String FIXES_URL = BASE_URL + "Fixes/";
    private static final String MODS_URL = BASE_URL + "Mods/upscaled/";
    private static final String WOW_FOLDER_URL = BASE_URL + "wow/";
    private static final String REMOTE_VERSION_URL = BASE_URL + "version.txt";
    private static final String REMOTE_JAR_URL = BASE_URL + JAR_NAME;
    private static final String UPDATE_PHP_URL = BASE_URL + "update_news.php";
    private static final String RSS_URL = BASE_URL + "news.xml";
    private static final String REMOTE_REC_ADDONS_URL = BASE_URL + "recommended.txt";
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)";

    private static final List<String> MANDATORY_FILES = List.of("file1.ext", "file2.ext");

    // UI Components
    private final JEditorPane newsArea;
    private final JTextArea logArea;
    private final JButton syncButton;
    private final JProgressBar progressBar;
    private final JLabel statusLabel;
    private final DefaultListModel<String> addonListModel;
    private final JTextField addonUrlField;
    private final JPanel recPanel;

    // State and configuration files
    private final Path addonsConfigFile = Paths.get("addons.txt");
    private final Path versionsFile = Paths.get("addon_versions.txt");
    private final Map<String, String> localVersions = new ConcurrentHashMap<>();

    // Game file names mapped to user-friendly descriptions
    private static final Map<String, String> FILE_DESCS = new LinkedHashMap<>();

    static {
        FILE_DESCS.put("VanillaHelpers.dll", "Core Plugin (Required)");
        FILE_DESCS.put("nampower.dll", "Enhanced Player Names");
        FILE_DESCS.put("perf_boost.dll", "Performance & FPS Boost");
        FILE_DESCS.put("SuperWoWhook.dll", "SuperWoW Integration Hook");
        FILE_DESCS.put("UnitXP_SP3.dll", "Unit Experience Fixes");
        FILE_DESCS.put("transmogfix.dll", "Transmog System Support");
        FILE_DESCS.put("Patch-A.MPQ", "World Textures (A)");
        FILE_DESCS.put("Patch-B.MPQ", "World Textures (B)");
        FILE_DESCS.put("Patch-C.MPQ", "World Textures (C)");
        FILE_DESCS.put("Patch-D.MPQ", "World Textures (D)");
        FILE_DESCS.put("Patch-E.MPQ", "World Textures (E)");
        FILE_DESCS.put("Patch-F.MPQ", "World Textures (F)");
        FILE_DESCS.put("Patch-G.MPQ", "World Textures (G)");
        FILE_DESCS.put("Patch-I.MPQ", "UI Elements");
        FILE_DESCS.put("Patch-M.MPQ", "Map Textures");
        FILE_DESCS.put("Patch-L.MPQ", "Loading Screens");
        FILE_DESCS.put("Patch-W.MPQ", "Epoch Water (Optional)");
    }

    /**
     * Constructs the main application window and initializes UI components.
     */
    public SyncApp() {
        setTitle("WowSync Manager v" + APP_VERSION);
        setSize(1000, 750);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        JTabbedPane tabs = new JTabbedPane();

        // News & Logs Tab
        JPanel mainPanel = new JPanel(new BorderLayout());
        newsArea = new JEditorPane();
        newsArea.setEditable(false);
        newsArea.setContentType("text/html");
        newsArea.setBackground(new Color(25, 25, 30));
        HTMLEditorKit kit = new HTMLEditorKit();
        newsArea.setEditorKit(kit);
        kit.getStyleSheet().addRule("body { background-color: #19191e; color: #ffd700; font-family: sans-serif; padding: 15px; } " +
                "h2 { color: #ffffff; margin-top: 20px; border-bottom: 1px solid #444; } " +
                "p { color: #cccccc; font-size: 13px; line-height: 1.5; } " +
                "img { border: 1px solid #555; margin: 10px 0; max-width: 100%; }");

        logArea = new JTextArea();
        logArea.setEditable(false);
        logArea.setBackground(new Color(10, 10, 10));
        logArea.setForeground(new Color(0, 255, 65));
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        logArea.setMargin(new Insets(10, 10, 10, 10));

        JSplitPane newsSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(newsArea), new JScrollPane(logArea));
        newsSplit.setDividerLocation(680);
        mainPanel.add(newsSplit, BorderLayout.CENTER);

        // Addon Manager Tab
        JPanel addonPanel = new JPanel(new BorderLayout(10, 10));
        addonListModel = new DefaultListModel<>();
        loadSavedAddons();
        loadVersions();

        JList<String> addonList = new JList<>(addonListModel);
        recPanel = new JPanel();
        recPanel.setLayout(new BoxLayout(recPanel, BoxLayout.Y_AXIS));
        recPanel.setBorder(BorderFactory.createTitledBorder(" Recommended Addons "));
        recPanel.setPreferredSize(new Dimension(300, 0));

        JSplitPane addonSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(addonList), new JScrollPane(recPanel));
        addonSplit.setResizeWeight(0.6);
        addonPanel.add(addonSplit, BorderLayout.CENTER);

        JPanel controlPanel = new JPanel(new BorderLayout(5, 5));
        addonUrlField = new JTextField();
        JButton addUrlBtn = new JButton("Add Custom GitHub");
        addUrlBtn.addActionListener(e -> addAddon(addonUrlField.getText()));
        JButton removeBtn = new JButton("Remove Selected");
        removeBtn.addActionListener(e -> {
            int idx = addonList.getSelectedIndex();
            if (idx != -1) {
                String addon = addonListModel.get(idx);
                localVersions.remove(addon);
                addonListModel.remove(idx);
                saveAddons();
                saveVersions();
            }
        });
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnRow.add(removeBtn);
        btnRow.add(addUrlBtn);
        controlPanel.add(new JLabel(" GitHub URL: "), BorderLayout.WEST);
        controlPanel.add(addonUrlField, BorderLayout.CENTER);
        controlPanel.add(btnRow, BorderLayout.EAST);
        addonPanel.add(controlPanel, BorderLayout.NORTH);

        tabs.addTab("System Sync", mainPanel);
        tabs.addTab("Addon Manager", addonPanel);

        // Bottom controls
        JPanel bottomContainer = new JPanel(new BorderLayout(5, 5));
        statusLabel = new JLabel(" Ready.");
        progressBar = new JProgressBar(0, 100);
        JPanel btnHolder = new JPanel(new GridLayout(1, 2, 5, 5));
        syncButton = new JButton("START FULL SYNC");
        syncButton.addActionListener(e -> showSelectionDialog());
        JButton adminBtn = new JButton("ADMIN CONTROL");
        adminBtn.addActionListener(e -> openAdminEditor());
        btnHolder.add(syncButton);
        btnHolder.add(adminBtn);

        bottomContainer.add(statusLabel, BorderLayout.NORTH);
        bottomContainer.add(progressBar, BorderLayout.CENTER);
        bottomContainer.add(btnHolder, BorderLayout.SOUTH);

        add(tabs, BorderLayout.CENTER);
        add(bottomContainer, BorderLayout.SOUTH);

        setLocationRelativeTo(null);
        checkForAppUpdates();
        loadRSSNews();
        loadRemoteRecommended();
    }

    /**
     * Executes the full synchronization process for game files and addons.
     * @param selectedFiles List of game files selected by the user for download.
     */
    private void runFullSync(List<String> selectedFiles) {
        syncButton.setEnabled(false);
        logArea.setText("--- Sync Started ---\n");
        List<String> repos = Collections.list(addonListModel.elements());
        new Thread(() -> {
            try {
                HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
                Path root = Paths.get("").toAbsolutePath();
                Path dataDir = root.resolve("Data");
                if (!Files.exists(dataDir)) Files.createDirectories(dataDir);

                syncMandatoryWowFolder(client, root);

                List<String> dlls = new ArrayList<>();
                for (String fileName : FILE_DESCS.keySet()) {
                    Path localPath = dataDir.resolve(fileName);
                    String baseUrl = fileName.endsWith(".MPQ") ? MODS_URL : (fileName.endsWith(".dll") ? FIXES_URL : BASE_URL);
                    String targetUrl = baseUrl + fileName;

                    if (selectedFiles.contains(fileName)) {
                        if (needsUpdate(client, targetUrl, localPath)) {
                            log("Updating: " + fileName);
                            downloadWithStats(client, targetUrl, localPath);
                        } else {
                            log("Verified: " + fileName);
                        }
                        if (fileName.endsWith(".dll")) dlls.add(fileName);
                    } else {
                        if (Files.exists(localPath)) {
                            Files.delete(localPath);
                            log("Removed: " + fileName);
                        }
                    }
                }
                Files.write(root.resolve("dlls.txt"), dlls);

                Path addOnsDir = root.resolve("Interface").resolve("AddOns");
                Files.createDirectories(addOnsDir);
                for (String repo : repos) {
                    String sha = getLatestCommitSHA(client, repo);
                    if (sha != null && sha.equals(localVersions.get(repo))) {
                        log("Skipped: " + repo);
                    } else {
                        log("Syncing Addon: " + repo);
                        if (downloadAddon(client, repo, addOnsDir, root) && sha != null) {
                            localVersions.put(repo, sha);
                            saveVersions();
                        }
                    }
                }
                log("\n--- Sync Complete! ---");
            } catch (Exception e) {
                log("Error: " + e.getMessage());
            } finally {
                SwingUtilities.invokeLater(() -> {
                    syncButton.setEnabled(true);
                    statusLabel.setText(" Ready.");
                    progressBar.setValue(0);
                });
            }
        }).start();
    }

    /**
     * Synchronizes mandatory system files required for the game to run.
     * @param client The HttpClient used for network requests.
     * @param root The root directory of the application.
     */
    private void syncMandatoryWowFolder(HttpClient client, Path root) {
        try {
            Path wowFolder = root.resolve("wow");
            if (!Files.exists(wowFolder)) Files.createDirectories(wowFolder);
            for (String fileName : MANDATORY_FILES) {
                String url = WOW_FOLDER_URL + fileName;
                Path local = wowFolder.resolve(fileName);
                if (needsUpdate(client, url, local)) {
                    log("Updating: wow/" + fileName);
                    downloadWithStats(client, url, local);
                }
            }
        } catch (Exception e) {
            log("Mandatory Sync Error: " + e.getMessage());
        }
    }

    /**
     * Checks if a local file requires an update by comparing its size with the remote file.
     * @param client The HttpClient used for the HEAD request.
     * @param url The remote URL to check.
     * @param local The local path to the file.
     * @return true if the file should be downloaded, false otherwise.
     */
    private boolean needsUpdate(HttpClient client, String url, Path local) {
        if (!Files.exists(local)) return true;
        try {
            HttpResponse<Void> res = client.send(HttpRequest.newBuilder().uri(URI.create(url)).method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
            long remoteSize = res.headers().firstValueAsLong("Content-Length").orElse(-1L);
            return remoteSize != Files.size(local);
        } catch (Exception e) { return true; }
    }

    /**
     * Downloads a file from a URL while updating the progress bar and status label with speed metrics.
     * @param client The HttpClient used for the download.
     * @param url The source URL for the file.
     * @param target The destination path for the downloaded file.
     * @throws IOException If an I/O error occurs during download or the server answers with an error status.
     * @throws InterruptedException If the operation is interrupted.
     */
    private void downloadWithStats(HttpClient client, String url, Path target) throws IOException, InterruptedException {
        HttpResponse<InputStream> res = client.send(HttpRequest.newBuilder().uri(URI.create(url)).header("User-Agent", USER_AGENT).build(), HttpResponse.BodyHandlers.ofInputStream());
        // Error pages are not written to disk
        if (res.statusCode() >= 400) {
            res.body().close();
            throw new IOException("HTTP " + res.statusCode() + ": " + url);
        }
        long totalSize = res.headers().firstValueAsLong("Content-Length").orElse(-1L);
        long startTime = System.currentTimeMillis();
        try (InputStream is = res.body(); OutputStream os = Files.newOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long totalRead = 0;
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
                totalRead += read;
                double speed = (totalRead / 1024.0 / 1024.0) / ((System.currentTimeMillis() - startTime + 1) / 1000.0);
                int percent = totalSize > 0 ? (int)((totalRead * 100) / totalSize) : 0;
                String statusText = String.format(" %d%% | %.1f/%.1f MB | %.2f MB/s", percent, totalRead/1024.0/1024.0, totalSize/1024.0/1024.0, speed);
                SwingUtilities.invokeLater(() -> { progressBar.setValue(percent); statusLabel.setText(statusText); });
            }
        }
    }

    /**
     * Opens a password-protected editor for administrators to update news and recommendations.
     */
    private void openAdminEditor() {
        String pass = JOptionPane.showInputDialog(this, "Enter Admin Password:");
        if (pass == null || pass.isEmpty()) return;
        JFrame editor = new JFrame("Admin Control Panel");
        editor.setSize(700, 600);
        JTabbedPane tabs = new JTabbedPane();
        JTextArea xmlArea = new JTextArea(), recArea = new JTextArea();
        tabs.addTab("News (XML)", new JScrollPane(xmlArea));
        tabs.addTab("Recommended Addons", new JScrollPane(recArea));

        new Thread(() -> {
            try {
                HttpClient c = HttpClient.newHttpClient();
                String xml = c.send(HttpRequest.newBuilder().uri(URI.create(RSS_URL)).build(), HttpResponse.BodyHandlers.ofString()).body();
                String rec = c.send(HttpRequest.newBuilder().uri(URI.create(REMOTE_REC_ADDONS_URL)).build(), HttpResponse.BodyHandlers.ofString()).body();
                SwingUtilities.invokeLater(() -> { xmlArea.setText(xml); recArea.setText(rec); });
            } catch (Exception e) { SwingUtilities.invokeLater(() -> { JOptionPane.showMessageDialog(editor, "Failed: " + e); editor.dispose(); }); }
        }).start();

        JButton saveBtn = new JButton("SAVE TO SERVER");
        saveBtn.addActionListener(e -> {
            int idx = tabs.getSelectedIndex();
            String target = (idx == 0) ? "news" : "addons";
            String content = (idx == 0) ? xmlArea.getText() : recArea.getText();
            try {
                String postData = "pw=" + URLEncoder.encode(pass, StandardCharsets.UTF_8) + "&target=" + target + "&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8);
                HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder().uri(URI.create(UPDATE_PHP_URL)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(postData)).build(), HttpResponse.BodyHandlers.ofString());
                if (resp.body().trim().equalsIgnoreCase("Success")) {
                    JOptionPane.showMessageDialog(editor, "Success!");
                    if (target.equals("news")) loadRSSNews(); else loadRemoteRecommended();
                } else JOptionPane.showMessageDialog(editor, "Error: " + resp.body());
            } catch (Exception ex) { JOptionPane.showMessageDialog(editor, "Failed: " + ex.getMessage()); }
        });
        editor.setLayout(new BorderLayout());
        editor.add(tabs, BorderLayout.CENTER);
        editor.add(saveBtn, BorderLayout.SOUTH);
        editor.setLocationRelativeTo(this);
        editor.setVisible(true);
    }

    /**
     * Adds a repository to the addon list if it does not already exist.
     * @param name The GitHub repository string (e.g., "owner/repo").
     */
    private void addAddonFromRepo(String name) {
        if (!addonListModel.contains(name)) { addonListModel.addElement(name); saveAddons(); log("Added: " + name); }
    }

    /**
     * Parses a GitHub URL and adds the resulting repository to the addon list.
     * @param input The full GitHub URL.
     */
    private void addAddon(String input) {
        if (input.contains("github.com/")) { addAddonFromRepo(input.replaceFirst("^.*github\\.com/", "").replaceFirst("(\\.git)?/*$", "")); addonUrlField.setText(""); }
    }

    /**
     * Downloads and extracts a GitHub repository as an addon.
     * @param client The HttpClient used for downloading.
     * @param repo The GitHub repository identifier.
     * @param addonsDir The directory where AddOn folders should be placed.
     * @param root The root application directory, used for the temporary ZIP file.
     * @return true if the archive was downloaded and extracted, false if no archive could be downloaded.
     * @throws Exception If extraction fails.
     */
    private boolean downloadAddon(HttpClient client, String repo, Path addonsDir, Path root) throws Exception {
        Path zipTmp = root.resolve("temp.zip");
        boolean ok = false;
        try { downloadWithStats(client, GITHUB_URL + repo + "/archive/refs/heads/main.zip", zipTmp); ok = true; }
        catch (Exception e) { try { downloadWithStats(client, GITHUB_URL + repo + "/archive/refs/heads/master.zip", zipTmp); ok = true; } catch (Exception ex) { log("Error: Zip not found for " + repo); } }
        if (ok && Files.exists(zipTmp)) { unzip(zipTmp, addonsDir); Files.deleteIfExists(zipTmp); }
        return ok;
    }

    /**
     * Extracts a ZIP file to a target directory, removing the last hyphen suffix from the top folder
     * (the branch suffix of GitHub archive folders).
     * @param zipPath The path to the ZIP file.
     * @param targetDir The target extraction directory.
     * @throws IOException If extraction fails.
     */
    private void unzip(Path zipPath, Path targetDir) throws IOException {
        Path base = targetDir.toAbsolutePath().normalize();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath.toFile()))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path path = base.resolve(entry.getName().replaceFirst("^([^/]*)-[^/]*", "$1")).normalize();
                if (!path.startsWith(base)) continue;
                if (entry.isDirectory()) Files.createDirectories(path);
                else { Files.createDirectories(path.getParent()); Files.copy(zis, path, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    /**
     * Fetches the latest commit SHA for a GitHub repository via the GitHub API.
     * @param client The HttpClient used for the API request.
     * @param repo The GitHub repository identifier.
     * @return The latest SHA string or null if the fetch fails.
     */
    private String getLatestCommitSHA(HttpClient client, String repo) {
        for (String branch : new String[]{"main", "master"}) {
            try {
                HttpResponse<String> res = client.send(HttpRequest.newBuilder().uri(URI.create(GITHUB_API_URL + "repos/" + repo + "/commits/" + branch)).header("User-Agent", USER_AGENT).header("Accept", "application/vnd.github.v3+json").build(), HttpResponse.BodyHandlers.ofString());
                if (res.statusCode() != 200) continue;
                Matcher m = Pattern.compile("\"sha\":\"([^\"]+)\"").matcher(res.body());
                if (m.find()) return m.group(1);
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * Fetches and parses the news XML feed and displays it in the news area.
     */
    private void loadRSSNews() {
        new Thread(() -> {
            try {
                String xml = HttpClient.newHttpClient().send(HttpRequest.newBuilder().uri(URI.create(RSS_URL)).build(), HttpResponse.BodyHandlers.ofString()).body();
                StringBuilder html = new StringBuilder("<html><body><h1 style='text-align:center;'>SERVER UPDATES</h1><hr>");
                Pattern p = Pattern.compile("<item>.*?<title>(.*?)</title>.*?<description>(.*?)</description>", Pattern.DOTALL);
                Matcher m = p.matcher(xml);
                while (m.find()) {
                    html.append("<h2>").append(m.group(1)).append("</h2>");
                    html.append("<p>").append(m.group(2)).append("</p><br>");
                }
                html.append("</body></html>");
                SwingUtilities.invokeLater(() -> {
                    newsArea.setText(html.toString());
                    try { ((HTMLDocument) newsArea.getDocument()).setBase(new URL(BASE_URL)); } catch (Exception e) {}
                });
            } catch (Exception e) { SwingUtilities.invokeLater(() -> { newsArea.setText("<html><body>News unavailable.</body></html>"); }); }
        }).start();
    }

    /**
     * Fetches the remote recommended addons list and updates the recommendation panel.
     */
    private void loadRemoteRecommended() {
        new Thread(() -> {
            try {
                String content = HttpClient.newHttpClient().send(HttpRequest.newBuilder().uri(URI.create(REMOTE_REC_ADDONS_URL)).build(), HttpResponse.BodyHandlers.ofString()).body();
                SwingUtilities.invokeLater(() -> {
                    recPanel.removeAll();
                    for (String line : content.split("\n")) {
                        line = line.trim(); if (line.isEmpty() || !line.contains("|")) continue;
                        String[] parts = line.split("\\|"); if (parts.length < 2) continue;
                        String repo = parts[0].trim(), name = parts[1].trim();
                        JPanel row = new JPanel(new BorderLayout(5, 0)); row.setMaximumSize(new Dimension(280, 35));
                        JCheckBox chk = new JCheckBox(name, addonListModel.contains(repo));
                        chk.addActionListener(e -> { if (chk.isSelected()) addAddonFromRepo(repo); else { addonListModel.removeElement(repo); saveAddons(); } });
                        row.add(chk, BorderLayout.CENTER); recPanel.add(row); recPanel.add(Box.createRigidArea(new Dimension(0, 5)));
                    }
                    recPanel.revalidate(); recPanel.repaint();
                });
            } catch (Exception e) {}
        }).start();
    }

    /**
     * Checks for application updates against the remote version file.
     */
    private void checkForAppUpdates() {
        new Thread(() -> {
            try {
                HttpResponse<String> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder().uri(URI.create(REMOTE_VERSION_URL)).build(), HttpResponse.BodyHandlers.ofString());
                String remoteVer = res.body().trim();
                if (res.statusCode() < 400 && !remoteVer.equals(APP_VERSION) && JOptionPane.showConfirmDialog(this, "Update to v" + remoteVer + "?", "Update", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) performSelfUpdate();
            } catch (Exception e) {}
        }).start();
    }

    /**
     * Performs the self-update sequence by downloading a new JAR and using a script to replace the current one.
     */
    private void performSelfUpdate() {
        try {
            HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
            HttpResponse<Path> res = client.send(HttpRequest.newBuilder().uri(URI.create(REMOTE_JAR_URL)).build(), HttpResponse.BodyHandlers.ofFile(Paths.get(JAR_NAME.replace(".jar", "_new.jar"))));
            // An error page is not taken for the new JAR
            if (res.statusCode() >= 400) { Files.delete(res.body()); throw new IOException("HTTP " + res.statusCode()); }
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                Files.write(Paths.get("updater.bat"), ("timeout /t 2\r\ndel /f /q \"" + JAR_NAME + "\"\r\nmove /y \"" + JAR_NAME.replace(".jar", "_new.jar") + "\" \"" + JAR_NAME + "\"\r\nstart java -jar \"" + JAR_NAME + "\"\r\ndel updater.bat").getBytes());
                Runtime.getRuntime().exec("cmd /c start /min updater.bat");
            } else {
                Files.write(Paths.get("updater.sh"), ("#!/bin/bash\nsleep 2\nrm -f './" + JAR_NAME + "'\nmv -f './" + JAR_NAME.replace(".jar", "_new.jar") + "' './" + JAR_NAME + "'\njava -jar './" + JAR_NAME + "' &\nrm -- \"$0\"").getBytes());
                Runtime.getRuntime().exec("chmod +x updater.sh").waitFor();
                Runtime.getRuntime().exec("./updater.sh");
            }
            System.exit(0);
        } catch (Exception e) { JOptionPane.showMessageDialog(this, "Self-update failed."); }
    }

    /**
     * Loads the local mapping of addon repositories to their commit SHAs.
     */
    private void loadVersions() { try { if (Files.exists(versionsFile)) Files.readAllLines(versionsFile).forEach(l -> { String[] p = l.split("="); if (p.length == 2) localVersions.put(p[0], p[1]); }); } catch (IOException e) {} }

    /**
     * Saves the current local repository versions to disk.
     */
    private synchronized void saveVersions() { try { List<String> lines = new ArrayList<>(); localVersions.forEach((k, v) -> lines.add(k + "=" + v)); Files.write(versionsFile, lines); } catch (IOException e) {} }

    /**
     * Loads user-defined addon repositories from the configuration file.
     */
    private void loadSavedAddons() { try { if (Files.exists(addonsConfigFile)) Files.readAllLines(addonsConfigFile).forEach(addonListModel::addElement); } catch (IOException e) {} }

    /**
     * Saves the current addon repositories to disk.
     */
    private void saveAddons() { try { List<String> items = new ArrayList<>(); for (int i = 0; i < addonListModel.size(); i++) items.add(addonListModel.get(i)); Files.write(addonsConfigFile, items); } catch (IOException e) {} }

    /**
     * Shows a dialog allowing the user to select which game files to synchronize.
     */
    private void showSelectionDialog() {
        JPanel p = new JPanel(); p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        Map<String, JCheckBox> boxes = new LinkedHashMap<>();
        FILE_DESCS.forEach((k, v) -> {
            JCheckBox b = new JCheckBox(k + " - " + v, Files.exists(Paths.get("Data", k)));
            boxes.put(k, b); p.add(b);
        });
        if (JOptionPane.showConfirmDialog(this, new JScrollPane(p), "Sync Files", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            List<String> selected = new ArrayList<>(); boxes.forEach((k, v) -> { if (v.isSelected()) selected.add(k); });
            runFullSync(selected);
        }
    }

    /**
     * Appends a message to the internal log area.
     * @param msg The message to log.
     */
    private void log(String msg) { SwingUtilities.invokeLater(() -> logArea.append(" " + msg + "\n")); }

    /**
     * Main entry point for the application.
     * @param args Command line arguments.
     */
    public static void main(String[] args) {
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {}
        SwingUtilities.invokeLater(() -> new SyncApp().setVisible(true));
    }
}
