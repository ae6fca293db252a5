/*
 * SAX callbacks build Issue objects from the flip XML. startElement creates an Issue for each
 * "Edicao" and attaches child objects to the current issue, page or gallery. endElement clears
 * those cursors when their element closes, so each later element attaches to the right parent, and
 * characters collects a banner's text. After the parse, getIssues returns the list, and toInt and
 * toLong, also used by CategoriesXmlParser, read missing or empty attributes as 0.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the editions ("Edicao") of the flip webservice. An edition may hold its index
 * ("Indice"), its banners and its pages ("Pagina"), each page with its links, videos, sounds
 * ("Som"), galleries ("Galeria" of "Foto") and banners. One instance is meant for one parse.
 */
public class IssueParserHandler extends DefaultHandler {

	/**
	 * Gathers the editions in document order; it is never cleared, so running a second parse with
	 * the same handler appends to it.
	 */
	private ArrayList<Issue> issueList = new ArrayList<Issue>();

	/**
	 * issue, page and gallery act as cursors. Each is set when its element opens and nulled when
	 * it closes, and the null checks in startElement use them to drop children that appear outside
	 * their parent.
	 */
	private Issue issue;
	private Page page;
	private Gallery gallery;
	/**
	 * banner is non-null only between a Banner's opening and closing tags, and that is what lets
	 * characters append text to it.
	 */
	private Banner banner;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if ("Edicao".equals(qName)) {
			issue = new Issue();
			// Missing string attributes leave their fields null, and the three numbers read
			// through toLong become 0.
			issue.setEd(atts.getValue("ed"));
			issue.setId(atts.getValue("id"));
			issue.setCd(atts.getValue("cd"));
			issue.setNumero(atts.getValue("numero"));
			issue.setTitulo(atts.getValue("titulo"));
			issue.setPeriodicidade(atts.getValue("periodicidade"));
			issue.setData(toLong(atts.getValue("data")));
			issue.setDataDesc(atts.getValue("dataDesc"));
			issue.setDataText(atts.getValue("dataText"));
			issue.setCapaedicao(atts.getValue("capaedicao"));
			issue.setPreview(atts.getValue("preview"));
			issue.setAcesso(atts.getValue("acesso"));
			issue.setCategorias(atts.getValue("categorias"));
			issue.setPrice(atts.getValue("price"));
			issue.setSku(atts.getValue("sku"));
			issue.setLinkshare(atts.getValue("linkshare"));
			issue.setMetatags(atts.getValue("metatags"));
			issue.setDescription(atts.getValue("description"));
			issue.setAdMagSmart(atts.getValue("adMagSmart"));
			issue.setDataUpdate(toLong(atts.getValue("dataUpdate")));
			issue.setBytes(toLong(atts.getValue("bytes")));
			issue.setEspecial(atts.getValue("especial"));
			// The edition is added when its tag opens, so indexes, pages and banners read later
			// change the same object already in the list.
			issueList.add(issue);
		} else if (issue == null) {
			// An element other than Edicao that comes before the first edition, or between two
			// editions, is ignored.
			return;
		} else if ("Indice".equals(qName)) {
			Index index = new Index();
			index.setTitle(atts.getValue("titulo"));
			index.setPageId(toInt(atts.getValue("pageId")));
			// Indexes are appended to the current edition in the order they appear.
			issue.getIndexes().add(index);
		} else if ("Pagina".equals(qName)) {
			page = new Page();
			// Each page copies ed and cd from its edition, and those were set when the Edicao tag
			// opened.
			page.setEd(issue.getEd());
			page.setCd(issue.getCd());
			page.setPageId(toInt(atts.getValue("pageId")));
			page.setPageNumber(toInt(atts.getValue("numero")));
			page.setType(atts.getValue("type"));
			page.setWidth(toInt(atts.getValue("width")));
			page.setHeight(toInt(atts.getValue("height")));
			page.setImage(atts.getValue("image"));
			page.setThumb(atts.getValue("thumb"));
			page.setPdf(atts.getValue("pdf"));
			page.setSvg(atts.getValue("svg"));
			page.setHtml(atts.getValue("html"));
			page.setTextURL(atts.getValue("textURL"));
			page.setXmlURL(atts.getValue("xmlURL"));
			issue.getPages().add(page);
		} else if ("Banner".equals(qName)) {
			// Starts the banner that characters fills with text until its closing tag arrives.
			banner = new Banner();
			banner.setHeight(toInt(atts.getValue("height")));
			banner.setWidth(toInt(atts.getValue("width")));
			banner.setLink(atts.getValue("link"));
			banner.setType(atts.getValue("tipo"));
			banner.setSrc(atts.getValue("src"));
			banner.setMedia(atts.getValue("midia"));
			// A banner inside a page belongs to the page, otherwise to the edition.
			if (page != null)
				page.getBanners().add(banner);
			else
				issue.getBanners().add(banner);
		} else if (page == null) {
			// Every element below needs an open page, so a Link, Video, Som, Galeria or Foto
			// outside a Pagina is dropped.
			return;
		} else if ("Link".equals(qName)) {
			Link link = new Link();
			link.setX(toInt(atts.getValue("x")));
			link.setY(toInt(atts.getValue("y")));
			link.setWidth(toInt(atts.getValue("width")));
			link.setHeight(toInt(atts.getValue("height")));
			link.setHref(atts.getValue("href"));
			link.setType(atts.getValue("type"));
			link.setIcon(atts.getValue("icon"));
			page.getLinks().add(link);
		} else if ("Video".equals(qName)) {
			Video video = new Video();
			video.setX(toInt(atts.getValue("x")));
			video.setY(toInt(atts.getValue("y")));
			video.setWidth(toInt(atts.getValue("width")));
			video.setHeight(toInt(atts.getValue("height")));
			video.setHref(atts.getValue("href"));
			video.setLabel(atts.getValue("label"));
			// online is parsed as an int, so a non-numeric value throws NumberFormatException out
			// of startElement.
			video.setOnline(toInt(atts.getValue("online")));
			video.setIcon(atts.getValue("icon"));
			page.getVideos().add(video);
		} else if ("Som".equals(qName)) {
			Sound sound = new Sound();
			sound.setX(toInt(atts.getValue("x")));
			sound.setY(toInt(atts.getValue("y")));
			sound.setWidth(toInt(atts.getValue("width")));
			sound.setHeight(toInt(atts.getValue("height")));
			sound.setHref(atts.getValue("href"));
			sound.setIcon(atts.getValue("icon"));
			page.getSounds().add(sound);
		} else if ("Galeria".equals(qName)) {
			gallery = new Gallery();
			gallery.setTitle(atts.getValue("titulo"));
			gallery.setX(toInt(atts.getValue("x")));
			gallery.setY(toInt(atts.getValue("y")));
			gallery.setWidth(toInt(atts.getValue("width")));
			gallery.setHeight(toInt(atts.getValue("height")));
			gallery.setIcon(atts.getValue("icon"));
			// This gallery stays current until its closing tag, so the Foto elements that follow
			// are added to it.
			page.getGalleries().add(gallery);
		} else if ("Foto".equals(qName) && gallery != null) {
			Pic pic = new Pic();
			pic.setTitle(atts.getValue("titulo"));
			pic.setHref(atts.getValue("href"));
			gallery.getPics().add(pic);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Once a Pagina closes, a later Banner goes to the edition and a later Link or Video is
		// dropped, because page is null again.
		if ("Edicao".equals(qName))
			issue = null;
		else if ("Pagina".equals(qName))
			page = null;
		else if ("Galeria".equals(qName))
			gallery = null;
		else if ("Banner".equals(qName)) {
			// Trims the collected text and stores null when only whitespace arrived, so "\n  "
			// from indentation becomes null, while " <b>x</b>\n" becomes "<b>x</b>".
			if (banner != null && banner.getHtml() != null)
				banner.setHtml(banner.getHtml().trim().isEmpty() ? null : banner.getHtml().trim());
			// Clearing banner stops characters from adding text that comes after this tag.
			banner = null;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// The text of a banner is its HTML.
		if (banner != null) {
			// SAX may split one text run across several characters calls, so each chunk is
			// appended rather than replacing what came before.
			String text = new String(ch, start, length);
			if (text.length() > 0)
				banner.setHtml(banner.getHtml() == null ? text : banner.getHtml() + text);
		}
	}

	/**
	 * A missing or empty number reads as 0.
	 */
	static int toInt(String value) {
		// The trim happens only after the empty check, so "  " is not treated as empty: it trims
		// to "", which Integer.parseInt rejects with NumberFormatException, while " 12 " gives 12.
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * Follows the same rule as toInt but returns a long, so a value such as "5000000000", which is
	 * too large for an int, parses without overflow.
	 */
	static long toLong(String value) {
		return value == null || value.isEmpty() ? 0 : Long.parseLong(value.trim());
	}

	/**
	 * Returns the live list, not a copy; call it after the parse ends, because editions are added
	 * as their tags open.
	 */
	public ArrayList<Issue> getIssues() {
		return issueList;
	}
}
