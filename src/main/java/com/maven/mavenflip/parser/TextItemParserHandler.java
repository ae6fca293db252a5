package com.maven.mavenflip.parser;

import com.maven.mavenflip.model.TextItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the word positions of a page: one "Palavra" element each, with the word in
 * "text", its box (x, y, width, height, px, py) and the page size it refers to (pagew, pageh).
 */
public class TextItemParserHandler extends DefaultHandler {

	private ArrayList<TextItem> items = new ArrayList<TextItem>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if ("Palavra".equals(qName)) {
			TextItem item = new TextItem();
			item.setX(IssueParserHandler.toInt(atts.getValue("x")));
			item.setY(IssueParserHandler.toInt(atts.getValue("y")));
			item.setWidth(IssueParserHandler.toInt(atts.getValue("width")));
			item.setHeight(IssueParserHandler.toInt(atts.getValue("height")));
			item.setPx(IssueParserHandler.toInt(atts.getValue("px")));
			item.setPy(IssueParserHandler.toInt(atts.getValue("py")));
			item.setPagew(IssueParserHandler.toInt(atts.getValue("pagew")));
			item.setPageh(IssueParserHandler.toInt(atts.getValue("pageh")));
			item.setText(atts.getValue("text"));
			items.add(item);
		}
	}

	public ArrayList<TextItem> getTextItems() {
		return items;
	}
}
