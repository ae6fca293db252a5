/*
 * Runs PublishParserHandler over an XML stream with a SAX reader and keeps the publications, app
 * banners and theme it produced. parseXml must run before getBanners and getTheme return parsed
 * data; until then they give an empty list and null.
 */
package com.maven.mavenflip.parser;

import android.content.Context;

import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class PublishsXmlParser {
    private ArrayList<Publish> publishs = new ArrayList<Publish>();
	private ArrayList<Banner> banners = new ArrayList<Banner>();
	private Theme theme;

	private Context mContext;

    public PublishsXmlParser(Context context) {
    	mContext = context;
	}


	public ArrayList parseXml(InputStream is) {
		// Sets a process-wide system property so that XMLReaderFactory builds the XmlPull SAX2
		// driver for this and any later createXMLReader call.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        try {
            PublishParserHandler parser = new PublishParserHandler(mContext);
            XMLReader xr = XMLReaderFactory.createXMLReader();

            xr.setContentHandler(parser);
            xr.parse(new InputSource(is));

			publishs = parser.getPublishs();
            banners = parser.getBanners();
			theme = parser.getTheme();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		// After a SAX or I/O error, the error is only printed and the fields keep their previous
		// values, which are empty on a first call.
		return publishs;

	}

	public ArrayList<Banner> getBanners() {
		return banners;
	}

	public Theme getTheme() {
		return theme;
	}

}
