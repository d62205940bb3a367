/*
 * An HttpServer on the loopback address passes each request to handle, which parses the body as a
 * JSON object, runs route under the server's lock and turns a RuntimeException into a 400 "U6411"
 * reply. route matches "METHOD path" strings: sign-up, sign-in, POST user/device and the reaccess
 * calls need no token; the rest need a Bearer token from signIn, valid for an hour and dropped by
 * userOfToken once expired or once its user is gone. Files and folders share one map under ids F1,
 * F2 and so on, each holding its owner and its parent, with "main" as the root.
 */
package com.quaratra.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the app's own backend (the QuaraTra API), which cannot be had here: a small
 * working server on this machine that keeps users, devices, tokens, files and folders with their
 * blocks, shares, public keys and support messages in memory while it runs. It answers the calls
 * the app makes, in the shapes the app reads, and its errors as JSON objects ({"errorCode"} with
 * the app's codes, or {"error","message"} for an unknown or expired token: "invalid_token").
 *
 * Start: java ... com.quaratra.stubs.BackendServer PORT (see the README); the app is pointed at
 * http://127.0.0.1:PORT/ through its custom-server dialog.
 */
public class BackendServer {

    private static final long TOKEN_SECONDS = 3600;
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();     // username -> user
    private final Map<String, Set<String>> devices = new LinkedHashMap<>();  // username -> device ids
    private final Map<String, String[]> tokens = new LinkedHashMap<>();      // token -> {username, expiry ms}
    private final Map<String, JsonObject> files = new LinkedHashMap<>();     // file id -> file
    private final List<JsonObject> support = new ArrayList<>();
    private int nextFileId = 1;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** What the server holds, for a look from outside (the support messages, a user's files). */
    public synchronized List<JsonObject> supportMessages() {
        return new ArrayList<>(support);
    }

    public synchronized List<JsonObject> filesOf(String username) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject file : files.values()) {
            if (file.get("username").getAsString().equals(username)) result.add(file.deepCopy());
        }
        return result;
    }

    public synchronized Set<String> devicesOf(String username) {
        return new LinkedHashSet<>(devices.getOrDefault(username, new LinkedHashSet<>()));
    }

    /** Ends every session, as a server restart or a sign-out elsewhere does. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    public synchronized JsonObject privateKeyOf(String username) {
        return users.get(username).getAsJsonObject("rsaKeyMetaData").deepCopy();
    }

    public synchronized String usernameOfNick(String hashNickName) {
        JsonObject user = userBy("hashNickName", hashNickName);
        return user == null ? null : user.get("username").getAsString();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(Integer.parseInt(args[0])).start();
        System.out.println("QuaraTra backend replacement on http://127.0.0.1:" + backend.port() + "/");
    }

    /** A status and a JSON body (or none). */
    private static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply ok(int status, JsonElement body) {
        return new Reply(status, body);
    }

    private static Reply error(int status, String errorCode) {
        JsonObject body = new JsonObject();
        body.addProperty("errorCode", errorCode);
        return new Reply(status, body);
    }

    private static Reply invalidToken() {
        JsonObject body = new JsonObject();
        body.addProperty("error", "invalid_token");
        body.addProperty("message", "invalid_token");
        return new Reply(401, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            JsonObject body = readBody(exchange.getRequestBody());
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), path, body, exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (RuntimeException e) {
            reply = error(400, "U6411");
        }
        byte[] out = reply.body == null ? new byte[0] : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject readBody(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private Reply route(String method, String path, JsonObject body, String authorization) {
        String call = method + " " + path;
        // calls without a token
        if (call.equals("POST signin")) return signIn(body);
        if (call.equals("POST signup")) return signUp(body);
        if (call.equals("POST user/device")) return addDevice(body);
        if (call.equals("POST reaccess")) return setReAccess(body);
        Matcher m = match("GET reaccess/([^/]+)", call);
        if (m != null) return getReAccess(m.group(1));

        String username = userOfToken(authorization);
        if (username == null) return invalidToken();
        JsonObject user = users.get(username);
        if (call.equals("POST support")) {
            JsonObject message = new JsonObject();
            message.addProperty("username", username);
            message.add("content", body.get("content"));
            support.add(message);
            return ok(201, new JsonObject());
        }
        if (call.equals("POST user/file")) return addFile(username, body.getAsJsonObject("fileObject"));
        if (call.equals("GET shared")) return sharedWith(username);
        if (call.equals("GET shared/by-me")) return sharedBy(username);
        if (call.equals("GET user/device")) {
            JsonArray list = new JsonArray();
            for (String device : devices.get(username)) list.add(device);
            return ok(200, list);
        }
        if (call.equals("DELETE user")) return deleteUser(user, body);
        if (call.equals("GET meta/key")) {
            JsonObject key = user.getAsJsonObject("rsaKeyMetaData").deepCopy();
            key.remove("publicKey");
            return ok(200, key);
        }
        if (call.equals("PUT user/key")) {
            if (!same(user, body, "nickPassMainPass")) return error(403, "K4403");
            replaceKey(user, body.getAsJsonObject("rsaKeyMetaData"));
            return ok(200, new JsonObject());
        }
        if ((m = match("DELETE user/device/([^/]+)", call)) != null) {
            return devices.get(username).remove(m.group(1)) ? ok(200, new JsonObject()) : error(404, "U6406");
        }
        if ((m = match("GET user/public/([^/]+)", call)) != null) {
            JsonObject other = users.get(m.group(1));
            if (other == null) return error(404, "S4402");
            JsonObject answer = new JsonObject();
            answer.add("publicKey", other.getAsJsonObject("rsaKeyMetaData").get("publicKey"));
            return ok(200, answer);
        }
        if ((m = match("GET user/dir/([^/]+)", call)) != null) return list(username, m.group(1));
        if ((m = match("(GET|DELETE|PUT) user/file/([^/]+)", call)) != null) {
            JsonObject file = ownFile(username, m.group(2));
            if (file == null) return error(404, "F4401");
            if (m.group(1).equals("GET")) return ok(200, view(file));
            if (m.group(1).equals("DELETE")) {
                // the app deletes a folder's content itself, one DELETE an item
                files.remove(m.group(2));
                return ok(200, new JsonObject());
            }
            file.add("blocks", body.get("blocks"));
            return ok(200, new JsonObject());
        }
        if ((m = match("PUT user/file/(move|rename)/([^/]+)", call)) != null) {
            JsonObject file = ownFile(username, m.group(2));
            if (file == null) return error(404, "F4401");
            if (m.group(1).equals("move")) return move(username, file, body.get("parent").getAsString());
            return rename(file, body.get("newName").getAsString());
        }
        if ((m = match("POST shared/([^/]+)", call)) != null) {
            JsonObject file = ownFile(username, m.group(1));
            if (file == null) return error(404, "F4401");
            return share(username, file, body.getAsJsonArray("permissions"));
        }
        return error(404, "6000");
    }

    private static Matcher match(String regex, String call) {
        Matcher m = Pattern.compile(regex).matcher(call);
        return m.matches() ? m : null;
    }

    private String userOfToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String[] entry = tokens.get(authorization.substring(7));
        if (entry == null) return null;
        if (System.currentTimeMillis() >= Long.parseLong(entry[1]) || !users.containsKey(entry[0])) {
            tokens.remove(authorization.substring(7));
            return null;
        }
        return entry[0];
    }

    private JsonObject userBy(String field, String value) {
        for (JsonObject user : users.values()) {
            if (user.has(field) && user.get(field).getAsString().equals(value)) return user;
        }
        return null;
    }

    private JsonObject userOfDevice(String deviceId) {
        for (Map.Entry<String, Set<String>> entry : devices.entrySet()) {
            if (entry.getValue().contains(deviceId)) return users.get(entry.getKey());
        }
        return null;
    }

    private static boolean same(JsonObject stored, JsonObject sent, String field) {
        return sent.has(field) && !sent.get(field).isJsonNull()
                && stored.get(field).getAsString().equals(sent.get(field).getAsString());
    }

    private String newUsername() {
        StringBuilder sb = new StringBuilder();
        do {
            sb.setLength(0);
            for (int i = 0; i < 10; i++) sb.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        } while (users.containsKey(sb.toString()));
        return sb.toString();
    }

    private Reply signUp(JsonObject body) {
        if (userBy("hashNickName", body.get("hashNickName").getAsString()) != null) return error(409, "U6402");
        JsonObject user = body.deepCopy();
        String username = newUsername();
        user.addProperty("username", username);
        user.remove("userDeviceId");
        users.put(username, user);
        devices.put(username, new LinkedHashSet<>());
        devices.get(username).add(body.get("userDeviceId").getAsString());
        return ok(201, null);
    }

    private Reply signIn(JsonObject body) {
        JsonObject user = userBy("hashNickName", body.get("hashNickName").getAsString());
        if (user == null) return error(401, "U6401");
        if (!same(user, body, "hashPass")) return error(401, "U6403");
        String username = user.get("username").getAsString();
        if (!devices.get(username).contains(body.get("userDeviceId").getAsString())) return error(401, "U6408");
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), new String[]{username, Long.toString(System.currentTimeMillis() + TOKEN_SECONDS * 1000)});
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token.toString());
        answer.addProperty("expires_in", TOKEN_SECONDS);
        answer.addProperty("username", username);
        return ok(200, answer);
    }

    /** The main-password value finds the user; the device joins its devices. */
    private Reply addDevice(JsonObject body) {
        JsonObject user = userBy("nickPassMainPass", body.get("nickPassMainPass").getAsString());
        if (user == null) return error(403, "U6409");
        devices.get(user.get("username").getAsString()).add(body.get("userDeviceId").getAsString());
        return ok(200, new JsonObject());
    }

    private Reply deleteUser(JsonObject user, JsonObject body) {
        if (!same(user, body, "nickPassMainPass")) return error(403, "U6409");
        String username = user.get("username").getAsString();
        users.remove(username);
        devices.remove(username);
        tokens.values().removeIf(entry -> entry[0].equals(username));
        files.values().removeIf(file -> file.get("username").getAsString().equals(username));
        return ok(200, new JsonObject());
    }

    private Reply getReAccess(String deviceId) {
        JsonObject user = userOfDevice(deviceId);
        if (user == null) return error(404, "U6406");
        JsonObject answer = new JsonObject();
        JsonObject key = user.getAsJsonObject("rsaKeyMetaData").deepCopy();
        key.remove("publicKey");
        answer.add("rsaKeyMetaData", key);
        answer.add("nickPassMainPass", user.get("nickPassMainPass"));
        answer.add("encryptAccessString", user.get("encryptAccessString"));
        return ok(200, answer);
    }

    /** A new password for the device's user, proven by the access string from the key. */
    private Reply setReAccess(JsonObject body) {
        JsonObject user = userOfDevice(body.get("userDeviceId").getAsString());
        if (user == null) return error(404, "U6406");
        if (!same(user, body, "hashAccessString") || !same(user, body, "hashNickName")) return error(403, "U6410");
        user.add("hashPass", body.get("hashPass"));
        user.add("nickPassMainPass", body.get("nickPassMainPass"));
        replaceKey(user, body.getAsJsonObject("rsaKeyMetaData"));
        return ok(200, new JsonObject());
    }

    private static void replaceKey(JsonObject user, JsonObject key) {
        JsonObject stored = user.getAsJsonObject("rsaKeyMetaData");
        stored.add("privateKey", key.get("privateKey"));
        stored.add("privateKeyChecksum", key.get("privateKeyChecksum"));
    }

    private JsonObject ownFile(String username, String id) {
        JsonObject file = files.get(id);
        return file != null && file.get("username").getAsString().equals(username) ? file : null;
    }

    private boolean isFolderOf(String username, String id) {
        if (id.equals("main")) return true;
        JsonObject folder = ownFile(username, id);
        return folder != null && folder.get("type").getAsInt() == 0;
    }

    private boolean nameTaken(String username, String parent, String name, String exceptId) {
        for (Map.Entry<String, JsonObject> entry : files.entrySet()) {
            JsonObject file = entry.getValue();
            if (!entry.getKey().equals(exceptId) && file.get("username").getAsString().equals(username)
                    && file.get("parent").getAsString().equals(parent) && file.get("name").getAsString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private Reply addFile(String username, JsonObject fileObject) {
        String parent = fileObject.get("parent").getAsString();
        if (!isFolderOf(username, parent)) return error(404, "F4402");
        if (nameTaken(username, parent, fileObject.get("name").getAsString(), null)) return error(409, "F4403");
        JsonObject file = fileObject.deepCopy();
        String id = "F" + (nextFileId++);
        file.addProperty("id", id);
        file.addProperty("username", username);
        if (!file.has("permissions")) file.add("permissions", new JsonArray());
        files.put(id, file);
        JsonObject answer = new JsonObject();
        answer.addProperty("fileId", id);
        return ok(201, answer);
    }

    private static JsonObject view(JsonObject file) {
        JsonObject copy = file.deepCopy();
        if (copy.get("type").getAsInt() == 0) copy.add("permissions", new JsonArray());
        return copy;
    }

    private Reply list(String username, String folderId) {
        if (!isFolderOf(username, folderId)) return error(404, "F4402");
        JsonArray list = new JsonArray();
        for (JsonObject file : files.values()) {
            if (file.get("username").getAsString().equals(username) && file.get("parent").getAsString().equals(folderId)) {
                list.add(view(file));
            }
        }
        return filesAnswer(list);
    }

    private static Reply filesAnswer(JsonArray list) {
        JsonObject answer = new JsonObject();
        answer.add("files", list);
        return ok(200, answer);
    }

    private Reply move(String username, JsonObject file, String parent) {
        if (!isFolderOf(username, parent)) return error(404, "F4402");
        for (String p = parent; !p.equals("main"); p = files.get(p).get("parent").getAsString()) {
            if (p.equals(file.get("id").getAsString())) return error(409, "F4407");
        }
        if (nameTaken(username, parent, file.get("name").getAsString(), file.get("id").getAsString())) return error(409, "F4403");
        file.addProperty("parent", parent);
        return ok(200, new JsonObject());
    }

    private Reply rename(JsonObject file, String newName) {
        if (newName.trim().isEmpty() || newName.contains("/")) return error(400, "F4404");
        if (nameTaken(file.get("username").getAsString(), file.get("parent").getAsString(), newName, file.get("id").getAsString())) {
            return error(409, "F4403");
        }
        file.addProperty("name", newName);
        return ok(200, new JsonObject());
    }

    private Reply share(String username, JsonObject file, JsonArray permissions) {
        if (file.get("type").getAsInt() == 0) return error(400, "F4408");
        for (JsonElement element : permissions) {
            String receiver = element.getAsJsonObject().get("username").getAsString();
            if (receiver.equals(username)) return error(400, "S4403");
            if (!users.containsKey(receiver)) return error(404, "S4402");
        }
        file.add("permissions", permissions);
        return ok(200, new JsonObject());
    }

    private Reply sharedWith(String username) {
        JsonArray list = new JsonArray();
        for (JsonObject file : files.values()) {
            for (JsonElement element : file.getAsJsonArray("permissions")) {
                JsonObject permission = element.getAsJsonObject();
                if (permission.get("username").getAsString().equals(username) && permission.get("hasRightToRead").getAsBoolean()) {
                    JsonObject entry = file.deepCopy();
                    entry.addProperty("parent", "shared");
                    entry.remove("encryptedEncodingString");
                    entry.add("encryptRSAEncodingString", permission.get("encryptRSAEncodingString"));
                    entry.add("permissions", new JsonArray());
                    list.add(entry);
                }
            }
        }
        return filesAnswer(list);
    }

    private Reply sharedBy(String username) {
        JsonArray list = new JsonArray();
        for (JsonObject file : files.values()) {
            if (file.get("username").getAsString().equals(username) && file.getAsJsonArray("permissions").size() > 0) {
                list.add(view(file));
            }
        }
        return filesAnswer(list);
    }
}
