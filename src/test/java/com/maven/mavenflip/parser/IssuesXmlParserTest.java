/*
 * Feeds hand-written XML strings to IssuesXmlParser, PagesXmlParser and CategoriesXmlParser and
 * checks what each builds: edition fields from their own attributes, page media kept with the page
 * they appear in, and the results given for truncated or empty input.
 */
package com.maven.mavenflip.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The edition XML read through the app's SAX parsers. */
@RunWith(RobolectricTestRunner.class)
public class IssuesXmlParserTest {

    private static InputStream xml(String text) {
        // UTF-8 bytes, so the parsers read the text exactly as written.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void editionFieldsComeFromTheirOwnAttributes() {
        // The second Edicao has cd 102 inside a Revista with cd 101, so it shows each edition
        // takes cd from its own attribute rather than from the enclosing Revista.
        ArrayList<Issue> issues = new IssuesXmlParser().parseXml(xml("<app><Cliente ep=\"10\"/><Revista cd=\"101\" titulo=\"R\">"
                + "<Banners><Banner tipo=\"TOPOAPP\" width=\"1\" height=\"1\"/></Banners>"
                + "<Edicao ed=\"5101\" id=\"11\" cd=\"101\" numero=\"41\" titulo=\"Nov\" data=\"1763208000000\" acesso=\"free\" categorias=\"1,3\" bytes=\"4096\" especial=\"S\"/>"
                + "<Edicao ed=\"5102\" cd=\"102\" data=\"1768478400000\" acesso=\"buy\"/></Revista></app>"));

        assertEquals(2, issues.size());
        Issue first = issues.get(0);
        assertEquals("5101", first.getEd());
        assertEquals("101", first.getCd());
        assertEquals("Nov", first.getTitulo());
        assertEquals(1763208000000L, first.getData());
        assertEquals("free", first.getAcesso());
        assertEquals("1,3", first.getCategorias());
        assertEquals(4096L, first.getBytes());
        assertEquals("S", first.getEspecial());
        // The Revista-level Banners block is not attached to any edition.
        assertTrue(first.getBanners().isEmpty());
        assertEquals("102", issues.get(1).getCd());
        assertEquals(1768478400000L, issues.get(1).getData());
        assertEquals("buy", issues.get(1).getAcesso());
    }

    @Test
    public void pageMediaAndBannersStayWithTheirPage() {
        // One Banner sits directly under Edicao and one inside the first Pagina; the issue should
        // get only the first and the page only the second.
        Issue issue = new PagesXmlParser().parseXml(xml("<app><Revista cd=\"101\"><Edicao ed=\"5101\" cd=\"101\">"
                + "<Banner tipo=\"RODAPEAPP\" src=\"b.png\"/><Indice titulo=\"Capa\" pageId=\"7\"/>"
                + "<Pagina pageId=\"7\" numero=\"1\" type=\"PDF\" pdf=\"p.pdf\" width=\"120\"><Link x=\"1\" href=\"h\"/><Banner tipo=\"Html\"><![CDATA[<b>x</b>]]></Banner>"
                + "<Galeria titulo=\"G\"><Foto titulo=\"F\" href=\"f.png\"/></Galeria></Pagina>"
                + "<Pagina pageId=\"8\" numero=\"2\"><Som href=\"s.mp3\"/><Video href=\"v.mp4\" online=\"1\"/></Pagina></Edicao></Revista></app>"));

        assertEquals(1, issue.getBanners().size());
        assertEquals("RODAPEAPP", issue.getBanners().get(0).getType());
        assertEquals(7, issue.getIndexes().get(0).getPageId());
        assertEquals(2, issue.getPages().size());
        Page first = issue.getPages().get(0);
        // Pagina has no ed attribute, so the page takes it from the enclosing Edicao.
        assertEquals("5101", first.getEd());
        assertEquals(1, first.getPageNumber());
        assertEquals("p.pdf", first.getPdf());
        assertEquals("h", first.getLinks().get(0).getHref());
        // The CDATA body becomes the banner's HTML text with its markup intact.
        assertEquals("<b>x</b>", first.getBanners().get(0).getHtml());
        assertEquals("f.png", first.getGalleries().get(0).getPics().get(0).getHref());
        Page second = issue.getPages().get(1);
        // The second page starts with empty lists, so nothing from the first page carries over.
        assertTrue(second.getLinks().isEmpty() && second.getBanners().isEmpty());
        assertEquals("s.mp3", second.getSounds().get(0).getHref());
        assertEquals(1, second.getVideos().get(0).getOnline());
    }

    @Test
    public void brokenAnswersKeepWhatIsStored() {
        // An empty issue list would delete nothing; null keeps the stored pages and categories.
        assertTrue(new IssuesXmlParser().parseXml(xml("<app><Edicao ed=\"1\"")).isEmpty());
        // Empty input gives null too, not only truncated XML.
        assertNull(new PagesXmlParser().parseXml(xml("")));
        // A truncated Categoria tag gives null, while the truncated edition list above gives an
        // empty list.
        assertNull(new CategoriesXmlParser().parseXml(xml("<categorias><Categoria")));
    }
}
