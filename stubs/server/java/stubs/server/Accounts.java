// Part of the stand-in for the publisher's content server: the readers (users file), logins, tokens and registrations.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The readers are those of usuarios.json and those registered while the server runs. A token is
 * the reader's username and the time it was issued, in Base64, so it outlives a restart.
 */
class Accounts {

    private static final List<Map<String, Object>> registered = Collections.synchronizedList(new ArrayList<>());

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> users() throws IOException {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Object user : (List<?>) ContentServer.json("usuarios.json")) users.add((Map<String, Object>) user);
        users.addAll(registered);
        return users;
    }

    /** The reader whose username, e-mail or CPF (digits only) is {@code login}. */
    static Map<String, Object> find(String login) throws IOException {
        if (login == null || login.isEmpty()) return null;
        String digits = login.replaceAll("\\D", "");
        for (Map<String, Object> user : users())
            if (login.equalsIgnoreCase((String) user.get("username")) || login.equalsIgnoreCase((String) user.get("email"))
                    || !digits.isEmpty() && digits.equals(user.get("cpf"))) return user;
        return null;
    }

    static Map<String, Object> check(String login, String password) throws IOException {
        Map<String, Object> user = find(login);
        return user != null && password != null && password.equals(user.get("password")) ? user : null;
    }

    static String token(Map<String, Object> user) {
        return Base64.getEncoder().encodeToString((user.get("username") + ":" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> byToken(String token) throws IOException {
        try {
            String value = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
            return value.contains(":") ? find(value.substring(0, value.indexOf(':'))) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean subscriber(Map<String, Object> user) {
        return !((List<?>) user.get("assinaturas")).isEmpty();
    }

    private static void text(HttpExchange exchange, String text) throws IOException {
        ContentServer.reply(exchange, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The flip login. With {@code token}: the renewed token, empty when it is not valid. Else
     * {@code username} with {@code password}; without a password the CPF, or the e-mail of a
     * social sign-in ({@code engine}). The answer is the LoginUser JSON.
     */
    static void flipLogin(HttpExchange exchange, Map<String, String> q) throws IOException {
        if (q.containsKey("token")) {
            Map<String, Object> user = byToken(q.get("token"));
            text(exchange, user == null ? "" : token(user));
            return;
        }
        String login = q.get("username");
        Map<String, Object> user = q.containsKey("password") ? check(login, q.get("password"))
                : q.containsKey("engine") ? find(login)
                : login != null && login.matches("[\\d.\\-/]{11,18}") ? find(login) : null;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("logged", user != null);
        if (user == null) {
            answer.put("message", "Usuário ou senha inválidos");
        } else {
            answer.put("token", token(user));
            answer.put("username", user.get("username"));
            answer.put("email", user.get("email"));
            answer.put("nome", user.get("nome"));
            answer.put("tipo", user.get("tipo"));
            answer.put("flip", subscriber(user));
        }
        ContentServer.replyJson(exchange, answer);
    }

    /** Token check ({@code token}): true or false. */
    static void tokenCheck(HttpExchange exchange, Map<String, String> q) throws IOException {
        text(exchange, String.valueOf(q.containsKey("token") && byToken(q.get("token")) != null));
    }

    /** JSON login: a body {"username", "password"}; the reader under "usuario", or 401. */
    static void newLogin(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<?, ?> body = (Map<?, ?>) Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, Object> user = check((String) body.get("username"), (String) body.get("password"));
        if (user == null) {
            ContentServer.reply(exchange, 401, "text/plain", "Usuário ou senha inválidos".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> usuario = new LinkedHashMap<>();
        usuario.put("id", user.get("id"));
        usuario.put("nome", user.get("nome"));
        usuario.put("email", user.get("email"));
        usuario.put("token", token(user));
        usuario.put("tipo", user.get("tipo"));
        usuario.put("foto", user.get("foto"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("usuario", usuario);
        answer.put("token", usuario.get("token"));
        ContentServer.replyJson(exchange, answer);
    }

    /** The maven-api reader ("User"), with status "success"; id 0 and status "error" when there is none. */
    private static Map<String, Object> apiUser(Map<String, Object> user) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", user == null ? 0 : user.get("id"));
        if (user != null) {
            answer.put("name", user.get("nome"));
            answer.put("email", user.get("email"));
            answer.put("token", token(user));
            answer.put("type", user.get("tipo"));
            answer.put("avatar", user.get("foto"));
        }
        answer.put("status", user == null ? "error" : "success");
        return answer;
    }

    /** maven-api auth, auth/token, auth/forgotPassword and auth/socialLogin. */
    static void auth(HttpExchange exchange, Map<String, String> q) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/auth/token")) {
            ContentServer.replyJson(exchange, apiUser(byToken(q.getOrDefault("token", ""))));
        } else if (path.endsWith("/auth/forgotPassword")) {
            ContentServer.replyJson(exchange, Collections.singletonMap("status", find(q.get("email")) == null ? "1" : "0"));
        } else if (path.endsWith("/auth/socialLogin")) {
            Map<String, Object> user = find(q.get("email"));
            if (user == null && q.get("email") != null && !q.get("email").isEmpty())
                user = add(q.get("name"), q.get("email"), null, q.get("avatar"));
            ContentServer.replyJson(exchange, apiUser(user));
        } else {
            ContentServer.replyJson(exchange, apiUser(check(q.get("username"), q.get("password"))));
        }
    }

    private static Map<String, Object> add(String name, String email, String password, String photo) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", 100 + registered.size());
        user.put("username", email);
        user.put("email", email);
        user.put("password", password);
        user.put("nome", name);
        user.put("tipo", "LEITOR");
        user.put("cpf", "");
        user.put("foto", photo == null ? "" : photo);
        user.put("assinaturas", new ArrayList<>());
        user.put("edicoes", new ArrayList<>());
        registered.add(user);
        return user;
    }

    /** Registration ({@code name}, {@code email}, {@code password}): 201, or 409 when the e-mail is taken. */
    static void register(HttpExchange exchange, Map<String, String> q) throws IOException {
        boolean taken = find(q.get("email")) != null;
        if (!taken) add(q.get("name"), q.get("email"), q.get("password"), null);
        ContentServer.reply(exchange, taken ? 409 : 201, "text/plain", (taken ? "e-mail já cadastrado" : "OK").getBytes(StandardCharsets.UTF_8));
    }

    /** Password recovery ({@code email}): 200 when the reader exists, else 404. */
    static void forgotPassword(HttpExchange exchange, Map<String, String> q) throws IOException {
        boolean known = find(q.get("email")) != null;
        ContentServer.reply(exchange, known ? 200 : 404, "text/plain", (known ? "OK" : "e-mail desconhecido").getBytes(StandardCharsets.UTF_8));
    }

    /** maven-api avatar upload ({@code token}, {@code avatar}): accepted for a valid token. */
    static void avatar(HttpExchange exchange, Map<String, String> q) throws IOException {
        ContentServer.replyJson(exchange, Collections.singletonMap("status", byToken(q.getOrDefault("token", "")) == null ? "error" : "success"));
    }

    /** Install registration: recorded; the answer is the install key, one for each device. */
    static void install(HttpExchange exchange, Map<String, String> q) throws IOException {
        ContentServer.note(exchange, q);
        text(exchange, key(q));
    }

    private static String key(Map<String, String> q) {
        return "I" + Integer.toHexString((q.get("user") + "/" + q.get("device")).hashCode());
    }

    /** maven-api app (install) and app/{chave} (push token): recorded; the answer is the key. */
    static void app(HttpExchange exchange, Map<String, String> q) throws IOException {
        ContentServer.note(exchange, q);
        String path = exchange.getRequestURI().getPath();
        String chave = path.matches(".*/app/.+") ? path.substring(path.lastIndexOf('/') + 1) : key(q);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("chave", chave);
        answer.put("message", "");
        ContentServer.replyJson(exchange, answer);
    }

    /**
     * The collector's device registration, and the device's location on the same path: recorded;
     * the answer is the device's user with its id (one for each device key).
     */
    @SuppressWarnings("unchecked")
    static void device(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<String, Object> user = (Map<String, Object>) body(exchange, q).get("user");
        user.putIfAbsent("id", "U" + Integer.toHexString(String.valueOf(user.get("deviceKey")).hashCode()));
        user.putIfAbsent("regDate", java.time.LocalDateTime.now().withNano(0).toString());
        ContentServer.replyJson(exchange, Collections.singletonMap("user", user));
    }

    /** The collector's user metadata (a reader's name, readings): recorded. */
    static void metadata(HttpExchange exchange, Map<String, String> q) throws IOException {
        ContentServer.replyJson(exchange, body(exchange, q));
    }

    /** A JSON body, recorded with its values and those of its objects. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<String, Object> body = (Map<String, Object>) Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> call = new LinkedHashMap<>(q);
        body.forEach((k, v) -> {
            if (v instanceof Map) ((Map<String, Object>) v).forEach((key, value) -> call.put(key, String.valueOf(value)));
            else call.put(k, String.valueOf(v));
        });
        ContentServer.note(exchange, call);
        return body;
    }
}
