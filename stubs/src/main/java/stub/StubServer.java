/*
 * STAND-IN, not part of the product: a small working replacement for the router and the RMS
 * server that the rmc client talks to, which can't be had here. One HTTP server on 127.0.0.1
 * answers both roles: the router at http://127.0.0.1:PORT/router and the RMS at
 * http://127.0.0.1:PORT/rms, for any tenant. All state (tenants, users, tickets, keys, issued
 * files, shares) is kept in memory and lost when it stops. The document converter is a renderer,
 * so "convert" only sends the uploaded bytes back.
 *
 * Start: java -cp "target/rmc.jar:target/test-classes:target/stub-lib/*" stub.StubServer PORT
 */
package stub;

import com.cysatro.common.shared.JsonResponse;
import com.cysatro.common.util.AuthUtils;
import com.cysatro.common.util.GsonUtils;
import com.cysatro.common.util.KeyManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalmenia.common.codec.Base64Codec;
import com.jalmenia.common.codec.Hex;
import com.jalmenia.common.io.IoHelper;
import com.jalmenia.common.security.KeyUtils;
import com.jalmenia.common.util.StringUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class StubServer {

    /** The version that check update compares the client's with. */
    public static final String VERSION = "9.2.0";
    private static final long TTL = 24L * 3600 * 1000;
    private static final int MAINTENANCE_LEVEL = 0;

    private final HttpServer server;
    private final String rms;
    private final KeyPair rootRsa;
    private final byte[] rootRsaCert;
    private final Map<String, Tenant> tenants = new ConcurrentHashMap<String, Tenant>();
    private final Map<String, User> usersByEmail = new ConcurrentHashMap<String, User>();
    private final Map<Integer, User> usersById = new ConcurrentHashMap<Integer, User>();
    private final Map<String, Issued> issued = new ConcurrentHashMap<String, Issued>();
    private final AtomicInteger nextUserId = new AtomicInteger(1);

    private StubServer(int port) throws IOException, GeneralSecurityException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", this::handle);
        rms = "http://127.0.0.1:" + server.getAddress().getPort() + "/rms";
        rootRsa = KeyManager.generateRSAKeyPair();
        rootRsaCert = certificate("CN=Stand-in Root", rootRsa.getPublic());
    }

    /** Starts a stand-in on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) throws IOException, GeneralSecurityException {
        StubServer stub = new StubServer(port);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(Integer.parseInt(args[0]));
        System.out.println("Router: " + stub.getRouterUrl());
    }

    public String getRouterUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/router";
    }

    public void stop() {
        server.stop(0);
    }

    private static final class Tenant {
        final String name;
        final KeyPair rootDh;
        final byte[] rootDhCert;
        final SecretKey hsk;

        Tenant(String name, KeyPair rootDh, byte[] rootDhCert) {
            this.name = name;
            this.rootDh = rootDh;
            this.rootDhCert = rootDhCert;
            this.hsk = new SecretKeySpec(KeyManager.randomBytes(KeyManager.KEY_BYTES), "AES");
        }
    }

    private static final class User {
        int userId;
        String email;
        String password;
        String name;
        String ticket;
        long ttl;
        String membership;
    }

    /** A file's duid as issued: whose it is, how its token is made, and who it is shared with. */
    private static final class Issued {
        String membership;
        BigInteger agreement;
        int ml;
        final Set<String> recipients = ConcurrentHashMap.newKeySet();
    }

    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = IoHelper.readFully(exchange.getRequestBody());
            if (path.startsWith("/rms/rs/convert/file/") && "POST".equals(method)) {
                String[] parts = path.substring("/rms/rs/convert/file/".length()).split("/");
                try {
                    checkTicket(parts[0], parts.length > 1 ? parts[1] : "");
                } catch (Failure e) {
                    send(exchange, 401, "application/json", StringUtils.toBytesQuietly(error(e).toJson()));
                    return;
                }
                send(exchange, 200, "application/octet-stream", body == null ? new byte[0] : body);
                return;
            }
            JsonResponse resp;
            try {
                resp = route(method, path, query(exchange.getRequestURI().getRawQuery()),
                        StringUtils.toStringQuietly(body));
            } catch (Failure e) {
                resp = error(e);
            } catch (RuntimeException e) {
                resp = new JsonResponse(400, "Bad request: " + e);
            }
            send(exchange, 200, "application/json", StringUtils.toBytesQuietly(resp.toJson()));
        } catch (GeneralSecurityException e) {
            send(exchange, 500, "text/plain", StringUtils.toBytesQuietly(e.toString()));
        } finally {
            exchange.close();
        }
    }

    private static JsonResponse error(Failure e) {
        return new JsonResponse(e.status, e.getMessage());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream os = exchange.getResponseBody();
        os.write(data);
        os.close();
    }

    private JsonResponse route(String method, String path, Map<String, String> query, String body)
            throws Failure, GeneralSecurityException {
        if (path.startsWith("/router/rs/q/tenant/") && "GET".equals(method)) {
            tenant(path.substring("/router/rs/q/tenant/".length()));
            return ok("server", rms);
        }
        if (path.equals("/rms/rs/tenant") && "GET".equals(method)) {
            Tenant tenant = tenant(query.get("tenant"));
            JsonResponse resp = ok("name", tenant.name);
            resp.putResult("server", rms);
            return resp;
        }
        if (path.equals("/rms/rs/usr/register") && "POST".equals(method)) {
            return register(tenant(query.get("tenant")), query(body));
        }
        if (path.equals("/rms/rs/usr") && "POST".equals(method)) {
            Map<String, String> form = query(body);
            User user = usersByEmail.get(lower(form.get("email")));
            if (user == null || !user.password.equalsIgnoreCase(String.valueOf(form.get("password")))) {
                throw new Failure(401, "Invalid e-mail or password.");
            }
            return withUser(user);
        }
        if (path.startsWith("/rms/rs/usr/profile/") && "GET".equals(method)) {
            String[] parts = path.substring("/rms/rs/usr/profile/".length()).split("/");
            return withUser(checkTicket(parts[0], parts.length > 1 ? parts[1] : ""));
        }
        JsonObject params = parameters(body);
        if (path.equals("/rms/rs/upgrade") && "POST".equals(method)) {
            JsonResponse resp = ok("newVersion", compareVersions(VERSION, string(params, "currentVersion")) > 0);
            resp.putResult("version", VERSION);
            return resp;
        }
        User user = checkTicket(string(params, "userId"), string(params, "ticket"));
        if (path.equals("/rms/rs/heartbeat") && "POST".equals(method)) {
            JsonResponse resp = ok(null, null);
            JsonElement objects = params.get("objects");
            if (objects != null && objects.isJsonArray()) {
                for (JsonElement item : (JsonArray) objects) {
                    Map<String, String> answer = new LinkedHashMap<String, String>();
                    answer.put("serialNumber", "1");
                    answer.put("content", "{}");
                    resp.putResult(item.getAsJsonObject().get("name").getAsString(), answer);
                }
            }
            return resp;
        }
        if (path.equals("/rms/rs/membership") && "PUT".equals(method)) {
            String membership = ownMembership(user, string(params, "membership"));
            PublicKey memberKey = KeyUtils
                    .readPublicKey(Base64Codec.decode(string(params, "publicKey")), "DH");
            Tenant tenant = tenant(StringUtils.substringAfter(membership, "@"));
            return ok("certficates", pem(certificate("CN=" + membership, memberKey)) + pem(tenant.rootDhCert));
        }
        if (path.equals("/rms/rs/token") && "PUT".equals(method)) {
            String membership = ownMembership(user, string(params, "membership"));
            Tenant tenant = tenant(StringUtils.substringAfter(membership, "@"));
            BigInteger agreement = new BigInteger(string(params, "agreement"), 16);
            int count = Math.max(1, Math.min(100, params.get("count").getAsInt()));
            Map<String, String> tokens = new LinkedHashMap<String, String>();
            for (int i = 0; i < count; i++) {
                Issued file = new Issued();
                file.membership = membership;
                file.agreement = agreement;
                file.ml = MAINTENANCE_LEVEL;
                String duid = Hex.toHexString(KeyManager.randomBytes(16));
                issued.put(duid, file);
                tokens.put(duid, Hex.toHexString(token(tenant, file, duid)));
            }
            JsonResponse resp = ok("ml", MAINTENANCE_LEVEL);
            resp.putResult("tokens", tokens);
            return resp;
        }
        if (path.equals("/rms/rs/token") && "POST".equals(method)) {
            String duid = string(params, "duid").toUpperCase();
            Issued file = issued.get(duid);
            if (file == null || !file.membership.equals(string(params, "owner"))
                    || !file.agreement.equals(new BigInteger(string(params, "agreement"), 16))
                    || file.ml != Integer.parseInt(string(params, "ml"))) {
                throw new Failure(404, "Unknown file.");
            }
            checkAccess(user, file);
            Tenant tenant = tenant(StringUtils.substringAfter(file.membership, "@"));
            return ok("token", Hex.toHexString(token(tenant, file, duid)));
        }
        if (path.equals("/rms/rs/share") && "POST".equals(method)) {
            String document = string(params, "sharedDocument");
            JsonObject shared = JsonParser.parseString(document).getAsJsonObject();
            String duid = string(shared, "duid").toUpperCase();
            Issued file = issued.get(duid);
            if (file == null) {
                throw new Failure(404, "Unknown file.");
            }
            checkAccess(user, file);
            Tenant tenant = tenant(StringUtils.substringAfter(file.membership, "@"));
            byte[] expected = AuthUtils.hmac(StringUtils.toBytesQuietly(document), token(tenant, file, duid));
            if (!MessageDigest.isEqual(expected, Hex.toByteArray(string(params, "checksum")))) {
                throw new Failure(400, "Checksum mismatch.");
            }
            List<String> added = new ArrayList<String>();
            JsonElement recipients = shared.get("recipients");
            if (recipients != null && recipients.isJsonArray()) {
                for (JsonElement recipient : (JsonArray) recipients) {
                    String email = lower(string(recipient.getAsJsonObject(), "email"));
                    file.recipients.add(email);
                    added.add(email);
                }
            }
            return ok("recipients", added);
        }
        throw new Failure(404, "Not found: " + method + " " + path);
    }

    private JsonResponse register(Tenant tenant, Map<String, String> form) throws Failure {
        String email = lower(form.get("email"));
        if (StringUtils.isEmpty(email) || StringUtils.isEmpty(form.get("password"))) {
            throw new Failure(400, "E-mail and password are required.");
        }
        User user = new User();
        user.email = email;
        user.password = form.get("password");
        user.name = StringUtils.isEmpty(form.get("displayName")) ? email : form.get("displayName");
        synchronized (usersByEmail) {
            if (usersByEmail.containsKey(email)) {
                throw new Failure(304, "User already exist.");
            }
            user.userId = nextUserId.getAndIncrement();
            user.membership = "user" + user.userId + "@" + tenant.name;
            usersByEmail.put(email, user);
            usersById.put(user.userId, user);
        }
        return withUser(user);
    }

    /** A new ticket for the user, and the user in "extra". */
    private JsonResponse withUser(User user) {
        synchronized (user) {
            if (user.ticket == null || user.ttl < System.currentTimeMillis()) {
                user.ticket = Hex.toHexString(KeyManager.randomBytes(16));
                user.ttl = System.currentTimeMillis() + TTL;
            }
        }
        Map<String, Object> extra = new LinkedHashMap<String, Object>();
        extra.put("userId", user.userId);
        extra.put("ticket", user.ticket);
        extra.put("ttl", user.ttl);
        extra.put("name", user.name);
        extra.put("memberships", List.of(Map.of("id", user.membership)));
        JsonResponse resp = ok(null, null);
        resp.setExtra(extra);
        return resp;
    }

    private User checkTicket(String userId, String ticket) throws Failure {
        User user = null;
        try {
            user = usersById.get(Integer.valueOf(userId));
        } catch (NumberFormatException e) {
            user = null;
        }
        if (user == null || user.ticket == null || !user.ticket.equals(ticket)
                || user.ttl < System.currentTimeMillis()) {
            throw new Failure(401, "Invalid user or ticket.");
        }
        return user;
    }

    private static String ownMembership(User user, String membership) throws Failure {
        if (!user.membership.equals(membership)) {
            throw new Failure(403, "Not a membership of this user.");
        }
        return membership;
    }

    private static void checkAccess(User user, Issued file) throws Failure {
        if (!user.membership.equals(file.membership) && !file.recipients.contains(user.email)) {
            throw new Failure(403, "Access denied.");
        }
    }

    private byte[] token(Tenant tenant, Issued file, String duid) throws GeneralSecurityException {
        SecretKey uek = KeyManager.createAgreement(tenant.rootDh.getPrivate(), tenant.rootDh.getPublic(),
                KeyManager.createDHPublicKey(file.agreement));
        return KeyManager.createToken(uek, tenant.hsk, Hex.toByteArray(duid), file.ml);
    }

    private Tenant tenant(String name) throws Failure, GeneralSecurityException {
        if (StringUtils.isEmpty(name)) {
            throw new Failure(400, "Tenant is required.");
        }
        synchronized (tenants) {
            Tenant tenant = tenants.get(name);
            if (tenant == null) {
                KeyPair rootDh = KeyManager.generateDHKeyPair();
                tenant = new Tenant(name, rootDh, certificate("CN=" + name + " Root DH", rootDh.getPublic()));
                tenants.put(name, tenant);
            }
            return tenant;
        }
    }

    /** A certificate for the key, signed by the stand-in's RSA root. */
    private byte[] certificate(String subject, PublicKey key) throws GeneralSecurityException {
        try {
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Stand-in Root"),
                    new BigInteger(64, new SecureRandom()), new Date(now - 3600000L),
                    new Date(now + 3650L * 24 * 3600 * 1000), new X500Name(subject),
                    SubjectPublicKeyInfo.getInstance(key.getEncoded()));
            return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootRsa.getPrivate()))
                    .getEncoded();
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    }

    private static String pem(byte[] der) {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
    }

    private static JsonResponse ok(String name, Object value) {
        JsonResponse resp = new JsonResponse(200, "OK");
        if (name != null) {
            resp.putResult(name, value);
        }
        return resp;
    }

    private static JsonObject parameters(String body) throws Failure {
        try {
            JsonObject parameters = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("parameters");
            if (parameters != null) {
                return parameters;
            }
        } catch (RuntimeException e) {
            // reported below
        }
        throw new Failure(400, "A JSON body with parameters is required.");
    }

    private static String string(JsonObject object, String name) throws Failure {
        JsonElement value = object.get(name);
        if (value == null || value.isJsonNull()) {
            throw new Failure(400, "Missing parameter: " + name);
        }
        return value.getAsString();
    }

    private static Map<String, String> query(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    /** Compares dotted versions number by number: 9.10.0 is newer than 9.9.1. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
