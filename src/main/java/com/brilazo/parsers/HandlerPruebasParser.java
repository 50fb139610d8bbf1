/*
 * A SAX parser calls these methods as it walks the reply: startElement opens a new DetailsPruebas
 * at each Highlight and raises one of two flags inside Url or UrlImage, characters appends trimmed
 * text to the matching field while a flag is up, and endElement lowers the flag or, at the end of
 * a Highlight, adds the item to the list.
 */
package com.brilazo.parsers;

import com.brilazo.pack.DetailsPruebas;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the GetHighlights reply: one DetailsPruebas per Highlight element, holding the
 * Url of the test's JSON document and the UrlImage of its picture.
 */
public class HandlerPruebasParser extends DefaultHandler {

	private boolean in_url = false;
	private boolean in_urlImage = false;
	
	DetailsPruebas prueba;
	ArrayList<DetailsPruebas> listPruebas = new ArrayList<DetailsPruebas>();
	
	public ArrayList<DetailsPruebas> getListPruebas() {
		return listPruebas;
	}
	
	@Override
	public void startDocument() throws SAXException {}

	@Override
	public void endDocument() throws SAXException {}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if(localName.equalsIgnoreCase("Highlight")) {
			prueba = new DetailsPruebas();
		} else if(localName.equalsIgnoreCase("Url")) {
			this.in_url = true;
		} else if(localName.equalsIgnoreCase("UrlImage")) {
			this.in_urlImage = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if(localName.equalsIgnoreCase("Highlight")) {
			listPruebas.add(prueba);
		} else if(localName.equalsIgnoreCase("Url")) {
			this.in_url = false;
		} else if(localName.equalsIgnoreCase("UrlImage")) {
			this.in_urlImage = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		String chars = new String(ch, start, length);
		chars = chars.trim();
		// Url and UrlImage are separate elements, so only one flag is up at a time; each text
		// piece goes to one field and is appended, since SAX may split one text node over several
		// calls.
		if(in_url) {
			prueba.setUrl(prueba.getUrl().concat(chars));
		} else if(in_urlImage) {
			prueba.setUrlImage(prueba.getUrlImage().concat(chars));
		}
	}
}
