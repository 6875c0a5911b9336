/*
 * Serves one account's files from a single local folder over HTTPS, for both Dropbox v2 and Drive
 * v3 calls, chosen by the Host header. Unlike those services, every failure here becomes status
 * 400 with the exception's text. Dropbox instead reports an endpoint's own errors, such as a
 * missing path, with status 409 and a JSON body.
 */
package standin;

import com.dropbox.core.v2.DbxFiles;
import com.dropbox.core.v2.DbxUsers;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Dropbox's API servers (api.dropboxapi.com, content.dropboxapi.com, and the names
 * api.dropbox.com and api-content.dropbox.com that the SDK calls them) and Google's Drive API
 * (www.googleapis.com), which can't be had here: an HTTPS server on 127.0.0.1:443 that serves a
 * folder tree of this machine as one account of each. The Dropbox SDK's and the Drive client's own
 * model classes read its requests and write its answers. The build points those host names at
 * 127.0.0.1 and makes the test JVM trust its certificate.
 *
 * Settings (system properties): standin.keystore (required), standin.root (the folder),
 * standin.token, standin.email, standin.name, standin.allocated (bytes), standin.pageSize.
 */
public class CloudStandIn {
    private final Path root;
    private final String token;
    private final String email;
    private final String name;
    private final long allocated;
    private final int pageSize;
    private HttpsServer server;
    private int thumbnailVersion;
    private int pagesAsked;
    private int outageFrom = Integer.MAX_VALUE;
    private int outageTo = Integer.MAX_VALUE;

    public CloudStandIn(Path root, String token, String email, String name, long allocated, int pageSize) {
        this.root = root;
        this.token = token;
        this.email = email;
        this.name = name;
        this.allocated = allocated;
        this.pageSize = pageSize;
    }

    /** A stand-in with the settings of the system properties. */
    public static CloudStandIn fromSettings() {
        return new CloudStandIn(Paths.get(System.getProperty("standin.root", "standin-files")),
                System.getProperty("standin.token", "standin-token"),
                System.getProperty("standin.email", "cloud.user@example.com"),
                System.getProperty("standin.name", "Cloud User"),
                Long.getLong("standin.allocated", 2L << 30),
                Integer.getInteger("standin.pageSize", 3));
    }

    public static void main(String[] args) throws Exception {
        fromSettings().start();
    }

    public CloudStandIn start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Answers the listing pages asked for from the from-th to the to-th (Dropbox's and Drive's,
     * counted together from 1) with 503, as a server in an outage does.
     */
    public synchronized void outage(int from, int to) {
        outageFrom = from;
        outageTo = to;
    }

    private synchronized boolean inOutage(String path) {
        if (!path.startsWith("/2/files/list_folder") && !path.equals("/drive/v3/files")) {
            return false;
        }
        pagesAsked++;
        return pagesAsked >= outageFrom && pagesAsked <= outageTo;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath().replaceFirst("^/2-beta-2/", "/2/");
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "text/plain", "invalid_access_token".getBytes(StandardCharsets.UTF_8));
            } else if (inOutage(path)) {
                send(exchange, 503, "text/plain", "service unavailable".getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("api.dropboxapi.com") || host.equals("api.dropbox.com")) {
                send(exchange, 200, "application/json", api(path, body(exchange)).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("content.dropboxapi.com") || host.equals("api-content.dropbox.com")) {
                content(exchange, path);
            } else if (host.equals("www.googleapis.com") && path.startsWith("/drive-thumbnails/")) {
                Path image = driveFile(path.split("/")[2]);
                send(exchange, 200, "image/" + extension(image), Files.readAllBytes(image));
            } else if (host.equals("www.googleapis.com")) {
                send(exchange, 200, "application/json", drive(exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String api(String path, String body) throws Exception {
        switch (path) {
            case "/2/users/get_current_account":
                String[] names = name.split(" ", 2);
                return new DbxUsers.FullAccount(String.format("dbid:%035d", Math.abs((long) email.hashCode())),
                        new DbxUsers.Name(names[0], names.length > 1 ? names[1] : "", names[0], name),
                        email, "en", "https://db.tt/standin", false, DbxUsers.AccountType.basic, null, null)
                        .toJson(false);
            case "/2/users/get_space_usage":
                return new DbxUsers.SpaceUsage(usedBytes(),
                        DbxUsers.SpaceAllocation.individual(new DbxUsers.IndividualSpaceAllocation(allocated)))
                        .toJson(false);
            case "/2/files/list_folder":
                DbxFiles.ListFolderArg arg = DbxFiles.ListFolderArg.fromJson(body);
                // Unlike Dropbox, which lists a folder's direct children when recursive is false,
                // a non-recursive call is refused here. The path argument is not read either, so
                // every listing covers the whole tree from the root.
                return page(arg.recursive ? 0 : -1, arg.includeMediaInfo);
            case "/2/files/list_folder/continue":
                String[] cursor = DbxFiles.ListFolderContinueArg.fromJson(body).cursor.split(":");
                return page(Integer.parseInt(cursor[0]), Boolean.parseBoolean(cursor[1]));
            default:
                throw new IllegalArgumentException("unknown call " + path);
        }
    }

    /** One page of the whole tree from offset, as list_folder answers it. */
    private String page(int offset, boolean mediaInfo) throws Exception {
        if (offset < 0) {
            throw new IllegalArgumentException("only recursive listings are served");
        }
        List<Path> all = tree();
        ArrayList<DbxFiles.Metadata> entries = new ArrayList<>();
        for (Path file : all.subList(offset, Math.min(all.size(), offset + pageSize))) {
            entries.add(metadata(file, mediaInfo));
        }
        int next = offset + entries.size();
        return new DbxFiles.ListFolderResult(entries, next + ":" + mediaInfo, next < all.size()).toJson(false);
    }

    /** The bytes of every file under the root: the space that the account uses. */
    private long usedBytes() throws IOException {
        long used = 0;
        for (Path file : tree()) {
            used += Files.isRegularFile(file) ? Files.size(file) : 0;
        }
        return used;
    }

    /** Every file and folder under the root, each folder after its contents. */
    private List<Path> tree() throws IOException {
        List<Path> all = new ArrayList<>();
        collect(root, all);
        all.remove(root);
        return all;
    }

    private static void collect(Path folder, List<Path> into) throws IOException {
        try (Stream<Path> children = Files.list(folder)) {
            for (Path child : (Iterable<Path>) children.sorted()::iterator) {
                if (Files.isDirectory(child)) {
                    collect(child, into);
                } else {
                    into.add(child);
                }
            }
        }
        into.add(folder);
    }

    private String dropboxPath(Path file) {
        return "/" + root.relativize(file).toString().replace('\\', '/');
    }

    private String id(Path file) {
        return "id:" + Integer.toHexString(dropboxPath(file).toLowerCase(Locale.ROOT).hashCode());
    }

    private DbxFiles.Metadata metadata(Path file, boolean mediaInfo) throws IOException {
        String path = dropboxPath(file);
        String lower = path.toLowerCase(Locale.ROOT);
        String fileName = file.getFileName().toString();
        if (Files.isDirectory(file)) {
            return new DbxFiles.FolderMetadata(fileName, lower, null, id(file), null);
        }
        Date modified = new Date(Files.getLastModifiedTime(file).toMillis() / 1000 * 1000);
        DbxFiles.MediaInfo media = null;
        java.awt.image.BufferedImage image = ImageIO.read(file.toFile());
        if (mediaInfo && image != null) {
            media = DbxFiles.MediaInfo.metadata(new DbxFiles.PhotoMetadata(
                    new DbxFiles.Dimensions(image.getHeight(), image.getWidth()), null, modified));
        }
        return new DbxFiles.FileMetadata(fileName, lower, modified, modified,
                Long.toHexString(modified.getTime()), Files.size(file), null, id(file), media);
    }

    /** The file that a Dropbox path or id names. */
    private Path resolve(String pathOrId) throws IOException {
        for (Path file : tree()) {
            String path = dropboxPath(file).toLowerCase(Locale.ROOT);
            if (path.equals(pathOrId.toLowerCase(Locale.ROOT)) || id(file).equals(pathOrId)) {
                return file;
            }
        }
        throw new IllegalArgumentException("not_found " + pathOrId);
    }

    private void content(HttpExchange exchange, String path) throws IOException {
        Path file;
        if (path.startsWith("/1/thumbnails/auto/")) {
            String name = URI.create(exchange.getRequestURI().toString()).getPath()
                    .substring("/1/thumbnails/auto".length()).replaceFirst("^/+", "/");
            file = resolve(name);
        } else if (path.equals("/2/files/download") || path.equals("/2/files/get_thumbnail")) {
            file = resolve(pathArg(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")));
            exchange.getResponseHeaders().add("Dropbox-API-Result", metadata(file, false).toJson(false));
        } else {
            throw new IllegalArgumentException("unknown call " + path);
        }
        if (path.contains("thumbnail") && ImageIO.read(file.toFile()) == null) {
            throw new IllegalArgumentException("unsupported_extension");
        }
        // A thumbnail call answers with the file's own bytes at full size, where Dropbox's
        // thumbnail calls return a scaled image.
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    /** The Drive v3 calls: about, files/root and the file list, in pages. */
    private String drive(URI uri) throws IOException {
        // Only pageToken and pageSize are read. Drive would also apply the q filter and limit
        // answers to the fields asked for; here each file-list answer holds every file with every
        // field that driveMetadata sets.
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        JacksonFactory json = JacksonFactory.getDefaultInstance();
        switch (uri.getPath()) {
            case "/drive/v3/about":
                return json.toString(new About()
                        .setUser(new User().setEmailAddress(email).setDisplayName(name))
                        .setStorageQuota(new About.StorageQuota().setLimit(allocated).setUsage(usedBytes())));
            case "/drive/v3/files/root":
                return json.toString(new com.google.api.services.drive.model.File().setId(driveId(root)));
            case "/drive/v3/files":
                // In path order: each folder before its contents.
                List<Path> all = tree();
                Collections.sort(all);
                int offset = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
                // With no pageSize asked, the default of 100 is used, as Drive does; each page is
                // also capped at this server's own pageSize.
                int size = Math.min(pageSize, Integer.parseInt(query.getOrDefault("pageSize", "100")));
                List<com.google.api.services.drive.model.File> files = new ArrayList<>();
                int version = ++thumbnailVersion;
                for (Path file : all.subList(offset, Math.min(all.size(), offset + size))) {
                    files.add(driveMetadata(file, version));
                }
                FileList list = new FileList().setFiles(files);
                if (offset + size < all.size()) {
                    list.setNextPageToken(String.valueOf(offset + size));
                }
                return json.toString(list);
            default:
                throw new IllegalArgumentException("unknown call " + uri.getPath());
        }
    }

    private com.google.api.services.drive.model.File driveMetadata(Path file, int version) throws IOException {
        com.google.api.services.drive.model.File meta = new com.google.api.services.drive.model.File()
                .setId(driveId(file))
                .setName(file.getFileName().toString())
                .setParents(Collections.singletonList(driveId(file.getParent())))
                .setTrashed(false)
                .setModifiedTime(new DateTime(Files.getLastModifiedTime(file).toMillis()));
        if (Files.isDirectory(file)) {
            return meta.setMimeType("application/vnd.google-apps.folder");
        }
        meta.setMimeType(URLConnection.guessContentTypeFromName(file.toString()))
                .setSize(Files.size(file))
                .setFileExtension(extension(file));
        java.awt.image.BufferedImage image = ImageIO.read(file.toFile());
        if (image != null) {
            // Drive's thumbnail links change over time; "=s220" is the size that the app rewrites.
            meta.setThumbnailLink("https://www.googleapis.com/drive-thumbnails/" + driveId(file) + "/v" + version + "=s220");
            meta.setImageMediaMetadata(new com.google.api.services.drive.model.File.ImageMediaMetadata()
                    .setWidth(image.getWidth()).setHeight(image.getHeight())
                    .setTime(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date(Files.getLastModifiedTime(file).toMillis()))));
        }
        return meta;
    }

    /** A Drive id of letters only, so that the app's "220" rewrite of thumbnail links leaves it. */
    private String driveId(Path file) {
        long hash = Math.abs((long) dropboxPath(file).toLowerCase(Locale.ROOT).hashCode());
        StringBuilder id = new StringBuilder("gd");
        do {
            id.append((char) ('a' + hash % 26));
            hash /= 26;
        } while (hash > 0);
        return id.toString();
    }

    private Path driveFile(String id) throws IOException {
        for (Path file : tree()) {
            if (driveId(file).equals(id)) {
                return file;
            }
        }
        throw new IllegalArgumentException("not_found " + id);
    }

    private static String extension(Path file) {
        String fileName = file.getFileName().toString();
        return fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "";
    }

    private static String pathArg(String json) throws IOException {
        try (JsonParser parser = new JsonFactory().createParser(json)) {
            while (parser.nextToken() != null) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME && "path".equals(parser.getCurrentName())) {
                    parser.nextToken();
                    return parser.getText();
                }
            }
        }
        throw new IllegalArgumentException("no path in Dropbox-API-Arg");
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
