// Part of the stand-in for the publisher's content server: the news JSON API (maven-api) and the article pages.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class News {

    /** noticias.json: sections ("secoes"), labels ("rotulos"), radios and articles ("artigos"). */
    static Map<?, ?> data() throws IOException {
        return (Map<?, ?>) ContentServer.json("noticias.json");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> all() throws IOException {
        List<Map<String, Object>> articles = new ArrayList<>();
        for (Object article : (List<?>) data().get("artigos")) {
            Map<String, Object> news = (Map<String, Object>) article;
            news.put("url", ContentServer.base + "/noticia/?id=" + news.get("id"));
            articles.add(news);
        }
        return articles;
    }

    /** The section ids under a section, itself included. */
    private static List<Long> section(List<?> sections, long id, boolean inside, List<Long> into) {
        for (Object item : sections) {
            Map<?, ?> section = (Map<?, ?>) item;
            boolean match = inside || (Long) section.get("id") == id;
            if (match) into.add((Long) section.get("id"));
            section((List<?>) section.get("subMenus"), id, match, into);
        }
        return into;
    }

    /**
     * articles: newest first, 30 ({@code pageSize}) a page from {@code page} 1; {@code menuId} (0 =
     * all) picks a section with its subsections, {@code timestamp} the newer ones, {@code lat} and
     * {@code lng} those within 100 km, nearest first. articles/search: those holding every one of
     * the {@code keywords}. articles/{id}: one article.
     */
    static void articles(HttpExchange exchange, Map<String, String> q) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<Map<String, Object>> articles = all();
        if (path.matches(".*/articles/\\d+")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            articles.removeIf(article -> !id.equals(String.valueOf(article.get("id"))));
            if (articles.isEmpty()) ContentServer.reply(exchange, 404, "text/plain", "no article".getBytes(StandardCharsets.UTF_8));
            else ContentServer.replyJson(exchange, articles.get(0));
            return;
        }
        articles.sort(Comparator.comparing((Map<String, Object> article) -> (Long) article.get("timestamp")).reversed());
        if (path.endsWith("/search")) {
            for (String word : q.getOrDefault("keywords", "").toLowerCase().split("\\s+"))
                articles.removeIf(article -> !(article.get("title") + " " + article.get("summary") + " " + article.get("content"))
                        .toLowerCase().contains(word));
        }
        long menuId = Long.parseLong(q.getOrDefault("menuId", "0"));
        if (menuId != 0) {
            List<Long> ids = section((List<?>) data().get("secoes"), menuId, false, new ArrayList<>());
            articles.removeIf(article -> !ids.contains((Long) article.get("categoryId")));
        }
        if (q.containsKey("timestamp"))
            articles.removeIf(article -> (Long) article.get("timestamp") <= Long.parseLong(q.get("timestamp")));
        if (q.containsKey("lat") && q.containsKey("lng")) {
            double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
            articles.removeIf(article -> km(article, lat, lng) > 100);
            articles.sort(Comparator.comparing(article -> km(article, lat, lng)));
        }
        int size = Integer.parseInt(q.getOrDefault("pageSize", "30"));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int pages = (articles.size() + size - 1) / size;
        List<Map<String, Object>> list = articles.subList(Math.min((page - 1) * size, articles.size()), Math.min(page * size, articles.size()));
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("news", list);
        content.put("content", list);
        content.put("totalPages", pages);
        content.put("totalElements", articles.size());
        content.put("first", page <= 1);
        content.put("last", page >= pages);
        ContentServer.replyJson(exchange, content);
    }

    private static double km(Map<String, Object> article, double lat, double lng) {
        double dLat = (Double) article.get("lat") - lat;
        double dLng = ((Double) article.get("lng") - lng) * Math.cos(Math.toRadians(lat));
        return Math.sqrt(dLat * dLat + dLng * dLng) * 111.2;
    }

    /** An article's web page ({@code id}). */
    static void page(HttpExchange exchange, Map<String, String> q) throws IOException {
        for (Map<String, Object> article : all()) {
            if (!String.valueOf(article.get("id")).equals(q.get("id"))) continue;
            String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + article.get("title") + "</title></head>\n<body><h1>"
                    + article.get("title") + "</h1>\n<p><em>" + article.get("publicationDateLabel") + "</em></p>\n<p>" + article.get("content")
                    + "</p></body></html>\n";
            ContentServer.reply(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        ContentServer.reply(exchange, 404, "text/plain", "no article".getBytes(StandardCharsets.UTF_8));
    }
}
