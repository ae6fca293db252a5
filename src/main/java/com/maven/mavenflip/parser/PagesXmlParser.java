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
 * Reads one edition with its pages, index and banners. Gives null when the document holds no
 * edition or cannot be parsed.
 */
public class PagesXmlParser {

	public Issue parseXml(InputStream is) {
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

		try {
			IssueParserHandler handler = new IssueParserHandler();
			XMLReader xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(is));

			ArrayList<Issue> issues = handler.getIssues();
			if (issues.size() > 0)
				return issues.get(0);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
