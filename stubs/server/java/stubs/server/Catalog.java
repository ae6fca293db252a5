// Part of the stand-in for the publisher's content server: the flip XML webservice (publications, editions, pages, categories).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

class Catalog {

    /**
     * The catalogue from publish.xml: {@code ep} and {@code cd} pick the publishers and publications,
     * {@code ed}, {@code ano}, {@code mes} and {@code numero} the editions, newest first. Pages, index
     * and edition banners come only with {@code ed}; editions only when one publication is left. When
     * an edition filter leaves no edition the body is empty.
     */
    static void publications(HttpExchange exchange, Map<String, String> q) throws Exception {
        Document doc = xml("publish.xml");
        for (Element client : elements(doc.getDocumentElement(), "Cliente"))
            if (q.containsKey("ep") && !q.get("ep").equals(client.getAttribute("ep"))) remove(client);
        List<Element> publications = elements(doc.getDocumentElement(), "Revista");
        publications.removeIf(publication -> {
            if (!q.containsKey("cd") || q.get("cd").equals(publication.getAttribute("cd"))) return false;
            remove(publication);
            return true;
        });
        int editions = 0;
        for (Element publication : publications) {
            List<Element> list = elements(publication, "Edicao");
            list.forEach(Catalog::remove);
            list.sort(Comparator.comparing((Element e) -> Long.parseLong(e.getAttribute("data"))).reversed());
            for (Element edition : list) {
                if (!matches(edition, q)) continue;
                editions++;
                if (publications.size() > 1) continue;
                if (!q.containsKey("ed"))
                    while (edition.hasChildNodes()) edition.removeChild(edition.getFirstChild());
                for (Element page : elements(edition, "Pagina")) page.removeAttribute("texto");
                publication.appendChild(edition);
            }
        }
        boolean filtered = q.containsKey("ed") || q.containsKey("ano") || q.containsKey("mes") || q.containsKey("numero");
        sendXml(exchange, filtered && editions == 0 ? null : doc);
    }

    private static boolean matches(Element edition, Map<String, String> q) {
        ZonedDateTime date = Instant.ofEpochMilli(Long.parseLong(edition.getAttribute("data"))).atZone(ZoneOffset.UTC);
        return (!q.containsKey("ed") || q.get("ed").equals(edition.getAttribute("ed")))
                && (!q.containsKey("ano") || Integer.parseInt(q.get("ano")) == date.getYear())
                && (!q.containsKey("mes") || Integer.parseInt(q.get("mes")) == date.getMonthValue())
                && (!q.containsKey("numero") || edition.getAttribute("numero").toLowerCase().contains(q.get("numero").toLowerCase()));
    }

    /** The categories of categorias.xml. */
    static void categories(HttpExchange exchange, Map<String, String> q) throws Exception {
        sendXml(exchange, xml("categorias.xml"));
    }

    /** The category menu of one publication ({@code cd}) from menu.json. */
    static void menu(HttpExchange exchange, Map<String, String> q) throws Exception {
        List<?> menu = (List<?>) Json.parse(ContentServer.read("menu.json"));
        List<Object> items = new ArrayList<>();
        for (Object item : menu)
            if (!q.containsKey("cd") || q.get("cd").equals(((Map<?, ?>) item).get("publish"))) items.add(item);
        ContentServer.replyJson(exchange, items);
    }

    static Document xml(String name) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ContentServer.data, name));
    }

    /** The element children of a node, or with a name its descendants of that name. */
    static List<Element> elements(Node parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            if (name.equals(n.getNodeName())) list.add((Element) n);
            else list.addAll(elements(n, name));
        }
        return list;
    }

    static void remove(Node node) {
        node.getParentNode().removeChild(node);
    }

    static void sendXml(HttpExchange exchange, Document doc) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (doc != null) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            write(doc.getDocumentElement(), sb);
        }
        ContentServer.reply(exchange, 200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void write(Node node, StringBuilder sb) {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            if (!node.getNodeValue().isBlank()) sb.append(escape(node.getNodeValue()));
            return;
        }
        if (node.getNodeType() != Node.ELEMENT_NODE) return;
        sb.append('<').append(node.getNodeName());
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            sb.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(escape(attributes.item(i).getNodeValue())).append('"');
        if (!node.hasChildNodes()) {
            sb.append("/>\n");
            return;
        }
        sb.append(node.getFirstChild() instanceof Element || node.getFirstChild().getNodeValue().isBlank() ? ">\n" : ">");
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) write(child, sb);
        sb.append("</").append(node.getNodeName()).append(">\n");
    }

    private static String escape(String text) {
        return text.replace("{base}", ContentServer.base).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }
}
