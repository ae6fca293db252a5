// Part of the stand-in for the publisher's content server: the media lists, subscriber club and video library of the newer layouts.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class NeoFlip {

    /** midia.json: "youtube" and "spotify" lists, "videoteca" and "videoteca360" categories with their videos. */
    private static List<?> media(String kind) throws IOException {
        return (List<?>) ((Map<?, ?>) ContentServer.json("midia.json")).get(kind);
    }

    /** neoflip/midia/youtube and neoflip/midia/spotify: a publication's ({@code cd}) media, newest first. */
    @SuppressWarnings("unchecked")
    static void media(HttpExchange exchange, Map<String, String> q) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object item : media(path.substring(path.lastIndexOf('/') + 1)))
            if (!q.containsKey("cd") || q.get("cd").isEmpty() || q.get("cd").equals(((Map<?, ?>) item).get("cd"))) list.add((Map<String, Object>) item);
        list.sort(Comparator.comparing((Map<String, Object> item) -> (String) item.get("date")).reversed());
        ContentServer.replyJson(exchange, list);
    }

    /**
     * neoflip/clube: the club's cards of a publication ({@code cd}), those whose title holds
     * {@code title} when given, for a subscriber ({@code cpf}: CPF, e-mail or username); none for
     * others. neoflip/clube/dados: the subscriber's name, CPF and membership date, or 404.
     */
    static void club(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<String, Object> user = Accounts.find(q.get("cpf"));
        boolean member = user != null && !((List<?>) user.get("assinaturas")).isEmpty();
        if (exchange.getRequestURI().getPath().endsWith("/dados")) {
            if (!member) {
                ContentServer.reply(exchange, 404, "text/plain", "not a member".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("data", user.get("clube"));
            data.put("cpf", user.get("cpf"));
            data.put("name", user.get("nome"));
            ContentServer.replyJson(exchange, data);
            return;
        }
        List<Object> cards = new ArrayList<>();
        for (Object item : (List<?>) ContentServer.json("clube.json")) {
            Map<?, ?> card = (Map<?, ?>) item;
            if (member && (!q.containsKey("cd") || q.get("cd").isEmpty() || q.get("cd").equals(card.get("cd")))
                    && ((String) card.get("title")).toLowerCase().contains(q.getOrDefault("title", "").toLowerCase())) cards.add(card);
        }
        ContentServer.replyJson(exchange, Map.of("listCardItem", cards));
    }

    /**
     * videoteca (and videoteca/360): the videos, 15 a page from {@code page} 1, of the category
     * {@code category} (0 = all), each with its category's name. videoteca/categorias (and
     * videoteca/360/categorias): the categories.
     */
    static void videos(HttpExchange exchange, Map<String, String> q) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<Object> list = new ArrayList<>();
        for (Object item : media(path.contains("/360") ? "videoteca360" : "videoteca")) {
            Map<?, ?> category = (Map<?, ?>) item;
            if (path.endsWith("/categorias")) {
                list.add(Map.of("id", category.get("id"), "name", category.get("name")));
                continue;
            }
            if (!"0".equals(q.getOrDefault("category", "0")) && !q.get("category").equals(String.valueOf(category.get("id")))) continue;
            for (Object video : (List<?>) category.get("videos"))
                list.add(Map.of("uri", ((Map<?, ?>) video).get("uri"), "title", ((Map<?, ?>) video).get("title"), "category", category.get("name")));
        }
        if (!path.endsWith("/categorias")) {
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            list = list.subList(Math.min((page - 1) * 15, list.size()), Math.min(page * 15, list.size()));
        }
        ContentServer.replyJson(exchange, list);
    }
}
