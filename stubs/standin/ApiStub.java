/*
 * An in-memory HTTP server on a free loopback port serves every path under /api/. A captcha.php
 * request gets a PNG of a random four-digit number, stored under the X-APPLICATION-SESSION header.
 * Any other request is read as a JSON body and handled by its "method" field; any exception in
 * handling becomes a 400 with the exception's class name as errorMessage. Users, sessions, push
 * tokens, captchas, mailed codes and purchases live in concurrent maps for the server's lifetime.
 * start() must be used to create it, since it also points the app's hosts at the port, and stop()
 * shuts it down.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the service's API (https://app-backend.example/api/ and https://app.example/api/),
 * which can't be had here: a small in-memory server written from the app's callers. It keeps
 * users, sessions (each tied to the push token it was opened for), captchas, e-mail verification
 * codes (mailed to its own log) and paid purchases. HttpsToLocal points both hosts at it.
 */
public final class ApiStub {

    private static final long SESSION_LIFETIME_MS = 30L * 24L * 60L * 60L * 1000L;
    private static final String[] REGISTRATION_FIELDS =
            {"login", "email", "password", "confirm", "country", "region", "city", "pol", "captcha", "birthday"};
    // 3x5 pixel digits, one row after another, for the captcha picture
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final JSONObject locations;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();       // login -> password
    private final Map<String, String> sessionUsers = new ConcurrentHashMap<>();    // session -> login
    private final Map<String, String> tokenSessions = new ConcurrentHashMap<>();   // push token -> session
    private final Map<String, String> captchas = new ConcurrentHashMap<>();        // push token -> number
    private final Map<String, String> mailbox = new ConcurrentHashMap<>();         // registration token -> code
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Set<String> delivered = ConcurrentHashMap.newKeySet();

    private ApiStub() throws IOException, JSONException {
        try (InputStream in = ApiStub.class.getResourceAsStream("locations.json")) {
            locations = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts a new, empty stand-in on a free port and points the app's hosts at it. */
    public static ApiStub start() throws Exception {
        ApiStub stub = new ApiStub();
        HttpsToLocal.redirectTo("127.0.0.1:" + stub.server.getAddress().getPort());
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** What a purchase's payment would do: only a test's own call marks a purchase paid. */
    public void markPaid(String purchaseToken) {
        paid.add(purchaseToken);
    }

    /** The last code mailed for a registration token, as its log shows it. */
    public String mailedCode(String registrationToken) {
        return mailbox.get(registrationToken);
    }

    /** The number that the last captcha picture for this push token shows. */
    public String captchaShown(String pushToken) {
        return captchas.get(pushToken == null ? "" : pushToken);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/captcha.php")) {
                String token = exchange.getRequestHeaders().getFirst("X-APPLICATION-SESSION");
                String number = String.valueOf(1000 + random.nextInt(9000));
                captchas.put(token == null ? "" : token, number);
                send(exchange, 200, "image/png", png(number));
                return;
            }
            JSONObject request = (JSONObject) new JSONTokener(
                    new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).nextValue();
            JSONObject reply = new JSONObject();
            int status = answer(request, reply);
            send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception exception) {
            send(exchange, 400, "application/json; charset=utf-8",
                    ("{\"errorMessage\":\"" + exception.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private int answer(JSONObject request, JSONObject reply) throws JSONException {
        String token = text(request, "token");
        switch (text(request, "method")) {
            case "auth":
                return auth(token, text(request, "login"), text(request, "password"), reply);
            case "registration":
                return registration(token, request.getJSONObject("data"), reply);
            case "country":
                return country(text(request, "country"), text(request, "region"), reply);
            case "":
                return user(token, reply);
            case "push_token_sync":
                return pushTokenSync(request, reply);
            case "logout":
                return logout(text(request, "session_token"), reply);
            case "google_play_purchase":
                return purchase(request, reply);
            case "email_verification_confirm":
                return verify(text(request, "registration_token"), text(request, "code"), reply);
            case "email_verification_resend":
                return resend(text(request, "registration_token"), reply);
            default:
                reply.put("errorMessage", "Неизвестный метод");
                return 400;
        }
    }

    private int auth(String token, String login, String password, JSONObject reply) throws JSONException {
        if (login.isEmpty() || !password.equals(passwords.get(login))) {
            reply.put("id", "").put("session", "").put("authorize", "no")
                    .put("errorMessage", "Неверный логин или пароль");
            return 200;
        }
        reply.put("id", login).put("session", openSession(token, login)).put("authorize", "yes").put("errorMessage", "");
        return 200;
    }

    private int registration(String token, JSONObject data, JSONObject reply) throws JSONException {
        reply.put("id", "").put("session", "").put("registered", "no").put("authorize", "no");
        String error = "";
        for (String field : REGISTRATION_FIELDS) {
            if (text(data, field).isEmpty()) {
                error = "Заполните все поля";
            }
        }
        String login = text(data, "login");
        if (error.isEmpty() && !text(data, "birthday").matches("\\d{1,2}-(0[1-9]|1[0-2])-\\d{4}")) {
            error = "Дата рождения указана неверно";
        } else if (error.isEmpty() && !text(data, "password").equals(text(data, "confirm"))) {
            error = "Пароли не совпадают";
        } else if (error.isEmpty() && !text(data, "captcha").equals(captchas.remove(token))) {
            error = "Неверный код с картинки";
        } else if (error.isEmpty() && passwords.putIfAbsent(login, text(data, "password")) != null) {
            error = "Этот логин уже занят";
        }
        reply.put("errorMessage", error);
        if (error.isEmpty()) {
            String registrationToken = UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().replace("-", "");
            mail(text(data, "email"), registrationToken);
            reply.put("id", login).put("session", openSession(token, login)).put("registered", "yes")
                    .put("authorize", "yes").put("registration_token", registrationToken);
        }
        return 200;
    }

    private int country(String country, String region, JSONObject reply) throws JSONException {
        JSONArray list = new JSONArray();
        Iterator<String> names;
        if (country.isEmpty()) {
            names = locations.keys();
        } else if (region.isEmpty()) {
            JSONObject regions = locations.optJSONObject(country);
            names = regions == null ? new JSONObject().keys() : regions.keys();
        } else {
            JSONObject regions = locations.optJSONObject(country);
            JSONArray cities = regions == null ? null : regions.optJSONArray(region);
            for (int i = 0; cities != null && i < cities.length(); i++) {
                list.put(new JSONObject().put("name", cities.getString(i)));
            }
            names = new JSONObject().keys();
        }
        while (names.hasNext()) {
            list.put(new JSONObject().put("name", names.next()));
        }
        reply.put("list", list).put("errorMessage", list.length() == 0 ? "Ничего не найдено" : "");
        return 200;
    }

    private int user(String token, JSONObject reply) throws JSONException {
        String session = tokenSessions.get(token);
        String login = session == null ? null : sessionUsers.get(session);
        reply.put("id", login == null ? "" : login).put("session", login == null ? "" : session)
                .put("avatar", "").put("nick", login == null ? "" : login).put("description", "")
                .put("authorize", login == null ? "no" : "yes").put("version", "1.7");
        return 200;
    }

    private int pushTokenSync(JSONObject request, JSONObject reply) throws JSONException {
        String session = text(request, "session_token");
        String fcmToken = text(request, "fcm_token");
        if (!sessionUsers.containsKey(session)) {
            return sessionInvalid(reply.put("pushTokenSync", "no"));
        }
        if (fcmToken.isEmpty() || text(request, "installation_id").isEmpty()) {
            reply.put("pushTokenSync", "no").put("error_code", "BAD_REQUEST");
            return 400;
        }
        tokenSessions.values().remove(session);
        tokenSessions.put(fcmToken, session);
        reply.put("pushTokenSync", "yes").put("session_expires_at", System.currentTimeMillis() + SESSION_LIFETIME_MS);
        return 200;
    }

    private int logout(String session, JSONObject reply) throws JSONException {
        if (sessionUsers.remove(session) == null) {
            return sessionInvalid(reply.put("logout", "no"));
        }
        tokenSessions.values().remove(session);
        reply.put("logout", "yes");
        return 200;
    }

    private int purchase(JSONObject request, JSONObject reply) throws JSONException {
        String session = text(request, "session_token");
        if (!session.isEmpty() && !sessionUsers.containsKey(session)) {
            return sessionInvalid(reply.put("googlePlayPurchase", "no"));
        }
        String purchaseToken = text(request, "purchase_token");
        if (!paid.contains(purchaseToken)) {
            reply.put("googlePlayPurchase", "no").put("error_code", "PURCHASE_NOT_PAID");
            return 402;
        }
        reply.put("googlePlayPurchase", delivered.add(purchaseToken) ? "yes" : "already_processed");
        if (!session.isEmpty()) {
            reply.put("session_expires_at", System.currentTimeMillis() + SESSION_LIFETIME_MS);
        }
        return 200;
    }

    private int verify(String registrationToken, String code, JSONObject reply) throws JSONException {
        String expected = mailbox.get(registrationToken);
        if (expected == null) {
            return sessionInvalid(reply.put("emailVerified", "no").put("message", "Ссылка устарела"));
        }
        if (!expected.equals(code)) {
            reply.put("emailVerified", "no").put("message", "Неверный код");
            return 200;
        }
        mailbox.remove(registrationToken);
        reply.put("emailVerified", "yes").put("message", "E-mail подтверждён");
        return 200;
    }

    private int resend(String registrationToken, JSONObject reply) throws JSONException {
        if (!mailbox.containsKey(registrationToken)) {
            return sessionInvalid(reply.put("resent", "no").put("message", "Ссылка устарела"));
        }
        mail("", registrationToken);
        reply.put("resent", "yes").put("message", "Новый код отправлен");
        return 200;
    }

    private int sessionInvalid(JSONObject reply) throws JSONException {
        reply.put("error_code", "SESSION_INVALID");
        return 401;
    }

    private String openSession(String token, String login) {
        String session = UUID.randomUUID().toString();
        sessionUsers.put(session, login);
        tokenSessions.put(token, session);
        return session;
    }

    private void mail(String email, String registrationToken) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        mailbox.put(registrationToken, code);
        System.out.println("[api-stub] mail " + email + ": code " + code + " for " + registrationToken);
    }

    /** A field as text; missing and JSON null read as "". */
    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key, "");
    }

    private static byte[] png(String number) throws IOException {
        int scale = 4;
        int width = (number.length() * 4 + 1) * scale;
        int height = 7 * scale;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int column = x / scale - 1;
                int row = y / scale - 1;
                boolean ink = column >= 0 && column % 4 < 3 && row >= 0 && row < 5
                        && column / 4 < number.length()
                        && DIGITS[number.charAt(column / 4) - '0'].charAt(row * 3 + column % 4) == '1';
                int shade = ink ? 0x20 : 0xF0;
                raw.write(shade);
                raw.write(shade);
                raw.write(shade);
            }
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(packed)) {
            deflater.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
