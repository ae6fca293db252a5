// Part of the stand-in for the publisher's content server: the library of the newer layouts (covers, events, books, full-text search).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Paths under neoflip/biblioteca/: capas, eventos, evento, livros, busca. */
class Library {

    static void handle(HttpExchange exchange, Map<String, String> q) throws Exception {
        String path = exchange.getRequestURI().getPath();
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "capas": covers(exchange, q); break;
            case "eventos": events(exchange, q); break;
            case "evento": event(exchange, q); break;
            case "livros": books(exchange, q); break;
            case "busca": search(exchange, q); break;
            default: ContentServer.reply(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The editions of a publication ({@code cd}; all when absent or empty), newest first. */
    private static List<Element> editions(Map<String, String> q) throws Exception {
        List<Element> list = Catalog.elements(Catalog.xml("publish.xml").getDocumentElement(), "Edicao");
        list.removeIf(edition -> q.get("cd") != null && !q.get("cd").isEmpty() && !q.get("cd").equals(edition.getAttribute("cd")));
        list.sort(Comparator.comparing((Element edition) -> date(edition)).reversed());
        return list;
    }

    private static ZonedDateTime date(Element edition) {
        return Instant.ofEpochMilli(Long.parseLong(edition.getAttribute("data"))).atZone(ZoneOffset.UTC);
    }

    /** An edition as a library item (LibraryEventEditionItem). */
    private static Map<String, Object> item(Element edition) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("ed", edition.getAttribute("ed"));
        item.put("cd", edition.getAttribute("cd"));
        item.put("thumb", Catalog.resolve(edition.getAttribute("capaedicao")));
        item.put("title", edition.getAttribute("titulo"));
        item.put("date", date(edition).toInstant().toString());
        return item;
    }

    /** capas: the last edition on or before the same day one, five and ten years ago. */
    private static void covers(HttpExchange exchange, Map<String, String> q) throws Exception {
        List<Object> covers = new ArrayList<>();
        List<Element> editions = editions(q);
        for (int years : new int[]{1, 5, 10}) {
            ZonedDateTime day = ZonedDateTime.now(ZoneOffset.UTC).minusYears(years);
            for (Element edition : editions) {
                if (date(edition).isAfter(day)) continue;
                if (!covers.contains(item(edition))) covers.add(item(edition));
                break;
            }
        }
        ContentServer.replyJson(exchange, covers);
    }

    /** eventos.json: events with their editions ("eds"). */
    private static List<?> eventList() throws IOException {
        return (List<?>) ContentServer.json("eventos.json");
    }

    /** eventos: the events holding editions of the publication ({@code cd}), each with its editions as Issue. */
    private static void events(HttpExchange exchange, Map<String, String> q) throws Exception {
        List<Object> events = new ArrayList<>();
        List<Element> editions = editions(q);
        for (Object item : eventList()) {
            Map<?, ?> event = (Map<?, ?>) item;
            List<Object> issues = new ArrayList<>();
            for (Element edition : editions)
                if (((List<?>) event.get("eds")).contains(edition.getAttribute("ed"))) issues.add(issue(edition));
            if (!issues.isEmpty()) events.add(Map.of("id", event.get("id"), "name", event.get("name"), "issues", issues));
        }
        ContentServer.replyJson(exchange, Map.of("listEvent", events));
    }

    /** An edition as the app's Issue. */
    private static Map<String, Object> issue(Element edition) {
        Map<String, Object> issue = new LinkedHashMap<>();
        for (String name : new String[]{"ed", "id", "cd", "numero", "titulo", "periodicidade", "dataDesc", "dataText", "capaedicao",
                "preview", "categorias", "price", "sku", "linkshare", "metatags", "description", "adMagSmart", "especial"})
            issue.put(name, Catalog.resolve(edition.getAttribute(name)));
        issue.put("Acesso", edition.getAttribute("acesso"));
        for (String name : new String[]{"data", "dataUpdate", "bytes"}) issue.put(name, Long.parseLong(edition.getAttribute(name)));
        return issue;
    }

    /** evento: the editions of one event ({@code id}) of the publication ({@code cd}). */
    private static void event(HttpExchange exchange, Map<String, String> q) throws Exception {
        List<Object> items = new ArrayList<>();
        for (Object item : eventList()) {
            Map<?, ?> event = (Map<?, ?>) item;
            if (!String.valueOf(event.get("id")).equals(q.get("id"))) continue;
            for (Element edition : editions(q))
                if (((List<?>) event.get("eds")).contains(edition.getAttribute("ed"))) items.add(item(edition));
        }
        ContentServer.replyJson(exchange, Map.of("listIssue", items));
    }

    /** livros: the special editions (especial="S") of the publication ({@code cd}) by name. */
    private static void books(HttpExchange exchange, Map<String, String> q) throws Exception {
        List<Object> books = new ArrayList<>();
        for (Element edition : editions(q))
            if ("S".equals(edition.getAttribute("especial"))) books.add(Map.of("name", edition.getAttribute("titulo")));
        ContentServer.replyJson(exchange, Map.of("listBookItem", books));
    }

    /**
     * busca: the pages holding every term ({@code term1} to {@code term4}), 10 a page from
     * {@code page} 1, by date ({@code order} asc, else newest first), within the publisher
     * ({@code ep}), publication ({@code cd}), edition ({@code ed}), book ({@code book}: its name) and
     * days {@code date1} to {@code date2} (yyyy-MM-dd) when given; with {@code byEdition=S} the first
     * page of each edition only.
     */
    private static void search(HttpExchange exchange, Map<String, String> q) throws Exception {
        List<String> terms = new ArrayList<>();
        for (int i = 1; i <= 4; i++)
            if (q.get("term" + i) != null && !q.get("term" + i).isBlank()) terms.add(q.get("term" + i).toLowerCase());
        List<Element> editions = editions(q);
        if ("asc".equals(q.get("order"))) editions.sort(Comparator.comparing(Library::date));
        List<Object> found = new ArrayList<>();
        for (Element edition : editions) {
            LocalDate day = date(edition).toLocalDate();
            Element client = (Element) edition.getParentNode().getParentNode();
            if (has(q, "ep") && !q.get("ep").equals(client.getAttribute("ep")) || has(q, "ed") && !q.get("ed").equals(edition.getAttribute("ed"))
                    || has(q, "book") && !q.get("book").equals(edition.getAttribute("titulo"))
                    || has(q, "date1") && day.isBefore(LocalDate.parse(q.get("date1")))
                    || has(q, "date2") && day.isAfter(LocalDate.parse(q.get("date2")))) continue;
            for (Element page : Catalog.elements(edition, "Pagina")) {
                String text = page.getAttribute("texto");
                if (!terms.stream().allMatch(term -> text.toLowerCase().contains(term))) continue;
                Map<String, Object> hit = item(edition);
                hit.put("pageId", Integer.parseInt(page.getAttribute("pageId")));
                hit.put("thumb", Catalog.resolve(page.getAttribute("thumb")));
                hit.put("text", text);
                found.add(hit);
                if ("S".equals(q.get("byEdition"))) break;
            }
        }
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("totalPages", (found.size() + 9) / 10);
        answer.put("listIssue", found.subList(Math.min((page - 1) * 10, found.size()), Math.min(page * 10, found.size())));
        ContentServer.replyJson(exchange, answer);
    }

    private static boolean has(Map<String, String> q, String name) {
        return q.get(name) != null && !q.get(name).isEmpty();
    }
}
