/*
 * Parses a text-item XML stream into a list with TextItemParserHandler on the XmlPull SAX driver,
 * telling the input source to use UTF-8.
 */
package com.maven.mavenflip.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class TextItemXmlParser {

	public ArrayList parseXml(InputStream is) {
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		ArrayList textItems = new ArrayList();

		try {
			TextItemParserHandler handler = new TextItemParserHandler();
			XMLReader xr = XMLReaderFactory.createXMLReader();

			xr.setContentHandler(handler);
			
			InputSource iss = new InputSource(is);
			iss.setEncoding("UTF-8");
			xr.parse(iss);

			textItems = handler.getTextItems();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An empty list comes back when parsing throws a SAX or I/O error.
		return  textItems;

	}
	
}
