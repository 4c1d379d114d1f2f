/*
 * Stand-in, for trying and testing SyncApp on this machine, for the servers it talks to:
 * the file server under SYNC_BASE_URL with its update_news.php, GitHub's branch archives
 * (GITHUB_URL = http://127.0.0.1:<port>/github/) and GitHub's commits API
 * (GITHUB_API_URL = http://127.0.0.1:<port>/api/). A repository's branch is the folder
 * <folder>/github/<owner>/<repo>/<branch>/.
 * Start: java stubs/StubServer.java <port> <folder> [admin password]
 * (without the third argument the password is read from ADMIN_PASSWORD).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
    /**
     * GitHub answers this archive path with a redirect to its download host; the stub answers with
     * the zip directly.
     */
    private static final Pattern ARCHIVE = Pattern.compile("/github/([^/]+)/([^/]+)/archive/refs/heads/([^/]+)\\.zip");
    private static final Pattern COMMITS = Pattern.compile("/api/repos/([^/]+)/([^/]+)/commits/([^/]+)");

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        String password = args.length > 2 ? args[2] : System.getenv("ADMIN_PASSWORD");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            try (ex) {
                String path = ex.getRequestURI().getPath();
                Matcher archive = ARCHIVE.matcher(path), commits = COMMITS.matcher(path);
                if (path.endsWith("/update_news.php") && ex.getRequestMethod().equals("POST")) {
                    saveNews(ex, root, password);
                } else if (archive.matches()) {
                    Path branch = root.resolve(Paths.get("github", archive.group(1), archive.group(2), archive.group(3)));
                    if (Files.isDirectory(branch)) send(ex, 200, zip(branch, archive.group(2) + "-" + archive.group(3) + "/"));
                    else send(ex, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
                } else if (commits.matches()) {
                    Path branch = root.resolve(Paths.get("github", commits.group(1), commits.group(2), commits.group(3)));
                    // The sha here comes only from the folder's file names and contents, so the
                    // same content always gives the same sha, unlike GitHub, where a commit's sha
                    // also covers its parents, author and time; the body also carries only the sha
                    // field, while GitHub's answer holds many more.
                    if (Files.isDirectory(branch)) send(ex, 200, ("{\"sha\":\"" + hash(branch) + "\"}").getBytes(StandardCharsets.UTF_8));
                    else send(ex, 404, "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    Path file = root.resolve(path.substring(1));
                    if (Files.isRegularFile(file)) send(ex, 200, Files.readAllBytes(file));
                    else send(ex, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        System.out.println("Serving " + root + " on http://127.0.0.1:" + args[0] + "/");
    }

    /** Answers the body with its Content-Length; a HEAD request gets the same length and no body. */
    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        }
    }

    /** The admin editor's save: writes the content for its target when the password matches. */
    private static void saveNews(HttpExchange ex, Path root, String password) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String target = form.get("target");
        String file = "news".equals(target) ? "news.xml" : "addons".equals(target) ? "recommended.txt" : null;
        String answer;
        if (password == null || !password.equals(form.get("pw"))) answer = "Wrong password";
        else if (file == null || form.get("content") == null) answer = "Unknown target";
        else {
            Files.writeString(root.resolve(file), form.get("content"));
            answer = "Success";
        }
        send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static List<Path> tree(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(p -> !p.equals(dir)).sorted().collect(Collectors.toList());
        }
    }

    /** A zip of the branch folder with every entry under the top folder, as GitHub's archives have it. */
    private static byte[] zip(Path branch, String top) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            zos.putNextEntry(new ZipEntry(top));
            for (Path p : tree(branch)) {
                String name = top + branch.relativize(p).toString().replace('\\', '/');
                if (Files.isDirectory(p)) zos.putNextEntry(new ZipEntry(name + "/"));
                else {
                    zos.putNextEntry(new ZipEntry(name));
                    zos.write(Files.readAllBytes(p));
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A commit hash computed from the branch folder's file names and contents. */
    private static String hash(Path branch) throws IOException {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            for (Path p : tree(branch)) {
                sha.update(branch.relativize(p).toString().getBytes(StandardCharsets.UTF_8));
                sha.update((byte) 0);
                if (Files.isRegularFile(p)) sha.update(Files.readAllBytes(p));
            }
            return HexFormat.of().formatHex(sha.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
