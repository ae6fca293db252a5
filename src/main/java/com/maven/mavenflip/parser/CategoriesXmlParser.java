/*
 * parseXml runs a SAX reader with this handler as its content handler. startElement adds one
 * Category to the instance list for each "Categoria" element, and parseXml returns that list when
 * the parse succeeds. Numeric attributes go through IssueParserHandler.toInt.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Category;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads the "Categoria" elements of the categories XML. Gives null when it cannot be parsed, so
 * the stored categories are kept.
 */
public class CategoriesXmlParser extends DefaultHandler {

	/**
	 * The list belongs to the instance and is never cleared, so a second parseXml call on the same
	 * parser returns the earlier categories as well.
	 */
	private ArrayList<Category> categories = new ArrayList<Category>();

	public ArrayList<Category> parseXml(InputStream is) {
		// This system property applies to the whole JVM, so every later XMLReaderFactory call in
		// the process also gets the xmlpull-based driver.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

		try {
			XMLReader xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(this);
			xr.parse(new InputSource(is));
			return categories;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if ("Categoria".equals(qName)) {
			Category category = new Category();
			// A missing or empty categoryId becomes 0, while a non-numeric one throws
			// NumberFormatException, which neither catch block in parseXml handles.
			category.setCategoryId(IssueParserHandler.toInt(atts.getValue("categoryId")));
			category.setTitle(atts.getValue("title"));
			category.setTitleEn(atts.getValue("titleEn"));
			category.setTitleEs(atts.getValue("titleEs"));
			category.setImage(atts.getValue("image"));
			category.setThumb(atts.getValue("thumb"));
			categories.add(category);
		}
	}
}
