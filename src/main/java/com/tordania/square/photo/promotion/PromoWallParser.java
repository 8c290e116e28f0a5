/*
 * Reads the promotion XML with a SAX parser and collects one entry per app element into four
 * parallel lists, skipping entries whose store link names this app's package. startElement copies
 * an element's attributes into pending fields, and endElement commits them, so the lists stay the
 * same length and index-aligned. parseXML is the single entry point. It reads the list from a URL
 * built in the constructor, then a second single-app source, and throws when no entry was kept.
 */
package com.tordania.square.photo.promotion;

import android.content.Context;

import com.tordania.square.photo.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class PromoWallParser extends DefaultHandler {

    public ArrayList<String> appTitles = new ArrayList<String>();
    public ArrayList<String> appCategories = new ArrayList<String>();
    public ArrayList<String> appIconLinks = new ArrayList<String>();
    public ArrayList<String> appMarketLinks = new ArrayList<String>();
    Context context;
    /**
     * Becomes 1 only when a oneApp element's link does not name this app; reset to 0 when the
     * second source cannot be read.
     */
    public int oneAppExists = 0;

    public PromoWallParser(Context context) {
        this.context = context;
        // The URL joins the fixed prefix, the directory resource, the platform separator and the
        // file-name resource; for example, directory "d" and file "l.xml" give the prefix followed
        // by d/l.xml.
        serverXMLLocation = SERVER_ADDRESS_PREFIX + context.getString(R.string.cross_promotion_directory) + File.separator + context.getString(R.string.cross_promotion_xml);
        oneAppPromoLocation = "";
    }

    String title;
    String category;
    String icon;
    String marketLink;
    public String onePromoGraphic;
    public String oneMarketLink;
    public String oneTitle;
    boolean samePackageNameFound = false;
    final String SERVER_ADDRESS_PREFIX = "https://promo-server.example/content/app_list/";
    String serverXMLLocation = "";
    String oneAppPromoLocation = "";

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (qName.equalsIgnoreCase("app")) {
            // Missing attributes become empty strings, so endElement can call toLowerCase without
            // a null check.
            icon = attributes.getValue("gameIconLink") != null ? attributes.getValue("gameIconLink") : "";
            marketLink = attributes.getValue("googlePlayLink") != null ? attributes.getValue("googlePlayLink") : "";
            category = attributes.getValue("template") != null ? attributes.getValue("template") : "";
            title = attributes.getValue("title") != null ? attributes.getValue("title") : "";
        }

        if (qName.equalsIgnoreCase("oneApp")) {
            onePromoGraphic = attributes.getValue("promoGraphic") != null ? attributes.getValue("promoGraphic") : "";
            oneMarketLink = attributes.getValue("googlePlayLink") != null ? attributes.getValue("googlePlayLink") : "";
            oneTitle = attributes.getValue("title") != null ? attributes.getValue("title") : "";
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Skip entries that point to this app itself
        if (qName.equalsIgnoreCase("app")) {
            // A case-insensitive substring match, so a link containing the package name anywhere
            // counts as this app.
            if (!marketLink.toLowerCase().contains(context.getPackageName().toLowerCase())) {
                appTitles.add(title);
                appIconLinks.add(icon);
                appMarketLinks.add(marketLink);
                appCategories.add(category);
                // Counts kept entries only; parseXML uses it to detect an empty result.
                sizeOfLists++;
            } else {
                samePackageNameFound = true;
            }
        }
        if (qName.equalsIgnoreCase("oneApp")) {
            if (!oneMarketLink.toLowerCase().contains(context.getPackageName().toLowerCase())) {
                oneAppExists = 1;
            } else {
                oneAppExists = 0;
            }
        }
    }

    public int sizeOfLists = 0;

    public synchronized void parseXML() throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Keep external entities of the downloaded XML from being resolved, where the parser supports it
        try {
            // setFeature throws when the factory lacks the feature; the empty catch lets parsing
            // continue without it.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception e) {
        }
        try {
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
        }
        SAXParser parser = spf.newSAXParser();
        // The adapter forwards parser events to this handler, so both sources below fill the same
        // fields and lists.
        ParserAdapter parserAdapter = new ParserAdapter(parser.getParser());
        parserAdapter.setContentHandler(this);
        // A failed download or parse of the list is swallowed here and shows up only as
        // sizeOfLists staying 0.
        try (InputStream in = new URL(serverXMLLocation).openStream()) {
            InputSource source = new InputSource(in);
            source.setEncoding("UTF-8");
            parserAdapter.parse(source);
        } catch (Exception e) {
        }
        try (InputStream in = new URL(oneAppPromoLocation).openStream()) {
            InputSource source = new InputSource(in);
            source.setEncoding("UTF-8");
            parserAdapter.parse(source);
        } catch (Exception e) {
            oneAppExists = 0;
        }

        // The exception carries no message; PromoWall's task treats it as a failed load and shows
        // the empty text.
        if (sizeOfLists == 0) {
            throw new Exception();
        }
    }
}
