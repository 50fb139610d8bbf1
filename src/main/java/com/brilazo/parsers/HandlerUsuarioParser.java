/*
 * Reads one user's profile from a SAX parse into a single UsuariItem and records an error code if
 * an Error element appears. startElement raises the flag for the element that opened. characters
 * appends text to the matching UsuariItem field or parses the error, and endElement clears the
 * flag and trims the field. The UsuariItem is created with the handler, so a second parse with the
 * same handler would append to the values it already holds.
 */
package com.brilazo.parsers;

import com.brilazo.pack.UsuariItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerUsuarioParser extends DefaultHandler {

	private boolean in_nom = false;
	private boolean in_cognom1 = false;
	private boolean in_cognom2 = false;
	private boolean in_adressa= false;
	private boolean in_cp= false;
	private boolean in_idioma= false;
	private boolean in_error=false;
	
	/**
	 * Created once per handler. characters and endElement write into this object, and getUsuari
	 * returns the same object.
	 */
	UsuariItem usuari = new UsuariItem();
	/**
	 * Stays -1, with error false, until an Error element carries text.
	 */
	int codiError = -1;
	boolean error = false;

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	/** Gets be called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("Nom")) {
			this.in_nom = true;
		} else if (localName.equalsIgnoreCase("Cognom1")) {
			this.in_cognom1 = true;
		} else if (localName.equalsIgnoreCase("Cognom2")) {
			this.in_cognom2 = true;
		} else if (localName.equalsIgnoreCase("Adresa")) {
			this.in_adressa = true;
		}else if (localName.equalsIgnoreCase("CodiPostal")) {
			this.in_cp = true;
		}else if (localName.equalsIgnoreCase("LangUsuari")) {
			this.in_idioma = true;
		}else if (localName.equalsIgnoreCase("Error")) {
			this.in_error = true;
		}
	}



	/** Gets be called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("Nom")) {
			this.in_nom = false;
			usuari.setNom(usuari.getNom().trim());
		} else if (localName.equalsIgnoreCase("Cognom1")) {
			this.in_cognom1 = false;
			usuari.setCognom1(usuari.getCognom1().trim());
		} else if (localName.equalsIgnoreCase("Cognom2")) {
			this.in_cognom2 = false;
			usuari.setCognom2(usuari.getCognom2().trim());
		} else if (localName.equalsIgnoreCase("Adresa")) {
			this.in_adressa = false;
			usuari.setAdresa(usuari.getAdresa().trim());
		} else if (localName.equalsIgnoreCase("CodiPostal")) {
			this.in_cp = false;
			usuari.setCP(usuari.getCP().trim());
		} else if (localName.equalsIgnoreCase("LangUsuari")) {
			this.in_idioma = false;
			usuari.setIdioma(usuari.getIdioma().trim());
		} else if (localName.equalsIgnoreCase("Error")) {
			this.in_error = false;
		}
	}

	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length) {
		String chars = new String(ch, start, length);
		// Each branch calls concat on the current value, so every UsuariItem text field must be
		// non-null before its first piece arrives.
		if (in_nom) {
			// SAX can split the text, so each piece is appended whole; the text is trimmed when
			// its element closes.
			usuari.setNom(usuari.getNom().concat(chars));
		} else if (in_cognom1) {
			usuari.setCognom1(usuari.getCognom1().concat(chars));
		} else if (in_cognom2) {
			usuari.setCognom2(usuari.getCognom2().concat(chars));
		} else if (in_adressa) {
			usuari.setAdresa(usuari.getAdresa().concat(chars));
		} else if (in_cp) {
			usuari.setCP(usuari.getCP().concat(chars));
		} else if (in_idioma) {
			usuari.setIdioma(usuari.getIdioma().concat(chars));
		} else if (in_error) {
			try{
				// Each piece is parsed alone; a valid integer becomes the code, e.g. " 5 " gives
				// 5.
				codiError=Integer.parseInt(chars.trim());
				error=true;
			}catch(NumberFormatException e){
				// Text that is not an integer still flags an error, with code 20 in place of the
				// unreadable value.
				codiError=20;
				error=true;
			}
		}
	}

	public UsuariItem getUsuari() {
		return usuari;
	}
	
	public boolean isError() {
		return error;
	}

	public int getCodiError() {
		return codiError;
	}
	
}
