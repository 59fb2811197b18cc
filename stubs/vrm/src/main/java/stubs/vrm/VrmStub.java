/*
 * Plain stand-in for the VRM portal, written for this project's tests and manual runs: a small
 * HTTP server on loopback that answers the calls the app makes (VrmApi, the sign-in page, the
 * remote console page), reached through the gxdisplay.hosts setting (see hosts()).
 *
 * API, under /v2, the x-authorization header as "Bearer <jwt>" or "Token <access token>", every
 * success a JSON object with success:true, every error {"success":false,"errors":...}:
 *   GET    /users/me                                   -> {user:{id,name,email}}
 *   POST   /users/{idUser}/accesstokens/create         {name,expiry} -> {token,idAccessToken}
 *   DELETE /users/{idUser}/accesstokens/{idAccessToken} -> revokes it
 *   GET or POST /auth/jwt-from-access-token (Token)    -> {token: JWT, exp in seconds, 30 min}
 *   GET    /users/{idUser}/installations               -> {records:[{idSite,name,identifier}]}
 *   POST   /users/{idUser}/get-site-id                 {installation_identifier} -> {records:{site_id}}
 *   GET    /installations/{idSite}/system-overview     -> {records:{devices:[...]}}
 * Pages:
 *   GET /victron-connect-login: signs in the data file's first user (no form) and redirects (302)
 *       to victron-connect://vrm-login?idUser=..&email=..&token=<JWT, 1 h>
 *   GET /installation/{idSite}/remote-console: a plain HTML page with a <title>
 *
 * Users and installations come from stubs/vrm/vrm-data.json. Tokens are random, kept in memory,
 * checked on every call and revoked by DELETE. What it does not do: passwords, refresh, rate
 * limits, any other VRM call, TLS.
 */
package stubs.vrm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VrmStub implements AutoCloseable {
    public static final Path DEFAULT_DATA = Paths.get("stubs", "vrm", "vrm-data.json");

    private static final Pattern USER_PATH = Pattern.compile("^/users/([^/]+)/(.+)$");
    private static final Pattern TOKEN_PATH = Pattern.compile("^accesstokens/([^/]+)$");
    private static final Pattern SITE_PATH = Pattern.compile("^/installations/([^/]+)/system-overview$");
    private static final Pattern CONSOLE_PATH = Pattern.compile("^/installation/([^/]+)/remote-console$");
    private static final long LOGIN_JWT_SECONDS = 3600;
    private static final long SESSION_JWT_SECONDS = 1800;

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONArray users;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong nextIdAccessToken = new AtomicLong(510001);
    // JWT -> idUser
    private final Map<String, String> jwts = new ConcurrentHashMap<>();
    // access token -> {idUser, idAccessToken}
    private final Map<String, String[]> accessTokens = new ConcurrentHashMap<>();

    private VrmStub(int port, Path data) throws IOException {
        users = readUsers(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vrm-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0: any free port) with the default data file. */
    public static VrmStub start(int port) throws IOException {
        return new VrmStub(port, DEFAULT_DATA);
    }

    public static VrmStub start(int port, Path data) throws IOException {
        return new VrmStub(port, data);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The gxdisplay.hosts value that points the app's VRM hosts here. */
    public String hosts() {
        String base = "http://127.0.0.1:" + port();
        return "vrmapi.galtebex.com=" + base + ",vrm.galtebex.com=" + base;
    }

    /** An access token for the user with this e-mail address, as one made in the portal by hand. */
    public String issueAccessToken(String email) {
        JSONObject user = userByEmail(email);
        if (user == null) {
            throw new IllegalArgumentException("no user " + email);
        }
        return newAccessToken(user.optString("idUser"));
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Manual runs: VrmStub [port [data file]]; prints the hosts setting and a token per user. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Path data = args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA;
        VrmStub stub = start(port, data);
        System.out.println("VRM stand-in on http://127.0.0.1:" + stub.port());
        System.out.println("-Dgxdisplay.hosts=" + stub.hosts());
        for (int i = 0; i < stub.users.length(); i++) {
            String email = stub.users.optJSONObject(i).optString("email");
            System.out.println("access token for " + email + ": " + stub.issueAccessToken(email));
        }
        Thread.currentThread().join();
    }

    // ---- requests ------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/v2/")) {
                api(exchange, method, path.substring(3));
            } else if (path.equals("/victron-connect-login")) {
                signIn(exchange);
            } else {
                Matcher console = CONSOLE_PATH.matcher(path);
                JSONObject site = console.matches() ? siteById(console.group(1)) : null;
                if (site == null) {
                    html(exchange, 404, "Not found", "No such page.");
                } else {
                    html(exchange, 200, "VRM remote console: " + site.optString("name"),
                            "Remote console of site " + site.optString("idSite") + ".");
                }
            }
        } catch (JSONException | RuntimeException e) {
            error(exchange, 500, "Internal error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void signIn(HttpExchange exchange) throws IOException, JSONException {
        JSONObject user = users.optJSONObject(0);
        String idUser = user.optString("idUser");
        String location = "victron-connect://vrm-login?idUser=" + idUser
                + "&email=" + URLEncoder.encode(user.optString("email"), StandardCharsets.UTF_8)
                + "&token=" + newJwt(idUser, LOGIN_JWT_SECONDS);
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private void api(HttpExchange exchange, String method, String path) throws IOException, JSONException {
        String auth = exchange.getRequestHeaders().getFirst("x-authorization");
        String idUser = null;
        String[] accessToken = null;
        if (auth != null && auth.startsWith("Bearer ")) {
            idUser = jwts.get(auth.substring(7));
        } else if (auth != null && auth.startsWith("Token ")) {
            accessToken = accessTokens.get(auth.substring(6));
            idUser = accessToken == null ? null : accessToken[0];
        }
        if (idUser == null) {
            error(exchange, 401, "Authentication failed: invalid or expired token");
            return;
        }
        JSONObject body = null;
        if (method.equals("POST")) {
            body = readBody(exchange);
            if (body == null) {
                error(exchange, 400, "The request body is not JSON");
                return;
            }
        }
        JSONObject user = userById(idUser);

        if (path.equals("/users/me")) {
            if (allowed(exchange, method, "GET")) {
                ok(exchange, new JSONObject().put("user", new JSONObject()
                        .put("id", user.opt("idUser"))
                        .put("name", user.optString("name"))
                        .put("email", user.optString("email"))));
            }
        } else if (path.equals("/auth/jwt-from-access-token")) {
            if (accessToken == null) {
                error(exchange, 401, "An access token is required");
            } else if (method.equals("GET") || method.equals("POST")) {
                ok(exchange, new JSONObject().put("token", newJwt(idUser, SESSION_JWT_SECONDS)));
            } else {
                error(exchange, 405, "Method not allowed");
            }
        } else if (USER_PATH.matcher(path).matches()) {
            Matcher m = USER_PATH.matcher(path);
            m.matches();
            if (!m.group(1).equals(idUser)) {
                error(exchange, 403, "You do not have access to this user");
            } else {
                userCall(exchange, method, m.group(2), user, body);
            }
        } else if (SITE_PATH.matcher(path).matches()) {
            Matcher m = SITE_PATH.matcher(path);
            m.matches();
            JSONObject site = siteOf(user, m.group(1));
            if (site == null) {
                error(exchange, 403, "You do not have access to this installation");
            } else if (allowed(exchange, method, "GET")) {
                JSONArray devices = site.optJSONArray("devices");
                ok(exchange, new JSONObject().put("records", new JSONObject()
                        .put("devices", devices == null ? new JSONArray() : devices)));
            }
        } else {
            error(exchange, 404, "Not found");
        }
    }

    private void userCall(HttpExchange exchange, String method, String rest, JSONObject user, JSONObject body)
            throws IOException, JSONException {
        String idUser = user.optString("idUser");
        JSONArray sites = user.optJSONArray("installations");
        Matcher token = TOKEN_PATH.matcher(rest);
        if (rest.equals("installations")) {
            if (allowed(exchange, method, "GET")) {
                JSONArray records = new JSONArray();
                for (int i = 0; sites != null && i < sites.length(); i++) {
                    JSONObject site = sites.optJSONObject(i);
                    records.put(new JSONObject().put("idSite", site.opt("idSite"))
                            .put("idUser", user.opt("idUser"))
                            .put("name", site.optString("name"))
                            .put("identifier", site.optString("identifier")));
                }
                ok(exchange, new JSONObject().put("records", records));
            }
        } else if (rest.equals("accesstokens/create")) {
            if (allowed(exchange, method, "POST")) {
                if (body.optString("name").isEmpty()) {
                    error(exchange, 400, new JSONObject().put("name", "A name is required"));
                    return;
                }
                String created = newAccessToken(idUser);
                ok(exchange, new JSONObject().put("token", created)
                        .put("idAccessToken", accessTokens.get(created)[1]));
            }
        } else if (token.matches() && !token.group(1).equals("create")) {
            if (allowed(exchange, method, "DELETE")) {
                boolean removed = accessTokens.values().removeIf(
                        t -> t[0].equals(idUser) && t[1].equals(token.group(1)));
                if (removed) {
                    ok(exchange, new JSONObject().put("data", new JSONObject().put("removed", 1)));
                } else {
                    error(exchange, 404, "No such access token");
                }
            }
        } else if (rest.equals("get-site-id")) {
            if (allowed(exchange, method, "POST")) {
                String identifier = body.optString("installation_identifier");
                for (int i = 0; sites != null && i < sites.length(); i++) {
                    if (sites.optJSONObject(i).optString("identifier").equalsIgnoreCase(identifier)) {
                        ok(exchange, new JSONObject().put("records",
                                new JSONObject().put("site_id", sites.optJSONObject(i).opt("idSite"))));
                        return;
                    }
                }
                error(exchange, 404, "No installation with identifier " + identifier);
            }
        } else {
            error(exchange, 404, "Not found");
        }
    }

    // ---- tokens and data -----------------------------------------------------------------

    private String newAccessToken(String idUser) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        accessTokens.put(token.toString(),
                new String[] {idUser, String.valueOf(nextIdAccessToken.getAndIncrement())});
        return token.toString();
    }

    private String newJwt(String idUser, long lifetimeSeconds) throws JSONException {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        byte[] jti = new byte[16];
        byte[] signature = new byte[32];
        random.nextBytes(jti);
        random.nextBytes(signature);
        JSONObject payload = new JSONObject().put("uid", idUser).put("iat", now)
                .put("exp", now + lifetimeSeconds).put("jti", b64.encodeToString(jti));
        // The third part is 32 random bytes, not the HMAC-SHA256 of the header and payload that
        // the HS256 header announces, so a client that checks JWT signatures will find every token
        // from here invalid. The stub itself knows its JWTs only by exact lookup in jwts.
        String jwt = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(signature);
        // Entries in jwts are never removed, and the exp claim is only written, never read back. A
        // JWT checked against its expiry would be refused after exp, but a token from here keeps
        // authenticating until the stub is closed.
        jwts.put(jwt, idUser);
        return jwt;
    }

    private static JSONArray readUsers(Path data) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8))
                    .getJSONArray("users");
        } catch (JSONException e) {
            throw new IOException("bad VRM stand-in data in " + data + ": " + e.getMessage(), e);
        }
    }

    private JSONObject userById(String idUser) {
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optString("idUser").equals(idUser)) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject userByEmail(String email) {
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optString("email").equalsIgnoreCase(email)) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject siteOf(JSONObject user, String idSite) {
        JSONArray sites = user.optJSONArray("installations");
        for (int i = 0; sites != null && i < sites.length(); i++) {
            if (sites.optJSONObject(i).optString("idSite").equals(idSite)) {
                return sites.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject siteById(String idSite) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject site = siteOf(users.optJSONObject(i), idSite);
            if (site != null) {
                return site;
            }
        }
        return null;
    }

    // ---- replies -------------------------------------------------------------------------

    private static JSONObject readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(text.isBlank() ? "{}" : text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean allowed(HttpExchange exchange, String method, String wanted) throws IOException {
        if (method.equals(wanted)) {
            return true;
        }
        error(exchange, 405, "Method not allowed");
        return false;
    }

    private static void ok(HttpExchange exchange, JSONObject json) throws IOException, JSONException {
        send(exchange, 200, "application/json", json.put("success", true).toString());
    }

    private static void error(HttpExchange exchange, int status, Object errors) throws IOException {
        String text = errors instanceof JSONObject ? errors.toString() : JSONObject.quote(String.valueOf(errors));
        send(exchange, status, "application/json", "{\"success\":false,\"errors\":" + text + "}");
    }

    private static void html(HttpExchange exchange, int status, String title, String text) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
