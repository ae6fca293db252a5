// Part of the stand-in for the publisher's content server: the flip XML webservice (publications, editions, pages, categories).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves the flip XML webservice from publish.xml, categorias.xml and menu.json. Each handler
 * parses its data file again on every call, so detaching nodes only trims that one answer. Page
 * handlers find a page by its pageId through page() and pageOrMissing(). words and pdf share
 * layout(), so the PDF text sits where the word boxes say. sendXml writes the DOM with its own
 * writer, which drops blank text and puts this server's address in place of {base}.
 */
class Catalog {

    /**
     * The catalogue from publish.xml: {@code ep} and {@code cd} pick the publishers and publications,
     * {@code ed}, {@code ano}, {@code mes} and {@code numero} the editions, newest first. Pages, index
     * and edition banners come only with {@code ed}; editions only when one publication is left. When
     * an edition filter leaves no edition the body is empty.
     */
    static void publications(HttpExchange exchange, Map<String, String> q) throws Exception {
        Document doc = xml("publish.xml");
        // Without ep no client is removed; with ep, every Cliente whose ep differs is detached
        // together with its publications.
        for (Element client : elements(doc.getDocumentElement(), "Cliente"))
            if (q.containsKey("ep") && !q.get("ep").equals(client.getAttribute("ep"))) remove(client);
        List<Element> publications = elements(doc.getDocumentElement(), "Revista");
        // removeIf both detaches each unwanted Revista and drops it from the list, so
        // publications.size() below counts only the kept ones.
        publications.removeIf(publication -> {
            if (!q.containsKey("cd") || q.get("cd").equals(publication.getAttribute("cd"))) return false;
            remove(publication);
            return true;
        });
        int editions = 0;
        for (Element publication : publications) {
            List<Element> list = elements(publication, "Edicao");
            // Every edition is detached first and only matching ones are appended again in sorted
            // order, so the answer lists editions newest first whatever the file's order.
            list.forEach(Catalog::remove);
            // data is epoch milliseconds; a value that is not a number throws
            // NumberFormatException out of the handler.
            list.sort(Comparator.comparing((Element e) -> Long.parseLong(e.getAttribute("data"))).reversed());
            for (Element edition : list) {
                if (!matches(edition, q)) continue;
                // The count covers all publications, including editions that are not appended, so
                // the empty-body test below sees every match.
                editions++;
                // With two or more publications left, editions are counted but never appended, so
                // each Revista comes back with no Edicao.
                if (publications.size() > 1) continue;
                if (!q.containsKey("ed"))
                    while (edition.hasChildNodes()) edition.removeChild(edition.getFirstChild());
                // Page text is never sent in the catalogue; it comes only from text, words, pdf
                // and the other page handlers.
                for (Element page : elements(edition, "Pagina")) page.removeAttribute("texto");
                publication.appendChild(edition);
            }
        }
        boolean filtered = q.containsKey("ed") || q.containsKey("ano") || q.containsKey("mes") || q.containsKey("numero");
        // Example: ano=1999 with no edition in 1999 gives status 200 with an empty body, while
        // with no edition filter at all the document is sent even if it holds no editions.
        sendXml(exchange, filtered && editions == 0 ? null : doc);
    }

    private static boolean matches(Element edition, Map<String, String> q) {
        // Dates are read in UTC, so data 0 is year 1970, month 1.
        ZonedDateTime date = Instant.ofEpochMilli(Long.parseLong(edition.getAttribute("data"))).atZone(ZoneOffset.UTC);
        // ed must match exactly, ano and mes are compared as numbers (a non-number throws), and
        // numero is a case-insensitive substring: "12" matches "Nº 120".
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

    /**
     * The editions the user ({@code username}, {@code senha}; without a password a CPF, as the flip
     * login takes it) may open: subscribed publications and bought editions.
     */
    static void permissions(HttpExchange exchange, Map<String, String> q) throws Exception {
        String login = q.get("username"), senha = q.get("senha");
        // The same CPF shape the flip login takes: 11 to 18 digits, dots, dashes or slashes, such
        // as "123.456.789-09"; any other login goes through check with the given password.
        Map<String, Object> user = (senha == null || senha.isEmpty()) && login != null && login.matches("[\\d.\\-/]{11,18}")
                ? Accounts.find(login) : Accounts.check(login, senha);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The root is always written, so an unknown user gets an empty permissoes element.
        Element root = (Element) doc.appendChild(doc.createElement("permissoes"));
        if (user != null) {
            for (Element edition : elements(xml("publish.xml").getDocumentElement(), "Edicao")) {
                String cd = edition.getAttribute("cd");
                // An empty cd counts as no filter; cd is read from the Edicao itself, not from its
                // Revista.
                if (q.containsKey("cd") && !q.get("cd").isEmpty() && !q.get("cd").equals(cd)) continue;
                // An edition opens through a subscription to its publication code or through
                // buying its ed, and each edition is listed at most once.
                if (((List<?>) user.get("assinaturas")).contains(cd) || ((List<?>) user.get("edicoes")).contains(edition.getAttribute("ed")))
                    ((Element) root.appendChild(doc.createElement("Permissao"))).setAttribute("ed", edition.getAttribute("ed"));
            }
        }
        sendXml(exchange, doc);
    }

    /** A page ({@code pagina}) of publish.xml, its edition being its parent; null when there is none. */
    static Element page(String pageId) throws Exception {
        for (Element page : elements(xml("publish.xml").getDocumentElement(), "Pagina"))
            if (page.getAttribute("pageId").equals(pageId)) return page;
        return null;
    }

    private static Element pageOrMissing(HttpExchange exchange, Map<String, String> q) throws Exception {
        Element page = page(q.get("pagina"));
        // The 404 has already been sent here, so each caller must return on null without replying
        // again.
        if (page == null)
            ContentServer.reply(exchange, 404, "text/plain", ("no page " + q.get("pagina")).getBytes(StandardCharsets.UTF_8));
        return page;
    }

    /** A page's text, in ISO-8859-1 as the downloader reads it. */
    static void text(HttpExchange exchange, Map<String, String> q) throws Exception {
        Element page = pageOrMissing(exchange, q);
        if (page != null)
            ContentServer.reply(exchange, 200, "text/plain; charset=ISO-8859-1", page.getAttribute("texto").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A page's words with their boxes, laid out in lines of 12 points at 6 points a letter. */
    static List<int[]> layout(Element page, String[] words) {
        int width = Integer.parseInt(page.getAttribute("width"));
        List<int[]> boxes = new ArrayList<>();
        // Example with width 100: "ab" gets box (4,4,12,12) and x moves to 22; a 14-letter word
        // needs 84, and 22+84 exceeds 96, so it wraps to (4,16,84,12).
        int x = 4, y = 4;
        for (String word : words) {
            // The x > 4 test keeps a word wider than the line on a line of its own instead of
            // wrapping it again and again.
            if (x > 4 && x + word.length() * 6 > width - 4) {
                x = 4;
                y += 12;
            }
            boxes.add(new int[]{x, y, word.length() * 6, 12});
            x += (word.length() + 1) * 6;
        }
        return boxes;
    }

    static void words(HttpExchange exchange, Map<String, String> q) throws Exception {
        Element page = pageOrMissing(exchange, q);
        if (page == null) return;
        int width = Integer.parseInt(page.getAttribute("width")), height = Integer.parseInt(page.getAttribute("height"));
        // Leading whitespace gives an empty first word with a zero-width box, and empty text gives
        // one empty word.
        String[] words = page.getAttribute("texto").split("\\s+");
        List<int[]> boxes = layout(page, words);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) doc.appendChild(doc.createElement("palavras"));
        for (int i = 0; i < words.length; i++) {
            int[] box = boxes.get(i);
            Element word = (Element) root.appendChild(doc.createElement("Palavra"));
            word.setAttribute("text", words[i]);
            word.setAttribute("x", "" + box[0]);
            word.setAttribute("y", "" + box[1]);
            word.setAttribute("width", "" + box[2]);
            word.setAttribute("height", "" + box[3]);
            // px and py are integer percentages of the page size: x 22 on width 100 gives 22; a
            // width or height of 0 throws ArithmeticException.
            word.setAttribute("px", "" + box[0] * 100 / width);
            word.setAttribute("py", "" + box[1] * 100 / height);
            word.setAttribute("pagew", "" + width);
            word.setAttribute("pageh", "" + height);
        }
        sendXml(exchange, doc);
    }

    /** A one-page PDF of the page's size holding its text where its words lie. */
    static void pdf(HttpExchange exchange, Map<String, String> q) throws Exception {
        String path = exchange.getRequestURI().getPath();
        // A path ending in .pdf names the page: /x/p12.pdf gives pagina p12, overriding the query,
        // so q must be a mutable map.
        if (path.endsWith(".pdf")) q.put("pagina", path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
        Element page = pageOrMissing(exchange, q);
        if (page == null) return;
        int height = Integer.parseInt(page.getAttribute("height"));
        String[] words = page.getAttribute("texto").split("\\s+");
        List<int[]> boxes = layout(page, words);
        StringBuilder content = new StringBuilder("BT /F1 9 Tf\n");
        for (int i = 0; i < words.length; i++)
            content.append("1 0 0 1 ").append(boxes.get(i)[0]).append(' ').append(height - boxes.get(i)[1] - 10)
                    .append(" Tm (").append(words[i].replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj\n");
        content.append("ET");
        // Objects are numbered 1 to 5 by their place in this array, which the "2 0 R", "4 0 R" and
        // "5 0 R" references depend on.
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + page.getAttribute("width") + " " + height
                        + "]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>",
                "<</Length " + content.length() + ">>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // The offset is taken before the object is appended; each xref entry is exactly 20
            // characters, as the format requires.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must give the byte offset of the xref keyword, taken before it is appended.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        ContentServer.reply(exchange, 200, "application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** An HTML page as the zip the readers unpack: index.html with the page's text. */
    static void htmlPage(HttpExchange exchange, Map<String, String> q) throws Exception {
        Element page = pageOrMissing(exchange, q);
        if (page == null) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip is closed, writing its directory, before toByteArray; read inside the block, the
        // archive would be incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body><p>" + page.getAttribute("texto")
                    + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        ContentServer.reply(exchange, 200, "application/zip", bytes.toByteArray());
    }

    /** A page's sound: silence (8 kHz, 8 bit, mono WAV), one second for every word of the page. */
    static void sound(HttpExchange exchange, Map<String, String> q) throws Exception {
        Element page = pageOrMissing(exchange, q);
        if (page == null) return;
        // 8000 one-byte samples a second: five words give 40000 samples and a 40044-byte file.
        int samples = 8000 * page.getAttribute("texto").split("\\s+").length;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus data; then a 16-byte fmt chunk: PCM, mono, 8000 Hz, 8000 bytes a
        // second, 1-byte blocks, 8 bits, and the data size.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 128);
        ContentServer.reply(exchange, 200, "audio/wav", wav.array());
    }

    /**
     * The articles ("Materia") of an edition, by its {@code id} or else by its day {@code data}
     * (yyyy-MM-dd): one for each page, under the title of the index entry it belongs to.
     */
    static void articles(HttpExchange exchange, Map<String, String> q) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // All articles go under a single app/Cliente/Revista chain, whatever edition they come
        // from.
        Element magazine = (Element) doc.appendChild(doc.createElement("app"))
                .appendChild(doc.createElement("Cliente")).appendChild(doc.createElement("Revista"));
        for (Element edition : elements(xml("publish.xml").getDocumentElement(), "Edicao")) {
            String day = Instant.ofEpochMilli(Long.parseLong(edition.getAttribute("data"))).atZone(ZoneOffset.UTC).toLocalDate().toString();
            // With id the date is ignored; otherwise the edition's UTC day must equal data exactly
            // as yyyy-MM-dd.
            if (q.containsKey("id") ? !q.get("id").equals(edition.getAttribute("id")) : !day.equals(q.get("data"))) continue;
            // section is not reset for each page, so a page without its own Indice keeps the last
            // title matched; when several entries match, the last wins.
            String section = edition.getAttribute("titulo");
            for (Element page : elements(edition, "Pagina")) {
                for (Element index : elements(edition, "Indice"))
                    if (index.getAttribute("pageId").equals(page.getAttribute("pageId"))) section = index.getAttribute("titulo");
                Element article = (Element) magazine.appendChild(doc.createElement("Materia"));
                article.setAttribute("editoria", section);
                article.setAttribute("titulo", section + " - página " + page.getAttribute("numero"));
                article.setAttribute("autor", "Redação");
                article.setAttribute("email", "redacao@editora.local");
                article.setAttribute("pagina", page.getAttribute("numero"));
                article.setTextContent(page.getAttribute("texto"));
            }
        }
        sendXml(exchange, doc);
    }

    static Document xml(String name) throws Exception {
        // Names are resolved against ContentServer.data, and each call parses the file anew.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ContentServer.data, name));
    }

    /** The element children of a node, or with a name its descendants of that name. */
    static List<Element> elements(Node parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            // A matching element is not searched inside, so a same-named element nested in it is
            // not returned.
            if (name.equals(n.getNodeName())) list.add((Element) n);
            else list.addAll(elements(n, name));
        }
        return list;
    }

    static void remove(Node node) {
        // The node must have a parent; once detached it can be appended again, as publications()
        // does with editions.
        node.getParentNode().removeChild(node);
    }

    static void sendXml(HttpExchange exchange, Document doc) throws Exception {
        StringBuilder sb = new StringBuilder();
        // A null document gives status 200 with an empty body.
        if (doc != null) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            write(doc.getDocumentElement(), sb);
        }
        ContentServer.reply(exchange, 200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void write(Node node, StringBuilder sb) {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            // Whitespace-only text is dropped because this writer adds its own newlines after
            // elements.
            if (!node.getNodeValue().isBlank()) sb.append(escape(node.getNodeValue()));
            return;
        }
        // Comments, processing instructions and other node types are left out.
        if (node.getNodeType() != Node.ELEMENT_NODE) return;
        sb.append('<').append(node.getNodeName());
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            sb.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(escape(attributes.item(i).getNodeValue())).append('"');
        if (!node.hasChildNodes()) {
            sb.append("/>\n");
            return;
        }
        // An element whose first child is text keeps it on the same line, so no newline is added
        // to the text; after an element or blank text a newline follows.
        sb.append(node.getFirstChild() instanceof Element || node.getFirstChild().getNodeValue().isBlank() ? ">\n" : ">");
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) write(child, sb);
        sb.append("</").append(node.getNodeName()).append(">\n");
    }

    /** A data value with {base} replaced by this server's address. */
    static String resolve(String value) {
        return value.replace("{base}", ContentServer.base);
    }

    private static String escape(String text) {
        // resolve runs first so the address is escaped too, and & is replaced before the others so
        // the entities they add are not escaped again.
        return resolve(text).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }
}
