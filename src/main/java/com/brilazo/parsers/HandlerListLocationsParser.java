/*
 * A SAX parser calls these methods as it walks the reply: startElement opens a new DetailsLocation
 * at each Location and raises in_url inside Url, characters appends trimmed text to the current
 * location's url while that flag is up, and endElement adds the location to the list when its
 * element closes.
 */
package com.brilazo.parsers;

import com.brilazo.pack.DetailsLocation;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the GetLocations reply: one DetailsLocation per Location element, holding the
 * Url of the lab's JSON document.
 */
public class HandlerListLocationsParser extends DefaultHandler {

	private boolean in_url = false;
	
	DetailsLocation location;
	List<DetailsLocation> listLocations = new ArrayList<DetailsLocation>();
	
	public List<DetailsLocation> getListLocations() {
		return listLocations;
	}
	
	@Override
	public void startDocument() throws SAXException {}

	@Override
	public void endDocument() throws SAXException {}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Names match in any letter case. A new Location replaces the reference to the previous
		// one, which was already added to the list at its end tag.
		if(localName.equalsIgnoreCase("Location")) {
			location = new DetailsLocation();
		} else if(localName.equalsIgnoreCase("Url")) {
			this.in_url = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if(localName.equalsIgnoreCase("Location")) {
			listLocations.add(location);
		} else if(localName.equalsIgnoreCase("Url")) {
			this.in_url = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// SAX may deliver one text node in several calls, so each piece is appended to the url
		// rather than assigned; trimming drops the whitespace around the element's text.
		String chars = new String(ch, start, length);
		chars = chars.trim();
		if(in_url) {
			location.setUrl(location.getUrl().concat(chars));
		}
	}
}
