package com.brilazo.parsers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the integer in ValidaUsuarioResult, the ValidaUsuario reply code (1 = OK; the login also
 * goes on for 9 and 10); -1 when there is none. The UpdateUser and CreateUser parsers read their
 * result element the same way.
 */
public class HandlerValidationUserParser extends DefaultHandler {

	private boolean in_resposta = false;
	private final String result;
	
	/**
	 * Stays -1 unless numeric text is read inside the result element. A later number replaces an
	 * earlier one.
	 */
	int responses = -1;
	
	public HandlerValidationUserParser() {
		this("ValidaUsuarioResult");
	}
	
	HandlerValidationUserParser(String result) {
		this.result = result;
	}
	
	public int getResponses() {
		return responses;
	}
	
	@Override
	public void startDocument() throws SAXException {}

	@Override
	public void endDocument() throws SAXException {}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Matched on the local name, ignoring case. SAX fills localName only when the parser is
		// namespace-aware.
		if(localName.equalsIgnoreCase(result)) {
			this.in_resposta = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if(localName.equalsIgnoreCase(result)) {
			this.in_resposta = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// Each call is parsed on its own, and the last piece that reads as a number is kept.
		String chars = new String(ch, start, length);
		chars = chars.trim();
		if(in_resposta) {
			// A piece that is only whitespace is not a number and leaves the code as it was.
			try{
				responses = Integer.parseInt(chars);
			}catch(NumberFormatException e){
			}
		}
	}
}
