/*
 * A stand-in for the Command Center, for tests and tries: not the real server, which stores web
 * application versions and commands the application servers. It keeps everything in memory,
 * knows only the servers named at its start, commands no machine and remembers of each version's
 * archive the names of its zip entries. It stands in for a licence holder too, and refuses every
 * licence file. JDK only; started with
 *     java stubs/CommandCenterStub.java PORT USER APIKEY SERVERID...
 * it listens on 127.0.0.1 and answers 401 to requests without that user and API key.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CommandCenterStub {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
        System.out.println("Command Center stand-in on http://localhost:" + args[0] + "/");
    }

    /** Starts a stand-in; port 0 takes a free one. It answers on a single thread. */
    public static HttpServer start(int port, String user, String apiKey, String... serverIds) throws IOException {
        CommandCenterStub stub = new CommandCenterStub(user, apiKey, serverIds);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Version {
        final Date addedOn = new Date();
        final Set<String> entries;

        Version(Set<String> entries) {
            this.entries = entries;
        }
    }

    static class App {
        final Map<String, Version> versions = new LinkedHashMap<>();
        final Map<String, String> activePerServer = new TreeMap<>();
        final Set<String> editMode = new HashSet<>();
        String path = "/";
    }

    static class Update {
        App app;
        String version;
        String status;
        Collection<String> servers;
    }

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
    private final String authorization;
    private final Set<String> servers;
    private final Map<String, App> apps = new TreeMap<>();
    private final Map<Long, Update> updates = new LinkedHashMap<>();
    private String primaryHost;
    private int primaryPort;
    private Long lastSync;

    CommandCenterStub(String user, String apiKey, String... serverIds) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + apiKey).getBytes(UTF_8));
        servers = new LinkedHashSet<>(Arrays.asList(serverIds));
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try {
            Map<String, List<String>> params = new HashMap<>();
            Map<String, String> fileNames = new HashMap<>();
            readQuery(exchange.getRequestURI().getRawQuery(), params);
            readForm(exchange, params, fileNames);
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Fail(401, "Wrong user name or API key");
            }
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().substring(1).split("/")) {
                path.add(URLDecoder.decode(segment, "UTF-8"));
            }
            reply = route(exchange.getRequestMethod(), path, params, fileNames);
        } catch (Fail e) {
            code = e.code;
            reply = e.getMessage();
        } catch (Exception e) {
            code = 500;
            reply = e.toString();
        }
        byte[] bytes = reply.getBytes(UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    String route(String method, List<String> p, Map<String, List<String>> q, Map<String, String> fileNames) throws IOException {
        String path = String.join("/", p);
        switch (path) {
        case "about":
            return json(map("version", "stand-in"));
        case "servers":
            List<Object> serverList = new ArrayList<>();
            for (String id : servers) {
                serverList.add(map("id", id));
            }
            return json(serverList);
        case "apps":
            List<Object> appList = new ArrayList<>();
            for (String id : apps.keySet()) {
                appList.add(appJson(id));
            }
            return json(appList);
        case "apps/upload": {
            String[] name = appAndVersion(fileNames.get("file"));
            return upload(name[0], name[1], entries(one(q, "file")));
        }
        case "apps/upload-diff": {
            Set<String> entries = new TreeSet<>(version(one(q, "appId"), one(q, "from")).entries);
            entries.addAll(entries(one(q, "diff")));
            return upload(one(q, "appId"), appAndVersion(fileNames.get("diff"))[1], entries);
        }
        case "Deploy/deploy": {
            App app = app(one(q, "appId"));
            String version = one(q, "verId");
            if ("current".equals(version) && !app.activePerServer.isEmpty()) {
                version = app.activePerServer.values().iterator().next();
            }
            version(one(q, "appId"), version);
            app.path = q.containsKey("path") ? one(q, "path") : "/";
            activate(app, version, targets(q, app));
            return "";
        }
        case "Undeploy/undeploy": {
            App app = app(one(q, "appId"));
            app.activePerServer.keySet().removeAll(targets(q, app));
            return "";
        }
        case "Applications/delete":
            app(one(q, "appId"));
            apps.remove(one(q, "appId"));
            return "";
        case "activation/start": {
            Update update = new Update();
            update.app = app(one(q, "appId"));
            update.version = one(q, "verId");
            version(one(q, "appId"), update.version);
            update.servers = targets(q, update.app);
            update.status = "true".equals(one(q, "pause")) ? "paused" : "finished";
            if (update.status.equals("finished")) {
                activate(update.app, update.version, update.servers);
            }
            long id = updates.size() + 1;
            updates.put(id, update);
            return json(map("id", id));
        }
        case "activation/status":
            return json(map("id", Long.valueOf(one(q, "id")), "status", update(q).status));
        case "activation/resume":
        case "activation/cancel": {
            Update update = update(q);
            if (!update.status.equals("paused")) {
                throw new Fail(409, "Update " + one(q, "id") + " is not paused");
            }
            if (path.endsWith("resume")) {
                activate(update.app, update.version, update.servers);
                update.status = "finished";
            } else {
                update.status = "cancelled";
            }
            return "";
        }
        case "Activation/listPausedActivations":
            List<Long> paused = new ArrayList<>();
            for (Map.Entry<Long, Update> update : updates.entrySet()) {
                if (update.getValue().status.equals("paused")) {
                    paused.add(update.getKey());
                }
            }
            return json(paused);
        case "Fallback/saveNewConf":
            if (one(q, "host") == null || one(q, "port") == null) {
                throw new Fail(400, "host and port are required");
            }
            primaryHost = one(q, "host");
            primaryPort = Integer.parseInt(one(q, "port"));
            return "true";
        case "Fallback/checkPrimary":
            return String.valueOf(primaryReachable());
        case "Fallback/syncNow":
            if (!primaryReachable()) {
                throw new Fail(409, "The primary can't be reached");
            }
            lastSync = System.currentTimeMillis();
            return "";
        case "Fallback/lastSyncTime":
            return lastSync == null ? "" : lastSync.toString();
        case "Applications/enableEditVersionMode": {
            App app = app(one(q, "appId"));
            if (!app.activePerServer.containsKey(one(q, "serverId"))) {
                throw new Fail(409, "The application is not active on " + one(q, "serverId"));
            }
            app.editMode.add(one(q, "serverId"));
            return json(appJson(one(q, "appId")));
        }
        case "Applications/finishEditVersionUpdate": {
            App app = app(one(q, "appId"));
            String server = one(q, "serverId");
            if (!app.editMode.remove(server)) {
                throw new Fail(409, "Edit mode is not on for " + server);
            }
            app.versions.put(one(q, "verId"), new Version(app.versions.get(app.activePerServer.get(server)).entries));
            app.activePerServer.put(server, one(q, "verId"));
            return json(appJson(one(q, "appId")));
        }
        case "Licensing/upload":
            return "false";
        case "Licensing/countSeats":
            return String.valueOf(servers.size());
        case "Licensing/deleteAll":
            return "0";
        default:
        }
        if (p.size() == 2 && p.get(0).equals("servers") && method.equals("DELETE")) {
            if (!servers.remove(p.get(1))) {
                throw new Fail(404, "Unknown server " + p.get(1));
            }
            return "";
        }
        if (p.size() == 3 && p.get(0).equals("apps") && p.get(2).equals("versions")) {
            return json(appJson(p.get(1)));
        }
        if (p.size() == 5 && p.get(0).equals("apps") && p.get(2).equals("diff")) {
            Set<String> from = version(p.get(1), p.get(3)).entries;
            Set<String> to = version(p.get(1), p.get(4)).entries;
            return json(map("compatibility", to.containsAll(from) ? "compatible" : "incompatible"));
        }
        if (p.size() == 4 && p.get(0).equals("apps") && p.get(3).equals("delete")) {
            version(p.get(1), p.get(2));
            App app = apps.get(p.get(1));
            app.versions.remove(p.get(2));
            app.activePerServer.values().removeIf(p.get(2)::equals);
            return "";
        }
        throw new Fail(404, "Not served: " + path);
    }

    private String upload(String appId, String versionId, Set<String> entries) {
        App app = apps.computeIfAbsent(appId, id -> new App());
        if (app.versions.containsKey(versionId)) {
            throw new Fail(409, "Version " + versionId + " of " + appId + " is already uploaded");
        }
        app.versions.put(versionId, new Version(entries));
        return json(map("webAppId", appId, "versionId", versionId));
    }

    /** Splits a file name APP-VERSION.ext at the last "-". */
    private static String[] appAndVersion(String fileName) {
        String name = fileName.substring(0, fileName.lastIndexOf('.'));
        int dash = name.lastIndexOf('-');
        return new String[] {name.substring(0, dash), name.substring(dash + 1)};
    }

    private static Set<String> entries(String archive) throws IOException {
        Set<String> names = new TreeSet<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive.getBytes(ISO_8859_1)));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            names.add(entry.getName());
        }
        return names;
    }

    /** The servers named, or without any the servers where the application is active. */
    private static Collection<String> targets(Map<String, List<String>> q, App app) {
        return q.containsKey("serverIds") ? q.get("serverIds") : new ArrayList<>(app.activePerServer.keySet());
    }

    private static void activate(App app, String version, Collection<String> servers) {
        for (String server : servers) {
            app.activePerServer.put(server, version);
        }
    }

    private App app(String id) {
        App app = apps.get(id);
        if (app == null) {
            throw new Fail(404, "Unknown application " + id);
        }
        return app;
    }

    private Version version(String appId, String versionId) {
        Version version = app(appId).versions.get(versionId);
        if (version == null) {
            throw new Fail(404, "Unknown version " + versionId + " of " + appId);
        }
        return version;
    }

    private Update update(Map<String, List<String>> q) {
        Update update = updates.get(Long.valueOf(one(q, "id")));
        if (update == null) {
            throw new Fail(404, "Unknown update " + one(q, "id"));
        }
        return update;
    }

    private boolean primaryReachable() {
        if (primaryHost == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(primaryHost, primaryPort), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Map<String, Object> appJson(String id) {
        App app = app(id);
        List<Object> versions = new ArrayList<>();
        for (Map.Entry<String, Version> version : app.versions.entrySet()) {
            versions.add(map("versionId", version.getKey(), "addedOn", dateFormat.format(version.getValue().addedOn)));
        }
        List<Object> perServer = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        for (Map.Entry<String, String> active : app.activePerServer.entrySet()) {
            perServer.add(map("server", active.getKey(), "version", active.getValue()));
            urls.add("http://" + active.getKey() + app.path);
        }
        return map("webAppId", id, "detailed-versions", versions, "activeVersions", new TreeSet<>(app.activePerServer.values()),
                "activeVersionPerServer", perServer, "urls", urls);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringJoiner object = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.add(json(entry.getKey()) + ":" + json(entry.getValue()));
            }
            return object.toString();
        }
        if (value instanceof Collection) {
            StringJoiner array = new StringJoiner(",", "[", "]");
            for (Object element : (Collection<?>) value) {
                array.add(json(element));
            }
            return array.toString();
        }
        if (value instanceof String) {
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(value);
    }

    private static String one(Map<String, List<String>> q, String name) {
        return q.containsKey(name) ? q.get(name).get(0) : null;
    }

    private static void readQuery(String rawQuery, Map<String, List<String>> q) throws IOException {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                q.computeIfAbsent(URLDecoder.decode(nameAndValue[0], "UTF-8"), k -> new ArrayList<>())
                        .add(URLDecoder.decode(nameAndValue[1], "UTF-8"));
            }
        }
    }

    /** Reads multipart form data into q; a file part's value is its bytes as ISO-8859-1 text. */
    private static void readForm(HttpExchange exchange, Map<String, List<String>> q, Map<String, String> fileNames) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(readAll(exchange.getRequestBody()), ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            String value = part.substring(headEnd + 4, part.length() - 2);
            if (fileName != null) {
                fileNames.put(name, fileName);
            } else {
                value = new String(value.getBytes(ISO_8859_1), UTF_8);
            }
            q.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static String attribute(String head, String name) {
        Matcher matcher = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
