// Stand-in for the publisher's content server: it answers the app's calls on this machine from its data folder.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The content server on the JDK's HTTP server. Port: system property {@code content.port} (8089);
 * data folder: {@code content.data} ({@code stubs/server/data}). Each answer is worked out from the
 * data folder when it is asked for; {@code {base}} in the data stands for this server's address.
 */
public class ContentServer {

    interface Handler {
        void handle(HttpExchange exchange, Map<String, String> query) throws Exception;
    }

    /** The install, push, device and post-it registrations and the user metadata received, each its path and parameters. */
    public static final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<>());

    static File data;
    static String base;
    private static HttpServer server;

    public static synchronized void start() {
        if (server != null) return;
        int port = Integer.getInteger("content.port", 8089);
        data = new File(System.getProperty("content.data", "stubs/server/data"));
        base = "http://localhost:" + port;
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
            http.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "content-server");
                thread.setDaemon(true);
                return thread;
            }));
            route(http, "/", ContentServer::file);
            route(http, "/flip/ws", Catalog::publications);
            route(http, "/flip/categorias", Catalog::categories);
            route(http, "/flip/menu", Catalog::menu);
            route(http, "/flip/tema.zip", (ex, q) -> reply(ex, 200, "application/zip", zip(new File(data, "theme"))));
            route(http, "/flip/banner.zip", (ex, q) -> reply(ex, 200, "application/zip", zip(new File(data, "banners/" + q.get("id")))));
            route(http, "/flip/permissoes", Catalog::permissions);
            route(http, "/flip/texto", Catalog::text);
            route(http, "/flip/palavras", Catalog::words);
            route(http, "/flip/pdf", Catalog::pdf);
            route(http, "/flip/pagina.zip", Catalog::htmlPage);
            route(http, "/flip/som", Catalog::sound);
            route(http, "/flip/materias", Catalog::articles);
            route(http, "/flip/install", Accounts::install);
            route(http, "/flip/push", ContentServer::record);
            route(http, "/flip/postit", ContentServer::record);
            route(http, "/device/registerDevice", Accounts::device);
            route(http, "/user-metadata", Accounts::metadata);
            route(http, "/flip/login", Accounts::flipLogin);
            route(http, "/flip/token", Accounts::tokenCheck);
            route(http, "/flip/newlogin", Accounts::newLogin);
            route(http, "/maven-api/v1/articles", News::articles);
            route(http, "/maven-api/v1/menu", (ex, q) -> replyJson(ex, News.data().get("secoes")));
            route(http, "/maven-api/v1/labels", (ex, q) -> replyJson(ex, News.data().get("rotulos")));
            route(http, "/maven-api/v1/radio", (ex, q) -> replyJson(ex, News.data().get("radios")));
            route(http, "/maven-api/v1/app", Accounts::app);
            route(http, "/maven-api/v1/auth", Accounts::auth);
            route(http, "/maven-api/v1/users/avatar", Accounts::avatar);
            route(http, "/noticia/", News::page);
            route(http, "/neoflip/midia/", NeoFlip::media);
            route(http, "/neoflip/clube", NeoFlip::club);
            route(http, "/neoflip/cadastro", Accounts::register);
            route(http, "/neoflip/senha", Accounts::forgotPassword);
            route(http, "/neoflip/biblioteca/", Library::handle);
            route(http, "/videoteca", NeoFlip::videos);
            http.start();
            server = http;
        } catch (BindException e) {
            // the server already runs (another test class or a standalone run): use that one
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Content server on " + base + " serving " + data.getAbsolutePath());
    }

    private static void route(HttpServer http, String path, Handler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange, query(exchange));
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /** The query string and, for a form POST, the body's fields. */
    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), query);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), query);
        return query;
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void replyJson(HttpExchange exchange, Object value) throws IOException {
        reply(exchange, 200, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Records a registration and answers OK. */
    static void record(HttpExchange exchange, Map<String, String> query) throws IOException {
        note(exchange, query);
        reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    static void note(HttpExchange exchange, Map<String, String> query) {
        Map<String, String> call = new LinkedHashMap<>();
        call.put("path", exchange.getRequestURI().getPath());
        call.putAll(query);
        registrations.add(call);
    }

    /** A JSON file of the data folder, {base} replaced. */
    static Object json(String name) throws IOException {
        return Json.parse(read(name).replace("{base}", base));
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    /** A file of the data folder's "public" tree: pages, images, texts. */
    private static void file(HttpExchange exchange, Map<String, String> query) throws IOException {
        File file = new File(data, "public" + exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            reply(exchange, 404, "text/plain", ("not found: " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html; charset=UTF-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg"
                : "application/octet-stream";
        reply(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /** The files of a data folder as a zip, named relative to that folder. */
    static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = folder.listFiles();
            if (files == null) throw new IOException("no folder " + folder);
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
