/*
 * SAX content handler that turns a publication catalogue XML into Publish objects, app-level and
 * per-publication Banner lists, and a Theme. A depth counter and a stack of element names track
 * where the parser is. Banner elements at depth 3 go to the app list, and those at depth 5 go to a
 * pending list that is attached to the Publish when its Revista element closes. Attributes of a
 * Cliente element are kept in fields and copied into each Revista read after it, so Cliente must
 * come first. For a Revista with a categoryIssueUrl, JSON is fetched over HTTP inside the parse
 * callback, saved to default shared preferences under "menuJson" and posted on the EventBus.
 */
package com.maven.mavenflip.parser;

import android.content.Context;
import android.preference.PreferenceManager;

import com.maven.mavenflip.events.EventMenuJson;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PublishParserHandler extends DefaultHandler {

	//Lists for the parsed publications and the banners of the app and of each publication.
	private ArrayList publishList = new ArrayList();
	private ArrayList bannerAppList = new ArrayList();
	/**
	 * Banners of the Revista being read. A new list replaces it each time a Revista closes, so
	 * each Publish keeps its own list.
	 */
	private ArrayList bannerPublishList = new ArrayList();

	/**
	 * Names of the open elements, pushed in startElement and popped in endElement. The top is the
	 * element whose text characters() receives.
	 */
	private Stack elementStack = new Stack();
	/**
	 * Holds each Publish between its start and end tags.
	 */
	private Stack objectStack = new Stack();
	/**
	 * Text of the current Banner, cleared at each Banner start tag.
	 */
	private StringBuilder bannerHtml = new StringBuilder();
	private Context mContext;

	private String allowRegister, allowForget;

	/**
	 * Values from the Cliente element, copied into each later Publish. They stay null until a
	 * Cliente element with attributes is read.
	 */
	private String cliente, ep, installUrl, pushUrl, postItUrl, registerUrl, cadastroUrl, forgetUrl, urlForgetUsername;
	private String permissionsUrl, contactUrl;
	boolean firstBanners = false;
	private Theme theme;

	/**
	 * Depth of the current element: the root is 1, each start tag adds one and each end tag
	 * removes one.
	 */
	private int nivel = 0;

	public PublishParserHandler(Context context) {
		mContext = context;
	}

	@Override
	public void startDocument() throws SAXException { }

	@Override
	public void endDocument() throws SAXException { }

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Depth is raised before the checks below. For example, a Banner at root > A > Banner has
		// depth 3, and one at root > A > B > C > Banner has depth 5.
		nivel++;
		elementStack.push(qName);

		//when we find the register "Banner" we add it to the app or publication banner list, depending on the depth
		if ("Banner".equals(qName)) {
			// Cleared so that characters() joins only this banner's text.
			bannerHtml.setLength(0);
			Banner objeto = new Banner();
			if (atts != null && atts.getLength() > 0) {
				// Integer.valueOf throws NumberFormatException when height or width is missing or
				// not a number, and that exception propagates out of the parse.
				objeto.setHeight(Integer.valueOf(atts.getValue("height")));
				objeto.setWidth(Integer.valueOf(atts.getValue("width")));
				objeto.setLink(atts.getValue("link"));
				objeto.setType(atts.getValue("tipo"));
				objeto.setSrc(atts.getValue("src"));
				objeto.setMedia(atts.getValue("midia"));
				// A banner at any other depth, or one with no attributes, is built but kept in
				// neither list.
				if (nivel == 3)
					bannerAppList.add(objeto);
				else if (nivel == 5)
					bannerPublishList.add(objeto);
			}
		}

		if ("Cliente".equals(qName)) {
			if (atts != null && atts.getLength() > 0) {
				cliente = atts.getValue("nome");
				ep = atts.getValue("ep");
				installUrl = atts.getValue("installUrl");
				pushUrl = atts.getValue("pushUrl");
				postItUrl = atts.getValue("postItUrl");
				registerUrl = atts.getValue("registerUrl");
				cadastroUrl = atts.getValue("cadastroUrl");
				forgetUrl = atts.getValue("forgetUrl");
				urlForgetUsername = atts.getValue("urlForgetUsername");
				allowRegister = atts.getValue("allowRegister");
				allowForget = atts.getValue("allowForget");
				permissionsUrl = atts.getValue("permissionsUrl");
				contactUrl = atts.getValue("contactUrl");

				Theme theme = new Theme();
				theme.setUrlTheme(atts.getValue("urltheme"));
				theme.setFontColor(atts.getValue("fontcolor"));
				theme.setLineColor(atts.getValue("linecolor"));
				// The value is compared to "true" ignoring case, so the attribute must be present
				// on the element.
				theme.setSystemBarWhite(atts.getValue("SystemBarWhite").equalsIgnoreCase("true"));
				// A later Cliente element replaces the theme.
				this.theme = theme;
			}
		}

		//when we find the register "Revista" we add in the objectStack
		if ("Revista".equals(qName)) {
			// The Publish is pushed even without attributes, so endElement always has one to pop.
			Publish objeto = new Publish();
			if (atts != null && atts.getLength() > 0) {
				objeto.setTitulo(atts.getValue("titulo"));
				objeto.setCapa(atts.getValue("capaThumb"));
				objeto.setCd(atts.getValue("cd"));
				objeto.setType(atts.getValue("tipo"));
				objeto.setPeriodicidade(atts.getValue("periodicidade"));
				// categoria must be an integer string, under the same rule as the banner
				// dimensions.
				objeto.setCategoria(Integer.valueOf(atts.getValue("categoria")));
				// Cliente values are read from the fields at this moment, so a Cliente element
				// that appears after this Revista does not reach it.
				objeto.setCliente(cliente);
				objeto.setEp(ep);
				objeto.setInstallUrl(installUrl);
				objeto.setPushUrl(pushUrl);
				objeto.setPostItUrl(postItUrl);
				// allowForget and allowRegister must already be set by an earlier Cliente element,
				// because equalsIgnoreCase is called on them.
				objeto.setAllowForget(allowForget.equalsIgnoreCase("true"));
				objeto.setAllowRegister(allowRegister.equalsIgnoreCase("true"));
				objeto.setForgetUrl(forgetUrl);
				objeto.setRegisterUrl(registerUrl);
				objeto.setCadastroUrl(cadastroUrl);
				objeto.setUrlForgetUsername(urlForgetUsername);
				objeto.setPermissionUrl(permissionsUrl);
				objeto.setContactUrl(contactUrl);
				objeto.setPrefix((atts.getValue("prefixo")));
				objeto.setSobre((atts.getValue("sobre")));
				objeto.setBackgroundlandscape((atts.getValue("background-landscape")));
				objeto.setBackgroundportrait((atts.getValue("background-portrait")));
				objeto.setLojaProdutoUrl((atts.getValue("lojaProdutoUrl")));
				objeto.setCategoryIssueUrl((atts.getValue("categoryIssueUrl")));


				// The fetch happens only for a non-empty URL, and it blocks the parse until the
				// response is read.
				if (objeto.getCategoryIssueUrl() != null && !objeto.getCategoryIssueUrl().isEmpty()) {
					String jsonString = getCategoryIssueJson(objeto.getCategoryIssueUrl());

					// An empty string means the fetch failed or returned nothing. In that case the
					// preferences and subscribers are left untouched.
					if (!jsonString.isEmpty()) {
						// apply() updates the in-memory preferences at once and writes to disk
						// later. Each Revista with a URL overwrites the previous "menuJson".
						PreferenceManager.getDefaultSharedPreferences(mContext)
								.edit().putString("menuJson", jsonString)
								.apply();
						EventBus.getDefault().post(new EventMenuJson(jsonString));
					}
				}

			}
			objectStack.push(objeto);
		}
	}

	/**
	 * Reads the whole response into one string and drops line breaks. On any failure it returns
	 * an empty string, and never throws.
	 */
	public String getCategoryIssueJson(String urlMenu) {
		HttpURLConnection urlConnection = null;
		StringBuilder result = new StringBuilder();

		try {
			URL url = new URL(urlMenu);
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());

			// InputStreamReader without a charset decodes with the platform default.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;

			while ((line = reader.readLine()) != null) {
				result.append(line);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any partial content is dropped, so the caller gets an empty string rather than
			// truncated JSON.
			result.setLength(0);
		} finally {
			if (urlConnection != null) {
				// Runs on success and on failure, so the connection is released in both cases.
				urlConnection.disconnect();
			}
		}

		return result.toString();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Undoes startElement's depth and stack changes, so that nivel and currentElement() stay
		// in step with the document.
		nivel--;
		elementStack.pop();

		if ("Revista".equals(localName)) {
			// The popped Publish gets the banners gathered in bannerPublishList since the last
			// Revista closed.
			Publish objeto = (Publish) objectStack.pop();
			if (bannerPublishList.size() > 0)
				System.out.println("BANNER: tam " + bannerPublishList.size());
			objeto.setBanners(bannerPublishList);

			//adiciona a entidade em lista
			publishList.add(objeto);
			// A new list is created instead of calling clear(), because the old one now belongs to
			// the Publish.
			bannerPublishList = new ArrayList();
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		// Whitespace-only content is skipped. Text split across several callbacks is joined
		// before it is stored as the HTML.
		String elementName = currentElement();

		// Text is appended only while the innermost open element is Banner.
		if ("Banner".equals(elementName))
			bannerHtml.append(ch, start, length);
		String currentElementValue = bannerHtml.toString().trim();

		if (currentElementValue.length() == 0)
			return;

		if ("Banner".equals(elementName)) {
			Banner banner;
			// The HTML is set on the last-added banner of the list that matches the current depth.
			// It is set again with the whole joined text on every callback: for chunks "<p>a" and
			// "b</p>" it becomes "<p>a" and then "<p>ab</p>".
			if (bannerAppList.size() > 0 && nivel == 3) {
				banner = (Banner) bannerAppList.get(bannerAppList.size() - 1);
				banner.setHtml(currentElementValue);
				bannerAppList.set(bannerAppList.size() - 1, banner);
			} else if (bannerPublishList.size() > 0 && nivel == 5) {
				banner = (Banner) bannerPublishList.get(bannerPublishList.size() - 1);
				banner.setHtml(currentElementValue);
				bannerPublishList.set(bannerPublishList.size() - 1, banner);
			}

		}
	}

	private String currentElement() {
		return (String) this.elementStack.peek();
	}



	/**
	 * Returns the handler's own list, not a copy, and the same holds for getBanners.
	 */
	public ArrayList getPublishs() {
		return publishList;
	}

	public ArrayList getBanners() {
		return bannerAppList;
	}

	public Theme getTheme() {
		return this.theme;
	}

}
