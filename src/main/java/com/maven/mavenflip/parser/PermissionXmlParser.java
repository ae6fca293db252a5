/*
 * The parser is its own SAX content handler. parseXml points a reader at this object, and
 * startElement adds one Permission per matching element to the instance list. parseXml then
 * returns that same list. The list is never cleared, so a second parseXml on the same object adds
 * to the earlier result.
 */
package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.Permission;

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
 * Reads the editions the logged user may open: one "Permissao" element with an "ed" attribute
 * each. Gives null when the answer cannot be parsed.
 */
public class PermissionXmlParser extends DefaultHandler {

	private ArrayList<Permission> permissions = new ArrayList<Permission>();

	public ArrayList<Permission> parseXml(InputStream is) {
		// This sets a JVM-wide system property that XMLReaderFactory.createXMLReader reads, so it
		// must come before that call.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

		try {
			XMLReader xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(this);
			xr.parse(new InputSource(is));
			return permissions;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// The tag is matched by qName, so a prefixed element name would not match.
		if ("Permissao".equals(qName)) {
			Permission permission = new Permission();
			// getValue gives null for an absent attribute, so such an element still adds a
			// Permission with a null ed.
			permission.setEd(atts.getValue("ed"));
			permissions.add(permission);
		}
	}
}
