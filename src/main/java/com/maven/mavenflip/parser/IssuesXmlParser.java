package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Issue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads the editions of an issue list (or of the publication XML) with IssueParserHandler. A
 * document that cannot be parsed gives an empty list, which leaves the stored editions as they are.
 */
public class IssuesXmlParser {

	public ArrayList<Issue> parseXml(InputStream is) {
		// Same global driver property as PublishsXmlParser.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

		try {
			IssueParserHandler handler = new IssueParserHandler();
			XMLReader xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(is));
			return handler.getIssues();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new ArrayList<Issue>();
	}
}
