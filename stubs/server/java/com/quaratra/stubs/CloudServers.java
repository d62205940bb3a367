/*
 * Each HTTPS request is read in full, then routed under the server's lock by its Host header to
 * one provider's handler; any RuntimeException along the way becomes a 400 JSON reply. A code from
 * the sign-in page can be traded once at the token endpoint, which ties new access and refresh
 * tokens to the provider's single account. Access tokens are accepted for an hour, and only on
 * hosts of their own provider. Items are kept in the account under generated ids, and storing a
 * name already used in that parent reuses the item. Published items are also kept in a share map,
 * which serves their bytes without a token.
 */
package com.quaratra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacements for the storage services the app keeps blocks on (Yandex Disk, Microsoft Graph for
 * OneDrive, Box, Google Drive), which cannot be had here: one HTTPS server on this machine that
 * answers under their host names (a run maps the names to 127.0.0.1 with jdk.net.hosts.file and
 * trusts the certificate made at build time). It keeps the blocks it is sent per account, serves
 * them back, publishes share links that download without a token, reports space from what it
 * holds and checks the bearer tokens it issued. Each provider's sign-in page and token endpoint
 * are plain stand-ins: the page redirects at once to the redirect URI with a code (auto-consent),
 * and the token endpoint trades a code or a refresh token for tokens of a new or the same account.
 *
 * Start: java ... com.quaratra.stubs.CloudServers PORT KEYSTORE PASSWORD (see the README).
 */
public class CloudServers {

    private static final long QUOTA = 10L * 1024 * 1024 * 1024;

    /** One stored object: a folder or a block. */
    private static final class Item {
        String id, name, parent;
        byte[] bytes;
        String shareKey;
    }

    /** One signed-in user of one provider and what it holds. */
    private static final class Account {
        final String provider, login;
        final Map<String, Item> items = new LinkedHashMap<>();

        Account(String provider, String login) {
            this.provider = provider;
            this.login = login;
        }

        long used() {
            long used = 0;
            for (Item item : items.values()) used += item.bytes == null ? 0 : item.bytes.length;
            return used;
        }

        Item byName(String parent, String name) {
            for (Item item : items.values()) {
                if (item.name.equals(name) && item.parent.equals(parent)) return item;
            }
            return null;
        }
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;
        final String location;

        Reply(int status, byte[] body, String type, String location) {
            this.status = status;
            this.body = body;
            this.type = type;
            this.location = location;
        }
    }

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new LinkedHashMap<>();            // code -> provider
    private final Map<String, Account> tokens = new LinkedHashMap<>();          // access token -> account
    private final Map<String, Long> expiries = new LinkedHashMap<>();           // access token -> expiry ms
    private final Map<String, Account> refreshTokens = new LinkedHashMap<>();
    private final Map<String, Object[]> shares = new LinkedHashMap<>();         // share key -> {account, item}
    private final Map<String, Account> accounts = new LinkedHashMap<>();        // provider -> its one account
    private int nextId = 1;

    public CloudServers(int port, String keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public CloudServers start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** How many blocks (not folders) an account of this provider holds in all. */
    public synchronized int blockCount(String provider) {
        int count = 0;
        Account account = accounts.get(provider);
        if (account != null) {
            for (Item item : account.items.values()) if (item.bytes != null) count++;
        }
        return count;
    }

    public static void main(String[] args) throws Exception {
        new CloudServers(Integer.parseInt(args[0]), args[1], args[2]).start();
        System.out.println("Cloud storage replacements on port " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(exchange, host, body);
            }
        } catch (RuntimeException e) {
            reply = json(400, "{\"error\":\"bad_request\"}");
        }
        if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json", null);
    }

    private static Reply bytes(byte[] body) {
        return new Reply(200, body, "application/octet-stream", null);
    }

    private static Reply empty(int status) {
        return new Reply(status, new byte[0], null, null);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private String newId() {
        return "i" + (nextId++);
    }

    /** The account of the token in the Authorization header ("Bearer x" or "OAuth x"), or null. */
    private Account account(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.indexOf(' ') < 0) return null;
        String token = auth.substring(auth.indexOf(' ') + 1);
        Long expiry = expiries.get(token);
        return expiry != null && System.currentTimeMillis() < expiry ? tokens.get(token) : null;
    }

    private Reply route(HttpExchange exchange, String host, byte[] body) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String provider = provider(host);
        if (provider == null) return empty(404);

        // sign-in page stand-in: consent is given at once
        if (method.equals("GET") && path.matches(".*/(authorize|auth)$")) {
            String code = newToken();
            codes.put(code, provider);
            String redirect = q.get("redirect_uri");
            return new Reply(302, new byte[0], null, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        }
        if (method.equals("POST") && path.endsWith("/token")) return token(provider, query(new String(body, StandardCharsets.UTF_8)));
        // Logout and revoke answer 200 but drop nothing, so access and refresh tokens stay valid
        // afterwards, whereas the real providers' revoke endpoints invalidate the token.
        if (method.equals("POST") && (path.endsWith("/logout") || path.endsWith("/revoke"))) return empty(200);

        // anonymous share downloads
        if (host.equals("drive.google.com") || host.equals("app.box.com") || path.startsWith("/stub-share/") || path.startsWith("/stub-public/")) {
            String key = host.equals("drive.google.com") ? q.get("id") : host.equals("app.box.com") ? q.get("shared_name")
                    : path.substring(path.lastIndexOf('/') + 1).equals("download") ? q.get("k") : path.substring(path.lastIndexOf('/') + 1);
            Object[] share = shares.get(key);
            return share == null ? empty(404) : bytes(((Item) share[1]).bytes);
        }

        Account account = account(exchange);
        if (account == null || !account.provider.equals(provider)) return json(401, "{\"error\":\"invalid_token\"}");
        switch (provider) {
            case "yandex":
                return yandex(account, method, path, q, body);
            case "onedrive":
                return oneDrive(account, method, path, q, body);
            case "box":
                return box(account, method, host, path, q, body, exchange.getRequestHeaders().getFirst("Content-Type"));
            default:
                return google(account, method, host, path, q, body, exchange.getRequestHeaders().getFirst("Content-Type"));
        }
    }

    private static String provider(String host) {
        if (host.endsWith("yandex.net") || host.endsWith("yandex.com")) return "yandex";
        if (host.equals("graph.microsoft.com") || host.equals("login.microsoftonline.com")) return "onedrive";
        if (host.endsWith("box.com")) return "box";
        if (host.endsWith("google.com") || host.endsWith("googleapis.com")) return "google";
        return null;
    }

    private Reply token(String provider, Map<String, String> form) {
        Account account;
        // The form's client_id, client_secret and redirect_uri are never checked, whereas a real
        // OAuth token endpoint rejects a mismatch. A refresh issues another refresh token, and the
        // old one keeps working.
        if ("refresh_token".equals(form.get("grant_type"))) {
            account = refreshTokens.get(form.get("refresh_token"));
        } else {
            String codeProvider = codes.remove(form.get("code"));
            // the sign-in stand-in signs in as the one user of this provider on this phone
            account = provider.equals(codeProvider) ? accounts.computeIfAbsent(provider, p -> new Account(p, "user" + nextId++)) : null;
        }
        if (account == null) return json(400, "{\"error\":\"invalid_grant\"}");
        String access = newToken(), refresh = newToken();
        tokens.put(access, account);
        expiries.put(access, System.currentTimeMillis() + 3600_000L);
        refreshTokens.put(refresh, account);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", 3600);
        answer.addProperty("refresh_token", refresh);
        return json(200, answer);
    }

    private Item store(Account account, String parent, String name, byte[] bytes) {
        Item item = account.byName(parent, name);
        if (item == null) {
            item = new Item();
            item.id = newId();
            item.name = name;
            item.parent = parent;
            account.items.put(item.id, item);
        }
        item.bytes = bytes;
        return item;
    }

    private String share(Account account, Item item) {
        if (item.shareKey == null) {
            item.shareKey = newToken();
            shares.put(item.shareKey, new Object[]{account, item});
        }
        return item.shareKey;
    }

    private void remove(Account account, Item item) {
        account.items.remove(item.id);
        if (item.shareKey != null) shares.remove(item.shareKey);
    }

    // ---- Yandex Disk: paths are /<folder>/<name> ----

    private Item yandexItem(Account account, String path) {
        String[] parts = path.replaceAll("^/", "").split("/", 2);
        return parts.length < 2 ? account.byName("", parts[0]) : account.byName(parts[0], parts[1]);
    }

    private Reply yandex(Account account, String method, String path, Map<String, String> q, byte[] body) {
        String base = "https://cloud-api.yandex.net";
        if (path.equals("/v1/disk")) {
            JsonObject answer = new JsonObject(), user = new JsonObject();
            user.addProperty("display_name", account.login);
            user.addProperty("login", account.login);
            answer.add("user", user);
            answer.addProperty("total_space", QUOTA);
            answer.addProperty("used_space", account.used());
            return json(200, answer);
        }
        if (path.equals("/v1/disk/resources") && method.equals("PUT")) {
            if (account.byName("", q.get("path").replaceAll("^/", "")) != null) return json(409, "{\"error\":\"DiskPathPointsToExistentDirectoryError\"}");
            store(account, "", q.get("path").replaceAll("^/", ""), null);
            return json(201, "{}");
        }
        if (path.equals("/v1/disk/resources/upload")) {
            return json(200, "{\"href\":\"" + base + "/stub-upload?path=" + URLEncoder.encode(q.get("path"), StandardCharsets.UTF_8) + "\"}");
        }
        if (path.equals("/stub-upload") && method.equals("PUT")) {
            String[] parts = q.get("path").replaceAll("^/", "").split("/", 2);
            if (account.byName("", parts[0]) == null) return json(409, "{\"error\":\"DiskPathDoesntExistsError\"}");
            store(account, parts[0], parts[1], body);
            return json(201, "{}");
        }
        Item item = q.containsKey("path") ? yandexItem(account, q.get("path")) : null;
        if (path.equals("/v1/disk/resources/publish")) {
            if (item == null) return json(404, "{\"error\":\"DiskNotFoundError\"}");
            share(account, item);
            return json(200, "{\"href\":\"" + base + "/v1/disk/resources?path=" + URLEncoder.encode(q.get("path"), StandardCharsets.UTF_8) + "\"}");
        }
        if (path.equals("/v1/disk/resources") && method.equals("GET")) {
            if (item == null) return json(404, "{\"error\":\"DiskNotFoundError\"}");
            // Only name is given, plus public_key once the item is published, whereas Yandex Disk
            // returns the full resource description, with type, path and more.
            JsonObject answer = new JsonObject();
            answer.addProperty("name", item.name);
            if (item.shareKey != null) answer.addProperty("public_key", item.shareKey);
            return json(200, answer);
        }
        if (path.equals("/v1/disk/resources/download")) {
            if (item == null) return json(404, "{\"error\":\"DiskNotFoundError\"}");
            return json(200, "{\"href\":\"" + base + "/stub-download?path=" + URLEncoder.encode(q.get("path"), StandardCharsets.UTF_8) + "\"}");
        }
        if (path.equals("/stub-download")) return item == null ? empty(404) : bytes(item.bytes);
        if (path.equals("/v1/disk/resources") && method.equals("DELETE")) {
            if (item == null) return json(404, "{\"error\":\"DiskNotFoundError\"}");
            remove(account, item);
            return empty(204);
        }
        return empty(404);
    }

    // ---- Microsoft Graph (OneDrive) ----

    private static JsonObject graphItem(Item item) {
        JsonObject json = new JsonObject();
        json.addProperty("id", item.id);
        json.addProperty("name", item.name);
        json.addProperty("size", item.bytes == null ? 0 : item.bytes.length);
        return json;
    }

    private Reply oneDrive(Account account, String method, String path, Map<String, String> q, byte[] body) {
        if (path.equals("/v1.0/me/drive")) {
            JsonObject answer = new JsonObject(), owner = new JsonObject(), user = new JsonObject(), quota = new JsonObject();
            user.addProperty("displayName", account.login);
            user.addProperty("emailAddress", account.login + "@outlook.example");
            owner.add("user", user);
            quota.addProperty("total", QUOTA);
            quota.addProperty("used", account.used());
            answer.add("owner", owner);
            answer.add("quota", quota);
            return json(200, answer);
        }
        if (path.equals("/v1.0/me/drive/root/children")) {
            if (method.equals("GET")) {
                JsonArray value = new JsonArray();
                for (Item item : account.items.values()) if (item.parent.equals("")) value.add(graphItem(item));
                JsonObject answer = new JsonObject();
                answer.add("value", value);
                return json(200, answer);
            }
            String name = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("name").getAsString();
            if (account.byName("", name) != null) return json(400, "{\"error\":{\"code\":\"resource_already_exists\"}}");
            return json(201, graphItem(store(account, "", name, null)));
        }
        Matcher m = Pattern.compile("/v1\\.0/me/drive/root:/([^/]+)/([^/]+):/content").matcher(path);
        if (m.matches() && method.equals("PUT")) {
            if (account.byName("", m.group(1)) == null) return json(404, "{\"error\":{\"code\":\"itemNotFound\"}}");
            return json(201, graphItem(store(account, m.group(1), m.group(2), body)));
        }
        m = Pattern.compile("/v1\\.0/me/drive/items/([^/]+)(/content|/createLink)?").matcher(path);
        if (!m.matches()) return empty(404);
        Item item = account.items.get(m.group(1));
        if (item == null) return json(404, "{\"error\":{\"code\":\"itemNotFound\"}}");
        if ("/content".equals(m.group(2))) return bytes(item.bytes);
        if ("/createLink".equals(m.group(2))) {
            // The request's link type and scope are ignored, and the webUrl points at this
            // server's share path, whereas Graph builds the link from the requested type.
            return json(200, "{\"link\":{\"webUrl\":\"https://graph.microsoft.com/stub-share/embed?k=" + share(account, item) + "\"}}");
        }
        if (method.equals("DELETE")) {
            remove(account, item);
            return empty(204);
        }
        return empty(404);
    }

    // ---- Box ----

    private Reply box(Account account, String method, String host, String path, Map<String, String> q, byte[] body, String type) {
        if (path.equals("/2.0/users/me")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("name", account.login);
            answer.addProperty("login", account.login + "@box.example");
            answer.addProperty("space_amount", QUOTA);
            answer.addProperty("space_used", account.used());
            return json(200, answer);
        }
        // The parent id in the body is ignored and every folder goes under "0", the root, whereas
        // Box creates the folder in the named parent.
        if (path.equals("/2.0/folders") && method.equals("POST")) {
            String name = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("name").getAsString();
            Item existing = account.byName("0", name);
            if (existing != null) {
                return json(409, "{\"type\":\"error\",\"code\":\"item_name_in_use\",\"context_info\":{\"conflicts\":[{\"type\":\"folder\",\"id\":\"" + existing.id + "\"}]}}");
            }
            Item folder = store(account, "0", name, null);
            return json(201, "{\"type\":\"folder\",\"id\":\"" + folder.id + "\",\"sequence_id\":\"0\",\"name\":\"" + name + "\"}");
        }
        if (host.equals("upload.box.com") && path.equals("/api/2.0/files/content")) {
            Map<String, byte[]> parts = multipart(body, type);
            JsonObject attributes = JsonParser.parseString(new String(parts.get("attributes"), StandardCharsets.UTF_8)).getAsJsonObject();
            String name = attributes.get("name").getAsString();
            String parent = attributes.getAsJsonObject("parent").get("id").getAsString();
            if (!account.items.containsKey(parent)) return json(404, "{\"type\":\"error\",\"code\":\"not_found\"}");
            Item existing = account.byName(parent, name);
            if (existing != null) {
                return json(409, "{\"type\":\"error\",\"code\":\"item_name_in_use\",\"context_info\":{\"conflicts\":{\"type\":\"file\",\"id\":\"" + existing.id + "\"}}}");
            }
            Item file = store(account, parent, name, parts.get("file"));
            return json(201, "{\"total_count\":1,\"entries\":[{\"type\":\"file\",\"id\":\"" + file.id + "\",\"name\":\"" + name + "\"}]}");
        }
        Matcher m = Pattern.compile("/2\\.0/files/([^/]+)(/content)?").matcher(path);
        if (!m.matches()) return empty(404);
        Item item = account.items.get(m.group(1));
        if (item == null) return json(404, "{\"type\":\"error\",\"code\":\"not_found\"}");
        if (m.group(2) != null) return bytes(item.bytes);
        // Any PUT creates a shared link whatever its body holds, whereas Box applies the fields
        // that are sent.
        if (method.equals("PUT")) {
            return json(200, "{\"type\":\"file\",\"id\":\"" + item.id + "\",\"shared_link\":{\"url\":\"https://app.box.com/s/" + share(account, item) + "\"}}");
        }
        if (method.equals("DELETE")) {
            remove(account, item);
            return empty(204);
        }
        // A GET on a file without /content ends here as 404, whereas Box returns the file's
        // information.
        return empty(404);
    }

    // ---- Google Drive (v3) ----

    private Reply google(Account account, String method, String host, String path, Map<String, String> q, byte[] body, String type) {
        if (path.equals("/drive/v3/about")) {
            JsonObject answer = new JsonObject(), user = new JsonObject(), quota = new JsonObject();
            user.addProperty("displayName", account.login);
            user.addProperty("emailAddress", account.login + "@gmail.example");
            quota.addProperty("limit", String.valueOf(QUOTA));
            quota.addProperty("usage", String.valueOf(account.used()));
            answer.add("user", user);
            answer.add("storageQuota", quota);
            return json(200, answer);
        }
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            // Only a name='…' clause of q is read, and other clauses are ignored. Only folders
            // (items without bytes) are listed, whereas Drive evaluates the whole query over all
            // files.
            Matcher name = Pattern.compile("name='([^']*)'").matcher(q.getOrDefault("q", ""));
            JsonArray files = new JsonArray();
            for (Item item : account.items.values()) {
                if (item.bytes == null && (!name.find(0) || item.name.equals(name.group(1)))) {
                    JsonObject file = new JsonObject();
                    file.addProperty("id", item.id);
                    file.addProperty("name", item.name);
                    files.add(file);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("files", files);
            return json(200, answer);
        }
        if (path.equals("/drive/v3/files") && method.equals("POST")) {
            String name = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("name").getAsString();
            // Parents and mimeType in the body are ignored, so the item is always a folder under
            // "root". A name already used there reuses that item, whereas Drive creates a new file
            // each time, even with a duplicate name.
            return json(200, "{\"id\":\"" + store(account, "root", name, null).id + "\"}");
        }
        if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
            List<byte[]> parts = new ArrayList<>(multipart(body, type).values());
            JsonObject metadata = JsonParser.parseString(new String(parts.get(0), StandardCharsets.UTF_8)).getAsJsonObject();
            String parent = metadata.getAsJsonArray("parents").get(0).getAsString();
            if (!account.items.containsKey(parent)) return json(404, "{\"error\":{\"code\":404}}");
            // The same name under the same parent overwrites the stored block, whereas Drive would
            // add a second file with that name.
            return json(200, "{\"id\":\"" + store(account, parent, metadata.get("name").getAsString(), parts.get(1)).id + "\"}");
        }
        Matcher m = Pattern.compile("/drive/v3/files/([^/]+)(/permissions)?").matcher(path);
        if (!m.matches()) return empty(404);
        Item item = account.items.get(m.group(1));
        if (item == null) return json(404, "{\"error\":{\"code\":404}}");
        if (m.group(2) != null) {
            // The requested role and type are ignored and the answer is fixed. The item becomes
            // downloadable by its own id.
            item.shareKey = item.id;
            shares.put(item.id, new Object[]{account, item});
            return json(200, "{\"role\":\"reader\",\"type\":\"anyone\"}");
        }
        if (method.equals("DELETE")) {
            remove(account, item);
            return empty(204);
        }
        return "media".equals(q.get("alt")) ? bytes(item.bytes) : json(200, "{\"id\":\"" + item.id + "\"}");
    }

    /** The parts of a multipart body, by their form name (or in order, when unnamed). */
    private static Map<String, byte[]> multipart(byte[] body, String type) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] mark = boundary.getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int start = indexOf(body, mark, 0);
        while (start >= 0) {
            int headersStart = start + mark.length + 2;
            int next = indexOf(body, mark, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            parts.put(name.find() ? name.group(1) : "part" + parts.size(), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
